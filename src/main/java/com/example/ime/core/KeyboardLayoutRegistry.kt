/*
 * Turns a KeyboardState into a KeyboardLayoutSpec. buildLayout picks a builder by mode, and each
 * builder returns rows of KeySpec. Every KeySpec has horizontal extents given as fractions of the
 * keyboard width from 0 to 1, plus row and column indices, a zone, a style, tap and long-press
 * actions, and each layout names the id of the key that takes focus first. Builders describe keys
 * either as RawKeyDef lists, which buildEvenRow splits into equal slices, or as WeightedKeyDef
 * lists, which buildWeightedRow sizes in proportion to their weights; a few keys are placed by
 * hand with fixed extents. The object keeps no mutable state, so each call builds new lists from
 * its arguments alone, and the clipboard mode is handed to ProductivityLayoutBuilder.
 */
package com.example.ime.core

import com.example.data.EmoticonCategory
import com.example.data.EmoticonRepository
import com.example.data.TiviKeysSettings

/**
 * The public entry points are buildLayout and the per-mode builders, which can also be called
 * directly. Their defaulted parameters (settings, returnMode, manualPrivateMode, toolbarPanel)
 * apply only when a direct caller leaves them out, because buildLayout always passes the values
 * held in the state.
 */
object KeyboardLayoutRegistry {

    /**
     * Right edge of every full-width row; extents run from 0f up to this value.
     */
    private const val FULL_END = 1f
    /**
     * Start of the numpad in the split rows of the Connect and Email layouts. Together with
     * LEFT_ZONE_END it leaves a gap of 0.02 of the width between the last letter and the first
     * numpad key.
     */
    private const val RIGHT_ZONE_START = 0.745f
    /**
     * Right edge of the letter and symbol block in split rows; all keys of that block share the
     * span from 0 to 0.725.
     */
    private const val LEFT_ZONE_END = 0.725f
    const val CLIPBOARD_ITEMS_PER_PAGE = 4

    /**
     * Key description for buildEvenRow, which gives every entry the same width by list position,
     * so it carries no size. styleOverride, when set, replaces the row's style for this one key;
     * the IP pad uses it for its dot, colon and control keys. contentDesc falls back to the label,
     * so keys built without it are announced by their visible text, for example "⌫".
     */
    private data class RawKeyDef(
        val id: String,
        val label: String,
        val action: KeyAction,
        val longPressAction: KeyAction? = null,
        val iconKey: String? = null,
        val badge: String? = null,
        val secondaryHint: String? = null,
        val secondaryOptions: List<String> = emptyList(),
        val styleOverride: KeyStyle? = null,
        val contentDesc: String = label
    )

    /**
     * Key description for buildWeightedRow. The weight is relative rather than a fraction, since
     * the row divides its span by the sum of all weights, and the style is given per key because
     * that builder takes no row style. isActive is passed through as the KeySpec's isActiveToggle;
     * the even-row path has no such flag.
     */
    private data class WeightedKeyDef(
        val id: String,
        val label: String,
        val action: KeyAction,
        val longPressAction: KeyAction?,
        val weight: Float,
        val style: KeyStyle,
        val iconKey: String? = null,
        val badge: String? = null,
        val secondaryHint: String? = null,
        val secondaryOptions: List<String> = emptyList(),
        val contentDesc: String = label,
        val isActive: Boolean = false
    )

    /**
     * when is used here as an expression with no else branch, so the compiler requires every
     * KeyboardMode to be listed, and adding a mode means adding a branch. Each builder gets only
     * the parts of the state it reads. The Faces layout gets the inverse of allowEmoticonHistory
     * as its privacy flag, and only Symbols and Email receive returnMode, which changes nothing
     * but their back-key label.
     */
    fun buildLayout(state: KeyboardState): KeyboardLayoutSpec {
        return when (state.mode) {
            KeyboardMode.CONNECT -> buildConnectLayout(state.shiftState, state.editorContext, state.pendingConfirmation, state.manualPrivateMode)
            KeyboardMode.STANDARD -> buildStandardLayout(state.shiftState, state.editorContext, state.settings, state.pendingConfirmation, state.manualPrivateMode, state.standardToolbarPanel)
            KeyboardMode.SYMBOLS -> buildSymbolsLayout(state.editorContext, state.returnMode)
            KeyboardMode.EMAIL -> buildEmailLayout(state.shiftState, state.editorContext, state.settings, state.returnMode)
            KeyboardMode.MAC -> buildMacLayout(state.macState, state.settings)
            KeyboardMode.IP -> buildIpLayout(state.ipState)
            KeyboardMode.FACES -> buildFacesLayout(state.facesState, !state.privacyPolicy.allowEmoticonHistory, state.manualPrivateMode)
            KeyboardMode.CLIPBOARD -> buildClipboardLayout(state.clipboardState, state.privacyPolicy, state.pendingConfirmation)
        }
    }

    /**
     * Shared row 0 for Connect and Standard: three toolbar keys packed into the right third of the
     * row, from 0.66 to 1.0, with the left part left empty. Any mode other than STANDARD makes the
     * selector read "IPTV" and stay inactive, so Connect shows IPTV and Standard shows STD. The
     * Faces layout builds its own copy of the last two keys without the selector, with column
     * indices 0 and 1 instead of 1 and 2.
     */
    private fun buildPrimaryHeaderToolbarRow(activeMode: KeyboardMode, manualPrivateMode: Boolean): List<KeySpec> {
        val isStandard = activeMode == KeyboardMode.STANDARD
        return listOf(
            KeySpec(
                id = "toolbar_layout_selector",
                label = if (isStandard) "STD" else "IPTV",
                action = KeyAction.TogglePrimaryLayout,
                xStart = 0.66f, xEnd = 0.8f, rowIndex = 0, colIndex = 0,
                zone = KeyZone.TOOLBAR, style = KeyStyle.TOOLBAR, iconKey = "layout",
                contentDescription = if (isStandard) "Standard keyboard layout active. Activate to switch to IPTV Connect." else "IPTV Connect layout active. Activate to switch to Standard keyboard.",
                isActiveToggle = isStandard
            ),
            KeySpec(
                id = "toolbar_private_mode",
                label = if (manualPrivateMode) "Private On" else "Private",
                action = KeyAction.ToggleManualPrivateMode,
                xStart = 0.8f, xEnd = 0.9f,
                rowIndex = 0, colIndex = 1,
                zone = KeyZone.TOOLBAR, style = KeyStyle.TOOLBAR, iconKey = "shield",
                contentDescription = if (manualPrivateMode) "Private Mode active. Activate to turn off." else "Private Mode inactive. Activate to turn on.",
                isActiveToggle = manualPrivateMode
            ),
            KeySpec(
                id = "toolbar_settings",
                label = "⚙",
                action = KeyAction.OpenSettings,
                xStart = 0.9f, xEnd = 1.0f,
                rowIndex = 0, colIndex = 2,
                zone = KeyZone.TOOLBAR, style = KeyStyle.TOOLBAR, iconKey = "settings",
                contentDescription = "Open TiviKeys Settings"
            )
        )
    }

    // ── Connect Layout (Row 0 Toolbar, Row 1 Shortcuts, Rows 2-4 QWERTY + Numpad, Row 5 Technical + Numpad, Row 6 Actions, Row 7 Utility) ──
    fun buildConnectLayout(
        shiftState: ShiftState,
        editorContext: EditorContext,
        pendingConfirmation: PendingConfirmation,
        manualPrivateMode: Boolean = false
    ): KeyboardLayoutSpec {
        // Both ONE_SHOT and CAPS_LOCK count as uppercase for the letter labels; only the shift
        // key's icon tells them apart.
        val upper = shiftState != ShiftState.OFF
        val rows = mutableListOf<List<KeySpec>>()

        // Persistent top chrome: layout selector + Private + Settings.
        rows.add(buildPrimaryHeaderToolbarRow(KeyboardMode.CONNECT, manualPrivateMode))

        // Row 1: IPTV URL & Shortcut Keys
        val urlShortcuts = listOf("http://", "https://", "www.", ".com", ".net", ".org")
        // Six equal keys across the full width, each 1/6 of it. Ids are url_0 to url_5 by list
        // position, so reordering the list changes which id each string gets.
        rows.add(buildEvenRow(1, 0f, FULL_END, KeyZone.SHORTCUTS, KeyStyle.SECONDARY_TEAL, urlShortcuts.mapIndexed { i, s -> RawKeyDef("url_$i", s, KeyAction.InsertText(s), contentDesc = "Insert $s") }))

        // Row 2: Q-P plus numpad 1-3
        val row1List = listOf("q", "w", "e", "r", "t", "y", "u", "i", "o", "p").map { ch ->
            val lbl = if (upper) ch.uppercase() else ch
            // The action always carries both the lowercase and the uppercase form. Only the
            // visible label follows shiftState here, so choosing which form to insert is left to
            // whatever handles InsertChar.
            RawKeyDef("key_$ch", lbl, KeyAction.InsertChar(ch, ch.uppercase()), contentDesc = lbl)
        }
        // Numpad keys use InsertText rather than InsertChar, so shift has no bearing on them.
        val row1NumList = listOf("1", "2", "3").map { n ->
            RawKeyDef("num_$n", n, KeyAction.InsertText(n), contentDesc = n)
        }
        // The letter half and the numpad half are built separately and joined into one row.
        // colOffset = 10 continues the column numbers after q..p, so the numpad keys are columns
        // 10 to 12. Worked widths: each letter is 0.725 / 10 = 0.0725 wide and each numpad key is
        // (1 - 0.745) / 3 = 0.085 wide, so 1 spans 0.745-0.83, 2 spans 0.83-0.915 and 3 spans
        // 0.915-1.0.
        rows.add(
            buildEvenRow(2, 0f, LEFT_ZONE_END, KeyZone.MAIN_LEFT, KeyStyle.PRIMARY, row1List) +
                    buildEvenRow(2, RIGHT_ZONE_START, FULL_END, KeyZone.NUMPAD, KeyStyle.NUMPAD, row1NumList, colOffset = row1List.size)
        )

        // Row 3: A-L plus numpad 4-6
        val row2List = listOf("a", "s", "d", "f", "g", "h", "j", "k", "l").map { ch ->
            val lbl = if (upper) ch.uppercase() else ch
            // Same mapping as the Q-P row. Ids are key_ plus the lowercase letter, so they do not
            // change with shift.
            RawKeyDef("key_$ch", lbl, KeyAction.InsertChar(ch, ch.uppercase()), contentDesc = lbl)
        }
        val row2NumList = listOf("4", "5", "6").map { n ->
            RawKeyDef("num_$n", n, KeyAction.InsertText(n), contentDesc = n)
        }
        // Nine letters share the same 0.725 span, so each is 0.725 / 9 ≈ 0.0806 wide, which is
        // wider than the Q-P keys. The numpad starts at column 9 here rather than 10, so column
        // numbers do not line up from one row to the next.
        rows.add(
            buildEvenRow(3, 0f, LEFT_ZONE_END, KeyZone.MAIN_LEFT, KeyStyle.PRIMARY, row2List) +
                    buildEvenRow(3, RIGHT_ZONE_START, FULL_END, KeyZone.NUMPAD, KeyStyle.NUMPAD, row2NumList, colOffset = row2List.size)
        )

        // Row 4: Z-M, , . plus numpad 7-9
        val row3List = listOf("z", "x", "c", "v", "b", "n", "m", ",", ".").map { ch ->
            val isLetter = ch[0].isLetter()
            // Comma and dot are not letters, so shift leaves their labels unchanged.
            val lbl = if (upper && isLetter) ch.uppercase() else ch
            // Punctuation goes through InsertText, which carries one fixed string, while letters
            // get the case-aware InsertChar.
            val action = if (isLetter) KeyAction.InsertChar(ch, ch.uppercase()) else KeyAction.InsertText(ch)
            // The punctuation keys get word ids, key_comma and key_dot, rather than the raw
            // character. The Standard layout uses the same two ids for its bottom-row comma and
            // period.
            RawKeyDef("key_${if(ch == ",") "comma" else if(ch==".") "dot" else ch}", lbl, action, contentDesc = lbl)
        }
        // Numpad 7-9 get colOffset = row3List.size below, which is 9, so they become columns 9 to
        // 11.
        val row3NumList = listOf("7", "8", "9").map { n ->
            RawKeyDef("num_$n", n, KeyAction.InsertText(n), contentDesc = n)
        }
        rows.add(
            buildEvenRow(4, 0f, LEFT_ZONE_END, KeyZone.MAIN_LEFT, KeyStyle.PRIMARY, row3List) +
                    buildEvenRow(4, RIGHT_ZONE_START, FULL_END, KeyZone.NUMPAD, KeyStyle.NUMPAD, row3NumList, colOffset = row3List.size)
        )

        // Row 5: @ / : - _ ? = & ! plus numpad . 0 :
        val topSymList = listOf("@", "/", ":", "-", "_", "?", "=", "&", "!").mapIndexed { i, s ->
            RawKeyDef("sym_$i", s, KeyAction.InsertText(s), contentDesc = "Symbol $s")
        }
        // Ids become num_dot, num_colon and num_0. The description falls through to "Zero" for any
        // entry that is neither "." nor ":", which is right only while "0" is the one other entry.
        // num_dot differs from the letter block's key_dot, so both can sit in the same layout.
        val topNumList = listOf(".", "0", ":").map { n ->
            RawKeyDef("num_${if(n==".")"dot" else if(n==":")"colon" else n}", n, KeyAction.InsertText(n), contentDesc = if(n==".")"Period" else if(n==":")"Colon" else "Zero")
        }
        // Symbol ids are sym_0 to sym_8 by position; the numpad half again continues the column
        // numbers, from 9 to 11.
        rows.add(
            buildEvenRow(5, 0f, LEFT_ZONE_END, KeyZone.MAIN_LEFT, KeyStyle.SECONDARY_TEAL, topSymList) +
                    buildEvenRow(5, RIGHT_ZONE_START, FULL_END, KeyZone.NUMPAD, KeyStyle.NUMPAD, topNumList, colOffset = topSymList.size)
        )

        // Row 6: Shift, Sym, Emoji, Left, Space, Right, Del, Enter(Done)
        val shiftIcon = when (shiftState) {
            // Each ShiftState has its own icon, so one-shot and Caps Lock look different even
            // though both make the labels uppercase.
            ShiftState.OFF -> "⇧"
            ShiftState.ONE_SHOT -> "⬆"
            ShiftState.CAPS_LOCK -> "⇪"
        }
        // Label of the editor's resolved action, used both as the visible text and as the spoken
        // description of the Done key.
        val doneLabel = editorContext.resolvedAction.label
        // The weights add up to exactly 10 (five keys at 0.95, Space 2.5, Delete 1.05, Done 1.7),
        // so each weight reads as tenths of the width: Shift runs from 0 to 0.095, Space takes
        // 0.25 and Done takes 0.17. Shift is highlighted in either non-OFF state, but its
        // description is the same in all three states, unlike the Standard layout. Delete repeats
        // Backspace on long press, and Done inserts a newline on long press.
        rows.add(
            buildWeightedRow(6, 0f, FULL_END, KeyZone.BOTTOM_EDIT, listOf(
                WeightedKeyDef(
                    id = "edit_shift",
                    label = shiftIcon,
                    action = KeyAction.Shift,
                    longPressAction = KeyAction.ToggleCapsLock,
                    weight = 0.95f,
                    style = if (shiftState != ShiftState.OFF) KeyStyle.ACTION_ACCENT else KeyStyle.PRIMARY,
                    isActive = shiftState != ShiftState.OFF,
                    contentDesc = "Shift, long press for Caps Lock"
                ),
                WeightedKeyDef("edit_symbols", "!#?", KeyAction.SwitchMode(KeyboardMode.SYMBOLS), null, 0.95f, KeyStyle.PRIMARY, contentDesc = "Extended Symbols"),
                WeightedKeyDef("edit_faces", "☺", KeyAction.SwitchMode(KeyboardMode.FACES), null, 0.95f, KeyStyle.PRIMARY, iconKey = "smiley", contentDesc = "Emoji Center"),
                WeightedKeyDef(
                    id = "edit_left",
                    label = "←",
                    action = KeyAction.CursorLeft,
                    longPressAction = KeyAction.CursorHome,
                    weight = 0.95f,
                    style = KeyStyle.PRIMARY,
                    contentDesc = "Cursor Left, long press for Home"
                ),
                WeightedKeyDef("edit_space", "Space", KeyAction.Space, null, 2.5f, KeyStyle.PRIMARY, contentDesc = "Space"),
                WeightedKeyDef(
                    id = "edit_right",
                    label = "→",
                    action = KeyAction.CursorRight,
                    longPressAction = KeyAction.CursorEnd,
                    weight = 0.95f,
                    style = KeyStyle.PRIMARY,
                    contentDesc = "Cursor Right, long press for End"
                ),
                WeightedKeyDef("edit_del", "⌫", KeyAction.Backspace, KeyAction.Backspace, 1.05f, KeyStyle.PRIMARY, iconKey = "backspace", contentDesc = "Delete"),
                WeightedKeyDef("edit_done", doneLabel, KeyAction.EnterOrDone, KeyAction.Newline, 1.7f, KeyStyle.ACTION_ACCENT, contentDesc = doneLabel)
            ))
        )

        // Row 7: Utility dock (Clear, MAC, IP, Email, Clipboard, QuickText) or the clear confirmation
        if (pendingConfirmation == PendingConfirmation.CLEAR_HOST_FIELD) {
            // While a clear is pending, the whole utility dock is replaced by two equal halves,
            // Cancel at 0-0.5 and Confirm at 0.5-1.0, so the number of rows stays the same. Only
            // the confirm key uses the DANGER style.
            rows.add(
                buildWeightedRow(7, 0f, FULL_END, KeyZone.UTILITY_DOCK, listOf(
                    WeightedKeyDef("confirm_clear_cancel", "Cancel Clear", KeyAction.CancelConfirmation, null, 1.00f, KeyStyle.PRIMARY, contentDesc = "Cancel clearing text field"),
                    WeightedKeyDef("confirm_clear_yes", "Confirm Clear Field", KeyAction.ConfirmClearField, null, 1.00f, KeyStyle.DANGER, contentDesc = "Confirm clear entire text field")
                ))
            )
        } else {
            // Clipboard key opens the clipboard mode; long press pastes the current clipboard.
            val dockItems = listOf(
                RawKeyDef("dock_clear", "Clear", KeyAction.RequestClearField, iconKey = "clear", contentDesc = "Clear Field"),
                RawKeyDef("dock_mac", "MAC", KeyAction.SwitchMode(KeyboardMode.MAC), iconKey = "mac", contentDesc = "MAC Address Entry"),
                RawKeyDef("dock_ip", "IP", KeyAction.SwitchMode(KeyboardMode.IP), iconKey = "ip", contentDesc = "IP Address Entry"),
                RawKeyDef("dock_email", "Email", KeyAction.SwitchMode(KeyboardMode.EMAIL), iconKey = "email", contentDesc = "Email Mode"),
                RawKeyDef(
                    "dock_clipboard", "Clipboard", KeyAction.SwitchMode(KeyboardMode.CLIPBOARD),
                    longPressAction = KeyAction.PasteCurrentClipboard,
                    iconKey = "clipboard",
                    contentDesc = "Clipboard Manager, long press to paste current clipboard"
                ),
                RawKeyDef("dock_quicktext", "QuickText", KeyAction.OpenQuickTextTab, iconKey = "quicktext", contentDesc = "QuickText Snippets")
            )
            // Six dock keys, each 1/6 of the width. Clear only sends RequestClearField; the two
            // confirmation keys above take this row's place only while pendingConfirmation is
            // CLEAR_HOST_FIELD.
            rows.add(buildEvenRow(7, 0f, FULL_END, KeyZone.UTILITY_DOCK, KeyStyle.DOCK, dockItems))
        }

        // Row indices in this layout are written out as 0 to 7, and they match list positions only
        // because exactly one row is added at each step. key_g, the initial focus, is the G key in
        // the A-L row, which every Connect build contains.
        return KeyboardLayoutSpec(
            mode = KeyboardMode.CONNECT,
            rows = rows,
            defaultFocusKeyId = "key_g"
        )
    }

    // ── Standard Utility Layout (Toolbar, Utility Row, Optional Number Row, Letters QWERTY, Shift+Backspace, Symbols/Comma/Space/Period/Enter) ───────
    fun buildStandardLayout(
        shiftState: ShiftState,
        editorContext: EditorContext,
        settings: TiviKeysSettings = TiviKeysSettings(),
        pendingConfirmation: PendingConfirmation = PendingConfirmation.NONE,
        manualPrivateMode: Boolean = false,
        toolbarPanel: StandardToolbarPanel = StandardToolbarPanel.NONE
    ): KeyboardLayoutSpec {
        val upper = shiftState != ShiftState.OFF
        // Rows are appended in order. After the toolbar and row 1, each later row takes rows.size
        // as its index, so the indices stay contiguous whether or not the number row is shown.
        val rows = mutableListOf<List<KeySpec>>()

        // Persistent top chrome: layout selector + Private + Settings.
        rows.add(buildPrimaryHeaderToolbarRow(KeyboardMode.STANDARD, manualPrivateMode))

        // A pending clear takes over row 1 whatever toolbarPanel holds, so toolbarPanel has no
        // effect on this build.
        if (pendingConfirmation == PendingConfirmation.CLEAR_HOST_FIELD) {
            rows.add(
                buildWeightedRow(
                    row = 1,
                    xStart = 0f,
                    xEnd = FULL_END,
                    zone = KeyZone.UTILITY_TOOLBAR,
                    keys = listOf(
                        WeightedKeyDef("confirm_clear_cancel", "Cancel Clear", KeyAction.CancelConfirmation, null, 1.00f, KeyStyle.PRIMARY, contentDesc = "Cancel clearing text field"),
                        WeightedKeyDef("confirm_clear_yes", "Confirm Clear Field", KeyAction.ConfirmClearField, null, 1.00f, KeyStyle.DANGER, contentDesc = "Confirm clear entire text field")
                    )
                )
            )
        } else {
            // Row 1 shows one of four panels, which switch through ToggleStandardToolbarPanel
            // actions. Every panel uses row index 1, so the rows below do not move when the panel
            // changes.
            when (toolbarPanel) {
                // Five equal keys, each 0.2 of the width. Clipboard pastes on long press, as in
                // the Connect dock, while Cursor and More open the other panels.
                StandardToolbarPanel.NONE -> {
                    // Primary utility toolbar: Emoji + Clipboard + QuickText + Cursor + More
                    rows.add(
                        buildEvenRow(
                            row = 1,
                            xStart = 0f,
                            xEnd = FULL_END,
                            zone = KeyZone.UTILITY_TOOLBAR,
                            style = KeyStyle.DOCK,
                            items = listOf(
                                RawKeyDef("std_tool_emoji", "Emoji", KeyAction.SwitchMode(KeyboardMode.FACES), iconKey = "smiley", contentDesc = "Emoji Center"),
                                RawKeyDef(
                                    "std_tool_clipboard", "Clipboard",
                                    KeyAction.SwitchMode(KeyboardMode.CLIPBOARD),
                                    longPressAction = KeyAction.PasteCurrentClipboard,
                                    iconKey = "clipboard", contentDesc = "Clipboard Manager, long press to paste"
                                ),
                                RawKeyDef("std_tool_quicktext", "QuickText", KeyAction.OpenQuickTextTab, iconKey = "quicktext", contentDesc = "QuickText Snippets"),
                                RawKeyDef("std_tool_cursor", "Cursor", KeyAction.ToggleStandardToolbarPanel(StandardToolbarPanel.CURSOR), iconKey = "cursor", contentDesc = "Cursor controls"),
                                RawKeyDef("std_tool_more", "More", KeyAction.ToggleStandardToolbarPanel(StandardToolbarPanel.MORE), iconKey = "more", contentDesc = "More tools: MAC, IP, Email, URLs, Clear")
                            )
                        )
                    )
                }
                // The weights sum to 6.05, so Select All gets 1.15 / 6.05 ≈ 0.19 of the width and
                // Home and End get about 0.157 each. The arrow keys jump to Home or End on long
                // press, like the Connect arrows.
                StandardToolbarPanel.CURSOR -> {
                    // Cursor keypad panel: Back (Tools) + Home + ← + Select All + → + End
                    rows.add(
                        buildWeightedRow(
                            row = 1,
                            xStart = 0f,
                            xEnd = FULL_END,
                            zone = KeyZone.UTILITY_TOOLBAR,
                            keys = listOf(
                                WeightedKeyDef("std_panel_close", "Tools", KeyAction.ToggleStandardToolbarPanel(StandardToolbarPanel.NONE), null, 1.00f, KeyStyle.SECONDARY_TEAL, contentDesc = "Back to utility toolbar"),
                                WeightedKeyDef("std_cur_home", "Home", KeyAction.CursorHome, null, 0.95f, KeyStyle.DOCK, contentDesc = "Cursor Home"),
                                WeightedKeyDef("std_cur_left", "←", KeyAction.CursorLeft, KeyAction.CursorHome, 1.00f, KeyStyle.PRIMARY, contentDesc = "Cursor Left"),
                                WeightedKeyDef("std_cur_selall", "Sel All", KeyAction.SelectAll, null, 1.15f, KeyStyle.DOCK, contentDesc = "Select All"),
                                WeightedKeyDef("std_cur_right", "→", KeyAction.CursorRight, KeyAction.CursorEnd, 1.00f, KeyStyle.PRIMARY, contentDesc = "Cursor Right"),
                                WeightedKeyDef("std_cur_end", "End", KeyAction.CursorEnd, null, 0.95f, KeyStyle.DOCK, contentDesc = "Cursor End")
                            )
                        )
                    )
                }
                // The weights sum to 6.65. URLs goes one level deeper to the URL panel instead of
                // leaving the toolbar. Clear sends the same RequestClearField as the Connect dock,
                // and the confirmation row replaces this panel while that state is set.
                StandardToolbarPanel.MORE -> {
                    // More menu: Back (Tools) + MAC + IP + Email + URLs + Clear + Select All
                    rows.add(
                        buildWeightedRow(
                            row = 1,
                            xStart = 0f,
                            xEnd = FULL_END,
                            zone = KeyZone.UTILITY_TOOLBAR,
                            keys = listOf(
                                WeightedKeyDef("std_panel_close", "Tools", KeyAction.ToggleStandardToolbarPanel(StandardToolbarPanel.NONE), null, 0.9f, KeyStyle.SECONDARY_TEAL, contentDesc = "Back to utility toolbar"),
                                WeightedKeyDef("std_more_mac", "MAC", KeyAction.SwitchMode(KeyboardMode.MAC), null, 0.95f, KeyStyle.DOCK, contentDesc = "MAC Address Entry"),
                                WeightedKeyDef("std_more_ip", "IP", KeyAction.SwitchMode(KeyboardMode.IP), null, 0.85f, KeyStyle.DOCK, contentDesc = "IP Address Entry"),
                                WeightedKeyDef("std_more_email", "Email", KeyAction.SwitchMode(KeyboardMode.EMAIL), null, 1.00f, KeyStyle.DOCK, contentDesc = "Email Mode"),
                                WeightedKeyDef("std_more_urls", "URLs", KeyAction.ToggleStandardToolbarPanel(StandardToolbarPanel.URL_SHORTCUTS), null, 0.95f, KeyStyle.DOCK, contentDesc = "URL Shortcuts"),
                                WeightedKeyDef("std_more_clear", "Clear", KeyAction.RequestClearField, null, 0.95f, KeyStyle.DOCK, contentDesc = "Clear Field"),
                                WeightedKeyDef("std_more_selall", "Sel All", KeyAction.SelectAll, null, 1.05f, KeyStyle.DOCK, contentDesc = "Select All")
                            )
                        )
                    )
                }
                StandardToolbarPanel.URL_SHORTCUTS -> {
                    // URL shortcuts panel: Back + http://, https://, www., .com, .net, .org
                    rows.add(
                        buildWeightedRow(
                            row = 1,
                            xStart = 0f,
                            xEnd = FULL_END,
                            zone = KeyZone.UTILITY_TOOLBAR,
                            keys = listOf(
                                WeightedKeyDef("std_panel_close", "More", KeyAction.ToggleStandardToolbarPanel(StandardToolbarPanel.MORE), null, 0.85f, KeyStyle.DOCK, contentDesc = "Back to More menu"),
                                WeightedKeyDef("std_url_0", "http://", KeyAction.InsertText("http://"), null, 1.05f, KeyStyle.SECONDARY_TEAL, contentDesc = "Insert http://"),
                                WeightedKeyDef("std_url_1", "https://", KeyAction.InsertText("https://"), null, 1.15f, KeyStyle.SECONDARY_TEAL, contentDesc = "Insert https://"),
                                WeightedKeyDef("std_url_2", "www.", KeyAction.InsertText("www."), null, 0.95f, KeyStyle.SECONDARY_TEAL, contentDesc = "Insert www."),
                                WeightedKeyDef("std_url_3", ".com", KeyAction.InsertText(".com"), null, 0.95f, KeyStyle.SECONDARY_TEAL, contentDesc = "Insert .com"),
                                WeightedKeyDef("std_url_4", ".net", KeyAction.InsertText(".net"), null, 0.90f, KeyStyle.SECONDARY_TEAL, contentDesc = "Insert .net"),
                                WeightedKeyDef("std_url_5", ".org", KeyAction.InsertText(".org"), null, 0.90f, KeyStyle.SECONDARY_TEAL, contentDesc = "Insert .org")
                            )
                        )
                    )
                }
            }
        }

        // Optional Standard Number Row
        if (settings.standardShowNumberRow) {
            // Ten digits, each 0.1 of the width, using the same NUMPAD style as the Connect
            // numpad.
            val numLabels = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")
            // After the toolbar and the row-1 panel, rows.size is 2, so the number row becomes row
            // 2 and the QWERTY row after it becomes row 3; without the number row, QWERTY is row
            // 2. Each following row reads rows.size again at the moment it is built.
            rows.add(
                buildEvenRow(
                    row = rows.size,
                    xStart = 0f,
                    xEnd = FULL_END,
                    zone = KeyZone.MAIN_LEFT,
                    style = KeyStyle.NUMPAD,
                    items = numLabels.map { digit ->
                        RawKeyDef("std_num_$digit", digit, KeyAction.InsertText(digit), contentDesc = digit)
                    }
                )
            )
        }

        // QWERTYUIOP row — full display labels; long press only where the map has secondaries
        rows.add(buildEvenRow(
            row = rows.size,
            xStart = 0f,
            xEnd = FULL_END,
            zone = KeyZone.MAIN_LEFT,
            style = KeyStyle.PRIMARY,
            items = listOf("q", "w", "e", "r", "t", "y", "u", "i", "o", "p").map { makeStandardLetterDef(upper, it) }
        ))

        // ASDFGHJKL row — 9 keys, centered with side margins
        rows.add(buildEvenRow(
            row = rows.size,
            xStart = 0.05f,
            xEnd = 0.95f,
            zone = KeyZone.MAIN_LEFT,
            style = KeyStyle.PRIMARY,
            items = listOf("a", "s", "d", "f", "g", "h", "j", "k", "l").map { makeStandardLetterDef(upper, it) }
        ))

        // Shift, ZXCVBNM, Backspace row
        val row3Index = rows.size
        // Same icon choice as in the Connect layout, repeated here for this row.
        val shiftIcon = when (shiftState) {
            ShiftState.OFF -> "⇧"
            ShiftState.ONE_SHOT -> "⬆"
            ShiftState.CAPS_LOCK -> "⇪"
        }
        // This row is placed by hand so Shift and Backspace can be wider than the letters: Shift
        // spans 0 to 0.145, the letters 0.15 to 0.85 and Backspace 0.855 to 1.0, with a 0.005 gap
        // between parts. The seven letters come out 0.7 / 7 = 0.1 wide. That matches the Q-P keys
        // above (ten over the full width) and the A-L keys (nine over 0.05-0.95), and the A-L row
        // sits half a key in from the Q-P row.
        val row3Keys = mutableListOf<KeySpec>()
        // Shift column 0
        row3Keys.add(KeySpec(
            id = "edit_shift",
            label = shiftIcon,
            action = KeyAction.Shift,
            longPressAction = KeyAction.ToggleCapsLock,
            contentDescription = when (shiftState) {
                // Unlike the Connect shift key, the spoken description changes with the state and
                // tells what the next press does.
                ShiftState.OFF -> "Shift off. Activate for uppercase, long press for Caps Lock."
                ShiftState.ONE_SHOT -> "Shift active for next letter. Activate for Caps Lock."
                ShiftState.CAPS_LOCK -> "Caps Lock active. Activate to turn off."
            },
            isActiveToggle = shiftState != ShiftState.OFF,
            xStart = 0.000f, xEnd = 0.145f,
            rowIndex = row3Index, colIndex = 0,
            zone = KeyZone.MAIN_LEFT, style = if (shiftState != ShiftState.OFF) KeyStyle.ACTION_ACCENT else KeyStyle.DOCK
        ))
        // colOffset = 1 gives the letters columns 1 to 7, after Shift at column 0.
        val zxcvbList = listOf("z", "x", "c", "v", "b", "n", "m")
        // ZXCVBNM starts after Shift (ends at 14.5%) and ends before Backspace (starts at 85.5%)
        val zBands = buildEvenRow(
            row = row3Index,
            xStart = 0.150f,
            xEnd = 0.850f,
            zone = KeyZone.MAIN_LEFT,
            style = KeyStyle.PRIMARY,
            items = zxcvbList.map { makeStandardLetterDef(upper, it) },
            colOffset = 1
        )
        // zBands are already positioned KeySpecs; adding them only extends the list and changes no
        // extents.
        row3Keys.addAll(zBands)
        // Backspace at the very right edge
        val backspaceCol = row3Keys.size
        // backspaceCol is row3Keys.size read after the letters are added, 1 + 7 = 8, so Backspace
        // stays the last column even if the letter list changes length.
        row3Keys.add(KeySpec(
            id = "edit_del",
            label = "⌫",
            action = KeyAction.Backspace,
            longPressAction = KeyAction.Backspace,
            iconKey = "backspace",
            contentDescription = "Delete",
            xStart = 0.855f, xEnd = 1.000f,
            rowIndex = row3Index, colIndex = backspaceCol,
            zone = KeyZone.MAIN_LEFT, style = KeyStyle.DOCK
        ))
        // row3Index was taken before anything was added, so it is still this row's position when
        // the finished row is appended.
        rows.add(row3Keys)

        // Bottom row: ?123 , Space . Enter
        val commaOptions = SecondaryCharacterMap.optionsFor(",", upper)
        // Punctuation options follow the shift state, as letters do, but the hints are looked up
        // without it, so a hint does not change with case.
        val periodOptions = SecondaryCharacterMap.optionsFor(".", upper)
        val commaHint = SecondaryCharacterMap.hintFor(",")
        val periodHint = SecondaryCharacterMap.hintFor(".")
        val doneLabel = editorContext.resolvedAction.label
        // Read after the Shift row is added, so this is always the last row index.
        val row4Index = rows.size
        // Five hand-placed keys whose extents meet end to end: ?123 at 0-0.15, comma at 0.15-0.24,
        // Space at 0.24-0.73, period at 0.73-0.82 and Enter at 0.82-1.0. The Space label is a
        // fixed string and does not come from settings.
        val row4Keys = listOf(
            KeySpec(
                id = "edit_symbols",
                label = "?123",
                action = KeyAction.SwitchMode(KeyboardMode.SYMBOLS),
                longPressAction = null,
                contentDescription = "Symbols and punctuation",
                xStart = 0.000f, xEnd = 0.150f,
                rowIndex = row4Index, colIndex = 0,
                zone = KeyZone.BOTTOM_EDIT, style = KeyStyle.DOCK
            ),
            KeySpec(
                id = "key_comma",
                label = ",",
                action = KeyAction.InsertText(","),
                longPressAction = KeyAction.OpenSecondaryChars("key_comma", commaOptions),
                secondaryHint = commaHint,
                secondaryOptions = commaOptions,
                contentDescription = "Comma",
                xStart = 0.150f, xEnd = 0.240f,
                rowIndex = row4Index, colIndex = 1,
                zone = KeyZone.BOTTOM_EDIT, style = KeyStyle.DOCK
            ),
            KeySpec(
                id = "edit_space",
                label = "English (US)",
                action = KeyAction.Space,
                contentDescription = "Space",
                xStart = 0.240f, xEnd = 0.730f,
                rowIndex = row4Index, colIndex = 2,
                zone = KeyZone.BOTTOM_EDIT, style = KeyStyle.PRIMARY
            ),
            KeySpec(
                id = "key_dot",
                label = ".",
                action = KeyAction.InsertText("."),
                longPressAction = KeyAction.OpenSecondaryChars("key_dot", periodOptions),
                secondaryHint = periodHint,
                secondaryOptions = periodOptions,
                contentDescription = "Period",
                xStart = 0.730f, xEnd = 0.820f,
                rowIndex = row4Index, colIndex = 3,
                zone = KeyZone.BOTTOM_EDIT, style = KeyStyle.DOCK
            ),
            KeySpec(
                id = "edit_done",
                label = doneLabel,
                action = KeyAction.EnterOrDone,
                longPressAction = KeyAction.Newline,
                contentDescription = doneLabel,
                xStart = 0.820f, xEnd = 1.000f,
                rowIndex = row4Index, colIndex = 4,
                zone = KeyZone.BOTTOM_EDIT, style = KeyStyle.ACTION_ACCENT
            )
        )
        rows.add(row4Keys)

        // Positional form of the same constructor used elsewhere: mode, rows, then the initial
        // focus id. key_g is the G key in the A-L row.
        return KeyboardLayoutSpec(KeyboardMode.STANDARD, rows, "key_g")
    }

    /**
     * Builds one letter key for the Standard rows. The id key_x stays lowercase whatever the case,
     * so lookups by id stay stable across shift. A long press opens secondary characters only when
     * optionsFor returns something; otherwise longPressAction is null. The hint and the option
     * list are stored on the key either way.
     */
    private fun makeStandardLetterDef(upper: Boolean, ch: String): RawKeyDef {
        val label = if (upper) ch.uppercase() else ch
        val id = "key_$ch"
        // hintFor takes no case flag, so the hint is the same for upper and lower case.
        val hint = SecondaryCharacterMap.hintFor(ch)
        // The options do depend on upper, so the long-press list can differ between cases.
        val options = SecondaryCharacterMap.optionsFor(ch, upper)
        return RawKeyDef(
            id = id,
            label = label,
            action = KeyAction.InsertChar(ch, ch.uppercase()),
            longPressAction = if (options.isNotEmpty()) KeyAction.OpenSecondaryChars(id, options) else null,
            secondaryHint = hint,
            secondaryOptions = options,
            contentDesc = label
        )
    }

    // ── Symbols Layout (rows 0-2 extended punctuation, row 3 navigation/edit keys, row 4 return and actions) ──
    fun buildSymbolsLayout(editorContext: EditorContext, returnMode: KeyboardMode = KeyboardMode.CONNECT): KeyboardLayoutSpec {
        // Symbols rows use fixed indices 0 to 4 and have no toolbar row above them.
        val rows = mutableListOf<List<KeySpec>>()

        // Row 0: # % + * ; ' " ( ) [
        val row0 = listOf("#", "%", "+", "*", ";", "'", "\"", "(", ")", "[")
        // Ten equal keys, each 0.1 wide, with ids of the form ext_<row>_<position>. No contentDesc
        // is given, so each key is described by its own symbol.
        rows.add(buildEvenRow(0, 0f, FULL_END, KeyZone.PANEL_BODY, KeyStyle.PRIMARY, row0.mapIndexed { i, s -> RawKeyDef("ext_0_$i", s, KeyAction.InsertText(s)) }))

        // Row 1: ] { } < > \ | ~ ` $
        val row1 = listOf("]", "{", "}", "<", ">", "\\", "|", "~", "`", "$")
        // The backslash is written escaped as "\\" but stands for one character, so the row still
        // has ten keys.
        rows.add(buildEvenRow(1, 0f, FULL_END, KeyZone.PANEL_BODY, KeyStyle.PRIMARY, row1.mapIndexed { i, s -> RawKeyDef("ext_1_$i", s, KeyAction.InsertText(s)) }))

        // Row 2: ^ @ / : - _ ? = & !
        val row2 = listOf("^", "@", "/", ":", "-", "_", "?", "=", "&", "!")
        // In the weighted rows after this one, row 3's weights total 7.7 and row 4's total 8.1, so
        // Space in row 4 gets 2.2 / 8.1 ≈ 0.27 of the width. The back key reads "ABC" when
        // returnMode is STANDARD and "ABC Connect" for any other mode, and its action is
        // CloseTemporaryMode either way.
        rows.add(buildEvenRow(2, 0f, FULL_END, KeyZone.PANEL_BODY, KeyStyle.SECONDARY_TEAL, row2.mapIndexed { i, s -> RawKeyDef("ext_2_$i", s, KeyAction.InsertText(s)) }))

        // Row 3: Navigation and capability keys
        rows.add(buildWeightedRow(
            row = 3,
            xStart = 0f,
            xEnd = FULL_END,
            zone = KeyZone.PANEL_BODY,
            keys = listOf(
                WeightedKeyDef("sym_home", "Home", KeyAction.CursorHome, null, 1.00f, KeyStyle.DOCK),
                WeightedKeyDef("sym_end", "End", KeyAction.CursorEnd, null, 1.00f, KeyStyle.DOCK),
                WeightedKeyDef("sym_selall", "Select All", KeyAction.SelectAll, null, 1.30f, KeyStyle.DOCK),
                WeightedKeyDef("sym_copy", "Copy", KeyAction.Copy, null, 1.00f, KeyStyle.DOCK),
                WeightedKeyDef("sym_cut", "Cut", KeyAction.Cut, null, 1.00f, KeyStyle.DOCK),
                WeightedKeyDef("sym_paste", "Paste", KeyAction.PasteCurrentClipboard, null, 1.10f, KeyStyle.SECONDARY_TEAL),
                WeightedKeyDef("sym_newline", "Newline ↵", KeyAction.Newline, null, 1.30f, KeyStyle.PRIMARY)
            )
        ))

        // Row 4: Return actions
        rows.add(buildWeightedRow(
            row = 4,
            xStart = 0f,
            xEnd = FULL_END,
            zone = KeyZone.BOTTOM_EDIT,
            keys = listOf(
                WeightedKeyDef(
                    id = "sym_back",
                    label = if (returnMode == KeyboardMode.STANDARD) "ABC" else "ABC Connect",
                    action = KeyAction.CloseTemporaryMode,
                    longPressAction = null,
                    weight = 1.60f,
                    style = KeyStyle.SECONDARY_TEAL
                ),
                WeightedKeyDef(
                    id = "sym_left",
                    label = "←",
                    action = KeyAction.CursorLeft,
                    longPressAction = KeyAction.CursorHome,
                    weight = 0.90f,
                    style = KeyStyle.PRIMARY
                ),
                WeightedKeyDef("sym_space", "Space", KeyAction.Space, null, 2.20f, KeyStyle.PRIMARY),
                WeightedKeyDef(
                    id = "sym_right",
                    label = "→",
                    action = KeyAction.CursorRight,
                    longPressAction = KeyAction.CursorEnd,
                    weight = 0.90f,
                    style = KeyStyle.PRIMARY
                ),
                WeightedKeyDef("sym_del", "⌫", KeyAction.Backspace, KeyAction.Backspace, 1.10f, KeyStyle.PRIMARY),
                WeightedKeyDef("sym_done", editorContext.resolvedAction.label, KeyAction.EnterOrDone, null, 1.40f, KeyStyle.ACTION_ACCENT)
            )
        ))

        // Initial focus goes to ext_0_0, the "#" key at the top left. Done here has no long-press
        // action, unlike the Connect and Standard Done keys.
        return KeyboardLayoutSpec(KeyboardMode.SYMBOLS, rows, "ext_0_0")
    }

    // ── Email Layout (Focused at-sign entry) ──
    fun buildEmailLayout(
        shiftState: ShiftState,
        editorContext: EditorContext,
        settings: TiviKeysSettings,
        returnMode: KeyboardMode = KeyboardMode.CONNECT
    ): KeyboardLayoutSpec {
        // upper is true for both ONE_SHOT and CAPS_LOCK. The shift key in this layout shows only
        // two icons, so those two states look the same here.
        val upper = shiftState != ShiftState.OFF
        val rows = mutableListOf<List<KeySpec>>()

        // Row 0: Symbol Shortcuts (@ . _ - + .com .net .org)
        val emailSymbols = listOf("@", ".", "_", "-", "+", ".com", ".net", ".org")
        // Eight tokens, each 0.125 of the width, with ids email_tok_0 to email_tok_7 by position.
        // email_tok_0, the "@" key, is the initial focus.
        rows.add(buildEvenRow(0, 0f, FULL_END, KeyZone.SHORTCUTS, KeyStyle.SECONDARY_TEAL, emailSymbols.mapIndexed { i, s -> RawKeyDef("email_tok_$i", s, KeyAction.InsertText(s)) }))

        // Row 1: Common Email Domain Shortcuts
        val domains = settings.emailDomainShortcuts.ifEmpty { TiviKeysSettings.DEFAULT_EMAIL_DOMAINS }
        // DEFAULT_EMAIL_DOMAINS is used only when the user's list is empty. Key width is 1 /
        // count, so a longer list gives narrower keys. If both lists are empty, buildEvenRow
        // returns an empty row, but it is still added, so the hardcoded row indices below still
        // match list positions.
        rows.add(buildEvenRow(1, 0f, FULL_END, KeyZone.SHORTCUTS, KeyStyle.DOCK, domains.mapIndexed { i, s -> RawKeyDef("email_dom_$i", s, KeyAction.InsertText(s)) }))

        // Row 2: QWERTY
        rows.add(buildEvenRow(2, 0f, LEFT_ZONE_END, KeyZone.MAIN_LEFT, KeyStyle.PRIMARY, listOf("q", "w", "e", "r", "t", "y", "u", "i", "o", "p").map { ch ->
            val lbl = if (upper) ch.uppercase() else ch
            // Ids use an em_ prefix instead of key_, so they differ from the Connect ids. The
            // numpad colOffset is written as the literal 10, the size of the q..p list.
            RawKeyDef("em_$ch", lbl, KeyAction.InsertChar(ch, ch.uppercase()))
        }) + buildEvenRow(2, RIGHT_ZONE_START, FULL_END, KeyZone.NUMPAD, KeyStyle.NUMPAD, listOf("1", "2", "3").map { n -> RawKeyDef("em_n$n", n, KeyAction.InsertText(n)) }, colOffset = 10))

        // Row 3: ASDF
        rows.add(buildEvenRow(3, 0f, LEFT_ZONE_END, KeyZone.MAIN_LEFT, KeyStyle.PRIMARY, listOf("a", "s", "d", "f", "g", "h", "j", "k", "l").map { ch ->
            val lbl = if (upper) ch.uppercase() else ch
            // Here the numpad offset is the literal 9, the A-L count, so changing this letter list
            // means changing that number too.
            RawKeyDef("em_$ch", lbl, KeyAction.InsertChar(ch, ch.uppercase()))
        }) + buildEvenRow(3, RIGHT_ZONE_START, FULL_END, KeyZone.NUMPAD, KeyStyle.NUMPAD, listOf("4", "5", "6").map { n -> RawKeyDef("em_n$n", n, KeyAction.InsertText(n)) }, colOffset = 9))

        // Row 4: ZXCVBNM @ .
        val emRow4List = listOf("z", "x", "c", "v", "b", "n", "m", "@", ".").map { ch ->
            val isLetter = ch[0].isLetter()
            // "@" and "." get word ids, em_at and em_dot.
            val idSuffix = if (ch == "@") "at" else if (ch == ".") "dot" else ch
            val lbl = if (upper && isLetter) ch.uppercase() else ch
            // Only letters use InsertChar; "@" and "." insert fixed text.
            val action = if (isLetter) KeyAction.InsertChar(ch, ch.uppercase()) else KeyAction.InsertText(ch)
            RawKeyDef("em_$idSuffix", lbl, action)
        }
        // Here the offset is taken from the list size rather than a literal, which gives 9.
        rows.add(buildEvenRow(4, 0f, LEFT_ZONE_END, KeyZone.MAIN_LEFT, KeyStyle.PRIMARY, emRow4List) +
                buildEvenRow(4, RIGHT_ZONE_START, FULL_END, KeyZone.NUMPAD, KeyStyle.NUMPAD, listOf("7", "8", "9").map { n -> RawKeyDef("em_n$n", n, KeyAction.InsertText(n)) }, colOffset = emRow4List.size))

        // Row 5: Back, Numpad & Editor toggles
        val backLabel = if (returnMode == KeyboardMode.STANDARD) "Back" else "Connect"
        // The weights total 7.1. The back key reads "Back" when returning to STANDARD and
        // "Connect" otherwise. Zero sits in this row, since the numpad rows above hold only 1 to
        // 9. The arrows here have no long-press actions, and Done does not insert a newline on
        // long press.
        rows.add(buildWeightedRow(5, 0f, FULL_END, KeyZone.BOTTOM_EDIT, listOf(
            WeightedKeyDef("em_back", backLabel, KeyAction.CloseTemporaryMode, null, 1.30f, KeyStyle.SECONDARY_TEAL),
            WeightedKeyDef("em_shift", if (upper) "⬆" else "⇧", KeyAction.Shift, KeyAction.ToggleCapsLock, 0.90f, if (upper) KeyStyle.ACTION_ACCENT else KeyStyle.PRIMARY),
            WeightedKeyDef("em_0", "0", KeyAction.InsertText("0"), null, 0.80f, KeyStyle.NUMPAD),
            WeightedKeyDef("em_left", "←", KeyAction.CursorLeft, null, 0.85f, KeyStyle.PRIMARY),
            WeightedKeyDef("em_right", "→", KeyAction.CursorRight, null, 0.85f, KeyStyle.PRIMARY),
            WeightedKeyDef("em_del", "⌫", KeyAction.Backspace, KeyAction.Backspace, 1.00f, KeyStyle.PRIMARY),
            WeightedKeyDef("em_done", editorContext.resolvedAction.label, KeyAction.EnterOrDone, null, 1.40f, KeyStyle.ACTION_ACCENT)
        )))

        // Initial focus is the "@" token at the top left.
        return KeyboardLayoutSpec(KeyboardMode.EMAIL, rows, "email_tok_0")
    }

    // ── MAC Hex Layout ──
    fun buildMacLayout(macState: MacBufferState, settings: TiviKeysSettings): KeyboardLayoutSpec {
        // MAC rows use fixed indices 0 to 5.
        val rows = mutableListOf<List<KeySpec>>()

        // Row 0: MAC prefix presets, cursor keys and case toggle
        val presetKeys = mutableListOf<WeightedKeyDef>()
        // One preset key per configured prefix, in settings order, each weighing 1.25; with no
        // prefixes the row still holds the three control keys. Example with two prefixes: the
        // total is 2.5 + 0.65 + 0.65 + 0.95 = 4.75, so each prefix key is 1.25 / 4.75 ≈ 0.263 of
        // the width.
        settings.macPrefixes.forEachIndexed { i, prefix ->
            presetKeys.add(WeightedKeyDef("mac_prefix_$i", prefix, KeyAction.MacPrefix(prefix), null, 1.25f, KeyStyle.SECONDARY_TEAL, contentDesc = "Insert MAC prefix $prefix"))
        }
        presetKeys.add(WeightedKeyDef("mac_left", "←", KeyAction.MacCursorLeft, null, 0.65f, KeyStyle.PRIMARY, contentDesc = "Move MAC cursor left"))
        presetKeys.add(WeightedKeyDef("mac_right", "→", KeyAction.MacCursorRight, null, 0.65f, KeyStyle.PRIMARY, contentDesc = "Move MAC cursor right"))
        // The label shows the current output case read from macState.uppercase.
        presetKeys.add(WeightedKeyDef(
            "mac_case", if (macState.uppercase) "HEX: AA" else "hex: aa", KeyAction.MacToggleCase, null, 0.95f, KeyStyle.DOCK, contentDesc = "Toggle uppercase or lowercase MAC output"
        ))
        rows.add(buildWeightedRow(0, 0f, FULL_END, KeyZone.SHORTCUTS, presetKeys))

        // Row 1: 0 1 2 3
        rows.add(buildEvenRow(1, 0.06f, 0.94f, KeyZone.PANEL_BODY, KeyStyle.PRIMARY, listOf('0', '1', '2', '3').map { ch ->
            val lbl = if (macState.uppercase) ch.uppercase() else ch.lowercase()
            // The action carries the character as written in the list (a digit or an uppercase A
            // to F), and so does the id, for example mac_hex_A, so ids stay the same when the
            // display case toggles.
            RawKeyDef("mac_hex_$ch", lbl, KeyAction.MacHexChar(ch), contentDesc = "Hex $lbl")
        }))

        // Row 2: 4 5 6 7
        rows.add(buildEvenRow(2, 0.06f, 0.94f, KeyZone.PANEL_BODY, KeyStyle.PRIMARY, listOf('4', '5', '6', '7').map { ch ->
            val lbl = if (macState.uppercase) ch.uppercase() else ch.lowercase()
            // Same mapping as the row above, for 4 to 7.
            RawKeyDef("mac_hex_$ch", lbl, KeyAction.MacHexChar(ch), contentDesc = "Hex $lbl")
        }))

        // Row 3: 8 9 A B
        rows.add(buildEvenRow(3, 0.06f, 0.94f, KeyZone.PANEL_BODY, KeyStyle.PRIMARY, listOf('8', '9', 'A', 'B').map { ch ->
            val lbl = if (macState.uppercase) ch.uppercase() else ch.lowercase()
            // Mixed row: 8 and 9 are unaffected by case, while A and B follow macState.uppercase
            // in their labels only.
            RawKeyDef("mac_hex_$ch", lbl, KeyAction.MacHexChar(ch), contentDesc = "Hex $lbl")
        }))

        // Row 4: C D E F
        rows.add(buildEvenRow(4, 0.06f, 0.94f, KeyZone.PANEL_BODY, KeyStyle.PRIMARY, listOf('C', 'D', 'E', 'F').map { ch ->
            val lbl = if (macState.uppercase) ch.uppercase() else ch.lowercase()
            // Last hex row. Its ids are mac_hex_C to mac_hex_F in either display case.
            RawKeyDef("mac_hex_$ch", lbl, KeyAction.MacHexChar(ch), contentDesc = "Hex $lbl")
        }))

        // Row 5: Action row (Select All, Backspace, Clear, Cancel, Insert MAC)
        // Select All is highlighted while the draft is selected or Insert is armed to replace the host field.
        val selectAllArmed = macState.isDraftSelected || macState.replaceHostFieldOnInsert
        // The branches are checked in order, so a complete buffer with replacement armed reads
        // "Replace MAC". Incomplete buffers show progress as digits entered over MAX_HEX_LENGTH.
        // For example, six digits with replacement armed give "Replace (6/" followed by that
        // maximum and ")".
        val insertLabel = when {
            macState.replaceHostFieldOnInsert && macState.isComplete -> "Replace MAC"
            macState.replaceHostFieldOnInsert -> "Replace (${macState.hexDigits.length}/${MacBufferState.MAX_HEX_LENGTH})"
            macState.isComplete -> "Insert MAC"
            else -> "Insert (${macState.hexDigits.length}/${MacBufferState.MAX_HEX_LENGTH})"
        }
        // The weights total 6.05, so Insert takes 1.75 / 6.05 ≈ 0.29 of the width. Select All
        // pastes on long press. Insert switches to the accent style only once the buffer is
        // complete, whether or not replacement is armed.
        rows.add(buildWeightedRow(5, 0f, FULL_END, KeyZone.BOTTOM_EDIT, listOf(
            WeightedKeyDef(
                id = "mac_select_all",
                label = "Select All",
                action = KeyAction.MacSelectAll,
                longPressAction = KeyAction.MacPaste,
                weight = 1.35f,
                style = if (selectAllArmed) KeyStyle.ACTION_ACCENT else KeyStyle.SECONDARY_TEAL,
                isActive = selectAllArmed,
                contentDesc = "Select all MAC digits and arm full host-field replacement on Insert"
            ),
            WeightedKeyDef(
                id = "mac_del",
                label = "⌫",
                action = KeyAction.MacBackspace,
                longPressAction = KeyAction.MacBackspace,
                weight = 0.95f,
                style = KeyStyle.PRIMARY,
                iconKey = "backspace",
                contentDesc = "MAC Backspace"
            ),
            WeightedKeyDef(
                id = "mac_clear",
                label = "Clear",
                action = KeyAction.MacClear,
                longPressAction = null,
                weight = 0.95f,
                style = KeyStyle.DOCK,
                contentDesc = "Clear MAC buffer"
            ),
            WeightedKeyDef("mac_cancel", "Cancel", KeyAction.CloseTemporaryMode, null, 1.05f, KeyStyle.DOCK, contentDesc = "Cancel MAC entry"),
            WeightedKeyDef(
                id = "mac_insert",
                label = insertLabel,
                action = KeyAction.MacInsert,
                longPressAction = null,
                weight = 1.75f,
                style = if (macState.isComplete) KeyStyle.ACTION_ACCENT else KeyStyle.SECONDARY_TEAL,
                contentDesc = insertLabel
            )
        )))

        // Initial focus is the 0 hex key at the top left of the pad.
        return KeyboardLayoutSpec(KeyboardMode.MAC, rows, "mac_hex_0")
    }

    // ── IP Address Layout ──
    fun buildIpLayout(ipState: IpBufferState): KeyboardLayoutSpec {
        // IP rows use fixed indices 0 to 4 and all sit between 0.12 and 0.88, so each of the four
        // keys in an even row is 0.19 wide. Digit keys take the row style, while dot, colon and
        // the control keys use styleOverride.
        val rows = mutableListOf<List<KeySpec>>()
        // Validation runs on every build against the current text and only decides the Insert
        // key's label and style. Valid text gives "Insert IP" with the accent style, and anything
        // else gives "Validate & Insert"; the action is IpInsert in both cases.
        val validation = IpAddressController.validate(ipState.text)

        // Row 0: 1 2 3 .
        rows.add(buildEvenRow(0, 0.12f, 0.88f, KeyZone.PANEL_BODY, KeyStyle.PRIMARY, listOf(
            RawKeyDef("ip_1", "1", KeyAction.IpChar('1')),
            RawKeyDef("ip_2", "2", KeyAction.IpChar('2')),
            RawKeyDef("ip_3", "3", KeyAction.IpChar('3')),
            RawKeyDef("ip_dot", ".", KeyAction.IpChar('.'), styleOverride = KeyStyle.SECONDARY_TEAL)
        )))

        // Row 1: 4 5 6 :
        rows.add(buildEvenRow(1, 0.12f, 0.88f, KeyZone.PANEL_BODY, KeyStyle.PRIMARY, listOf(
            RawKeyDef("ip_4", "4", KeyAction.IpChar('4')),
            RawKeyDef("ip_5", "5", KeyAction.IpChar('5')),
            RawKeyDef("ip_6", "6", KeyAction.IpChar('6')),
            RawKeyDef("ip_colon", ": (Port)", KeyAction.IpChar(':'), styleOverride = KeyStyle.SECONDARY_TEAL)
        )))

        // Row 2: 7 8 9 ⌫
        rows.add(buildEvenRow(2, 0.12f, 0.88f, KeyZone.PANEL_BODY, KeyStyle.PRIMARY, listOf(
            RawKeyDef("ip_7", "7", KeyAction.IpChar('7')),
            RawKeyDef("ip_8", "8", KeyAction.IpChar('8')),
            RawKeyDef("ip_9", "9", KeyAction.IpChar('9')),
            RawKeyDef("ip_del", "⌫", KeyAction.IpBackspace, KeyAction.IpBackspace, styleOverride = KeyStyle.DOCK)
        )))

        // Row 3: ← 0 → Clear
        rows.add(buildEvenRow(3, 0.12f, 0.88f, KeyZone.PANEL_BODY, KeyStyle.PRIMARY, listOf(
            RawKeyDef("ip_left", "←", KeyAction.IpCursorLeft, styleOverride = KeyStyle.DOCK),
            RawKeyDef("ip_0", "0", KeyAction.IpChar('0')),
            RawKeyDef("ip_right", "→", KeyAction.IpCursorRight, styleOverride = KeyStyle.DOCK),
            RawKeyDef("ip_clear", "Clear", KeyAction.IpClear, styleOverride = KeyStyle.DOCK)
        )))

        // Row 4: Cancel & Insert
        rows.add(buildWeightedRow(4, 0.12f, 0.88f, KeyZone.BOTTOM_EDIT, listOf(
            WeightedKeyDef("ip_cancel", "Cancel", KeyAction.CloseTemporaryMode, null, 1.00f, KeyStyle.DOCK),
            WeightedKeyDef(
                id = "ip_insert",
                label = if (validation.isValid) "Insert IP" else "Validate & Insert",
                action = KeyAction.IpInsert,
                longPressAction = null,
                weight = 1.60f,
                style = if (validation.isValid) KeyStyle.ACTION_ACCENT else KeyStyle.SECONDARY_TEAL
            )
        )))

        // Initial focus is the 1 key at the top left. Row 4 splits its 0.76 span by weights 1.0
        // and 1.6, so Cancel is about 0.29 wide and Insert about 0.47.
        return KeyboardLayoutSpec(KeyboardMode.IP, rows, "ip_1")
    }

    // ── Faces Layout: Recent and Favs tabs on the left, category tabs and Back on the right ──
    fun buildFacesLayout(
        facesState: FacesPanelState,
        privacyRestricted: Boolean,
        manualPrivateMode: Boolean = false
    ): KeyboardLayoutSpec {
        // Row 0 repeats the Private and Settings keys of the shared header at the same 0.8 to 1.0
        // extents but without the layout selector, so their columns are 0 and 1.
        val rows = mutableListOf<List<KeySpec>>()

        // Persistent top chrome: Private + Settings.
        rows.add(listOf(
            KeySpec(
                id = "toolbar_private_mode",
                label = if (manualPrivateMode) "Private On" else "Private",
                action = KeyAction.ToggleManualPrivateMode,
                xStart = 0.8f, xEnd = 0.9f,
                rowIndex = 0, colIndex = 0,
                zone = KeyZone.TOOLBAR, style = KeyStyle.TOOLBAR, iconKey = "shield",
                contentDescription = if (manualPrivateMode) "Private Mode active. Activate to turn off." else "Private Mode inactive. Activate to turn on.",
                isActiveToggle = manualPrivateMode
            ),
            KeySpec(
                id = "toolbar_settings",
                label = "⚙",
                action = KeyAction.OpenSettings,
                xStart = 0.9f, xEnd = 1.0f,
                rowIndex = 0, colIndex = 1,
                zone = KeyZone.TOOLBAR, style = KeyStyle.TOOLBAR, iconKey = "settings",
                contentDescription = "Open TiviKeys Settings"
            )
        ))
        // Row 1: Emoticon Category Tabs + Back button
        val splitPoint = 0.272f
        // The two tab groups are laid out as separate weighted rows: the bookmarks run from 0 to
        // 0.255 and the categories from splitPoint, 0.272, to 1.0, leaving a 0.017 gap between
        // them.
        val shortcutEndPoint = 0.255f // small gap before the category tabs

        // With equal weights each of the two tabs is 0.1275 wide. When privacyRestricted is set,
        // only labels and descriptions change; the tabs keep their SelectFacesCategory actions, so
        // they can still be chosen.
        val leftTabs = listOf(
            WeightedKeyDef(
                id = "faces_tab_RECENT",
                label = if (privacyRestricted) "Recent (Off)" else "Recent",
                action = KeyAction.SelectFacesCategory(EmoticonCategory.RECENT),
                longPressAction = null,
                weight = 1.0f,
                style = if (facesState.selectedCategory == EmoticonCategory.RECENT) KeyStyle.TAB_ACTIVE else KeyStyle.TAB_INACTIVE,
                contentDesc = if (privacyRestricted) "Recent emojis disabled in protected mode" else "Recent emojis"
            ),
            WeightedKeyDef(
                id = "faces_tab_FAVORITES",
                label = if (privacyRestricted) "Favs (Off)" else "★ Favs",
                action = KeyAction.SelectFacesCategory(EmoticonCategory.FAVORITES),
                longPressAction = null,
                weight = 1.0f,
                style = if (facesState.selectedCategory == EmoticonCategory.FAVORITES) KeyStyle.TAB_ACTIVE else KeyStyle.TAB_INACTIVE,
                contentDesc = if (privacyRestricted) "Favorite emojis hidden in protected mode" else "Favorite emojis"
            )
        )
        // The weights total 5.6 over a 0.728 span, so Faces and People gets about 0.172 of the
        // width and Back about 0.104. A tab gets TAB_ACTIVE only when it matches
        // facesState.selectedCategory, and Back always uses DOCK.
        val rightTabs = listOf(
            WeightedKeyDef("faces_tab_FACES_PEOPLE", EmoticonCategory.FACES_PEOPLE.label, KeyAction.SelectFacesCategory(EmoticonCategory.FACES_PEOPLE), null, 1.32f, if (facesState.selectedCategory == EmoticonCategory.FACES_PEOPLE) KeyStyle.TAB_ACTIVE else KeyStyle.TAB_INACTIVE, contentDesc = "Faces and People category"),
            WeightedKeyDef("faces_tab_IPTV_SYMBOLS", EmoticonCategory.IPTV_SYMBOLS.label, KeyAction.SelectFacesCategory(EmoticonCategory.IPTV_SYMBOLS), null, 1.35f, if (facesState.selectedCategory == EmoticonCategory.IPTV_SYMBOLS) KeyStyle.TAB_ACTIVE else KeyStyle.TAB_INACTIVE, contentDesc = "IPTV and Symbols category"),
            WeightedKeyDef("faces_tab_SPORTS_MORE", EmoticonCategory.SPORTS_MORE.label, KeyAction.SelectFacesCategory(EmoticonCategory.SPORTS_MORE), null, 1.28f, if (facesState.selectedCategory == EmoticonCategory.SPORTS_MORE) KeyStyle.TAB_ACTIVE else KeyStyle.TAB_INACTIVE, contentDesc = "Sports and More category"),
            WeightedKeyDef("faces_tab_FLAGS", EmoticonCategory.FLAGS.label, KeyAction.SelectFacesCategory(EmoticonCategory.FLAGS), null, 0.85f, if (facesState.selectedCategory == EmoticonCategory.FLAGS) KeyStyle.TAB_ACTIVE else KeyStyle.TAB_INACTIVE, contentDesc = "Flags category"),
            WeightedKeyDef("faces_back", "Back", KeyAction.CloseTemporaryMode, null, 0.80f, KeyStyle.DOCK, contentDesc = "Return to main keyboard")
        )

        val bookmarksSpec = buildWeightedRow(1, 0f, shortcutEndPoint, KeyZone.SHORTCUTS, leftTabs)
        // buildWeightedRow numbers columns from 0 on each call, so these category keys also start
        // at column 0 and collide with the bookmarks until they are renumbered on the next line.
        val catsSpecTemp = buildWeightedRow(1, splitPoint, 1.000f, KeyZone.SHORTCUTS, rightTabs)
        // Assign contiguous columns so both tab groups form a single horizontal group
        val catsSpec = catsSpecTemp.mapIndexed { index, spec -> spec.copy(colIndex = bookmarksSpec.size + index) }
        // After renumbering, Recent and Favs are columns 0 and 1 and the five right-hand keys are
        // columns 2 to 6, all in one row.
        rows.add(bookmarksSpec + catsSpec)

        // Main empty-info message when there are no visible emoticons
        if (facesState.gridModel.isEmpty) {
            // The privacy cases are checked first, so when privacyRestricted is set, an empty
            // Recent or Favs tab shows the protected-mode message rather than the "none yet" one.
            val emptyMsg = when {
                facesState.selectedCategory == EmoticonCategory.RECENT && privacyRestricted -> "Recent emoji history is disabled in protected contexts — select a category above"
                facesState.selectedCategory == EmoticonCategory.FAVORITES && privacyRestricted -> "Saved favorites are hidden in protected contexts — select a category above"
                facesState.selectedCategory == EmoticonCategory.RECENT -> "No recent emojis yet — pick any emoji from the categories above"
                // The favorite cap is read from EmoticonRepository.MAX_FAVORITES, so the message
                // always follows that constant.
                facesState.selectedCategory == EmoticonCategory.FAVORITES -> "No favorites yet — hold OK on any emoji to save up to ${EmoticonRepository.MAX_FAVORITES} favorites"
                else -> "No emojis available in this category"
            }
            // A single wide key from 0.04 to 0.96 carries the message, and activating it selects
            // Faces and People. This row is added only when the grid is empty; otherwise the
            // layout holds just the two top rows.
            rows.add(listOf(
                KeySpec(
                    id = "faces_empty_info",
                    label = emptyMsg,
                    action = KeyAction.SelectFacesCategory(EmoticonCategory.FACES_PEOPLE),
                    longPressAction = null,
                    xStart = 0.04f, xEnd = 0.96f,
                    rowIndex = 2, colIndex = 0,
                    zone = KeyZone.PANEL_BODY,
                    style = KeyStyle.DOCK,
                    contentDescription = emptyMsg
                )
            ))
        }

        // Focus starts on the selected category's tab, found by its enum name. The tab ids above
        // spell out those names by hand, so renaming a constant or adding a category tab must keep
        // the two in step.
        return KeyboardLayoutSpec(KeyboardMode.FACES, rows, "faces_tab_${facesState.selectedCategory.name}")
    }

    // ── Clipboard Manager Layout ──
    // Delegates to ProductivityLayoutBuilder.
    fun buildClipboardLayout(
        clipState: ClipboardPanelState,
        policy: PrivacyPolicy,
        pendingConfirmation: PendingConfirmation
    ): KeyboardLayoutSpec = ProductivityLayoutBuilder.build(clipState, policy, pendingConfirmation)

    // ── Core Layout Utils ──

    private fun buildEvenRow(
        row: Int,
        xStart: Float,
        xEnd: Float,
        zone: KeyZone,
        style: KeyStyle,
        items: List<RawKeyDef>,
        colOffset: Int = 0
    ): List<KeySpec> {
        // No items gives no keys at all, which also keeps the step below from dividing by zero.
        if (items.isEmpty()) return emptyList()
        // Worked example: 3 items from 0.745 to 1.0 give a span of 0.255 and a step of 0.085, so
        // item 1 runs from 0.83 to 0.915 and takes column colOffset + 1.
        val span = xEnd - xStart
        val step = span / items.size
        // Float sums can leave the last key's end a rounding step away from xEnd. The style is the
        // item's override if it has one, else the row's. isActiveToggle is never set here, so keys
        // from this path keep the KeySpec default.
        return items.mapIndexed { i, item ->
            KeySpec(
                id = item.id,
                label = item.label,
                action = item.action,
                longPressAction = item.longPressAction,
                badge = item.badge,
                secondaryHint = item.secondaryHint,
                secondaryOptions = item.secondaryOptions,
                xStart = xStart + i * step,
                xEnd = xStart + i * step + step,
                rowIndex = row,
                colIndex = colOffset + i,
                zone = zone,
                style = item.styleOverride ?: style,
                iconKey = item.iconKey,
                contentDescription = item.contentDesc
            )
        }
    }

    /**
     * Lays keys out left to right, each key getting its share of the total weight times the span.
     * Columns start at 0 with no offset, which is why the Faces builder renumbers its second
     * group.
     */
    private fun buildWeightedRow(
        row: Int,
        xStart: Float,
        xEnd: Float,
        zone: KeyZone,
        keys: List<WeightedKeyDef>
    ): List<KeySpec> {
        if (keys.isEmpty()) return emptyList()
        // Weights are summed as Double and converted back to Float. The floor at 0.01 keeps an
        // all-zero set of weights from dividing by zero, and in that case every key gets zero
        // width.
        val totalWeight = keys.sumOf { it.weight.toDouble() }.toFloat().coerceAtLeast(0.01f)
        val span = xEnd - xStart
        // accum holds the left edge of the next key. mapIndexed runs the lambda in list order, so
        // each key starts where the previous one ended.
        var accum = xStart
        return keys.mapIndexed { i, key ->
            val w = (key.weight / totalWeight) * span
            val spec = KeySpec(
                id = key.id,
                label = key.label,
                action = key.action,
                longPressAction = key.longPressAction,
                badge = key.badge,
                secondaryHint = key.secondaryHint,
                secondaryOptions = key.secondaryOptions,
                xStart = accum,
                xEnd = accum + w,
                rowIndex = row,
                colIndex = i,
                zone = zone,
                style = key.style,
                iconKey = key.iconKey,
                contentDescription = key.contentDesc,
                isActiveToggle = key.isActive
            )
            // The edge moves only after the spec is built, so this key's xStart is the old edge
            // and the next key begins at this key's xEnd.
            accum += w
            spec
        }
    }
}
