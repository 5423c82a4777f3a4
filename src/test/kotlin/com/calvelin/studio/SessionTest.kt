package com.calvelin.studio

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @Test
    fun aValueWhoseCiphertextWasAlteredReadsAsNull() {
        val activity = launch().get()
        activity.call("session", "write", mapOf("name" to "token", "value" to "abc123"))
        activity.settle()
        val prefs = activity.getSharedPreferences("koue_private", Context.MODE_PRIVATE)
        val (iv, sealed) = prefs.getString("token", null)!!.split(":")
        val altered = sealed.toCharArray().also { it[0] = if (it[0] == 'A') 'B' else 'A' }.concatToString()
        prefs.edit().putString("token", "$iv:$altered").commit()
        assertEquals(null, activity.call("session", "read", mapOf("name" to "token")).value)
    }

    @Test
    fun aCommitCapturedBeforeACloseIsCancelled() {
        val epoch = NativeSessionEpoch()
        val before = epoch.capture()
        var ran = false
        epoch.close {}
        val error = runCatching { epoch.commit(before) { ran = true } }.exceptionOrNull()
        assertEquals("Entrada cancelada.", (error as IllegalStateException).message)
        assertFalse(ran)
        assertEquals(true, epoch.commit(epoch.capture()) { true })
    }
}
