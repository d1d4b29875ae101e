/*
 * Logged-in UI tests of the live tab, the player and the playback history, run on a 960x540dp
 * xhdpi screen. LoggedInTest supplies the started fake, the saved login and the compose rule. Each
 * test opens a tab through its sidebar icon, clicks through the screens, and checks both the text
 * shown and the request paths in fake.seen. The text "kb/s" appearing is used as the sign that the
 * default player is showing.
 */
package com.belbenix.p2pvip.ui

import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.core.view.children
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belbenix.p2pvip.LoggedInTest
import com.belbenix.p2pvip.MainActivity
import com.belbenix.p2pvip.PASS
import com.belbenix.p2pvip.USER
import com.belbenix.p2pvip.hasText
import com.belbenix.p2pvip.waitFor
import com.belbenix.p2pvip.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class LiveTabTest : LoggedInTest() {
    /**
     * The first category's channel appearing shows that the tab loaded the categories and then the
     * streams of the first category.
     */
    private fun openLiveTab() {
        openTab("live")
        rule.waitForText("Canal Um")
    }

    @Test
    fun aCategoryListsItsChannelsAndAChannelPlaysWithItsEpg() {
        openLiveTab()
        rule.onNodeWithText("Desporto").performClick()
        rule.waitForText("Canal Bola")
        rule.onNodeWithText("Canal Bola").performClick()
        rule.waitForText("kb/s")
        rule.onNodeWithText("Canal Bola").assertExists()
        // The stream is requested as /live/user/pass/<stream_id>.ts and the EPG through
        // get_short_epg with the same stream_id; the fake answers a stream path with 2048 zero
        // bytes when the credentials in the path match.
        waitFor { fake.saw("/live/$USER/$PASS/21.ts") && fake.seen.any { "get_short_epg" in it && "stream_id=21" in it } }
    }

    @Test
    fun theNativeChoicePlaysTheChannelInAVideoView() {
        // Choosing "Nativo" in settings makes playback use a VideoView, which find below locates
        // by walking the view tree depth first.
        openTab("settings")
        rule.waitForText("Nativo")
        rule.onNodeWithText("Nativo").performScrollTo().performClick()
        openLiveTab()
        rule.onNodeWithText("Canal Um").performClick()
        fun find(v: View): VideoView? = v as? VideoView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
        waitFor { has("Voltar") }
        val video = find(rule.activity.window.decorView)!!
        // The VideoView is expected to receive the full stream URL, built from fake.base, which
        // already ends in "/"; no "kb/s" text should appear with this player.
        assertEquals("${fake.base}live/$USER/$PASS/11.ts", shadowOf(video).videoURIString)
        assertFalse(rule.hasText("kb/s"))
    }

    @Test
    fun backFromThePlayerReturnsToTheLiveTabWithTheChannelsEpg() {
        openLiveTab()
        rule.onNodeWithText("Canal Um").performClick()
        rule.waitForText("kb/s")
        waitFor { fake.saw("/live/$USER/$PASS/11.ts") }
        // Back is sent through the activity's dispatcher on the UI thread.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        // "Desporto Total" is the second EPG entry in the fake, starting 600 s after the fake was
        // built, so its appearance shows the channel's EPG on the live tab.
        rule.waitForText("Desporto Total")
        rule.onNodeWithText("Categorias").assertExists()
    }

    @Test
    fun aMoviesPlayerShowsItsProgressAndAChannelsDoesNot() {
        // Matches any node that exposes a progress range.
        val progressBar = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
        openLiveTab()
        rule.onNodeWithText("Canal Um").performClick()
        rule.waitForText("kb/s")
        // A live channel shows no progress bar, while the film opened afterwards is expected to
        // show one.
        rule.onNode(progressBar).assertDoesNotExist()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        openTab("vods")
        rule.waitForText("Filme Azul - 2020")
        rule.onNodeWithText("Filme Azul - 2020").performClick()
        rule.waitForText("Assistir")
        rule.onNodeWithText("Assistir").performClick()
        rule.waitForText("kb/s")
        rule.onNode(progressBar).assertExists()
    }

    @Test
    fun aFavouriteSurvivesANewViewModel() {
        openLiveTab()
        rule.onNodeWithContentDescription("Adicionar aos favoritos").performClick()
        waitFor { has("Remover dos favoritos") }
        // Destroying and relaunching builds a new activity and view model, so the favourite can
        // only come from storage.
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        ActivityScenario.launch(MainActivity::class.java).use {
            openLiveTab()
            waitFor { has("Remover dos favoritos") }
        }
    }

    @Test
    fun favouritesListTheFavouriteChannelsOfEveryCategory() {
        openLiveTab()
        // Marks the first channel, Canal Um, as a favourite; the Favoritos list should then hold
        // it without Canal Bola from the other category.
        rule.onNodeWithContentDescription("Adicionar aos favoritos").performClick()
        rule.onNodeWithText("Desporto").performClick()
        rule.waitForText("Canal Bola")
        rule.onNodeWithText("Favoritos").performClick()
        waitFor { rule.hasText("Canal Um") && !rule.hasText("Canal Bola") }
    }

    @Test
    fun historyShowsTheHintThenTheServersEntriesAndPlaysOne() {
        openTab("playback")
        // With no get_user_watching route, the fake answers "[]" and the tab shows the
        // empty-history hint.
        rule.waitForText("Sem registos de playback")
        fake.routes["get_user_watching"] = """{"live":[{"stream_id":11,"name":"Canal Um"}],
            "vod":[{"stream_id":101,"name":"Filme Azul","stream_type":"movie","container_extension":"mkv"}]}"""
        openLiveTab()
        // Opening the tab again through its icon, after the route is set, is expected to fetch the
        // history anew.
        rule.onNodeWithContentDescription("playback").performClick()
        rule.waitForText("Filme Azul")
        rule.onNodeWithText("Canal Um").assertExists()
        rule.onNodeWithText("Filme Azul").performClick()
        rule.waitForText("kb/s")
        // A movie entry plays from /movie/user/pass/<stream_id>.<container_extension>.
        waitFor { fake.saw("/movie/$USER/$PASS/101.mkv") }
    }
}
