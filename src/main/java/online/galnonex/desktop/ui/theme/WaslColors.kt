package online.galnonex.desktop.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Wasl Desktop colour palette.
 *
 * Dark ink tones for surfaces, a single green accent, a text hierarchy,
 * status colours and translucent white strokes.
 */
object WaslColors {
    // Surfaces (darkest to lightest).
    val Ink          = Color(0xFF071A17)
    val Ink2         = Color(0xFF0D2420)
    val Ink3         = Color(0xFF102A26)  // cards / rows
    val Ink4         = Color(0xFF14332E)
    val InkDeep      = Color(0xFF041411)
    val InkSoft      = Color(0xFF0A221E)

    // Accent - green.
    val Accent       = Color(0xFF1ED760)  // primary / active
    val AccentHover  = Color(0xFF27F47A)
    val AccentDeep   = Color(0xFF16B34A)
    /**
     * Alpha 0x24 is 36/255, about 14%, over Accent's green, so it tints what lies beneath instead
     * of covering it.
     */
    val AccentDim    = Color(0x241ED760)  // accent dim fill (~14%)

    // Text hierarchy.
    val Text         = Color(0xFFFFFFFF)  // primary on-surface
    val Text2        = Color(0xFFD1D5DB)
    val TextMuted    = Color(0xFF9CA3AF)
    val TextFaint    = Color(0xFF6B7280)
    /**
     * The theme also uses this as onPrimary, onSecondary, onTertiary and onError, so it must stay
     * legible on all four fills.
     */
    val OnAccent     = Color(0xFF04120F)  // text on the accent

    // Off-white text (on-primary-container).
    val Mist         = Color(0xFFE8F5EF)

    // Status.
    val Danger       = Color(0xFFEF6B6B)
    val Warn         = Color(0xFFE0B35A)

    // Strokes - translucent white.
    val Line         = Color(0x14FFFFFF)  // ~8% white
    /**
     * Line's alpha 0x14 is 20/255, about 8%.
     */
    val LineStrong   = Color(0x24FFFFFF)  // ~14% white
}
