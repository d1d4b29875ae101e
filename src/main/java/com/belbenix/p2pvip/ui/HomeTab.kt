/*
 * Home tab: an optional web page on top and a horizontal rail of genre shortcut cards below it.
 * Each card shows the first drawable from its list that exists in the app's resources, with its
 * label over it. A click hands the card's filter tokens to onHomeSelectRail for the caller to act
 * on.
 */
package com.belbenix.p2pvip.ui

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.belbenix.p2pvip.R

/** Cards of the home tab with their label; the first drawable name is the shipped placeholder. */
private val HomeShortcuts = listOf(
    HomeStreamShortcut(listOf("home_card_acao"), listOf("ação", "acao", "action")) to R.string.vod_home_acao,
    HomeStreamShortcut(listOf("home_card_comedia"), listOf("comédia", "comedia", "comedy")) to R.string.vod_home_comedia,
    HomeStreamShortcut(listOf("home_card_infantil"), listOf("infantil", "kids", "desenho")) to R.string.vod_home_infantil,
    HomeStreamShortcut(listOf("home_card_series"), listOf("séries", "series")) to R.string.vod_section_series,
)

@Composable
fun HomeTabContent(homeWebviewUrl: String, onHomeSelectRail: (List<String>) -> Unit) {
    val context = LocalContext.current
    Column(Modifier.fillMaxSize().padding(start = 4.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The web page is shown only for a non-blank URL; otherwise the rail sits alone at the
        // top.
        if (homeWebviewUrl.isNotBlank()) {
            // AndroidView's factory runs once, so keying on the URL disposes the old WebView and
            // builds a new one whenever the URL changes.
            key(homeWebviewUrl) {
                // weight(1f) lets the page take all the height the rail leaves over.
                AndroidView(
                    factory = { ctx ->
                        WebView(ctx).apply {
                            // A plain WebViewClient keeps link navigation inside this view instead
                            // of handing it to a browser.
                            webViewClient = WebViewClient()
                            settings.javaScriptEnabled = true
                            loadUrl(homeWebviewUrl)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().weight(1f),
                )
            }
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // getIdentifier returns 0 for a name not found in the package, so the first non-zero
            // id wins. With none found, res is null and the card shows only its label on the box
            // background. The lookups repeat on each recomposition.
            HomeShortcuts.forEach { (shortcut, label) ->
                val res = shortcut.drawableNames
                    .map { context.resources.getIdentifier(it, "drawable", context.packageName) }
                    .firstOrNull { it != 0 }
                // A click hands over the shortcut's token variants, for example ação, acao and
                // action.
                Box(
                    Modifier
                        .size(160.dp, 90.dp)
                        .background(Color(0xFF1A2230), RoundedCornerShape(10.dp))
                        .tvDpadClickable { onHomeSelectRail(shortcut.filterTokens) },
                    contentAlignment = Alignment.BottomStart,
                ) {
                    // The image is drawn first so the label in the bottom-start corner sits on top
                    // of it.
                    if (res != null) {
                        Image(painterResource(res), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    }
                    Text(
                        stringResource(label),
                        Modifier.padding(8.dp),
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
