/*
 * Turns a set of endpoints under one base URL into blocking calls that return typed results, with
 * names, passwords and device identity sent as form fields. Transport goes through postForm or
 * get, which yield a status code and a body, or (0, null) when anything throws. Each endpoint
 * method sends its fields, passes the body through parseObj and maps JSON keys with defaults into
 * a data class. When the body is not a JSON object, and for some calls also when the status is not
 * 2xx, it returns a fixed fallback instead. deviceId keeps one random id in shared preferences, so
 * check, the trial calls and the support calls all report the same device. Every call does network
 * I/O on the calling thread, so it must not run on the Android main thread.
 */
package io.github.calrotor.devicemask

import android.content.Context
import android.os.Build
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONObject

/** Talks to the membership panel's HTTP API. */
object PremiumApi {
    /**
     * Paths passed to postForm and get begin with "/" and are appended directly, so this value
     * must not end with a slash.
     */
    const val BASE_URL = "https://membership.example"
    /** The system property membership.base_url, when set, replaces BASE_URL for every request. */
    private val baseUrl get() = System.getProperty("membership.base_url") ?: BASE_URL
    /**
     * Sent as app_version by check and redeem; appStatus takes its version as a parameter instead.
     */
    const val APP_VERSION = "1.0.41"
    /**
     * Applied to both the connect and the read timeout, so a stalled server can hold a call for
     * longer than this value in total.
     */
    private const val TIMEOUT_MS = 12_000

    /**
     * In the fallback built when no JSON object comes back, premium and every flag are false,
     * while httpCode keeps the real status, or 0 when the request threw.
     */
    data class CheckResult(
            val httpCode: Int,
            val premium: Boolean,
            val validUntil: String?,
            val validUntilTs: Long?,
            val message: String,
            val deviceBlocked: Boolean,
            val deviceMismatch: Boolean,
            val accountBlocked: Boolean,
            val accountSuspended: Boolean,
            val updateRequired: Boolean,
    )

    /**
     * durationDays is 0 and error is null when the server omits them or sends blanks.
     */
    data class RedeemResult(
            val ok: Boolean,
            val validUntil: String?,
            val validUntilTs: Long?,
            val durationDays: Int,
            val error: String?,
            val message: String,
    )

    data class TrialResult(
            val ok: Boolean,
            val username: String?,
            val password: String?,
            val validUntil: String?,
            val validUntilTs: Long?,
            val trialHours: Int,
            val error: String?,
            val message: String,
    )

    /**
     * Any exception (bad URL, timeout, I/O error) collapses to (0, null), so a status of 0 is the
     * only sign that no response arrived at all.
     */
    fun postForm(path: String, params: Map<String, String>): Pair<Int, String?> {
        return runCatching {
            val conn = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
            // Keys and values are URL-encoded and joined in map iteration order, e.g. {"a b" to
            // "x&y"} becomes "a+b=x%26y".
            val body = params.entries.joinToString("&") { (k, v) ->
                URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
            }
            // The body must be written, and the writer closed to flush it, before responseCode is
            // read, because reading the code sends the request.
            OutputStreamWriter(conn.outputStream, "UTF-8").use { it.write(body) }
            val code = conn.responseCode
            // For non-2xx replies the error stream is read so that JSON error messages still reach
            // callers; if that stream is null the text stays empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.let { BufferedReader(InputStreamReader(it, "UTF-8")).use { r -> r.readText() } }.orEmpty()
            conn.disconnect()
            // A blank body becomes null, which parseObj then treats as no object.
            code to text.takeIf { it.isNotBlank() }
        }.getOrElse { 0 to null }
    }

    /**
     * Same flow as postForm, but the parameters go in the query string, and an empty map adds no
     * "?" at all.
     */
    fun get(path: String, params: Map<String, String> = emptyMap()): Pair<Int, String?> {
        return runCatching {
            val query = if (params.isEmpty()) "" else "?" + params.entries.joinToString("&") { (k, v) ->
                URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
            }
            val conn = (URL("$baseUrl$path$query").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.let { BufferedReader(InputStreamReader(it, "UTF-8")).use { r -> r.readText() } }.orEmpty()
            conn.disconnect()
            code to text.takeIf { it.isNotBlank() }
        }.getOrElse { 0 to null }
    }

    /**
     * Returns null for null or blank text, and also for any text that is not a JSON object (an
     * array, HTML), because the constructor throws there; callers read null as an unreachable
     * server.
     */
    private fun parseObj(text: String?): JSONObject? = runCatching {
        if (text.isNullOrBlank()) null else JSONObject(text)
    }.getOrNull()

    /** Read a nullable string; returns null for JSON null, missing keys or blank values. */
    private fun JSONObject.optDate(key: String): String? {
        // Without this check a JSON null would come back from optString as the text "null".
        if (isNull(key)) return null
        return optString(key, "").takeIf { it.isNotBlank() }
    }

    /** Read a nullable timestamp; returns null for JSON null, missing keys or non-positive values. */
    private fun JSONObject.optTs(key: String): Long? {
        if (isNull(key)) return null
        // optLong also coerces numeric strings; text that is not a number gives 0, so it ends as
        // null just like 0 or -5.
        return optLong(key, 0L).takeIf { it > 0 }
    }

    /**
     * Returns the stored id if it is non-blank; otherwise it makes a new UUID and stores it under
     * "device_id".
     */
    fun deviceId(context: Context): String {
        val prefs = context.getSharedPreferences("suresim_account", Context.MODE_PRIVATE)
        prefs.getString("device_id", null)?.takeIf { it.isNotBlank() }?.let { return it }
        val fresh = UUID.randomUUID().toString()
        // commit writes synchronously and its result is ignored; if the write fails, the next call
        // generates a different id.
        runCatching { prefs.edit().putString("device_id", fresh).commit() }
        return fresh
    }

    /**
     * Joins maker and model and trims the result, so "Google" with an empty model gives "Google",
     * and two blanks give the fallback label.
     */
    fun deviceLabel(): String {
        val maker = runCatching { Build.MANUFACTURER ?: "" }.getOrDefault("")
        val model = runCatching { Build.MODEL ?: "" }.getOrDefault("")
        return "$maker $model".trim().ifBlank { "Android device" }
    }

    /**
     * The status is not checked here, so a non-2xx reply with a JSON body is still parsed into a
     * result; callers can tell the cases apart by httpCode.
     */
    fun check(username: String, password: String, deviceId: String, deviceLabel: String): CheckResult {
        val (http, text) = postForm(
                "/api/check.php",
                mapOf(
                        "username" to username,
                        "password" to password,
                        "device_id" to deviceId,
                        "device_label" to deviceLabel,
                        "app_version" to APP_VERSION,
                ),
        )
        val o = parseObj(text)
        if (o == null) {
            return CheckResult(http, false, null, null,
                    "Could not reach membership.example. Check your connection and try again.",
                    false, false, false, false, false,
            )
        }
        return CheckResult(
                httpCode = http,
                premium = o.optBoolean("premium", false),
                validUntil = o.optDate("valid_until"),
                validUntilTs = o.optTs("valid_until_ts"),
                message = o.optString("message", ""),
                deviceBlocked = o.optBoolean("device_blocked", false),
                deviceMismatch = o.optBoolean("device_mismatch", false),
                accountBlocked = o.optBoolean("account_blocked", false),
                accountSuspended = o.optBoolean("account_suspended", false),
                updateRequired = o.optBoolean("update_required", false),
        )
    }

    /**
     * The status code is discarded, so success is decided only by the "ok" key in the body.
     */
    fun redeem(username: String, password: String, code: String): RedeemResult {
        val (_, text) = postForm(
                "/api/redeem.php",
                mapOf("username" to username, "password" to password, "code" to code, "app_version" to APP_VERSION),
        )
        val o = parseObj(text)
        if (o == null) {
            // "server_error" is the error code for the no-JSON case, and trialStart and
            // trialStatus use it the same way.
            return RedeemResult(false, null, null, 0, "server_error",
                    "Could not reach membership.example. Check your connection and try again.")
        }
        return RedeemResult(
                ok = o.optBoolean("ok", false),
                validUntil = o.optDate("valid_until"),
                validUntilTs = o.optTs("valid_until_ts"),
                durationDays = o.optInt("duration_days", 0),
                error = o.optString("error", "").takeIf { it.isNotBlank() },
                message = o.optString("message", ""),
        )
    }

    /**
     * Identifies the caller only by device. username and password in the result are null when the
     * server sends them missing or blank.
     */
    fun trialStart(deviceId: String, deviceLabel: String): TrialResult {
        val (_, text) = postForm(
                "/api/trial_start.php",
                mapOf("device_id" to deviceId, "device_label" to deviceLabel),
        )
        val o = parseObj(text)
        if (o == null) {
            return TrialResult(false, null, null, null, null, 0, "server_error",
                    "Could not reach membership.example. Check your connection and try again.")
        }
        return TrialResult(
                ok = o.optBoolean("ok", false),
                username = o.optString("username", "").takeIf { it.isNotBlank() },
                password = o.optString("password", "").takeIf { it.isNotBlank() },
                validUntil = o.optDate("valid_until"),
                validUntilTs = o.optTs("valid_until_ts"),
                trialHours = o.optInt("trial_hours", 0),
                error = o.optString("error", "").takeIf { it.isNotBlank() },
                message = o.optString("message", ""),
        )
    }

    data class TrialStatusResult(
            val ok: Boolean,
            val trialClaimed: Boolean,
            val trialActive: Boolean,
            val username: String?,
            val validUntil: String?,
            val validUntilTs: Long?,
            val error: String?,
            val message: String,
    )

    fun trialStatus(deviceId: String, deviceLabel: String): TrialStatusResult {
        val (http, text) = postForm(
                "/api/trial_status.php",
                mapOf("device_id" to deviceId, "device_label" to deviceLabel),
        )
        val o = parseObj(text)
        // Unlike check, a non-2xx status counts as failure here even when the body is valid JSON.
        if (o == null || http !in 200..299) {
            return TrialStatusResult(false, false, false, null, null, null, "server_error",
                    "Could not reach membership.example. Check your connection and try again.")
        }
        return TrialStatusResult(
                ok = o.optBoolean("ok", false),
                trialClaimed = o.optBoolean("trial_claimed", false),
                trialActive = o.optBoolean("trial_active", false),
                username = o.optString("username", "").takeIf { it.isNotBlank() },
                validUntil = o.optDate("valid_until"),
                validUntilTs = o.optTs("valid_until_ts"),
                error = o.optString("error", "").takeIf { it.isNotBlank() },
                message = o.optString("message", ""),
        )
    }

    /**
     * When the server cannot be reached or parsed, reachable is false and every other field is
     * false or empty.
     */
    data class AppStatus(
            val reachable: Boolean,
            val maintenance: Boolean,
            val maintenanceMessage: String,
            val latestVersion: String,
            val minVersion: String,
            val updateRequired: Boolean,
            val telegramUsername: String,
            val telegramChannel: String,
            /** Update URL from server; empty when not given. */
            val updateUrl: String = "",
    )

    data class NotificationItem(
            val id: Int,
            val title: String,
            val body: String,
            val createdAt: String,
    )

    data class SupportMessage(
            val id: Int,
            val sender: String,
            val message: String,
            val createdAt: String,
    )

    /**
     * Returns the parsed notifications paired with the server's device_blocked flag; any failure
     * gives an empty list and false, so it never reports a block it could not read.
     */
    fun fetchNotifications(username: String, password: String, sinceId: Int): Pair<List<NotificationItem>, Boolean> {
        val (http, text) = postForm(
                "/api/notifications.php",
                mapOf(
                        "username" to username,
                        "password" to password,
                        "since_id" to sinceId.toString(),
                ),
        )
        val o = parseObj(text)
        if (o == null || http !in 200..299) {
            return emptyList<NotificationItem>() to false
        }
        val list = mutableListOf<NotificationItem>()
        val arr = o.optJSONArray("notifications")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped; missing fields default to 0 or "".
                val item = arr.optJSONObject(i) ?: continue
                val id = item.optInt("id", 0)
                val title = item.optString("title", "")
                val body = item.optString("body", "")
                val createdAt = item.optString("created_at", "")
                list.add(NotificationItem(id, title, body, createdAt))
            }
        }
        return list to o.optBoolean("device_blocked", false)
    }

    /**
     * Failure, a non-2xx status, or a missing "messages" array all return an empty list, so
     * callers cannot tell "no new messages" from an error.
     */
    fun fetchSupportMessages(
            username: String?,
            password: String?,
            deviceId: String,
            deviceLabel: String,
            sinceId: Int,
    ): List<SupportMessage> {
        val params = mutableMapOf("since_id" to sinceId.toString())
        // Account credentials are sent only when the username is non-blank and the password is
        // non-null; otherwise only the device fields go, never both. For example, username "" with
        // password "x" falls back to the device.
        if (!username.isNullOrBlank() && password != null) {
            params["username"] = username
            params["password"] = password
        } else {
            params["device_id"] = deviceId
            params["device_label"] = deviceLabel
        }
        val (http, text) = postForm("/api/support_messages.php", params)
        val o = parseObj(text)
        if (o == null || http !in 200..299) return emptyList()
        val list = mutableListOf<SupportMessage>()
        val arr = o.optJSONArray("messages") ?: return list
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            list.add(
                    SupportMessage(
                            id = item.optInt("id", 0),
                            sender = item.optString("sender", ""),
                            message = item.optString("message", ""),
                            createdAt = item.optString("created_at", ""),
                    ),
            )
        }
        return list
    }

    /**
     * Uses the same rule as fetchSupportMessages to pick account or device identity.
     */
    fun sendSupportMessage(
            username: String?,
            password: String?,
            deviceId: String,
            deviceLabel: String,
            message: String,
    ): Boolean {
        val params = mutableMapOf("message" to message)
        if (!username.isNullOrBlank() && password != null) {
            params["username"] = username
            params["password"] = password
        } else {
            params["device_id"] = deviceId
            params["device_label"] = deviceLabel
        }
        val (http, text) = postForm("/api/support_send.php", params)
        val o = parseObj(text)
        // True only for a 2xx status whose JSON has "ok" set to true; an empty or unparsable body
        // gives false.
        return http in 200..299 && o?.optBoolean("ok", false) == true
    }

    /**
     * The only call that uses GET; the version is passed in and sent as the query parameter
     * app_version.
     */
    fun appStatus(appVersion: String): AppStatus {
        val (http, text) = get("/api/app_status.php", mapOf("app_version" to appVersion))
        val o = parseObj(text)
        if (o == null || http !in 200..299) {
            return AppStatus(
                    reachable = false,
                    maintenance = false, maintenanceMessage = "",
                    latestVersion = "", minVersion = "", updateRequired = false,
                    telegramUsername = "", telegramChannel = "",
            )
        }
        return AppStatus(
                reachable = true,
                maintenance = o.optBoolean("maintenance", false),
                maintenanceMessage = o.optString("maintenance_message", ""),
                latestVersion = o.optString("latest_version", ""),
                minVersion = o.optString("min_version", ""),
                updateRequired = o.optBoolean("update_required", false),
                telegramUsername = o.optString("telegram_username", "").trim(),
                telegramChannel = o.optString("telegram_channel", "").trim(),
                updateUrl = o.optString("update_url", "").trim(),
        )
    }
}
