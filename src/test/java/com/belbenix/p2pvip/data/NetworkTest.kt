/*
 * Tests the data layer's network clients against a FakeServers instance: Xtream login, category
 * and stream calls, both shapes of series info, panel sync into PreferenceManager, TMDB search and
 * details, and the shared HTTP client's retry rule. Each test gets a new fake that is started and
 * wired into NetworkClients before the Xtream client is built, and it is shut down after the test.
 * Tests change fake.routes partway through to alter what the next call receives.
 */
package com.belbenix.p2pvip.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belbenix.p2pvip.FakeServers
import com.belbenix.p2pvip.PASS
import com.belbenix.p2pvip.USER
import com.belbenix.p2pvip.pointSettingsAt
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NetworkTest {
    /**
     * The fake must be started and pointSettingsAt called before xtream is built below, because
     * pointSettingsAt installs NetworkClients and sets the panel and TMDB URLs.
     */
    private val fake = FakeServers().start().also { pointSettingsAt(it) }
    private val prefs = PreferenceManager(ApplicationProvider.getApplicationContext())
    /**
     * fake.base ends in "/", so it is trimmed and the client gets the server root without one.
     */
    private val xtream = NetworkClients.xtream(fake.base.trimEnd('/'))

    @After
    fun stop() = fake.server.shutdown()

    @Test
    fun xtreamLoginAndCategories() = runBlocking {
        // The fake answers a player_api.php call with no action using routes["login"] when the
        // credentials match, and with auth 0 when they do not, so the wrong password yields 0
        // rather than an error.
        assertEquals(1, xtream.login(USER, PASS).userInfo?.auth)
        assertEquals(0, xtream.login(USER, "wrong").userInfo?.auth)
        assertEquals(listOf("Notícias", "Desporto"), xtream.getLiveCategories(USER, PASS).map { it.category_name })
        // categoryId "2" is sent as category_id=2, so the fake serves the "get_live_streams:2"
        // route, which holds a single channel.
        assertEquals("Canal Bola", xtream.getLiveStreams(USER, PASS, categoryId = "2").single().name)
    }

    @Test
    fun seriesInfoInBothLayouts() = runBlocking {
        // Root "episodes" map keyed by season, seasons[] without episodes.
        val root = xtream.getSeriesInfo(user = USER, pass = PASS, seriesId = 201).seasons!!
        // The default route lists season 2 before season 1, so the expected [1, 2] means
        // getSeriesInfo sorts seasons by number and fills each one from the root episodes map
        // under its number.
        assertEquals(listOf(1, 2), root.map { it.season_number })
        // root[0] is season 1, filled from episodes["1"], and the ids are compared as a set so
        // their order is not tested.
        assertEquals(setOf("2101", "2102"), root[0].episodes!!.values.map { it.id }.toSet())
        // Episodes inside each season, numeric ids read as text.
        fake.routes["get_series_info"] =
            """{"seasons":[{"season_number":"1","episodes":[{"id":5,"title":"A"},null,{"id":6,"title":"B"}]}]}"""
        val inner = xtream.getSeriesInfo(user = USER, pass = PASS, seriesId = 201).seasons!!.single()
        // Keys "1" and "3" show that episodes are keyed by list position counting from 1, and that
        // the null at position 2 is dropped without renumbering; the numeric ids 5 and 6 come back
        // as "5" and "6".
        assertEquals(mapOf("1" to "5", "3" to "6"), inner.episodes!!.mapValues { it.value.id })
    }

    @Test
    fun panelSyncSavesTheConfig() = runBlocking {
        // The "{base}" placeholder in the default /panel body is replaced with the fake's URL,
        // which is what the saved DNS list should then hold.
        val r = PanelConfigRepository().refreshInto(prefs, true)
        assertTrue(r.saved)
        assertEquals(fake.base, prefs.getDnsList().single().url)
        assertEquals("codepass", prefs.getPanelDefaultPassword())
    }

    @Test
    fun refusedPanelSyncLeavesPrefsAsTheyWere() = runBlocking {
        val repo = PanelConfigRepository()
        // A first successful sync stores a config, so the later checks can show that it survives
        // both failed refreshes.
        repo.refreshInto(prefs, true)
        fake.routes["/panel"] = """{"ok":false,"error":"conta suspensa"}"""
        // A body with ok:false is expected to come back unsaved, with the panel's error text in
        // message.
        val refused = repo.refreshInto(prefs, true)
        assertFalse(refused.saved)
        assertTrue(refused.message!!.contains("conta suspensa"))
        // Once the route is removed the fake answers 404, which the result reports as httpCode.
        fake.routes.remove("/panel")
        val missing = repo.refreshInto(prefs, true)
        assertEquals(404, missing.httpCode)
        assertFalse(missing.saved)
        // Neither failed refresh overwrote the DNS list saved by the first one.
        assertEquals(fake.base, prefs.getDnsList().single().url)
    }

    @Test
    fun tmdbSearchThenDetails() = runBlocking {
        // These routes are matched by path, because pointSettingsAt set the TMDB base URL to the
        // fake's /tmdb/.
        fake.routes["/tmdb/search/movie"] = """{"results":[{"id":7,"release_date":"2020-05-01"}]}"""
        fake.routes["/tmdb/movie/7"] = """{"overview":"Sinopse TMDB"}"""
        val hit = NetworkClients.tmdb.searchMovie(NetworkClients.tmdbApiKey(), "Filme Azul").results!!.single()
        assertEquals("2020-05-01", hit.release_date)
        assertEquals("Sinopse TMDB", NetworkClients.tmdb.movieDetails(hit.id!!, NetworkClients.tmdbApiKey()).overview)
        // fake.seen records each path with its query, so this checks that the key from tmdbApiKey
        // was sent as the api_key parameter.
        assertTrue(fake.saw("api_key=stub-tmdb-key"))
    }

    @Test
    fun serverErrorsAreRetriedClientErrorsAreNot() {
        // A separate MockWebServer with queued responses is used, so the replies come back
        // strictly in the order they were enqueued.
        val server = MockWebServer()
        repeat(3) { server.enqueue(MockResponse().setResponseCode(503)) }
        server.enqueue(MockResponse().setResponseCode(429))
        server.enqueue(MockResponse().setResponseCode(404))
        fun get() = NetworkClients.http.newCall(Request.Builder().url(server.url("/")).build()).execute().use { it.code }
        // Three queued 503s give a final 503 after three requests: the client retries server
        // errors, here twice, and then returns the last answer.
        assertEquals(503, get())
        assertEquals(3, server.requestCount)
        assertEquals(429, get())
        assertEquals(404, get())
        // The 429 and the 404 each took one request (3 + 1 + 1 = 5), so client errors, 429
        // included, are not retried.
        assertEquals(5, server.requestCount)
        server.shutdown()
    }
}
