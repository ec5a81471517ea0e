package online.galnonex.desktop.ui

/**
 * Internal, so the sign-in pieces and the screen share these modes.
 */
internal enum class DesktopAuthMode { SignIn, Register, Forgot, Reset, WhatsAppPhone, WhatsAppOtp }
