/*
 * Checks that ChannelMatcher, fed a normalized provider name, resolves a known alias to its
 * canonical channel from the bundled catalog. The match is auto-accepted with CATALOG as its
 * source.
 */
package br.com.aldetra.tv.matcher

import androidx.test.core.app.ApplicationProvider
import br.com.aldetra.tv.core.MappingSource
import br.com.aldetra.tv.core.NormalizedChannelName
import br.com.aldetra.tv.core.ResolutionClass
import br.com.aldetra.tv.core.VideoCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelMatcherTest {
    private val catalog = CanonicalCatalogRepository(ApplicationProvider.getApplicationContext())
    /**
     * The catalog is supplied as a lambda, so the matcher reads catalog.effective() when it
     * matches.
     */
    private val matcher = ChannelMatcher(ChannelNameNormalizer()) { catalog.effective() }

    /**
     * Builds a name in the HD class with an unknown codec. Only the original text, its upper-cased
     * form and the base name vary per case.
     */
    private fun name(original: String, base: String) =
        NormalizedChannelName(original, original.uppercase(), base, null, ResolutionClass.HD, VideoCodec.UNKNOWN, null, false, null)

    @Test
    fun providerAliasMapsToCanonicalChannel() {
        val result = matcher.match(name("Globo News HD", "Globo News"))
        assertEquals("globonews", result.canonicalId)
        assertEquals("GloboNews", result.displayName)
        assertEquals(MappingSource.CATALOG, result.source)
        assertTrue(result.autoAccepted)
    }
}
