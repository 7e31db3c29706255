package com.example.data

import android.graphics.Paint
import com.example.ime.core.UnicodeTextProcessor
import java.util.concurrent.ConcurrentHashMap

/**
 * Android platform [EmojiGlyphSupportChecker] using `android.graphics.Paint.hasGlyph`.
 *
 * Resolution order for each candidate:
 * 1. The full multi-scalar ZWJ sequence.
 * 2. The sequence with every VS-16 stripped (base emoji only).
 *
 * **Fail-open policy**: if the initial probe check throws or fails, or a
 * specific `hasGlyph` call throws, the sequence is reported as renderable.
 */
internal class CachedAndroidGlyphChecker(
    private val probe: (String) -> Boolean = defaultAndroidProbe()
) : EmojiGlyphSupportChecker {

    private val cache = ConcurrentHashMap<String, Boolean>()

    /** Probed once; if the probe itself throws, fail open to "everything renders". */
    private val probeOperational: Boolean by lazy {
        try {
            // Probes a letter and a surrogate-pair emoji; if either lacks a glyph, probing counts
            // as broken and everything passes.
            probe("A") && probe("\uD83D\uDE00")
        } catch (e: Throwable) {
            false
        }
    }

    override fun isRenderable(sequence: String): Boolean {
        // Empty or malformed UTF-16 is rejected before the fail-open check, so it is never
        // reported renderable.
        if (sequence.isEmpty() || !UnicodeTextProcessor.isValidUtf16(sequence)) return false
        if (!probeOperational) return true
        // Results are cached per sequence and never re-probed, including the fail-open true from
        // an exception.
        return cache.computeIfAbsent(sequence) { seq ->
            try {
                if (probe(seq)) {
                    true
                } else {
                    // Fallback path: retry with VS-16s stripped.
                    val noVs = seq.replace("\uFE0F", "")
                    // Skips the second probe when stripping changed nothing or left an empty
                    // string, e.g. a lone VS-16.
                    noVs.isNotEmpty() && noVs != seq && probe(noVs)
                }
            } catch (e: Throwable) {
                true  // fail open: assume renderable
            }
        }
    }

    /**
     * Pre-warms glyph probe results for [entries]; subsequent [isRenderable]
     * calls are cache hits.
     */
    fun warmCache(entries: List<EmojiCatalogEntry>) {
        // When probing is off, every call returns true without caching, so warming would do
        // nothing.
        if (!probeOperational) return
        entries.forEach { isRenderable(it.sequence) }
    }

    /** Number of sequences already cached (for diagnostics). */
    fun cachedCount(): Int = cache.size

    companion object {
        private fun defaultAndroidProbe(): (String) -> Boolean {
            // One Paint instance is shared by all probe calls.
            val paint = Paint()
            return { seq -> paint.hasGlyph(seq) }
        }
    }
}
