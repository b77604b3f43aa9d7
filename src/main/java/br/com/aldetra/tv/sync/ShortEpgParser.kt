package br.com.aldetra.tv.sync

import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.xtream.XtreamEpgEvent

/** Converte um item do short EPG do provedor num programa do guia. */
object ShortEpgParser {
    // The provider's start and stop timestamps are epoch seconds, already UTC, so the server's
    // time zone leaves them as they are.
    fun toDomain(serverId: String, program: XtreamEpgEvent, serverTimeZone: String?): EpgProgramEntity =
        EpgProgramEntity(
            id = "$serverId:${program.id}",
            serverId = serverId,
            epgChannelId = program.epgChannelId,
            title = program.title,
            description = program.description,
            startUtcMillis = program.startEpochSeconds * 1000L,
            endUtcMillis = program.endEpochSeconds * 1000L,
        )
}
