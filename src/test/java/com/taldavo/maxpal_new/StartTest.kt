/*
 * Checks the cold start from the launcher. Saved counts appear padded to five digits, and location
 * permission is asked first, with storage asked only once location is granted.
 */
package com.taldavo.maxpal_new

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsSavedCountsAndAsksLocationThenStorage() {
        val app = RuntimeEnvironment.getApplication()
        // Saved before launch, as counts from earlier sessions.
        app.getSharedPreferences("maxpal", Context.MODE_PRIVATE).edit().putInt("minutes", 42).putInt("times", 7).commit()
        val activity = App.launch().get()

        assertTrue(activity.intent.hasCategory(Intent.CATEGORY_LAUNCHER))
        assertEquals("00042", App.text(activity, R.id.minutescount_txt_lbl))
        assertEquals("00007", App.text(activity, R.id.timescount_txt_lbl))

        val location = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), location.requestedPermissions)
        // Granted in the shadow app and reported to the activity, as the system would do after the
        // dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        activity.onRequestPermissionsResult(location.requestCode, location.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The storage request comes only after the location result.
        assertArrayEquals(
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
    }
}
