/*
 * Outcomes of an update check: no newer version, a newer version, or an error message.
 */
package online.galnonex.desktop.data

sealed class UpdateCheckResult {
    data class UpToDate(val remote: DesktopVersionInfo) : UpdateCheckResult()

    data class Available(val remote: DesktopVersionInfo) : UpdateCheckResult()

    data class Failed(val message: String) : UpdateCheckResult()
}
