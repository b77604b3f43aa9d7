/*
 * Joins a nullable user profile and a nullable server profile into a single pair, returning each
 * value exactly as received.
 */
package br.com.aldetra.tv.ui

import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity

// Pairs the current user with the selected server.
internal class MyTvSourceLogicalIdsKeyCombiner :
    suspend (UserProfileEntity?, ServerProfileEntity?) -> Pair<UserProfileEntity?, ServerProfileEntity?> {
    override suspend fun invoke(
        profile: UserProfileEntity?,
        server: ServerProfileEntity?
    ): Pair<UserProfileEntity?, ServerProfileEntity?> {
        // Nulls are kept in the pair, not filtered or replaced.
        return profile to server
    }
}
