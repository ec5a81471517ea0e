/*
 * Wraps four blocking Retrofit calls that manage a per-workspace session lease: claim, download,
 * put and release. Each request reads the auth header and device id from the supplied lambdas at
 * call time, so a changed token applies on the next call. Claim returns a generation, which put
 * and release take back as an argument. Every exception and unsuccessful response is turned into
 * null, false or PutResult.OTHER rather than thrown. Error bodies are parsed as JSON only to read
 * their "code" field.
 */
package online.galnonex.shared.session

import online.galnonex.shared.network.SessionLeaseRequest
import online.galnonex.shared.network.SessionPutRequest
import online.galnonex.shared.network.SessionReleaseRequest
import online.galnonex.shared.network.SessionShowData
import online.galnonex.shared.network.WaslApi
import org.json.JSONObject
import retrofit2.Response

class WorkspaceSessionClient(
    private val api: WaslApi,
    private val authHeader: () -> String,
    private val deviceUuid: () -> String,
) {
    /**
     * When conflict is true, generation is 0 and hasBlob is false as placeholders, not server
     * values; only heldByHint carries data.
     */
    data class Claim(
        val generation: Long,
        val hasBlob: Boolean,
        val conflict: Boolean,
        val tookOver: Boolean = false,
        val heldByHint: String? = null,
    )

    fun claim(workspaceId: Long, takeOver: Boolean = false): Claim? {
        return try {
            val response = api.claimWorkspaceSession(
                authHeader(),
                workspaceId,
                SessionLeaseRequest(deviceUuid(), takeOver),
            ).execute()
            // A 409 becomes a conflict Claim only when the error code is session_lease_held. Any
            // other 409 falls through and yields null, because isSuccessful is false.
            if (response.code() == 409) {
                val error = errorJson(response)
                if (error?.optString("code") == "session_lease_held") {
                    return Claim(
                        generation = 0L,
                        hasBlob = false,
                        conflict = true,
                        heldByHint = error.optString("held_by_hint").takeIf { it.isNotBlank() },
                    )
                }
            }
            val body = response.body()
            val data = body?.data
            // An HTTP 2xx still counts as failure unless the body says success and carries data. A
            // missing generation becomes 0, and null flags become false.
            if (!response.isSuccessful || body?.success != true || data == null) {
                null
            } else {
                Claim(
                    generation = data.generation ?: 0L,
                    hasBlob = data.hasBlob == true,
                    conflict = false,
                    tookOver = data.tookOver == true,
                    heldByHint = data.heldByHint,
                )
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * [preferPrevious] = true asks the server for its previous snapshot instead of the
     * current one. null on any failure.
     */
    fun download(workspaceId: Long, preferPrevious: Boolean = false): SessionShowData? {
        return try {
            val response = api.workspaceSession(
                authHeader(),
                workspaceId,
                deviceUuid(),
                if (preferPrevious) 1 else 0,
            ).execute()
            val body = response.body()
            if (!response.isSuccessful || body?.success != true) null else body.data
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Download the current blob, and if its payload is blank or not in the current schema,
     * fall back to the server's previous snapshot. If neither is usable, the current result
     * (possibly null) is returned.
     */
    fun downloadWithFallback(workspaceId: Long): SessionShowData? {
        val current = download(workspaceId, preferPrevious = false)
        val currentPayload = current?.payload
        // The second request is made only when the current payload is null, blank, not JSON, or
        // has a different "v".
        if (!currentPayload.isNullOrBlank() && payloadLooksOk(currentPayload)) return current
        val previous = download(workspaceId, preferPrevious = true)
        val previousPayload = previous?.payload
        if (!previousPayload.isNullOrBlank() && payloadLooksOk(previousPayload)) return previous
        // When neither payload is usable, the current result comes back even if it is null or
        // blank, so callers must still check the payload.
        return current
    }

    enum class PutResult { OK, KEEP_FAILED, OTHER }

    fun put(workspaceId: Long, generation: Long, payload: String, cookiesOmitted: Boolean = false): PutResult {
        return try {
            // The hash is computed over the exact UTF-8 bytes of the payload string sent in the
            // same request.
            val response = api.putWorkspaceSession(
                authHeader(),
                workspaceId,
                SessionPutRequest(
                    deviceUuid(),
                    generation,
                    payload,
                    WorkspaceSessionPayload.sha256Hex(payload),
                    cookiesOmitted,
                ),
            ).execute()
            when {
                // Success is checked first, and only failed responses are examined for an error
                // code. Thrown exceptions and unknown codes both map to OTHER.
                response.isSuccessful && response.body()?.success == true -> PutResult.OK
                errorCode(response) == "cookies_keep_failed" -> PutResult.KEEP_FAILED
                else -> PutResult.OTHER
            }
        } catch (_: Exception) {
            PutResult.OTHER
        }
    }

    fun release(workspaceId: Long, generation: Long): Boolean {
        return try {
            val response = api.releaseWorkspaceSession(
                authHeader(),
                workspaceId,
                SessionReleaseRequest(deviceUuid(), generation),
            ).execute()
            response.isSuccessful && response.body()?.success == true
        } catch (_: Exception) {
            false
        }
    }

    /** A payload is "ok" if it parses as JSON of the current schema version. */
    private fun payloadLooksOk(payload: String): Boolean {
        return try {
            // A missing "v" defaults to the current version. For example, "{}" passes, while
            // {"v":2} fails.
            val v = JSONObject(payload).optInt("v", WorkspaceSessionPayload.SCHEMA_VERSION)
            v == WorkspaceSessionPayload.SCHEMA_VERSION
        } catch (_: Exception) {
            false
        }
    }

    private fun errorCode(response: Response<*>): String {
        // A missing body or code becomes "", which matches no known code.
        return errorJson(response)?.optString("code").orEmpty()
    }

    private fun errorJson(response: Response<*>): JSONObject? {
        val raw = try {
            // The error body stream can be read only once, so it must be parsed a single time per
            // response. Each caller here makes just one errorJson call.
            response.errorBody()?.string()
        } catch (_: Exception) {
            null
        } ?: return null
        return try {
            JSONObject(raw)
        } catch (_: Exception) {
            null
        }
    }
}
