package online.galnonex.shared.data

import com.sun.jna.platform.win32.Crypt32Util

/**
 * DPAPI-at-rest protector: wraps and validates credential blobs via
 * [Crypt32Util]. The WASL magic prefix lets older plaintext credential files
 * load once, after which writes seal immediately.
 *
 * The protection scope is the current Windows user (enforced by DPAPI itself).
 */
class WindowsDpapiProtector : SecretProtector {
    override fun protect(plaintext: ByteArray): ByteArray {
        val blob = Crypt32Util.cryptProtectData(plaintext)
        // Layout is MAGIC (14 ASCII bytes) followed by the DPAPI blob. For example, a 200-byte
        // blob gives 214 bytes.
        val out = ByteArray(MAGIC.size + blob.size)
        System.arraycopy(MAGIC, 0, out, 0, MAGIC.size)
        System.arraycopy(blob, 0, out, MAGIC.size, blob.size)
        return out
    }

    override fun unprotect(ciphertext: ByteArray): ByteArray {
        // Input without the prefix is taken as legacy plaintext and returned unchanged, so older
        // files still load.
        if (!hasMagic(ciphertext)) return ciphertext
        val blob = ciphertext.copyOfRange(MAGIC.size, ciphertext.size)
        return try {
            Crypt32Util.cryptUnprotectData(blob)
        } catch (e: Exception) {
            // Rethrown without the underlying DPAPI error as message or cause.
            throw IllegalStateException("DPAPI unprotect failed")
        }
    }

    companion object {
        val MAGIC: ByteArray = "WASL-DPAPI-v1\n".toByteArray(Charsets.US_ASCII)

        fun hasMagic(bytes: ByteArray): Boolean {
            // Input shorter than the prefix cannot carry it.
            if (bytes.size < MAGIC.size) return false
            for (i in MAGIC.indices) if (bytes[i] != MAGIC[i]) return false
            return true
        }
    }
}
