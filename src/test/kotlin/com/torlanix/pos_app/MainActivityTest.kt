/*
 * Robolectric tests that play the Dart side against MainActivity: each call goes onto the engine's
 * messenger through the call helper and comes back as an Answer that counts replies. Effects are
 * read from shadows: started activities, the package manager, secure settings, downloads,
 * registered receivers and the VAN log. requestPayment leaves its Answer pending until an activity
 * result or a bridge broadcast fills it, and only then may a new request start.
 */
package com.torlanix.pos_app

import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Region
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.transition.PlatformApiWrappers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val install = "com.torlanix.pos/install"
    private val pos = "com.torlanix.pos/pos"
    private val media = "com.torlanix/media"
    private val van = "com.torlanix.pos/van"
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh activity with no pending
     * payment; setup() runs the lifecycle through resume, so the channel handlers exist before the
     * first call.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Expected on the bridge as strings: 10000 as "10000", 909 as "909", installment 3 padded to
     * "03", and the absent fee as "0".
     */
    private val payment = mapOf("amount" to 10000, "tax" to 909, "installment" to 3)

    @Test
    fun startKeepsTheScreenOnAndCreatesTheNotificationChannel() {
        // Infix and binds tighter than !=, so the flag is masked first and then compared with
        // zero.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val channel = activity.getSystemService(NotificationManager::class.java)
            .getNotificationChannel("jeoldae_channel_v2")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals(Uri.parse("android.resource://com.torlanix.pos_app/raw/jeoldae_notify"), channel.sound)
        assertTrue(channel.shouldVibrate())
    }

    // One test: FileProvider keeps its roots per authority in a static cache, which outlives
    // the files folder of each Robolectric test.
    @Test
    fun installApkAsksForThePermissionThenOpensTheInstallerThroughTheFileProvider() {
        val apk = File(activity.filesDir, "pos.apk").path
        // Installs from this app start out not allowed, so the call answers PERMISSION_REQUIRED
        // and opens the unknown-sources page for this package.
        assertEquals("PERMISSION_REQUIRED", activity.call(install, "installApk", apk).code)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:com.torlanix.pos_app"), settings.data)

        // Now the same path succeeds with a null value even though the APK is never written, so
        // the content URI is derived from the path alone.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("success: null", activity.call(install, "installApk", apk).toString())
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("application/vnd.android.package-archive", started.type)
        assertEquals(Uri.parse("content://com.torlanix.pos_app.fileprovider/files/pos.apk"), started.data)
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // A path outside the files folder has no provider root and is answered INSTALL_FAILED.
        assertEquals("INSTALL_FAILED", activity.call(install, "installApk", "/nowhere/pos.apk").code)
    }

    @Test
    fun posChannelReadsAndOpensTheListenerAndAccessibilitySettings() {
        assertEquals(false, activity.call(pos, "checkNotificationPermission").value)
        assertEquals(false, activity.call(pos, "checkAccessibilityPermission").value)
        Settings.Secure.putString(activity.contentResolver, "enabled_notification_listeners",
            "com.torlanix.pos_app/com.torlanix.pos_app.Listener")
        Settings.Secure.putInt(activity.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.other.app/com.other.app.Reader")
        assertEquals(true, activity.call(pos, "checkNotificationPermission").value)
        // Accessibility being switched on is not enough: the colon-separated service list must
        // name this app's own component, which the next write adds as the second entry.
        assertEquals(false, activity.call(pos, "checkAccessibilityPermission").value)
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.other.app/com.other.app.Reader:com.torlanix.pos_app/com.torlanix.pos_app.Reader")
        assertEquals(true, activity.call(pos, "checkAccessibilityPermission").value)

        activity.call(pos, "openNotificationSettings")
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        activity.call(pos, "openAccessibilitySettings")
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun downloadVideoEnqueuesAnMp4UnderMovies() {
        // The answer's value is the download id, under which the shadow download manager keeps the
        // enqueued request.
        val id = activity.call(media, "downloadVideo", "https://cdn.example.com/promo.mp4").value as Long
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = shadowOf(shadowOf(dm).getRequest(id))
        assertEquals(Uri.parse("https://cdn.example.com/promo.mp4"), request.uri)
        assertEquals("video/mp4", request.mimeType)
        // Only the folder and extension are pinned, not the file name.
        assertTrue(request.destination.path!!.contains("/Movies/"))
        assertTrue(request.destination.path!!.endsWith(".mp4"))
    }

    @Test
    fun downloadWithoutUrlAnswersNoUrl() {
        assertEquals("NO_URL", activity.call(media, "downloadVideo").code)
        assertEquals("NO_URL", activity.call(media, "downloadVideo", "").code)
    }

    @Test
    fun isReadyOnlyWhenKisMobileIsInstalledAndResolvesItsAction() {
        assertEquals(false, activity.call(van, "isReady").value)
        installKisMobile()
        assertEquals(true, activity.call(van, "isReady").value)
    }

    @Test
    fun requestPaymentStartsTheBridgeWithThePaymentExtras() {
        installKisMobile()
        val answer = activity.call(van, "requestPayment", payment)
        // No answer yet: the call stays pending until a result or broadcast arrives.
        assertEquals(0, answer.answers)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(3000, started.requestCode)
        assertEquals(0, started.intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)   // a new task cancels the result at once
        // The bridge lives in a package installKisMobile never installs; Robolectric starts it
        // anyway because activity checks are off by default, which requestPaymentErrors turns on.
        assertEquals(ComponentName("kr.co.kisvan.inappsample", "kr.co.kisvan.inappsample.MainActivity"),
            started.intent.component)
        val extras = started.intent.extras!!
        assertEquals(listOf("10000", "909", "0", "03", "90100546"),
            listOf("ext_amount", "ext_tax", "ext_fee", "ext_installment", "ext_catId").map { extras.getString(it) })
        // Nothing is bonded and Bluetooth is not enabled here, so the wake-up step only logs and
        // the payment still goes ahead.
        assertTrue(ShadowLog.getLogsForTag("VAN").any { it.msg.contains("Bluetooth disabled") })
    }

    @Test
    fun requestPaymentWakesABondedKisReaderBeforeStartingTheBridge() {
        installKisMobile()
        bondReader("KISBTR-01")
        activity.call(van, "requestPayment", payment)
        val logs = ShadowLog.getLogsForTag("VAN").map { it.msg }
        // indexOf needs the exact text; if that line were missing it gives -1 and the ordering
        // check fails, so the test also requires that line.
        val woken = logs.indexOfFirst { it.contains("SPP connected to KISBTR-01") }
        assertTrue(woken >= 0)
        assertTrue(woken < logs.indexOf("startActivityForResult sent"))
        assertTrue(logs.any { it.endsWith("connected=true") })
    }

    @Test
    fun requestPaymentErrors() {
        // A plain string instead of a map fails as BAD_ARGS before the install check is reached.
        assertEquals("BAD_ARGS", activity.call(van, "requestPayment", "10000").code)
        assertEquals("KIS_MOBILE_NOT_INSTALLED", activity.call(van, "requestPayment", payment).code)
        installKisMobile()
        // With checks on, starting the uninstalled bridge throws; the call answers
        // ACTIVITY_NOT_FOUND and leaves nothing pending.
        shadowOf(activity.application).checkActivities(true)
        assertEquals("ACTIVITY_NOT_FOUND", activity.call(van, "requestPayment", payment).code)
        shadowOf(activity.application).checkActivities(false)
        // The first call goes pending unanswered; a second one while it is still pending answers
        // BUSY.
        assertEquals(0, activity.call(van, "requestPayment", payment).answers)
        assertEquals("BUSY", activity.call(van, "requestPayment", payment).code)
    }

    @Test
    fun theActivityResultsResponseBundleBecomesTheReplyMap() {
        installKisMobile()
        val answer = activity.call(van, "requestPayment", payment)
        val response = Bundle().apply {
            putString("outReplyCode", "0000")
            putInt("outAmount", 10000)
            putBoolean("outSigned", true)
            // String, int and boolean values keep their types in the reply map, while the int
            // array arrives as a String.
            putIntArray("outOther", intArrayOf(1))
        }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent,
            Activity.RESULT_OK, Intent().putExtra("response", response))
        val reply = answer.value as Map<*, *>
        assertEquals("0000", reply["outReplyCode"])
        assertEquals(10000, reply["outAmount"])
        assertEquals(true, reply["outSigned"])
        assertTrue(reply["outOther"] is String)
    }

    @Test
    fun repliesWithoutDataOrReplyCode() {
        installKisMobile()
        val cancelled = activity.call(van, "requestPayment", payment)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent,
            Activity.RESULT_CANCELED, null)
        assertEquals("USER_CANCELLED", cancelled.code)

        // Accepted rather than BUSY, so answering the first request cleared the pending state.
        val empty = activity.call(van, "requestPayment", payment)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent,
            Activity.RESULT_OK, Intent().putExtra("response", Bundle()))
        // An OK bundle without outReplyCode still succeeds, with NO_REPLY filled in for that key.
        assertEquals("NO_REPLY", (empty.value as Map<*, *>)["outReplyCode"])
    }

    @Test
    fun aBroadcastReplyAnswersFirstAndUnregistersTheReceiver() {
        installKisMobile()
        val answer = activity.call(van, "requestPayment", payment)
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        // requestPayment registers one receiver for the bridge's reply; single() fails on none or
        // several.
        val receiver = shadowOf(activity.application).registeredReceivers.single()
        assertTrue(receiver.flags and Context.RECEIVER_NOT_EXPORTED != 0)   // no other app can forge the reply
        activity.sendBroadcast(Intent("kr.co.kisvan.inappsample.BRIDGE").putExtra("outReplyCode", "0000"))
        // The broadcast is posted to the main looper, which must be idled before the receiver
        // runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(mapOf("outReplyCode" to "0000"), answer.value)
        assertTrue(shadowOf(activity.application).registeredReceivers.isEmpty())

        // A late activity result for the same request is ignored: the count stays at one, so the
        // call is never answered twice.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null)
        assertEquals(1, answer.answers)
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        for (channel in listOf(install, pos, media, van)) {
            assertTrue(activity.call(channel, "nope").notImplemented)
        }
    }

    @Test
    fun platformApiWrappersBuildAndSetThePlatformObjects() {
        assertEquals("pos.binder", PlatformApiWrappers.newBinder("pos.binder").interfaceDescriptor)
        assertNotNull(PlatformApiWrappers.newTracingConfigBuilder().build())
        val region = Region(0, 0, 10, 10)
        assertEquals(region, PlatformApiWrappers.newTouchDelegateInfo(mapOf(region to View(activity))).getRegionAt(0))
        val info = EditorInfo()
        val types = arrayOf("image/png")
        PlatformApiWrappers.setContentMimeTypes(info, types)
        // The wrapper stores the array itself, not a copy.
        assertSame(types, info.contentMimeTypes)
        // Kotlin passes null to the Java parameter and the field write throws.
        assertThrows(NullPointerException::class.java) { PlatformApiWrappers.setContentMimeTypes(null, types) }
    }
}
