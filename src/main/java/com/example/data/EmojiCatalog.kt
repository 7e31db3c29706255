/*
 * Parses a tab-separated emoji table from the classpath on first use and serves it through lookups
 * by category, id and sequence, plus load statistics. Every public method reads one lazily built
 * snapshot, so whichever call comes first pays for the parsing. Saved user values are turned into
 * entries too: a table match lends its name and version, and otherwise a text-emoticon heuristic
 * picks a generic name.
 */
package com.example.data

import com.example.ime.core.UnicodeTextProcessor
import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

object EmojiCatalog {
    const val RESOURCE_PATH = "tivikeys/emoji_catalog_v1.tsv"

    const val UNICODE_VERSION = "15.1"
    const val DATA_SOURCE_NAME = "Unicode Emoji 15.1 (UTS #51) & Unicode CLDR Short Names"
    const val LICENSE_ATTRIBUTION = "Unicode License v3 (https://www.unicode.org/license.txt)"

    fun getAllEntries(): List<EmojiCatalogEntry> {
        return loaded.allEntries
    }

    fun getStats(): EmojiCatalogStats {
        return loaded.stats
    }

    fun entriesForCategory(category: EmoticonCategory): List<EmojiCatalogEntry> {
        // Categories that were never pre-seeded during loading have no key here and get an empty
        // list.
        return loaded.byCategory[category] ?: emptyList()
    }

    fun findById(id: String?): EmojiCatalogEntry? {
        // Blank input returns null before the map is consulted, so a whitespace-only id never
        // matches.
        if (id.isNullOrBlank()) return null
        return loaded.byId[id]
    }

    fun findBySequence(sequence: String?): EmojiCatalogEntry? {
        if (sequence.isNullOrBlank()) return null
        return loaded.firstBySequence[sequence]
    }

    fun displayNameFor(sequence: String): String {
        val entry = loaded.firstBySequence[sequence]
        return if (entry != null) {
            entry.name
        } else if (isLikelyLegacyTextEmoticon(sequence)) {
            "Saved Text Emoticon"
        } else {
            "Saved Emoji"
        }
    }

    /**
     * Heuristic: a value not in the catalog that contains printable ASCII (or is at least
     * three chars long) and no code points from the symbol/emoji ranges.
     */
    fun isLikelyLegacyTextEmoticon(value: String): Boolean {
        if (value.isEmpty()) return false
        // A sequence that is in the catalog is never treated as a legacy emoticon, even if it is
        // plain ASCII.
        if (loaded.firstBySequence.containsKey(value)) return false
        var hasAsciiPrintable = false
        var hasUnicodeEmojiRanges = false

        var i = 0
        while (i < value.length) {
            val cp = value.codePointAt(i)
            if (cp in 0x21..0x7E) {
                hasAsciiPrintable = true
            }
            // Supplementary-plane code points are read whole by codePointAt, so a surrogate pair
            // counts once here and not as two chars.
            if (cp >= 0x1F000 || cp in 0x2600..0x27BF) {
                hasUnicodeEmojiRanges = true
            }
            i += Character.charCount(cp)
        }

        // For example, ":)" has printable ASCII and no emoji-range code point, so it is true; "❤"
        // (U+2764) falls in 0x2600..0x27BF, so it is false. The length test counts UTF-16 units,
        // and a lone non-ASCII letter gives false.
        return (hasAsciiPrintable && !hasUnicodeEmojiRanges) || (value.length >= 3 && !hasUnicodeEmojiRanges)
    }

    fun buildUserListEntry(
        category: EmoticonCategory,
        sequence: String,
        index: Int
    ): EmojiCatalogEntry {
        val sequenceMatch = loaded.firstBySequence[sequence]
        // The id depends only on category and sequence, not on index, so the same value saved
        // twice in one category gets the same id, for example "favorites_" followed by the hex
        // hash.
        val id = "${category.name.lowercase()}_${stableSequenceHash(sequence)}"

        return if (sequenceMatch != null) {
            EmojiCatalogEntry(
                id = id,
                sequence = sequence,
                name = sequenceMatch.name,
                category = category,
                subsection = if (category == EmoticonCategory.FAVORITES) "Favorites" else "Recently Used",
                priority = index + 1,
                minUnicodeVersion = sequenceMatch.minUnicodeVersion,
                isLegacyTextEmoticon = false
            )
        } else {
            val legacy = isLikelyLegacyTextEmoticon(sequence)
            EmojiCatalogEntry(
                id = id,
                sequence = sequence,
                name = if (legacy) "Saved Text Emoticon" else "Saved Emoji",
                category = category,
                subsection = if (category == EmoticonCategory.FAVORITES) "Favorites" else "Recently Used",
                priority = index + 1,
                minUnicodeVersion = "1.1",
                isLegacyTextEmoticon = legacy
            )
        }
    }

    // 32-bit FNV-1a over UTF-16 chars
    private fun stableSequenceHash(sequence: String): String {
        // The Long constant wraps to a negative Int, and Int multiplication wraps on overflow,
        // which keeps the hash at 32 bits.
        var hash = 0x811c9dc5.toInt()
        for (ch in sequence) {
            hash = hash xor ch.code
            hash *= 0x01000193
        }
        // Hex output is unsigned and has no leading zeros, so its length can vary.
        return Integer.toHexString(hash)
    }

    private data class LoadedCatalog(
        val allEntries: List<EmojiCatalogEntry>,
        val byCategory: Map<EmoticonCategory, List<EmojiCatalogEntry>>,
        val byId: Map<String, EmojiCatalogEntry>,
        val firstBySequence: Map<String, EmojiCatalogEntry>,
        val stats: EmojiCatalogStats
    )

    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls parse the table only once;
     * if the initializer throws, the next access tries again.
     */
    private val loaded by lazy {
        val started = System.nanoTime()
        val entries = ArrayList<EmojiCatalogEntry>(960)
        val byCategory = LinkedHashMap<EmoticonCategory, MutableList<EmojiCatalogEntry>>()
        /**
         * Pre-seeding fixes the category order and lets getValue below find a list for each
         * accepted category; seeded categories with no rows still show up in stats with a count of
         * 0.
         */
        for (cat in EmoticonCategory.PRIMARY_CATEGORIES) {
            byCategory[cat] = ArrayList()
        }

        val byId = LinkedHashMap<String, EmojiCatalogEntry>(960)
        val firstBySequence = LinkedHashMap<String, EmojiCatalogEntry>(960)
        val seenPerCategory = HashMap<EmoticonCategory, HashSet<String>>()

        val stream = EmojiCatalog::class.java.classLoader?.getResourceAsStream(RESOURCE_PATH)
        /**
         * A missing resource or null class loader leaves the catalog empty, and lookups then
         * return null or empty results.
         */
        stream?.let { input ->
            BufferedReader(InputStreamReader(input, StandardCharsets.UTF_8)).use { reader ->
                reader.forEachLine { line ->
                    val clean = line.trim()
                    if (clean.isEmpty() || clean.startsWith("#")) return@forEachLine
                    // The untrimmed line is split so that the sequence column keeps its exact code
                    // units, including any spaces.
                    val cols = line.split('\t')
                    if (cols.size < 6) return@forEachLine

                    val id = cols[0].trim()
                    val categoryName = cols[1].trim()
                    val subsection = cols[2].trim()
                    val sequence = cols[3]
                    val emojiName = cols[4].trim()
                    // A missing or non-numeric priority falls back to the entry's one-based
                    // position among rows accepted so far; with 10 already accepted, it becomes
                    // 11.
                    val priority = cols[5].trim().toIntOrNull() ?: (entries.size + 1)
                    val unicodeVersion = cols.getOrNull(6)?.trim().orEmpty().ifEmpty { "6.0" }

                    val category = EmoticonCategory.fromString(categoryName) ?: return@forEachLine
                    if (!category.isPrimaryBrowseCategory) return@forEachLine
                    if (id.isEmpty() || sequence.isEmpty()) return@forEachLine
                    if (!UnicodeTextProcessor.isValidUtf16(sequence)) return@forEachLine
                    // A repeated id is dropped wherever it appears, so the first row for an id
                    // wins.
                    if (byId.containsKey(id)) return@forEachLine

                    val seen = seenPerCategory.getOrPut(category) { HashSet() }
                    // The same sequence may appear in several categories but only once within each
                    // one; firstBySequence keeps the earliest row across all categories.
                    if (!seen.add(sequence)) return@forEachLine

                    val entry = EmojiCatalogEntry(
                        id = id,
                        sequence = sequence,
                        name = emojiName.ifEmpty { "Emoji" },
                        category = category,
                        subsection = subsection.ifEmpty { category.label },
                        priority = priority,
                        minUnicodeVersion = unicodeVersion,
                        isLegacyTextEmoticon = false
                    )
                    entries.add(entry)
                    byCategory.getValue(category).add(entry)
                    byId[id] = entry
                    firstBySequence.putIfAbsent(sequence, entry)
                }
            }
        }

        /**
         * The elapsed time is clamped so that it is never negative.
         */
        val elapsedMs = ((System.nanoTime() - started) / 1_000_000L).coerceAtLeast(0L)
        /**
         * The lists are copied to snapshots, but both lookup maps are handed over as the builder's
         * own instances.
         */
        LoadedCatalog(
            allEntries = entries.toList(),
            byCategory = byCategory.mapValues { it.value.toList() },
            byId = byId,
            firstBySequence = firstBySequence,
            stats = EmojiCatalogStats(
                entries.size,
                firstBySequence.size,
                buildMap {
                    byCategory.forEach { (cat, list) ->
                        put(cat, list.size)
                    }
                },
                elapsedMs
            )
        )
    }
}
