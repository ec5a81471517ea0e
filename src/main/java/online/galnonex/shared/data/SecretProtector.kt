package online.galnonex.shared.data

/**
 * At-rest protection for credential/token storage, simple enough to wrap a
 * platform-native secret store such as Windows DPAPI.
 */
interface SecretProtector {
    /**
     * unprotect(protect(x)) must yield the same bytes as x.
     */
    fun protect(plaintext: ByteArray): ByteArray
    fun unprotect(ciphertext: ByteArray): ByteArray

    companion object {
        /** No-op protector; passes bytes through unchanged. */
        val NONE: SecretProtector = object : SecretProtector {
            // Returns the same array instance, not a copy.
            override fun protect(plaintext: ByteArray) = plaintext
            override fun unprotect(ciphertext: ByteArray) = ciphertext
        }
    }
}
