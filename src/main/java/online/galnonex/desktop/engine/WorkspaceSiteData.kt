/*
 * Deletes selected browser-profile files and folders for one workspace, and only while that
 * workspace's Firefox process is not running. Each public operation runs in the same order: it
 * checks the running state, resolves the profile directory, deletes a fixed list of names through
 * deleteQuiet, and builds a ClearResult from a removed count and a failure flag. No state is
 * shared between calls; each call reads the filesystem afresh.
 */
package online.galnonex.desktop.engine

import java.io.File

/**
 * Clears workspace website data while the workspace is stopped, leaving fingerprint settings in place.
 *
 * - Cache: cache directories inside the profile.
 * - History: places.sqlite + favicons + form history.
 * - Website data: cookies, site storage, permissions, IndexedDB, SW registrations and pending cookies.
 */
object WorkspaceSiteData {

    /**
     * ok is false when the workspace is running or any deletion failed. removedCount counts
     * top-level entries, so a whole directory counts as one.
     */
    data class ClearResult(
        val ok: Boolean,
        val message: String,
        val removedCount: Int = 0
    )

    fun clearCache(workspaceId: Long): ClearResult {
        requireStopped(workspaceId)?.let { return it }
        val profile = WorkspacePaths.profileDir(workspaceId)
        /**
         * A missing profile directory is reported as success with zero removed rather than as an
         * error.
         */
        if (!profile.isDirectory) return ClearResult(true, "No local website data for this workspace yet")
        var removed = 0
        var failed = false
        for (name in listOf("cache2", "startupCache", "OfflineCache", "shader-cache", "jumpListCache", "thumbnails")) {
            val f = File(profile, name)
            if (!f.exists()) continue
            // A failure does not stop the loop, so the remaining cache folders are still
            // attempted.
            if (deleteQuiet(f)) removed++ else failed = true
        }
        return when {
            failed -> ClearResult(false, "Could not clear all cache files — stop the workspace and try again", removed)
            removed == 0 -> ClearResult(true, "Cache was already empty", 0)
            else -> ClearResult(true, "Cache cleared for this workspace", removed)
        }
    }

    fun removeHistory(workspaceId: Long): ClearResult {
        requireStopped(workspaceId)?.let { return it }
        val profile = WorkspacePaths.profileDir(workspaceId)
        if (!profile.isDirectory) return ClearResult(true, "No local history for this workspace yet")
        var removed = 0
        var failed = false
        for (base in listOf("places", "favicons", "formhistory")) {
            // SQLite's -wal and -shm companions are removed with each database. For example,
            // places.sqlite, places.sqlite-wal and places.sqlite-shm give up to 9 candidate files
            // in all.
            for (suffix in listOf(".sqlite", ".sqlite-wal", ".sqlite-shm")) {
                val f = File(profile, "$base$suffix")
                if (!f.exists()) continue
                if (deleteQuiet(f)) removed++ else failed = true
            }
        }
        return when {
            failed -> ClearResult(false, "Could not remove all history files — stop the workspace and try again", removed)
            removed == 0 -> ClearResult(true, "History was already empty", 0)
            else -> ClearResult(true, "Browsing history removed for this workspace", removed)
        }
    }

    fun clearWebsiteData(workspaceId: Long): ClearResult {
        requireStopped(workspaceId)?.let { return it }
        val profile = WorkspacePaths.profileDir(workspaceId)
        if (!profile.isDirectory) return ClearResult(true, "No local website data for this workspace yet")
        var removed = 0
        var failed = false
        for (base in listOf(
            "cookies", "webappsstore", "chromeappsstore", "permissions",
            "content-prefs", "SiteSecurityServiceState"
        )) {
            // Six bases times five suffixes gives 30 candidate names. Only those that exist are
            // counted.
            for (suffix in listOf(".sqlite", ".sqlite-wal", ".sqlite-shm", ".txt", ".json")) {
                val f = File(profile, "$base$suffix")
                if (!f.exists()) continue
                if (deleteQuiet(f)) removed++ else failed = true
            }
        }
        for (dirName in listOf("storage", "indexedDB", "serviceworker")) {
            val f = File(profile, dirName)
            if (!f.exists()) continue
            if (deleteQuiet(f)) removed++ else failed = true
        }
        // The isFile check means a directory at this path is left untouched.
        WorkspacePaths.pendingCookiesFile(workspaceId).takeIf { it.isFile }?.let {
            if (deleteQuiet(it)) removed++
        }
        // Failure wins over the count: 3 removed with one failure still yields ok=false and
        // removedCount=3.
        return when {
            failed -> ClearResult(false, "Could not clear all website data — stop the workspace and try again", removed)
            removed == 0 -> ClearResult(true, "Website data was already empty", 0)
            else -> ClearResult(true, "Website data cleared — fingerprint unchanged", removed)
        }
    }

    /**
     * Returns null when deletion may proceed. Callers then use ?.let { return it } to exit early
     * otherwise.
     */
    private fun requireStopped(workspaceId: Long): ClearResult? =
        if (FirefoxHost.isRunning(workspaceId)) {
            ClearResult(false, "Stop this workspace first, then try again")
        } else {
            null
        }

    /**
     * An absent file counts as deleted. Any exception thrown while checking or deleting becomes
     * false instead of propagating.
     */
    private fun deleteQuiet(file: File): Boolean = try {
        if (!file.exists()) {
            true
        } else if (file.isDirectory) {
            file.deleteRecursively()
        } else {
            file.delete()
        }
    } catch (_: Exception) {
        false
    }
}
