package com.calvelin.studio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Launches MainActivity as Android would and plays the Dart side over its channels, one test a job. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startsWithTheAppsPackageAndAnswersOnTheMetaChannel() {
        assertEquals("com.calvelin.studio", activity.packageName)
        val path = activity.call("meta", "mediaCachePath").value as String
        val file = File(path)
        assertEquals(activity.cacheDir.canonicalPath, file.parentFile!!.canonicalPath)
        assertTrue(file.isFile && file.length() == 0L && path.endsWith(".mp4"))
    }
}
