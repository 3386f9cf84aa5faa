package com.velrevik.drive.playback

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import com.velrevik.core.network.HttpClientFactory
import java.io.File

/**
 * Shared ExoPlayer media cache: buffered media is stored under a fixed byte cap (LRU) and kept
 * after playback. One instance per process.
 */
object MediaCache {
    /**
     * 512 × 1024 × 1024 = 536,870,912 bytes. Above this the evictor drops least-recently-used
     * spans.
     */
    private const val MAX_BYTES = 512L * 1024 * 1024

    /**
     * Volatile so a thread that skips the lock still sees the fully built cache. A second
     * SimpleCache over the same folder in one process fails.
     */
    @Volatile private var cache: SimpleCache? = null

    fun get(context: Context): SimpleCache =
        cache ?: synchronized(this) {
            cache ?: SimpleCache(
                File(context.applicationContext.cacheDir, "media"),
                LeastRecentlyUsedCacheEvictor(MAX_BYTES),
                StandaloneDatabaseProvider(context.applicationContext),
            ).also { cache = it }
        }

    /** A cache-backed source: cache hits serve locally, everything else streams from the network. */
    fun dataSourceFactory(context: Context): DataSource.Factory {
        val upstream = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(30_000)
            .setUserAgent(userAgent())
        return CacheDataSource.Factory()
            .setCache(get(context))
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    /** Device user agent, or "VelrevikDrive" when none is known. */
    private fun userAgent(): String =
        HttpClientFactory.deviceUserAgent ?: "VelrevikDrive"

    /** Bytes currently held in the cache, or 0 when it can't be read. */
    fun bytesUsed(context: Context): Long =
        runCatching { get(context).cacheSpace }.getOrDefault(0)

    /** Drop every cached resource. */
    fun clear(context: Context) {
        runCatching {
            val c = get(context)
            // Iterates over a copied list so removals don't change the collection being walked.
            // Any failure is swallowed and can leave the cache partly cleared.
            for (key in c.keys.toList()) c.removeResource(key)
        }
    }
}
