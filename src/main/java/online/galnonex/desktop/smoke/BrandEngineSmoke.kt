/*
 * Runs a standalone check that the branded browser engine is in place. It brands the engine, then
 * checks that the executable name matches the expected one. PowerShell then reads brand.ftl out of
 * the engine's browser/omni.ja archive and fails if it lacks "WASL Browser" or still says "Mozilla
 * Firefox". Finally it requires the brand marker file.
 */
package online.galnonex.desktop.smoke

import java.io.File
import online.galnonex.desktop.engine.EngineBrander
import online.galnonex.desktop.engine.FirefoxLocator

/** Plain-JVM smoke: verify the branded engine. */
fun main() {
    // The marker path is built before branding runs, but it is only checked at the end, after
    // ensureBrandedEngine has had the chance to write it.
    val marker = File(EngineBrander.engineDir(), ".wasl-brand-v5")
    val engine = EngineBrander.ensureBrandedEngine()
        ?: error("No engine source to brand")
    println("engine=${engine.absolutePath}")
    require(engine.name.equals(EngineBrander.ENGINE_EXE_NAME, ignoreCase = true)) { "expected ${EngineBrander.ENGINE_EXE_NAME}, got ${engine.name}" }
    println("locator=${FirefoxLocator.find()}")

    val omni = File(engine.parentFile, "browser/omni.ja")
    require(omni.isFile) { "missing browser/omni.ja" }
    // In the raw string, ${'$'} emits a literal dollar sign for PowerShell variables, and single
    // quotes in the path are doubled to stay inside the quoted literal.
    val ps = """
        Add-Type -AssemblyName System.IO.Compression.FileSystem
        ${'$'}z = [System.IO.Compression.ZipFile]::OpenRead('${omni.absolutePath.replace("'", "''")}')
        ${'$'}e = ${'$'}z.GetEntry('localization/en-US/branding/brand.ftl')
        ${'$'}sr = New-Object System.IO.StreamReader(${'$'}e.Open())
        ${'$'}txt = ${'$'}sr.ReadToEnd(); ${'$'}sr.Close(); ${'$'}z.Dispose()
        if (${'$'}txt -notmatch 'WASL Browser') { throw 'brand.ftl missing WASL Browser' }
        if (${'$'}txt -match 'Mozilla Firefox') { throw 'brand.ftl still Mozilla Firefox' }
        Write-Output ${'$'}txt
    """.trimIndent()
    // Merging stderr into stdout puts any PowerShell throw message into out, and a throw makes the
    // exit code non-zero.
    val proc = ProcessBuilder("powershell.exe", "-NoProfile", "-Command", ps).redirectErrorStream(true).start()
    val out = proc.inputStream.bufferedReader().readText()
    val code = proc.waitFor()
    println(out.lines().take(10).joinToString("\n"))
    require(code == 0) { "brand verify failed: $out" }
    require(marker.isFile) { "missing brand marker" }
    println("BRAND_ENGINE_SMOKE_OK")
}
