/*
 * Builds a rebranded copy of a Firefox runtime tree in an "engine" folder and returns the path of
 * its renamed executable. ensureBrandedEngine drives the work: it returns early when both the
 * renamed exe and the current marker file exist. Otherwise it finds a source runtime from an
 * ordered candidate list, copies the tree, duplicates the exe, and runs patch steps that rewrite
 * omni.ja entries, application.ini, icons, Start-menu tile manifests and exe resources, mostly
 * through PowerShell child processes. The resolver helpers probe working-directory, resources-dir
 * and packaged-install paths and return the first file that exists, so a missing tool or asset
 * only skips the step that needs it. The marker is written last, so a run that throws part way
 * repeats the whole work on the next call.
 */
package online.galnonex.desktop.engine

import java.io.File
import online.galnonex.desktop.data.DesktopPrefs

/**
 * Prepares a WASL-branded copy of a Firefox runtime. The runtime is copied and patched
 * with brand strings, icons and a distinct exe name.
 */
object EngineBrander {
    /**
     * File name of the branded duplicate of the stock exe inside the engine dir. It is also
     * stamped as OriginalFilename, recorded in the marker, and searched for as a source candidate.
     */
    const val ENGINE_EXE_NAME = "GalnoNex.exe"
    /**
     * Written as RemotingName into application.ini, passed to the shortcut script, returned by
     * remotingName() and recorded in the marker.
     */
    const val AUMID = "online.galnonex.WorkspaceBrowser"

    /**
     * Only the existence of this file is checked, and only alongside the branded exe. A new name
     * therefore forces a full rebrand on the next call, after which the older marker names are
     * deleted.
     */
    private const val MARKER = ".wasl-brand-v5"
    private const val BRAND_SHORT = "WASL Browser"
    private const val BRAND_FULL = "WASL Browser"
    private const val VENDOR = "WASL"

    /** Directory holding the branded runtime (copy of the source install tree). */
    fun engineDir(): File = File(installOrLocalRoot(), "engine")

    /** Returns the branded exe path, or null if a stock runtime could not be found. */
    fun ensureBrandedEngine(): File? {
        val dir = engineDir()
        dir.mkdirs()
        val targetExe = File(dir, ENGINE_EXE_NAME)
        val marker = File(dir, MARKER)
        // The fast path needs both files. The shortcut and the install-root icon are still
        // refreshed on every call, even when nothing inside the engine dir is patched again.
        if (targetExe.isFile && marker.isFile) {
            ensureAumidShortcut(targetExe)
            publishInstallRootIcon()
            return targetExe
        }

        // The parent folder of the first existing candidate exe is treated as the whole runtime
        // tree. If no candidate exists, the caller gets null and nothing is created apart from the
        // engine dir.
        val source = findSourceRuntime() ?: return null
        val sourceDir = source.parentFile ?: return null
        // Paths are compared case-insensitively, as Windows paths are. If canonicalPath throws,
        // the trees count as different and a copy is attempted.
        val sameTree = runCatching {
            sourceDir.canonicalPath.equals(dir.canonicalPath, ignoreCase = true)
        }.getOrDefault(false)
        // A candidate already inside the engine dir (for example engine/firefox.exe) makes the
        // trees equal, so patching then works in place without copying.
        if (!sameTree) {
            copyRuntime(sourceDir, dir)
        }

        val stockExe = File(dir, "firefox.exe")
        when {
            // The stock exe is duplicated under the branded name, with its execute bit carried
            // over. If only the branded exe exists, it is copied back to firefox.exe so that both
            // names exist. With neither present, the method returns null before any patch step or
            // marker write.
            stockExe.isFile -> stockExe.copyTo(targetExe, overwrite = true).setExecutable(stockExe.canExecute())
            targetExe.isFile && !stockExe.isFile -> targetExe.copyTo(stockExe, overwrite = true).setExecutable(targetExe.canExecute())
            else -> return null
        }

        // Brand strings are written before the omni icons because both steps rewrite omni.ja.
        // Among these steps, only patchBrandStrings throws on a failed script; the others swallow
        // process failures. Any exception escapes before the marker is written.
        patchBrandStrings(dir)
        patchApplicationIni(dir)
        patchOmniIcons(dir)
        installDefaultChromeIcons(dir)
        patchVisualElements(dir)
        // Both exe names receive the icon and version-string patch. The stock one is skipped when
        // it resolves to the same absolute path as the branded one.
        patchExeIdentity(targetExe)
        if (stockExe.isFile && stockExe.absolutePath != targetExe.absolutePath) {
            patchExeIdentity(stockExe)
        }
        ensureAumidShortcut(targetExe)
        publishInstallRootIcon()

        // Drop markers left by earlier branding versions.
        File(dir, ".wasl-brand-v1").delete()
        File(dir, ".wasl-brand-v2").delete()
        File(dir, ".wasl-brand-v3").delete()
        File(dir, ".wasl-brand-v4").delete()
        // The key=value lines only describe what was applied. Nothing here reads them back; the
        // fast path tests only that the file exists.
        marker.writeText(
            buildString {
                appendLine("branded=$BRAND_SHORT")
                appendLine("exe=$ENGINE_EXE_NAME")
                appendLine("aumid=$AUMID")
                appendLine("remoting=$AUMID")
                appendLine("omniIcons=1")
                appendLine("visualElements=1")
                appendLine("greenMark=1")
            },
            Charsets.UTF_8,
        )
        // Yields null if the branded exe is no longer a file after all the patch steps.
        return targetExe.takeIf { it.isFile }
    }

    /**
     * Same value that patchApplicationIni writes as RemotingName.
     */
    fun remotingName(): String = AUMID

    /**
     * WASL Browser install folder (parent of the packaged exe), else LOCALAPPDATA/WASL Browser,
     * else the parent of the desktop state dir.
     */
    private fun installOrLocalRoot(): File {
        // findPackagedAppExe is evaluated again on every call, so the engine dir moves if the
        // packaged exe becomes findable or stops being findable between calls.
        NativeMessagingInstaller.findPackagedAppExe()?.parentFile?.let { return it }
        System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }?.let { base ->
            return File(base, "WASL Browser").also { it.mkdirs() }
        }
        // Falls back to stateDir itself when it has no parent.
        return DesktopPrefs.stateDir.parentFile ?: DesktopPrefs.stateDir
    }

    /**
     * Candidate order is the priority, and the first existing file wins. The order is:
     * packaged-install layouts, the Compose resources dir and its two ancestors, paths relative to
     * the working directory, WASL_FIREFOX_PATH, an already-branded engine, and finally system
     * Firefox ESR installs. Because the environment override comes after the bundled copies, it
     * takes effect only when no bundled runtime is present.
     */
    private fun findSourceRuntime(): File? {
        val candidates = mutableListOf<File>()
        NativeMessagingInstaller.findPackagedAppExe()?.parentFile?.let { addRuntimeCandidates(candidates, it) }
        // A blank or whitespace-only property is trimmed to empty and adds no candidates.
        System.getProperty("compose.application.resources.dir")?.trim()?.let { res ->
            if (res.isNotEmpty()) {
                candidates.add(File(res, "bundled/firefox/firefox.exe"))
                candidates.add(File(res, "bundled/firefox/$ENGINE_EXE_NAME"))
                addRuntimeCandidates(candidates, File(res).parentFile)
                addRuntimeCandidates(candidates, File(res).parentFile?.parentFile)
            }
        }
        candidates.add(File("bundled/firefox/firefox.exe"))
        candidates.add(File("bundled/firefox/$ENGINE_EXE_NAME"))
        candidates.add(File("../bundled/firefox/firefox.exe"))
        candidates.add(File(System.getProperty("user.dir"), "bundled/firefox/firefox.exe"))
        candidates.add(File(System.getProperty("user.dir"), "../bundled/firefox/firefox.exe"))
        System.getenv("WASL_FIREFOX_PATH")?.trim()?.takeIf { it.isNotEmpty() }?.let {
            candidates.add(File(it))
        }
        NativeMessagingInstaller.findPackagedAppExe()?.parentFile?.let { root ->
            candidates.add(File(root, "engine/$ENGINE_EXE_NAME"))
            candidates.add(File(root, "engine/firefox.exe"))
        }
        // An existing engine can serve as its own source when no stock runtime remains. In that
        // case sameTree is true in the caller and the copy is skipped.
        candidates.add(File(engineDir(), ENGINE_EXE_NAME))
        candidates.add(File(engineDir(), "firefox.exe"))

        // Fixed defaults are used when these environment variables are unset.
        val pf = System.getenv("ProgramFiles") ?: "C:\\Program Files"
        val pf86 = System.getenv("ProgramFiles(x86)") ?: "C:\\Program Files (x86)"
        val local = System.getenv("LOCALAPPDATA") ?: ""
        candidates.add(File(pf, "Firefox ESR/firefox.exe"))
        candidates.add(File(pf86, "Firefox ESR/firefox.exe"))
        candidates.add(File(local, "Firefox ESR/firefox.exe"))
        return candidates.firstOrNull { it.isFile }
    }

    /**
     * A null root, such as a resources dir with no parent, adds nothing. Otherwise six layouts are
     * added, each trying firefox.exe before the branded name.
     */
    private fun addRuntimeCandidates(candidates: MutableList<File>, root: File?) {
        if (root == null) return
        candidates.add(File(root, "bundled/firefox/firefox.exe"))
        candidates.add(File(root, "bundled/firefox/$ENGINE_EXE_NAME"))
        candidates.add(File(root, "app/resources/bundled/firefox/firefox.exe"))
        candidates.add(File(root, "app/resources/bundled/firefox/$ENGINE_EXE_NAME"))
        candidates.add(File(root, "resources/bundled/firefox/firefox.exe"))
        candidates.add(File(root, "resources/bundled/firefox/$ENGINE_EXE_NAME"))
    }

    private fun copyRuntime(from: File, to: File) {
        // Guards against copying a tree onto itself, which would overwrite each file with itself.
        if (from.canonicalPath.equals(to.canonicalPath, ignoreCase = true)) return
        to.mkdirs()
        // walkTopDown visits parents before children, so directories are created before their
        // files. The root comes first with an empty relative path, which is skipped. Files that
        // exist only in the target are left in place; files that exist in both are overwritten.
        from.walkTopDown().forEach { src ->
            val rel = from.toPath().relativize(src.toPath()).toString()
            if (rel.isBlank()) return@forEach
            val dest = File(to, rel)
            if (src.isDirectory) {
                dest.mkdirs()
            } else {
                dest.parentFile?.mkdirs()
                // File.copyTo drops the run bit, which a Linux runtime needs on its executables.
                src.copyTo(dest, overwrite = true).setExecutable(src.canExecute())
            }
        }
    }

    /** Writes WASL brand.ftl and brand.properties entries into omni.ja. */
    private fun patchBrandStrings(engineDir: File) {
        // Without omni.ja this step returns quietly, and the remaining branding steps still run.
        val omni = File(engineDir, "browser/omni.ja")
        if (!omni.isFile) return

        // The script deletes the existing brand.ftl entry and stores this text in its place, so
        // only these terms remain in the en-US brand file afterwards.
        val brandFtl = buildString {
            appendLine("\n-brand-shorter-name = $BRAND_SHORT")
            appendLine("-brand-short-name = $BRAND_SHORT")
            appendLine("-brand-shortcut-name = $BRAND_SHORT")
            appendLine("-brand-full-name = $BRAND_FULL")
            appendLine("-brand-product-name = $BRAND_SHORT")
            appendLine("-vendor-short-name = $VENDOR")
            append("trademarkInfo = { -brand-short-name } is a trademark of $VENDOR.\n\n")
        }
        val brandProps = buildString {
            appendLine("brandShorterName=$BRAND_SHORT")
            appendLine("brandShortName=$BRAND_SHORT")
            append("brandFullName=$BRAND_FULL\n")
        }

        // The scratch folder is wiped before use, so leftovers from an interrupted run cannot leak
        // into the script.
        val work = File(engineDir, ".wasl-brand-work")
        work.deleteRecursively()
        work.mkdirs()
        val ftlFile = File(work, "brand.ftl").apply { writeText(brandFtl, Charsets.UTF_8) }
        val propsFile = File(work, "brand.properties").apply { writeText(brandProps, Charsets.UTF_8) }
        val ps1 = File(work, "patch-omni.ps1")
        // These paths are embedded in single-quoted PowerShell literals, where a quote is escaped
        // by doubling it. For example, C:\it's\omni.ja becomes 'C:\it''s\omni.ja'.
        val omniEsc = omni.absolutePath.replace("'", "''")
        val ftlEsc = ftlFile.absolutePath.replace("'", "''")
        val propsEsc = propsFile.absolutePath.replace("'", "''")
        // The script opens omni.ja in ZIP update mode. For each pair it removes the old entry,
        // then recreates it uncompressed with the file's bytes. ErrorActionPreference Stop turns
        // any failure into a non-zero exit code.
        ps1.writeText(
            """
            ${'$'}ErrorActionPreference = 'Stop'
            Add-Type -AssemblyName System.IO.Compression
            Add-Type -AssemblyName System.IO.Compression.FileSystem
            ${'$'}omni = '$omniEsc'
            ${'$'}ftl = '$ftlEsc'
            ${'$'}props = '$propsEsc'
            ${'$'}zip = [System.IO.Compression.ZipFile]::Open(${'$'}omni, [System.IO.Compression.ZipArchiveMode]::Update)
            try {
              foreach (${'$'}pair in @(
                @{ Name = 'localization/en-US/branding/brand.ftl'; File = ${'$'}ftl },
                @{ Name = 'chrome/en-US/locale/branding/brand.properties'; File = ${'$'}props }
              )) {
                ${'$'}existing = ${'$'}zip.GetEntry(${'$'}pair.Name)
                if (${'$'}existing -ne ${'$'}null) { ${'$'}existing.Delete() }
                ${'$'}entry = ${'$'}zip.CreateEntry(${'$'}pair.Name, [System.IO.Compression.CompressionLevel]::NoCompression)
                ${'$'}bytes = [System.IO.File]::ReadAllBytes(${'$'}pair.File)
                ${'$'}stream = ${'$'}entry.Open()
                try { ${'$'}stream.Write(${'$'}bytes, 0, ${'$'}bytes.Length) } finally { ${'$'}stream.Dispose() }
              }
            } finally {
              ${'$'}zip.Dispose()
            }
            """.trimIndent(),
            Charsets.UTF_8,
        )
        // waitFor blocks until PowerShell exits and returns the exit code tested below.
        val code = ProcessBuilder(
            "powershell.exe",
            "-NoProfile",
            "-ExecutionPolicy",
            "Bypass",
            "-File",
            ps1.absolutePath,
        ).redirectErrorStream(true).start().waitFor()
        // The scratch folder is removed before the exit code is checked, so a failing script also
        // leaves no scratch files behind.
        work.deleteRecursively()
        if (code != 0) {
            throw IllegalStateException("Could not apply WASL brand strings to workspace engine (exit $code)")
        }
    }

    /** Copies the WASL icon over the default chrome window icons. */
    private fun installDefaultChromeIcons(engineDir: File) {
        // Skipped when no usable .ico is found.
        val icon = resolveWaslIco() ?: return
        val defaults = File(engineDir, "browser/chrome/icons/default")
        defaults.mkdirs()
        for (name in listOf("firefox.ico", "default.ico", "main-window.ico")) {
            // Each copy failure is ignored separately, so one locked file does not stop the other
            // two icons from being written.
            runCatching { icon.copyTo(File(defaults, name), overwrite = true) }
        }
    }

    /** Renders Start-menu tiles from the WASL PNG and writes the VisualElements manifests. */
    private fun patchVisualElements(engineDir: File) {
        // Without the master PNG, no tiles are rendered and no manifests or PrivateBrowsing tiles
        // are written.
        val masterPng = resolveWaslPng() ?: return
        val veDir = File(engineDir, "browser/VisualElements").apply { mkdirs() }
        val work = File(engineDir, ".wasl-ve-work")
        work.deleteRecursively()
        work.mkdirs()
        // The script scales the PNG into 70- and 150-pixel squares over a solid background and
        // saves them into VisualElements. Both exceptions and the exit code are ignored here, so
        // the manifests below are written even when no tile was produced.
        try {
            val ps1 = File(work, "patch-ve.ps1")
            val srcEsc = masterPng.absolutePath.replace("'", "''")
            val out70 = File(veDir, "VisualElements_70.png").absolutePath.replace("'", "''")
            val out150 = File(veDir, "VisualElements_150.png").absolutePath.replace("'", "''")
            ps1.writeText(
                """
                ${'$'}ErrorActionPreference = 'Stop'
                Add-Type -AssemblyName System.Drawing
                ${'$'}srcPath = '$srcEsc'
                ${'$'}out70 = '$out70'
                ${'$'}out150 = '$out150'
                ${'$'}src = [System.Drawing.Image]::FromFile(${'$'}srcPath)
                try {
                  foreach (${'$'}pair in @(@{ Size = 70; Path = ${'$'}out70 }, @{ Size = 150; Path = ${'$'}out150 })) {
                    ${'$'}bmp = New-Object System.Drawing.Bitmap ([int]${'$'}pair.Size), ([int]${'$'}pair.Size)
                    ${'$'}g = [System.Drawing.Graphics]::FromImage(${'$'}bmp)
                    ${'$'}g.Clear([System.Drawing.Color]::FromArgb(255,7,26,23))
                    ${'$'}g.InterpolationMode = [System.Drawing.Drawing2D.InterpolationMode]::HighQualityBicubic
                    ${'$'}g.SmoothingMode = [System.Drawing.Drawing2D.SmoothingMode]::HighQuality
                    ${'$'}g.DrawImage(${'$'}src, 0, 0, [int]${'$'}pair.Size, [int]${'$'}pair.Size)
                    ${'$'}g.Dispose()
                    ${'$'}bmp.Save(${'$'}pair.Path, [System.Drawing.Imaging.ImageFormat]::Png)
                    ${'$'}bmp.Dispose()
                  }
                } finally { ${'$'}src.Dispose() }
                """.trimIndent(),
                Charsets.UTF_8,
            )
            ProcessBuilder(
                "powershell.exe",
                "-NoProfile",
                "-ExecutionPolicy",
                "Bypass",
                "-File",
                ps1.absolutePath,
            ).redirectErrorStream(true).start().waitFor()
        } catch (e: Exception) {
        } finally {
            work.deleteRecursively()
        }

        // The manifest refers to the tiles by paths relative to the install folder. Windows looks
        // for a manifest named after the executable, so copies are written for firefox.exe, for
        // the branded exe and under browser/.
        val manifestBody = buildString {
            appendLine("<!-- This Source Code Form is subject to the terms of the Mozilla Public")
            appendLine("   - License, v. 2.0. If a copy of the MPL was not distributed with this file,")
            appendLine("   - You can obtain one at http://mozilla.org/MPL/2.0/. -->")
            appendLine()
            appendLine("<Application xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>")
            appendLine("  <VisualElements")
            appendLine("      ShowNameOnSquare150x150Logo='on'")
            appendLine("      Square150x150Logo='browser\\VisualElements\\VisualElements_150.png'")
            appendLine("      Square70x70Logo='browser\\VisualElements\\VisualElements_70.png'")
            appendLine("      ForegroundText='light'")
            appendLine("      BackgroundColor='#071A17'/>")
            appendLine("</Application>")
        }
        listOf(
            File(engineDir, "firefox.VisualElementsManifest.xml"),
            File(engineDir, "browser/VisualElementsManifest.xml"),
            File(engineDir, "GalnoNex.VisualElementsManifest.xml"),
        ).forEach { mf ->
            runCatching {
                mf.parentFile?.mkdirs()
                mf.writeText(manifestBody, Charsets.UTF_8)
            }
        }

        // Overwrite the PrivateBrowsing tiles with the branded ones.
        listOf(
            File(veDir, "PrivateBrowsing_70.png") to File(veDir, "VisualElements_70.png"),
            File(veDir, "PrivateBrowsing_150.png") to File(veDir, "VisualElements_150.png"),
        ).forEach { (dest, src) ->
            if (!src.isFile) return@forEach
            runCatching { src.copyTo(dest, overwrite = true) }
        }
    }

    /**
     * Copies wasl.ico into each candidate root that already exists; missing roots are not created.
     * Roots are deduplicated by lowercased absolute path, so the same folder reached two ways is
     * written only once.
     */
    private fun publishInstallRootIcon() {
        val icon = resolveWaslIco() ?: return
        val roots = listOfNotNull(
            NativeMessagingInstaller.findPackagedAppExe()?.parentFile,
            engineDir().parentFile,
            System.getenv("LOCALAPPDATA")?.let { File(it, "WASL Browser") },
        ).distinctBy { it.absolutePath.lowercase() }
        for (root in roots) {
            if (root.isDirectory) {
                runCatching { icon.copyTo(File(root, "wasl.ico"), overwrite = true) }
            }
        }
    }

    /** Runs the omni-icon script to swap the icons inside omni.ja. */
    private fun patchOmniIcons(engineDir: File) {
        // The icon, the external script and omni.ja must all be present, or the step is skipped
        // silently. The script's exit code and any start failure are ignored.
        val omni = File(engineDir, "browser/omni.ja")
        val icon = resolveWaslIco() ?: return
        val script = resolveOmniIconScript() ?: return
        if (!omni.isFile) return
        runCatching {
            ProcessBuilder(
                "powershell.exe",
                "-NoProfile",
                "-ExecutionPolicy",
                "Bypass",
                "-File",
                script.absolutePath,
                "-OmniJa",
                omni.absolutePath,
                "-WaslIco",
                icon.absolutePath,
            ).redirectErrorStream(true).start().waitFor()
        }
    }

    /**
     * Same lookup pattern as the other tool resolvers: paths relative to the working directory
     * first, then the packaged install. Null means the dependent step is skipped.
     */
    private fun resolveOmniIconScript(): File? {
        val packaged = NativeMessagingInstaller.findPackagedAppExe()?.parentFile
        return listOfNotNull(
            File("tools/patch-omni-icons.ps1"),
            File("../tools/patch-omni-icons.ps1"),
            File(System.getProperty("user.dir"), "tools/patch-omni-icons.ps1"),
            File(System.getProperty("user.dir"), "../tools/patch-omni-icons.ps1"),
            packaged?.let { File(it, "tools/patch-omni-icons.ps1") },
        ).firstOrNull { it.isFile }
    }

    /** Sets Vendor, Name and RemotingName in the engine's application.ini files. */
    private fun patchApplicationIni(engineDir: File) {
        // A missing root application.ini is created with a minimal [App] section. A missing
        // browser/application.ini is excluded by the parent-name test and handled after the loop
        // instead. Files that exist are rewritten in place.
        for (target in listOf(File(engineDir, "application.ini"), File(engineDir, "browser/application.ini"))) {
            if (!target.isFile) {
                if (target.name == "application.ini" && target.parentFile?.name.equals("browser", ignoreCase = true).not()) {
                    target.parentFile?.mkdirs()
                    target.writeText(
                        buildString {
                            appendLine("[App]")
                            appendLine("Vendor=$VENDOR")
                            appendLine("Name=$BRAND_SHORT")
                            appendLine("RemotingName=$AUMID")
                        },
                        Charsets.UTF_8,
                    )
                }
                continue
            }
            val original = target.readText(Charsets.UTF_8)
            // With the (?im) flags, ^ and $ match at each line and case is ignored, so every
            // matching line in any section is replaced. The ^ anchor keeps Name= from matching
            // inside RemotingName=.
            var updated = original.replace(Regex("(?im)^Vendor=.*$"), "Vendor=$VENDOR")
            updated = updated.replace(Regex("(?im)^Name=.*$"), "Name=$BRAND_SHORT")
            updated = updated.replace(Regex("(?im)^RemotingName=.*$"), "RemotingName=$AUMID")
            // Inserts RemotingName only when no such line exists. "[App]\r\nVendor=X" becomes
            // "[App]\nRemotingName=…\nVendor=X", because \s* swallows the line break after the
            // header. Without an [App] header, a new section is appended at the end.
            if (Regex("(?im)^RemotingName=").containsMatchIn(updated).not()) {
                updated = if (Regex("(?im)^\\[App\\]").containsMatchIn(updated)) {
                    updated.replace(Regex("(?im)^\\[App\\]\\s*"), "[App]\nRemotingName=$AUMID\n")
                } else {
                    buildString {
                        append(updated.trimEnd())
                        appendLine()
                        appendLine("[App]")
                        appendLine("RemotingName=$AUMID")
                    }
                }
            }
            target.writeText(updated, Charsets.UTF_8)
        }
        // The browser copy is taken from the root ini, which the loop has already patched, so the
        // branded values carry over. A minimal file is written only when the root ini is also
        // absent.
        val packaged = File(engineDir, "browser/application.ini")
        if (!packaged.isFile) {
            packaged.parentFile?.mkdirs()
            val root = File(engineDir, "application.ini")
            if (root.isFile) {
                root.copyTo(packaged, overwrite = false)
            } else {
                packaged.writeText(
                    buildString {
                        appendLine("[App]")
                        appendLine("Vendor=$VENDOR")
                        appendLine("Name=$BRAND_SHORT")
                        appendLine("RemotingName=$AUMID")
                    },
                    Charsets.UTF_8,
                )
            }
        }
    }

    /** Patches the exe's icon and version strings with WASL branding. */
    private fun patchExeIdentity(exe: File) {
        // Requires both the exe and the icon. rcedit is optional; when found, it sets the icon and
        // version strings, and its outcome is ignored. The Resource Hacker script below runs
        // either way.
        if (!exe.isFile) return
        val ico = resolveWaslIco() ?: return
        val rcedit = resolveRcedit()
        if (rcedit != null) {
            runCatching {
                ProcessBuilder(
                    rcedit.absolutePath,
                    exe.absolutePath,
                    "--set-icon", ico.absolutePath,
                    "--set-version-string", "FileDescription", BRAND_SHORT,
                    "--set-version-string", "ProductName", BRAND_SHORT,
                    "--set-version-string", "InternalName", "GalnoNex",
                    "--set-version-string", "OriginalFilename", ENGINE_EXE_NAME,
                    "--set-version-string", "CompanyName", VENDOR,
                    "--set-version-string", "LegalCopyright", BRAND_FULL,
                ).redirectErrorStream(true).start().waitFor()
            }
        }
        // Also replace the icon resources via the Resource Hacker script.
        replaceExeIconsWithResourceHacker(exe, ico)
    }

    private fun replaceExeIconsWithResourceHacker(exe: File, ico: File) {
        // The script is required. The ResourceHacker executable is passed only when one is found;
        // otherwise the script receives no -ResourceHacker argument.
        val script = resolveRhIconScript() ?: return
        val rh = resolveResourceHacker()
        runCatching {
            val cmd = mutableListOf(
                "powershell.exe",
                "-NoProfile",
                "-ExecutionPolicy",
                "Bypass",
                "-File",
                script.absolutePath,
                "-ExePath",
                exe.absolutePath,
                "-IcoPath",
                ico.absolutePath,
            )
            if (rh != null) {
                cmd.add("-ResourceHacker")
                cmd.add(rh.absolutePath)
            }
            // Exit code and start failures are ignored, like the other resource-editing steps.
            ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor()
        }
    }

    private fun resolveRhIconScript(): File? {
        val packaged = NativeMessagingInstaller.findPackagedAppExe()?.parentFile
        return listOfNotNull(
            File("tools/replace-exe-icons-rh.ps1"),
            File("../tools/replace-exe-icons-rh.ps1"),
            File(System.getProperty("user.dir"), "tools/replace-exe-icons-rh.ps1"),
            File(System.getProperty("user.dir"), "../tools/replace-exe-icons-rh.ps1"),
            packaged?.let { File(it, "tools/replace-exe-icons-rh.ps1") },
        ).firstOrNull { it.isFile }
    }

    private fun resolveResourceHacker(): File? {
        val packaged = NativeMessagingInstaller.findPackagedAppExe()?.parentFile
        return listOfNotNull(
            File("tools/reshacker/ResourceHacker.exe"),
            File("../tools/reshacker/ResourceHacker.exe"),
            File(System.getProperty("user.dir"), "tools/reshacker/ResourceHacker.exe"),
            packaged?.let { File(it, "tools/reshacker/ResourceHacker.exe") },
        ).firstOrNull { it.isFile }
    }

    private fun resolveRcedit(): File? {
        val packaged = NativeMessagingInstaller.findPackagedAppExe()?.parentFile
        return listOfNotNull(
            File("tools/rcedit-x64.exe"),
            File("../tools/rcedit-x64.exe"),
            File(System.getProperty("user.dir"), "tools/rcedit-x64.exe"),
            File(System.getProperty("user.dir"), "../tools/rcedit-x64.exe"),
            packaged?.let { File(it, "tools/rcedit-x64.exe") },
        ).firstOrNull { it.isFile }
    }

    /**
     * Passes the exe, icon and AUMID to the shortcut script. The step is skipped without an icon
     * or script, and failures are ignored. It runs on every ensureBrandedEngine call that produces
     * an exe, including the fast path.
     */
    private fun ensureAumidShortcut(targetExe: File) {
        val icon = resolveWaslIco() ?: return
        val script = resolveAumidScript() ?: return
        runCatching {
            ProcessBuilder(
                "powershell.exe",
                "-NoProfile",
                "-ExecutionPolicy",
                "Bypass",
                "-File",
                script.absolutePath,
                "-TargetExe",
                targetExe.absolutePath,
                "-IconPath",
                icon.absolutePath,
                "-Aumid",
                AUMID,
            ).redirectErrorStream(true).start().waitFor()
        }
    }

    /**
     * Candidates are tried in order: the packaged install, the Compose resources dir, then
     * working-directory paths and fixed fallbacks. Only an .ico file larger than 1024 bytes is
     * accepted; a smaller or differently named file is passed over and the search continues.
     */
    private fun resolveWaslIco(): File? {
        val candidates = mutableListOf<File>()
        NativeMessagingInstaller.findPackagedAppExe()?.parentFile?.let { root ->
            candidates.add(File(root, "app/resources/brand/wasl.ico"))
            candidates.add(File(root, "resources/brand/wasl.ico"))
            candidates.add(File(root, "brand/wasl.ico"))
            candidates.add(File(root, "wasl.ico"))
        }
        System.getProperty("compose.application.resources.dir")?.let { res ->
            candidates.add(File(res, "brand/wasl.ico"))
            candidates.add(File(res, "wasl.ico"))
        }
        candidates.add(File("icons/wasl.ico"))
        candidates.add(File("app/icons/wasl.ico"))
        candidates.add(File("packaging/appResources/common/brand/wasl.ico"))
        candidates.add(File("app/packaging/appResources/common/brand/wasl.ico"))
        candidates.add(File("C:\\xampp\\htdocs\\WASL Browser\\desktop\\app\\icons\\wasl.ico"))
        candidates.add(File("C:\\xampp\\htdocs\\WASL Browser\\desktop\\app\\packaging\\appResources\\common\\brand\\wasl.ico"))
        return candidates.firstOrNull {
            it.isFile && it.extension.equals("ico", ignoreCase = true) && it.length() > 1024
        }
    }

    /**
     * Same ordering and size filter as resolveWaslIco, but for the PNG used to render the
     * Start-menu tiles.
     */
    private fun resolveWaslPng(): File? {
        val candidates = mutableListOf<File>()
        NativeMessagingInstaller.findPackagedAppExe()?.parentFile?.let { root ->
            candidates.add(File(root, "app/resources/brand/wasl-app-icon.png"))
            candidates.add(File(root, "resources/brand/wasl-app-icon.png"))
            candidates.add(File(root, "brand/wasl-app-icon.png"))
        }
        System.getProperty("compose.application.resources.dir")?.let { res ->
            candidates.add(File(res, "brand/wasl-app-icon.png"))
        }
        candidates.add(File("src/main/resources/brand/wasl-app-icon.png"))
        candidates.add(File("app/src/main/resources/brand/wasl-app-icon.png"))
        candidates.add(File("packaging/appResources/common/brand/wasl-app-icon.png"))
        candidates.add(File("C:\\xampp\\htdocs\\WASL Browser\\desktop\\app\\src\\main\\resources\\brand\\wasl-app-icon.png"))
        candidates.add(File("C:\\xampp\\htdocs\\WASL Browser\\desktop\\app\\packaging\\appResources\\common\\brand\\wasl-app-icon.png"))
        return candidates.firstOrNull {
            it.isFile && it.extension.equals("png", ignoreCase = true) && it.length() > 1024
        }
    }

    /**
     * Located like the other tools. Null makes ensureAumidShortcut a no-op.
     */
    private fun resolveAumidScript(): File? {
        val packaged = NativeMessagingInstaller.findPackagedAppExe()?.parentFile
        return listOfNotNull(
            File("tools/create-wasl-aumid-lnk.ps1"),
            File("../tools/create-wasl-aumid-lnk.ps1"),
            File(System.getProperty("user.dir"), "tools/create-wasl-aumid-lnk.ps1"),
            File(System.getProperty("user.dir"), "../tools/create-wasl-aumid-lnk.ps1"),
            packaged?.let { File(it, "tools/create-wasl-aumid-lnk.ps1") },
        ).firstOrNull { it.isFile }
    }
}
