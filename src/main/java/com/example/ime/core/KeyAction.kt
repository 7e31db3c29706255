/*
 * Defines every keyboard action as one sealed class: parameterless commands are data objects, and
 * actions that need ids, text, characters or enum values are data classes. Because the hierarchy
 * is sealed, a `when` over KeyAction used as an expression must name every subclass or add an else
 * branch, so a new subclass makes such exhaustive handlers fail to compile until they handle it.
 * Data classes compare by their fields and data objects print their own names, so actions can be
 * compared, deduplicated and logged directly.
 */
package com.example.ime.core

import com.example.data.ClipboardTab
import com.example.data.EmoticonCategory
import com.example.data.PrimaryKeyboardLayout

/**
 * Sealed hierarchy of every action the keyboard can perform.
 */
sealed class KeyAction {
    /**
     * The upper default is computed once, at construction, from lower using Kotlin's
     * locale-independent uppercase(); InsertChar("a") holds upper "A", and InsertChar("ß") holds
     * "SS", so pass upper explicitly where that mapping is not wanted.
     */
    data class InsertChar(
        val lower: String,
        val upper: String = lower.uppercase()
    ) : KeyAction()
    data class SwitchMode(val target: KeyboardMode) : KeyAction()
    data object Shift : KeyAction()
    data object CursorLeft : KeyAction()
    data object CursorRight : KeyAction()
    data object Cut : KeyAction()
    data object EnterOrDone : KeyAction()
    data object ClearProductivitySearch : KeyAction()
    data object ClearUnpinnedClipboard : KeyAction()
    /**
     * Requesting and confirming a clear of all clipboard entries are distinct objects, so a
     * handler can tell the first press from the confirming one; CancelConfirmation carries no
     * target and so names no particular request.
     */
    data object RequestClearAllClipboard : KeyAction()
    data object ConfirmClearAllClipboard : KeyAction()
    data object CancelConfirmation : KeyAction()
    data object PasteCurrentClipboard : KeyAction()
    data class SelectProductivityCategory(val categoryId: String) : KeyAction()
    data class SelectClipboardTab(val tab: ClipboardTab) : KeyAction()
    /**
     * Holds the content alongside the entry id, and equality compares both, so the same id with
     * different content is a different action.
     */
    data class InsertClipboardItem(val entryId: String, val content: String) : KeyAction()
    data class ReplaceAllWithClipboardItem(val entryId: String, val content: String) : KeyAction()
    data class StartEditClipboardItem(val entryId: String) : KeyAction()
    data object CancelEditClipboardItem : KeyAction()
    data object CommitEditClipboardItem : KeyAction()
    data class TogglePinClipboardItem(val entryId: String) : KeyAction()
    data class DeleteClipboardItem(val entryId: String) : KeyAction()
    /**
     * Equality compares the options list element by element, so two popups for the same key with
     * the same options in the same order are equal.
     */
    data class OpenSecondaryChars(
        val anchorKeyId: String,
        val options: List<String>
    ) : KeyAction()
    data class CommitSecondaryChar(val text: String) : KeyAction()
    data object DismissSecondaryChars : KeyAction()
    data class CycleQuickTextCategory(val snippetId: String) : KeyAction()
    data object InternalEditorCancel : KeyAction()
    data object InternalEditorTogglePage : KeyAction()
    data object InternalEditorShift : KeyAction()
    data object InternalEditorSpace : KeyAction()
    data object InternalEditorBackspace : KeyAction()
    data class InternalEditorSelectField(val field: InternalEditorField) : KeyAction()
    data class InternalEditorText(val text: String) : KeyAction()
    data object InternalEditorCycleCategory : KeyAction()
    data object InternalEditorTogglePin : KeyAction()
    data object InternalEditorSave : KeyAction()
    data object InternalEditorConfirmDuplicateCopy : KeyAction()
    data object InternalEditorKeepExisting : KeyAction()
    data object ToggleCapsLock : KeyAction()
    data object CursorHome : KeyAction()
    data object CursorEnd : KeyAction()
    data object SelectAll : KeyAction()
    data class InsertEmoticon(val value: String) : KeyAction()
    data class ToggleFavoriteEmoticon(val value: String) : KeyAction()
    data object NoOp : KeyAction()

    // ─── MAC text editor keys ───────────────────────────────────────────────────

    data object MacToggleCase : KeyAction()

    /**
     * Any Char is accepted; nothing in this type restricts it to hex digits. IpChar takes any
     * Char in the same way, and ClipboardFilterChar any text, such as the "http://" token.
     */
    data class MacHexChar(val char: Char) : KeyAction()

    /**
     * Unlike MacHexChar, it carries a whole string, so one key press can supply several characters
     * at once.
     */
    data class MacPrefix(val prefix: String) : KeyAction()

    data object MacCursorLeft : KeyAction()

    data object MacCursorRight : KeyAction()

    data object MacBackspace : KeyAction()

    data object MacInsert : KeyAction()

    data object MacClear : KeyAction()

    data object MacPaste : KeyAction()

    data object MacSelectAll : KeyAction()

    // ─── IP address editor keys ──────────────────────────────────────────────────

    data class IpChar(val char: Char) : KeyAction()

    data object IpInsert : KeyAction()

    data object IpBackspace : KeyAction()

    data object IpClear : KeyAction()

    data object IpCursorLeft : KeyAction()

    data object IpCursorRight : KeyAction()

    data object StartAddQuickText : KeyAction()
    data class StartEditQuickText(val snippetId: String) : KeyAction()
    data class StartSaveClipboardAsQuickText(val entryId: String) : KeyAction()

    // ─── Standard toolbar panel toggles ──────────────────────────────────────
    data class ToggleStandardToolbarPanel(val panel: StandardToolbarPanel) : KeyAction()

    // ─── Field clear ─────────────────────────────────────────────────────────
    data object RequestClearField : KeyAction()
    data object ConfirmClearField : KeyAction()
    data class OpenProductivityActionMenu(val stableId: String) : KeyAction()
    data object CloseProductivityActionMenu : KeyAction()
    /**
     * Equality and hashing of this action are those of the wrapped ProductivityEntryAction value.
     */
    data class ExecuteProductivityEntryAction(val action: ProductivityEntryAction) : KeyAction()
    data object ConfirmDeleteProductivityEntry : KeyAction()
    data object CancelDeleteProductivityEntry : KeyAction()
    data object ImportQuickTextExamples : KeyAction()
    data object OpenProductivitySearch : KeyAction()
    data object ToggleProductivityPinnedFilter : KeyAction()
    data object CycleProductivityCategory : KeyAction()
    data object CycleProductivitySort : KeyAction()
    data object ClipboardPagePrev : KeyAction()
    data object ClipboardPageNext : KeyAction()

    // ─── Primary layout switch ────────────────────────────────────────────────
    /**
     * Switch the active primary keyboard layout.
     */
    data class SelectPrimaryLayout(val layout: PrimaryKeyboardLayout) : KeyAction()
    /**
     * Carries no target layout, unlike SelectPrimaryLayout, so the layout it leads to depends on
     * state held outside this type.
     */
    data object TogglePrimaryLayout : KeyAction()
    data object OpenQuickTextTab : KeyAction()
    data class SelectFacesCategory(val category: EmoticonCategory) : KeyAction()

    data object OpenSettings : KeyAction()

    /**
     * Backspace, Space and Newline are separate from the Mac, Ip, InternalEditor and
     * ClipboardFilter variants, so each editing surface receives its own action types.
     */
    data object Backspace : KeyAction()
    data object Space : KeyAction()
    data object Newline : KeyAction()
    data object CloseTemporaryMode : KeyAction()
    data object Copy : KeyAction()

    /** Enable/disable Manual Private Mode. */
    data object ToggleManualPrivateMode : KeyAction()

    data class InsertText(val text: String) : KeyAction()
    /**
     * Like InsertClipboardItem, it carries both the snippet id and the text to insert, so two
     * snippets with equal content are still unequal actions.
     */
    data class InsertSnippet(val snippetId: String, val content: String) : KeyAction()
    data class DuplicateQuickText(val snippetId: String) : KeyAction()
    data class TogglePinQuickText(val snippetId: String) : KeyAction()
    data class StartRenameQuickText(val snippetId: String) : KeyAction()
    /**
     * Has the same fields as InsertSnippet, so only the subclass tells the two apart; a `when`
     * must match on the type, not the fields.
     */
    data class ReplaceAllWithSnippet(val snippetId: String, val content: String) : KeyAction()

    // ─── Clipboard filter ────────────────────────────────────────────────────
    data class ClipboardFilterChar(val text: String) : KeyAction()
    /**
     * ClipboardFilterChar takes a whole string, whereas this backspace and the clear below carry
     * no data at all.
     */
    data object ClipboardFilterBackspace : KeyAction()
    data object ClipboardFilterClear : KeyAction()
}
