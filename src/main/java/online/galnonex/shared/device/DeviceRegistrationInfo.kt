package online.galnonex.shared.device

/**
 * Информация об устройстве для регистрации. На Windows её отдаёт [WindowsDeviceInfoProvider].
 */
data class DeviceRegistrationInfo(
    val deviceUuid: String,
    val deviceName: String,
    val osVersion: String,
    val appVersion: String,
    val model: String? = null,
)
