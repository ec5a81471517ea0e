package online.galnonex.shared.device

/** Каждая платформа реализует сам. */
interface DeviceInfoProvider {
    /**
     * The Windows implementation reads system properties again on every call and caches nothing.
     */
    fun current(): DeviceRegistrationInfo
}
