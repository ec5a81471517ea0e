/*
 * Finds the browser engine executable to launch. find first takes any file returned by
 * EngineBrander.ensureBrandedEngine, and otherwise uses the first existing file from
 * brandedCandidates. require turns a missing engine into an IllegalStateException whose message is
 * shown to the user.
 */
package online.galnonex.desktop.engine

import java.io.File

object FirefoxLocator {
    /**
     * source records how the file was found: "wasl-engine" when it came from EngineBrander, and
     * "wasl-engine-path" when it came from the candidate scan.
     */
    data class Result(val exe: File, val source: String)

    fun find(): Result? {
        /**
         * A non-null file from EngineBrander wins, and the candidate paths are not checked at all.
         */
        EngineBrander.ensureBrandedEngine()?.let {
            return Result(it, "wasl-engine")
        }
        brandedCandidates().firstOrNull()?.let {
            return Result(it, "wasl-engine-path")
        }
        return null
    }

    fun require(): Result {
        // error throws IllegalStateException when find returns null.
        return find() ?: error(
            "WASL Browser engine is missing. Reinstall WASL Browser and try Launch again."
        )
    }

    private fun brandedCandidates(): List<File> {
        val name = EngineBrander.ENGINE_EXE_NAME
        val installDir = NativeMessagingInstaller.findPackagedAppExe()?.parentFile
        // A missing or blank resources-dir property gives null, so both of its candidates drop out
        // of the list.
        val resRoot = System.getProperty("compose.application.resources.dir")?.trim()
            ?.takeIf { it.isNotEmpty() }
        val envExe = System.getenv("WASL_FIREFOX_PATH")?.trim()?.takeIf { it.isNotEmpty() }?.let { path ->
            File(path).takeIf { it.name.equals(name, true) || it.name.equals("firefox.exe", true) }
        }
        // Candidates in priority order; the first one that is an existing file wins. Relative
        // entries resolve against the working directory. The WASL_FIREFOX_PATH override is tried
        // last and only when named GalnoNex.exe or firefox.exe, ignoring case.
        return listOfNotNull(
            File(EngineBrander.engineDir(), name),
            installDir?.let { File(it, "engine/$name") },
            installDir?.let { File(it, "bundled/firefox/$name") },
            installDir?.let { File(it, "bundled/firefox/firefox.exe") },
            installDir?.let { File(it, "app/resources/bundled/firefox/$name") },
            installDir?.let { File(it, "app/resources/bundled/firefox/firefox.exe") },
            resRoot?.let { File(it, "bundled/firefox/$name") },
            resRoot?.let { File(it, "bundled/firefox/firefox.exe") },
            File("engine/$name"),
            File("../engine/$name"),
            envExe,
        ).filter { it.isFile }
    }
}
