/*
 * Starts and tracks one engine process per workspace id in a concurrent map. launch runs under a
 * lock: it stops any earlier process for that id, checks the located executable, prepares the
 * profile, starts the engine with that profile and extra environment variables, and records the
 * process. stop asks a process to exit, waits up to four seconds, then kills it. Cookie export is
 * requested through a flag file in the workspace directory, which forceStop deletes after
 * stopping.
 */
package online.galnonex.desktop.engine

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import online.galnonex.desktop.data.DesktopProxyLocale

internal object FirefoxHost {
    private val processes = ConcurrentHashMap<Long, Process>()
    private val launchLock = Any()

    fun isRunning(workspaceId: Long): Boolean {
        val p = processes[workspaceId] ?: return false
        if (p.isAlive) return true
        // The two-argument remove drops the entry only if it still maps to this dead process.
        processes.remove(workspaceId, p)
        return false
    }

    fun runningIds(): Set<Long> = processes.filterValues { it.isAlive }.keys.toSet()

    /**
     * Launch WorkspaceBrowser for a profile.
     * [deferNavigation] skips passing [startUrl] on the command line.
     */
    fun launch(
        workspaceId: Long,
        startUrl: String?,
        deferNavigation: Boolean = false,
        locale: DesktopProxyLocale.Alignment? = null,
    ): Process = synchronized(launchLock) {
        // Ends any earlier process for this id first, because the new one reuses the same profile
        // directory.
        stop(workspaceId)
        val ff = FirefoxLocator.require()
        // Throws IllegalArgumentException unless the executable name or the locator source
        // matches.
        require(ff.exe.name.equals(EngineBrander.ENGINE_EXE_NAME, ignoreCase = true) || ff.source.startsWith("wasl-engine")) {
            "Refusing to launch non-WASL engine: ${ff.exe.absolutePath}"
        }
        val profile = WorkspacePaths.profileDir(workspaceId)
        ProfilePreparer.prepare(workspaceId, NativeMessagingInstaller.hostCommandForWorkspace(workspaceId), locale)

        val cmd = mutableListOf(
            ff.exe.absolutePath,
            "-no-remote",
            "-profile", profile.absolutePath,
        )
        if (!deferNavigation && !startUrl.isNullOrBlank()) {
            cmd.add(startUrl)
        }

        val pb = ProcessBuilder(cmd)
            .directory(ff.exe.parentFile ?: File("."))
            .redirectErrorStream(true)
        val env = pb.environment()
        env["MOZ_APP_REMOTINGNAME"] = EngineBrander.remotingName()
        env["MOZ_NO_REMOTE"] = "1"
        env["MOZ_CRASHREPORTER_DISABLE"] = "1"
        env["MOZ_DISABLE_SAFE_MODE_KEY"] = "1"
        env["WASL_APP_USER_MODEL_ID"] = EngineBrander.AUMID

        val proc = pb.start()
        processes[workspaceId] = proc
        // The conditional remove keeps a newer process registered under the same id.
        proc.onExit().thenRun { processes.remove(workspaceId, proc) }
        proc
    }

    fun stop(workspaceId: Long) {
        val p = processes.remove(workspaceId) ?: return
        if (!p.isAlive) return
        p.destroy()
        // Polls every 100 ms for up to 4000 ms, so a call from launch holds the lock for that
        // long.
        val deadline = System.currentTimeMillis() + 4_000
        while (p.isAlive && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
        }
        if (p.isAlive) p.destroyForcibly()
    }

    fun forceStop(workspaceId: Long) {
        stop(workspaceId)
        val flag = File(WorkspacePaths.waslDir(workspaceId), "export.flag")
        if (flag.isFile) flag.delete()
    }

    fun requestCookieExport(workspaceId: Long) {
        File(WorkspacePaths.waslDir(workspaceId), "export.flag").writeText("1", Charsets.UTF_8)
    }
}
