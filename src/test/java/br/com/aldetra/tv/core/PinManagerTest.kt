/*
 * Checks PinManager on the Robolectric application context. No PIN exists until setPin stores one.
 * verify accepts only that exact PIN, and clear removes it. setPin throws IllegalArgumentException
 * for a PIN that is too short.
 */
package br.com.aldetra.tv.core

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinManagerTest {
    private val pins = PinManager(ApplicationProvider.getApplicationContext())

    @Test
    fun setPinThenVerifyRightAndWrong() {
        // A fresh install has no PIN, so no built-in PIN opens anything.
        assertFalse(pins.hasPin())
        assertFalse(pins.verify("1234"))
        pins.setPin("4821")
        assertTrue(pins.verify("4821"))
        assertFalse(pins.verify("1234"))
        // Same length as the stored PIN and one character off, with a letter in it, and still
        // refused.
        assertFalse(pins.verify("48a1"))
        pins.clear()
        assertFalse(pins.hasPin())
    }

    @Test(expected = IllegalArgumentException::class)
    fun pinLengthRule() {
        pins.setPin("123")
    }
}
