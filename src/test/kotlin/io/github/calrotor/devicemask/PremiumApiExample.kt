/*
 * Reads command words from the example.args system property, one per line, and runs the first word
 * as one PremiumApi call under Robolectric's application context. The device id and label are
 * fetched before the command is chosen, so every command needs them, including the usage text. The
 * later words fill the call's arguments by position, and the result is printed.
 */
package io.github.calrotor.devicemask

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The example behind example/run: runs one PremiumApi call, named with its arguments in the system
 * property example.args (one a line), under Robolectric and prints what it returned.
 */
@RunWith(RobolectricTestRunner::class)
class PremiumApiExample {
    @Test
    fun run() {
        // Empty lines are dropped, so positions count only non-empty lines. A missing property
        // gives an empty list, which falls through to the usage text.
        val args = System.getProperty("example.args").orEmpty().lines().filter { it.isNotEmpty() }
        val context = RuntimeEnvironment.getApplication()
        // The "device" command calls deviceId a second time, so the printed line shows whether a
        // repeated call returns the same id.
        val device = PremiumApi.deviceId(context)
        val label = PremiumApi.deviceLabel()
        // Position 1 holds the message or since id for the support commands, so the optional
        // account sits at positions 2 and 3. Each is null when not given.
        val user = args.getOrNull(2)
        val pass = args.getOrNull(3)
        // Commands with required arguments index args directly. A missing argument throws
        // IndexOutOfBoundsException, and a non-numeric id throws from toInt. Either fails the test
        // instead of printing usage.
        val result: Any = when (args.firstOrNull()) {
            "device" -> "deviceId $device, again ${PremiumApi.deviceId(context)}, deviceLabel $label"
            "check" -> PremiumApi.check(args[1], args[2], device, label)
            "redeem" -> PremiumApi.redeem(args[1], args[2], args[3])
            "trial-start" -> PremiumApi.trialStart(device, label)
            "trial-status" -> PremiumApi.trialStatus(device, label)
            "notifications" -> PremiumApi.fetchNotifications(args[1], args[2], args[3].toInt())
            "support-send" -> PremiumApi.sendSupportMessage(user, pass, device, label, args[1]).toString() +
                    "\n" + PremiumApi.fetchSupportMessages(user, pass, device, label, 0).joinToString("\n")
            "support-messages" -> PremiumApi.fetchSupportMessages(user, pass, device, label, args[1].toInt())
                    .joinToString("\n")
            "app-status" -> PremiumApi.appStatus(args.getOrElse(1) { PremiumApi.APP_VERSION })
            else -> """commands: device | check USER PASS | redeem USER PASS CODE | trial-start |
                |trial-status | notifications USER PASS SINCE_ID | support-send MESSAGE [USER PASS] |
                |support-messages SINCE_ID [USER PASS] | app-status [VERSION]""".trimMargin()
        }
        // Whatever the command returned is printed through its toString.
        println(result)
    }
}
