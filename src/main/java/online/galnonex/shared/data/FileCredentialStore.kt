/*
 * Keeps credentials in one Properties file inside a directory, and passes the whole serialized
 * file through the SecretProtector on each read and write. Every getter reloads and unprotects the
 * file from disk. Every setter goes through save, which reloads the current contents, applies a
 * mutation, reseals the result and replaces the file through a temporary sibling. One lock guards
 * both paths, and deviceUuid holds it across its read-then-create step, so callers on this
 * instance agree on a single identifier.
 */
package online.galnonex.shared.data

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * JVM [CredentialStore] persisting to a Java [Properties] file on disk.
 *
 * Optionally routes every read/write through a [SecretProtector] so tokens
 * never hit disk in plaintext once [WindowsDpapiProtector] is wired in.
 * Reads transparently fall back to plaintext so existing sessions upgrade
 * in-place to DPAPI on their first write.
 */
class FileCredentialStore(
    private val dir: File,
    private val protector: SecretProtector = SecretProtector.NONE,
    private val fileName: String = "wasl_credentials.properties",
) : CredentialStore {

    /**
     * Reentrant because deviceUuid holds it while calling load and save, which each take it again.
     */
    private val lock = ReentrantLock()

    init {
        // The directory must exist before save writes the temporary file into it.
        dir.mkdirs()
    }

    private val file: File
        get() = File(dir, fileName)

    private fun load(): Properties = lock.withLock {
        val props = Properties()
        val f = file
        // With no file, getters return null or false, and deviceUuid mints a new identifier.
        if (!f.isFile) return props
        val plain = try {
            protector.unprotect(f.readBytes())
        } catch (_: Exception) {
            // A blob the protector cannot open reads as an empty store instead of throwing.
            return props
        }
        props.load(plain.inputStream().reader(StandardCharsets.UTF_8))
        return props
    }

    private fun save(mutate: (Properties) -> Unit): Unit = lock.withLock {
        val props = Properties()
        val f = file
        if (f.isFile) {
            try {
                // If this fails, the mutation is applied to empty properties, and the rewrite
                // drops every older key, including device_uuid.
                props.load(protector.unprotect(f.readBytes()).inputStream().reader(StandardCharsets.UTF_8))
            } catch (_: Exception) {
                // fall through with empty props; stale/unsealed file is overwritten
            }
        }
        mutate(props)
        val plain = ByteArrayOutputStream().also {
            props.store(it.writer(StandardCharsets.UTF_8), "WASL desktop credentials")
        }.toByteArray()
        // The whole file is sealed as one blob, not value by value.
        val sealed = protector.protect(plain)
        val tmp = File(dir, "$fileName.tmp")
        // Written to a sibling first, so the real file is replaced only after the full content is
        // on disk.
        tmp.writeBytes(sealed)
        try {
            Files.move(
                tmp.toPath(),
                f.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: Exception) {
            // Used when the filesystem rejects an atomic move.
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * A blank value is treated as absent.
     */
    override fun accessToken(): String? = load().getProperty(KEY_ACCESS)?.takeIf { it.isNotBlank() }

    override fun refreshToken(): String? = load().getProperty(KEY_REFRESH)?.takeIf { it.isNotBlank() }

    override fun saveTokens(access: String?, refresh: String?) = save {
        // Null or blank removes the key, so saveTokens(null, null) clears both tokens.
        if (access.isNullOrBlank()) it.remove(KEY_ACCESS) else it[KEY_ACCESS] = access
        if (refresh.isNullOrBlank()) it.remove(KEY_REFRESH) else it[KEY_REFRESH] = refresh
    }

    override fun deviceUuid(): String = lock.withLock {
        val existing = load().getProperty(KEY_DEVICE_UUID)
        // Example: the first call on an empty store saves a random UUID, and later calls return
        // that same value.
        if (!existing.isNullOrBlank()) return existing
        val fresh = UUID.randomUUID().toString()
        save { it[KEY_DEVICE_UUID] = fresh }
        return fresh
    }

    /**
     * An absent value, or anything other than "true" in any case, reads as false.
     */
    override fun pendingVerification(): Boolean =
        load().getProperty(KEY_PENDING_VERIFY)?.equals("true", ignoreCase = true) ?: false

    override fun setPendingVerification(pending: Boolean, email: String?) = save {
        it[KEY_PENDING_VERIFY] = pending.toString()
        // A null email leaves both stored emails untouched, but any non-null email, even blank,
        // overwrites them.
        if (email != null) {
            it[KEY_PENDING_EMAIL] = email
            it[KEY_ACCOUNT_EMAIL] = email
        }
    }

    /**
     * The account email is preferred, with the pending email as fallback. The file is read again
     * for the fallback.
     */
    override fun accountEmail(): String? =
        load().getProperty(KEY_ACCOUNT_EMAIL)?.takeIf { it.isNotBlank() }
            ?: load().getProperty(KEY_PENDING_EMAIL)?.takeIf { it.isNotBlank() }

    override fun accountName(): String? =
        load().getProperty(KEY_ACCOUNT_NAME)?.takeIf { it.isNotBlank() }

    override fun saveAccountProfile(email: String?, name: String?) = save {
        // A null or blank email is ignored. A null name keeps the stored name, and a blank name
        // removes it.
        if (!email.isNullOrBlank()) {
            it[KEY_ACCOUNT_EMAIL] = email
            it[KEY_PENDING_EMAIL] = email
        }
        if (name != null) {
            if (name.isBlank()) it.remove(KEY_ACCOUNT_NAME) else it[KEY_ACCOUNT_NAME] = name
        }
    }

    override fun clearSession() = save {
        // device_uuid is not listed, so the device identifier survives clearSession.
        listOf(
            KEY_ACCESS,
            KEY_REFRESH,
            KEY_PENDING_VERIFY,
            KEY_PENDING_EMAIL,
            KEY_ACCOUNT_EMAIL,
            KEY_ACCOUNT_NAME,
        ).forEach(it::remove)
    }

    companion object {
        private const val KEY_ACCESS = "access_token"
        private const val KEY_REFRESH = "refresh_token"
        private const val KEY_DEVICE_UUID = "device_uuid"
        private const val KEY_PENDING_VERIFY = "pending_verification"
        private const val KEY_PENDING_EMAIL = "pending_email"
        private const val KEY_ACCOUNT_EMAIL = "account_email"
        private const val KEY_ACCOUNT_NAME = "account_name"
    }
}
