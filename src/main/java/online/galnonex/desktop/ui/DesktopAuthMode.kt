package online.galnonex.desktop.ui

/**
 * Private, so these modes are usable only inside this file.
 */
private enum class DesktopAuthMode { SignIn, Register, Forgot, Reset, WhatsAppPhone, WhatsAppOtp }
