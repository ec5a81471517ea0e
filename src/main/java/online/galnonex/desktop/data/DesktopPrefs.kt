/*
 * Keeps desktop state in a WASL Browser folder under APPDATA, or under a Roaming path in the
 * user's home when APPDATA is unset. Plain settings live in desktop.properties, and account data
 * lives in a FileCredentialStore. Every read reloads that file from disk, and every write rewrites
 * the whole file, so nothing is cached between calls. The first access to credentials moves old
 * tokens out of the settings file before the store is built.
 */
package online.galnonex.desktop.data

import online.galnonex.shared.data.CredentialStore
import online.galnonex.shared.data.DpapiReadyProtector
import online.galnonex.shared.data.FileCredentialStore
import java.io.File
import java.util.Properties

object DesktopPrefs {
    /**
     * Resolved once per process, and mkdirs creates the folder tree on that first use.
     */
    private val root: File by lazy {
        val appData = System.getenv("APPDATA")
            ?: (System.getProperty("user.home") + File.separator + "AppData" + File.separator + "Roaming")
        File(appData, "WASL Browser").apply { mkdirs() }
    }

    /**
     * The getter calls mkdirs on each access, so callers can rely on the directory existing.
     */
    val profilesDir: File
        get() = File(root, "profiles").apply { mkdirs() }

    val stateDir: File
        get() = File(root, "state").apply { mkdirs() }

    private val prefsFile: File
        get() = File(stateDir, "desktop.properties")

    val credentials: CredentialStore by lazy {
        // Running inside the lazy initializer means the migration happens on the first access to
        // credentials, before the store object exists.
        migrateLegacyAuthIfNeeded()
        FileCredentialStore(stateDir, DpapiReadyProtector)
    }

    /** Migrate tokens from pre-credential-store desktop.properties once. */
    private fun migrateLegacyAuthIfNeeded() {
        val credFile = File(stateDir, "wasl_credentials.properties")
        // Skips when the credentials file already exists or there is no old settings file, so
        // later launches do nothing.
        if (credFile.isFile || !prefsFile.isFile) return
        val p = Properties()
        prefsFile.inputStream().use { p.load(it) }
        val access = p.getProperty("access_token")?.takeIf { it.isNotBlank() }
        val refresh = p.getProperty("refresh_token")?.takeIf { it.isNotBlank() }
        val email = p.getProperty("email")?.takeIf { it.isNotBlank() }
        val uuid = p.getProperty("device_uuid")?.takeIf { it.isNotBlank() }
        // With none of the four keys present, neither file is written.
        if (access == null && refresh == null && uuid == null && email == null) return
        val seed = Properties()
        uuid?.let { seed.setProperty("device_uuid", it) }
        access?.let { seed.setProperty("access_token", it) }
        refresh?.let { seed.setProperty("refresh_token", it) }
        // The same email is seeded under both account_email and pending_email.
        email?.let {
            seed.setProperty("account_email", it)
            seed.setProperty("pending_email", it)
        }
        credFile.outputStream().use { seed.store(it, "WASL desktop credentials (migrated)") }
        // device_uuid is copied but stays in the settings file; only the two tokens and the email
        // are removed before the rewrite.
        p.remove("access_token")
        p.remove("refresh_token")
        p.remove("email")
        prefsFile.outputStream().use { p.store(it, "WASL Desktop") }
    }

    private fun load(): Properties {
        val p = Properties()
        if (prefsFile.isFile) prefsFile.inputStream().use { p.load(it) }
        return p
    }

    private fun save(p: Properties) {
        prefsFile.outputStream().use { p.store(it, "WASL Desktop") }
    }

    fun deviceUuid(): String = credentials.deviceUuid()

    fun accessToken(): String? = credentials.accessToken()

    fun email(): String? = credentials.accountEmail()

    /**
     * A missing or non-numeric entry reads as 0.
     */
    fun generation(workspaceId: Long): Long =
        load().getProperty("gen_$workspaceId")?.toLongOrNull() ?: 0L

    fun saveGeneration(workspaceId: Long, generation: Long) {
        // The whole file is reloaded first, so other keys survive the save.
        val p = load()
        p.setProperty("gen_$workspaceId", generation.toString())
        save(p)
    }

    private const val KEY_LAST_LAUNCHED = "last_launched_workspace_id"

    /**
     * Zero, negative or unparsable ids all come back as null.
     */
    fun lastLaunchedWorkspaceId(): Long? =
        load().getProperty(KEY_LAST_LAUNCHED)?.toLongOrNull()?.takeIf { it > 0L }

    fun saveLastLaunchedWorkspaceId(workspaceId: Long) {
        val p = load()
        p.setProperty(KEY_LAST_LAUNCHED, workspaceId.toString())
        save(p)
    }
}
