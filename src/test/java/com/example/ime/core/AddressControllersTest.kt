/*
 * Unit tests for the MAC and IP address editors, each a controller that returns a new buffer state
 * for every edit. A state holds the digits or text, the caret index and a validation message. The
 * tests chain calls through one variable to check insertion, caret edits, overwrite, paste and the
 * validators' messages.
 */
package com.example.ime.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AddressControllersTest {

    @Test
    fun macEditorBuildsEditsAndValidatesAnAddress() {
        val mac = MacAddressController
        // The prefix supplies six hex digits, and the six letters bring the buffer to twelve,
        // upper-cased.
        var s = mac.applyPrefix(MacBufferState(), "00:1a:79")
        "abcdef".forEach { s = mac.insertHexChar(s, it) }
        assertEquals("001A79ABCDEF", s.hexDigits)
        assertEquals("00:1A:79:AB:CD:EF", s.formattedForInsertion())
        assertEquals(true to null, mac.validateForInsert(s))

        // Two left moves take the caret from 12 to 10; backspace then removes the D at index 9,
        // leaving the caret at 9.
        s = mac.backspace(mac.moveCursorLeft(mac.moveCursorLeft(s)))
        assertEquals("001A79ABCEF" to 9, s.hexDigits to s.cursorIndex)
        // Inserting 0 at index 9 refills the buffer to twelve (001A79ABC0EF, caret at 10), so the
        // 1 then replaces the E at index 10.
        s = mac.insertHexChar(s, '0')
        // A full buffer overwrites the digit at the caret.
        s = mac.insertHexChar(s, '1')
        assertEquals("001A79ABC01F", s.hexDigits)
        // A non-hex character leaves the digits as they were and only sets the message.
        val rejected = mac.insertHexChar(s, 'G')
        assertEquals("001A79ABC01F", rejected.hexDigits)
        assertEquals("Hex characters 0-9 and A-F only", rejected.validationMessage)

        // Select All arms replacement; the next digit starts a new draft.
        s = mac.selectAll(s)
        assertTrue(s.replaceHostFieldOnInsert)
        s = mac.insertHexChar(s, '5')
        assertEquals("5", s.hexDigits)

        // Ten digits, so the message counts the two still missing.
        val short = MacBufferState(hexDigits = "001A79ABCD")
        assertEquals(false to "Enter 2 more hex characters (12 required)", mac.validateForInsert(short))

        // Paste trims spaces, accepts dashes and follows the buffer's lowercase setting.
        val pasted = mac.pasteValidMac(MacBufferState(uppercase = false), " AA-BB-CC-DD-EE-FF ")
        assertEquals("aa:bb:cc:dd:ee:ff", pasted.formattedForInsertion())
        // A paste containing a non-hex pair leaves the buffer empty.
        val badPaste = mac.pasteValidMac(MacBufferState(), "AA:BB:GG:DD:EE:FF")
        assertEquals("", badPaste.hexDigits)
        assertEquals("Clipboard text is not a valid MAC address", badPaste.validationMessage)
    }

    @Test
    fun ipEditorBuildsEditsAndValidatesAnAddress() {
        val ip = IpAddressController
        var s = IpBufferState()
        "192.168.1.50:8080".forEach { s = ip.insertChar(s, it) }
        assertEquals(IpValidationResult(true, null), ip.validate(s.text))

        assertEquals("Only one ':' port separator allowed", ip.insertChar(s, ':').validationMessage)
        assertEquals("Allowed: 0-9, '.', and ':' for port", ip.insertChar(s, 'a').validationMessage)
        // The 17-character text has its caret at 17; five left moves bring it to 12, just before
        // ':', so backspace removes the 0 at index 11.
        repeat(5) { s = ip.moveCursorLeft(s) }
        s = ip.backspace(s)
        assertEquals("192.168.1.5:8080" to 11, s.text to s.cursorIndex)

        val badOctet = ip.validate("192.168.1.256")
        assertFalse(badOctet.isValid)
        // The failing octet is named by its 1-based position and its value.
        assertEquals("Octet 4 (256) must be between 0 and 255", badOctet.message)
        assertEquals("IPv4 requires 4 octets separated by '.'", ip.validate("10.0.0").message)
        assertEquals("Port (70000) must be between 1 and 65535", ip.validate("10.0.0.1:70000").message)
    }
}
