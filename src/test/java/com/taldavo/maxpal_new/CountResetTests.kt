/*
 * One helper runs the same reset check for the minutes screen and the times screen, each opened
 * from a launched main screen with a saved count of 42.
 */
package com.taldavo.maxpal_new

import android.app.Activity
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** x on the count's screen keeps the saved count; v clears it, and the main screen shows 00000. */
private fun <T : Activity> resetFromMain(button: Int, screen: Class<T>, key: String, label: Int) {
    val saved = RuntimeEnvironment.getApplication().getSharedPreferences("maxpal", Context.MODE_PRIVATE)
    // commit() writes synchronously, so the main screen reads 42 when it is created.
    saved.edit().putInt(key, 42).commit()
    val main = App.launch()

    val keep = App.open(main, button, screen)
    App.click(keep.get(), R.id.x_btn)
    App.back(keep, main)
    // Counts show as five digits, padded with zeros.
    assertEquals("00042", App.text(main.get(), label))
    assertEquals(42, saved.getInt(key, 0))

    val clear = App.open(main, button, screen)
    App.click(clear.get(), R.id.v_btn)
    App.back(clear, main)
    assertEquals("00000", App.text(main.get(), label))
    // The default of -1 shows that the key was written as 0, not removed.
    assertEquals(0, saved.getInt(key, -1))
}

@RunWith(RobolectricTestRunner::class)
class MinuteResetTest {
    @Test
    fun minutesScreenClearsSavedMinutes() =
        resetFromMain(R.id.minutescount_btn, MinuteActivity::class.java, "minutes", R.id.minutescount_txt_lbl)
}

@RunWith(RobolectricTestRunner::class)
class TimeResetTest {
    @Test
    fun timesScreenClearsSavedTimes() =
        resetFromMain(R.id.timescount_btn, TimeActivity::class.java, "times", R.id.timescount_txt_lbl)
}
