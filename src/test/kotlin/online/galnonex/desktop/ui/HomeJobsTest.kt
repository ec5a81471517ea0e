/*
 * Exercises Home's create, launch, stop, force-stop, clear-data, fingerprint and proxy jobs
 * through the ui functions, passing Compose state holders that the jobs write and the tests then
 * read. A companion initializer puts an executable shell script where the engine locator looks,
 * under a temporary resources folder, so a launch starts a real process that writes out its
 * arguments and then sleeps. The after-test hook stops every running engine. Each test uses its
 * own workspace ids (301 to 311) so profile folders and routes do not clash. Launch tests sign in
 * and route lease and release first, because a launch takes a session lease.
 */
package online.galnonex.desktop.ui

import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import online.galnonex.desktop.TestApi
import online.galnonex.desktop.TestApi.fail
import online.galnonex.desktop.TestApi.ok
import online.galnonex.desktop.data.DesktopPrefs
import online.galnonex.desktop.engine.FirefoxHost
import online.galnonex.desktop.engine.WorkspacePaths
import online.galnonex.desktop.engine.WorkspaceSiteData
import online.galnonex.shared.network.WorkspaceDto
import online.galnonex.shared.session.WorkspaceSessionPayload
import org.json.JSONArray
import org.json.JSONObject

/** Home's jobs through the ui functions, against the HTTP test server and a script standing in for the engine. */
class HomeJobsTest {
    /**
     * These holders play the part of the Home screen's state; each job writes some of them and the
     * tests read them afterwards.
     */
    private val workspaces = mutableStateOf<List<WorkspaceDto>?>(null)
    private val message = mutableStateOf<String?>(null)
    private val isError = mutableStateOf(false)
    private val busyId = mutableStateOf<Long?>(null)
    private val phase = mutableStateOf<RowPhase?>(null)
    private val status = mutableStateOf<String?>(null)
    private val tick = mutableStateOf(0)
    /**
     * A launch refused because the lease is held elsewhere sets this to that workspace.
     */
    private val leaseHeld = mutableStateOf<WorkspaceDto?>(null)

    companion object {
        /** An executable script in a temporary folder stands in for the engine the locator finds. */
        init {
            // This runs when the class is loaded, so the resources property is set before any test
            // asks the locator for the engine.
            val res = Files.createTempDirectory("wasl-res").toFile()
            File(res, "bundled/firefox").mkdirs()
            File(res, "bundled/firefox/firefox.exe").apply {
                // The script writes each argument on its own line to engine-args.txt in the folder
                // given as its third argument, then replaces itself with sleep so the engine keeps
                // running; the launch arguments below put the profile path third.
                writeText("#!/bin/sh\nprintf '%s\\n' \"\$@\" > \"\$3/engine-args.txt\"\nexec sleep 60\n")
                // Without the run bit the launch could not start it; the launch test checks the
                // branded copy kept it.
                setExecutable(true)
            }
            System.setProperty("compose.application.resources.dir", res.absolutePath)
        }
    }

    @AfterTest
    fun stopEngines() {
        // Stops engines launched in the test so their sleeping processes do not carry into the
        // next test.
        FirefoxHost.runningIds().forEach { FirefoxHost.stop(it) }
    }

    /**
     * Country US and language en-US give the start URL with hl=en-US and gl=US that the launch
     * test expects.
     */
    private fun workspace(id: Long, name: String = "Google $id") = WorkspaceDto(id = id, name = name, country = "US", language = "en-US")

    /**
     * signIn comes first because route replaces its login route; any extra routes are added next
     * to lease and release, and lease hands out generation 4.
     */
    private fun leaseRoutes(id: Long, vararg more: Pair<String, (okhttp3.mockwebserver.RecordedRequest, String) -> okhttp3.mockwebserver.MockResponse>) {
        TestApi.signIn()
        TestApi.route(
            "POST v1/workspaces/$id/session/lease" to { _, _ -> ok(JSONObject().put("generation", 4).put("has_blob", false)) },
            "POST v1/workspaces/$id/session/release" to { _, _ -> ok(JSONObject()) },
            *more,
        )
    }

    /**
     * Wraps the suspending launch so tests that are not already in runBlocking can call it.
     */
    private fun launched(ws: WorkspaceDto, takeOver: Boolean = false) = runBlocking {
        launchWorkspace(ws, takeOver, busyId, phase, status, leaseHeld, isError, message, tick)
    }

    @Test
    fun `listing and creating reload the list, and the plan's limit refuses a create before it is sent`() = runBlocking {
        TestApi.signIn()
        // The billing handler reads this at request time, so it reports 3 - remaining workspaces
        // used; with 0 that is 3 of 3.
        var remaining = 0
        TestApi.route(
            "GET v1/billing/status" to { _, _ ->
                ok(JSONObject().put("plan", JSONObject().put("name", "Free").put("workspace_limit", 3))
                    .put("workspaces_used", 3 - remaining).put("workspaces_remaining", remaining))
            },
            "POST v1/workspaces" to { _, body -> ok(JSONObject().put("id", 9).put("name", JSONObject(body).getString("name"))) },
            "GET v1/workspaces" to { _, _ -> ok(JSONObject().put("workspaces", JSONArray().put(JSONObject().put("id", 9).put("name", "Shop")))) },
        )
        assertFalse(createWorkspaceAndReload("Shop", "DE", "de-DE", "Europe/Berlin", "EUR", null, workspaces, isError, message))
        // The message is built from the limit, the used count and the plan name in the billing
        // response.
        assertEquals("Workspace limit reached (3 / 3 on Free). Upgrade your plan for more workspaces.", message.value)
        // The limit check runs before the create request, so nothing was posted.
        assertTrue(TestApi.bodiesOf("POST v1/workspaces").isEmpty())

        remaining = 1
        // " Shop " is trimmed to "Shop" before it is sent.
        assertTrue(createWorkspaceAndReload(" Shop ", "DE", "de-DE", "Europe/Berlin", "EUR", null, workspaces, isError, message))
        assertEquals("Shop", TestApi.bodiesOf("POST v1/workspaces").single().getString("name"))
        // After the create, the list comes from the reloaded GET.
        assertEquals(listOf("Shop"), workspaces.value!!.map { it.name })
        assertFalse(isError.value)
    }

    @Test
    fun `launch writes the bridge and profile and starts the branded engine, or asks to take over a held lease`() {
        val ws = workspace(301)
        leaseRoutes(301)
        launched(ws)
        assertEquals("${ws.name} launched", message.value)
        assertTrue(FirefoxHost.isRunning(301))
        assertEquals(301L, DesktopPrefs.lastLaunchedWorkspaceId())
        val profile = WorkspacePaths.profileDir(301)
        val bridge = JSONObject(WorkspacePaths.bridgeFile(301).readText())
        assertEquals("https://www.google.com/?hl=en-US&gl=US", bridge.getString("startUrl"))
        // allowDirect is expected to be true for this workspace, which is built without a proxy
        // id.
        assertTrue(bridge.getBoolean("allowDirect"))
        assertTrue(File(profile, "user.js").readText().contains("network.http.response.timeout"))
        assertTrue(File(profile, "wasl/wasl_desktop.json").isFile)
        // The branded copy of the engine started: it kept its run bit and got the profile.
        val argsFile = File(profile, "engine-args.txt")
        // The engine starts in the background, so this polls every 50 ms for up to 5 s until the
        // script has written its four arguments.
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline && !(argsFile.isFile && argsFile.readLines().size >= 4)) Thread.sleep(50)
        val args = argsFile.readLines()
        assertEquals(listOf("-no-remote", "-profile", profile.absolutePath, "https://www.google.com/?hl=en-US&gl=US"), args)
        // The busy marker is cleared once the launch has finished.
        assertNull(busyId.value)

        // Without take_over the lease is refused with 409 and code session_lease_held; with
        // take_over a new lease with generation 5 is granted.
        TestApi.route("POST v1/workspaces/302/session/lease" to { _, body ->
            if (JSONObject(body).getBoolean("take_over")) ok(JSONObject().put("generation", 5).put("has_blob", false))
            else fail(409, "Session open elsewhere", JSONObject().put("code", "session_lease_held"))
        })
        launched(workspace(302))
        // A held lease surfaces here instead of starting the engine.
        assertEquals(302L, leaseHeld.value?.id)
        assertFalse(FirefoxHost.isRunning(302))
        launched(workspace(302), takeOver = true)
        assertTrue(FirefoxHost.isRunning(302))
    }

    @Test
    fun `stop reads the export, puts the session with its checksum and releases the lease`() {
        val ws = workspace(303)
        leaseRoutes(303, "PUT v1/workspaces/303/session" to { _, _ -> ok(JSONObject()) })
        launched(ws)
        // Writes the export file in the shape the native host saves, so the stop job has cookies
        // to sync.
        WorkspacePaths.exportFile(303).writeText(
            JSONObject().put("cookieStoreId", "firefox-container-wasl-ws-303")
                .put("cookies", JSONArray().put(JSONObject().put("name", "sid").put("value", "abc"))).toString(),
        )
        runBlocking { stopWorkspace(ws, busyId, phase, status, isError, message, tick) }
        assertEquals("${ws.name} stopped and its session synced", message.value)
        assertFalse(FirefoxHost.isRunning(303))
        val put = TestApi.bodiesOf("PUT v1/workspaces/303/session").single()
        // The checksum must be the SHA-256 hex of the payload string exactly as sent.
        assertEquals(WorkspaceSessionPayload.sha256Hex(put.getString("payload")), put.getString("checksum"))
        assertEquals("sid", JSONObject(put.getString("payload")).getJSONArray("cookies").getJSONObject(0).getString("name"))
        // The release carries the generation that the lease returned in leaseRoutes.
        assertEquals(4, TestApi.bodiesOf("POST v1/workspaces/303/session/release").single().getInt("generation"))
    }

    @Test
    fun `force stop ends the engine and releases the lease without a sync`() {
        val ws = workspace(304)
        leaseRoutes(304)
        launched(ws)
        // ForceStopAction is given the runBlocking scope as the scope it runs in.
        runBlocking { ForceStopAction(ws, this, busyId, phase, status, isError, message, tick).invoke() }
        assertFalse(FirefoxHost.isRunning(304))
        // Exactly one release and no session upload: a force stop skips the sync.
        assertEquals(1, TestApi.bodiesOf("POST v1/workspaces/304/session/release").size)
        assertTrue(TestApi.bodiesOf("PUT v1/workspaces/304/session").isEmpty())
        assertFalse(isError.value)
        assertNull(phase.value)
    }

    @Test
    fun `each clear removes its files, and all are refused while the workspace runs`() = runBlocking {
        val ws = workspace(305)
        val profile = WorkspacePaths.profileDir(305)
        // One file or folder for each clear: cache entries, history with its WAL file, cookies and
        // site storage.
        listOf("cache2/entries/a", "places.sqlite", "places.sqlite-wal", "cookies.sqlite", "storage/default/x").forEach {
            File(profile, it).apply { parentFile.mkdirs(); writeText("x") }
        }
        // The clear functions are passed as references, so the same job runs each kind of clear.
        clearWorkspaceData(ws, WorkspaceSiteData::clearCache, isError, message)
        assertEquals("${ws.name}: Cache cleared for this workspace", message.value)
        clearWorkspaceData(ws, WorkspaceSiteData::removeHistory, isError, message)
        // removeHistory also removes the WAL file next to places.sqlite.
        assertFalse(File(profile, "places.sqlite-wal").exists())
        clearWorkspaceData(ws, WorkspaceSiteData::clearWebsiteData, isError, message)
        assertFalse(File(profile, "cookies.sqlite").exists() || File(profile, "storage").exists())
        assertFalse(isError.value)

        // A launched workspace is needed for the refusal branch that follows.
        leaseRoutes(305)
        launched(ws)
        // Recreates a history file so the loop can show that a refused clear leaves files in
        // place.
        File(profile, "places.sqlite").writeText("x")
        for (clear in listOf(WorkspaceSiteData::clearCache, WorkspaceSiteData::removeHistory, WorkspaceSiteData::clearWebsiteData)) {
            clearWorkspaceData(ws, clear, isError, message)
            assertEquals("${ws.name}: Stop this workspace first, then try again", message.value)
            assertTrue(isError.value)
        }
        assertTrue(File(profile, "places.sqlite").exists())
    }

    @Test
    fun `update fingerprint puts the returned workspace into the list`() = runBlocking {
        TestApi.signIn()
        TestApi.route("POST v1/workspaces/306/fingerprint/regenerate" to { _, _ ->
            ok(JSONObject().put("id", 306).put("name", "Google 306").put("seed", "new-seed"))
        })
        // Only the entry with the returned id is replaced; 307 keeps a null seed.
        workspaces.value = listOf(workspace(306), workspace(307))
        updateFingerprint(workspace(306), workspaces, isError, message)
        assertEquals(listOf("new-seed", null), workspaces.value!!.map { it.seed })
        assertFalse(isError.value)
    }

    @Test
    fun `a custom proxy is created and attached, or updated in place`() = runBlocking {
        TestApi.signIn()
        TestApi.route(
            "GET v1/dedicated-ip/workspaces/308/network" to { _, _ -> ok(JSONObject().put("has_managed_ip", false)) },
            "GET v1/dedicated-ip/workspaces/309/network" to { _, _ -> ok(JSONObject().put("has_managed_ip", false)) },
            "POST v1/proxies" to { _, _ -> ok(JSONObject().put("id", 77)) },
            "PUT v1/workspaces/308" to { _, _ -> ok(JSONObject().put("id", 308).put("name", "Google 308")) },
            "PUT v1/proxies/78" to { _, _ -> ok(JSONObject().put("id", 78)) },
            "GET v1/workspaces" to { _, _ -> ok(JSONObject().put("workspaces", JSONArray().put(JSONObject().put("id", 308).put("name", "Google 308")))) },
        )
        // The non-numeric port "80a" is refused before any request; the request log is empty
        // because route cleared it.
        assertFalse(saveProxyForm(workspace(308), "10.0.0.1", "80a", "http", "", "", workspaces, isError, message))
        assertTrue(TestApi.requests.isEmpty())

        // The host is trimmed, "socks" is sent as "socks5", the label is the workspace name plus "
        // proxy", and the new id 77 is attached through the workspace PUT.
        assertTrue(saveProxyForm(workspace(308), " 10.0.0.1 ", "8080", "socks", "u", "p", workspaces, isError, message))
        val created = TestApi.bodiesOf("POST v1/proxies").single()
        assertEquals("socks5", created.getString("proxy_type"))
        assertEquals("Google 308 proxy", created.getString("label"))
        assertEquals(77, TestApi.bodiesOf("PUT v1/workspaces/308").single().getInt("proxy_id"))
        // The server's list has no host yet, so the saved one is shown for this workspace.
        assertEquals("10.0.0.1", workspaces.value!!.single().proxyHost)
        assertEquals("Proxy updated for Google 308", message.value)

        // A workspace that already has a proxy id updates proxy 78 in place instead of creating a
        // new one.
        assertTrue(saveProxyForm(workspace(309).copy(proxyId = 78), "10.0.0.2", "3128", "http", "", "", workspaces, isError, message))
        assertEquals("10.0.0.2", TestApi.bodiesOf("PUT v1/proxies/78").single().getString("host"))
    }

    @Test
    fun `a server-assigned proxy loads read-only and refuses a save, and a failure hides the password`() = runBlocking {
        TestApi.signIn()
        TestApi.route(
            "GET v1/dedicated-ip/workspaces/310/network" to { _, _ -> ok(JSONObject().put("has_managed_ip", true)) },
            "GET v1/proxies/79/credentials" to { _, _ ->
                ok(JSONObject().put("host", "203.0.113.5").put("port", 1080).put("proxy_type", "socks").put("username", "dip"))
            },
            "GET v1/dedicated-ip/workspaces/311/network" to { _, _ -> ok(JSONObject().put("has_managed_ip", false)) },
            "PUT v1/proxies/80" to { _, _ -> fail(500, "bad upstream password=hunter2") },
        )
        val managed = workspace(310).copy(proxyId = 79)
        // Loading finds has_managed_ip set to true, so the form comes back read-only with a
        // notice.
        val form = online.galnonex.desktop.data.SessionRepository.loadWorkspaceProxy(managed)
        assertTrue(form.readOnly)
        // The stored "socks" is shown as "socks5".
        assertEquals("203.0.113.5" to "socks5", form.host to form.protocol)
        assertTrue(form.notice!!.startsWith("This Dedicated Proxy is assigned by the server"))
        // A save for a server-assigned proxy is refused with the same notice and sends nothing.
        assertFalse(saveProxyForm(managed, "1.2.3.4", "1080", "http", "", "", workspaces, isError, message))
        assertTrue(message.value!!.startsWith("This Dedicated Proxy is assigned by the server"))

        // The server's error text contains the password from the form; the message must show it
        // replaced by [redacted].
        assertFalse(saveProxyForm(workspace(311).copy(proxyId = 80), "1.2.3.4", "1080", "http", "", "hunter2", workspaces, isError, message))
        assertEquals("bad upstream password=[redacted]", message.value)
        assertTrue(isError.value)
    }
}
