/*
 * Hosts the Flutter UI and answers five platform channels, four of which have handlers here: APK
 * install, notification and accessibility permission checks, promo video download, and card
 * payment through an external app. Payment is the only stateful flow. requestPayment stores the
 * Dart reply in pendingVanResult, registers a broadcast receiver and launches the bridge activity
 * for a result. Whichever of onActivityResult or the receiver runs first takes that reply, clears
 * it, unregisters the receiver and answers with the response bundle as a map. Starting up also
 * keeps the screen on and creates a high-importance notification channel with a custom sound.
 */
package com.torlanix.pos_app

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log

import androidx.core.content.FileProvider

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Each channel handler is set once in configureFlutterEngine and runs on the main thread, as
 * Flutter method calls do by default, so the payment state below is touched only from that thread
 * and from receiver callbacks.
 */
class MainActivity : FlutterActivity() {

    /**
     * These names must match the Dart side exactly; a call on a mismatched name is never answered
     * here and surfaces in Dart as a missing-plugin error.
     */
    private val INSTALL_CHANNEL  = "com.torlanix.pos/install"
    private val POS_CHANNEL      = "com.torlanix.pos/pos"
    private val DELIVERY_CHANNEL = "com.torlanix.pos/delivery"
    private val MEDIA_CHANNEL    = "com.torlanix/media"
    private val VAN_CHANNEL      = "com.torlanix.pos/van"

    /**
     * KIS_MOBILE_PKG is only probed for readiness, BRIDGE_PKG is the app actually launched, and
     * BRIDGE_ACTION is one of the two actions the fallback receiver listens for.
     */
    private val KIS_MOBILE_PKG = "com.kismobile"
    private val BRIDGE_PKG     = "kr.co.kisvan.inappsample"
    private val BRIDGE_ACTION  = "kr.co.kisvan.inappsample.BRIDGE"
    /**
     * onActivityResult ignores every result whose request code differs from this one.
     */
    private val VAN_REQUEST_CODE = 3000

    // 응답 캡처용
    private var pendingVanResult: MethodChannel.Result? = null
    /**
     * kisMobileReceiver is non-null only between registerKisMobileReceiver and
     * unregisterKisMobileReceiver, while pendingVanResult is non-null only while a payment awaits
     * its reply.
     */
    private var kisMobileReceiver: BroadcastReceiver? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // 화면 꺼짐 방지 FLAG_KEEP_SCREEN_ON
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        createNotificationChannel()

        // ── APK 설치 채널 ──────────────────────────────────────────
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, INSTALL_CHANNEL)
            .setMethodCallHandler { call, result ->
                if (call.method == "installApk") {
                    // The argument must be an APK path string; this cast sits outside the try, so
                    // a wrong type is not reported as INSTALL_FAILED.
                    val path = call.arguments as String
                    try {
                        // From API 26 the user must allow this app to install unknown apps;
                        // without that grant the settings page opens and Dart gets
                        // PERMISSION_REQUIRED so it can retry after the user returns.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                            !packageManager.canRequestPackageInstalls()) {
                            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:$packageName"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            result.error("PERMISSION_REQUIRED", "?????? ??? ?????? ????? ???? ???.", null)
                            return@setMethodCallHandler
                        }
                        val file = File(path)
                        // The authority must match the manifest's FileProvider and the file must
                        // lie under a path it exposes, otherwise getUriForFile throws and the call
                        // ends as INSTALL_FAILED.
                        val uri = FileProvider.getUriForFile(
                            this, "$packageName.fileprovider", file)
                        startActivity(Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(uri, "application/vnd.android.package-archive")
                            // Without this read grant the system installer cannot open the content
                            // URI.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        })
                        // Success only means the installer screen was launched, not that the
                        // package was installed.
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("INSTALL_FAILED", e.message, null)
                    }
                } else result.notImplemented()
            }

        // ── POS 알림 채널 ──────────────────────────────────────────
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, POS_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "checkNotificationPermission" -> {
                        // The setting is a colon-separated list of listener components; any entry
                        // containing packageName counts as granted, and a null setting gives
                        // false.
                        val listeners = Settings.Secure.getString(
                            contentResolver, "enabled_notification_listeners")
                        result.success(listeners?.contains(packageName) == true)
                    }
                    "openNotificationSettings" -> {
                        startActivity(
                            Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                        result.success(null)
                    }
                    "checkAccessibilityPermission" -> {
                        // Access counts as granted only when the global switch reads 1 and the
                        // enabled-services list contains packageName; a missing switch reads as 0.
                        val enabled = Settings.Secure.getInt(
                            contentResolver,
                            Settings.Secure.ACCESSIBILITY_ENABLED, 0)
                        val services = Settings.Secure.getString(
                            contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                        result.success(enabled == 1 && services?.contains(packageName) == true)
                    }
                    "openAccessibilitySettings" -> {
                        startActivity(
                            Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }

        // ── 프로모션 미디어 채널 ──────────────────────────────────
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, MEDIA_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {

                    // 동영상 다운로드 → DownloadManager (알림바 진행률 표시)
                    "downloadVideo" -> {
                        // The safe cast turns a non-String argument into null, so a missing, empty
                        // or wrongly typed URL all end as NO_URL.
                        val url = call.arguments as? String
                        if (url.isNullOrEmpty()) {
                            result.error("NO_URL", "URL?? ??", null)
                            return@setMethodCallHandler
                        }
                        try {
                            val request = DownloadManager.Request(Uri.parse(url)).apply {
                                // The millisecond timestamp keeps names distinct between
                                // downloads, giving names like promo_<millis>.mp4.
                                val name = "promo_${System.currentTimeMillis()}.mp4"
                                setTitle("??AI POS ??")
                                setDescription("? ?..")
                                // The system notification shows progress and stays after the
                                // download completes.
                                setNotificationVisibility(
                                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                setDestinationInExternalPublicDir(
                                    Environment.DIRECTORY_MOVIES, "??AI POS/$name")
                                setMimeType("video/mp4")
                                // Together with roaming, this lets the download run over mobile
                                // data instead of waiting for Wi-Fi.
                                setAllowedOverMetered(true)
                                setAllowedOverRoaming(true)
                            }
                            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                            // enqueue returns an ID at once and the system service downloads in
                            // the background; progress and completion are not reported back
                            // through this channel.
                            val downloadId = dm.enqueue(request)
                            result.success(downloadId)   // Long → Dart int로 수신
                        } catch (e: Exception) {
                            result.error("DOWNLOAD_ERR", e.message, null)
                        }
                    }

                    else -> result.notImplemented()
                }
            }

        // ── VAN 채널 ───────────────────────────────────────────────
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, VAN_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "isReady" -> result.success(isKisMobileReady())
                    "requestPayment" -> {
                        @Suppress("UNCHECKED_CAST")
                        val args = call.arguments as? Map<String, Any?>
                        if (args == null) { result.error("BAD_ARGS", "args Map????", null); return@setMethodCallHandler }
                        // Only one payment may be in flight, so a second request gets BUSY instead
                        // of overwriting the reply the first one is still waiting for.
                        if (pendingVanResult != null) { result.error("BUSY", "?  ??? ?", null); return@setMethodCallHandler }
                        if (!isKisMobileReady()) {
                            result.error("KIS_MOBILE_NOT_INSTALLED", "KIS MOBILE app (com.kismobile) is not installed", null)
                            return@setMethodCallHandler
                        }

                        // 할부개월: 두 자리로 0 채움
                        val installment = (args["installment"] ?: "0").toString().padStart(2, '0')
                        val approvalDate = (args["approvalDate"] ?: "").toString()

                        // Installment padding: 3 becomes "03", 12 stays "12", and a missing value
                        // becomes "00". Every extra is a String, and a missing amount, tax or fee
                        // is sent as "0".
                        val intent = Intent(Intent.ACTION_MAIN).apply {
                            setClassName(BRIDGE_PKG, "$BRIDGE_PKG.MainActivity")
                            addCategory(Intent.CATEGORY_LAUNCHER)

                            putExtra("ext_amount",      (args["amount"] ?: "0").toString())
                            putExtra("ext_tax",         (args["tax"]    ?: "0").toString())
                            putExtra("ext_fee",         (args["fee"]    ?: "0").toString())
                            putExtra("ext_installment", installment)
                            // A null or empty catId falls back to the fixed default, so "" sends
                            // the default while "123" sends "123".
                            putExtra("ext_catId", args["catId"]?.toString()?.takeIf { it.isNotEmpty() } ?: "90100546")
                        }

                        // This blocks the main thread for up to 2.5 s while the reader is woken,
                        // and the launch below proceeds whether or not the connection succeeded.
                        wakeUpKisReaderSync()
                        try {
                            // The reply is stored before the receiver is registered and the
                            // activity launched, so whichever reply path fires first finds it.
                            // Each catch takes and clears it and unregisters the receiver, so a
                            // failed launch does not leave later requests stuck at BUSY.
                            pendingVanResult = result
                            Log.d("VAN", "Intent extras ??KIS MOBILE: ${intent.extras?.let { b -> b.keySet().joinToString(", ") { "$it=${b.get(it)}" } }}")
                            registerKisMobileReceiver()
                            startActivityForResult(intent, VAN_REQUEST_CODE)
                            Log.d("VAN", "startActivityForResult sent")
                        } catch (e: ActivityNotFoundException) {
                            val r = pendingVanResult; pendingVanResult = null
                            unregisterKisMobileReceiver()
                            r?.error("ACTIVITY_NOT_FOUND", "KIS MOBILE  ?????????: ${e.message}", null)
                        } catch (e: Exception) {
                            val r = pendingVanResult; pendingVanResult = null
                            unregisterKisMobileReceiver()
                            r?.error("VAN_INVOKE_FAIL", e.message, null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
    }

    /**
     * KISBTR 카드리더를 블루투스 소켓 연결로 깨운다.
     *
     * 동작:
     *   1. BT 페어링 목록에서 KISBTR* 디바이스 탐색
     *   2. SPP(0x1101) RFCOMM 소켓으로 connect() 호출
     *   3. 80ms 대기 후 close()
     *
     * 별도 스레드에서 실행하고 최대 2.5초까지 기다린 뒤 연결 성공 여부를 반환한다.
     */
    private fun wakeUpKisReaderSync(): Boolean {
        // The latch is counted down in the worker's finally, so the caller wakes on every exit
        // path (no adapter, no device, exception, success) or at the timeout.
        val latch = java.util.concurrent.CountDownLatch(1)
        var connected = false
        Thread {
            var sock: BluetoothSocket? = null
            try {
                // Without an adapter, or with Bluetooth off, the worker returns early, and finally
                // still releases the latch with connected left false.
                val adapter = BluetoothAdapter.getDefaultAdapter() ?: return@Thread
                if (!adapter.isEnabled) {
                    Log.w("VAN", "BTR wake-up skipped ??Bluetooth disabled"); return@Thread
                }

                // 1) KISBTR* 페어링 디바이스 탐색
                var target: BluetoothDevice? = null
                try {
                    // The first bonded device whose name starts with the prefix, ignoring case, is
                    // chosen; devices with a null name are skipped, and if several match, the
                    // set's iteration order decides.
                    for (d in adapter.bondedDevices ?: emptySet()) {
                        val n = d.name ?: continue
                        if (n.startsWith("KISBTR", ignoreCase = true)) { target = d; break }
                    }
                } catch (e: SecurityException) {
                    Log.w("VAN", "BTR wake-up ??BT  ?: ${e.message}")
                }
                val device = target ?: run {
                    Log.w("VAN", "BTR wake-up ??KISBTR ???? ?")
                    return@Thread
                }

                // 2) SPP UUID로 RFCOMM 소켓 connect
                val spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
                sock = device.createRfcommSocketToServiceRecord(spp)
                val t0 = System.currentTimeMillis()
                // connect() blocks until the link is up or throws an IOException; that exception
                // is caught below and leaves connected false.
                sock.connect()
                val dt = System.currentTimeMillis() - t0
                Log.d("VAN", "BTR wake-up ??SPP connected to ${device.name} (${dt}ms)")
                connected = true

                // 3) 80ms 대기
                Thread.sleep(80)
            } catch (e: Exception) {
                Log.w("VAN", "BTR wake-up fail: ${e.javaClass.simpleName}: ${e.message}")
            } finally {
                // 4) 소켓 닫기
                try { sock?.close() } catch (_: Exception) {}
                // The latch is released only after the socket is closed, so the caller never
                // resumes while the socket is still open, unless the wait has already timed out.
                latch.countDown()
            }
        }.start()

        // 워커 스레드를 최대 2.5초 대기
        val ok = latch.await(2500, TimeUnit.MILLISECONDS)
        // If latch is false the worker was still running at the timeout, and the returned value is
        // whatever connected held at that moment.
        Log.d("VAN", "BTR wake-up sync done ??latch=$ok connected=$connected")
        return connected
    }

    /**
     * Ready means the package is installed (getPackageInfo throws otherwise, which yields false)
     * and one of its activities resolves the transparent action.
     */
    private fun isKisMobileReady(): Boolean = try {
        packageManager.getPackageInfo(KIS_MOBILE_PKG, 0)
        val probe = Intent("kisvan.kismobile.transparent").setPackage(KIS_MOBILE_PKG)
        packageManager.resolveActivity(probe, 0) != null
    } catch (_: Exception) { false }

    // ── startActivityForResult 응답 처리 ──────────────────────────
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Calling super first keeps results flowing to plugins attached to the engine.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != VAN_REQUEST_CODE) return

        // 디버그 로그
        Log.d("VAN", "onActivityResult: resultCode=$resultCode dataNull=${data == null}")
        // This block only logs and has no effect on the reply.
        if (data != null) {
            Log.d("VAN", "  data.extras keys (count=${data.extras?.size()}):")
            data.extras?.keySet()?.forEach { k ->
                Log.d("VAN", "    [direct] $k = ${data.extras?.get(k)}")
            }
            val respBundle = data.getBundleExtra("response")
            Log.d("VAN", "  response Bundle keys: ${respBundle?.keySet()}")
            respBundle?.keySet()?.forEach { k ->
                Log.d("VAN", "    [response] $k = ${respBundle.get(k)}")
            }
        }

        // The reply is taken and cleared before answering. If the broadcast path already answered,
        // or no request is pending, r is null and nothing is sent, because a MethodChannel result
        // may be answered only once.
        val r = pendingVanResult
        pendingVanResult = null
        unregisterKisMobileReceiver()
        if (r == null) return

        // Only null data counts as cancellation; when data exists, its response is forwarded
        // whatever resultCode is.
        if (data == null) {
            r.error("USER_CANCELLED", " ???? ? ????(?  ? ????", null)
            return
        }

        // 1) "response" Bundle 값을 Map으로 변환
        val respBundle = data.getBundleExtra("response")
        val out = HashMap<String, Any?>()

        // Without a "response" bundle, out stays empty and gets NO_REPLY below. Unlike the
        // broadcast path, top-level extras are not used here.
        if (respBundle != null) {
            for (k in respBundle.keySet()) {
                // Values outside the listed types are flattened with toString, so a nested Bundle
                // arrives as its text form and a byte array as a type-and-hash string.
                val v = respBundle.get(k)
                // Flutter MethodChannel은 primitive + String만 안전 → 그 외는 String화
                out[k] = when (v) {
                    is Int, is Long, is Boolean, is Double, is Float, is String -> v
                    null -> null
                    else -> v.toString()
                }
            }
        }

        // 2) reply code 없으면 NO_REPLY로 채움
        if (out["outReplyCode"] == null) {
            // Dart therefore always finds outReplyCode, and every other key from the response is
            // kept alongside it.
            out["outReplyCode"] = "NO_REPLY"
            out["outDisplayMsg"] = "KIS MOBILE? ?  ?? ????(resultCode=$resultCode)"
        }

        // The reply is a success even for NO_REPLY, so Dart must inspect outReplyCode to tell the
        // outcome.
        r.success(out)
    }

    // ── BroadcastReceiver fallback ────────────────────────────────
    // startActivityForResult와 함께 BroadcastReceiver도 등록해 어느 쪽 응답이든 받음
    // (브로드캐스트는 비공개 등록 — 다른 앱이 보낸 응답은 받지 않음)
    private fun registerKisMobileReceiver() {
        // Removing any earlier receiver first ensures at most one is ever registered.
        unregisterKisMobileReceiver()
        kisMobileReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Log.d("VAN", "BroadcastReceiver onReceive: action=${intent?.action}")
                // A null intent is ignored and pendingVanResult stays set for the activity-result
                // path.
                intent ?: return
                val extras = intent.extras
                Log.d("VAN", "  broadcast extras keys: ${extras?.keySet()}")

                // "response" Bundle 또는 intent 자체 extras에서 데이터 추출
                val b = intent.getBundleExtra("response") ?: intent.extras
                b?.keySet()?.forEach { k -> Log.d("VAN", "    $k = ${b.get(k)}") }

                // If onActivityResult already answered, this broadcast is only logged; otherwise
                // this path answers and the later activity result finds null and returns.
                val r = pendingVanResult ?: return
                pendingVanResult = null
                unregisterKisMobileReceiver()

                val out = HashMap<String, Any?>()
                b?.keySet()?.forEach { k ->
                    val v = b.get(k)
                    out[k] = when (v) {
                        is Int, is Long, is Boolean, is Double, is Float, is String -> v
                        null -> null
                        else -> v.toString()
                    }
                }
                // A broadcast without a reply code is answered the same way as the activity path,
                // but its message names the broadcast as the source.
                if (out["outReplyCode"] == null) {
                    out["outReplyCode"] = "NO_REPLY"
                    out["outDisplayMsg"] = "KIS MOBILE ? ? (broadcast)"
                }
                r.success(out)
            }
        }
        // The filter matches two actions: the same action isKisMobileReady probes for, and
        // BRIDGE_ACTION.
        val filter = IntentFilter("kisvan.kismobile.transparent").apply {
            addAction(BRIDGE_ACTION)
        }
        // A failed registration is only logged; the payment can still be answered through
        // onActivityResult.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33+: 동적 등록 시 비공개 플래그 명시
                registerReceiver(kisMobileReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                // 이전 버전: 같은 서명 앱만 가진 권한으로 보호
                registerReceiver(kisMobileReceiver, filter, "$packageName.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
            }
            Log.d("VAN", "BroadcastReceiver registered for $BRIDGE_ACTION")
        } catch (e: Exception) {
            Log.w("VAN", "BroadcastReceiver register fail: ${e.message}")
        }
    }

    /**
     * Calling this repeatedly is harmless: errors from removing an already-removed receiver are
     * swallowed and the field is cleared either way.
     */
    private fun unregisterKisMobileReceiver() {
        kisMobileReceiver?.let {
            try { unregisterReceiver(it) } catch (_: Exception) {}
        }
        kisMobileReceiver = null
    }

    /**
     * Unregistering before super keeps a receiver from an unfinished payment from outliving the
     * activity.
     */
    override fun onDestroy() {
        unregisterKisMobileReceiver()
        super.onDestroy()
    }

    // ── 알림 채널 생성 ────────────────────────────────────────────
    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so older devices skip creation entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The sound URI points at a raw resource that must exist under that name in res/raw.
            val soundUri =
                Uri.parse(
                    "android.resource://$packageName/raw/jeoldae_notify")
            val attrs =
                android.media.AudioAttributes.Builder()
                    .setUsage(
                        android.media.AudioAttributes
                            .USAGE_NOTIFICATION)
                    .setContentType(
                        android.media.AudioAttributes
                            .CONTENT_TYPE_SONIFICATION)
                    .build()
            // Android fixes a channel's sound and importance at first creation. Later calls with
            // the same ID change only the name and description, so running this on every engine
            // configuration is harmless, but changing the sound requires a new channel ID.
            val ch =
                NotificationChannel(
                    "jeoldae_channel_v2", "??POS ?",
                    NotificationManager.IMPORTANCE_HIGH)
                    .apply {
                        description = "??POS  ??"
                        setSound(soundUri, attrs)
                        enableVibration(true)
                    }
            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(ch)
        }
    }
}
