/*
 * Writes a Firefox native messaging manifest of type stdio that admits one extension ID, then on
 * Windows points the current user's registry key at it. The same JSON is written to the state
 * directory, to a per-workspace copy, into the browser profile and beside a packaged exe. When the
 * host command has arguments, resolveHostExecutable wraps it in a .cmd launcher so the manifest
 * path names one file. hostCommandForWorkspace builds that command and shares findPackagedAppExe
 * with the install-dir copy.
 */
package online.galnonex.desktop.engine

import online.galnonex.desktop.data.DesktopPrefs
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Installs Mozilla Native Messaging host so the Firefox addon can talk to this JRE process.
 * Host name: wasl_desktop.
 */
object NativeMessagingInstaller {
    const val HOST_NAME = "wasl_desktop"

    private const val EXTENSION_ID = "wasl-gecko-proxy@galnonex.online"

    /**
     * The registry entry always points at the shared manifest, which each call overwrites, so the
     * last install decides what it holds.
     */
    fun install(profile: File, command: List<String>) {
        val manifestDir = File(DesktopPrefs.stateDir, "native-messaging")
        manifestDir.mkdirs()

        val hostPath = resolveHostExecutable(manifestDir, command)
        // Takes the argument after the first "--workspace" flag, e.g. [exe, --native-host,
        // --workspace, 7] gives "7"; null when the flag is absent or last.
        val workspaceId = command
            .zipWithNext()
            .firstOrNull { (flag, _) -> flag == "--workspace" }
            ?.second

        val manifest =
            JSONObject().apply {
                put("name", HOST_NAME)
                put("description", "WASL Desktop native messaging host")
                put("path", hostPath)
                put("type", "stdio")
                put("allowed_extensions", JSONArray().put(EXTENSION_ID))
            }

        val manifestFile = File(manifestDir, "$HOST_NAME.json")
        manifestFile.writeText(manifest.toString(2), Charsets.UTF_8)

        // Workspace-specific copy of the manifest.
        if (!workspaceId.isNullOrBlank()) {
            val wsManifest = File(manifestDir, "${HOST_NAME}_ws${workspaceId}.json")
            wsManifest.writeText(manifest.toString(2), Charsets.UTF_8)
        }

        // The directory is created first so the nested write below does not fail on a fresh
        // profile.
        File(profile, "wasl").mkdirs()
        File(profile, "wasl/$HOST_NAME.json").writeText(manifest.toString(2), Charsets.UTF_8)

        // Keep a copy of the manifest beside the packaged app exe.
        writeInstallDirManifest(hostPath, manifest)
        registerWindowsRegistry(manifestFile)
    }

    /**
     * Writes a .cmd launcher wrapping the command and returns its path.
     */
    private fun resolveHostExecutable(manifestDir: File, command: List<String>): String {
        // A one-element command is used directly as the host path, with no launcher.
        require(command.isNotEmpty()) { "native host command empty" }
        if (command.size == 1) {
            return File(command[0]).absolutePath
        }
        // Without a --workspace pair the launcher is named wasl_desktop_wsshared.cmd.
        val workspaceId = command
            .zipWithNext()
            .firstOrNull { (flag, _) -> flag == "--workspace" }
            ?.second ?: "shared"
        val launcher = File(manifestDir, "${HOST_NAME}_ws${workspaceId}.cmd")
        // %* forwards the arguments the browser passes to the host after the fixed command.
        val cmdLine = command.joinToString(" ") { arg -> quoteArgument(arg) }
        launcher.writeText(
            // cmd.exe reads the lines in the console code page: switch it to UTF-8 before any path.
            "@echo off\r\n" +
                "chcp 65001 >nul\r\n" +
                "rem WASL native messaging host — workspace $workspaceId\r\n" +
                "$cmdLine %*\r\n",
            Charsets.UTF_8,
        )
        // Also copies the newest launcher to the unsuffixed wasl_desktop.cmd, overwritten on each
        // multi-argument install.
        File(manifestDir, "$HOST_NAME.cmd").writeText(launcher.readText(), Charsets.UTF_8)
        return launcher.absolutePath
    }

    private fun quoteArgument(arg: String): String {
        // Only arguments with a space or tab are quoted; inner double quotes are removed rather
        // than escaped, so C:\My "App" becomes "C:\My App".
        if (!arg.contains(' ') && !arg.contains('\t')) return arg
        return "\"${arg.replace("\"", "")}\""
    }

    private fun writeInstallDirManifest(hostPath: String, manifest: JSONObject) {
        val appExe = findPackagedAppExe() ?: return
        val appDir = appExe.parentFile ?: return
        val hostManifest = File(appDir, "$HOST_NAME.json")
        try {
            // Parsing the string makes a separate object, so setting path here leaves the caller's
            // manifest unchanged; write errors are ignored.
            val copy = JSONObject(manifest.toString())
            copy.put("path", hostPath)
            hostManifest.writeText(copy.toString(2), Charsets.UTF_8)
        } catch (_: Exception) {
        }
    }

    private fun registerWindowsRegistry(manifest: File) {
        // A null os.name counts as empty, so non-Windows systems skip this; /ve sets the key's
        // default value, /f overwrites, and errors are ignored.
        if (!System.getProperty("os.name").orEmpty().contains("windows", ignoreCase = true)) return
        val key = "HKCU\\Software\\Mozilla\\NativeMessagingHosts\\$HOST_NAME"
        try {
            ProcessBuilder(
                "reg",
                "add",
                key,
                "/ve",
                "/t",
                "REG_SZ",
                "/d",
                manifest.absolutePath,
                "/f",
            )
                .redirectErrorStream(true)
                .start()
                .waitFor()
        } catch (_: Exception) {
        }
    }

    /**
     * Prefers the packaged exe, then an existing WASL_DESKTOP_EXE file, then java.exe under
     * java.home running the host class on the current class path.
     */
    fun hostCommandForWorkspace(workspaceId: Long): List<String> {
        val appExe = findPackagedAppExe()
        if (appExe != null) {
            return listOf(
                appExe.absolutePath,
                "--native-host",
                "--workspace",
                workspaceId.toString(),
            )
        }
        System.getenv("WASL_DESKTOP_EXE")?.takeIf { it.isNotBlank() }?.let { override ->
            val exe = File(override)
            if (exe.isFile) {
                return listOf(
                    exe.absolutePath,
                    "--native-host",
                    "--workspace",
                    workspaceId.toString(),
                )
            }
        }
        val javaExe = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java.exe"
        val classPath = System.getProperty("java.class.path")
        return listOf(
            javaExe,
            "-cp",
            classPath,
            "online.galnonex.desktop.engine.NativeMessagingHostKt",
            "--workspace",
            workspaceId.toString(),
        )
    }

    fun findPackagedAppExe(): File? {
        val running =
            try {
                ProcessHandle.current().info().command().orElse(null)
            } catch (_: Exception) {
                null
            }
        // Accepts only an existing .exe that is not java, java.exe or javaw.exe, so a JVM launch
        // falls back to the installed exe.
        if (!running.isNullOrBlank()) {
            val exe = File(running)
            val name = exe.name.lowercase()
            if (
                exe.isFile &&
                name != "java.exe" &&
                name != "javaw.exe" &&
                name != "java" &&
                name.endsWith(".exe")
            ) {
                return exe
            }
        }
        return findInstalledAppExe()
    }

    fun findInstalledAppExe(): File? {
        // Null when LOCALAPPDATA is unset or blank, or the expected exe is not a file.
        val localAppData = System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() } ?: return null
        val candidate = File(localAppData, "WASL Browser${File.separator}WASL Browser.exe")
        return candidate.takeIf { it.isFile }
    }
}
