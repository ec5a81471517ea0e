/*
 * Holds compile-time constants for the app's version, product name and web addresses; every
 * address except WEBSITE is built from WEBSITE by string templating.
 */
package online.galnonex.desktop

object AppInfo {
    const val VERSION = "0.4.109"
    const val VERSION_CODE = 135

    const val PRODUCT = "WASL Browser"

    const val WEBSITE = "https://browser-vendor.example"
    const val DOWNLOADS_URL = "$WEBSITE/downloads"
    const val WINDOWS_INSTALLER_URL = "$WEBSITE/downloads/wasl-desktop-windows-x64.exe"
    const val ACCOUNT_URL = "$WEBSITE/dashboard/"
    const val BILLING_URL = "$WEBSITE/pricing"
    const val PRIVACY_URL = "$WEBSITE/legal/privacy"
    const val TERMS_URL = "$WEBSITE/legal/terms"
    const val VERSION_JSON_URL = "$WEBSITE/desktop-version.json"
}
