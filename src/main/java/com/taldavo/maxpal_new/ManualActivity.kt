/*
 * Shows the product manual as a PDF. When a network connection exists, a background thread
 * downloads the file with OkHttp into the cache directory as manual.pdf and then hands it to the
 * PDFView on the main thread. Without a connection it opens the wireless settings and leaves this
 * screen.
 */
package com.taldavo.maxpal_new

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.link.DefaultLinkHandler
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.buffer
import okio.sink

class ManualActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manual)

        if(getNetworkState()){
            // OkHttp's execute blocks until the response arrives, and Android does not allow
            // network access on the main thread, so the download runs on its own thread.
            thread() {
                // A failed download (no route, timeout, unknown host) leaves the viewer empty
                // instead of ending the app.
                try {
                    downloadFile("https://www.vendor.example/archive/product/item/%E5%85%A8%E9%83%A8%E7%94%A2%E5%93%81%E7%9B%B8%E9%97%9C%E4%B8%8B%E8%BC%89%E5%8D%80/maxpal_massage_manual.pdf", baseContext.cacheDir)
                } catch (e: IOException) {
                }
            }
        }else{
            startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
            // Leaves this screen at once, so when the user returns from settings they see the
            // screen they came from.
            onBackPressed()
        }
    }

    fun v_btn_click(view: View?){
        onBackPressed()
    }

    fun downloadFile(url: String, dir: File) {
        val request = Request.Builder().url(url).build()
        val response = OkHttpClient().newCall(request).execute()
        // An error page is not the manual: it neither replaces the file nor goes to the viewer.
        if (!response.isSuccessful) {
            response.close()
            return
        }
        // Each successful download overwrites the same file in the cache directory.
        val downloadedFile = File(dir.absolutePath, "manual.pdf")
        val sink = downloadedFile.sink().buffer()

        // source and sink are both closed by use when the block ends, whether it ends normally or
        // by an exception.
        response.body?.source().use{
            source -> sink.use{
                it.writeAll(source!!)
                refreshPDF(downloadedFile)
            }
        }
    }

    fun refreshPDF(file: File?) {
        // PDFView is a view, so the load is posted to the main thread, which lets the download
        // thread call refreshPDF.
        runOnUiThread {
            findViewById<PDFView>(R.id.pdfView).fromFile(file)
                .linkHandler(DefaultLinkHandler(findViewById<PDFView>(R.id.pdfView)))
                .load()
        }
    }

    private fun getNetworkState(): Boolean {
        //取得手機系統的連線服務
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network this is null, and the result is false.
        val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        //進行判斷網路連線是否存在
        return networkInfo?.isConnected ?: false
    }
}
