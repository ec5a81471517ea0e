/*
 * Prepares a workspace's browser profile directory and writes that workspace's bridge JSON file.
 * prepare installs native messaging into the profile and rewrites user.js with an accept-language
 * pref and two timeout prefs. It then seeds the profile and copies a bundled extension into it
 * when one is found. writeBridge gathers proxy, locale, start URL, cached quick bookmarks and
 * pending cookies into a JSON file located by WorkspacePaths. Both calls locate their files only
 * through WorkspacePaths and the workspace id.
 */
package online.galnonex.desktop.engine

import java.io.File
import online.galnonex.desktop.data.DesktopPageWatch
import online.galnonex.desktop.data.DesktopProxyLocale
import org.json.JSONObject

/**
 * Readies a workspace profile before the engine starts, and writes the bridge file that the
 * native host hands to the extension.
 */
object ProfilePreparer {
    /**
     * Used twice: to find the bundled copy beside the resources, and as the file's name under the
     * profile's extensions directory.
     */
    const val EXTENSION_FILE = "wasl-gecko-proxy@galnonex.online.xpi"

    fun prepare(workspaceId: Long, hostCommand: List<String>, locale: DesktopProxyLocale.Alignment?): File {
        val profile = WorkspacePaths.profileDir(workspaceId)
        NativeMessagingInstaller.install(profile, hostCommand)
        // user.js is rewritten first, because seedProfile appends its import pref to it.
        File(profile, "user.js").writeText(
            buildString {
                // The accept-language pref is written only when an alignment is given and its
                // value is non-blank, so a null locale leaves the browser's own default. The value
                // is wrapped in quotes here because pref inserts it raw.
                locale?.acceptLanguage?.takeIf { it.isNotBlank() }?.let { appendLine(pref("intl.accept_languages", "\"$it\"")) }
                // The two timeouts are numbers, so they are written unquoted; for example, a value
                // of 30 gives user_pref("network.http.connection-timeout", 30);.
                appendLine(pref("network.http.connection-timeout", DesktopPageWatch.FIREFOX_CONNECTION_TIMEOUT_SEC.toString()))
                appendLine(pref("network.http.response.timeout", DesktopPageWatch.FIREFOX_RESPONSE_TIMEOUT_SEC.toString()))
            },
            Charsets.UTF_8,
        )
        QuickBookmarkToolbar.seedProfile(profile)
        // When no bundled file is found this does nothing, and any extension copied on an earlier
        // run stays in place; when one is found, the profile's copy is replaced each time.
        bundledExtension()?.copyTo(File(profile, "extensions/$EXTENSION_FILE"), overwrite = true)
        return profile
    }

    fun writeBridge(
        workspaceId: Long,
        proxy: ProxyBind?,
        directBrowserProxy: Boolean,
        startUrl: String?,
        cookiesPayloadJson: String?,
        context: DesktopProxyLocale.Alignment,
    ) {
        // A null proxy becomes an empty host, port 0, type http and empty credentials, so every
        // key is still present in the file; a blank label falls back to "wasl".
        val bridge = JSONObject()
            .put("workspaceId", workspaceId.toString())
            .put("contextId", WorkspacePaths.contextId(workspaceId))
            .put("cookieStoreId", WorkspacePaths.cookieStoreId(workspaceId))
            .put("host", proxy?.host.orEmpty())
            .put("port", proxy?.port ?: 0)
            .put("proxyType", proxy?.type ?: "http")
            .put("username", proxy?.username.orEmpty())
            .put("password", proxy?.password.orEmpty())
            .put("label", proxy?.label?.takeIf { it.isNotBlank() } ?: "wasl")
            .put("allowDirect", directBrowserProxy)
            .put("startUrl", startUrl.orEmpty())
            .put("localeCountry", context.country)
            .put("localeLanguage", context.language)
            .put("localeAccept", context.acceptLanguage)
            .put("localeTimezone", context.timezone)
            .put("quickBookmarks", QuickBookmarkToolbar.toJsonArray(QuickBookmarkToolbar.loadCache()))
            .put("pendingCookiesJson", cookiesPayloadJson.orEmpty())
        // The file is replaced whole on each call and indented by two spaces.
        WorkspacePaths.bridgeFile(workspaceId).writeText(bridge.toString(2), Charsets.UTF_8)
    }

    /**
     * The value is inserted as given, so string values must arrive already quoted, as the
     * accept-language one does.
     */
    private fun pref(name: String, value: String) = "user_pref(\"$name\", $value);"

    /** The proxy extension, where the app ships one beside its resources. */
    private fun bundledExtension(): File? = listOfNotNull(
        System.getProperty("compose.application.resources.dir")?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { File(it, "bundled/extensions/$EXTENSION_FILE") },
        File("bundled/extensions/$EXTENSION_FILE"),
    ).firstOrNull { it.isFile }
}
