/*
 * Holds one bank account's details as parsed by Gson: @SerializedName maps snake_case keys such as
 * account_number onto camelCase properties, and every field is nullable with a null default, so
 * missing keys stay null.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class BankAccountDto(
    val id: Long? = null,
    @SerializedName("bank_name") val bankName: String? = null,
    @SerializedName("account_name") val accountName: String? = null,
    @SerializedName("account_number") val accountNumber: String? = null,
    @SerializedName("country_code") val countryCode: String? = null,
    @SerializedName("currency_code") val currencyCode: String? = null,
    val iban: String? = null,
    val swift: String? = null,
    @SerializedName("reference_instructions") val referenceInstructions: String? = null,
)
