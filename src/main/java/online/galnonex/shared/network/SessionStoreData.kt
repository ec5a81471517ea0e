/*
 * Holds a generation, checksum and byte count, each null when absent.
 */
package online.galnonex.shared.network

data class SessionStoreData(
    val generation: Long? = null,
    val checksum: String? = null,
    val bytes: Int? = null,
)
