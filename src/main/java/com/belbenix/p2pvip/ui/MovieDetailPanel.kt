package com.belbenix.p2pvip.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.belbenix.p2pvip.R
import com.belbenix.p2pvip.data.Movie

@Composable
fun MovieDetailPanel(viewModel: MainViewModel, onBack: () -> Unit, onPlay: (Movie) -> Unit) {
    BackHandler(onBack = onBack)
    val movie = viewModel.selectedMovie ?: return
    val info = viewModel.movieVodInfo?.info
    DetailLayout(movie.stream_icon, movie.name, onBack) {
        listOf(
            R.string.vod_genre to info?.genre,
            R.string.vod_release to info?.releasedate,
            R.string.vod_duration to info?.duration,
            R.string.vod_rating to info?.rating,
        ).forEach { (label, value) ->
            if (!value.isNullOrBlank()) Text(stringResource(label, value), color = Color(0xFFB8C0CC), fontSize = 14.sp)
        }
        Synopsis(viewModel.isMovieDetailLoading, viewModel.movieSynopsis)
        Row(
            Modifier
                .background(Color(0xFF00ADEF), RoundedCornerShape(10.dp))
                .tvDpadClickable { onPlay(movie) }
                .padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.PlayArrow, null, tint = Color.White)
            Text(stringResource(R.string.vod_play), color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}

/** Back control, poster and title beside a column of details; shared with the series panel. */
@Composable
internal fun DetailLayout(image: String?, title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    Row(Modifier.fillMaxSize().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        TvIconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.vod_back), tint = Color.White)
        }
        AsyncImage(
            model = image,
            contentDescription = null,
            modifier = Modifier.size(180.dp, 270.dp).background(Color(0xFF1A2230), RoundedCornerShape(10.dp)),
            contentScale = ContentScale.Crop,
        )
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
internal fun Synopsis(loading: Boolean, text: String) {
    if (loading) CircularProgressIndicator(Modifier.size(28.dp), color = Color(0xFF00ADEF))
    else Text(text, color = Color.White, fontSize = 15.sp)
}
