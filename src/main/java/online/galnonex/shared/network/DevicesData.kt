/*
 * Wraps the device list, which stays null when the key is absent.
 */
package online.galnonex.shared.network

data class DevicesData(
    val devices: List<DeviceDto>? = null
)
