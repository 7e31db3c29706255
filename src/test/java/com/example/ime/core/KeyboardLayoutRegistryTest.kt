/*
 * Builds the layout for each keyboard mode and panel, and checks the keys, labels, actions and
 * default focus that each one needs. Every build goes through one helper that also checks rules
 * shared by all layouts: the mode matches the state's, key ids are unique, the default focus
 * exists and every key can be reached by D-pad from it. States derive from one normal field with a
 * GO action, copied with a different mode, panel or buffer, so only the changed part differs
 * between builds.
 */
package com.example.ime.core

import com.example.data.ClipboardTab
import com.example.data.EmoticonCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KeyboardLayoutRegistryTest {

    private val normalField = EditorContext(
        sessionState = EditorSessionState.ACTIVE_NORMAL,
        resolvedAction = ResolvedEditorAction.GO
    )
    /**
     * The policy is evaluated for a normal field, so previews and capture stay allowed unless a
     * copy replaces it.
     */
    private val normalState = KeyboardState(editorContext = normalField, privacyPolicy = PrivacyController.evaluate(normalField))

    private fun build(state: KeyboardState): KeyboardLayoutSpec {
        val layout = KeyboardLayoutRegistry.buildLayout(state)
        val ids = layout.allKeys().map { it.id }
        assertEquals(state.mode, layout.mode)
        assertEquals("duplicate key ids in ${state.mode}", ids.size, ids.toSet().size)
        assertNotNull("default focus of ${state.mode}", layout.findById(layout.defaultFocusKeyId))
        // Every key must be reachable with the D-pad from the default focus.
        assertEquals(ids.toSet(), FocusNavigationEngine.computeReachableKeyIds(layout))
        return layout
    }

    /**
     * A lookup that fails with the mode and the missing id instead of returning null.
     */
    private fun KeyboardLayoutSpec.key(id: String): KeySpec = findById(id) ?: throw AssertionError("$mode has no $id")

    @Test
    fun everyModeBuildsTheKeysItsJobsNeed() {
        // With one-shot shift the label shows the capital, while the action carries both cases,
        // lower case first.
        val connect = build(normalState.copy(mode = KeyboardMode.CONNECT, shiftState = ShiftState.ONE_SHOT))
        assertEquals("Q", connect.key("key_q").label)
        assertEquals(KeyAction.InsertChar("q", "Q"), connect.key("key_q").action)
        assertEquals(KeyAction.ToggleCapsLock, connect.key("edit_shift").longPressAction)
        assertEquals(KeyAction.InsertText("0"), connect.key("num_0").action)
        // The selector's label names the current layout: IPTV here, STD in STANDARD.
        assertEquals("IPTV", connect.key("toolbar_layout_selector").label)
        assertEquals(KeyAction.ToggleManualPrivateMode, connect.key("toolbar_private_mode").action)
        assertEquals(KeyAction.SwitchMode(KeyboardMode.MAC), connect.key("dock_mac").action)
        assertEquals(KeyAction.SwitchMode(KeyboardMode.IP), connect.key("dock_ip").action)
        assertEquals(KeyAction.PasteCurrentClipboard, connect.key("dock_clipboard").longPressAction)
        // The done key's label follows the field's resolved GO action.
        assertEquals("Go", connect.key("edit_done").label)
        // While a clear confirmation is pending, the confirm keys appear and dock_clear is gone.
        val confirming = build(normalState.copy(pendingConfirmation = PendingConfirmation.CLEAR_HOST_FIELD))
        assertEquals(KeyAction.ConfirmClearField, confirming.key("confirm_clear_yes").action)
        assertNull(confirming.findById("dock_clear"))

        val standard = build(normalState.copy(mode = KeyboardMode.STANDARD))
        assertEquals("STD", standard.key("toolbar_layout_selector").label)
        assertEquals(KeyAction.InsertText("1"), standard.key("std_num_1").action)
        assertEquals(KeyAction.ToggleStandardToolbarPanel(StandardToolbarPanel.MORE), standard.key("std_tool_more").action)
        // Long-press on e opens secondary characters that include é.
        assertTrue("é" in (standard.key("key_e").longPressAction as KeyAction.OpenSecondaryChars).options)
        // The MORE and CURSOR toolbar panels carry the mode switches and Select All.
        val more = build(normalState.copy(mode = KeyboardMode.STANDARD, standardToolbarPanel = StandardToolbarPanel.MORE))
        assertEquals(KeyAction.SwitchMode(KeyboardMode.MAC), more.key("std_more_mac").action)
        assertEquals(KeyAction.SwitchMode(KeyboardMode.IP), more.key("std_more_ip").action)
        val cursor = build(normalState.copy(mode = KeyboardMode.STANDARD, standardToolbarPanel = StandardToolbarPanel.CURSOR))
        assertEquals(KeyAction.SelectAll, cursor.key("std_cur_selall").action)

        // Symbols is a temporary mode: its back key, labelled ABC, closes it, with STANDARD set as
        // the mode to return to.
        val symbols = build(normalState.copy(mode = KeyboardMode.SYMBOLS, returnMode = KeyboardMode.STANDARD))
        assertEquals("ABC", symbols.key("sym_back").label)
        assertEquals(KeyAction.CloseTemporaryMode, symbols.key("sym_back").action)

        val email = build(normalState.copy(mode = KeyboardMode.EMAIL))
        assertEquals(KeyAction.InsertText("@"), email.key("email_tok_0").action)
        assertEquals(KeyAction.InsertText("@gmail.com"), email.key("email_dom_0").action)

        // With a lowercase MAC buffer the hex keys show lower case but send the upper-case char,
        // and the insert key counts digits out of twelve.
        val mac = build(normalState.copy(mode = KeyboardMode.MAC, macState = MacBufferState(uppercase = false)))
        assertEquals(KeyAction.MacPrefix("00:1A:79"), mac.key("mac_prefix_0").action)
        assertEquals("f", mac.key("mac_hex_F").label)
        assertEquals(KeyAction.MacHexChar('F'), mac.key("mac_hex_F").action)
        assertEquals("Insert (0/12)", mac.key("mac_insert").label)
        // Twelve digits change the label to Insert MAC.
        val fullMac = build(normalState.copy(mode = KeyboardMode.MAC, macState = MacBufferState(hexDigits = "001A79ABCDEF")))
        assertEquals("Insert MAC", fullMac.key("mac_insert").label)

        val ip = build(normalState.copy(mode = KeyboardMode.IP))
        assertEquals(KeyAction.IpChar('.'), ip.key("ip_dot").action)
        assertEquals(KeyAction.IpChar(':'), ip.key("ip_colon").action)
        assertEquals("Validate & Insert", ip.key("ip_insert").label)
        // With text in the buffer, the label changes from Validate & Insert to Insert IP.
        assertEquals("Insert IP", build(normalState.copy(mode = KeyboardMode.IP, ipState = IpBufferState("10.0.0.2"))).key("ip_insert").label)

        // The default focus lands on the selected category's tab, which is styled as active.
        val faces = build(normalState.copy(mode = KeyboardMode.FACES, facesState = FacesPanelState(selectedCategory = EmoticonCategory.FLAGS)))
        assertEquals("faces_tab_FLAGS", faces.defaultFocusKeyId)
        assertEquals(KeyStyle.TAB_ACTIVE, faces.key("faces_tab_FLAGS").style)
        assertEquals(KeyAction.SelectFacesCategory(EmoticonCategory.RECENT), faces.key("faces_tab_RECENT").action)
        assertEquals("Recent", faces.key("faces_tab_RECENT").label)
        // Row 1 holds seven keys with column indices 0 to 6 in order.
        assertEquals((0..6).toList(), faces.rows[1].map { it.colIndex })
        // Outside an active field the emoji history is off and the tabs say so.
        assertEquals("Recent (Off)", build(KeyboardState(mode = KeyboardMode.FACES)).key("faces_tab_RECENT").label)

        val clipboard = build(normalState.copy(mode = KeyboardMode.CLIPBOARD))
        // Every ClipboardTab value gets a tab key that selects it.
        ClipboardTab.entries.forEach {
            assertEquals(KeyAction.SelectClipboardTab(it), clipboard.key("clip_tab_${it.name}").action)
        }
        assertEquals("clip_paste_now", clipboard.defaultFocusKeyId)
        // The SNIPPETS tab adds a category filter, and focus starts on the add key.
        val snippets = build(normalState.copy(mode = KeyboardMode.CLIPBOARD, clipboardState = ClipboardPanelState(selectedTab = ClipboardTab.SNIPPETS)))
        assertEquals(KeyAction.CycleProductivityCategory, snippets.key("prod_category_filter").action)
        assertEquals("prod_add_quicktext", snippets.defaultFocusKeyId)
        // Manual private mode hides history and QuickText and leaves only the one-shot paste.
        val privateState = normalState.copy(mode = KeyboardMode.CLIPBOARD, manualPrivateMode = true, privacyPolicy = PrivacyController.evaluate(normalField, true))
        val restricted = build(privateState)
        assertNull(restricted.findById("clip_tab_RECENT"))
        assertTrue(restricted.key("clip_privacy_notice").label.startsWith("Private input"))
        // No key that selects a clipboard tab is left at all.
        assertFalse(restricted.allKeys().any { it.action is KeyAction.SelectClipboardTab })
    }
}
