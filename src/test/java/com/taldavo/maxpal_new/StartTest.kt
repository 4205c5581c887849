package com.taldavo.maxpal_new

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView
import androidx.startup.InitializationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsSavedCountsAndAsksLocationThenStorage() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("maxpal", Context.MODE_PRIVATE).edit().putInt("minutes", 42).putInt("times", 7).commit()
        Robolectric.setupContentProvider(InitializationProvider::class.java)

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertEquals("00042", activity.findViewById<TextView>(R.id.minutescount_txt_lbl).text.toString())
        assertEquals("00007", activity.findViewById<TextView>(R.id.timescount_txt_lbl).text.toString())

        val location = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), location.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        activity.onRequestPermissionsResult(location.requestCode, location.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertArrayEquals(
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
    }
}
