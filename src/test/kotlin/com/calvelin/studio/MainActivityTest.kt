/*
 * End-to-end Robolectric tests that drive MainActivity through its two channels the way Dart
 * would. They cover the media cache file, encrypted session storage, a close cancelling a queued
 * write, callback URLs answered once, place search, the location permission flow, video playback
 * and video capture. Replies produced on the executor are checked only after settle. Replies given
 * inline are checked at once.
 */
package com.calvelin.studio

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.CountDownLatch

/** Launches MainActivity as Android would and plays the Dart side over its channels, one test a job. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new test instance per method, so every test gets a freshly launched activity.
     */
    private val activity = launch().get()

    @Test
    fun startsWithTheAppsPackageAndAnswersOnBothChannels() {
        assertEquals("com.calvelin.studio", activity.packageName)
        // mediaCachePath answers a newly created file. The parent folders are compared by
        // canonical path, so two spellings of the same cache directory still match.
        val file = File(activity.call("meta", "mediaCachePath").value as String)
        assertEquals(activity.cacheDir.canonicalPath, file.parentFile!!.canonicalPath)
        assertTrue(file.isFile && file.length() == 0L && file.name.endsWith(".mp4"))
        // An unknown session method is recorded by Answer as the code notImplemented.
        assertEquals("notImplemented", activity.call("session", "unknown").code)
    }

    @Test
    fun sessionValuesAreStoredEncryptedAndReadBack() {
        val written = activity.call("session", "write", mapOf("name" to "token", "value" to "abc123"))
        activity.call("session", "write", mapOf("name" to "user", "value" to "ana"))
        activity.settle()
        // The first write's answer is filled only once settle has run its executor job.
        assertEquals(true, written.value)
        assertEquals("abc123", activity.call("session", "read", mapOf("name" to "token")).value)
        assertEquals("ana", activity.call("session", "read", mapOf("name" to "user")).value)
        val stored = activity.getSharedPreferences("koue_private", Context.MODE_PRIVATE).getString("token", null)!!
        // The stored text must be two Base64 runs joined by a colon and must not contain the plain
        // value.
        assertTrue(Regex("[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+").matches(stored) && !stored.contains("abc123"))
        // Writing null is how a value is removed.
        activity.call("session", "write", mapOf("name" to "token", "value" to null))
        activity.settle()
        assertEquals(null, activity.call("session", "read", mapOf("name" to "token")).value)
    }

    @Test
    fun sessionCloseDeletesAndCancelsAWriteThatHadNotRun() {
        activity.call("session", "write", mapOf("name" to "token", "value" to "old"))
        activity.settle()
        val gate = CountDownLatch(1)
        // Blocks the only executor thread, so the next write is queued but cannot run yet.
        activity.executor.execute { gate.await() }
        val write = activity.call("session", "write", mapOf("name" to "token", "value" to "new"))
        // The close answers right away while the write is still waiting behind the gate.
        assertEquals(true, activity.call("session", "close", mapOf("name" to "token")).value)
        gate.countDown()
        activity.settle()
        // The queued write saw the close and failed instead of storing "new".
        assertEquals(listOf("session", "Entrada cancelada."), listOf(write.code, write.message))
        // Null shows that close deleted "old" and that "new" was never written.
        assertEquals(null, activity.call("session", "read", mapOf("name" to "token")).value)
    }

    @Test
    fun signInCallbackUrlsAreAnsweredOnce() {
        val https = "https://app.example/auth/app/complete?code=abc"
        // A second activity, launched with an https callback as its starting intent.
        val controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse(https)))
        val activity = controller.get()
        assertEquals(https, activity.call("session", "authCallback").value)
        assertEquals(null, activity.call("session", "authCallback").value)
        // A custom-scheme callback delivered through onNewIntent is accepted too.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://auth/complete")))
        assertEquals("exampleapp://auth/complete", activity.call("session", "authCallback").value)
        // Carries user info, so the policy refuses it and nothing is kept.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://eve@app.example/auth/app/complete")))
        assertEquals(null, activity.call("session", "authCallback").value)
    }

    @Test
    fun locationSearchAnswersGeocoderMatches() {
        // The spaces and lower case still match Curitiba. The label joins locality, state and
        // country with " · ".
        val answer = activity.call("meta", "locationSearch", mapOf("query" to " curitiba "))
        activity.settle()
        assertEquals(listOf(mapOf("latitude" to -25.4284, "longitude" to -49.2733, "label" to "Curitiba · Paraná · Brasil")), answer.value)
        // A two-letter query answers the error code location.
        assertEquals("location", activity.call("meta", "locationSearch", mapOf("query" to "ab")).code)
    }

    @Test
    fun currentLocationAsksPermissionThenAnswersAFreshFix() {
        val answer = activity.call("meta", "currentLocation")
        // Without the permission, the call only requests it, with code 714, and the answer stays
        // pending.
        assertEquals(714, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // The fix is stamped with the current time.
        val fix = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = -23.5; longitude = -46.6; time = System.currentTimeMillis() }
        shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix)
        activity.onRequestPermissionsResult(714, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Granting the permission and delivering code 714 completes the pending answer with the
        // network fix.
        assertEquals(mapOf("latitude" to -23.5, "longitude" to -46.6, "label" to "Minha localização atual"), answer.value)
    }

    @Test
    fun playVideoPlaysACachedFileAndDeletesItOnClose() {
        val file = File(activity.cacheDir, "preview.mp4").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        assertEquals(true, activity.call("meta", "playVideo", mapOf("path" to file.path)).value)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The dialog's content view holds a single VideoView pointed at the file.
        val video = dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as VideoView
        assertEquals(Uri.fromFile(file).toString(), shadowOf(video).videoURIString)
        dialog.dismiss()
        // Runs what the dismissal posted, so the deletion can be checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(file.exists())
        // The file is in filesDir, outside cacheDir, and gets the error code video.
        assertEquals("video", activity.call("meta", "playVideo", mapOf("path" to File(activity.filesDir, "x.mp4").apply { writeText("x") }.path)).code)
    }

    @Test
    fun recordVideoAnswersTheCopiedVideoTurnedByItsRotation() {
        val uri = Uri.parse("content://camera/video/1")
        val bytes = ByteArray(4096) { it.toByte() }
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        mapOf(METADATA_KEY_VIDEO_WIDTH to "1920", METADATA_KEY_VIDEO_HEIGHT to "1080", METADATA_KEY_VIDEO_ROTATION to "90", METADATA_KEY_DURATION to "5400")
            .forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, uri), key, value) }
        val answer = activity.call("meta", "recordVideo")
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.intent.action)
        assertEquals(713, started.requestCode)
        // Request code 713 and a duration limit of 90.
        assertEquals(90, started.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0))
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The answer becomes ready only after settle.
        activity.settle()
        val media = (answer.value as List<*>).single() as Map<*, *>
        // A rotation of 90 swaps 1920×1080 into width 1080 and height 1920. The duration arrives
        // as a Long.
        assertEquals(mapOf<String, Any>("width" to 1080, "height" to 1920, "durationMs" to 5400L), media - "path")
        // The copy must be byte-for-byte equal to what the camera URI served.
        assertTrue(File(media["path"] as String).readBytes().contentEquals(bytes))

        val cancelled = activity.call("meta", "recordVideo")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled capture answers an empty list straight away, with no settle needed.
        assertEquals(emptyList<Any>(), cancelled.value)
    }
}
