package online.galnonex.shared.data

import com.sun.jna.platform.win32.Crypt32Util
import java.util.concurrent.atomic.AtomicReference

/**
 * Public at-rest [SecretProtector].
 * On Windows it delegates to [WindowsDpapiProtector] (CryptProtectData under the current user).
 * On any protection failure or non-Windows host it downgrades to [SecretProtector.NONE].
 */
object DpapiReadyProtector : SecretProtector {

    private val resolved = AtomicReference<SecretProtector?>(null)

    /** Human-readable activation status. */
    val STATUS: String
        get() = when (delegate()) {
            is WindowsDpapiProtector -> "windows-dpapi (CryptProtectData)"
            else -> "identity — non-Windows or DPAPI unavailable"
        }

    val isDpapiActive: Boolean
        get() = delegate() is WindowsDpapiProtector

    override fun protect(plaintext: ByteArray): ByteArray = delegate().protect(plaintext)

    override fun unprotect(ciphertext: ByteArray): ByteArray = delegate().unprotect(ciphertext)

    private fun delegate(): SecretProtector {
        resolved.get()?.let { return it }
        val created = createDelegate()
        // If two threads race, both may build a delegate, but only the first stored one is ever
        // returned, so all callers share a single protector.
        return if (resolved.compareAndSet(null, created)) created else resolved.get()!!
    }

    private fun createDelegate(): SecretProtector {
        if (!isWindowsOs()) return SecretProtector.NONE
        return try {
            // A full protect/unprotect round trip on one byte checks DPAPI once here. Any
            // Throwable, including JNA linkage errors, falls back to NONE instead of failing every
            // later call.
            val probe = byteArrayOf(1)
            Crypt32Util.cryptUnprotectData(Crypt32Util.cryptProtectData(probe))
            WindowsDpapiProtector()
        } catch (_: Throwable) {
            SecretProtector.NONE
        }
    }

    /**
     * A missing os.name property counts as non-Windows.
     */
    private fun isWindowsOs(): Boolean =
        System.getProperty("os.name").orEmpty().contains("windows", ignoreCase = true)

    /** Tests only: reset cached protector resolution. */
    internal fun resetForTests() {
        resolved.set(null)
    }
}
