/*
 * Shows one song as numbered musical notation: it reads a song id and title from the launching
 * intent, fetches the song detail on a single background thread and hands the bars, key and tempo
 * to the score view on the UI thread. Toolbar buttons route font, speed, pitch and play actions to
 * the score view, and each of them finishes by rebuilding the status line from the view's current
 * state. Orientation switches resize the toolbar buttons and text and force the score to lay out
 * again. Errors replace the score with a message in the empty text area.
 */
package com.briberen.jianpu

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.briberen.jianpu.databinding.ActivityDynamicScoreBinding
import java.util.concurrent.Executors
import kotlin.math.abs

/**
 * 简谱查看。
 */
class DynamicScoreActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDynamicScoreBinding
    /**
     * Total notes across all bars; it stays 0 until render succeeds and is shown in the status
     * line.
     */
    private var noteCount: Int = 0
    /**
     * One worker thread, so loads run in order; onDestroy shuts it down.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /** 竖屏时顶栏标题字号倍数 */
    private val titleScale: Float = 1.0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDynamicScoreBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra gives 0, which the id check below turns into an error message.
        val id = intent.getLongExtra(EXTRA_ID, 0L)
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()

        binding.toolbarTitle.text = title.ifBlank { "简谱" }
        binding.back.setOnClickListener { finish() }
        binding.playButton.setOnClickListener {
            binding.scoreView.toggle()
            refreshPlayIcon()
        }
        binding.landscapeToggle.setOnClickListener { toggleOrientation() }

        binding.fontUp.setOnClickListener { adjustFont(0.15f) }
        binding.fontDown.setOnClickListener { adjustFont(-0.15f) }
        binding.speedDown.setOnClickListener { adjustSpeed(-0.25f) }
        binding.speedUp.setOnClickListener { adjustSpeed(0.25f) }
        binding.pitchDown.setOnClickListener { adjustPitch(-1) }
        binding.pitchUp.setOnClickListener { adjustPitch(1) }

        binding.scoreView.setOnPlayStateChanged { refreshPlayIcon() }

        // Listeners are set before this early return, so the back button still works on the error
        // screen.
        if (id <= 0L) {
            showError("没有拿到这首谱", showRetry = false)
            return
        }
        load(id)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val land = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Sizes are in dp and are turned into pixels with the screen density, e.g. 52 dp at
        // density 2.75 gives 143 px.
        val buttonSize = if (land) 48 else 52
        binding.back.layoutParams = binding.back.layoutParams.apply {
            width = (buttonSize * density).toInt()
            height = (buttonSize * density).toInt()
        }
        binding.playButton.layoutParams = binding.playButton.layoutParams.apply {
            width = (buttonSize * density).toInt()
            height = (buttonSize * density).toInt()
        }
        binding.landscapeToggle.layoutParams = binding.landscapeToggle.layoutParams.apply {
            width = (buttonSize * density).toInt()
            height = (buttonSize * density).toInt()
        }
        // Landscape enlarges the title and meta text slightly, e.g. the title becomes 21 × 1.06 =
        // 22.26 sp.
        val base = if (land) 1.06f else titleScale
        binding.toolbarTitle.setTextSize(21f * base)
        binding.songMeta.setTextSize(13f * base)
        binding.statusLine.textSize = if (land) 15f else 14f
        // 横竖屏尺寸变了要重排
        binding.scoreView.requestLayout()
        binding.scoreView.invalidate()
        updateStatus()
        // updateStatus has just rewritten the line, so the orientation tag is added only once per
        // change.
        val orientTag = if (land) "横屏" else "竖屏"
        binding.statusLine.text = "$orientTag · ${binding.statusLine.text}"
    }

    private fun refreshPlayIcon() {
        binding.playButton.setImageResource(
            if (binding.scoreView.isPlaying) android.R.drawable.ic_media_pause
            else android.R.drawable.ic_media_play,
        )
    }

    private fun toggleOrientation() {
        val cfg = resources.configuration
        // Any orientation other than landscape counts as portrait, so the next request is
        // landscape.
        val goLandscape = cfg.orientation != Configuration.ORIENTATION_LANDSCAPE
        requestedOrientation = if (goLandscape) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    private val density: Float
        get() = resources.displayMetrics.density

    private fun load(id: Long) {
        binding.progress.visibility = View.VISIBLE
        binding.empty.visibility = View.GONE
        // The network call runs off the UI thread; a failure becomes Err with the exception
        // message or a generic fallback.
        executor.execute {
            val outcome = try {
                Outcome.Ok(DynamicApi.detail(id))
            } catch (e: Exception) {
                Outcome.Err(e.message ?: "未知错误")
            }
            // Views may only be touched on the UI thread, so the result is handled there.
            runOnUiThread {
                binding.progress.visibility = View.GONE
                when (outcome) {
                    is Outcome.Ok -> render(outcome.detail)
                    is Outcome.Err -> {
                        // An authorization failure gets its own message and no retry, since
                        // repeating the request would fail the same way.
                        val msg = if (outcome.isUnauthorized()) {
                            "曲库钥匙无效\n服务端可能轮换过 DYN_API_KEY\n需要更新 app"
                        } else {
                            "读取失败\n${outcome.msg}"
                        }
                        showError(msg, showRetry = !outcome.isUnauthorized())
                    }
                }
            }
        }
    }

    private fun render(detail: DynamicApi.SongDetail) {
        val b = detail.brief
        // Bars that have no notes are counted too, so a song that has bars but no notes still ends
        // as an error.
        noteCount = detail.bars.sumOf { it.notes.size }
        if (detail.bars.isEmpty() || noteCount == 0) {
            showError("这首谱没有音符\n点「返回」换一首", showRetry = false)
            return
        }

        // The singer is left out when it is blank or equals the placeholder singer text, e.g.
        // giving "3星 · 24 小节".
        binding.songMeta.text = listOfNotNull(
            b.singer.takeIf { it.isNotBlank() && it != "未标歌手" },
            "${b.difficulty}星",
            "${detail.bars.size} 小节",
        ).joinToString(" · ")

        binding.toolbarTitle.text = b.title
        // The tonic is set before setScore so the new score is played relative to this key; when
        // the detail has no bpm above 0, the brief's bpm is used.
        binding.scoreView.tonicMidi = tonicMidi(detail.keySignature)
        binding.scoreView.setScore(
            title = detail.title.ifBlank { b.title },
            composer = detail.composer,
            lyricist = detail.lyricist,
            keySignature = detail.keySignature,
            beatNum = detail.beatNum,
            beatType = detail.beatType,
            bpm = detail.bpm.takeIf { it > 0 } ?: b.bpm,
            bars = detail.bars,
        )
        binding.empty.visibility = View.GONE
        updateStatus()
    }

    /** 调号主音的 MIDI 音高（C4=60） */
    private fun tonicMidi(key: String): Int {
        // Only a leading letter and an optional sharp or lowercase flat are read; a key that does
        // not match gives C4 (60).
        val m = Regex("""^([A-Ga-g])([#b]?)""").find(key.trim()) ?: return 60
        val baseName = m.groupValues[1].uppercase()
        val acc = m.groupValues[2]
        val pc = when (baseName) {
            "C" -> 0
            "D" -> 2
            "E" -> 4
            "F" -> 5
            "G" -> 7
            "A" -> 9
            else -> 11
        }
        // An accidental shifts the pitch class by one semitone, so "Eb" gives 4 − 1 = 3 and "F#"
        // gives 6.
        val p = pc + when (acc) {
            "#" -> 1
            "b" -> -1
            else -> 0
        }
        // The result is always in the octave above C4, e.g. "Bb" gives 70 and "Cb" gives 59.
        return 60 + p
    }

    private fun adjustFont(delta: Float) {
        val changed = binding.scoreView.scaleFont(delta)
        // The view returns false when the size is already at its limit; the toast names that limit
        // from the sign of delta.
        if (!changed) {
            val msg = if (delta > 0) "已经是最大了" else "已经是最小了"
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
        updateStatus()
    }

    private fun adjustSpeed(delta: Float) {
        val changed = binding.scoreView.adjustSpeed(delta)
        if (!changed) {
            val msg = if (delta > 0) "已经最快了" else "已经最慢了"
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
        updateStatus()
    }

    private fun adjustPitch(delta: Int) {
        val changed = binding.scoreView.adjustTranspose(delta)
        if (!changed) {
            val msg = if (delta > 0) "已经最高了" else "已经最低了"
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
        updateStatus()
    }

    private fun updateStatus() {
        val v = binding.scoreView
        // A speed within 0.01 of normal is not shown; otherwise trailing zeros are removed, so
        // 1.50 shows as "x1.5" and 2.00 as "x2".
        val speedInfo = if (abs(v.speedFactor - 1f) < 0.01f) {
            ""
        } else {
            " · 速度 x${String.format("%.2f", v.speedFactor).trimEnd('0').trimEnd('.')}"
        }
        // Zero transposition is hidden; a positive value gets an explicit plus, e.g. "+2 半音".
        val pitchInfo = if (v.transpose == 0) {
            ""
        } else {
            val sign = if (v.transpose > 0) "+" else ""
            " · $sign${v.transpose} 半音"
        }
        binding.statusLine.text =
            "字号 ${v.fontPercent}%$speedInfo$pitchInfo · 共 $noteCount 个音符 · 上下滑动看谱"
    }

    /** 错误提示：显示在 empty 文字区 */
    private fun showError(msg: String, showRetry: Boolean) {
        // The empty area shows the message, and the status line is replaced with a fixed failure
        // text.
        binding.empty.visibility = View.VISIBLE
        binding.empty.text = msg
        binding.statusLine.text = "没能显示这首谱"
    }

    override fun onPause() {
        super.onPause()
        // Playback stops when the screen leaves the foreground, and the icon is updated to match.
        binding.scoreView.pause()
        refreshPlayIcon()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view is cleared of its callback into this activity before the worker is stopped.
        binding.scoreView.setOnPlayStateChanged(null)
        // A load that is still running is interrupted, so it may never post its result.
        executor.shutdownNow()
    }

    private sealed class Outcome {
        data class Ok(val detail: DynamicApi.SongDetail) : Outcome()
        data class Err(val msg: String) : Outcome() {
            /**
             * An unauthorized error is found only by a marker text in the message.
             */
            fun isUnauthorized(): Boolean = msg.contains("未授权")
        }
    }

    companion object {
        const val EXTRA_ID = "songId"
        const val EXTRA_TITLE = "title"
        const val EXTRA_SINGER = "singer"
    }
}
