/*
 * Renders an onboarding screen where the user picks a TV or a phone layout and saves that choice.
 * One boolean, selectedTv, starts as TV, and both option cards read and write it, so exactly one
 * card is marked selected. On first composition the screen shows the login wallpaper URL already
 * stored in preferences. It then asks the panel repository to refresh into those same preferences
 * and rereads the URL, so a changed wallpaper replaces the first one. Confirming stores "tv" or
 * "mobile" through setDeviceType before calling onConfirmed.
 */
package com.belbenix.p2pvip.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.belbenix.p2pvip.data.PanelConfigRepository
import com.belbenix.p2pvip.data.PreferenceManager

/**
 * The top and bottom colours form the fallback gradient used when no wallpaper URL is stored.
 * Accent also colours the selected card border and its radio button.
 */
private val BgTop = Color(0xFF0A1628)
private val BgBottom = Color(0xFF000000)
private val Accent = Color(0xFF00ADEF)
private val CardBorderUnselected = Color(0xFF2A2E35)
private val ConfirmGray = Color(0xFF5A5F66)

/**
 * Caps the content column at 340dp so text and cards stay centred on wide TV screens. Narrower
 * screens give the column whatever width they have.
 */
private val OnboardingContentMaxWidth = 340.dp

/** Card quadrado (TV e Telemóvel). */
private val DeviceCardSize = 138.dp

/** Espaço entre os dois cards. */
private val CardGap = 28.dp

/** Largura do botão Confirmar. */
private val ConfirmButtonWidth = 220.dp

/**
 * Tela de seleção do tipo de dispositivo: card de TV (esquerda) e de
 * Telemóvel (direita), borda de destaque no item selecionado, radio buttons
 * e botão Confirmar, que grava o tipo escolhido nas preferências.
 */
@Composable
fun DeviceTypeOnboardingScreen(
    preferenceManager: PreferenceManager,
    panelRepository: PanelConfigRepository,
    onConfirmed: () -> Unit,
) {
    // true means TV and false means phone; this single flag is the only selection state on the
    // screen.
    var selectedTv by remember { mutableStateOf(true) }
    // Seeded synchronously from preferences so a stored wallpaper appears on the first frame
    // without waiting for the refresh. The value is trimmed, so a whitespace-only URL counts as
    // absent.
    var wallpaperUrl by remember {
        mutableStateOf(preferenceManager.getPanelWallpaperLogin().trim())
    }

    // Keyed on Unit, so it runs once when the screen enters composition and not on every
    // recomposition. The URL is reread only after refreshInto returns, so whatever that call
    // stored is picked up.
    LaunchedEffect(Unit) {
        panelRepository.refreshInto(preferenceManager, false)
        wallpaperUrl = preferenceManager.getPanelWallpaperLogin().trim()
    }

    // An empty URL after trimming selects the gradient branch below.
    val hasWallpaper = wallpaperUrl.isNotEmpty()

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Fundo: wallpaper remoto ou gradiente de fallback.
        if (hasWallpaper) {
            // Crop fills the screen without distortion, cutting off edges when the image and
            // screen aspect ratios differ.
            AsyncImage(
                model = wallpaperUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // A translucent scrim over the image keeps the white text readable. Its alpha runs
            // from 0x99 (about 60%) at the top to 0xD9 (about 85%) at the bottom.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color(0x990A1628),
                                Color(0xD9000000),
                            ),
                        ),
                    ),
            )
            Box(
                Modifier
                    .fillMaxSize()
                    .drawBehind {
                        // Draws dots every 48dp, starting at 0 on both axes. At density 1 on a
                        // 1920x1080 px canvas, the step is 48px. That gives 40 columns (0 to 1872)
                        // and 23 rows (0 to 1056), or 920 dots. The radius of 2f is in pixels, not
                        // dp, so dots look smaller on denser screens.
                        val step = 48.dp.toPx()
                        var x = 0f
                        while (x < size.width) {
                            var y = 0f
                            while (y < size.height) {
                                drawCircle(
                                    color = Color(0x1800ADEF),
                                    radius = 2f,
                                    center = Offset(x, y),
                                )
                                y += step
                            }
                            x += step
                        }
                    },
            )
        } else {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(BgTop, BgBottom),
                        ),
                    ),
            )
            // Same dot grid as the wallpaper branch, but with alpha 0x22 instead of 0x18, so the
            // dots are slightly stronger over the plain gradient.
            Box(
                Modifier
                    .fillMaxSize()
                    .drawBehind {
                        val step = 48.dp.toPx()
                        var x = 0f
                        while (x < size.width) {
                            var y = 0f
                            while (y < size.height) {
                                drawCircle(
                                    color = Color(0x2200ADEF),
                                    radius = 2f,
                                    center = Offset(x, y),
                                )
                                y += step
                            }
                            x += step
                        }
                    },
            )
        }
        // A faint watermark at 4% alpha. It is declared before the Column, so it draws underneath
        // the content.
        Text(
            text = "P2P BINSTREAM",
            modifier = Modifier.align(Alignment.Center),
            color = Color.White.copy(alpha = 0.04f),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )

        // Vertical scrolling keeps the title, text, cards and button reachable when the screen is
        // too short to show them all.
        val scrollState = rememberScrollState()
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .widthIn(max = OnboardingContentMaxWidth)
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Selecione seu tipo de dispositivo",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Para uma melhor experiência de uso, selecione corretamente o " +
                    "tipo de dispositivo que você está utilizando. Se desejar alterar o " +
                    "tipo selecionado, você pode fazê-lo na página de configurações.",
                color = Color.White.copy(alpha = 0.78f),
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(20.dp))

            // Two 138dp cards plus the 28dp gap come to 304dp. That fits the 308dp left inside the
            // 340dp column after its 16dp padding on each side.
            Row(
                horizontalArrangement = Arrangement.spacedBy(CardGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both cards derive selected from the one flag, so they are mutually exclusive.
                // Clicking the card that is already selected leaves the state unchanged.
                DeviceOptionCard(
                    modifier = Modifier.size(DeviceCardSize),
                    selected = selectedTv,
                    onClick = { selectedTv = true },
                    icon = { TVDeviceIllustration() },
                    label = "TV",
                )
                DeviceOptionCard(
                    modifier = Modifier.size(DeviceCardSize),
                    selected = !selectedTv,
                    onClick = { selectedTv = false },
                    icon = { MobilePhoneIllustration() },
                    label = "Telemóvel",
                )
            }

            Spacer(Modifier.height(18.dp))

            // The same remembered interaction source is passed to tvFocusRing and to the Button,
            // so it is not replaced on recomposition. The same shape is also given to both.
            val confirmInteraction = remember { MutableInteractionSource() }
            val confirmShape = RoundedCornerShape(10.dp)
            // The device type is written before onConfirmed runs, so a caller that reads
            // preferences on confirmation sees the new value.
            Button(
                onClick = {
                    preferenceManager.setDeviceType(
                        if (selectedTv) "tv" else "mobile")
                    onConfirmed()
                },
                modifier = Modifier
                    .width(ConfirmButtonWidth)
                    .height(46.dp)
                    .tvFocusRing(confirmInteraction, confirmShape),
                shape = confirmShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = ConfirmGray,
                ),
                interactionSource = confirmInteraction,
            ) {
                Text(
                    "Confirmar",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Clip is applied before border and background so the fill follows the rounded corners. The
 * clickable gets the same 14dp shape, and padding comes last so the content sits inside the 2dp
 * border.
 */
@Composable
private fun DeviceOptionCard(
    modifier: Modifier = Modifier,
    selected: Boolean,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
    label: String,
) {
    val borderColor = if (selected) Accent else CardBorderUnselected
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .border(2.dp, borderColor, RoundedCornerShape(14.dp))
            .background(Color(0xFF1C2128))
            .tvDpadClickable(
                shape = RoundedCornerShape(14.dp),
                onClick = onClick,
            )
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon sits above the radio row, and SpaceEvenly splits the card's spare height around
        // the two.
        icon()
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The radio button cannot take focus, so it adds no separate D-pad stop inside the
            // card. It shares the card's onClick, so touching the radio also selects the card.
            RadioButton(
                selected = selected,
                onClick = onClick,
                modifier = Modifier.focusProperties { canFocus = false },
                colors = RadioButtonDefaults.colors(
                    selectedColor = Accent,
                    unselectedColor = Color.White.copy(alpha = 0.5f),
                ),
            )
            Text(
                label,
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
