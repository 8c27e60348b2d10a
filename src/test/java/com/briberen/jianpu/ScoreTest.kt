/*
 * Robolectric tests of ScoreActivity, which gets a title, a source name and a payload as intent
 * extras, loads that score's pages and shows them one at a time. Each test opens the screen
 * through open() or through the intent that MainActivity started, then calls settled() until the
 * progress view is GONE, because loading happens on worker threads. Any click that loads again
 * (next, previous, save) needs another settle or wait before its assertions. The checks cover the
 * page counter, the empty text and retry button, saving to MediaStore, and double-tap zoom.
 */
package com.briberen.jianpu

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

/**
 * NATIVE graphics give bitmaps real pixels, so Bitmap.sameAs in the zoom test compares actual
 * drawings.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScoreTest {

    @Before
    fun setUp() {
        // Reading this lazy property starts the local score-site server once per sandbox and sets
        // the JVM's http proxy to it. It must happen before any activity begins loading.
        Stubs.sites
    }

    /**
     * In these tests the payload is a relative "/static/…" path for "芊芊歌谱" and a full
     * XiaoLuSource.BASE song URL for "小鹿简谱".
     */
    private fun open(source: String, payload: String, title: String = "歌"): ScoreActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ScoreActivity::class.java)
            .putExtra("title", title).putExtra("source", source).putExtra("payload", payload)
        // setup() takes the activity through create, start and resume, so loading has begun but
        // not finished when this returns.
        return Robolectric.buildActivity(ScoreActivity::class.java, intent).setup().get()
    }

    /**
     * Loading counts as done once the progress view is GONE. waitUntil fails after 15 seconds.
     */
    private fun ScoreActivity.settled() = waitUntil { findViewById<View>(R.id.progress).visibility == View.GONE }

    private fun ScoreActivity.pageInfo() = findViewById<TextView>(R.id.pageInfo).text.toString()

    @Test
    fun tappingAResultShowsItsPagesWithPrevAndNext() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<EditText>(R.id.input).setText("茉莉花")
        main.findViewById<View>(R.id.searchButton).performClick()
        waitUntil { main.findViewById<View>(R.id.progress).visibility == View.GONE }
        // rows() lays the list out first, because children exist to click only after layout.
        main.findViewById<RecyclerView>(R.id.list).rows()[0].performClick()

        // The row click only records the ScoreActivity intent with the extras the list built, so
        // the test builds the activity from that same intent.
        val intent = shadowOf(main).nextStartedActivity
        val score = Robolectric.buildActivity(ScoreActivity::class.java, intent).setup().get()
        score.settled()
        assertEquals(View.VISIBLE, score.findViewById<View>(R.id.photo).visibility)
        // The counter reads as the 1-based current page over the page count.
        assertEquals("1 / 3", score.pageInfo())
        score.findViewById<View>(R.id.nextPage).performClick()
        score.settled()
        assertEquals("2 / 3", score.pageInfo())
        score.findViewById<View>(R.id.prevPage).performClick()
        score.settled()
        assertEquals("1 / 3", score.pageInfo())
    }

    @Test
    fun missingScoresShowTheirTexts() {
        // The song page for song 3 lists no images. The screen shows a text and leaves retry
        // hidden.
        val video = open("小鹿简谱", "${XiaoLuSource.BASE}/song/3").apply { settled() }
        assertTrue(video.text(R.id.empty).startsWith("这条曲谱没有图片谱"))
        assertEquals(View.GONE, video.findViewById<View>(R.id.retry).visibility)

        // A page that yields no images gets a different text, and this time retry is visible.
        val noImages = open("芊芊歌谱", "/static/110.html").apply { settled() }
        assertTrue(noImages.text(R.id.empty).startsWith("这首谱没读出来"))
        assertEquals(View.VISIBLE, noImages.findViewById<View>(R.id.retry).visibility)

        val gone = open("芊芊歌谱", "/static/107.html").apply { settled() }
        assertTrue(gone.text(R.id.empty).startsWith("这首歌的谱图已经没了"))

        // An empty payload fails during setup itself, so no settle is needed and the whole text is
        // compared.
        val noPayload = open("芊芊歌谱", "")
        assertEquals("没有拿到谱子地址", noPayload.text(R.id.empty))
    }

    @Test
    fun aPageThatIsNotAnImageGivesWayToTheNextOne() {
        // The page that is not an image is passed over, so the photo is still shown and the
        // counter reads 1 / 2.
        val score = open("芊芊歌谱", "/static/103.html").apply { settled() }
        assertEquals(View.VISIBLE, score.findViewById<View>(R.id.photo).visibility)
        assertEquals("1 / 2", score.pageInfo())
    }

    @Test
    fun saveAddsTheShownPageToPicturesThroughMediaStore() {
        val written = ByteArrayOutputStream()
        val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        // The shadow resolver keeps written bytes only for URIs with a registered stream. Both
        // saves in this test write into the one buffer.
        for (id in 1..2) resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/$id"), written)
        // This reads the ContentValues of the most recent insert, so it is only meaningful after a
        // save has finished.
        fun saved() = resolver.insertStatements.last().contentValues

        // From the title "茉莉花(简谱)" the saved name keeps "茉莉花", drops the bracket part and adds
        // "_2" for the page shown.
        val score = open("芊芊歌谱", "/static/101.html", "茉莉花(简谱)").apply { settled() }
        score.findViewById<View>(R.id.nextPage).performClick()
        score.settled()
        score.findViewById<View>(R.id.save).performClick()
        // Saving finishes off the main thread, so the test waits for its toast.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("已保存到 相册/简谱/\n茉莉花_2.gif", ShadowToast.getTextOfLatestToast())
        assertEquals("茉莉花_2.gif", saved().getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("image/gif", saved().getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertEquals("Pictures/简谱", saved().getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        // The GIF signature shows that the stored bytes are the page image in its own format.
        assertEquals("GIF8", String(written.toByteArray().copyOf(4)))

        val single = open("小鹿简谱", "${XiaoLuSource.BASE}/song/5", "荷塘月色").apply { settled() }
        single.findViewById<View>(R.id.save).performClick()
        // The earlier toast is still the latest until this save finishes, so the wait checks the
        // new name. A single-page song gets no page suffix.
        waitUntil { ShadowToast.getTextOfLatestToast()!!.endsWith("荷塘月色.jpg") }
        assertEquals("image/jpeg", saved().getAsString(MediaStore.Images.Media.MIME_TYPE))
    }

    @Test
    fun doubleTapZoomsInAndBackToFit() {
        val score = open("小鹿简谱", "${XiaoLuSource.BASE}/song/1").apply { settled() }
        val photo = score.findViewById<ZoomImageView>(R.id.photo)
        // The view gets a fixed 600x800 size so that every drawing has the same frame.
        photo.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        photo.layout(0, 0, 600, 800)
        fun drawn() = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).also { photo.draw(Canvas(it)) }
        fun doubleTap() {
            val t = SystemClock.uptimeMillis()
            // There are two presses of 50 ms at one point, with 70 ms between the first release
            // and the second press.
            for ((dt, action) in listOf(0 to MotionEvent.ACTION_DOWN, 50 to MotionEvent.ACTION_UP,
                    120 to MotionEvent.ACTION_DOWN, 170 to MotionEvent.ACTION_UP)) {
                photo.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, 300f, 300f, 0))
            }
        }
        val fit = drawn()
        doubleTap()
        val zoomed = drawn()
        // The first double tap must change the pixels, and the second must bring back exactly the
        // fitted drawing.
        assertFalse(fit.sameAs(zoomed))
        doubleTap()
        assertTrue(fit.sameAs(drawn()))
    }
}
