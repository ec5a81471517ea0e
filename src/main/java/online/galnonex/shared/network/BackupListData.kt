/*
 * Holds a backup list and an optional note, both null when absent from the payload.
 */
package online.galnonex.shared.network

data class BackupListData(
    val backups: List<BackupDto>? = null,
    val note: String? = null,
)
