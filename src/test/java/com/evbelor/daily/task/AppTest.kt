package com.evbelor.daily.task

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.DartSide

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startsAndAnswersOnBothChannels() {
        val dart = DartSide()
        assertEquals(1, dart.call("printer", "PrinterCreatorS", mapOf("model" to "PM271")))
        assertEquals(0, dart.call("printer", "PrinterCreatorS", mapOf("model" to "X1")))
        assertEquals("1.0.0", dart.call("scale", "getVersion"))
    }
}
