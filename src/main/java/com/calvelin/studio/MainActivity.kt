/*
 * Hosts the Flutter screen and answers two method channels. "meta" goes straight to
 * MetaNativeTools. "session" reads, writes and closes named session values and hands out a sign-in
 * callback URL. Writes run on one single-thread executor, which MetaNativeTools shares, and each
 * write is checked against a NativeSessionEpoch so that a close can cancel it. Callback URLs from
 * the launching intent and from later intents are filtered by NativeRequestPolicy and kept until
 * Dart asks for one. Activity and permission results go to MetaNativeTools first and reach the
 * platform only when it does not take them.
 */
package com.calvelin.studio

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : FlutterActivity() {
    /**
     * It has one thread, so session writes and MetaNativeTools jobs run one at a time in submit
     * order. It is internal because the tests queue work on it and wait for it.
     */
    internal lateinit var executor: ExecutorService
    private lateinit var tools: MetaNativeTools
    /**
     * Holds at most one accepted URL. A newer accepted URL replaces it, and a refused one leaves
     * it as it is.
     */
    private var authCallback: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        keepAuthCallback(intent)
    }

    /**
     * Covers a callback that arrives while the activity already runs, so onCreate never sees it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        keepAuthCallback(intent)
    }

    /** Keeps a sign-in callback URL that NativeRequestPolicy accepts; any other URL is ignored. */
    private fun keepAuthCallback(intent: Intent?) {
        val uri = intent?.data ?: return
        // Port and user info go to the policy along with scheme, host and path, so the policy can
        // refuse a URL whose host and path match.
        if (NativeRequestPolicy.callback(uri.scheme, uri.host, uri.path, uri.port, uri.userInfo)) authCallback = uri.toString()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The session and the epoch are locals held only by the handler below, so every session
        // call shares the same pair.
        val session = FlutterSession(this)
        val epoch = NativeSessionEpoch()
        executor = Executors.newSingleThreadExecutor()
        // The executor must exist before this line, because MetaNativeTools receives it here.
        tools = MetaNativeTools(this, executor, ::readMedia)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "com.calvelin.studio/meta").setMethodCallHandler(tools::handle)
        MethodChannel(messenger, "com.calvelin.studio/session").setMethodCallHandler { call, result ->
            when (call.method) {
                "read" -> result.success(session.get(call.argument<String>("name")!!))
                "write" -> {
                    // The epoch is captured on arrival, so a close that comes in before the write runs cancels it.
                    val captured = epoch.capture()
                    val name = call.argument<String>("name")!!
                    // May be null. MainActivityTest shows that writing null makes a later read
                    // answer null.
                    val value = call.argument<String>("value")
                    executor.execute {
                        try {
                            // The set runs only if no close came after the capture. Otherwise the
                            // exception goes to the error reply below, and its message becomes the
                            // answer's message.
                            epoch.commit(captured) { session.set(name, value) }
                            // Replies are posted back to the main thread, because this code runs
                            // on the executor thread.
                            runOnUiThread { result.success(true) }
                        } catch (e: Exception) {
                            runOnUiThread { result.error("session", e.message, null) }
                        }
                    }
                }
                "close" -> {
                    // Runs on the calling thread, not the executor, so it is not queued behind a
                    // write that is waiting. It answers true at once.
                    epoch.close { session.set(call.argument<String>("name")!!, null) }
                    result.success(true)
                }
                "authCallback" -> result.success(authCallback).also { authCallback = null }
                else -> result.notImplemented()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a result that MetaNativeTools declines, by returning false, reaches the platform.
        if (!tools.activityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (!tools.permissionResult(requestCode, grantResults)) super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /** Copies a recorded video into the cache dir and reads its size, turned by its rotation, and duration. */
    private fun readMedia(uri: Uri): Map<String, Any> {
        // The copy gets a unique name in cacheDir, and nothing here deletes it.
        val file = File.createTempFile("koue-meta-video-", ".mp4", cacheDir)
        contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        val retriever = MediaMetadataRetriever()
        try {
            // Metadata is read from the source URI, not from the copy.
            retriever.setDataSource(this, uri)
            // A key that is missing or not a number counts as 0.
            fun value(key: Int) = retriever.extractMetadata(key)?.toLongOrNull() ?: 0L
            // For example, 1920×1080 with rotation 90 comes back as width 1080 and height 1920.
            val (width, height) = NativeMediaPolicy.videoSize(
                value(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt(),
                value(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt(),
                value(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION).toInt()
            )
            return mapOf("path" to file.path, "width" to width, "height" to height, "durationMs" to value(MediaMetadataRetriever.METADATA_KEY_DURATION))
        } finally {
            // Runs even when reading metadata throws. The copied file stays in that case.
            retriever.release()
        }
    }
}
