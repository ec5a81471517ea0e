/*
 * Keeps up to five quick bookmark slots in a JSON cache under the state directory, with five
 * built-in entries as the fallback. seedProfile checks whether places.sqlite and the seed marker
 * exist and passes that to QuickBookmarkSeedPolicy. For a fresh profile it writes a
 * Netscape-format bookmarks.html into the toolbar folder and appends a user.js pref asking Gecko
 * to import it. It then writes the marker so later calls skip seeding.
 */
package online.galnonex.desktop.engine

import java.io.File
import online.galnonex.desktop.data.DesktopPrefs

/**
 * Quick bookmark toolbar slots for wasl desktop browser.
 * Default 5 shortcuts.
 */
object QuickBookmarkToolbar {
    fun builtIn(): List<DesktopQuickBookmark> = listOf(
        DesktopQuickBookmark(0, "https://www.facebook.com/", "Facebook"),
        DesktopQuickBookmark(1, "https://www.google.com/", "Google"),
        DesktopQuickBookmark(2, "https://www.tiktok.com/", "TikTok"),
        DesktopQuickBookmark(3, "https://www.linkedin.com/", "LinkedIn"),
        DesktopQuickBookmark(4, "https://www.youtube.com/", "YouTube"),
    )

    fun cacheFile(): File = File(DesktopPrefs.stateDir, "quick-bookmarks.json")

    fun saveCache(slots: List<DesktopQuickBookmark>) {
        val arr = org.json.JSONArray()
        // Slots past the fifth are dropped from the cache.
        slots.take(5).forEach {
            arr.put(org.json.JSONObject().put("slot", it.slot).put("url", it.url).put("label", it.label))
        }
        cacheFile().writeText(org.json.JSONObject().put("slots", arr).toString(), Charsets.UTF_8)
    }

    fun loadCache(): List<DesktopQuickBookmark> {
        val f = cacheFile()
        // A missing cache file, a missing "slots" array, or any parse exception all yield
        // builtIn().
        if (!f.isFile) return builtIn()
        return try {
            val arr = org.json.JSONObject(f.readText(Charsets.UTF_8)).optJSONArray("slots") ?: return builtIn()
            // Entries that are not objects or have blank URLs are skipped. The result is capped at
            // five, and an empty result becomes builtIn().
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val url = o.optString("url")
                    if (url.isBlank()) continue
                    add(DesktopQuickBookmark(
                        slot = o.optInt("slot", size),
                        url = url,
                        label = o.optString("label").ifBlank { url },
                    ))
                }
            }.take(5).ifEmpty { builtIn() }
        } catch (_: Exception) { builtIn() }
    }

    /**
     * Seed bookmarks.html for a fresh profile only and ask Gecko to import it.
     */
    fun seedProfile(profile: File, slots: List<DesktopQuickBookmark> = loadCache()) {
        val placesExists = File(profile, "places.sqlite").exists()
        val markerFile = File(profile, QuickBookmarkSeedPolicy.SEED_MARKER_NAME)
        val markerExists = markerFile.isFile

        if (!QuickBookmarkSeedPolicy.shouldWriteBookmarksHtml(placesExists, markerExists)) {
            // A profile that already has places.sqlite is marked without seeding, so it stays
            // unseeded even if places.sqlite is later deleted.
            if (!markerExists && placesExists) {
                markerFile.writeText("1", Charsets.UTF_8)
            }
            return
        }

        writeBookmarksHtml(profile, slots)
        if (QuickBookmarkSeedPolicy.shouldImportBookmarksHtml(placesExists, markerExists)) {
            File(profile, "user.js").appendText(
                "user_pref(\"browser.places.importBookmarksHTML\", true);\n",
                Charsets.UTF_8,
            )
        }
        // The marker is written last, after bookmarks.html and user.js.
        markerFile.writeText("1", Charsets.UTF_8)
    }

    /**
     * Unlike saveCache, this skips blank URLs and applies no five-slot cap.
     */
    fun toJsonArray(slots: List<DesktopQuickBookmark>): org.json.JSONArray {
        val arr = org.json.JSONArray()
        slots.forEach {
            if (it.url.isNotBlank()) {
                arr.put(org.json.JSONObject().put("slot", it.slot).put("url", it.url).put("label", it.label))
            }
        }
        return arr
    }

    private fun writeBookmarksHtml(profile: File, slots: List<DesktopQuickBookmark>) {
        // Only https slots are written. In URLs, & and " are escaped for the HREF attribute, while
        // labels only have angle brackets stripped.
        val items = slots.filter { it.url.startsWith("https://", ignoreCase = true) }
            .joinToString("\n") { slot ->
                val url = slot.url.replace("&", "&amp;").replace("\"", "&quot;")
                val label = slot.label.replace("<", "").replace(">", "")
                "        <DT><A HREF=\"$url\">$label</A>"
            }
        // The H3 with PERSONAL_TOOLBAR_FOLDER marks this folder as the bookmarks toolbar in the
        // Netscape bookmark format.
        File(profile, "bookmarks.html").writeText("""
            <!DOCTYPE NETSCAPE-Bookmark-file-1>
            <META HTTP-EQUIV="Content-Type" CONTENT="text/html; charset=UTF-8">
            <TITLE>Bookmarks</TITLE>
            <H1>Bookmarks</H1>
            <DL><p>
                <DT><H3 PERSONAL_TOOLBAR_FOLDER="true">Bookmarks Toolbar</H3>
                <DL><p>
            $items
                </DL><p>
            </DL><p>
        """.trimIndent(), Charsets.UTF_8)
    }
}
