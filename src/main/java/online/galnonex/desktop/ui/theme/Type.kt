package online.galnonex.desktop.ui.theme

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

/**
 * Wasl typeface — Manrope, loaded from one bundled resource file per weight.
 */
val WaslFontFamily: FontFamily = FontFamily(
    Font("fonts/manrope_regular.ttf",   FontWeight.Normal),
    Font("fonts/manrope_medium.ttf",    FontWeight.Medium),
    Font("fonts/manrope_semibold.ttf",  FontWeight.SemiBold),
    Font("fonts/manrope_bold.ttf",      FontWeight.Bold),
    Font("fonts/manrope_extrabold.ttf", FontWeight.ExtraBold),
)
