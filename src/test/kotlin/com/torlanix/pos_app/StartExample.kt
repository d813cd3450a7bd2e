/*
 * Runs one channel call by hand in Robolectric, with channel, method, args and reply read from
 * system properties. Unless bare is true, the payment app is installed, installs are allowed and a
 * reader is bonded before the activity is built. After the call every started intent is drained
 * and printed; a reply for requestPayment is then fed back as the bridge's result, and the Answer
 * is printed again.
 */
package com.torlanix.pos_app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The start: does the host's part for one method call, as the Dart side would send it, and prints
 * the answer and the activities that the call started. Not run by `mvn -B test`; see the README:
 *   mvn -B -q test -Dtest=StartExample -Dchannel=… -Dmethod=… [-Dargs=…] [-Dreply=…] [-Dbare=true]
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        ShadowLog.stream = System.out
        if (System.getProperty("bare") != "true") {   // the shop's tablet
            installKisMobile()
            shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
            bondReader("KISBTR-01")
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val channel = System.getProperty("channel")
        val method = System.getProperty("method")
        // An absent or empty args gives null; JSON text beginning with { becomes a map, so
        // {"amount":10000} gives amount to the Int 10000; for installApk a bare name such as
        // pos.apk is resolved inside the files folder; anything else is passed as the raw string.
        val args = System.getProperty("args")?.takeIf { it.isNotEmpty() }?.let { a ->
            when {
                a.startsWith("{") -> JSONObject(a).let { o -> o.keys().asSequence().associateWith { o.get(it) } }
                method == "installApk" -> File(activity.filesDir, a).path
                else -> a
            }
        }
        println("call: $channel $method $args")
        val answer = activity.call(channel, method, args)
        // nextStartedActivity removes each intent it returns, so the sequence drains the queue and
        // ends at the first null.
        val startedAll = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        for (intent in startedAll) {
            val extras = intent.extras?.let { b -> b.keySet().sorted().joinToString { "$it=${b.get(it)}" } }
            println("started: action=${intent.action} data=${intent.data} component=${intent.component?.flattenToShortString()} extras={${extras ?: ""}}")
        }
        println("answer: $answer")

        val reply = System.getProperty("reply") ?: return
        val started = startedAll.lastOrNull()
        if (method != "requestPayment" || started == null) return
        val response = Bundle()
        // Each JSON value goes into the Bundle under its own type; anything else, such as a nested
        // object or array, is stored as its text.
        JSONObject(reply).let { o ->
            for (k in o.keys()) when (val v = o.get(k)) {
                is Int -> response.putInt(k, v)
                is Long -> response.putLong(k, v)
                is Double -> response.putDouble(k, v)
                is Boolean -> response.putBoolean(k, v)
                else -> response.putString(k, v.toString())
            }
        }
        println("reply: KIS MOBILE answers $response")
        // The reply is wrapped under the response extra, the same shape the tests use, and
        // delivered for the last started intent.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("response", response))
        println("answer: $answer")
    }
}
