package com.example.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DataRulesTest {

    @Test
    fun codecRoundTripsFieldsWithTabsNewlinesAndBackslashes() {
        val records = listOf(
            listOf("id1", "col\tumn\nnext line\r\nend", "C:\\path\\n", ""),
            listOf("id2", "plain", "", "0"),
        )
        val encoded = LocalRecordCodec.encodeRecords(records)
        // One line per record: nothing of the content may break a line.
        assertEquals(records.size, encoded.removePrefix("R1\n").trimEnd('\n').split('\n').size)
        assertEquals(records, LocalRecordCodec.decodeRecordsStrict(encoded))

        val list = listOf("00:1A:79", "a\tb", "two\nlines", "back\\slash")
        assertEquals(list, LocalRecordCodec.decodeStringList(LocalRecordCodec.encodeStringList(list)))
        assertEquals(emptyList<String>(), LocalRecordCodec.decodeStringList(LocalRecordCodec.encodeStringList(emptyList())))
    }

    @Test
    fun codecRejectsTextWithoutItsHeader() {
        assertNull(LocalRecordCodec.decodeRecordsStrict("id\tcontent\n"))
        assertNull(LocalRecordCodec.decodeStringList("00:1A:79\n"))
        // A record list is not a string list, and the reverse.
        assertNull(LocalRecordCodec.decodeStringList(LocalRecordCodec.encodeRecords(listOf(listOf("a")))))
        assertNull(LocalRecordCodec.decodeRecordsStrict(LocalRecordCodec.encodeStringList(listOf("a"))))
        assertEquals(emptyList<List<String>>(), LocalRecordCodec.decodeRecords("garbage"))
    }

    @Test
    fun macPrefixesAreNormalisedAndMalformedOnesDropped() {
        assertEquals("00:1A:79", TiviKeysSettings.normalizeMacPrefix("00-1a-79"))
        assertEquals("D4:CF:F9:00:11", TiviKeysSettings.normalizeMacPrefix(" d4cff90011 "))
        assertNull(TiviKeysSettings.normalizeMacPrefix("001A7"))      // odd digit count
        assertNull(TiviKeysSettings.normalizeMacPrefix("0"))          // less than a byte
        assertNull(TiviKeysSettings.normalizeMacPrefix("00:11:22:33:44:55")) // a whole address

        val clean = TiviKeysSettings(
            macPrefixes = listOf("00:1a:79", "00-1A-79", "xyz", "001B79") + (0x10..0x1F).map { "00:%02X".format(it) },
            emailDomainShortcuts = listOf(" @example.com ", "example.org", "@a", "@my mail.com", "@example.com"),
        ).sanitized()
        // Duplicates written differently collapse before the limit of 12 applies.
        assertEquals(listOf("00:1A:79", "00:1B:79") + (0x10..0x19).map { "00:%02X".format(it) }, clean.macPrefixes)
        assertEquals(listOf("@example.com"), clean.emailDomainShortcuts)
    }
}
