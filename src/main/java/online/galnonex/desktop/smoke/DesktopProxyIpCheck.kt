/*
 * Runs a command-line check that a workspace's browser sends its traffic through the configured
 * proxy rather than the machine's own connection. main first records the direct address. It then
 * logs in, picks a workspace whose name contains "Google", and prepares and launches that
 * workspace's browser. Next it polls files written on the browser side for forty seconds, reads
 * the bridge file to build a JDK proxy, and fetches the address through it. Each early failing
 * stage exits with its own status code, and the last stage stops the session whether or not the
 * check passed.
 */
@file:JvmName("DesktopProxyIpCheck")

package online.galnonex.desktop.smoke

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.Authenticator
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.PasswordAuthentication
import java.net.Proxy
import java.net.URL
import kotlin.system.exitProcess

import online.galnonex.desktop.data.SessionRepository
import online.galnonex.desktop.engine.FirefoxHost
import online.galnonex.desktop.engine.FirefoxLocator
import online.galnonex.desktop.engine.ProfilePreparer
import online.galnonex.desktop.engine.WorkspacePaths
import online.galnonex.desktop.session.WorkspaceSessionCoordinator

/**
 * Smoke check: launches the Google workspace, waits for the proxy extension to
 * report ready, then compares the direct egress IP with the IP seen through the
 * workspace's bridge proxy.
 *
 * Requires WASL_SMOKE_EMAIL and WASL_SMOKE_PASSWORD in the environment.
 */
fun main(args: Array<String>) {
    // A missing variable becomes an empty string through orEmpty, so one blank check covers both
    // unset and whitespace-only values.
    val email = System.getenv("WASL_SMOKE_EMAIL")?.trim().orEmpty()
    val password = System.getenv("WASL_SMOKE_PASSWORD")?.trim().orEmpty()
    if (email.isBlank() || password.isBlank()) {
        System.err.println("Set WASL_SMOKE_EMAIL and WASL_SMOKE_PASSWORD")
        exitProcess(2)
    }
    if (FirefoxLocator.find() == null) {
        System.err.println("FAIL: supported browser not installed")
        exitProcess(3)
    }
    // The JDK refuses Basic auth for HTTPS tunnels unless this is cleared before its first HTTP
    // connection, so a bridge proxy with a username and password could not be used.
    System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "")

    // Fetched with no proxy before anything launches, so it gives the baseline to compare against.
    // An exception here is not caught, so a network failure ends the run before login.
    val directIp = fetchIp(null)
    println("DIRECT_IP=$directIp")

    val login = SessionRepository.login(email, password)
    if (!login.ok) {
        System.err.println("FAIL login: ${login.message}")
        exitProcess(4)
    }
    println("LOGIN_OK email=$email")

    val workspaces = SessionRepository.listWorkspaces()
    println("Workspaces: ${workspaces.joinToString { "${it.name}#${it.id} proxy=${it.proxyId}" }}")

    // The match ignores case, and when several workspaces match, the first in list order is used.
    val target = workspaces.firstOrNull { it.name.contains("Google", ignoreCase = true) }
    if (target == null) {
        System.err.println("FAIL: Google workspace not found")
        exitProcess(5)
    }

    val start = ipCheckUrl
    println("--- Launch ${target.name} id=${target.id} start=$start ---")
    // takeOver = true asks to take over any existing lease, so a LeaseHeld result afterwards is
    // treated as a failure rather than waited on.
    val prep = WorkspaceSessionCoordinator.prepareOpen(target.id, takeOver = true)
    if (prep is WorkspaceSessionCoordinator.OpenPrep.Failed) {
        System.err.println("FAIL prepare: ${prep.message}")
        exitProcess(6)
    }
    if (prep is WorkspaceSessionCoordinator.OpenPrep.LeaseHeld) {
        System.err.println("FAIL: lease held after takeOver")
        exitProcess(7)
    }

    val launchErr = WorkspaceSessionCoordinator.launchBrowser(
        ws = target,
        allowDirect = false,
        startUrl = start,
    )
    if (launchErr != null) {
        System.err.println("FAIL launch: $launchErr")
        exitProcess(8)
    }

    // Wait for the extension's proxy-ready flag.
    val proxyReadyFlag = File(WorkspacePaths.waslDir(target.id), "proxy_ready.flag")
    val xpi = File(WorkspacePaths.profileDir(target.id), "extensions/${ProfilePreparer.EXTENSION_FILE}")
    val bridge = WorkspacePaths.bridgeFile(target.id)
    var bridgeOk = false
    // Always sleeps the full forty iterations with no early exit. bridgeOk keeps only the last
    // reading, so a flag that appeared and then vanished counts as not ready.
    repeat(40) {
        Thread.sleep(1_000)
        bridgeOk = proxyReadyFlag.isFile
        val running = FirefoxHost.isRunning(target.id)
        println("t=${it + 1}s running=$running proxy_ready=$bridgeOk bridge=${bridge.isFile} sideload=${xpi.isFile}")
    }
    // Diagnostic only, because readBridgeHost returns empty fields instead of throwing when the
    // file or a key is missing.
    println("BRIDGE_HOST=${readBridgeHost(bridge)} sideload=${xpi.isFile} proxy_ready=$bridgeOk")

    // Any exception becomes an "ERR:" string, so the run still reaches the verdict and the stop
    // step.
    val proxyIp = try {
        fetchIpThroughBridge(bridge)
    } catch (e: Exception) {
        "ERR:${e.javaClass.simpleName}:${e.message}"
    }
    println("SOCKS_EGRESS_IP=$proxyIp")

    // Check the browser is still alive after the bridge fetch.
    Thread.sleep(12_000)
    val alive = FirefoxHost.isRunning(target.id)
    println("BROWSER_ALIVE=$alive")
    // PASS needs the proxied IP to differ from the direct one. The "ERR:" prefix marks the
    // exception text of a failed bridge fetch.
    val pass = bridgeOk &&
        alive &&
        directIp.isNotBlank() &&
        proxyIp.isNotBlank() &&
        !proxyIp.startsWith("ERR:") &&
        proxyIp != directIp

    println(
        "VERDICT=${if (pass) "PASS" else "FAIL"} " +
            "direct=$directIp " +
            "browser_or_socks=$proxyIp",
    )

    println("--- Stop ${target.name} ---")
    // The stop result is printed but not part of the verdict. Because it runs before the failing
    // exit, a failed check still stops the session.
    val stopped = WorkspaceSessionCoordinator.stopAndSync(target.id)
    val stillRunning = FirefoxHost.isRunning(target.id)
    println("stop ok=$stopped running=$stillRunning")

    if (!pass) {
        exitProcess(9)
    }
    println("PROXY_IP_CHECK_OK")
}

/** The service that answers the caller's address; the wasl.ipcheck.url system property points elsewhere. */
private val ipCheckUrl: String =
    System.getProperty("wasl.ipcheck.url")?.takeIf { it.isNotBlank() } ?: "https://api.ipify.org"

/**
 * Returns the whole response body, trimmed, as the address. A null proxy uses the JVM's default
 * connection. An error status makes inputStream throw, and that exception propagates to the
 * caller.
 */
private fun fetchIp(proxy: Proxy?): String {
    val conn = (URL(ipCheckUrl).let { url ->
        if (proxy != null) url.openConnection(proxy) else url.openConnection()
    } as HttpURLConnection).apply {
        connectTimeout = 20_000
        readTimeout = 20_000
        requestMethod = "GET"
    }
    return BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { r ->
        r.readText().trim()
    }
}

private fun readBridgeHost(bridge: File): String {
    if (!bridge.isFile) return ""
    val raw = bridge.readText(Charsets.UTF_8)
    val host = Regex("\"host\"\\s*:\\s*\"([^\"]+)\"").find(raw)?.groupValues?.getOrNull(1).orEmpty()
    val port = Regex("\"port\"\\s*:\\s*(\\d+)").find(raw)?.groupValues?.getOrNull(1).orEmpty()
    val proxyType = Regex("\"proxyType\"\\s*:\\s*\"([^\"]+)\"").find(raw)?.groupValues?.getOrNull(1).orEmpty()
    val label = Regex("\"label\"\\s*:\\s*\"([^\"]+)\"").find(raw)?.groupValues?.getOrNull(1).orEmpty()
    return "type=$proxyType host=$host port=$port label=$label"
}

/**
 * Throws IllegalStateException when the file, host or port is missing, and main turns that into an
 * ERR string.
 */
private fun fetchIpThroughBridge(bridge: File): String {
    if (!bridge.isFile) error("no bridge")
    val raw = bridge.readText(Charsets.UTF_8)
    val host = Regex("\"host\"\\s*:\\s*\"([^\"]+)\"").find(raw)?.groupValues?.getOrNull(1)
        ?: error("no host")
    // Only unsigned digits match. A value too large for Int makes toInt throw
    // NumberFormatException, which main also catches.
    val port = Regex("\"port\"\\s*:\\s*(\\d+)").find(raw)?.groupValues?.getOrNull(1)?.toInt()
        ?: error("no port")
    val proxyType = Regex("\"proxyType\"\\s*:\\s*\"([^\"]+)\"").find(raw)?.groupValues?.getOrNull(1).orEmpty()
    // Any proxyType containing "http", such as "https", maps to HTTP. Everything else, including a
    // missing type, falls back to SOCKS.
    val type = if (proxyType.contains("http", ignoreCase = true)) {
        Proxy.Type.HTTP
    } else {
        Proxy.Type.SOCKS
    }
    // Unlike host, these patterns accept an empty value, so an empty username still counts as
    // found.
    val user = Regex("\"username\"\\s*:\\s*\"([^\"]*)\"").find(raw)?.groupValues?.getOrNull(1)
    val pass = Regex("\"password\"\\s*:\\s*\"([^\"]*)\"").find(raw)?.groupValues?.getOrNull(1)
    // Authenticator.setDefault is process-wide, so these credentials answer every later
    // authentication request in this JVM. When both values are empty or absent, no authenticator
    // is installed.
    if (!user.isNullOrEmpty() || !pass.isNullOrEmpty()) {
        Authenticator.setDefault(
            object : Authenticator() {
                override fun getPasswordAuthentication(): PasswordAuthentication =
                    PasswordAuthentication(user.orEmpty(), pass.orEmpty().toCharArray())
            },
        )
    }
    val bridgeProxy = Proxy(type, InetSocketAddress(host, port))
    return fetchIp(bridgeProxy)
}
