package com.briberen.jianpu

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.briberen.jianpu.stubs.LibraryBackendStub
import com.briberen.jianpu.stubs.ScoreSitesStub
import org.robolectric.Shadows.shadowOf

/** The stand-ins, started once per test sandbox; the sites are reached through the proxy setting. */
object Stubs {
    /**
     * Lazy, so the server starts once, on first touch. The proxy is set before any request is
     * made.
     */
    val sites: ScoreSitesStub by lazy { ScoreSitesStub().also { it.useAsProxy() } }
    /**
     * Started with DynamicApi.API_KEY, so the app's requests pass its key check.
     */
    val backend: LibraryBackendStub by lazy { LibraryBackendStub(DynamicApi.API_KEY) }
}

/** Runs the main looper until [done] holds, so what the screens' worker threads post arrives. */
fun waitUntil(done: () -> Boolean) {
    // After 15 seconds the check below throws IllegalStateException("timed out").
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        // Runs the tasks already posted to the main looper. The sleep below gives the worker
        // threads time to post more.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** Lays the list out and returns its row views. */
fun RecyclerView.rows(): List<View> {
    // The 4000 px height lets every row be laid out, since RecyclerView only creates rows for the
    // space it fills.
    val spec = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY)
    measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), spec)
    layout(0, 0, 720, 4000)
    return (0 until childCount).map { getChildAt(it) }
}

fun View.text(id: Int): String = findViewById<android.widget.TextView>(id).text.toString()
fun android.app.Activity.text(id: Int): String = window.decorView.text(id)
