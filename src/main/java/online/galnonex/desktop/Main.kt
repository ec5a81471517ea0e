/*
 * Starts the program either as a native host or as a Compose desktop window; the argument check
 * runs first, so the native-host mode returns before any UI is created.
 */
package online.galnonex.desktop

import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import online.galnonex.desktop.engine.runNativeHost
import online.galnonex.desktop.ui.WaslDesktopApp

fun main(args: Array<String>) {
    // The flag can appear anywhere in args and matches in any letter case; the full args array is
    // still handed on.
    if (args.any { it.equals("--native-host", ignoreCase = true) }) {
        runNativeHost(args)
        return
    }
    application {
        val appIconPainter = painterResource("brand/wasl-app-icon.png")
        Window(
            onCloseRequest = ::exitApplication,
            title = "WASL Browser",
            icon = appIconPainter,
            state = rememberWindowState(width = 960.dp, height = 680.dp),
        ) {
            WaslDesktopApp()
        }
    }
}
