/*
 * Carries an optional backup record and an optional note, both null by default.
 */
package online.galnonex.shared.network

data class BackupCreateData(
    val backup: BackupDto? = null,
    val note: String? = null,
)
