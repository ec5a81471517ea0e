/*
 * Builds one fixed Material 3 theme from the WaslColors palette and WaslFontFamily, and applies it
 * through WaslTheme. The colour scheme, typography and shapes are private file-level values,
 * created once and shared by every call. darkColorScheme fills any slot not named here with the
 * Material 3 dark default, so slots such as the inverse colours are not Wasl tones. Typography
 * slots left out, such as displayLarge and displayMedium, keep the Material defaults and so do not
 * use Manrope. No light scheme exists, and nothing here checks the system's dark-mode setting.
 */
package online.galnonex.desktop.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Wasl's single dark colour scheme.
 *
 * Dark `ink` tones serve as backgrounds and surfaces, with the green `accent`
 * as primary. Colours not set here keep the Material 3 dark defaults.
 */
private val WaslColorScheme: ColorScheme = darkColorScheme(
    primary                 = WaslColors.Accent,
    onPrimary               = WaslColors.OnAccent,
    primaryContainer        = WaslColors.Ink4,
    onPrimaryContainer      = WaslColors.Mist,

    secondary               = WaslColors.AccentDeep,
    onSecondary             = WaslColors.OnAccent,
    secondaryContainer      = WaslColors.Ink3,
    onSecondaryContainer    = WaslColors.Text2,

    tertiary                = WaslColors.AccentHover,
    onTertiary              = WaslColors.OnAccent,

    background              = WaslColors.Ink,
    onBackground            = WaslColors.Text,
    surface                 = WaslColors.Ink3,
    onSurface               = WaslColors.Text,
    surfaceVariant          = WaslColors.Ink4,
    onSurfaceVariant        = WaslColors.TextMuted,

    error                   = WaslColors.Danger,
    onError                 = WaslColors.OnAccent,
    errorContainer          = WaslColors.Ink2,
    onErrorContainer        = WaslColors.Danger,

    outline                 = WaslColors.LineStrong,
    outlineVariant          = WaslColors.Line,
)

/**
 * Wasl typography — Manrope across the board, with negative letter-spacing on
 * headlines.
 */
private val WaslTypography = Typography(
    // Display / headlines — tight tracking, heavy weights.
    displaySmall = TextStyle(fontFamily = WaslFontFamily, fontWeight = FontWeight.ExtraBold, fontSize = 34.sp, lineHeight = 40.sp, letterSpacing = (-0.5).sp),
    headlineLarge = TextStyle(fontFamily = WaslFontFamily, fontWeight = FontWeight.ExtraBold, fontSize = 30.sp, lineHeight = 36.sp, letterSpacing = (-0.4).sp),
    headlineMedium = TextStyle(fontFamily = WaslFontFamily, fontWeight = FontWeight.Bold, fontSize = 24.sp, lineHeight = 30.sp, letterSpacing = (-0.3).sp),
    headlineSmall = TextStyle(fontFamily = WaslFontFamily, fontWeight = FontWeight.Bold, fontSize = 20.sp, lineHeight = 26.sp, letterSpacing = (-0.2).sp),

    // Title.
    titleLarge = TextStyle(fontFamily = WaslFontFamily, fontWeight = FontWeight.Bold, fontSize = 18.sp, lineHeight = 24.sp),
    titleMedium = TextStyle(fontFamily = WaslFontFamily, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, lineHeight = 22.sp),
    titleSmall = TextStyle(fontFamily = WaslFontFamily, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, lineHeight = 20.sp),

    // Body.
    bodyLarge = TextStyle(fontFamily = WaslFontFamily, fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 24.sp, letterSpacing = (-0.1).sp),
    bodyMedium = TextStyle(fontFamily = WaslFontFamily, fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 20.sp),
    bodySmall = TextStyle(fontFamily = WaslFontFamily, fontWeight = FontWeight.Normal, fontSize = 12.sp, lineHeight = 16.sp),

    // Label.
    labelLarge = TextStyle(fontFamily = WaslFontFamily, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, lineHeight = 18.sp),
    labelMedium = TextStyle(fontFamily = WaslFontFamily, fontWeight = FontWeight.Medium, fontSize = 12.sp, lineHeight = 16.sp),
    labelSmall = TextStyle(fontFamily = WaslFontFamily, fontWeight = FontWeight.Medium, fontSize = 11.sp, lineHeight = 14.sp),
)

/** Rounded shapes, growing from 8dp to 24dp. */
private val WaslShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small      = RoundedCornerShape(12.dp),
    medium     = RoundedCornerShape(16.dp),
    large      = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

/**
 * Wraps [content] in the Wasl [MaterialTheme] — always dark.
 */
@Composable
fun WaslTheme(content: @Composable () -> Unit) {
    // MaterialTheme hands these values down through composition locals, so only composables called
    // inside content see them, and anything drawn outside this call falls back to the Material
    // defaults. Plain Text inside content picks up typography.bodyLarge as its default style,
    // which is Manrope Normal at 16sp with a 24sp line height and -0.1sp tracking. A screen
    // reading MaterialTheme.colorScheme.surface gets Ink3. Swapping one of the three private
    // values changes every themed subtree at once.
    MaterialTheme(
        colorScheme = WaslColorScheme,
        shapes = WaslShapes,
        typography = WaslTypography,
        content = content,
    )
}
