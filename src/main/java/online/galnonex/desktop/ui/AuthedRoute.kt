package online.galnonex.desktop.ui

/**
 * Private, so these routes are usable only inside this file.
 */
private enum class AuthedRoute { Home, Settings, Profile }
