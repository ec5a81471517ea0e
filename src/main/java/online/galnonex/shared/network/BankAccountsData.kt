/*
 * Wraps the bank account list under the bank_accounts JSON key; the property itself keeps the
 * snake_case name.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class BankAccountsData(
    @SerializedName("bank_accounts") val bank_accounts: List<BankAccountDto>? = null,
)
