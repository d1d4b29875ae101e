/*
 * Robolectric tests of data-layer rules that need no server: keys and expiry of the catalog disk
 * cache, parsing of the server's playback history, decoding of EPG text, and which preferences
 * survive clear and which password a code-mode login uses.
 */
package com.belbenix.p2pvip.data

import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RulesTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val prefs = PreferenceManager(context)

    @Test
    fun catalogCacheRoundTripExpiryAndAccounts() {
        val cache = CatalogDiskCache(context)
        val cats = listOf(Category("1", "Notícias", 0))
        // The cache key has the form "url|user", so the same URL with user u2 is a separate entry
        // and reads as null.
        cache.writeLiveCategories("http://a|u1", cats)
        assertEquals(cats, cache.readLiveCategories("http://a|u1", 60_000))
        assertNull(cache.readLiveCategories("http://a|u2", 60_000))
        Thread.sleep(20)
        // After 20 ms, a maximum age of 5 ms has passed, so the entry counts as expired.
        assertNull(cache.readLiveCategories("http://a|u1", 5))
        // A maximum age of 0 is expected to return the entry whatever its age.
        assertEquals(cats, cache.readLiveCategories("http://a|u1", 0))
    }

    @Test
    fun playbackHistorySplitsDedupsAndReadsSeconds() {
        val (live, vod) = PlaybackHistoryParser.splitLiveAndVod(
            """{"live":[{"stream_id":11,"name":"Canal Um","watched_at":1700000000},
                        {"stream_id":11,"name":"Canal Um","watched_at":1700000500}],
                "vod":[{"stream_id":101,"name":"Filme","stream_type":"movie","watched_at":1700000100000},
                       {"stream_id":7,"name":"Episódio","series_id":3,"watched_at":1700000200}]}"""
        )
        // Both live entries share stream_id 11 and only the later one is kept; its watched_at of
        // 1_700_000_500 is in seconds and becomes 1_700_000_500_000 ms.
        assertEquals(listOf(1_700_000_500_000L), live.map { it.watchedAtMs })
        // VOD entries come newest first: the episode at 1_700_000_200 s is later than the film at
        // 1_700_000_100_000 ms, which is 1_700_000_100 s.
        assertEquals(listOf("Episódio", "Filme"), vod.map { it.title })
        // A series_id marks an entry as an episode, while stream_type "movie" without one gives
        // VOD.
        assertEquals(listOf(PlaybackMediaKind.SERIES_EPISODE, PlaybackMediaKind.VOD), vod.map { it.kind })
        // A watched_at that is already in milliseconds is kept as it is and not multiplied again.
        assertEquals(1_700_000_100_000L, vod[1].watchedAtMs)
    }

    @Test
    fun epgTextIsDecodedOnlyWhenBase64() {
        val encoded = Base64.encodeToString("Jornal da Manhã".toByteArray(), Base64.NO_WRAP)
        assertEquals("Jornal da Manhã", decodeEpgText(encoded))
        // Text that is not Base64 comes back trimmed, and null comes back as "".
        assertEquals("Jornal da noite", decodeEpgText(" Jornal da noite "))
        assertEquals("", decodeEpgText(null))
    }

    @Test
    fun logoutKeepsFavouritesAndPanelConfig() {
        prefs.saveLogin("http://a", "u", "p", true)
        prefs.savePanelConfig(PanelConfigResponse(ok = true, loginMode = "code", defaultPassword = "padrao"))
        assertEquals(setOf(5), prefs.toggleLiveFavoriteStreamId(5))
        // clear empties the user but, as the checks below show, keeps the live favourites and the
        // panel login mode.
        prefs.clear()
        assertEquals("", prefs.getUser())
        assertEquals(setOf(5), prefs.getLiveFavoriteIds())
        assertEquals("code", prefs.getPanelLoginMode())
        // Toggling returns the new set, so toggling 5 again after clear removes the kept favourite
        // and gives an empty set.
        assertEquals(emptySet<Int>(), prefs.toggleLiveFavoriteStreamId(5))
    }

    @Test
    fun codeModePasswordFallsBackToThePanelDefault() {
        prefs.savePanelConfig(PanelConfigResponse(ok = true, loginMode = "code", defaultPassword = "padrao"))
        // An override made only of spaces counts as unset, so the panel's default "padrao" is used
        // instead.
        prefs.setParentalPasswordOverride("  ")
        assertEquals("padrao", prefs.getEffectiveCodeModePassword())
        prefs.setParentalPasswordOverride("local")
        assertEquals("local", prefs.getEffectiveCodeModePassword())
    }
}
