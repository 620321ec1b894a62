package cn.elrozo.student.ui.media

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/**
 * Singleton holder for the app-scoped [SimpleCache] backing [CacheDataSource].
 * Cache bytes live under the app cache dir (`video_cache/`), hard-capped at 300 MB
 * with LRU eviction.
 */
object VideoCacheStore {

    const val CACHE_DIR_NAME = "video_cache"
    /** Hard cap on the on-disk cache (~300 MB of recently viewed videos). */
    const val MAX_CACHE_BYTES: Long = 300L * 1024 * 1024

    // Fixed fragment size (16 MB) for the cache write sink.
    private const val CACHE_FRAGMENT_BYTES: Long = 16L * 1024 * 1024

    @Volatile private var simpleCache: SimpleCache? = null
    private val lock = Any()

    /** Lazily creates (one-time) and returns the singleton cache. Thread-safe. */
    fun cache(context: Context): SimpleCache {
        // Double-checked locking: @Volatile publishes the instance, and the second check inside
        // the lock ensures only one SimpleCache is ever built, since Media3 rejects two instances
        // on the same directory.
        return simpleCache ?: synchronized(lock) {
            simpleCache ?: createCache(context.applicationContext).also { simpleCache = it }
        }
    }

    /**
     * A [DataSource.Factory] that serves from the on-disk cache first and only hits the
     * network for missing byte ranges (writing them back into the cache).
     */
    fun dataSourceFactory(context: Context, referer: String? = null): DataSource.Factory {
        val appContext = context.applicationContext
        val simpleCache = cache(appContext)
        val httpFactory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(15_000)
            .setAllowCrossProtocolRedirects(false)
            .setUserAgent("StudentNative/1.6")
        // A null or blank referer sends no Referer header at all.
        if (!referer.isNullOrBlank()) {
            httpFactory.setDefaultRequestProperties(mapOf("Referer" to referer))
        }
        val cacheWriteFactory = CacheDataSink.Factory()
            .setCache(simpleCache)
            .setFragmentSize(CACHE_FRAGMENT_BYTES)

        return CacheDataSource.Factory()
            .setCache(simpleCache)
            .setUpstreamDataSourceFactory(httpFactory)
            .setCacheWriteDataSinkFactory(cacheWriteFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    /** Total bytes currently held by the whole cache (across all cached videos). */
    fun totalCachedBytes(context: Context): Long =
        cache(context.applicationContext).cacheSpace

    /**
     * Whether [url] is fully downloaded into the cache and therefore playable offline.
     * Uses the cached-bytes total plus the stored content-length metadata — no network.
     */
    fun isFullyCached(context: Context, url: String): Boolean {
        val simpleCache = cache(context.applicationContext)
        // A length of -1 means up to the end of the resource, so this sums every cached byte of
        // the URL.
        val cachedBytes = simpleCache.getCachedBytes(url, 0, -1)
        val contentLength =
            ContentMetadata.getContentLength(simpleCache.getContentMetadata(url))
        return isCacheComplete(cachedBytes, contentLength)
    }

    private fun createCache(appContext: Context): SimpleCache {
        val cacheDir = File(appContext.cacheDir, CACHE_DIR_NAME).apply { mkdirs() }
        // Least recently used spans are removed once the total exceeds 314,572,800 bytes.
        val evictor = LeastRecentlyUsedCacheEvictor(MAX_CACHE_BYTES)
        val databaseProvider = StandaloneDatabaseProvider(appContext)
        return SimpleCache(cacheDir, evictor, databaseProvider)
    }
}

/**
 * True when a video's cached byte total covers the whole file. With no known
 * content-length there is nothing to compare against, so the video is not treated
 * as cached.
 */
fun isCacheComplete(cachedBytes: Long, contentLength: Long): Boolean =
    contentLength > 0L && cachedBytes >= contentLength
