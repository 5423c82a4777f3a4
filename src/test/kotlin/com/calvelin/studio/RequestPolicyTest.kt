package com.calvelin.studio

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RequestPolicyTest {
    @Test
    fun theManifestSendsBothCallbackFormsToMainActivity() {
        val packageManager = RuntimeEnvironment.getApplication().packageManager
        for (url in listOf("https://app.example/auth/app/complete", "exampleapp://auth/complete")) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
            assertEquals(MainActivity::class.java.name, packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        }
    }

    @Test
    fun callbackAcceptsOnlyTheExactForms() {
        assertTrue(NativeRequestPolicy.callback("https", "app.example", "/auth/app/complete", 443, null))
        assertFalse(NativeRequestPolicy.callback("https", "app.example", "/auth/app/complete", -1, "eve"))
        assertFalse(NativeRequestPolicy.callback("https", "app.example", "/auth/app/other", -1, null))
        assertFalse(NativeRequestPolicy.callback("http", "app.example", "/auth/app/complete", -1, null))
        assertFalse(NativeRequestPolicy.callback("https", "app.example", "/auth/app/complete", 8443, null))
        assertFalse(NativeRequestPolicy.callback("exampleapp", "auth", "/complete", 443, null))
    }
}
