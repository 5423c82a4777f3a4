/*
 * Robolectric tests of the rules that the channel jobs rest on. They check that only one call of
 * each kind can wait at a time, and that a location request is answered once on denial or timeout.
 * They also cover how rotation angles fold into a video size, how tampered stored values read
 * back, how the manifest routes callback URLs, and the exact URL forms the callback policy
 * accepts.
 */
package com.calvelin.studio

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val activity = launch().get()

    @Test
    fun aSecondPendingCallAnswersBusy() {
        activity.call("meta", "recordVideo")
        // The first recordVideo gets no activity result, so it is still pending and a second one
        // answers busy.
        assertEquals("busy", activity.call("meta", "recordVideo").code)
        activity.call("meta", "currentLocation")
        // The same holds for currentLocation while its permission request has no reply.
        assertEquals("busy", activity.call("meta", "currentLocation").code)
    }

    @Test
    fun currentLocationAnswersDenialAndTimeoutOnce() {
        val denied = activity.call("meta", "currentLocation")
        activity.onRequestPermissionsResult(714, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("location", denied.code)

        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val late = activity.call("meta", "currentLocation")
        // With the permission granted and the provider on but no fix, 19 seconds of main-looper
        // time leave the call unanswered.
        ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS)
        assertFalse(late.done)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // At 20 seconds in total it answers the error code location.
        assertEquals("location", late.code)
    }

    @Test
    fun videoSizeFoldsNegativeAndOverTurnAngles() {
        // Both -90 and 450 fold to a quarter turn, which swaps width and height. -180 is a half
        // turn, which keeps them.
        assertEquals(1080 to 1920, NativeMediaPolicy.videoSize(1920, 1080, -90))
        assertEquals(1080 to 1920, NativeMediaPolicy.videoSize(1920, 1080, 450))
        assertEquals(1920 to 1080, NativeMediaPolicy.videoSize(1920, 1080, -180))
    }

    @Test
    fun aValueWhoseCiphertextWasAlteredReadsAsNull() {
        activity.call("session", "write", mapOf("name" to "token", "value" to "abc123"))
        activity.settle()
        val prefs = activity.getSharedPreferences("koue_private", Context.MODE_PRIVATE)
        val (iv, sealed) = prefs.getString("token", null)!!.split(":")
        // Swaps the first ciphertext character between A and B. The text still decodes, but the
        // bytes differ, and the read answers null rather than an error.
        val altered = sealed.toCharArray().also { it[0] = if (it[0] == 'A') 'B' else 'A' }.concatToString()
        prefs.edit().putString("token", "$iv:$altered").commit()
        assertEquals(null, activity.call("session", "read", mapOf("name" to "token")).value)
    }

    @Test
    fun theManifestSendsBothCallbackFormsToMainActivity() {
        for (url in listOf("https://app.example/auth/app/complete", "exampleapp://auth/complete")) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
            // Resolves each URL as a browsable VIEW intent against the manifest's intent filters.
            assertEquals(MainActivity::class.java.name, activity.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        }
    }

    @Test
    fun callbackAcceptsOnlyTheExactForms() {
        // https on port 443 passes. User info, another path, http, port 8443, or the custom scheme
        // with a port each fail.
        assertTrue(NativeRequestPolicy.callback("https", "app.example", "/auth/app/complete", 443, null))
        assertFalse(NativeRequestPolicy.callback("https", "app.example", "/auth/app/complete", -1, "eve"))
        assertFalse(NativeRequestPolicy.callback("https", "app.example", "/auth/app/other", -1, null))
        assertFalse(NativeRequestPolicy.callback("http", "app.example", "/auth/app/complete", -1, null))
        assertFalse(NativeRequestPolicy.callback("https", "app.example", "/auth/app/complete", 8443, null))
        assertFalse(NativeRequestPolicy.callback("exampleapp", "auth", "/complete", 443, null))
    }
}
