package com.lanvino.common.controller.im.articles

import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.LruCache
import com.lanvino.common.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Properties
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Reads link previews for messages: fetches the page over HTTP(S) and takes its title,
 * description and image from the Open Graph meta tags (og:title, og:description, og:image), else
 * from <title> and <meta name="description">. Results are kept in memory per request id (at most
 * [maxEntries]) and on disk per URL under [cacheDirPath], so a page is fetched once.
 */
class ArticleExtractor(private val maxEntries: Int, cacheDirPath: String) {

    @Volatile
    var listener: OnArticleExtractedListener? = null

    private val results = LruCache<String, ArticleResult>(maxEntries.coerceAtLeast(1))
    private val pending = HashSet<String>()
    private val cacheDir = File(cacheDirPath, CACHE_FOLDER)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var executor: ExecutorService? = Executors.newFixedThreadPool(2)

    /** The preview already read for [requestId], or null. */
    fun getArticleInfo(requestId: String): ArticleResult? = results.get(requestId)

    /** Reads the preview of [url] in the background and tells [listener]; a request already running is not repeated. */
    fun loadArticleData(url: String, requestId: String) {
        val running = executor ?: return
        synchronized(pending) {
            if (results.get(requestId) != null || !pending.add(requestId)) {
                return
            }
        }
        running.execute {
            val result = readCached(url, requestId) ?: fetch(url, requestId).also { if (it.isSuccess) writeCached(it) }
            results.put(requestId, result)
            synchronized(pending) { pending.remove(requestId) }
            mainHandler.post { if (!running.isShutdown) listener?.onArticleExtracted(result) }
        }
    }

    /** Stops the reading; results still on their way are dropped. */
    fun finish() {
        executor?.shutdownNow()
        executor = null
        mainHandler.removeCallbacksAndMessages(null)
    }

    private fun fetch(url: String, requestId: String): ArticleResult {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.instanceFollowRedirects = true
                connection.setRequestProperty("Accept", "text/html")
                val type = connection.contentType.orEmpty()
                if (connection.responseCode !in 200..299 || !type.contains("html", ignoreCase = true)) {
                    return ArticleResult(requestId, url)
                }
                val bytes = connection.inputStream.use { input ->
                    val buffer = ByteArray(MAX_PAGE_BYTES)
                    var read = 0
                    while (read < buffer.size) {
                        val n = input.read(buffer, read, buffer.size - read)
                        if (n < 0) break
                        read += n
                    }
                    buffer.copyOf(read)
                }
                val charset = CHARSET.find(type)?.groupValues?.get(1) ?: "UTF-8"
                parse(String(bytes, charset(charset)), connection.url.toString(), requestId)
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.d(TAG, "No preview for a link: ${e.javaClass.simpleName}")
            ArticleResult(requestId, url)
        }
    }

    private fun cacheFile(url: String) = File(cacheDir, Integer.toHexString(url.hashCode()) + ".properties")

    private fun readCached(url: String, requestId: String): ArticleResult? {
        val file = cacheFile(url)
        if (!file.isFile) return null
        return try {
            val props = Properties().apply { file.inputStream().use { load(it) } }
            if (props.getProperty(KEY_URL) != url) return null
            ArticleResult(requestId, url, props.getProperty(KEY_TITLE), props.getProperty(KEY_DETAILS),
                    props.getProperty(KEY_PHOTO), true, props.getProperty(KEY_VCCS) == "true")
        } catch (e: Exception) {
            null
        }
    }

    private fun writeCached(result: ArticleResult) {
        try {
            cacheDir.mkdirs()
            val props = Properties()
            props.setProperty(KEY_URL, result.url)
            result.title?.let { props.setProperty(KEY_TITLE, it) }
            result.details?.let { props.setProperty(KEY_DETAILS, it) }
            result.photoUrl?.let { props.setProperty(KEY_PHOTO, it) }
            props.setProperty(KEY_VCCS, result.isVccs.toString())
            cacheFile(result.url).outputStream().use { props.store(it, null) }
            val files = cacheDir.listFiles() ?: return
            // keep the disk cache as small as the memory one: drop the oldest files
            files.sortedBy { it.lastModified() }.take((files.size - maxEntries).coerceAtLeast(0)).forEach { it.delete() }
        } catch (e: Exception) {
            Log.d(TAG, "Preview not cached: ${e.javaClass.simpleName}")
        }
    }

    companion object {
        private const val TAG = "ArticleExtractor"
        private const val CACHE_FOLDER = "articles"
        private const val TIMEOUT_MS = 10_000
        private const val MAX_PAGE_BYTES = 256 * 1024
        private const val KEY_URL = "url"
        private const val KEY_TITLE = "title"
        private const val KEY_DETAILS = "details"
        private const val KEY_PHOTO = "photo"
        private const val KEY_VCCS = "vccs"

        private val CHARSET = Regex("charset=([\\w-]+)", RegexOption.IGNORE_CASE)
        private val META = Regex("<meta\\s[^>]*>", RegexOption.IGNORE_CASE)
        private val ATTRIBUTE = Regex("([\\w:-]+)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)")
        private val TITLE = Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))

        /**
         * The preview [html] of the page at [pageUrl] gives: og: meta tags first, then the
         * twitter: ones, then <title> and the description meta tag. A relative image address is
         * resolved against the page. A page of og:type "conference" (or "video.conference") is a
         * conference invitation. Without a title the result is not a success.
         */
        @JvmStatic
        fun parse(html: String, pageUrl: String, requestId: String): ArticleResult {
            val metas = HashMap<String, String>()
            for (tag in META.findAll(html)) {
                val attributes = ATTRIBUTE.findAll(tag.value).associate {
                    it.groupValues[1].lowercase() to it.groupValues[2].trim('"', '\'')
                }
                val key = (attributes["property"] ?: attributes["name"])?.lowercase() ?: continue
                val content = attributes["content"] ?: continue
                metas.putIfAbsent(key, decode(content))
            }
            val title = metas["og:title"] ?: metas["twitter:title"]
                    ?: TITLE.find(html)?.groupValues?.get(1)?.let { decode(it) }
            val details = metas["og:description"] ?: metas["twitter:description"] ?: metas["description"]
            val image = (metas["og:image"] ?: metas["twitter:image"])?.let { resolve(pageUrl, it) }
            val type = metas["og:type"].orEmpty()
            val isVccs = type == "conference" || type.endsWith(".conference")
            return ArticleResult(requestId, pageUrl, title?.takeIf { it.isNotBlank() }, details?.takeIf { it.isNotBlank() },
                    image, !title.isNullOrBlank(), isVccs)
        }

        private fun decode(text: String): String =
                Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString().replace(Regex("\\s+"), " ").trim()

        private fun resolve(base: String, address: String): String? = try {
            URL(URL(base), address).toString()
        } catch (e: Exception) {
            null
        }
    }
}
