/*
 * The property is read once, when the provider is constructed, so it must be set before then. Each
 * get returns a new SignService on that base URL.
 */
package sign

/**
 * Hands out the sign service. The cert server's base URL is the setting `cert.server.url`
 * (a system property); without it every request fails.
 */
class SignServiceProvider(private val baseUrl: String = System.getProperty("cert.server.url", "")) {
    fun get() = SignService(baseUrl)
}
