/*
 * Shows a song's score images one page at a time, lets the user flip pages and saves the current
 * page to the public Pictures folder. onCreate reads the intent extras into fields, and load then
 * resolves the image list on a background thread and hands page 0 to loadImage. Fetching, decoding
 * and saving all run on one single-thread executor, so they execute in the order they were queued,
 * and each posts its result back with runOnUiThread. sourceName picks the download path, and
 * detailPage, set by fetchImages, is later reused as the Referer and as the base for relative
 * image addresses.
 */
package com.briberen.jianpu

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.briberen.jianpu.databinding.ActivityScoreBinding
import java.io.File
import java.util.concurrent.Executors

/**
 * 显示一首歌的简谱图片（可翻页，可保存到相册）。
 *
 * 靠 EXTRA_SOURCE 区分谱面来源：
 *  - 简谱之家：图片下载带 Referer，走 JianPuSource.fetchBinary
 *  - 小鹿简谱：统一走 XiaoLuSource.downloadImage
 *
 * 保存时从图片原地址直接下载，存的是同一份字节。
 */
class ScoreActivity : AppCompatActivity() {

    private lateinit var binding: ActivityScoreBinding
    /**
     * One worker thread, so a save queued after a page load runs only once that load has finished.
     * onDestroy shuts it down.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /** 当前这首歌的谱图地址（一首歌可能多页谱） */
    private var imageUrls: List<String> = emptyList()
    /** 当前页在 imageUrls 里的下标（一首歌可能多页谱） */
    private var pageIndex = 0
    /** 简谱之家的谱图地址（做 Referer 用；小鹿不用） */
    private var detailPage = ""
    /** 歌本来自哪个源（决定下载走哪种方式） */
    private var sourceName = ""
    /** 传入的 payload：按源从中取出谱图地址 */
    private var payload = ""

    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_SINGER = "singer"
        const val EXTRA_PAYLOAD = "payload"
        const val EXTRA_RENDER = "render"
        const val EXTRA_SOURCE = "source"   // 决定走哪个源取谱 / 图片带哪种 Referer
        private const val REQ_SAVE = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityScoreBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Missing extras become empty strings, so an intent without a payload reaches load's blank
        // check instead of failing.
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val singer = intent.getStringExtra(EXTRA_SINGER).orEmpty()
        sourceName = intent.getStringExtra(EXTRA_SOURCE).orEmpty()
        payload = intent.getStringExtra(EXTRA_PAYLOAD).orEmpty()

        binding.toolbarTitle.text = cleanTitle(title)
        binding.sourceTag.text = sourceName
        binding.sourceTag.visibility = if (sourceName.isBlank()) View.GONE else View.VISIBLE

        binding.back.setOnClickListener { finish() }
        binding.save.setOnClickListener { onSaveClicked() }

        binding.prevPage.setOnClickListener { turn(-1) }
        binding.nextPage.setOnClickListener { turn(+1) }
        // Retry re-runs the whole load, including resolving the image list again, not just the
        // current page.
        binding.retry.setOnClickListener { load() }

        if (singer.isNotBlank()) {
            binding.singerHint.text = singer
            binding.singerHint.visibility = View.VISIBLE
        }

        load()
    }

    /** 去掉「(…)」和「 - …」这类标题后缀，让标题更干净 */
    private fun cleanTitle(title: String): String =
        title.substringBefore("(").trim()
            .substringBefore(" － ").trim()
            .substringBefore(" - ").trim()
            .ifBlank { "简谱" }

    private fun load() {
        // With no payload there is nothing to refetch, so the error is shown without a retry
        // button.
        if (payload.isBlank()) {
            showError("没有拿到谱子地址", showRetry = false)
            return
        }
        binding.progress.visibility = View.VISIBLE
        binding.empty.visibility = View.GONE
        binding.retry.visibility = View.GONE
        // The old page is hidden while the list is fetched again, so a retry never leaves a stale
        // image on screen.
        binding.photo.visibility = View.GONE

        executor.execute {
            val urls = fetchImages()
            runOnUiThread {
                binding.progress.visibility = View.GONE
                if (urls.isEmpty()) {
                    showError(noScoreMessage(), showRetry = needsRetryWhenEmpty())
                    return@runOnUiThread
                }
                imageUrls = urls
                // Page controls are shown only for multi-page scores. With one image, turn still
                // runs but has no other index to go to.
                val hasPager = urls.size > 1
                binding.pageInfo.visibility = if (hasPager) View.VISIBLE else View.GONE
                binding.prevPage.visibility = if (hasPager) View.VISIBLE else View.GONE
                binding.nextPage.visibility = if (hasPager) View.VISIBLE else View.GONE
                loadImage(0)
            }
        }
    }

    /**
     * 按源取谱图地址：
     *  - 小鹿简谱：直接用 payload 取谱图
     *  - 其他：payload 转成绝对地址后取谱图
     */
    private fun fetchImages(): List<String> = when (sourceName) {
        XiaoLuSource.displayName -> {
            detailPage = payload
            XiaoLuSource.fetchScoreImages(payload)
        }
        else -> {
            detailPage = JianPuSource.absoluteImageUrl(payload)
            JianPuSource.fetchScoreImage(detailPage)
        }
    }

    /** 图片是否需要带 Referer：只有简谱之家要 */
    private fun refererFor(): String? =
        if (sourceName == JianPuSource.AsSource.displayName) detailPage else null

    /** 抓不到谱子时的文案：小鹿常见原因是视频版（只有视频不是谱子图） */
    private fun noScoreMessage(): String = when (sourceName) {
        XiaoLuSource.displayName ->
            "这条曲谱没有图片谱\n（可能是视频版）\n点「返回」换一首"
        else -> "这首谱没读出来\n检查网络后点「重试」"
    }

    /** 只有简谱之家抓不到谱时显示重试 */
    private fun needsRetryWhenEmpty(): Boolean = sourceName == JianPuSource.AsSource.displayName

    /** 加载指定页：按源选下载方式（小鹿走 XiaoLuSource，简谱之家带 Referer）；这页解不出来就往后找 */
    private fun loadImage(index: Int) {
        // Out-of-range indexes are ignored, so a stray call cannot move pageIndex.
        if (index !in imageUrls.indices) return
        pageIndex = index
        binding.progress.visibility = View.VISIBLE
        binding.photo.visibility = View.GONE
        binding.photo.setBitmap(null)

        executor.execute {
            var bitmap: Bitmap? = null
            var downloaded = false
            var i = index
            // Tries pages from index onward until one decodes. For example, with 3 images and
            // index 1, if image 1 fails and image 2 decodes, image 2's bitmap is shown.
            while (bitmap == null && i < imageUrls.size) {
                val url = imageUrls[i]
                val bytes = when (sourceName) {
                    XiaoLuSource.displayName -> XiaoLuSource.downloadImage(url)
                    else -> if (url.startsWith("http")) JianPuSource.fetchBinary(url, referer = refererFor())
                            else JianPuSource.fetchBinary(JianPuSource.absoluteImageUrl(url), referer = detailPage)
                }
                if (bytes != null && bytes.isNotEmpty()) {
                    // downloaded records that some bytes arrived, even if none decoded. This
                    // separates "image gone" from "could not display".
                    downloaded = true
                    // decodeByteArray returns null for bytes it cannot decode, and the catch also
                    // turns errors thrown while decoding into null.
                    bitmap = try { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) } catch (t: Throwable) { null }
                }
                i++
            }
            // Copied into a val so the null check below can smart-cast it inside the UI-thread lambda.
            val finalBitmap = bitmap
            runOnUiThread {
                binding.progress.visibility = View.GONE
                if (finalBitmap != null) {
                    binding.empty.visibility = View.GONE
                    binding.retry.visibility = View.GONE
                    binding.photo.setBitmap(finalBitmap)
                    binding.photo.visibility = View.VISIBLE
                    binding.pageInfo.text = "${pageIndex + 1} / ${imageUrls.size}"
                } else if (!downloaded) {
                    showError("这首歌的谱图已经没了\n点「返回」换一首", showRetry = false)
                } else {
                    showError("谱图没能显示出来\n可能是网络问题,点「重试」", showRetry = true)
                }
            }
        }
    }

    private fun turn(delta: Int) {
        if (imageUrls.isEmpty()) return
        // At either end the step falls outside indices and nothing happens, for example turn(-1)
        // on page 0.
        val next = pageIndex + delta
        if (next in imageUrls.indices) loadImage(next)
    }

    /**
     * Leaves the progress indicator alone. Callers hide it first.
     */
    private fun showError(msg: String, showRetry: Boolean) {
        binding.photo.visibility = View.GONE
        binding.empty.visibility = View.VISIBLE
        binding.empty.text = msg
        binding.retry.visibility = if (showRetry) View.VISIBLE else View.GONE
    }

    // ---------- 保存到相册(从原地址直接下载) ----------

    private fun onSaveClicked() {
        // Empty until a load succeeds, which also keeps doSave from indexing an empty list.
        if (imageUrls.isEmpty()) {
            Toast.makeText(this, "这个谱不能保存", Toast.LENGTH_SHORT).show()
            return
        }
        // From Android 10 on, the app does not ask for storage permission: doSave writes to the
        // public Pictures folder through MediaStore.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            doSave() // Android 10+ 不申请存储权限
        } else {
            val perm = Manifest.permission.WRITE_EXTERNAL_STORAGE
            if (ContextCompat.checkSelfPermission(this, perm)
                == PackageManager.PERMISSION_GRANTED
            ) {
                doSave()
            } else {
                // The save continues in onRequestPermissionsResult if the permission is granted.
                ActivityCompat.requestPermissions(this, arrayOf(perm), REQ_SAVE)
            }
        }
    }

    private fun doSave() {
        // Saves the page at pageIndex, which is read on the UI thread before the work is queued.
        val raw = imageUrls[pageIndex]
        val url = if (raw.startsWith("http")) raw else JianPuSource.absoluteImageUrl(raw)
        // The title is read again from the intent rather than from the toolbar text.
        val rawTitle = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "简谱" }
        // The page is taken now, so a page turned before the queued save runs does not rename it.
        val page = pageIndex

        binding.progress.visibility = View.VISIBLE
        executor.execute {
            val savedName = runCatching {
                val dir = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "简谱"
                )
                if (!dir.exists()) dir.mkdirs()
                // Characters that are invalid in file names become "_" and the name is capped at
                // 40 characters.
                val safe = cleanTitle(rawTitle).replace(Regex("""[\\/:*?"<>|]"""), "_").take(40)
                val ext = JianPuSource.guessImageExt(url, refererFor())
                // Suffix is 1-based and only added for multi-page scores, so page index 2 of 3
                // gives "Name_3.png".
                val pageSuffix = if (imageUrls.size > 1) "_${page + 1}" else ""
                val file = File(dir, "$safe$pageSuffix.$ext")
                val bytes = when (sourceName) {
                    XiaoLuSource.displayName -> XiaoLuSource.downloadImage(url)
                    else -> JianPuSource.fetchBinary(url, referer = refererFor())
                } ?: return@runCatching null
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Android 10+ denies direct writes to public Pictures; MediaStore adds the image.
                    val values = ContentValues().apply {
                        put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
                        // "jpg" maps to the MIME subtype "jpeg". Other extensions are used as they
                        // are.
                        put(MediaStore.Images.Media.MIME_TYPE, "image/" + if (ext == "jpg") "jpeg" else ext)
                        put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/${dir.name}")
                    }
                    // A null uri or stream throws here, and runCatching turns that into the
                    // failure toast.
                    val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
                    contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
                } else {
                    file.writeBytes(bytes)
                }
                file.name
            }.getOrNull()

            runOnUiThread {
                binding.progress.visibility = View.GONE
                val msg = if (savedName != null) "已保存到 相册/简谱/\n$savedName" else "保存失败,请检查网络"
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_SAVE) {
            // grantResults can be empty when the permission request is interrupted, and that case
            // is treated as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doSave()
            } else {
                Toast.makeText(this, "没有存储权限,无法保存", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdownNow discards queued tasks and interrupts the running one, so their runOnUiThread
        // updates may never be posted.
        executor.shutdownNow()
    }
}
