/*
 * Builds the Windows device record from a caller-supplied UUID and app version, plus a device name
 * from COMPUTERNAME, then user.name, then a fixed label; that name is also used as the model.
 */
package online.galnonex.shared.device

/**
 * Windows-провайдер device info. UUID устройства передаётся снаружи.
 */
class WindowsDeviceInfoProvider(
    private val deviceUuid: String,
    private val appVersion: String,
    private val deviceName: String = System.getenv("COMPUTERNAME")
        ?: System.getProperty("user.name")
        ?: "WASL Desktop",
) : DeviceInfoProvider {
    override fun current(): DeviceRegistrationInfo = DeviceRegistrationInfo(
        deviceUuid = deviceUuid,
        deviceName = deviceName,
        osVersion = buildString {
            append(System.getProperty("os.name") ?: "Windows")
            // The version is appended only when non-blank, so os.name "Windows 10" with os.version
            // "10.0" gives "Windows 10 10.0".
            val ver = System.getProperty("os.version").orEmpty()
            if (ver.isNotBlank()) append(" $ver")
        }.trim(),
        appVersion = appVersion,
        model = deviceName,
    )
}
