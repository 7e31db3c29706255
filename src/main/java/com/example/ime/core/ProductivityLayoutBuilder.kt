/*
 * Turns a ClipboardPanelState, a PrivacyPolicy and a pending confirmation into one
 * KeyboardLayoutSpec in clipboard mode. build picks exactly one layout in a fixed order:
 * restricted privacy, internal editor, action menu, legacy draft, and finally the browse panel.
 * Each builder returns rows of KeySpec, and most rows go through buildWeightedRow, which turns
 * relative WKey weights into xStart/xEnd fractions of the row width. Each layout also names a
 * default focus key id, which has to match an id that the same layout emits. The object holds no
 * state, so every call rebuilds the layout from its arguments alone.
 */
package com.example.ime.core

import com.example.data.ClipboardTab
import com.example.data.StorageLoadState

/**
 * Builds the clipboard / QuickText productivity panel layouts from ClipboardPanelState.
 *
 * Management controls (tabs, search, category, pin filter, sort, bulk actions, action
 * menu options) are laid out as weighted rows on the Shortcuts and utility toolbar
 * rails, while the panel body holds empty-state notices. Restricted privacy policies
 * get a reduced layout that only offers a one-shot paste.
 */
object ProductivityLayoutBuilder {

    /**
     * The early returns set the precedence. If both an internal editor and an action menu are set,
     * the editor wins. If both a menu and an editing draft are set, the menu wins. The browse
     * panel is built only when none of the overlays is present.
     */
    fun build(
        clipState: ClipboardPanelState,
        policy: PrivacyPolicy,
        pendingConfirmation: PendingConfirmation,
    ): KeyboardLayoutSpec {
        // Secure / privacy pre-checks override any virtualized content
        if (!policy.allowClipboardHistoryBrowse || !policy.allowQuickTextBrowse) {
            // Either flag being false is enough. A policy that blocks only QuickText browsing
            // still gets the reduced layout without clipboard history, and the reverse holds as
            // well.
            return buildRestrictedPrivacyLayout(policy)
        }
        // This check comes after the privacy check, so a restricted policy hides the editor even
        // while it is open.
        clipState.internalEditor?.let { editor -> return buildInternalEditorLayout(clipState, editor) }

        // Action menu / edit overlays take precedence over the browse layout
        clipState.actionMenu?.let { menu -> return buildActionMenuLayout(menu) }
        // Only the presence of the draft matters here; its value is not passed on to the builder.
        clipState.editingDraft?.let { return buildLegacyDraftLayout() }

        return buildVirtualizedBrowseLayout(clipState, pendingConfirmation)
    }

    /**
     * Builds two rows: Paste Current with Back, and a full-width notice. Only Paste Current gives
     * access to clipboard content in this mode.
     */
    private fun buildRestrictedPrivacyLayout(policy: PrivacyPolicy): KeyboardLayoutSpec {
        val rows = mutableListOf<List<KeySpec>>()
        // Matches the whole message string exactly. Any other value, including text that differs
        // only slightly, falls through to the "Secure input" wording.
        val notice = when (policy.staticPreviewMessage) {
            "Private input · Text preview disabled" ->
                "Private input · Clipboard history & QuickText disabled. Use 'Paste Current' for one-shot paste."
            "Ready for input · Preview inactive" ->
                "Preview inactive · Clipboard history & QuickText disabled. Use 'Paste Current' for one-shot paste."
            else ->
                "Secure input · Clipboard history & QuickText disabled. Use 'Paste Current' for one-shot paste."
        }
        // Paste Current gets weight 1.5 against 1.0 for Back, so it takes 60% of the row width.
        rows.add(
            buildWeightedRow(
                0, KeyZone.SHORTCUTS,
                listOf(
                    WKey("clip_paste_now", "Paste Current", KeyAction.PasteCurrentClipboard, 1.5f, KeyStyle.ACTION_ACCENT),
                    WKey("clip_back", "Back", KeyAction.CloseTemporaryMode, 1.0f, KeyStyle.DOCK),
                )
            )
        )
        // The notice is placed with fixed bounds instead of buildWeightedRow, which leaves a 4%
        // margin on each side. Selecting it also triggers PasteCurrentClipboard, so the notice
        // behaves as a second paste key.
        rows.add(
            listOf(
                KeySpec(
                    id = "clip_privacy_notice",
                    label = notice,
                    action = KeyAction.PasteCurrentClipboard,
                    xStart = 0.04f, xEnd = 0.96f,
                    rowIndex = 1, colIndex = 0, zone = KeyZone.PANEL_BODY,
                    style = KeyStyle.DOCK,
                    contentDescription = notice,
                )
            )
        )
        // Focus starts on the paste key, the only key that acts on clipboard content here.
        return KeyboardLayoutSpec(KeyboardMode.CLIPBOARD, rows, defaultFocusKeyId = "clip_paste_now")
    }

    /**
     * Emits up to three rows: tabs with Paste and Back in row 0, either the clear-all confirmation
     * or the management controls in row 1, and an empty-state notice in row 2 only when the list
     * model is empty. List entries are never emitted as keys.
     */
    private fun buildVirtualizedBrowseLayout(
        clipState: ClipboardPanelState,
        pendingConfirmation: PendingConfirmation
    ): KeyboardLayoutSpec {
        val rows = mutableListOf<List<KeySpec>>()

        // === SHORTCUTS RAIL: Tabs + top-level controls ===
        rows.add(
            buildWeightedRow(0, KeyZone.SHORTCUTS, ClipboardTab.entries.map { tab ->
                val countSuffix = when (tab) {
                    // A suffix appears only for a positive count, so 12 entries give " (12)" and 0
                    // gives no suffix. PINNED and any other tab never show a count.
                    ClipboardTab.RECENT -> if (clipState.totalClipboardCount > 0) " (${clipState.totalClipboardCount})" else ""
                    // Uses totalSnippetCount rather than the filtered list size, so the number
                    // stays the same while a search or category filter is active.
                    ClipboardTab.SNIPPETS -> if (clipState.totalSnippetCount > 0) " (${clipState.totalSnippetCount})" else ""
                    else -> ""
                }
                // Ids are derived from the enum name, and the focus fallback at the end of this
                // method rebuilds the same "clip_tab_" id. Renaming one without the other leaves
                // focus on a missing key.
                WKey(
                    id = "clip_tab_${tab.name}",
                    label = tab.title + countSuffix,
                    action = KeyAction.SelectClipboardTab(tab),
                    weight = if (tab == ClipboardTab.SNIPPETS) 1.15f else 0.95f,
                    style = if (clipState.selectedTab == tab) KeyStyle.TAB_ACTIVE else KeyStyle.TAB_INACTIVE,
                    contentDesc = "${tab.title} collection",
                )
            } + listOf(
                WKey("clip_paste_now", "Paste Current", KeyAction.PasteCurrentClipboard, 1.25f, KeyStyle.ACTION_ACCENT),
                WKey("clip_back", "Back", KeyAction.CloseTemporaryMode, 0.80f, KeyStyle.DOCK)
            ))
        )

        // === IME CONTROL RAIL: Contextual management controls (search, category, sort, bulk, confirm) ===
        if (pendingConfirmation == PendingConfirmation.CLEAR_ALL_CLIPBOARD) {
            // While a clear-all confirmation is pending, this row replaces every management
            // control, so search, sort and bulk keys are unreachable until the user confirms or
            // cancels.
            rows.add(
                buildWeightedRow(
                    1, KeyZone.UTILITY_TOOLBAR,
                    listOf(
                        WKey("clip_clearall_cancel", "Cancel Clear All", KeyAction.CancelConfirmation, 1.1f, KeyStyle.PRIMARY),
                        WKey("clip_clearall_confirm", "Confirm Delete All Clipboard History", KeyAction.ConfirmClearAllClipboard, 1.6f, KeyStyle.DANGER),
                    )
                )
            )
        } else {
            // Collects a variable number of controls. buildWeightedRow normalises their weights,
            // so the row always spans the full width whatever the count.
            val controls = mutableListOf<WKey>()
            // isNotBlank means a query of only spaces counts as no search: it shows no Clear
            // Search key, keeps the plain "Search" label, and matches the trimmed check in
            // resolveEmptyState.
            val hasSearch = clipState.filterQuery.isNotBlank()

            // Add / QuickText is always prominent
            controls.add(WKey("prod_add_quicktext", "+ QuickText", KeyAction.StartAddQuickText, 1.05f, KeyStyle.SECONDARY_TEAL, "Add new QuickText snippet"))

            // Search toggle
            val searchLabel = if (hasSearch) "Search: ${clipState.filterQuery.take(10)}" else "Search"
            // The label shows at most 10 query characters, so "channelguide2" becomes "Search:
            // channelgui". An active search also widens the key from 0.88 to 1.25 to make room for
            // the text.
            controls.add(WKey("prod_search", searchLabel, KeyAction.OpenProductivitySearch, if (hasSearch) 1.25f else 0.88f, if (hasSearch) KeyStyle.TAB_ACTIVE else KeyStyle.DOCK, contentDesc = "Search saved clipboard and QuickText items", isActive = hasSearch))
            // Clear Search is added only while a non-blank query exists, so the row has one more
            // key during a search.
            if (hasSearch) {
                controls.add(WKey("prod_clear_search", "Clear Search", KeyAction.ClearProductivitySearch, 0.92f, KeyStyle.DOCK, contentDesc = "Clear active search query"))
            }

            // Category filter cycle (QuickText only)
            if (clipState.selectedTab == ClipboardTab.SNIPPETS) {
                // "__all__" is the one category id treated as unfiltered. Any other id styles the
                // key as active and marks it as an active toggle.
                val catLabel = clipState.categoryDisplayName(clipState.selectedCategoryId)
                // The category key is added only on the SNIPPETS tab. Other tabs get clipboard
                // bulk actions in its place.
                controls.add(WKey("prod_category_filter", "Cat: $catLabel", KeyAction.CycleProductivityCategory, 1.22f, if (clipState.selectedCategoryId != "__all__") KeyStyle.TAB_ACTIVE else KeyStyle.DOCK, contentDesc = "Cycle QuickText category filter, currently $catLabel", isActive = clipState.selectedCategoryId != "__all__"))

                // Pinned-only filter
                val pinLabel = if (clipState.pinnedOnlyFilter) "★ Pinned" else "★ Only"
                // The label reads "★ Pinned" while the filter is on and "★ Only" while it is off,
                // so the text shows the current state, not what a press will do.
                controls.add(WKey("prod_pin_filter", pinLabel, KeyAction.ToggleProductivityPinnedFilter, 0.85f, if (clipState.pinnedOnlyFilter) KeyStyle.TAB_ACTIVE else KeyStyle.DOCK, contentDesc = "Filter to pinned QuickText snippets", isActive = clipState.pinnedOnlyFilter))

                // Both conditions must hold. While storage is loading, needs recovery or lacks
                // encryption, the examples key is hidden even if the count is 0, so an import
                // cannot run before the saved snippets are known.
                if (clipState.totalSnippetCount == 0 && clipState.quickTextLoadState == StorageLoadState.READY) {
                    controls.add(WKey("prod_add_examples", "Add Examples", KeyAction.ImportQuickTextExamples, 1.12f, KeyStyle.ACTION_ACCENT, contentDesc = "Add optional fictional IPTV example QuickText snippets"))
                }
            } else {
                // CLIPBOARD tab bulk actions
                if (clipState.unpinnedClipboardCount > 0) {
                    // Shown only when at least one unpinned entry exists, so the key never appears
                    // with nothing to clear.
                    controls.add(WKey("clip_clear_unpinned", "Clear Unpinned", KeyAction.ClearUnpinnedClipboard, 1.18f, KeyStyle.DOCK, contentDesc = "Clear unpinned clipboard history while keeping pinned items"))
                }
                if (clipState.totalClipboardCount > 0) {
                    // This key sends only a request action. The destructive
                    // ConfirmClearAllClipboard key appears in the confirmation row when
                    // pendingConfirmation is CLEAR_ALL_CLIPBOARD.
                    controls.add(WKey("clip_clear_all", "Clear All", KeyAction.RequestClearAllClipboard, 0.92f, KeyStyle.DANGER, contentDesc = "Clear all clipboard history after confirmation"))
                }
            }

            // Sort order cycle
            controls.add(WKey("prod_sort", "Sort: ${clipState.sortOrder.shortLabel}", KeyAction.CycleProductivitySort, 0.92f, KeyStyle.DOCK, contentDesc = "Change sort order, currently ${clipState.sortOrder.label}"))

            // Sort is always the last control, so its position shifts with the number of optional
            // keys added before it.
            rows.add(buildWeightedRow(1, KeyZone.UTILITY_TOOLBAR, controls))
        }

        // === MAIN ZONE: empty-state notice when the list has no entries ===
        if (clipState.listModel.isEmpty) {
            // The notice is itself selectable, and its action comes from resolveEmptyState, so an
            // empty list always offers one next step.
            val (message, action) = resolveEmptyState(clipState)
            rows.add(
                listOf(
                    KeySpec(
                        id = "clip_empty_info",
                        label = message,
                        action = action,
                        xStart = 0.03f, xEnd = 0.97f,
                        rowIndex = 2, colIndex = 0, zone = KeyZone.PANEL_BODY,
                        style = KeyStyle.DOCK,
                        contentDescription = message,
                    )
                )
            )
        }
        // NOTE: Data rows are not added to the keys list.

        // Focus default
        val focusId = when {
            // The checks run in order. A pending confirmation takes focus to Cancel first, because
            // the keys named in the later branches do not exist in that layout.
            pendingConfirmation == PendingConfirmation.CLEAR_ALL_CLIPBOARD -> "clip_clearall_cancel"
            // An empty SNIPPETS list focuses "+ QuickText", which is always present outside the
            // confirmation branch.
            clipState.listModel.isEmpty && clipState.selectedTab == ClipboardTab.SNIPPETS -> "prod_add_quicktext"
            // Any other empty list focuses Paste Current. A non-empty list focuses the tab key of
            // the selected tab.
            clipState.listModel.isEmpty -> "clip_paste_now"
            else -> "clip_tab_${clipState.selectedTab.name}"
        }

        // Returns the collected rows with the chosen focus id.
        return KeyboardLayoutSpec(KeyboardMode.CLIPBOARD, rows, defaultFocusKeyId = focusId)
    }

    /**
     * Returns the notice text and the action of the single key shown for an empty list. On
     * SNIPPETS the QuickText load state is checked first; on other tabs the clipboard load state
     * and encryption health come before the query and tab checks. The first matching branch wins.
     */
    private fun resolveEmptyState(clipState: ClipboardPanelState): Pair<String, KeyAction> {
        val tab = clipState.selectedTab
        // A whitespace-only query counts as no query, which matches the isNotBlank check in the
        // browse layout.
        val trimmedQuery = clipState.filterQuery.trim()

        return when {
            // The SNIPPETS branch ignores clipboardLoadState and encryptionHealthy and looks only
            // at quickTextLoadState.
            tab == ClipboardTab.SNIPPETS -> when (clipState.quickTextLoadState) {
                // While loading, the key does nothing, because no action is useful until loading
                // ends.
                StorageLoadState.LOADING -> "Loading saved QuickText snippets…" to KeyAction.NoOp
                // Recovery and missing encryption both send the user to settings instead of
                // offering QuickText actions.
                StorageLoadState.RECOVERY_REQUIRED ->
                    "Saved QuickText storage could not be read. Open TiviKeys Settings to review recovery options." to
                        KeyAction.OpenSettings
                StorageLoadState.UNAVAILABLE_ENCRYPTION ->
                    "Encrypted storage unavailable — QuickText paused safely." to
                        KeyAction.OpenSettings
                // Within READY, the order is query, then pinned filter, then category. With both a
                // query and the pinned filter active, the notice offers Clear Search first.
                StorageLoadState.READY -> when {
                    // Shows the trimmed query, so " news " appears as "news" inside the quotes.
                    trimmedQuery.isNotEmpty() -> "No QuickText matches \"$trimmedQuery\" — select here to Clear Search" to KeyAction.ClearProductivitySearch
                    clipState.pinnedOnlyFilter -> "No pinned QuickText snippets — hold OK on any snippet to pin it, or disable ★ Only" to KeyAction.ToggleProductivityPinnedFilter
                    // A category filter with no entries offers to create a snippet instead of
                    // resetting the filter.
                    clipState.selectedCategoryId != "__all__" ->
                        "No snippets in ${clipState.categoryDisplayName(clipState.selectedCategoryId)} — select to create one" to KeyAction.StartAddQuickText
                    else ->
                        "No QuickText snippets yet — select '+ QuickText' to create one or 'Add Examples' for fictional IPTV samples" to KeyAction.StartAddQuickText
                }
            }
            // On every tab other than SNIPPETS, the clipboard load state is checked before the
            // query and tab checks.
            clipState.clipboardLoadState == StorageLoadState.LOADING ->
                "Loading saved clipboard history…" to KeyAction.NoOp
            // Recovery is checked before encryption health, so an unreadable store reports
            // recovery even when encryption is also unhealthy.
            clipState.clipboardLoadState == StorageLoadState.RECOVERY_REQUIRED ->
                "Saved clipboard history could not be read. Open TiviKeys Settings to review recovery options." to
                    KeyAction.OpenSettings
            // An unhealthy encryption flag triggers this notice even when clipboardLoadState is
            // READY, and its key falls back to a one-shot paste.
            !clipState.encryptionHealthy || clipState.clipboardLoadState == StorageLoadState.UNAVAILABLE_ENCRYPTION ->
                "Encrypted storage unavailable — clipboard history paused safely. Press Paste Current anytime." to
                    KeyAction.PasteCurrentClipboard
            else -> when {
                trimmedQuery.isNotEmpty() -> "No entries match \"$trimmedQuery\" — select here to Clear Search" to KeyAction.ClearProductivitySearch
                // An empty PINNED tab sends the user to the RECENT tab instead of offering a pin
                // action.
                tab == ClipboardTab.PINNED -> "No pinned items yet — hold OK on any clipboard or QuickText item to pin it" to KeyAction.SelectClipboardTab(ClipboardTab.RECENT)
                // The disabled-collection notice applies only to RECENT. Other tabs with
                // collection disabled fall through to the generic notice.
                tab == ClipboardTab.RECENT && !clipState.clipboardHistoryEnabled ->
                    "Clipboard history collection is disabled — use Paste Current anytime, or enable in TiviKeys Settings" to KeyAction.PasteCurrentClipboard
                tab == ClipboardTab.RECENT -> "No recent clipboard items yet — copy text in any app or press Paste Current" to KeyAction.PasteCurrentClipboard
                else -> "No saved clipboard or QuickText entries yet — press '+ QuickText' or Paste Current" to KeyAction.StartAddQuickText
            }
        }
    }

    /**
     * Either shows a delete confirmation for the item, or lays out the menu's actions plus Back to
     * List over one or two rows.
     */
    private fun buildActionMenuLayout(menu: ProductivityActionMenuState): KeyboardLayoutSpec {
        val rows = mutableListOf<List<KeySpec>>()

        // Delete confirmation replaces the whole action list. Focus starts on Cancel Delete, and
        // the prompt key itself also cancels.
        if (menu.confirmingDelete) {
            // Any kind other than QUICKTEXT is described as a clipboard entry.
            val itemType = if (menu.item.kind == ProductivityItemKind.QUICKTEXT) "QuickText snippet" else "clipboard entry"
            rows.add(
                listOf(
                    KeySpec(
                        id = "menu_del_prompt",
                        label = "Delete this $itemType? \"${menu.item.title.take(40)}\"",
                        action = KeyAction.CancelDeleteProductivityEntry,
                        xStart = 0.03f, xEnd = 0.97f,
                        rowIndex = 0, colIndex = 0, zone = KeyZone.SHORTCUTS,
                        style = KeyStyle.TOOLBAR,
                        contentDescription = "Delete confirmation prompt",
                    )
                )
            )
            // Confirm is given more width (1.3 against 1.1) but does not receive default focus.
            rows.add(
                buildWeightedRow(
                    1, KeyZone.PANEL_BODY,
                    listOf(
                        WKey("menu_del_cancel", "Cancel Delete", KeyAction.CancelDeleteProductivityEntry, 1.1f, KeyStyle.PRIMARY),
                        WKey("menu_del_confirm", "Confirm Delete", KeyAction.ConfirmDeleteProductivityEntry, 1.3f, KeyStyle.DANGER),
                    )
                )
            )
            return KeyboardLayoutSpec(KeyboardMode.CLIPBOARD, rows, defaultFocusKeyId = "menu_del_cancel")
        }

        // Keys keep the order of menu.actions, and Back to List is always appended last.
        val actions = menu.actions
        val actionKeys = actions.map { action ->
            val label = when (action) {
                // The pin label shows the operation a press will do: "Unpin" when the item is
                // pinned, "Pin" when it is not.
                ProductivityEntryAction.TOGGLE_PIN -> if (menu.item.isPinned) "Unpin" else "Pin"
                else -> action.label
            }
            // Checks run in order, so INSERT and REPLACE_ALL keep their own styles even if
            // isDanger is true for them.
            val style = when {
                action == ProductivityEntryAction.INSERT -> KeyStyle.ACTION_ACCENT
                action == ProductivityEntryAction.REPLACE_ALL -> KeyStyle.SECONDARY_TEAL
                action.isDanger -> KeyStyle.DANGER
                else -> KeyStyle.PRIMARY
            }
            // SAVE_AS_QUICKTEXT and REPLACE_ALL get weight 1.25 so their longer labels fit. The
            // content description adds the item title so each key can be told apart.
            WKey("menu_act_${action.name}", label, KeyAction.ExecuteProductivityEntryAction(action), if (action == ProductivityEntryAction.SAVE_AS_QUICKTEXT || action == ProductivityEntryAction.REPLACE_ALL) 1.25f else 1.0f, style, contentDesc = "$label ${menu.item.title}")
        } + WKey("menu_close", "Back to List", KeyAction.CloseProductivityActionMenu, 1.05f, KeyStyle.DOCK, contentDesc = "Close entry actions and return to list")

        // Rounds up so the first row takes the extra key. For example, 4 actions plus Back gives 5
        // keys, a split index of 3, and rows of 3 and 2. With no actions, only Back to List
        // remains and forms a single row.
        val splitIdx = (actionKeys.size + 1) / 2
        rows.add(buildWeightedRow(0, KeyZone.PANEL_BODY, actionKeys.take(splitIdx)))
        // A second row is added only when keys remain after the split, so one key produces a
        // single row.
        if (actionKeys.size > splitIdx) {
            rows.add(buildWeightedRow(1, KeyZone.PANEL_BODY, actionKeys.drop(splitIdx)))
        }

        // The list always holds Back to List, so focus goes to the first action when one exists
        // and to Back to List otherwise.
        return KeyboardLayoutSpec(KeyboardMode.CLIPBOARD, rows, defaultFocusKeyId = actionKeys.firstOrNull()?.id ?: "menu_close")
    }

    /**
     * Builds a header row of controls plus a four-row on-screen keyboard, or a duplicate prompt
     * that replaces all of it.
     */
    private fun buildInternalEditorLayout(clipState: ClipboardPanelState, editor: InternalEditorState): KeyboardLayoutSpec {
        val rows = mutableListOf<List<KeySpec>>()
        // The duplicate prompt returns early, so no text keys can be typed until the user keeps
        // the existing snippet, saves a copy or cancels.
        if (editor.hasDuplicatePrompt) {
            // A null existing title is shown as "Existing". Selecting the notice acts like Keep
            // Existing.
            rows.add(listOf(KeySpec(id = "ed_dup_notice", label = "Identical QuickText already exists: \"${editor.duplicateExistingTitle ?: "Existing"}\"", action = KeyAction.InternalEditorKeepExisting, xStart = 0.03f, xEnd = 0.97f, rowIndex = 0, colIndex = 0, zone = KeyZone.SHORTCUTS, style = KeyStyle.TOOLBAR, contentDescription = "Duplicate QuickText detected")))
            rows.add(buildWeightedRow(1, KeyZone.PANEL_BODY, listOf(
                WKey("ed_dup_keep", "Keep Existing", KeyAction.InternalEditorKeepExisting, 1.2f, KeyStyle.PRIMARY),
                WKey("ed_dup_copy", "Save Separate Copy", KeyAction.InternalEditorConfirmDuplicateCopy, 1.4f, KeyStyle.ACTION_ACCENT),
                WKey("ed_dup_cancel", "Cancel", KeyAction.InternalEditorCancel, 0.9f, KeyStyle.DOCK),
            )))
            return KeyboardLayoutSpec(KeyboardMode.CLIPBOARD, rows, defaultFocusKeyId = "ed_dup_keep")
        }

        val headerControls = mutableListOf<WKey>()
        // Search mode reuses the "ed_save" id and InternalEditorSave action under the label "Show
        // Results", so saving in this mode applies the query.
        if (editor.isSearchMode) {
            headerControls.add(WKey("ed_search_clear", "Clear Search", KeyAction.ClearProductivitySearch, 1.1f, KeyStyle.DOCK))
            headerControls.add(WKey("ed_save", "Show Results", KeyAction.InternalEditorSave, 1.3f, KeyStyle.ACTION_ACCENT))
            headerControls.add(WKey("ed_cancel", "Cancel", KeyAction.InternalEditorCancel, 0.9f, KeyStyle.DOCK))
        } else {
            // Name/Text field tabs appear only when both fields are shown. With a single field
            // there is nothing to switch to.
            if (editor.showsTitleField && editor.showsContentField) {
                headerControls.add(WKey("ed_field_title", "Name", KeyAction.InternalEditorSelectField(InternalEditorField.TITLE), 0.85f, if (editor.activeField == InternalEditorField.TITLE) KeyStyle.TAB_ACTIVE else KeyStyle.TAB_INACTIVE, isActive = editor.activeField == InternalEditorField.TITLE))
                headerControls.add(WKey("ed_field_content", "Text", KeyAction.InternalEditorSelectField(InternalEditorField.CONTENT), 0.85f, if (editor.activeField == InternalEditorField.CONTENT) KeyStyle.TAB_ACTIVE else KeyStyle.TAB_INACTIVE, isActive = editor.activeField == InternalEditorField.CONTENT))
            }
            if (editor.showsCategoryAndPin) {
                // Category and pin controls appear only when showsCategoryAndPin is set, and the
                // category label uses the same display-name lookup as the browse layout.
                headerControls.add(WKey("ed_category", "Cat: ${clipState.categoryDisplayName(editor.categoryId)}", KeyAction.InternalEditorCycleCategory, 1.35f, KeyStyle.SECONDARY_TEAL))
                headerControls.add(WKey("ed_pin", if (editor.isPinned) "★ Pinned" else "☆ Pin", KeyAction.InternalEditorTogglePin, 0.9f, if (editor.isPinned) KeyStyle.TAB_ACTIVE else KeyStyle.DOCK, isActive = editor.isPinned))
            }
            headerControls.add(WKey("ed_save", "Save", KeyAction.InternalEditorSave, 0.95f, KeyStyle.ACTION_ACCENT))
            headerControls.add(WKey("ed_cancel", "Cancel", KeyAction.InternalEditorCancel, 0.85f, KeyStyle.DOCK))
        }
        rows.add(buildWeightedRow(0, KeyZone.SHORTCUTS, headerControls))

        // With shift on, each key inserts the uppercase character, but ids still use the lowercase
        // char. This keeps ids such as "ed_k_g" stable for default focus whatever the shift state.
        if (editor.keyboardPage == InternalEditorKeyboardPage.LETTERS) {
            val shift = editor.shiftOn
            val r1 = "qwertyuiop".map { ch -> val txt = if (shift) ch.uppercase() else ch.toString(); WKey("ed_k_$ch", txt, KeyAction.InternalEditorText(txt), 1f, KeyStyle.PRIMARY) }
            // The home row gets an extra colon key, making it 10 keys wide like the top row.
            val r2 = "asdfghjkl".map { ch -> val txt = if (shift) ch.uppercase() else ch.toString(); WKey("ed_k_$ch", txt, KeyAction.InternalEditorText(txt), 1f, KeyStyle.PRIMARY) } + WKey("ed_k_colon", ":", KeyAction.InternalEditorText(":"), 1f, KeyStyle.SECONDARY_TEAL)
            // Shift and backspace are 1.3 wide, so the 7 letters in this row are narrower than
            // letters in the rows above.
            val r3 = listOf(WKey("ed_shift", if (shift) "⇧ ON" else "⇧", KeyAction.InternalEditorShift, 1.3f, if (shift) KeyStyle.ACTION_ACCENT else KeyStyle.DOCK, isActive = shift)) +
                    "zxcvbnm".map { ch -> val txt = if (shift) ch.uppercase() else ch.toString(); WKey("ed_k_$ch", txt, KeyAction.InternalEditorText(txt), 1f, KeyStyle.PRIMARY) } +
                    listOf(WKey("ed_k_dot", ".", KeyAction.InternalEditorText("."), 0.9f, KeyStyle.PRIMARY), WKey("ed_bksp", "⌫", KeyAction.InternalEditorBackspace, 1.3f, KeyStyle.DOCK))
            // Space takes weight 3.0 of the row's 8.7 total, about 34% of the width. The bottom
            // Save key reads "Apply" in search mode but sends the same save action.
            val r4 = listOf(WKey("ed_page_toggle", "123 / Sym", KeyAction.InternalEditorTogglePage, 1.5f, KeyStyle.SECONDARY_TEAL), WKey("ed_tok_slash", "/", KeyAction.InternalEditorText("/"), 0.85f, KeyStyle.PRIMARY), WKey("ed_tok_at", "@", KeyAction.InternalEditorText("@"), 0.85f, KeyStyle.PRIMARY), WKey("ed_space", "Space", KeyAction.InternalEditorSpace, 3.0f, KeyStyle.PRIMARY), WKey("ed_tok_dash", "-", KeyAction.InternalEditorText("-"), 0.85f, KeyStyle.PRIMARY), WKey("ed_tok_under", "_", KeyAction.InternalEditorText("_"), 0.85f, KeyStyle.PRIMARY), WKey("ed_done_bottom", if (editor.isSearchMode) "Apply" else "Save", KeyAction.InternalEditorSave, 1.45f, KeyStyle.ACTION_ACCENT))
            rows.add(buildWeightedRow(1, KeyZone.MAIN_LEFT, r1)); rows.add(buildWeightedRow(2, KeyZone.MAIN_LEFT, r2)); rows.add(buildWeightedRow(3, KeyZone.MAIN_LEFT, r3)); rows.add(buildWeightedRow(4, KeyZone.BOTTOM_EDIT, r4))
        } else {
            // Digit keys use the "ed_n_" prefix, and the default focus id "ed_n_5" refers to one
            // of them.
            val r1 = "1234567890".map { ch -> WKey("ed_n_$ch", ch.toString(), KeyAction.InternalEditorText(ch.toString()), 1f, KeyStyle.NUMPAD) }
            // These ids come from list positions, so reordering the list changes which id each
            // token carries.
            val r2 = listOf("http://", "https://", "://", ".com", ".org", ".net", ":8080", "192.168.").mapIndexed { i, s -> WKey("ed_sym_u_$i", s, KeyAction.InternalEditorText(s), 1.25f, KeyStyle.SECONDARY_TEAL) }
            // The backspace entry keeps the "ed_bksp" id used on the letters page, so the same key
            // id exists on both pages.
            val r3 = listOf(":", "/", ".", "-", "_", "@", "?", "&", "=", "⌫").mapIndexed { i, s -> if (s == "⌫") WKey("ed_bksp", "⌫", KeyAction.InternalEditorBackspace, 1.3f, KeyStyle.DOCK) else WKey("ed_sym_c_$i", s, KeyAction.InternalEditorText(s), 1f, KeyStyle.PRIMARY) }
            // The page toggle, space and bottom save keep the same ids as on the letters page and
            // change only their labels or weights.
            val r4 = listOf(WKey("ed_page_toggle", "ABC", KeyAction.InternalEditorTogglePage, 1.5f, KeyStyle.SECONDARY_TEAL), WKey("ed_sym_mac", "00:1A:79:", KeyAction.InternalEditorText("00:1A:79:"), 1.6f, KeyStyle.SECONDARY_TEAL), WKey("ed_space", "Space", KeyAction.InternalEditorSpace, 2.5f, KeyStyle.PRIMARY), WKey("ed_sym_plus", "+", KeyAction.InternalEditorText("+"), 0.8f, KeyStyle.PRIMARY), WKey("ed_sym_hash", "#", KeyAction.InternalEditorText("#"), 0.8f, KeyStyle.PRIMARY), WKey("ed_done_bottom", if (editor.isSearchMode) "Apply" else "Save", KeyAction.InternalEditorSave, 1.45f, KeyStyle.ACTION_ACCENT))
            rows.add(buildWeightedRow(1, KeyZone.MAIN_LEFT, r1)); rows.add(buildWeightedRow(2, KeyZone.MAIN_LEFT, r2)); rows.add(buildWeightedRow(3, KeyZone.MAIN_LEFT, r3)); rows.add(buildWeightedRow(4, KeyZone.BOTTOM_EDIT, r4))
        }

        // Focus starts at a key in the middle of the keyboard, and both ids must match keys built
        // above.
        return KeyboardLayoutSpec(KeyboardMode.CLIPBOARD, rows, defaultFocusKeyId = if (editor.keyboardPage == InternalEditorKeyboardPage.LETTERS) "ed_k_g" else "ed_n_5")
    }

    /**
     * A fixed two-row layout with commit/cancel keys and a token strip. It reads nothing from
     * state, so the draft text itself is never shown.
     */
    private fun buildLegacyDraftLayout(): KeyboardLayoutSpec {
        val tokens = listOf("http://", "https://", ":", "/", ".", "-", "_", "⌫")
        return KeyboardLayoutSpec(
            KeyboardMode.CLIPBOARD,
            rows = listOf(
                buildWeightedRow(0, KeyZone.PANEL_BODY, listOf(
                    WKey("clip_edit_insert", "Insert Edited Text", KeyAction.CommitEditClipboardItem, 1.5f, KeyStyle.ACTION_ACCENT),
                    WKey("clip_edit_cancel", "Cancel Edit", KeyAction.CancelEditClipboardItem, 1.0f, KeyStyle.DOCK),
                )),
                buildWeightedRow(1, KeyZone.PANEL_BODY, tokens.mapIndexed { i, txt -> WKey("clip_ed_tok_$i", txt, if (txt == "⌫") KeyAction.ClipboardFilterBackspace else KeyAction.ClipboardFilterChar(txt), 1f, KeyStyle.PRIMARY) }),
            ),
            defaultFocusKeyId = "clip_edit_insert",
        )
    }

    /**
     * Holds a key's fields before placement. The weight is relative only to the other keys in the
     * same row, and buildWeightedRow turns it into bounds. contentDesc defaults to the label.
     */
    private data class WKey(
        val id: String,
        val label: String,
        val action: KeyAction,
        val weight: Float,
        val style: KeyStyle,
        val contentDesc: String = label,
        val isActive: Boolean = false,
    )

    /**
     * Splits the unit width among keys in proportion to their weights. For example, weights 1.5
     * and 1.0 give a total of 2.5, so the keys span 0.0–0.6 and 0.6–1.0.
     */
    private fun buildWeightedRow(rowIdx: Int, zone: KeyZone, items: List<WKey>): List<KeySpec> {
        /**
         * An empty input gives an empty row, and callers still add that empty list to their rows.
         */
        if (items.isEmpty()) return emptyList()
        /**
         * Weights are summed as Double and clamped to 0.01, which avoids dividing by zero when
         * every weight is zero.
         */
        val totalW = items.sumOf { it.weight.toDouble() }.toFloat().coerceAtLeast(0.01f)
        var cursor = 0f
        return items.mapIndexed { idx, key ->
            val share = key.weight / totalW
            // Each key starts where the previous one ended, so there are no gaps. Float rounding
            // can leave the last xEnd slightly off 1.0.
            val nextPos = cursor + share
            KeySpec(
                id = key.id, label = key.label,
                xStart = cursor, xEnd = nextPos,
                rowIndex = rowIdx, colIndex = idx, zone = zone,
                style = key.style, contentDescription = key.contentDesc,
                isActiveToggle = key.isActive, action = key.action,
            ).also { cursor = nextPos }
        }
    }
}
