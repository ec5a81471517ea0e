package online.galnonex.desktop.data

/**
 * Decides the locale a workspace's browser presents, so it matches the network it leaves from.
 */
object DesktopProxyLocale {
    /**
     * Empty values mean unknown; the native host sends a locale only for a two-letter country.
     */
    data class Alignment(
        val country: String,
        val language: String,
        val acceptLanguage: String,
        val timezone: String,
    )

    private val GOOGLE_HOST = Regex("""^(www\.)?google\.[a-z.]+$""")

    /**
     * With a proxy required, the dedicated IP's country wins, then the proxy's, then the
     * workspace's own; otherwise the workspace's country. Fingerprint language and timezone win
     * over the workspace's.
     */
    fun forWorkspace(
        byoProxyRequired: Boolean,
        country: String?,
        proxyCountry: String?,
        dedicatedIpCountry: String?,
        language: String?,
        fpLanguage: String?,
        timezone: String?,
        fpTimezone: String?,
    ): Alignment {
        val countries = if (byoProxyRequired) listOf(dedicatedIpCountry, proxyCountry, country) else listOf(country)
        val lang = firstNonBlank(fpLanguage, language).replace('_', '-')
        return Alignment(
            country = firstNonBlank(*countries.toTypedArray()).uppercase(),
            language = lang,
            acceptLanguage = acceptLanguageFor(lang),
            timezone = firstNonBlank(fpTimezone, timezone),
        )
    }

    /** "en-GB" gives "en-GB,en;q=0.9"; a bare "de" gives "de"; blank gives "". */
    fun acceptLanguageFor(language: String): String {
        val base = language.substringBefore('-')
        return if (base.isEmpty() || base == language) language else "$language,$base;q=0.9"
    }

    /**
     * A Google start page gets hl (language) and gl (country) replaced by the alignment's; any
     * other URL, and a blank one, is returned unchanged.
     */
    fun alignStartUrl(url: String?, alignment: Alignment): String? {
        if (url.isNullOrBlank()) return url
        val host = url.substringAfter("://", "").substringBefore('/').substringBefore('?').lowercase()
        if (!GOOGLE_HOST.matches(host)) return url
        val fragment = url.substringAfter('#', "").let { if (it.isEmpty()) "" else "#$it" }
        val beforeFragment = url.substringBefore('#')
        val params = beforeFragment.substringAfter('?', "").split('&')
            .filter { it.isNotBlank() && !it.startsWith("hl=") && !it.startsWith("gl=") }
            .toMutableList()
        if (alignment.language.isNotBlank()) params.add("hl=${alignment.language}")
        if (alignment.country.isNotBlank()) params.add("gl=${alignment.country}")
        val base = beforeFragment.substringBefore('?')
        return if (params.isEmpty()) base + fragment else base + "?" + params.joinToString("&") + fragment
    }

    private fun firstNonBlank(vararg values: String?): String =
        values.firstOrNull { !it.isNullOrBlank() }?.trim().orEmpty()
}
