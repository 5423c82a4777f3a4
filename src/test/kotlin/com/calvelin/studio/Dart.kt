/*
 * Test helpers that act as the Dart side. launch starts MainActivity under Robolectric with the
 * keystore provider installed. call sends one method call and returns an Answer that records the
 * reply. settle drains the work the activity queued. An answer given inline is ready at once, and
 * an answer posted from the executor is ready only after settle.
 */
package com.calvelin.studio

import android.content.Intent
import com.calvelin.studio.stubs.AndroidKeyStoreProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.security.Security

/** Plays the Dart side: one call on a channel of the launched activity, answered through a Result. */
class Answer : MethodChannel.Result {
    var done = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun success(result: Any?) = answer { value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer { code = errorCode; message = errorMessage }
    override fun notImplemented() = answer { code = "notImplemented" }

    private fun answer(set: () -> Unit) {
        // A handler that replies twice fails the test.
        check(!done) { "answered twice" }
        set()
        done = true
    }
}

/** Installs the keystore stand-in, then launches MainActivity as Android would. */
fun launch(intent: Intent? = null): ActivityController<MainActivity> {
    // addProvider does nothing when a provider of that name is already installed, so the old one
    // is removed first.
    Security.removeProvider("AndroidKeyStore")
    Security.addProvider(AndroidKeyStoreProvider())
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

fun MainActivity.call(channel: String, method: String, arguments: Map<String, Any?>? = null): Answer =
    Answer().also { flutterEngine!!.dartExecutor.binaryMessenger.send("com.calvelin.studio/$channel", MethodCall(method, arguments), it) }

/** Waits for the activity's executor, then runs what it posted to the main looper. */
fun MainActivity.settle() {
    // An empty task on the single-thread executor completes only after everything queued before
    // it. The looper then delivers the replies those tasks posted.
    executor.submit {}.get()
    ShadowLooper.idleMainLooper()
}
