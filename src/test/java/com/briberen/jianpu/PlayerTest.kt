package com.briberen.jianpu

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.View
import android.widget.ImageButton
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.atomic.AtomicLong

@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    private val defaultUrl = DynamicApi.baseUrl
    private lateinit var controller: ActivityController<DynamicScoreActivity>
    private val activity get() = controller.get()
    private val view get() = activity.findViewById<JianpuView>(R.id.scoreView)

    @Before
    fun setUp() {
        DynamicApi.baseUrl = Stubs.backend.url
        val intent = Intent(RuntimeEnvironment.getApplication(), DynamicScoreActivity::class.java)
            .putExtra("songId", 2L).putExtra("title", "小星星")
        controller = Robolectric.buildActivity(DynamicScoreActivity::class.java, intent).setup()
        waitUntil { activity.findViewById<View>(R.id.progress).visibility == View.GONE }
    }

    @After
    fun tearDown() {
        DynamicApi.baseUrl = defaultUrl
    }

    private fun status() = activity.text(R.id.statusLine)

    private fun playIcon() =
        shadowOf(activity.findViewById<ImageButton>(R.id.playButton).drawable).createdFromResId

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    @Test
    fun aLongSongWrapsIntoSeveralRows() {
        fun heightAt(width: Int): Int {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            return view.measuredHeight
        }
        val wide = heightAt(100_000)
        assertTrue(heightAt(720) > wide)
        assertEquals("字号 100% · 共 42 个音符 · 上下滑动看谱", status())
    }

    @Test
    fun playStartsAndPausingTheScreenStopsIt() {
        click(R.id.playButton)
        assertTrue(view.isPlaying)
        assertEquals(android.R.drawable.ic_media_pause, playIcon())
        controller.pause()
        assertFalse(view.isPlaying)
        assertEquals(android.R.drawable.ic_media_play, playIcon())
    }

    @Test
    fun playsEveryBeatAtTheTempoTimesSpeedThenCallsTheListener() {
        val seconds = AtomicLong()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, format ->
            seconds.addAndGet(data.size * 1000L / 2 / format.sampleRate)
        }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            repeat(4) { click(R.id.speedUp) }
            click(R.id.playButton)
            waitUntil { !view.isPlaying }
            assertEquals(android.R.drawable.ic_media_play, playIcon())
            // 48 beats at 100 BPM, twice as fast: 14.4 s
            assertEquals(14_400.0, seconds.get().toDouble(), 50.0)
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }

    @Test
    fun fontSpeedAndPitchButtonsStopAtTheirLimits() {
        click(R.id.fontUp)
        click(R.id.speedUp)
        click(R.id.pitchDown)
        assertEquals("字号 115% · 速度 x1.25 · -1 半音 · 共 42 个音符 · 上下滑动看谱", status())

        repeat(2) { click(R.id.speedDown) }
        assertEquals(0.75f, view.speedFactor)
        click(R.id.speedDown)
        click(R.id.speedDown)
        assertEquals("已经最慢了", ShadowToast.getTextOfLatestToast())
        assertEquals(0.5f, view.speedFactor)

        repeat(4) { click(R.id.fontDown) }
        assertEquals(55, view.fontPercent)
        click(R.id.fontDown)
        assertEquals("已经是最小了", ShadowToast.getTextOfLatestToast())
        assertEquals(55, view.fontPercent)

        repeat(14) { click(R.id.pitchUp) }
        assertEquals("已经最高了", ShadowToast.getTextOfLatestToast())
        assertEquals(12, view.transpose)
    }

    @Test
    fun landscapeButtonAndConfigurationChange() {
        click(R.id.landscapeToggle)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange(Configuration(activity.resources.configuration))
        assertTrue(status().startsWith("横屏 · 字号 100%"))
    }
}
