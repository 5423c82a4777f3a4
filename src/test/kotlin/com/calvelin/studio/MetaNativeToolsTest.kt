package com.calvelin.studio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MetaNativeToolsTest {
    private val activity = launch().get()

    @Test
    fun aSecondPendingCallAnswersBusy() {
        activity.call("meta", "recordVideo")
        assertEquals("busy", activity.call("meta", "recordVideo").code)
        activity.call("meta", "currentLocation")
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
        ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS)
        assertFalse(late.done)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("location", late.code)
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS)
    }

    @Test
    fun videoSizeFoldsNegativeAndOverTurnAngles() {
        assertEquals(1080 to 1920, NativeMediaPolicy.videoSize(1920, 1080, -90))
        assertEquals(1080 to 1920, NativeMediaPolicy.videoSize(1920, 1080, 450))
        assertEquals(1920 to 1080, NativeMediaPolicy.videoSize(1920, 1080, -180))
    }
}
