/*
 * Runs a native messaging host for one workspace. It reads length-prefixed JSON messages from
 * stdin and writes replies to stdout, each framed by a 4-byte little-endian length. A ready-type
 * message makes it read the workspace bridge file and push locale, proxy, bookmark and cookie
 * setup. Navigation to the start URL happens at most once: after proxy_applied when a proxy is
 * configured, or at bootstrap when none is. A daemon thread polls for export.flag and asks for a
 * cookie export, and the matching cookies_exported reply is written to the workspace export file.
 */
package online.galnonex.desktop.engine

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONArray
import org.json.JSONObject

fun main(args: Array<String>) {
    runNativeHost(args)
}

fun runNativeHost(args: Array<String>) {
    // The --workspace value is tried first, then the WASL_WORKSPACE_ID variable. A non-numeric
    // value becomes null and falls through, so "--workspace abc" still checks the environment. If
    // neither gives a number, error throws.
    val wid = args.toList().indexOf("--workspace").let { i ->
        if (i >= 0 && i + 1 < args.size) args[i + 1].toLongOrNull() else null
    } ?: System.getenv("WASL_WORKSPACE_ID")?.toLongOrNull()
        ?: error("NativeMessagingHost requires --workspace <id>")

    val input = DataInputStream(System.`in`)
    val output = DataOutputStream(System.out)
    val startUrlRef = AtomicReference<String?>(null)
    val navigatedFlag = File(WorkspacePaths.waslDir(wid), "navigated.flag")
    // Starts true when navigated.flag already exists, so a host started again for the same
    // workspace never sends navigate again.
    val navigated = AtomicBoolean(navigatedFlag.isFile)

    // Polls every 400 ms. The flag is deleted before the request, so each flag file triggers one
    // export. Exceptions other than interruption are swallowed so polling continues.
    val exportWatcher = Thread({
        val flag = File(WorkspacePaths.waslDir(wid), "export.flag")
        while (!Thread.currentThread().isInterrupted) {
            try {
                if (flag.isFile) {
                    flag.delete()
                    requestExport(wid, output)
                }
                Thread.sleep(400)
            } catch (_: InterruptedException) {
                break
            } catch (_: Exception) {
            }
        }
    }, "wasl-export-poll")
    // As a daemon, this thread does not keep the JVM running once the read loop below ends.
    exportWatcher.isDaemon = true
    exportWatcher.start()

    while (true) {
        val len = try {
            val buf = ByteArray(4)
            input.readFully(buf)
            // The header is little-endian, so the bytes 10 00 00 00 (hex) give a body length of
            // 16. End of stream before a full header ends the loop.
            ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).int
        } catch (_: EOFException) {
            break
        }
        // A zero, negative or over-25,000,000 length ends the host instead of skipping the
        // message.
        if (len <= 0 || len > 25_000_000) break
        val body = ByteArray(len)
        input.readFully(body)
        val msg = try {
            JSONObject(String(body, Charsets.UTF_8))
        } catch (_: Exception) {
            // The body bytes are already consumed, so skipping bad JSON leaves the stream aligned
            // on the next header.
            continue
        }
        // Unknown types are ignored. Any of the four ready aliases reruns the whole bootstrap,
        // which resends every setup message.
        when (msg.optString("type")) {
            "EXTENSION_READY", "ready", "bootstrap_request", "extension_ready" ->
                pushBootstrap(wid, navigated, startUrlRef, output, navigatedFlag)
            "proxy_applied" -> {
                // Writes proxy_ready.flag into the workspace directory, then lets the stored start
                // URL be opened.
                File(WorkspacePaths.waslDir(wid), "proxy_ready.flag").writeText("1", Charsets.UTF_8)
                tryNavigate(navigated, startUrlRef, navigatedFlag, wid, output)
            }
            "cookies_exported" -> {
                // The reply's storeId is stored as cookieStoreId. A missing cookies array becomes
                // empty, and a missing count becomes 0.
                val exported = JSONObject().apply {
                    put("cookieStoreId", msg.optString("storeId"))
                    put("collapsed", msg.optBoolean("collapsed"))
                    put("cookies", msg.optJSONArray("cookies") ?: JSONArray())
                    put("count", msg.optInt("count"))
                }
                // Each export replaces the previous file contents.
                WorkspacePaths.exportFile(wid).writeText(exported.toString(), Charsets.UTF_8)
            }
        }
    }
}

private fun send(output: DataOutputStream, obj: JSONObject) {
    val bytes = obj.toString().toByteArray(Charsets.UTF_8)
    val header = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.size).array()
    // Both the read loop and the export thread call send. The lock keeps each header and its body
    // together.
    synchronized(output) {
        output.write(header)
        output.write(bytes)
        output.flush()
    }
}

private fun pushBootstrap(
    wid: Long,
    navigated: AtomicBoolean,
    startUrlRef: AtomicReference<String?>,
    output: DataOutputStream,
    navigatedFlag: File,
) {
    val bridgeFile = WorkspacePaths.bridgeFile(wid)
    // Without a bridge file nothing is sent, and no navigation happens from this path.
    if (!bridgeFile.isFile) return
    val cfg = JSONObject(bridgeFile.readText(Charsets.UTF_8))
    // Values in the bridge file override the ids derived from wid.
    val waslWorkspaceValue = cfg.optString("workspaceId", wid.toString())
    val contextId = cfg.optString("contextId", WorkspacePaths.contextId(wid))
    val cookieStoreId = cfg.optString("cookieStoreId", WorkspacePaths.cookieStoreId(wid))
    val host = cfg.optString("host")
    val port = cfg.optInt("port", 0)
    val allowDirect = cfg.optBoolean("allowDirect", false)

    // The start URL is kept only while navigation has not happened, and tryNavigate consumes it
    // later.
    cfg.optString("startUrl").takeIf { it.isNotBlank() }?.let {
        if (!navigated.get()) startUrlRef.set(it)
    }

    val localeCountry = cfg.optString("localeCountry")
    // With a proxy and a two-letter country such as "DE", full locale details are sent. Direct
    // mode sends only allowDirect=true. Otherwise no locale message goes out.
    if (!allowDirect && localeCountry.length == 2) {
        send(output, JSONObject()
            .put("type", "set_proxy_locale")
            .put("country", localeCountry)
            .put("language", cfg.optString("localeLanguage"))
            .put("acceptLanguage", cfg.optString("localeAccept"))
            .put("timezone", cfg.optString("localeTimezone"))
            .put("allowDirect", false))
    } else if (allowDirect) {
        send(output, JSONObject()
            .put("type", "set_proxy_locale")
            .put("allowDirect", true))
    }

    if (host.isNotBlank() && port > 0) {
        send(
            output,
            JSONObject()
                .put("type", "register_tab")
                .put("waslTab", "desktop-$waslWorkspaceValue")
                .put("workspaceId", waslWorkspaceValue)
                .put("contextId", contextId)
                .put("cookieStoreId", cookieStoreId)
                .put("proxyType", cfg.optString("proxyType", "http"))
                .put("host", host)
                .put("port", port)
                .put("username", cfg.optString("username"))
                .put("password", cfg.optString("password"))
                .put("allowDirect", false),
        )
    }

    // For the given store, binds it to the proxy when host and port are set, or registers it for
    // direct access. If neither applies, it sends nothing.
    fun bindStore(cookieStoreId: String) {
        if (host.isNotBlank() && port > 0) {
            send(
                output,
                JSONObject()
                    .put("type", "set_workspace_proxy")
                    .put("cookieStoreId", cookieStoreId)
                    .put("workspaceId", waslWorkspaceValue)
                    .put("contextId", contextId)
                    .put("proxyType", cfg.optString("proxyType", "http"))
                    .put("host", host)
                    .put("port", port)
                    .put("username", cfg.optString("username"))
                    .put("password", cfg.optString("password"))
                    .put("label", cfg.optString("label", "wasl")),
            )
        } else if (allowDirect) {
            send(
                output,
                JSONObject()
                    .put("type", "register_tab")
                    .put("waslTab", "desktop-$waslWorkspaceValue")
                    .put("workspaceId", waslWorkspaceValue)
                    .put("contextId", contextId)
                    .put("cookieStoreId", cookieStoreId)
                    .put("allowDirect", true),
            )
        }
    }
    bindStore(cookieStoreId)
    // Binds the default store as well. If cookieStoreId is already "firefox-default", the same
    // messages are sent twice.
    bindStore("firefox-default")

    send(output, JSONObject().put("type", "set_build_flags").put("debugBuild", false))

    val quick = cfg.optJSONArray("quickBookmarks")
    if (quick != null && quick.length() > 0) {
        send(
            output,
            JSONObject()
                .put("type", "set_quick_bookmarks")
                .put("slots", quick),
        )
    }

    // The same cookies go to the workspace store and to "firefox-default". collapsed is true only
    // when the workspace store is itself the default one.
    val cookies = cfg.optString("pendingCookiesJson")
    if (cookies.isNotBlank()) {
        send(
            output,
            JSONObject()
                .put("type", "import_cookies")
                .put("requestId", "import-$waslWorkspaceValue")
                .put("workspaceId", waslWorkspaceValue)
                .put("contextId", contextId)
                .put("cookieStoreId", cookieStoreId)
                .put("collapsed", cookieStoreId == "firefox-default")
                .put("cookiesJson", cookies),
        )
        send(
            output,
            JSONObject()
                .put("type", "import_cookies")
                .put("requestId", "import-$waslWorkspaceValue-default")
                .put("workspaceId", waslWorkspaceValue)
                .put("contextId", contextId)
                .put("cookieStoreId", "firefox-default")
                .put("collapsed", true)
                .put("cookiesJson", cookies),
        )
    }

    // With no proxy there is no proxy_applied reply to wait for, so navigation is tried here.
    if (host.isBlank() || port <= 0) {
        tryNavigate(navigated, startUrlRef, navigatedFlag, wid, output)
    }
}

private fun tryNavigate(
    navigated: AtomicBoolean,
    startUrlRef: AtomicReference<String?>,
    navigatedFlag: File,
    wid: Long,
    output: DataOutputStream,
) {
    if (navigated.get()) return
    // getAndSet(null) uses the URL up at most once. When none is stored, navigated stays false so
    // a later bootstrap can supply one.
    val startUrl = startUrlRef.getAndSet(null)?.takeIf { it.isNotBlank() } ?: return
    // Only the caller that flips the flag writes navigated.flag and sends navigate.
    if (!navigated.compareAndSet(false, true)) return
    navigatedFlag.writeText("1", Charsets.UTF_8)
    send(
        output,
        JSONObject()
            .put("type", "navigate")
            .put("url", startUrl)
            .put("workspaceId", wid.toString()),
    )
}

/**
 * The ids are derived from wid rather than read from the bridge file. The answer comes back as a
 * cookies_exported message.
 */
private fun requestExport(wid: Long, output: DataOutputStream) {
    val contextId = WorkspacePaths.contextId(wid)
    send(
        output,
        JSONObject()
            .put("type", "export_cookies")
            .put("requestId", "export-$wid")
            .put("workspaceId", wid.toString())
            .put("contextId", contextId)
            .put("cookieStoreId", WorkspacePaths.cookieStoreId(wid)),
    )
}
