package online.galnonex.desktop.ui

/**
 * Internal, so the screens of the desktop UI share these routes.
 */
internal enum class AuthedRoute { Home, Settings, Profile }
