package com.belbenix.p2pvip

import android.util.Base64
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.belbenix.p2pvip.data.NetworkClients
import com.belbenix.p2pvip.data.PreferenceManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Rule
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

const val USER = "demo"
const val PASS = "demo123"

/**
 * NO_WRAP keeps the encoded EPG text free of line breaks, which would otherwise end up inside a
 * JSON string.
 */
private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)

/**
 * One MockWebServer dispatcher standing in for the panel (/panel), the Xtream server
 * (/player_api.php and the stream paths) and TMDB (/tmdb/...), with a small catalogue. [routes] is
 * keyed by "action:id" (id = category_id, series_id, vod_id or stream_id), "action" or the path;
 * "{base}" in a body becomes the server's URL. Tests change [routes] and [accounts] as they need.
 */
class FakeServers : Dispatcher() {
    // Every request to this server goes through dispatch below; nothing listens until start() is
    // called.
    val server = MockWebServer().also { it.dispatcher = this }
    // Ends in "/"; the app shows and stores it without that slash, so tests compare against
    // base.trimEnd('/').
    val base: String get() = server.url("/").toString()
    // dispatch runs on the server's threads while tests read this list, hence a concurrent list.
    val seen = CopyOnWriteArrayList<String>()
    // Username to password, checked both for player_api.php and for the stream paths.
    val accounts = mutableMapOf(USER to PASS)
    val routes = mutableMapOf(
        "/panel" to """{"ok":true,"dns_list":[{"label":"Mock","url":"{base}"}],"login_mode":"user_pass","default_password":"codepass"}""",
        "login" to """{"user_info":{"username":"$USER","auth":1,"status":"Active","exp_date":"1893456000"},"server_info":{"url":"mock"}}""",
        "get_live_categories" to """[{"category_id":"1","category_name":"Notícias","parent_id":0},{"category_id":"2","category_name":"Desporto","parent_id":0}]""",
        "get_live_streams:1" to """[{"num":1,"name":"Canal Um","stream_type":"live","stream_id":11,"category_id":"1"}]""",
        "get_live_streams:2" to """[{"num":1,"name":"Canal Bola","stream_type":"live","stream_id":21,"category_id":"2"}]""",
        "get_vod_categories" to """[{"category_id":"10","category_name":"Destaques","parent_id":0},{"category_id":"11","category_name":"Ação","parent_id":0}]""",
        "get_vod_streams:10" to """[{"num":1,"name":"Filme Azul - 2020","stream_id":101,"category_id":"10","container_extension":"mkv"}]""",
        "get_vod_streams:11" to """[{"num":1,"name":"Sem Tmdb","stream_id":111,"category_id":"11","container_extension":"mp4"}]""",
        "get_vod_info" to """{"info":{"plot":"Enredo do servidor","genre":"Drama"}}""",
        "get_series_categories" to """[{"category_id":"20","category_name":"Séries Drama","parent_id":0},{"category_id":"21","category_name":"Infantil","parent_id":0}]""",
        "get_series:20" to """[{"num":1,"name":"Casa Velha","series_id":201,"plot":"Enredo da série","category_id":"20"}]""",
        "get_series:21" to """[{"num":1,"name":"Bichos","series_id":211,"category_id":"21"}]""",
        "get_series_info" to """{"seasons":[{"season_number":2,"name":"Temporada 2"},{"season_number":1,"name":"Temporada 1"}],"episodes":{"2":[{"id":"2201","episode_num":1,"title":"Segunda T1","container_extension":"mp4"}],"1":[{"id":"2102","episode_num":2,"title":"Primeira E2","container_extension":"mkv"},{"id":"2101","episode_num":1,"title":"Primeira E1","container_extension":"mkv"}]}}""",
        "/tmdb/search/movie" to """{"results":[]}""",
        "/tmdb/search/tv" to """{"results":[]}""",
    )

    init {
        // The first programme started 10 minutes ago and ends in 10 (now - 600 to now + 600); the
        // second follows it, so one is on air and one is next.
        val now = System.currentTimeMillis() / 1000
        routes["get_short_epg"] = """{"epg_listings":[
            {"id":"1","title":"${b64("Jornal da Manhã")}","description":"${b64("Notícias do dia")}","start":"x","start_timestamp":"${now - 600}","stop_timestamp":"${now + 600}"},
            {"id":"2","title":"${b64("Desporto Total")}","description":"","start":"y","start_timestamp":"${now + 600}","stop_timestamp":"${now + 1800}"}]}"""
    }

    // Returns this so construction, start and setup chain in one expression.
    fun start(): FakeServers = apply { server.start() }

    // Substring match on "path?query", so a query fragment like "password=mine" also matches.
    fun saw(part: String) = seen.any { it.contains(part) }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        // Recorded before any credential check, so refused requests are seen too.
        seen += path + (url.encodedQuery?.let { "?$it" } ?: "")
        if (path.matches(Regex("/(live|movie|series)/.*"))) {
            // "/live/demo/demo123/11.ts" splits to ["", "live", "demo", "demo123", "11.ts"]; an
            // unknown user reads as null, which never equals the password.
            val ok = path.split('/').let { accounts[it[2]] == it[3] }
            // 2048 zero bytes give the player something to read.
            return if (ok) MockResponse().setBody(Buffer().write(ByteArray(2048))) else MockResponse().setResponseCode(401)
        }
        val action = url.queryParameter("action")
        // A refused login (no action) still answers 200 with auth 0; refused catalogue calls
        // answer 401.
        if (path == "/player_api.php" && accounts[url.queryParameter("username")] != url.queryParameter("password")) {
            return if (action == null) MockResponse().setBody("""{"user_info":{"auth":0}}""") else MockResponse().setResponseCode(401)
        }
        // The first of these parameters present; with none, the "action:null" key misses and the
        // plain action key is tried.
        val id = listOf("category_id", "series_id", "vod_id", "stream_id").firstNotNullOfOrNull { url.queryParameter(it) }
        val body = when {
            // Other paths (panel, TMDB) are looked up by path; an unknown path falls to the 404
            // below.
            path != "/player_api.php" -> routes[path]
            action == null -> routes["login"]
            else -> routes["$action:$id"] ?: routes[action] ?: "[]"
        } ?: return MockResponse().setResponseCode(404)
        // A body "HTTP 429" answers with that status.
        if (body.startsWith("HTTP ")) return MockResponse().setResponseCode(body.drop(5).toInt())
        // {base} is filled in per reply, so the panel's DNS entry always points back here.
        return MockResponse().setBody(body.replace("{base}", base))
    }
}

/** Points the app's settings (panel URL, TMDB) at [fake]. */
fun pointSettingsAt(fake: FakeServers) {
    NetworkClients.install(ApplicationProvider.getApplicationContext())
    // Panel and TMDB share this one server; only the path tells them apart in dispatch.
    NetworkClients.panelConfigUrl = fake.server.url("/panel").toString()
    // The trailing slash keeps "/tmdb/" in URLs resolved relative to it, matching the "/tmdb/..."
    // routes.
    NetworkClients.tmdbBaseUrl = fake.server.url("/tmdb/").toString()
}

/** A device type chosen and [USER] logged in on [fake], as after a first start and a login. */
fun saveLogin(fake: FakeServers): PreferenceManager =
    PreferenceManager(ApplicationProvider.getApplicationContext()).apply {
        setDeviceType("tv")
        saveLogin(fake.base, USER, PASS, true)
    }

/** MainActivity started with [USER] logged in on [fake]; subclasses may change [fake] in init. */
abstract class LoggedInTest {
    /**
     * Fields are set in the constructor, before the rule launches MainActivity, so the app starts
     * logged in against the fake.
     */
    val fake = FakeServers().start().also { pointSettingsAt(it) }
    val prefs = saveLogin(fake)

    /**
     * The getter target lets JUnit see the Kotlin property as a rule.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Each test gets its own server, shut down afterwards.
     */
    @After
    fun stopServer() = fake.server.shutdown()

    fun has(description: String) =
        rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()

    /** Opens a main tab through its sidebar icon ("home", "live", "vods", "playback", "settings"). */
    fun openTab(tab: String) {
        // onNode fails at once if the icon isn't composed yet, so wait for it first.
        waitFor { has(tab) }
        rule.onNodeWithContentDescription(tab).performClick()
    }
}

/**
 * Moves Robolectric's main looper clock on until [cond] holds; replies arrive in real time.
 * Compose recomposes only when [cond] asks the compose rule, e.g. through [hasText].
 */
fun waitFor(timeoutMs: Long = 20_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    // The condition is tested first, so a condition already met returns without idling.
    while (!cond()) {
        // The timeout is wall-clock time, not the looper's advanced clock.
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        // Runs main-looper tasks due within the next 250 ms; the short sleep lets network threads
        // deliver replies.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)
        Thread.sleep(5)
    }
}

/**
 * True for one or more matching nodes.
 */
fun ComposeTestRule.hasText(text: String) =
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 20_000) = waitFor(timeoutMs) { hasText(text) }
