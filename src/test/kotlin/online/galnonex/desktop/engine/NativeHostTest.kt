/*
 * Starts the app's main class in native-host mode as a separate JVM and speaks its framing in both
 * directions: a 4-byte little-endian length followed by the JSON text. Each test writes a bridge
 * file through ProfilePreparer for its own workspace id, removes any navigated.flag, sends a
 * starting message and reads the frames in order. With a proxy, the host must wait for
 * proxy_applied before it navigates. A cookie export is started through the flag file the app
 * writes, and the host saves the reply to the export file. The after-test hook kills the process
 * so a stuck host does not outlive its test.
 */
package online.galnonex.desktop.engine

import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import online.galnonex.desktop.data.DesktopProxyLocale
import org.json.JSONArray
import org.json.JSONObject

/** Runs the native host as the engine starts it: its own process, framed JSON on stdin/stdout. */
class NativeHostTest {
    /**
     * Fields are country, language, Accept-Language and timezone; the first test reads the country
     * and timezone back from the set_proxy_locale frame.
     */
    private val locale = DesktopProxyLocale.Alignment("DE", "de-DE", "de-DE,de;q=0.9", "Europe/Berlin")
    private var host: Process? = null

    @AfterTest
    fun stopHost() {
        // If a test fails before the host exits, this stops the child JVM so it does not keep
        // running.
        host?.destroyForcibly()
    }

    private fun startHost(workspaceId: Long): Pair<OutputStream, DataInputStream> {
        // Uses the java binary of the running JVM and the same classpath, so the child runs the
        // code under test.
        val java = File(System.getProperty("java.home"), "bin/java").absolutePath
        val p = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "online.galnonex.desktop.MainKt",
            "--native-host", "--workspace", workspaceId.toString()).start()
        host = p
        return p.outputStream to DataInputStream(p.inputStream)
    }

    private fun OutputStream.frame(json: JSONObject) {
        val bytes = json.toString().toByteArray()
        // For {"type":"x"}, which is 13 bytes, the header is 0D 00 00 00.
        write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.size).array())
        write(bytes)
        flush()
    }

    private fun DataInputStream.next(): JSONObject {
        // readFully blocks until all four bytes arrive and throws at end of stream, so a host that
        // exits early makes the test fail instead of hang.
        val header = ByteArray(4).also { readFully(it) }
        val body = ByteArray(ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).int).also { readFully(it) }
        // Decodes with the platform's default charset, the same one toByteArray used in frame.
        return JSONObject(String(body))
    }

    @Test
    fun `with a proxy the bootstrap sends locale, proxy, bookmarks and cookies, and navigates only after proxy_applied`() {
        val wid = 41L
        // Clears any flag an earlier run left in this workspace folder before the host starts.
        File(WorkspacePaths.waslDir(wid), "navigated.flag").delete()
        QuickBookmarkToolbar.saveCache(listOf(DesktopQuickBookmark(0, "https://example.test/", "Example")))
        ProfilePreparer.writeBridge(wid, ProxyBind("socks5", "127.0.0.1", 1080, "u", "p", "proxy-3"), false,
            "https://www.google.com/?hl=de-DE&gl=DE", """[{"name":"sid","value":"1"}]""", locale)
        val (toHost, fromHost) = startHost(wid)
        toHost.frame(JSONObject().put("type", "EXTENSION_READY"))
        // Exactly eight frames are read: the proxy and cookie messages each come twice, so index 2
        // is the first proxy frame, 5 the bookmarks and 6 the first cookie import.
        val got = List(8) { fromHost.next() }
        assertEquals(
            listOf("set_proxy_locale", "register_tab", "set_workspace_proxy", "set_workspace_proxy", "set_build_flags",
                "set_quick_bookmarks", "import_cookies", "import_cookies"),
            got.map { it.getString("type") },
        )
        assertEquals("DE", got[0].getString("country"))
        assertEquals("Europe/Berlin", got[0].getString("timezone"))
        assertEquals("firefox-container-wasl-ws-41", got[2].getString("cookieStoreId"))
        assertEquals(1080, got[2].getInt("port"))
        assertEquals("p", got[2].getString("password"))
        assertEquals("https://example.test/", got[5].getJSONArray("slots").getJSONObject(0).getString("url"))
        assertEquals("sid", JSONArray(got[6].getString("cookiesJson")).getJSONObject(0).getString("name"))

        // Navigation is held back until this message, so the next frame read must be navigate.
        toHost.frame(JSONObject().put("type", "proxy_applied"))
        val nav = fromHost.next()
        assertEquals("navigate", nav.getString("type"))
        assertEquals("https://www.google.com/?hl=de-DE&gl=DE", nav.getString("url"))
        assertTrue(File(WorkspacePaths.waslDir(wid), "proxy_ready.flag").isFile)

        // An export request comes from the flag the app writes; the answer lands in the export file.
        FirefoxHost.requestCookieExport(wid)
        val export = fromHost.next()
        assertEquals("export_cookies", export.getString("type"))
        toHost.frame(JSONObject().put("type", "cookies_exported").put("storeId", export.getString("cookieStoreId"))
            .put("cookies", JSONArray().put(JSONObject().put("name", "sid"))).put("count", 1))
        // Closing stdin ends the host, and waiting for it to exit makes sure the export file has
        // been written before it is read.
        toHost.close()
        assertTrue(host!!.waitFor(10, TimeUnit.SECONDS))
        val saved = JSONObject(WorkspacePaths.exportFile(wid).readText())
        assertEquals("firefox-container-wasl-ws-41", saved.getString("cookieStoreId"))
        assertEquals(1, saved.getJSONArray("cookies").length())
    }

    @Test
    fun `without a proxy the bootstrap allows direct access and navigates at once`() {
        val wid = 42L
        File(WorkspacePaths.waslDir(wid), "navigated.flag").delete()
        // No proxy and allowDirect set to true; the start page and locale are passed as in the
        // proxied case.
        ProfilePreparer.writeBridge(wid, null, true, "https://www.facebook.com/", null, locale)
        val (toHost, fromHost) = startHost(wid)
        // This test starts with bootstrap_request instead of EXTENSION_READY, and the host answers
        // it the same way.
        toHost.frame(JSONObject().put("type", "bootstrap_request"))
        // Reads frames up to navigate; since proxy_applied is never sent, reaching navigate shows
        // the host navigates without waiting for it.
        val got = generateSequence { fromHost.next() }.takeWhile { it.getString("type") != "navigate" }.toList()
        // similar compares the whole object, so the first frame must hold only type and
        // allowDirect and no country or timezone.
        assertEquals(JSONObject().put("type", "set_proxy_locale").put("allowDirect", true).similar(got[0]), true)
        assertTrue(got.any { it.getString("type") == "register_tab" && it.getBoolean("allowDirect") })
        assertFalse(got.any { it.getString("type") == "set_workspace_proxy" || it.getString("type") == "import_cookies" })
        toHost.close()
    }
}
