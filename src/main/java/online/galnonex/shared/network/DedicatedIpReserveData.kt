/*
 * Wraps a single optional reservation, which stays null when the response leaves it out.
 */
package online.galnonex.shared.network

data class DedicatedIpReserveData(
    val reservation: DedicatedIpReservationDto? = null
)
