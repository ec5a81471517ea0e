/*
 * Runs one MockWebServer for the whole test run and sends each request to a handler picked by
 * method and path under the API base, recording every request with its body. The server starts
 * lazily, and that first start also sets the API base URL property, so it must run before anything
 * builds an API client. For that reason route touches the server before swapping handlers. The
 * helpers build success and failure envelopes, JWT-shaped tokens carrying a real expiry, and auth
 * payloads, and signIn uses them to log the repository in.
 */
package online.galnonex.desktop

import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import online.galnonex.desktop.data.SessionRepository
import online.galnonex.shared.network.ApiClient
import org.json.JSONObject

/**
 * One HTTP test server for the whole test run: the app's API setting points at it before the
 * first call, since SessionRepository keeps the API it was built with. Each test sets its routes.
 */
object TestApi {
    /**
     * The whole table is replaced by route; each handler gets the request and its body, which has
     * already been read.
     */
    private var routes: Map<String, (RecordedRequest, String) -> MockResponse> = emptyMap()
    /**
     * A copy-on-write list, because dispatch adds to it on the server's thread while tests read it
     * on their own.
     */
    val requests = CopyOnWriteArrayList<Pair<RecordedRequest, String>>()

    val server: MockWebServer by lazy {
        MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // Reading the body uses it up, so it is read once here and that string goes to
                    // both the handler and the request log.
                    val body = request.body.readUtf8()
                    requests.add(request to body)
                    // A POST to /api/v1/auth/login gives the key "POST v1/auth/login"; a path
                    // outside /api/ keeps its slash, as in "GET /desktop-version.json".
                    val key = "${request.method} ${request.requestUrl!!.encodedPath.removePrefix("/api/")}"
                    // A request with no handler gets a 404 failure envelope whose error names the
                    // missing key.
                    return routes[key]?.invoke(request, body) ?: fail(404, "no route $key")
                }
            }
            start()
            System.setProperty(ApiClient.BASE_URL_PROPERTY, url("/api/").toString())
        }
    }

    /** Replaces the routes, keyed "METHOD path" with the path under the API base. */
    fun route(vararg pairs: Pair<String, (RecordedRequest, String) -> MockResponse>) {
        // Evaluating the lazy server here sets the base URL property before the caller's first API
        // call.
        server
        // The log is cleared with each route change, so bodiesOf only sees requests made under the
        // current routes.
        requests.clear()
        routes = pairs.toMap()
    }

    /**
     * Builds the key the same way dispatch does; a blank body becomes an empty object so GET
     * requests still parse.
     */
    fun bodiesOf(key: String): List<JSONObject> = requests
        .filter { (r, _) -> "${r.method} ${r.requestUrl!!.encodedPath.removePrefix("/api/")}" == key }
        .map { (_, b) -> if (b.isBlank()) JSONObject() else JSONObject(b) }

    fun ok(data: Any?, message: String? = null): MockResponse = MockResponse()
        .setHeader("Content-Type", "application/json")
        .setBody(JSONObject().put("success", true).put("message", message).put("data", data ?: JSONObject.NULL).toString())

    fun fail(code: Int, error: String, extra: JSONObject = JSONObject()): MockResponse = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(extra.put("success", false).put("error", error).toString())

    /**
     * Each part is base64url-encoded without padding: a fixed header, a payload whose exp is now
     * in seconds plus expiresInSeconds, and a literal third part that is not a real signature.
     */
    fun jwt(subject: String, expiresInSeconds: Long = 3600): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val payload = JSONObject().put("sub", subject).put("exp", System.currentTimeMillis() / 1000 + expiresInSeconds)
        return listOf("""{"alg":"HS256","typ":"JWT"}""", payload.toString(), "sig")
            .joinToString(".") { enc.encodeToString(it.toByteArray()) }
    }

    /**
     * Setting pending changes both the user's status and requires_verification, so the two always
     * agree.
     */
    fun authData(access: String = jwt("1"), refresh: String = "refresh-1", pending: Boolean = false): JSONObject =
        JSONObject()
            .put("user", JSONObject().put("email", "user@example.test").put("name", "Test User")
                .put("status", if (pending) "pending_verification" else "active"))
            .put("tokens", JSONObject().put("access_token", access).put("refresh_token", refresh))
            .put("requires_verification", pending)

    /** Signs in through the repository with the given access token; the routes are replaced. */
    fun signIn(access: String = jwt("1"), refresh: String = "refresh-1") {
        // This replaces any routes set earlier, so tests call signIn before adding the routes they
        // need.
        route("POST v1/auth/login" to { _, _ -> ok(authData(access, refresh)) })
        check(SessionRepository.login("user@example.test", "pass-1").ok)
    }
}
