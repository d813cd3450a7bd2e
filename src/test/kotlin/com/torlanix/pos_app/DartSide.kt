package com.torlanix.pos_app

import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the Dart side receives for one method call. */
class Answer : MethodChannel.Result {
    var answers = 0
    var value: Any? = null
    var code: String? = null
    var message: String? = null
    var notImplemented = false

    override fun success(result: Any?) { answers++; value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answers++; code = errorCode; message = errorMessage
    }
    override fun notImplemented() { answers++; notImplemented = true }

    override fun toString() = when {
        answers == 0 -> "no answer yet"
        notImplemented -> "notImplemented"
        code != null -> "error $code: $message"
        else -> "success: $value"
    }
}

/** Sends a method call on a channel, as the app's Dart screens do. */
fun MainActivity.call(channel: String, method: String, arguments: Any? = null) =
    Answer().also { flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), it) }

/** The KIS MOBILE app on the device, resolving its transparent action. */
fun installKisMobile() {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    val kis = ComponentName("com.kismobile", "com.kismobile.TransparentActivity")
    pm.installPackage(PackageInfo().apply { packageName = kis.packageName })
    pm.addActivityIfNotPresent(kis)
    pm.addIntentFilterForActivity(kis, IntentFilter("kisvan.kismobile.transparent"))
}

/** Bluetooth on, with one bonded device of that name. */
fun bondReader(name: String) = BluetoothAdapter.getDefaultAdapter().let { adapter ->
    shadowOf(adapter).setEnabled(true)
    adapter.getRemoteDevice("00:11:22:33:44:55").also {
        shadowOf(it).setName(name)
        shadowOf(adapter).setBondedDevices(setOf(it))
    }
}
