/*
 * Logged-in tests of the home screen, the movie section and the series section, on a 1280x720dp
 * screen. Clicks and bounds match text by substring, so a label such as "Filme Azul - 2020" can be
 * reached through part of it. Each movie or episode test checks the content down to the stream
 * path requested from the fake.
 */
package com.belbenix.p2pvip.ui

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belbenix.p2pvip.LoggedInTest
import com.belbenix.p2pvip.PASS
import com.belbenix.p2pvip.USER
import com.belbenix.p2pvip.hasText
import com.belbenix.p2pvip.waitFor
import com.belbenix.p2pvip.waitForText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h720dp")
class VodTabTest : LoggedInTest() {
    private fun click(text: String) = rule.onNodeWithText(text, substring = true).performClick()

    private fun bounds(text: String) = rule.onNodeWithText(text, substring = true).getBoundsInRoot()

    @Test
    fun homeCardMatchingASeriesCategoryOpensItInTheSeriesSection() {
        rule.waitForText("Infantil")
        waitFor { fake.saw("get_series_categories") }
        // waitFor with a wall-clock condition keeps idling the main looper for at least 1.5 s.
        val t = System.currentTimeMillis()
        waitFor { System.currentTimeMillis() - t > 1500 } // the reply reaches the view model
        click("Infantil")
        rule.waitForText("Bichos") // series of "Infantil", not the first category's
    }

    @Test
    fun vodCategoryListsItsMoviesWhoseDetailShowsServerOrTmdbSynopsisAndPlays() {
        openTab("vods")
        rule.waitForText("Filme Azul - 2020")
        click("Ação")
        rule.waitForText("Sem Tmdb")
        click("Sem Tmdb")
        // The default TMDB search returns no results, so the detail shows the plot and genre from
        // the server's get_vod_info.
        rule.waitForText("Enredo do servidor")
        assertTrue(rule.hasText("Drama"))
        rule.onNodeWithContentDescription("Voltar").performClick()

        // Now the search returns id 7 and /tmdb/movie/7 returns an overview, so the next detail is
        // expected to prefer TMDB's synopsis over the server's.
        fake.routes["/tmdb/search/movie"] = """{"results":[{"id":7,"release_date":"2020-05-01"}]}"""
        fake.routes["/tmdb/movie/7"] = """{"overview":"Sinopse do TMDB"}"""
        click("Filmes") // back to the "destaque" category
        rule.waitForText("Filme Azul - 2020")
        click("Filme Azul - 2020")
        rule.waitForText("Sinopse do TMDB")
        assertFalse(rule.hasText("Enredo do servidor"))
        click("Assistir")
        rule.waitForText("kb/s")
        // Film 101 is requested with its container_extension, "mkv".
        waitFor { fake.saw("/movie/$USER/$PASS/101.mkv") }
    }

    @Test
    fun seriesShowsSeasonsInOrderAndAnEpisodePlaysItsSeriesUrl() {
        // This layout nests the episodes inside each season and lists season 2 first; only episode
        // 2101 has a container_extension.
        fake.routes["get_series_info"] = """{"seasons":[
            {"season_number":2,"episodes":[{"id":"2201","episode_num":1,"title":"Segunda T1"}]},
            {"season_number":1,"episodes":[{"id":"2102","episode_num":2,"title":"Primeira E2"},
              {"id":"2101","episode_num":1,"title":"Primeira E1","container_extension":"mkv"}]}]}"""
        openTab("vods")
        rule.onNodeWithText("Séries").performClick()
        rule.waitForText("Séries Drama")
        click("Séries Drama")
        rule.waitForText("Casa Velha")
        click("Casa Velha")
        rule.waitForText("Primeira E1")
        // Season tabs are expected in ascending order from left to right, and episodes by
        // episode_num from top to bottom, whatever order the server sends.
        assertTrue(bounds("Temporada 1").left < bounds("Temporada 2").left)
        assertTrue(bounds("Primeira E1").top < bounds("Primeira E2").top)
        click("Temporada 2")
        rule.waitForText("Segunda T1")
        assertFalse(rule.hasText("Primeira E1"))
        click("Segunda T1")
        rule.waitForText("kb/s")
        // The episode has no container_extension in this route, and its URL is expected to end in
        // .mp4.
        waitFor { fake.saw("/series/$USER/$PASS/2201.mp4") }
    }
}
