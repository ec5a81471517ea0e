/*
 * Checks how DesktopProxyLocale.forWorkspace picks the presented country, language,
 * Accept-Language and timezone from the workspace, proxy, dedicated IP and fingerprint values, and
 * how alignStartUrl adds hl and gl only to Google start URLs.
 */
package online.galnonex.desktop.data

import kotlin.test.Test
import kotlin.test.assertEquals

class DesktopProxyLocaleTest {
    @Test
    fun `a required proxy presents the dedicated IP's country, then the proxy's, then the workspace's`() {
        // Here the first argument is true, so the proxy is required; the results show the chosen
        // country upper-cased.
        fun country(dip: String?, proxy: String?) =
            DesktopProxyLocale.forWorkspace(true, "us", proxy, dip, "en-US", null, "UTC", null).country
        assertEquals("NL", country("nl", "DE"))
        assertEquals("DE", country(null, "de"))
        // A blank dedicated-IP country is skipped like null, and with no proxy country the
        // workspace's "us" is used.
        assertEquals("US", country(" ", null))
        // Without a required proxy only the workspace's own country counts.
        assertEquals("US", DesktopProxyLocale.forWorkspace(false, "us", "DE", "NL", null, null, null, null).country)
    }

    @Test
    fun `fingerprint language and timezone win, and Accept-Language is built from the language`() {
        // The fingerprint's "en_GB" beats the workspace's "en-US" and comes back hyphenated;
        // Accept-Language adds the base language at q=0.9.
        val a = DesktopProxyLocale.forWorkspace(false, "GB", null, null, "en-US", "en_GB", "UTC", "Europe/London")
        assertEquals("en-GB", a.language)
        assertEquals("en-GB,en;q=0.9", a.acceptLanguage)
        assertEquals("Europe/London", a.timezone)
        val plain = DesktopProxyLocale.forWorkspace(false, "FR", null, null, "fr", null, "Europe/Paris", null)
        // A language with no region gives an Accept-Language of just that tag, with no q-weighted
        // fallback.
        assertEquals("fr", plain.acceptLanguage)
        assertEquals("Europe/Paris", plain.timezone)
    }

    @Test
    fun `only a Google start page gets the alignment's hl and gl`() {
        val a = DesktopProxyLocale.Alignment("DE", "de-DE", "de-DE,de;q=0.9", "Europe/Berlin")
        assertEquals("https://www.google.com/?hl=de-DE&gl=DE", DesktopProxyLocale.alignStartUrl("https://www.google.com/", a))
        // On a country Google domain, existing hl and gl values are replaced while the other query
        // parameters and the fragment are kept.
        assertEquals(
            "https://google.co.uk/search?q=x&hl=de-DE&gl=DE#top",
            DesktopProxyLocale.alignStartUrl("https://google.co.uk/search?q=x&hl=en&gl=GB#top", a),
        )
        assertEquals("https://www.facebook.com/", DesktopProxyLocale.alignStartUrl("https://www.facebook.com/", a))
        // A host that only ends in "google.com" is not treated as Google.
        assertEquals("https://notgoogle.com/", DesktopProxyLocale.alignStartUrl("https://notgoogle.com/", a))
    }
}
