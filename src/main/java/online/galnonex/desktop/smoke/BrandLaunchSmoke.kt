/*
 * Runs an end-to-end launch check using the saved desktop session. It picks a workspace and clears
 * its open preparation, then launches the branded browser. It polls the visible window titles once
 * a second through a PowerShell script. It passes once the title has shown "WASL Browser" without
 * Firefox or Troubleshoot Mode wording on 12 polls. A proxy authentication dialog or a timeout
 * fails the run, and the browser is stopped unless WASL_SMOKE_KEEP is "1".
 */
package online.galnonex.desktop.smoke

import java.io.File
import online.galnonex.desktop.data.SessionRepository
import online.galnonex.desktop.engine.EngineBrander
import online.galnonex.desktop.engine.FirefoxHost
import online.galnonex.desktop.engine.WorkspacePaths
import online.galnonex.desktop.session.WorkspaceSessionCoordinator

/**
 * Skips silently if the helper script is absent, and ignores its output and exit code.
 */
private fun clickTroubleshootOpen() {
    val ps = File("tools/click-troubleshoot-open.ps1")
    if (!ps.isFile) return
    ProcessBuilder(
        "powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass", "-File", ps.absolutePath,
    ).redirectErrorStream(true).start().waitFor()
}

private fun findBrowserWindowTitle(): String {
    // Looks under tools relative to the working directory first, then one directory up.
    val script = File("tools/list-browser-windows.ps1").takeIf { it.isFile }
        ?: File("../tools/list-browser-windows.ps1")
    require(script.isFile) { "missing ${script.absolutePath}" }
    val proc = ProcessBuilder(
        "powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass",
        "-File", script.absolutePath,
    ).redirectErrorStream(true).start()
    // The trimmed output may hold several titles; callers only use contains checks, so a match in
    // any listed window counts.
    val out = proc.inputStream.bufferedReader().readText().trim()
    proc.waitFor()
    return out
}

/**
 * Uses the saved desktop session.
 * Passes when window title is WASL Browser (not Mozilla Firefox / Troubleshoot).
 */
fun main() {
    EngineBrander.ensureBrandedEngine() ?: error("branded engine missing")
    check(SessionRepository.isLoggedIn) {
        "Not logged in — sign in once in the app, or set WASL_SMOKE_EMAIL/PASSWORD"
    }
    val workspaces = SessionRepository.listWorkspaces()
    val wantWorkspace = System.getenv("WASL_SMOKE_WORKSPACE")?.trim().orEmpty()
    // If WASL_SMOKE_WORKSPACE is set, it must match a name ignoring case or the id's exact string
    // form. Otherwise the first workspace whose name contains "Google" is used, else the first
    // one.
    val ws = when {
        wantWorkspace.isNotEmpty() ->
            workspaces.firstOrNull {
                it.name.equals(wantWorkspace, ignoreCase = true) || it.id.toString() == wantWorkspace
            }
                ?: error("workspace not found among: ${workspaces.joinToString { it.name }}")
        else ->
            workspaces.firstOrNull { it.name.contains("Google", ignoreCase = true) }
                ?: workspaces.firstOrNull()
                ?: error("No workspaces")
    }
    println("workspace=${ws.name} id=${ws.id}")

    val prep = WorkspaceSessionCoordinator.prepareOpen(ws.id, true)
    // LeaseHeld and Failed both abort, so only Ready proceeds, possibly with a null resume URL.
    val resumeUrl: String? = when (prep) {
        is WorkspaceSessionCoordinator.OpenPrep.Ready -> prep.resumeUrl
        is WorkspaceSessionCoordinator.OpenPrep.LeaseHeld -> error("lease held")
        is WorkspaceSessionCoordinator.OpenPrep.Failed -> error(prep.message)
    }

    // Falls back from the resume URL to the workspace default, then to a fixed search page.
    val start = resumeUrl ?: WorkspaceSessionCoordinator.defaultStartUrl(ws) ?: "https://www.google.com/"
    val err = WorkspaceSessionCoordinator.launchBrowser(ws, false, start)
    if (err != null) error("launch failed: $err")

    var title = ""
    var sawWorkspaceWindow = false
    // Counts matching polls, not consecutive ones; it is never reset, so 12 matches anywhere
    // within the 50 polls pass.
    var workspaceStableTicks = 0
    // Poll the window title once a second for up to ~50s.
    for (i in 0..49) {
        Thread.sleep(1000)
        title = findBrowserWindowTitle()
        println("t+$i title='$title'")
        if (title.contains("Authentication Required", ignoreCase = true)) {
            println("PROXY_AUTH_DIALOG title=$title")
            // Setting WASL_SMOKE_KEEP to "1" leaves the browser running even on failure.
            if (System.getenv("WASL_SMOKE_KEEP") != "1") FirefoxHost.stop(ws.id)
            error("Proxy login dialog appeared")
        }
        if (title.contains("Troubleshoot Mode", ignoreCase = true)) {
            clickTroubleshootOpen()
        }
        val ok = title.contains("WASL Browser", ignoreCase = true) &&
            !title.contains("Mozilla Firefox", ignoreCase = true) &&
            !title.contains("Troubleshoot Mode", ignoreCase = true)
        if (ok) {
            sawWorkspaceWindow = true
            workspaceStableTicks++
            // Pass once the workspace window has been seen for 12 polls.
            if (workspaceStableTicks >= 12) {
                // The v5 marker and proxy_ready.flag are only reported here; neither is required
                // to pass.
                val markerV5 = File(EngineBrander.engineDir(), ".wasl-brand-v5").isFile
                val proxyReady = File(WorkspacePaths.waslDir(ws.id), "proxy_ready.flag").isFile
                println("BRAND_LAUNCH_SMOKE_OK title=$title markerV5=$markerV5 proxyReady=$proxyReady")
                if (System.getenv("WASL_SMOKE_KEEP") != "1") FirefoxHost.stop(ws.id)
                return
            }
        }
    }
    if (sawWorkspaceWindow && title.contains("Authentication Required", ignoreCase = true)) {
        error("Proxy login dialog appeared")
    }
    // Reached after 50 polls with fewer than 12 matching titles.
    if (System.getenv("WASL_SMOKE_KEEP") != "1") FirefoxHost.stop(ws.id)
    error("Window title never showed WASL Browser. last='$title'")
}
