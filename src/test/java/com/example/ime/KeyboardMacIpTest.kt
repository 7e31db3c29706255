/*
 * Taps MAC and IP entry keys in a started rig and checks that an incomplete address is refused
 * with a status message and nothing inserted, while a complete one is inserted and returns the
 * keyboard to CONNECT.
 */
package com.example.ime

import com.example.ime.core.KeyboardMode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** K7, K8: the MAC and IP entry modes insert only valid addresses. */
@RunWith(RobolectricTestRunner::class)
class KeyboardMacIpTest {
    @get:Rule val ime = ImeRule()

    @Test
    fun macAddressIsInsertedAndAnIncompleteOneRefused() {
        val rig = ime.start()
        rig.tap("dock_mac", "mac_hex_A", "mac_hex_B", "mac_insert")
        assertEquals(KeyboardMode.MAC, rig.state.mode)
        assertEquals("Enter 10 more hex characters (12 required)", rig.state.statusMessage)
        assertEquals("", rig.text)

        rig.tap("mac_clear", "mac_prefix_0", "mac_case", "mac_hex_0", "mac_hex_1", "mac_hex_2", "mac_hex_3", "mac_hex_4", "mac_hex_F")
        // The six prefix digits plus 0,1,2,3,4,F make twelve; left then del removes the 4 before
        // the cursor and E goes in ahead of F, ending in 01:23:ef, in lower case after mac_case.
        rig.tap("mac_left", "mac_del", "mac_hex_E", "mac_insert")
        assertEquals("00:1a:79:01:23:ef", rig.text)
        assertEquals(KeyboardMode.CONNECT, rig.state.mode)
    }

    @Test
    fun ipv4WithPortIsInsertedAndAnInvalidOneRefused() {
        val rig = ime.start()
        rig.tap("dock_ip", "ip_1", "ip_dot", "ip_2", "ip_insert")
        assertEquals("IPv4 requires 4 octets separated by '.'", rig.state.statusMessage)
        assertEquals("", rig.text)

        rig.tap("ip_clear", "ip_1", "ip_9", "ip_2", "ip_dot", "ip_1", "ip_6", "ip_8", "ip_dot", "ip_1", "ip_dot", "ip_5")
        // From 8080 with the cursor at its end, left then del remove the second 8, leaving port
        // 800.
        rig.tap("ip_colon", "ip_8", "ip_0", "ip_8", "ip_0", "ip_left", "ip_del", "ip_insert")
        assertEquals("192.168.1.5:800", rig.text)
        assertEquals(KeyboardMode.CONNECT, rig.state.mode)
    }
}
