/*
 * Decides whether a Gecko profile gets a seed bookmarks file, and plans how existing toolbar rows
 * are reconciled with a desired list of quick bookmarks. Every URL comparison uses the key from
 * normalizeUrl. planToolbarSync returns three things: the row ids to delete, the bookmarks to
 * create, and the desired URLs as given. Its previouslyManagedUrls parameter accepts such a list,
 * which lets rows from URLs that are no longer desired be deleted.
 */
package online.galnonex.desktop.engine

/**
 * Decides whether a Gecko runtime profile should seed an initial bookmarks file.
 */
object QuickBookmarkSeedPolicy {

    const val SEED_MARKER_NAME = ".wasl-quick-bookmarks-seeded"

    /**
     * @param placesExists whether the profile already has `places.sqlite`.
     * @param seedMarkerExists whether the profile has already been seeded.
     */
    fun shouldImportBookmarksHtml(
        placesExists: Boolean,
        seedMarkerExists: Boolean,
    ): Boolean = !placesExists && !seedMarkerExists

    /** Same decision as [shouldImportBookmarksHtml]. */
    fun shouldWriteBookmarksHtml(
        placesExists: Boolean,
        seedMarkerExists: Boolean,
    ): Boolean = shouldImportBookmarksHtml(placesExists, seedMarkerExists)

    fun normalizeUrl(url: String): String =
        url.trim().trimEnd('/').lowercase()

    data class ToolbarRow(val id: String, val title: String, val url: String)

    data class SyncPlan(
        val removeIds: List<String>,
        val create: List<DesktopQuickBookmark>,
        val managedUrls: List<String>,
    )

    fun planToolbarSync(
        desired: List<DesktopQuickBookmark>,
        existing: List<ToolbarRow>,
        previouslyManagedUrls: Collection<String> = emptyList(),
    ): SyncPlan {
        // Only https slots take part, so rows for other schemes are left alone unless
        // previouslyManagedUrls names them.
        val desiredSlots = desired.filter { it.url.trim().startsWith("https://", ignoreCase = true) }
        val desiredByUrl = LinkedHashMap<String, DesktopQuickBookmark>()
        desiredSlots.forEach { slot ->
            val key = normalizeUrl(slot.url)
            // When two desired slots share a key, the first one wins, and blank URLs are skipped.
            if (key.isNotEmpty() && key !in desiredByUrl) desiredByUrl[key] = slot
        }
        val desiredUrls = desiredByUrl.keys
        val previouslyManaged = previouslyManagedUrls
            .map { normalizeUrl(it) }
            .filter { it.isNotEmpty() }
            .toSet()
        // Rows outside this set are never touched, so toolbar entries the plan does not manage
        // survive.
        val managedUniverse = desiredUrls + previouslyManaged
        val removeIds = ArrayList<String>()
        val keptDesired = HashSet<String>()

        existing.forEach { row ->
            val key = normalizeUrl(row.url)
            if (key.isEmpty() || key !in managedUniverse) return@forEach
            // A managed URL that is no longer desired is removed. For a desired URL, the first
            // matching row is kept and any later row with the same key is removed.
            if (key !in desiredUrls) removeIds.add(row.id)
            else if (!keptDesired.add(key)) removeIds.add(row.id)
        }

        // Desired bookmarks with no kept row are created. For example, if A is desired and a row
        // already has A, nothing new is created for A.
        val create = desiredByUrl.values.filter { normalizeUrl(it.url) !in keptDesired }
        return SyncPlan(
            removeIds = removeIds,
            create = create,
            managedUrls = desiredByUrl.values.map { it.url },
        )
    }

    /**
     * Cleans only rows that are identical in title+URL to an earlier row.
     */
    fun planExactDuplicateCleanup(existing: List<ToolbarRow>): List<String> {
        val seen = HashSet<String>()
        val remove = ArrayList<String>()
        existing.forEach { row ->
            val key = normalizeUrl(row.url) + "\n" + row.title.trim()
            if (key != "\n" && !seen.add(key)) remove.add(row.id)
        }
        return remove
    }
}
