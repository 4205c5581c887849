/*
 * Checks the manual screen. Online, it starts a download on a background thread, and downloadFile
 * saves the served bytes in the cache and hands the file to the PDFView. With no active network,
 * it sends the user to wireless settings and closes.
 */
package com.taldavo.maxpal_new

import android.content.Context
import android.net.ConnectivityManager
import android.provider.Settings
import com.github.barteksc.pdfviewer.PDFView
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ManualTest {
    @Test
    fun downloadsTheManualIntoTheCacheAndHandsItToThePdfView() {
        val main = App.launch()
        val failures = mutableListOf<Throwable>()
        // Uncaught exceptions on background threads would not fail the test, so they are collected
        // here and checked to be empty.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> failures.add(e) }
        // Records the threads alive before the screen opens, so the ones the screen starts can be
        // told apart.
        val running = Thread.getAllStackTraces().keys
        val manual = App.open(main, R.id.manual_btn, ManualActivity::class.java)
        // the download the screen starts finds no server at the manual's host, and the app goes on
        (Thread.getAllStackTraces().keys - running).filter { it.name.startsWith("Thread-") }.forEach { it.join(10_000) }
        assertEquals(listOf<Throwable>(), failures)
        val view = manual.get().findViewById<PDFView>(R.id.pdfView)
        // No file has reached the view yet.
        assertTrue(view.isRecycled)
        val pdf = "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n".toByteArray()
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody(Buffer().write(pdf)))
            // Runs on the test thread and has finished when it returns; use() closes the server
            // afterwards.
            manual.get().downloadFile(server.url("/manual.pdf").toString(), manual.get().cacheDir)
        }
        // load() took the file; pdfium, a native library, cannot open it on the JVM, and its error,
        // once the main looper runs, recycles the view again
        assertFalse(view.isRecycled)
        val file = File(manual.get().cacheDir, "manual.pdf")
        // The saved file holds exactly the served bytes.
        assertArrayEquals(pdf, file.readBytes())

        // v closes the manual screen.
        App.click(manual.get(), R.id.v_btn)
        assertTrue(manual.get().isFinishing)
    }
}

@RunWith(RobolectricTestRunner::class)
class ManualOfflineTest {
    @Test
    fun withNoNetworkOpensWirelessSettingsAndCloses() {
        val main = App.launch()
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Leaves no active network, as when the phone is offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val manual = App.open(main, R.id.manual_btn, ManualActivity::class.java)
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(manual.get()).nextStartedActivity.action)
        assertTrue(manual.get().isFinishing)
    }
}
