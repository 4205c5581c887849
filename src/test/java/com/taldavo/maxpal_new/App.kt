/*
 * Drives the app under Robolectric as the launcher and a user would. launch prepares the Android
 * services the app leans on and starts MainActivity; open and back move between screens in the
 * lifecycle order Android uses; connected chains them into a scan, a pick and a connection that
 * leave a running session. Work the app posts runs only when the main looper is idled, so helpers
 * that trigger callbacks end with idle(), and idleUntil adds real waiting for timers on other
 * threads. modeFrame and strengthFrame give the bytes the app should write.
 */
package com.taldavo.maxpal_new

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.MassageDevice

/** Starts the app as the launcher does and drives its screens as a user does. */
object App {
    /**
     * Runs every main-looper task that is due now. Work posted by the app or from other threads
     * waits for the next call, so each step that triggers callbacks is followed by idle().
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Android's part: the manifest's provider starts WorkManager, the phone has a notification sound and its volume up, BT is on. */
    fun launch(): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        // WorkManager throws if it is initialised twice, and its instance can outlive a launch, so
        // the manifest's InitializationProvider runs only when no instance exists yet.
        if (WorkManagerImpl.getInstance() == null) Robolectric.setupContentProvider(InitializationProvider::class.java)
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Registers the notification sound with ShadowMediaPlayer as 100 ms long and prepared at
        // once. The shadow player rejects a source that is not registered, so the app's sound
        // would fail without this.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), ShadowMediaPlayer.MediaInfo(100, 0))
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        app.getSystemService(BluetoothManager::class.java).adapter.enable()
        // This is the launcher's intent, with CATEGORY_LAUNCHER as StartTest checks. setup() then
        // drives create, start and resume, and makes the window visible.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
    }

    /** Clicks [id] on [from] and opens the screen that the click starts, as Android would. */
    fun <T : Activity> open(from: ActivityController<out Activity>, id: Int, screen: Class<T>): ActivityController<T> {
        click(from.get(), id)
        // Robolectric only records a start request, so the requested intent is read back here and
        // the screen is built from it; if the click started nothing, this is null.
        val intent = shadowOf(from.get()).nextStartedActivity
        // The old screen pauses before the new one resumes and stops only after the new one is
        // shown, as on a phone.
        from.pause()
        val next = Robolectric.buildActivity(screen, intent).setup()
        from.stop()
        idle()
        return next
    }

    /** Closes [screen] once it has finished, and brings [back] to the front. */
    fun back(screen: ActivityController<out Activity>, back: ActivityController<out Activity>) {
        // Fails the test unless the screen called finish() itself, for example from its x or v
        // button.
        check(screen.get().isFinishing)
        screen.pause()
        // The screen behind gets onRestart, onStart and onResume before the closing one stops and
        // is destroyed.
        back.restart().start().resume()
        screen.stop().destroy()
        idle()
    }

    /** Launches, scans, picks the device, taps v, and the device reports power and touch: the scan screen closes. */
    fun connected(): Pair<ActivityController<MainActivity>, MassageDevice> {
        val main = launch()
        val device = MassageDevice("00:00:00:00:00:01", "MAXPAL-A")
        val scan = open(main, R.id.bt_switch_btn, BTScanActivity::class.java)
        // Advertised only after the scan screen is open, because advertise reaches only the scans
        // running at that moment.
        device.advertise(-60)
        idle()
        // This is the only row, so index 0 is this device.
        shadowOf(rows(scan.get())).performItemClick(0)
        click(scan.get(), R.id.v_btn)
        // Lets the connection, service discovery and notification setup run on the main looper.
        idle()
        device.power = 80
        // Power byte 80 lands in the top battery band, and touch 50 counts as touching. The scan
        // screen closes only once power is reported.
        device.touch = 50
        report(device)
        // back() checks that the scan screen is finishing, which the power report above caused.
        back(scan, main)
        return main to device
    }

    /**
     * Sends one notification from the device, then idles so the app's main-looper handling of it
     * has run before the caller asserts.
     */
    fun report(device: MassageDevice) {
        device.sendState()
        idle()
    }

    /** The scan list, laid out as the screen shows it, [height] pixels tall. */
    fun rows(scan: BTScanActivity, height: Int = 800): ListView = scan.findViewById<ListView>(R.id.bt_tableview).also { list ->
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        // A ListView creates its row views only in layout, so this layout is what lets getChildAt
        // return rows; a smaller height leaves fewer rows.
        list.layout(0, 0, 480, height)
    }

    /** Runs the main looper, while other threads go on, until [done] holds or [millis] have passed. */
    fun idleUntil(millis: Long, done: () -> Boolean) {
        // Uses a wall-clock deadline with 10 ms sleeps, so timers on other threads get real time.
        // On timeout it just returns, and the caller must check.
        val until = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < until) {
            Thread.sleep(10)
            idle()
        }
    }

    /** Runs the main looper until the session's timer has ticked down the time label, [ticks] times. */
    fun waitForTicks(main: MainActivity, ticks: Int) {
        repeat(ticks) {
            val label = text(main, R.id.time_txt_lbl)
            // Waits up to 3 s per tick; the tick must change the label as it was read before
            // waiting.
            idleUntil(3000) { text(main, R.id.time_txt_lbl) != label }
            check(text(main, R.id.time_txt_lbl) != label) { "no tick" }
        }
    }

    /**
     * Bytes the app is expected to write on fff1 to set a mode. Byte 1 is the mode, which
     * MassageDevice keeps.
     */
    fun modeFrame(mode: Int) = byteArrayOf(190.toByte(), mode.toByte(), 0, 3, 0, 118, 0, 2)

    /**
     * Bytes for a strength write: byte 2 is strength × 3, so strength 30 gives 90. MassageDevice
     * tells this frame from a mode frame by its byte 5.
     */
    fun strengthFrame(mode: Int, strength: Int) =
        byteArrayOf(190.toByte(), mode.toByte(), (strength * 3).toByte(), 3, 0, 152.toByte(), 0, 3, 22)

    /** Taps [id] on the main screen; the write's completion comes in and the device reports its state. */
    fun tap(main: MainActivity, id: Int, device: MassageDevice) {
        // The click and idle deliver the write and its completion; the report then lets the app
        // see the new state.
        click(main, id)
        idle()
        report(device)
    }

    /**
     * performClick returns false when the view has no click listener, so check fails the test on a
     * dead button.
     */
    fun click(screen: Activity, id: Int) = check(screen.findViewById<View>(id).performClick())

    fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /**
     * Gives the drawable's source resource id, which tests compare with R.drawable values.
     */
    fun image(screen: Activity, id: Int) = shadowOf(screen.findViewById<ImageView>(id).drawable).createdFromResId
}
