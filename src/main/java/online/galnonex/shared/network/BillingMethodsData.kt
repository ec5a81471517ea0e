package online.galnonex.shared.network

/**
 * Methods data wrapper.
 */
data class BillingMethodsData(
    val methods: List<PaymentMethodDto>? = null
)
