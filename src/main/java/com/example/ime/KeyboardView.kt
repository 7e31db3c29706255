/*
 * Renders a keyboard from a KeyboardState and turns touches into controller calls. The controller
 * supplies the state, which is refreshed through render, and the measurer function decides the
 * view's height and bottom inset from its width. On every draw, computeRects rebuilds the key
 * rectangles and the panel body area from the current layout. Drawing and hit testing both read
 * those rectangles, so what is drawn and what is touched always agree. A touch either resolves the
 * open secondary-character popup or starts a long-press timer, whose outcome goes to the panels or
 * to the controller.
 */
package com.example.ime

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.example.data.FocusIndicatorStyle
import com.example.data.KeyboardThemePalette
import com.example.data.PrimaryKeyboardLayout
import com.example.data.ThemeManager
import com.example.ime.core.KeyAction
import com.example.ime.core.KeySpec
import com.example.ime.core.KeyStyle
import com.example.ime.core.KeyboardLayoutRegistry
import com.example.ime.core.KeyboardMode
import com.example.ime.core.KeyboardState
import com.example.ime.core.KeyboardViewportMetrics
import com.example.ime.core.LongPressStateMachine

/**
 * Draws [KeyboardState.currentLayout] with the palette of the chosen theme: a preview bar
 * (modes other than STANDARD), the key rows at their xStart/xEnd, the focused key and the
 * secondary-character popup. A tap fires the key's action, a long touch its long-press action.
 */
@SuppressLint("ViewConstructor")
class KeyboardView(
    context: Context,
    private val controller: KeyboardController,
    private val measurer: (widthPx: Int) -> KeyboardViewportMetrics.Measurement
) : View(context) {
    /**
     * Starts from the controller's current value; later states arrive only through render.
     */
    private var state: KeyboardState = controller.state.value
    /**
     * Stays null until the first onMeasure, so previewBarHeight falls back to a mode check until
     * then.
     */
    private var measurement: KeyboardViewportMetrics.Measurement? = null
    private val density = resources.displayMetrics.density
    /**
     * A single map reused by every computeRects call. Its insertion order follows rows and keys in
     * the layout, so drawing and firstOrNull hit tests both walk the keys in layout order.
     */
    private val keyRects = LinkedHashMap<KeySpec, RectF>()
    /** Below the layout rows: the emoji grid or the clipboard list ([PanelBody]). */
    private val bodyArea = RectF()
    /** A normal letter key's height: a row of the primary layout in this keyboard. No label is drawn larger than on such a key. */
    private var normalKeyHeight = 0f
    /**
     * Three shared paints whose colour, size, width and alignment are changed per draw. Any code
     * that changes alignment restores CENTER afterwards, because drawKey relies on it.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    /**
     * The threshold lambda reads the settings on each call, so a changed long-press delay applies
     * without rebuilding the machine.
     */
    private val touchPress = LongPressStateMachine { state.settings.longPressThresholdMs }
    private var touchedKey: KeySpec? = null
    private var touchedBody = false
    /**
     * Posted on ACTION_DOWN. It fires the long-press action only if the state machine still
     * accepts the elapsed timer for the key that is still touched.
     */
    private val longTouch = Runnable {
        val key = touchedKey ?: return@Runnable
        if (touchPress.onTimerElapsed(key.id, SystemClock.uptimeMillis())) touched(key, longPress = true)
    }

    /**
     * Keys found in the panel body go to the panels; layout keys go to the controller.
     */
    private fun touched(key: KeySpec, longPress: Boolean) =
        if (touchedBody) controller.panels.onBodyTouched(key, longPress) else controller.onKeyTouched(key, longPress)

    /**
     * A change of mode or settings can change the measured height, so only then is a new layout
     * pass requested; every state change still redraws.
     */
    fun render(newState: KeyboardState) {
        val resize = newState.mode != state.mode || newState.settings != state.settings
        state = newState
        if (resize) requestLayout()
        invalidate()
    }

    /** Where [keyId] is drawn in this view, or null when the current layout has no such key. */
    fun boundsOf(keyId: String): RectF? = computeRects().entries.firstOrNull { it.key.id == keyId }?.value
        ?: PanelBody.cells(state, bodyArea).firstOrNull { it.key?.id == keyId }?.rect

    /**
     * A zero or unspecified width falls back to the display width. The bottom inset becomes
     * padding, so contentHeight leaves that strip empty.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec).takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        val m = measurer(width)
        measurement = m
        setPadding(0, 0, 0, m.effectiveBottomInsetPx)
        setMeasuredDimension(width, m.totalHeightPx)
    }

    /**
     * The bar takes 12% of the content height: for 300 px of content it is 36 px.
     */
    private fun previewBarHeight(): Float =
        if (measurement?.showPreviewBar ?: (state.mode != KeyboardMode.STANDARD)) contentHeight() * 0.12f else 0f

    private fun contentHeight(): Float = (height - paddingBottom).toFloat()

    /**
     * Worked example: content 300, gap 8, no bar, 4 rows and no body rows give rowHeight (300-8)/4
     * = 73. A key spanning x 0 to 0.1 in a 1000 px view then has usable width 992, left 8, right
     * 99.2, top 8 and bottom 73.
     */
    private fun computeRects(): Map<KeySpec, RectF> {
        keyRects.clear()
        val rows = state.currentLayout.rows
        if (rows.isEmpty() || width == 0) return keyRects
        val gap = state.settings.keySpacingDp * density
        val top = previewBarHeight()
        // Layout rows and panel-body rows share the height equally, and the body fills whatever
        // lies below the last layout row.
        val rowHeight = (contentHeight() - top - gap) / (rows.size + PanelBody.rows(state))
        bodyArea.set(gap / 2, top + gap / 2 + rows.size * rowHeight, width - gap / 2, contentHeight() - gap / 2)
        val primary = if (state.settings.primaryLayout == PrimaryKeyboardLayout.STANDARD) KeyboardMode.STANDARD else KeyboardMode.CONNECT
        // The height of a row in the primary layout, whatever the current mode, caps the label
        // size on every key.
        normalKeyHeight = (contentHeight() - top - gap) / KeyboardLayoutRegistry.buildLayout(state.copy(mode = primary)).rows.size - gap
        val usable = width - gap
        rows.forEachIndexed { r, row ->
            row.forEach { key ->
                keyRects[key] = RectF(
                    gap / 2 + key.xStart * usable + gap / 2,
                    top + gap / 2 + r * rowHeight + gap / 2,
                    gap / 2 + key.xEnd * usable - gap / 2,
                    top + gap / 2 + (r + 1) * rowHeight - gap / 2
                )
            }
        }
        return keyRects
    }

    /**
     * The popup is drawn last so it covers the keys beneath it.
     */
    override fun onDraw(canvas: Canvas) {
        val p = ThemeManager.paletteFor(state.settings.themeId)
        val radius = 6 * density
        canvas.drawColor(p.background)
        val rects = computeRects()
        drawInfo(canvas, p, rects)
        rects.forEach { (key, r) -> drawKey(canvas, p, key, r, radius) }
        drawBody(canvas, p, radius)
        drawPopup(canvas, p, rects, radius)
    }

    /** The emoji grid's visible rows or the list's visible window, clipped to the body. */
    private fun drawBody(canvas: Canvas, p: KeyboardThemePalette, radius: Float) {
        // With nothing to show there is no clip to save or restore.
        val cells = PanelBody.cells(state, bodyArea)
        if (cells.isEmpty()) return
        val inset = state.settings.keySpacingDp * density / 2
        canvas.save()
        // Clipping lets partly scrolled cells be cut at the body's edges.
        canvas.clipRect(bodyArea)
        cells.forEach { cell ->
            val r = RectF(cell.rect).apply { inset(inset, inset) }
            if (cell.key != null) {
                drawKey(canvas, p, cell.key, r, radius, cell.focused)
            } else {
                // Cells without a key are plain text rows, drawn left-aligned in the secondary
                // colour.
                text.textSize = r.height() * 0.7f
                text.textAlign = Paint.Align.LEFT
                text.color = p.textSecondary
                canvas.drawText(fit(cell.label, r.width()), r.left + 4 * density, r.bottom - r.height() * 0.2f, text)
                text.textAlign = Paint.Align.CENTER
            }
        }
        canvas.restore()
    }

    /** Preview bar (or the empty left of the toolbar row): buffer or preview text, privacy, status. */
    private fun drawInfo(canvas: Canvas, p: KeyboardThemePalette, rects: Map<KeySpec, RectF>) {
        val bar = previewBarHeight()
        // Without a preview bar, the info area is the free space left of the first toolbar key in
        // row 0. With no row-0 keys, nothing is drawn.
        val area = if (bar > 0f) {
            RectF(4 * density, 4 * density, width - 4 * density, bar - 2 * density)
        } else {
            val toolbar = rects.entries.filter { it.key.rowIndex == 0 }.map { it.value }
            val left = toolbar.minOfOrNull { it.left } ?: return
            RectF(4 * density, toolbar.first().top, left - 8 * density, toolbar.first().bottom)
        }
        // Guards against a toolbar that starts too close to the left edge for any area to remain.
        if (area.width() <= 0f || area.height() <= 0f) return
        fill.color = p.previewBackground
        canvas.drawRoundRect(area, 6 * density, 6 * density, fill)
        stroke.color = p.previewBorder
        stroke.strokeWidth = density
        canvas.drawRoundRect(area, 6 * density, 6 * density, stroke)
        val policy = state.privacyPolicy
        val main = when (state.mode) {
            KeyboardMode.MAC -> state.macState.formattedDisplayString()
            // The cursor index is clamped and shown as "|": text "10.0" with cursor 2 becomes
            // "10|.0".
            KeyboardMode.IP -> state.ipState.text.let { it.substring(0, state.ipState.cursorIndex.coerceIn(0, it.length)) + "|" + it.substring(state.ipState.cursorIndex.coerceIn(0, it.length)) }
            else -> PanelBody.infoText(state) ?: if (state.previewSnapshot.isMasked) policy.staticPreviewMessage ?: "Text preview disabled"
            else state.previewSnapshot.beforeCursor + "|" + state.previewSnapshot.afterCursor
        }
        val lockPrefix = if (policy.requireFlagSecure) "\uD83D\uDD12 " else ""
        text.textSize = area.height() * 0.55f
        text.textAlign = Paint.Align.LEFT
        text.color = if (state.previewSnapshot.isMasked && !state.mode.let { it == KeyboardMode.MAC || it == KeyboardMode.IP }) p.textSecondary else p.textPrimary
        val status = state.statusMessage
        // With a status message, the main text gets 55% of the width and the status is fitted into
        // the rest, less 24 dp of margin.
        val mainTextWidth = if (status != null) area.width() * 0.55f else area.width() - 16 * density
        canvas.drawText(fit("$lockPrefix${state.mode.displayTitle}  $main", mainTextWidth), area.left + 8 * density, area.centerY() + text.textSize / 3, text)
        if (status != null) {
            text.textAlign = Paint.Align.RIGHT
            text.color = p.warningBadgeColor
            canvas.drawText(fit(status, area.width() - mainTextWidth - 24 * density), area.right - 8 * density, area.centerY() + text.textSize / 3, text)
        }
        text.textAlign = Paint.Align.CENTER
    }

    /**
     * The default hides the focus ring while the popup is open or while a panel cell holds focus.
     */
    private fun drawKey(
        canvas: Canvas, p: KeyboardThemePalette, key: KeySpec, r: RectF, radius: Float,
        focused: Boolean = key.id == state.focusedKeyId && state.secondaryCharPopup == null && !PanelBody.hasFocus(state)
    ) {
        val focusStyle = state.settings.focusStyle
        // Only FILL_AND_BORDER changes the fill of a focused key; other focus styles keep the
        // key's normal colour and mark focus with a border.
        fill.color = when {
            focused && focusStyle == FocusIndicatorStyle.FILL_AND_BORDER -> p.focusedKeyBackground
            else -> when (key.style) {
                KeyStyle.PRIMARY, KeyStyle.NUMPAD -> p.keyBackground
                KeyStyle.SECONDARY_TEAL -> p.secondaryKeyBackground
                KeyStyle.ACTION_ACCENT, KeyStyle.TAB_ACTIVE -> p.accentKeyBackground
                KeyStyle.DOCK, KeyStyle.TOOLBAR, KeyStyle.TAB_INACTIVE -> p.dockKeyBackground
                KeyStyle.DANGER -> p.dangerBackground
                KeyStyle.CLIPBOARD_CARD -> p.previewBackground
            }
        }
        canvas.drawRoundRect(r, radius, radius, fill)
        stroke.strokeWidth = density
        stroke.color = p.keyBorder
        canvas.drawRoundRect(r, radius, radius, stroke)
        if (focused) {
            stroke.color = p.focusedKeyBorder
            // Without a focus fill the border is drawn thicker, at 3 dp instead of 2.
            stroke.strokeWidth = if (focusStyle == FocusIndicatorStyle.FILL_AND_BORDER) 2 * density else 3 * density
            canvas.drawRoundRect(r, radius, radius, stroke)
            if (focusStyle == FocusIndicatorStyle.HIGH_CONTRAST_RING) {
                stroke.color = p.textPrimary
                stroke.strokeWidth = 1.5f * density
                val inner = RectF(r).apply { inset(4 * density, 4 * density) }
                canvas.drawRoundRect(inner, radius, radius, stroke)
            }
        }
        if (key.isActiveToggle) {
            fill.color = p.validBadgeColor
            // The toggle bar is centred under the label across the middle 40% of the key's width,
            // 2 dp above the bottom edge.
            canvas.drawRect(r.left + r.width() * 0.3f, r.bottom - 4 * density, r.right - r.width() * 0.3f, r.bottom - 2 * density, fill)
        }
        val shifted = state.isUppercaseActive && key.shiftLabel != null
        val label = if (shifted) key.shiftLabel!! else key.label
        text.color = when {
            focused && focusStyle == FocusIndicatorStyle.FILL_AND_BORDER -> p.focusedTextColor
            key.style == KeyStyle.ACTION_ACCENT || key.style == KeyStyle.TAB_ACTIVE -> p.accentText
            else -> p.textPrimary
        }
        // Taller keys, such as a numpad key spanning two rows, get labels no larger than those on
        // a normal letter key.
        val h = minOf(r.height(), normalKeyHeight)
        // A badge under the label (a list row's kind) moves the label up by half its height.
        val badgeSize = if (key.subLabel != null) h * 0.34f * state.settings.keyTextScale else 0f
        text.textSize = h * 0.45f * state.settings.keyTextScale
        // The label may shrink down to 10 dp, or to its computed size if that is already smaller,
        // before it is cut with an ellipsis.
        val shown = fit(label, r.width() * 0.9f, minSize = minOf(text.textSize, 10 * density))
        canvas.drawText(shown, r.centerX(), r.centerY() + text.textSize / 3 - badgeSize / 2, text)
        // Priority order: warning badge, then secondary hint, then the shift label when the key is
        // not currently showing it.
        val corner = key.badge ?: key.secondaryHint ?: key.shiftLabel?.takeIf { !shifted }
        if (corner != null) {
            text.textSize = h * 0.2f * state.settings.keyTextScale
            text.color = if (key.badge != null) p.warningBadgeColor else p.textSecondary
            text.textAlign = Paint.Align.RIGHT
            canvas.drawText(corner, r.right - 4 * density, r.top + text.textSize + 2 * density, text)
            text.textAlign = Paint.Align.CENTER
        }
        key.subLabel?.let {
            text.textSize = badgeSize
            text.color = p.textSecondary
            canvas.drawText(fit(it, r.width() * 0.9f), r.centerX(), r.bottom - 4 * density, text)
        }
    }

    /** The popup's option boxes, in a row above the anchor key centred on it. */
    private fun popupBoxes(rects: Map<KeySpec, RectF>): List<Pair<String, RectF>> {
        val popup = state.secondaryCharPopup ?: return emptyList()
        val anchor = rects.entries.firstOrNull { it.key.id == popup.anchorKeyId }?.value ?: return emptyList()
        // Each box is 1.1 times the anchor's height. Example: width 1000, three options, 110 px
        // cells, total 330, anchorXCenter 0.95 gives left 785, which is clamped to 670 so the row
        // stays on screen.
        val cell = anchor.height() * 1.1f
        val total = cell * popup.options.size
        val left = (popup.anchorXCenter * width - total / 2).coerceIn(0f, (width - total).coerceAtLeast(0f))
        // Near the top of the view the row is clamped to 0 and may overlap the anchor.
        val top = (anchor.top - cell - 4 * density).coerceAtLeast(0f)
        return popup.options.mapIndexed { i, option ->
            option to RectF(left + i * cell + 2 * density, top + 2 * density, left + (i + 1) * cell - 2 * density, top + cell - 2 * density)
        }
    }

    private fun drawPopup(canvas: Canvas, p: KeyboardThemePalette, rects: Map<KeySpec, RectF>, radius: Float) {
        val popup = state.secondaryCharPopup ?: return
        val boxes = popupBoxes(rects)
        if (boxes.isEmpty()) return
        val pad = 4 * density
        fill.color = p.surfaceBorder
        // One plate spans from the first box to the last, plus padding, behind all the options.
        canvas.drawRoundRect(RectF(boxes.first().second.left - pad, boxes.first().second.top - pad, boxes.last().second.right + pad, boxes.last().second.bottom + pad), radius, radius, fill)
        boxes.forEachIndexed { i, (option, r) ->
            val selected = i == popup.selectedIndex
            fill.color = if (selected) p.focusedKeyBackground else p.keyBackground
            canvas.drawRoundRect(r, radius, radius, fill)
            text.color = if (selected) p.focusedTextColor else p.textPrimary
            text.textSize = minOf(r.height(), normalKeyHeight) * 0.45f * state.settings.keyTextScale
            canvas.drawText(option, r.centerX(), r.centerY() + text.textSize / 3, text)
        }
    }

    /** [value] cut with "…" to [maxWidth], after drawing it smaller, down to [minSize], where that does not fit it. */
    private fun fit(value: String, maxWidth: Float, minSize: Float = text.textSize): String {
        // Shrinks in steps of 0.5 px: from 20 px with a 16 px minimum it tries 19.5, 19 and so on
        // until the text fits or 16 is reached.
        while (text.textSize > minSize && text.measureText(value) > maxWidth) text.textSize = maxOf(minSize, text.textSize - 0.5f)
        if (maxWidth <= 0f || text.measureText(value) <= maxWidth) return value
        var end = value.length
        // At least one character is kept before the ellipsis, even when that still overflows.
        while (end > 1 && text.measureText(value, 0, end) + text.measureText("…") > maxWidth) end--
        return value.substring(0, end) + "…"
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // While the popup is open, a down event inside a box commits that option and a
                // down anywhere else dismisses the popup; the touch goes no further.
                if (state.secondaryCharPopup != null) {
                    val option = popupBoxes(computeRects()).firstOrNull { it.second.contains(event.x, event.y) }?.first
                    controller.dispatch(option?.let { KeyAction.CommitSecondaryChar(it) } ?: KeyAction.DismissSecondaryChars)
                    return true
                }
                val rects = computeRects()
                val bodyKey = PanelBody.cells(state, bodyArea).firstOrNull { it.key != null && it.rect.contains(event.x, event.y) }?.key
                // Layout keys win over body cells. A touch that hits neither is consumed but
                // starts nothing.
                val key = rects.entries.firstOrNull { it.value.contains(event.x, event.y) }?.key ?: bodyKey ?: return true
                touchedKey = key
                // Identity comparison tells whether the key came from the body or from the layout.
                touchedBody = key === bodyKey
                touchPress.onPressDown(key.id, event.eventTime, 0)
                postDelayed(longTouch, state.settings.longPressThresholdMs)
            }
            MotionEvent.ACTION_UP -> {
                // The pending long-press runnable is removed before the release is judged, so it
                // cannot fire after the finger lifts.
                removeCallbacks(longTouch)
                val key = touchedKey ?: return true
                touchedKey = null
                // The tap action fires only when the state machine accepts the release for this
                // key.
                if (touchPress.onPressUp(key.id)) touched(key, longPress = false)
            }
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(longTouch)
                touchedKey = null
                touchPress.onCancel()
            }
        }
        // Returning true for every event keeps the whole gesture coming to this view.
        return true
    }
}
