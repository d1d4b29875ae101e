package com.belbenix.p2pvip.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.belbenix.p2pvip.R
import com.belbenix.p2pvip.data.Category
import com.belbenix.p2pvip.data.Movie
import com.belbenix.p2pvip.data.Series

private val VodAccent = Color(0xFF00ADEF)

@Composable
fun VodTabContent(
    viewModel: MainViewModel,
    selectedSection: VodTopSection,
    onSectionChange: (VodTopSection) -> Unit,
    selectedVodCategory: Category?,
    onVodCategorySelected: (Category) -> Unit,
    selectedSeriesCategory: Category?,
    onSeriesCategorySelected: (Category) -> Unit,
    onMovieClick: (Movie) -> Unit,
    onSeriesClick: (Series) -> Unit,
) {
    val series = selectedSection == VodTopSection.Series
    Column(Modifier.fillMaxSize().padding(top = 12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            VodTopSection.values().forEach { sec ->
                val label = when (sec) {
                    VodTopSection.Destaques -> R.string.vod_section_destaques
                    VodTopSection.Filmes -> R.string.vod_section_filmes
                    VodTopSection.Series -> R.string.vod_section_series
                }
                VodChip(stringResource(label), sec == selectedSection) { onSectionChange(sec) }
            }
        }
        Row(Modifier.fillMaxSize().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            val categories = if (series) viewModel.seriesCategories else viewModel.vodCategories
            val selectedId = (if (series) selectedSeriesCategory else selectedVodCategory)?.category_id
            LazyColumn(Modifier.width(180.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items(categories) { cat ->
                    VodChip(cat.category_name, cat.category_id == selectedId, Modifier.fillMaxWidth()) {
                        if (series) onSeriesCategorySelected(cat) else onVodCategorySelected(cat)
                    }
                }
            }
            LazyVerticalGrid(
                GridCells.Adaptive(120.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (series) {
                    items(viewModel.seriesList) { s ->
                        PosterCard(s.cover, s.name) { onSeriesClick(s) }
                    }
                } else {
                    items(viewModel.vodStreams) { m ->
                        PosterCard(m.stream_icon, m.name) { onMovieClick(m) }
                    }
                }
            }
        }
    }
}

@Composable
internal fun VodChip(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Text(
        text,
        modifier
            .background(if (selected) VodAccent else Color(0xFF1A2230), RoundedCornerShape(8.dp))
            .tvDpadClickable(RoundedCornerShape(8.dp), onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) Color.White else Color(0xFFB8C0CC),
        fontSize = 14.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun PosterCard(image: String?, name: String, onClick: () -> Unit) {
    Column(Modifier.tvDpadClickable(onClick = onClick)) {
        AsyncImage(
            model = image,
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .background(Color(0xFF1A2230), RoundedCornerShape(10.dp)),
            contentScale = ContentScale.Crop,
        )
        Text(name, Modifier.padding(4.dp), color = Color.White, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}
