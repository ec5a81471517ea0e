package online.galnonex.desktop.ui

import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.net.URI

internal object DesktopLinks {
    /**
     * False only for blank input or when both launch paths throw; true means a launch started.
     */
    fun openUrl(url: String): Boolean {
        val target = url.trim()
        if (target.isEmpty()) return false
        return try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI(target))
                true
            } else {
                // Windows shell fallback when AWT cannot browse.
                ProcessBuilder("cmd", "/c", "start", "", "\"$target\"").start()
                true
            }
        } catch (_: Exception) {
            // Any AWT failure, including a malformed URI, gets one retry through the shell.
            try {
                // The empty argument fills start's window-title slot, so the URL is not read as a
                // title; the URL is quoted so cmd does not split it at '&'.
                ProcessBuilder("cmd", "/c", "start", "", "\"$target\"").start()
                true
            } catch (_: Exception) {
                false
            }
        }
    }

    /**
     * Returns false instead of throwing when the clipboard is unavailable.
     */
    fun copyText(text: String): Boolean {
        return try {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
            true
        } catch (_: Exception) {
            false
        }
    }
}
