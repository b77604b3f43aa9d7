package br.com.aldetra.tv.core

class AccountSnapshotExternalSyntheticBackport0
