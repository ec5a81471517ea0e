/*
 * Maps a workspace id to its profile directory and to a "wasl" subdirectory holding bridge, export
 * and pending-cookie JSON files. It also derives the context id and container cookie store id
 * strings.
 */
package online.galnonex.desktop.engine

import java.io.File
import online.galnonex.desktop.data.DesktopPrefs

object WorkspacePaths {
    /**
     * The directory is created on every call, and the result of mkdirs is ignored.
     */
    fun profileDir(workspaceId: Long): File =
        File(DesktopPrefs.profilesDir, workspaceId.toString()).also { it.mkdirs() }

    fun waslDir(workspaceId: Long): File =
        File(profileDir(workspaceId), "wasl").also { it.mkdirs() }

    fun bridgeFile(workspaceId: Long): File = File(waslDir(workspaceId), "bridge.json")
    fun exportFile(workspaceId: Long): File = File(waslDir(workspaceId), "export.json")
    fun pendingCookiesFile(workspaceId: Long): File = File(waslDir(workspaceId), "pending-cookies.json")

    fun contextId(workspaceId: Long): String = "wasl-ws-$workspaceId"
    /**
     * For workspace 7, this yields "firefox-container-wasl-ws-7".
     */
    fun cookieStoreId(workspaceId: Long): String = "firefox-container-${contextId(workspaceId)}"
}
