package io.github.calrotor.devicemask

import android.content.Context
import android.os.Build
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/** Each call against a small panel on 127.0.0.1 that records the request and gives a set reply. */
@RunWith(RobolectricTestRunner::class)
class PremiumApiTest {
    private lateinit var server: HttpServer
    /**
     * status and reply are read when a request arrives, so a test can change them between calls
     * and each call sees the latest values.
     */
    private var status = 200
    /**
     * Null sends no body at all: orEmpty gives zero bytes, and the handler then passes -1 as the
     * length.
     */
    private var reply: String? = "{}"
    /**
     * method, path and sent are overwritten on every request, so after several calls they describe
     * only the last one.
     */
    private var method = ""
    private var path = ""
    private var sent = emptyMap<String, String>()

    @Before
    fun startPanel() {
        // Port 0 lets the system pick a free port. A backlog of 0 asks for the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The "/" context catches every path, so the recorded path alone shows which endpoint was
        // hit.
        server.createContext("/") { ex ->
            method = ex.requestMethod
            path = ex.requestURI.path
            // rawQuery is null when the URL has no query. orEmpty turns that into an empty string
            // and so an empty map.
            val form = if (method == "GET") ex.requestURI.rawQuery.orEmpty()
                    else ex.requestBody.readBytes().toString(Charsets.UTF_8)
            // Splitting an empty string yields one empty item, so the filter is needed. For
            // example, "a=1&b=x%20y" becomes {a=1, b=x y}.
            sent = form.split("&").filter { it.isNotEmpty() }.associate {
                // limit = 2 keeps any further "=" inside the value.
                val (k, v) = it.split("=", limit = 2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val bytes = reply.orEmpty().toByteArray()
            // For HttpExchange, -1 means no response body, while 0 would start a chunked body of
            // unknown length.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            // Closing the response body completes the exchange.
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        // Set after start so that the bound port is known.
        System.setProperty("membership.base_url", "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun stopPanel() {
        server.stop(0)
        // Clearing the property keeps this local URL from reaching later tests.
        System.clearProperty("membership.base_url")
    }

    @Test
    fun deviceIdIsKeptAndLabelNamesTheDevice() {
        val context: Context = RuntimeEnvironment.getApplication()
        val prefs = context.getSharedPreferences("suresim_account", Context.MODE_PRIVATE)
        // A blank stored id must be replaced. The asserts below require a non-blank id, stable
        // across calls and written back under device_id.
        prefs.edit().putString("device_id", " ").commit()
        val id = PremiumApi.deviceId(context)
        assertTrue(id.isNotBlank())
        assertEquals(id, PremiumApi.deviceId(context))
        assertEquals(id, prefs.getString("device_id", null))

        // Build's static fields are overwritten by reflection. A blank MODEL gives the
        // manufacturer alone, and with MODEL still blank a blank manufacturer gives the generic
        // label.
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "Google")
        ReflectionHelpers.setStaticField(Build::class.java, "MODEL", "")
        assertEquals("Google", PremiumApi.deviceLabel())
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", " ")
        assertEquals("Android device", PremiumApi.deviceLabel())
    }

    @Test
    fun checkSendsIdentityAndReadsMembership() {
        reply = """{"premium":true,"valid_until":"2027-01-31","valid_until_ts":1801353600,
                "message":"Active","device_mismatch":true,"update_required":true}"""
        // check posts five fields, including APP_VERSION, which the caller does not pass.
        val r = PremiumApi.check("ann", "pw", "dev-1", "Pixel")
        assertEquals("/api/check.php" to "POST", path to method)
        assertEquals(mapOf("username" to "ann", "password" to "pw", "device_id" to "dev-1",
                "device_label" to "Pixel", "app_version" to PremiumApi.APP_VERSION), sent)
        // The whole result is compared positionally, so the expected flags follow CheckResult's
        // parameter order. The first value is the HTTP status.
        assertEquals(PremiumApi.CheckResult(200, true, "2027-01-31", 1801353600L, "Active",
                false, true, false, false, true), r)
    }

    @Test
    fun redeemReadsTheGrantedTime() {
        reply = """{"ok":true,"valid_until":"2027-02-01","valid_until_ts":1801440000,
                "duration_days":30,"error":"","message":"Redeemed"}"""
        val r = PremiumApi.redeem("ann", "pw", "CODE-1")
        assertEquals("/api/redeem.php", path)
        assertEquals(mapOf("username" to "ann", "password" to "pw", "code" to "CODE-1",
                "app_version" to PremiumApi.APP_VERSION), sent)
        // An empty error string comes back as null.
        assertEquals(PremiumApi.RedeemResult(true, "2027-02-01", 1801440000L, 30, null, "Redeemed"), r)
    }

    @Test
    fun trialStartReadsTheTrialAccount() {
        reply = """{"ok":true,"username":"trial7","password":"","valid_until":"2027-01-02",
                "valid_until_ts":1798848000,"trial_hours":24,"message":"Started"}"""
        val r = PremiumApi.trialStart("dev-1", "Pixel")
        assertEquals("/api/trial_start.php", path)
        assertEquals(mapOf("device_id" to "dev-1", "device_label" to "Pixel"), sent)
        // An empty password comes back as null, and the missing error also comes back as null.
        assertEquals(PremiumApi.TrialResult(true, "trial7", null, "2027-01-02", 1798848000L, 24,
                null, "Started"), r)
    }

    @Test
    fun trialStatusReadsTheClaim() {
        // valid_until_ts is sent as a quoted string and still parses to the Long below. The two
        // missing trailing fields come back as null and as an empty string.
        reply = """{"ok":true,"trial_claimed":true,"trial_active":true,"username":"trial7",
                "valid_until":"2027-01-02","valid_until_ts":"1798848000"}"""
        val r = PremiumApi.trialStatus("dev-1", "Pixel")
        assertEquals("/api/trial_status.php", path)
        assertEquals(mapOf("device_id" to "dev-1", "device_label" to "Pixel"), sent)
        assertEquals(PremiumApi.TrialStatusResult(true, true, true, "trial7", "2027-01-02",
                1798848000L, null, ""), r)
    }

    @Test
    fun notificationsAreListedAndNonObjectsSkipped() {
        // The bare 7 is skipped because it is not an object. {"id":5} keeps its id and gets empty
        // strings for the missing text fields. since_id is sent as the text "3".
        reply = """{"notifications":[{"id":4,"title":"Hi","body":"Text","created_at":"2026-12-01"},
                7,{"id":5}],"device_blocked":true}"""
        val (items, blocked) = PremiumApi.fetchNotifications("ann", "pw", 3)
        assertEquals("/api/notifications.php", path)
        assertEquals(mapOf("username" to "ann", "password" to "pw", "since_id" to "3"), sent)
        assertEquals(listOf(PremiumApi.NotificationItem(4, "Hi", "Text", "2026-12-01"),
                PremiumApi.NotificationItem(5, "", "", "")), items)
        assertTrue(blocked)
    }

    @Test
    fun supportMessagesUseTheAccountWhenGiven() {
        // The string "x" is skipped. Because an account is given, the device fields are left out
        // of the form.
        reply = """{"messages":[{"id":2,"sender":"admin","message":"Hello","created_at":"now"},"x"]}"""
        val r = PremiumApi.fetchSupportMessages("ann", "pw", "dev-1", "Pixel", 1)
        assertEquals("/api/support_messages.php", path)
        assertEquals(mapOf("since_id" to "1", "username" to "ann", "password" to "pw"), sent)
        assertEquals(listOf(PremiumApi.SupportMessage(2, "admin", "Hello", "now")), r)
    }

    @Test
    fun sendSupportMessageFallsBackToTheDevice() {
        reply = """{"ok":true}"""
        // A blank username makes the call fall back to the device fields and send no account.
        assertTrue(PremiumApi.sendSupportMessage(" ", "pw", "dev-1", "Pixel", "Help"))
        assertEquals("/api/support_send.php", path)
        assertEquals(mapOf("message" to "Help", "device_id" to "dev-1", "device_label" to "Pixel"), sent)
        // A null password has the same effect as the blank username above.
        PremiumApi.sendSupportMessage("ann", null, "dev-1", "Pixel", "Help")
        assertEquals(setOf("message", "device_id", "device_label"), sent.keys)
        reply = """{"ok":false}"""
        // ok false in the body makes the call return false.
        assertFalse(PremiumApi.sendSupportMessage("ann", "pw", "dev-1", "Pixel", "Help"))
    }

    @Test
    fun appStatusIsFetchedWithGet() {
        reply = """{"maintenance":true,"maintenance_message":"Back soon","latest_version":"1.1.0",
                "min_version":"1.0.50","update_required":true,"telegram_username":" help ",
                "telegram_channel":"news","update_url":"https://example.invalid/app.apk"}"""
        // appStatus uses GET, so its only field travels in the query string. The reply's padded
        // username comes back trimmed.
        val r = PremiumApi.appStatus("1.0.41")
        assertEquals("/api/app_status.php" to "GET", path to method)
        assertEquals(mapOf("app_version" to "1.0.41"), sent)
        assertEquals(PremiumApi.AppStatus(true, true, "Back soon", "1.1.0", "1.0.50", true,
                "help", "news", "https://example.invalid/app.apk"), r)
    }

    @Test
    fun aBodyThatIsNoObjectGivesEachFallback() {
        // An array body is not an object. check keeps the 200 status but falls back to premium
        // false and a connection message, and the others report server_error.
        reply = "[1,2]"
        assertEquals(PremiumApi.CheckResult(200, false, null, null,
                "Could not reach membership.example. Check your connection and try again.",
                false, false, false, false, false), PremiumApi.check("a", "p", "d", "l"))
        assertEquals("server_error", PremiumApi.redeem("a", "p", "c").error)
        assertEquals("server_error", PremiumApi.trialStart("d", "l").error)
        // A null reply means an empty body, which also gives the fallbacks.
        reply = null
        assertEquals("server_error", PremiumApi.trialStatus("d", "l").error)
        assertFalse(PremiumApi.appStatus("1").reachable)
    }

    @Test
    fun nothingListeningGivesStatusZeroAndTheFallbacks() {
        // With the server stopped, the connection fails. postForm and get return status 0 with a
        // null body.
        server.stop(0)
        assertEquals(0 to null, PremiumApi.postForm("/api/check.php", emptyMap()))
        assertEquals(0, PremiumApi.check("a", "p", "d", "l").httpCode)
        assertEquals(emptyList<PremiumApi.NotificationItem>() to false,
                PremiumApi.fetchNotifications("a", "p", 0))
        assertEquals(0 to null, PremiumApi.get("/api/app_status.php"))
    }

    @Test
    fun anErrorStatusIsParsedByCheckAndFailsTheOthers() {
        // Under 403, check still reads the body. Every other call ignores the body and returns its
        // fallback.
        status = 403
        reply = """{"ok":true,"premium":false,"account_blocked":true,"message":"Blocked",
                "notifications":[{"id":1}],"messages":[{"id":1}],"device_blocked":true}"""
        val checked = PremiumApi.check("a", "p", "d", "l")
        assertEquals(403, checked.httpCode)
        assertTrue(checked.accountBlocked)
        assertEquals("Blocked", checked.message)
        assertEquals("server_error", PremiumApi.trialStatus("d", "l").error)
        assertEquals(emptyList<PremiumApi.NotificationItem>() to false,
                PremiumApi.fetchNotifications("a", "p", 0))
        assertTrue(PremiumApi.fetchSupportMessages("a", "p", "d", "l", 0).isEmpty())
        assertFalse(PremiumApi.sendSupportMessage("a", "p", "d", "l", "m"))
        assertFalse(PremiumApi.appStatus("1").reachable)
    }

    @Test
    fun nullBlankAndNonPositiveDatesComeBackNull() {
        // null, blank and negative values all come back as null dates.
        reply = """{"ok":true,"valid_until":null,"valid_until_ts":null}"""
        val r = PremiumApi.redeem("a", "p", "c")
        assertNull(r.validUntil)
        assertNull(r.validUntilTs)
        reply = """{"ok":true,"valid_until":" ","valid_until_ts":-5}"""
        val t = PremiumApi.trialStart("d", "l")
        assertNull(t.validUntil)
        assertNull(t.validUntilTs)
    }
}
