/*
 * Runs an end-to-end smoke test of workspace browser sessions from the command line. It logs in
 * with credentials from the environment, lists the workspaces, and picks a Google workspace and
 * one or two Facebook workspaces by name. Each picked workspace is opened through
 * WorkspaceSessionCoordinator, checked by looking at files on disk and at whether the process is
 * running, and then stopped. Any hard failure exits with a code or throws, so SMOKE_OK is printed
 * only when every step passes.
 */
@file:JvmName("DesktopSmokeLaunch")

package online.galnonex.desktop.smoke

import java.io.File
import kotlin.system.exitProcess

import online.galnonex.desktop.data.SessionRepository
import online.galnonex.desktop.engine.FirefoxHost
import online.galnonex.desktop.engine.FirefoxLocator
import online.galnonex.desktop.engine.ProfilePreparer
import online.galnonex.desktop.engine.WorkspacePaths
import online.galnonex.desktop.session.WorkspaceSessionCoordinator
import online.galnonex.shared.network.WorkspaceDto

fun main(args: Array<String>) {
    // Missing variables become empty strings, and values are trimmed, so whitespace-only
    // credentials count as unset.
    val email = System.getenv("WASL_SMOKE_EMAIL")?.trim().orEmpty()
    val password = System.getenv("WASL_SMOKE_PASSWORD")?.trim().orEmpty()
    if (email.isBlank() || password.isBlank()) {
        System.err.println("Set WASL_SMOKE_EMAIL and WASL_SMOKE_PASSWORD")
        exitProcess(2)
    }
    // The browser check comes before login, so a machine without a browser fails with code 3
    // without touching the network.
    if (FirefoxLocator.find() == null) {
        System.err.println("FAIL: supported browser not installed")
        exitProcess(3)
    }
    val login = SessionRepository.login(email, password)
    if (!login.ok) {
        System.err.println("FAIL login: ${login.message}")
        exitProcess(4)
    }
    val workspaces = SessionRepository.listWorkspaces()
    println("Workspaces: ${workspaces.joinToString { it.name }}")

    // First workspace matching the predicate; fails the smoke run if none does.
    fun List<WorkspaceDto>.pick(predicate: (WorkspaceDto) -> Boolean): WorkspaceDto =
        firstOrNull(predicate) ?: error("workspace not found")

    // pick throws IllegalStateException, so a missing workspace ends the run with an exception
    // rather than an exit code.
    val google = workspaces.pick { it.name.contains("Google", true) }
    // && binds tighter than ||, so "Facebook US" always matches; otherwise "Facebook" matches but
    // "Facebook 2" does not.
    val facebook = workspaces.pick {
        it.name.equals("Facebook US", true) ||
            it.name.contains("Facebook", true) &&
            !it.name.contains("2") &&
            !it.name.contains("3") &&
            !it.name.contains("4")
    }
    // This second Facebook workspace is optional; null skips the isolation block below.
    val facebook2 = workspaces.firstOrNull {
        it.name.contains("Facebook", true) &&
            (it.name.contains("2") || it.name.contains("3") || it.name.contains("4"))
    }

    // The two-second pause gives the stopped session time to settle before the next launch.
    fun stop(ws: WorkspaceDto) {
        println("--- Stop ${ws.name} ---")
        val ok = WorkspaceSessionCoordinator.stopAndSync(ws.id)
        println("stop ok=$ok running=${FirefoxHost.isRunning(ws.id)}")
        Thread.sleep(2_000)
    }

    fun openAndCheck(ws: WorkspaceDto, expectHostHint: String) {
        println("--- Launch ${ws.name} ---")
        // takeOver = true asks to claim the lease, so LeaseHeld is treated as a failure here.
        when (val prep = WorkspaceSessionCoordinator.prepareOpen(ws.id, takeOver = true)) {
            is WorkspaceSessionCoordinator.OpenPrep.Failed -> error(prep.message)
            is WorkspaceSessionCoordinator.OpenPrep.LeaseHeld ->
                error("lease held after takeOver")
            is WorkspaceSessionCoordinator.OpenPrep.Ready -> {
                // A null result means the launch succeeded; any string is an error message and
                // aborts the run.
                val err = WorkspaceSessionCoordinator.launchBrowser(
                    ws,
                    allowDirect = false,
                    startUrl = prep.resumeUrl ?: WorkspaceSessionCoordinator.defaultStartUrl(ws),
                )
                if (err != null) error(err)
                // Give the browser time to start and the proxy extension to report readiness.
                Thread.sleep(18_000)
                val running = FirefoxHost.isRunning(ws.id)
                println(
                    "running=$running profile=${WorkspacePaths.profileDir(ws.id)}",
                )
                val bridge = WorkspacePaths.bridgeFile(ws.id)
                // A missing proxy_ready flag only prints a warning; only a dead browser process is
                // fatal. expectHostHint is printed but never compared.
                val ready = File(WorkspacePaths.waslDir(ws.id), "proxy_ready.flag").isFile
                val xpi = File(
                    WorkspacePaths.profileDir(ws.id),
                    "extensions/${ProfilePreparer.EXTENSION_FILE}",
                ).isFile
                println(
                    "bridge=${bridge.isFile} sideload=$xpi proxy_ready=$ready expect=$expectHostHint",
                )
                if (!running) error("${ws.name} browser process not running")
                if (!ready) {
                    System.err.println("WARN: connection not confirmed for ${ws.name} within 18s")
                }
            }
        }
    }

    // Google is stopped before Facebook opens, but both Facebook workspaces run at the same time,
    // which exercises isolation; they are stopped in reverse order.
    openAndCheck(google, "google")
    stop(google)
    openAndCheck(facebook, "facebook")
    if (facebook2 != null) {
        println("--- Second Facebook (${facebook2.name}) isolation ---")
        openAndCheck(facebook2, "facebook")
        val p1 = WorkspacePaths.profileDir(facebook.id).absolutePath
        val p2 = WorkspacePaths.profileDir(facebook2.id).absolutePath
        // Whether the profiles are distinct is only printed, not enforced.
        println("profiles distinct=${p1 != p2} p1=$p1 p2=$p2")
        stop(facebook2)
    }
    stop(facebook)
    println("SMOKE_OK")
}
