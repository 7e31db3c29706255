/*
 * Builds a keyboard test screen in Compose whose inputs are real Android EditText views, hosted
 * through AndroidView so the system input method serves them. KeyboardTestLabScreen holds the
 * shared state and passes plain counters down. Clearing and loading samples work by bumping those
 * counters. Each NativeTestEditText remembers the last counter it saw and clears or reseeds its
 * EditText once in its update pass when the counter moves. Benchmark results come in from the
 * caller as BenchmarkSessionState, and typing in the benchmark field goes back out through
 * onBenchmarkTextChanged. Focus changes and the IME bottom inset decide when a field is scrolled
 * into view, using configureTestLabEditText and buildEditTextDrawable to style each view.
 */
package com.example.ui.screens

import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.ime.core.EditorContextManager
import com.example.ui.BenchmarkSessionState
import com.example.ui.components.StatusPill
import com.example.ui.components.TiviSectionCard
import com.example.ui.components.TvActionButton
import com.example.ui.theme.TiviBorder
import com.example.ui.theme.TiviBrightHighlight
import com.example.ui.theme.TiviElectricBlue
import com.example.ui.theme.TiviSurfaceElevated
import com.example.ui.theme.TiviSurfaceHighest
import com.example.ui.theme.TiviTextPrimary
import com.example.ui.theme.TiviTextSecondary
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Sample rows for the Unicode editor. The buttons below read each row's id, label, value, cursor
 * offset and selection range. The default active sample is index 3, so reordering the list changes
 * which row "Select Middle" uses before any sample is loaded.
 */
private val UNICODE_TEST_SAMPLES = listOf(
    UnicodeTestSample("ascii", "ABC123", "ABC123", 6, 1, 4),
    UnicodeTestSample("accent_pre", "café", "café", 4, 1, 4),
    UnicodeTestSample("accent_comb", "e\u0301 (comb)", "e\u0301", 2, 0, 2),
    UnicodeTestSample("emoji_single", "A\uD83D\uDE00B", "A\uD83D\uDE00B", 3, 1, 3),
    UnicodeTestSample("emoji_skin", "A\uD83D\uDC4D\uD83C\uDFFDB", "A\uD83D\uDC4D\uD83C\uDFFDB", 5, 1, 5),
    UnicodeTestSample("emoji_flag", "A\uD83C\uDDFA\uD83C\uDDF8B", "A\uD83C\uDDFA\uD83C\uDDF8B", 5, 1, 5),
    UnicodeTestSample("emoji_vs16", "A❤\uFE0FB", "A❤\uFE0FB", 3, 1, 3),
    UnicodeTestSample("emoji_keycap", "A1\uFE0F\u20E3B", "A1\uFE0F\u20E3B", 4, 1, 4),
    UnicodeTestSample("emoji_family", "A\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67\u200D\uD83D\uDC66B", "A\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67\u200D\uD83D\uDC66B", 12, 1, 12)
)

/**
 * Screen entry point. The benchmark session is owned by the caller: this composable only renders
 * benchmark and reports start, stop and text changes. Everything else is local remembered state.
 * Buttons change counters and seed values, and the hosted editors react on their next update.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun KeyboardTestLabScreen(
    benchmark: BenchmarkSessionState,
    onStartBenchmark: (Int) -> Unit,
    onStopBenchmark: () -> Unit,
    onBenchmarkTextChanged: (String) -> Unit
) {
    // A counter rather than a flag, so every press counts as a new clear. Each hosted editor
    // compares it to the last value it saw and empties itself once per increment.
    var clearGeneration by remember { mutableIntStateOf(0) }
    // -- Unicode / cursor / selection deletion test fixture state --
    // The EditText applies these seeds only when the load generation changes,
    // so while it stays 0 the editor is left untouched during normal use —
    // cursor position persists across recompositions like a real field.
    var unicodeLoadGeneration by remember { mutableIntStateOf(0) }
    // The seed text and selection are read only in the same pass as a changed
    // unicodeLoadGeneration. Setting them alone does nothing until the generation is bumped.
    var unicodeSeedText by remember { mutableStateOf("") }
    var unicodeSeedSelStart by remember { mutableIntStateOf(0) }
    var unicodeSeedSelEnd by remember { mutableIntStateOf(0) }
    // Tracks which dataset row is currently loaded to style active buttons.
    // Default emoji_single: A[emoji]B with cursor after emoji, no selection.
    var activeUnicodeSample by remember { mutableStateOf(UNICODE_TEST_SAMPLES[3]) }
    // -- MAC address field qualitative seeding --
    var macSeedGeneration by remember { mutableIntStateOf(0) }
    // One shared status line. Each button and each editor action overwrites it, so it always shows
    // the latest event only.
    var lastEditorActionLog by remember { mutableStateOf("Tap or select any field below with D-pad OK to summon TiviKeys.") }

    // Runs onStopBenchmark when the screen leaves composition, whether or not a run is active. A
    // session started here therefore cannot outlive the screen.
    DisposableEffect(Unit) {
        onDispose {
            onStopBenchmark()
        }
    }

    // Built once per composition lifetime. List order is display order. Each id becomes the
    // EditText's test tag, and the literal "test_mac" is matched below to attach the seed button
    // and seed values, so renaming that id disables MAC seeding.
    val fields = remember {
        listOf(
            TestFieldSpec(
                id = "test_general",
                label = "General Text (Done)",
                hint = "Fictional note, e.g. Living room profile",
                inputType = InputType.TYPE_CLASS_TEXT,
                imeOptions = EditorInfo.IME_ACTION_DONE
            ),
            TestFieldSpec(
                id = "test_sentences",
                label = "Sentence Auto-Cap Text (Done — Standard Mode Auto-Cap)",
                hint = "Tests Standard Mode sentence auto-capitalization (Connect stays lowercase)",
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                imeOptions = EditorInfo.IME_ACTION_DONE
            ),
            TestFieldSpec(
                id = "test_multiline",
                label = "Multiline Text (Newline)",
                hint = "Line 1\nLine 2 (tests multiline newline key)",
                inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION,
                multiline = true
            ),
            TestFieldSpec(
                id = "test_url",
                label = "URL / Server Address (Go)",
                hint = "http://demo.example.com:8080",
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
                imeOptions = EditorInfo.IME_ACTION_GO
            ),
            TestFieldSpec(
                id = "test_email",
                label = "Email Address (Next)",
                hint = "viewer@example.org",
                inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                imeOptions = EditorInfo.IME_ACTION_NEXT
            ),
            TestFieldSpec(
                id = "test_username",
                label = "Username (Next, Lowercase)",
                hint = "sample_user_01",
                inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                imeOptions = EditorInfo.IME_ACTION_NEXT
            ),
            TestFieldSpec(
                id = "test_password",
                label = "Password Field (Privacy Mode Test)",
                hint = "Masks preview & disables clipboard history",
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
                imeOptions = EditorInfo.IME_ACTION_DONE
            ),
            TestFieldSpec(
                id = "test_numeric",
                label = "Numeric Input (Done)",
                hint = "8080",
                inputType = InputType.TYPE_CLASS_NUMBER,
                imeOptions = EditorInfo.IME_ACTION_DONE
            ),
            TestFieldSpec(
                id = "test_mac",
                label = "MAC Address Field (Next)",
                hint = "Use MAC dock key → 00:1A:79:AB:CD:EF",
                inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                imeOptions = EditorInfo.IME_ACTION_NEXT
            ),
            TestFieldSpec(
                id = "test_ip",
                label = "IP Address Field (Go)",
                hint = "Use IP dock key → 192.168.1.50:8080",
                inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                imeOptions = EditorInfo.IME_ACTION_GO
            ),
            TestFieldSpec(
                id = "test_search",
                label = "Search Field (Search)",
                hint = "Search channels or titles...",
                inputType = InputType.TYPE_CLASS_TEXT,
                imeOptions = EditorInfo.IME_ACTION_SEARCH
            ),
            TestFieldSpec(
                id = "test_send",
                label = "Message Field (Send)",
                hint = "Test Send editor action & Emoji Center (📺🔴🇺🇸)",
                inputType = InputType.TYPE_CLASS_TEXT,
                imeOptions = EditorInfo.IME_ACTION_SEND
            )
        )
    }

    // One scrollable column holds every section. The hosted editors' bring-into-view requests
    // scroll this column when the keyboard appears.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 48.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Top Action Summary
        TiviSectionCard(
            title = "Keyboard Test Lab",
            subtitle = "Every field below is a real native Android EditText that triggers your active system IME."
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets a long log message wrap inside the remaining width instead of
                // pushing the Clear button off the row.
                Text(
                    text = lastEditorActionLog,
                    color = TiviElectricBlue,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 12.dp)
                )

                // Because every editor on the screen receives clearGeneration, this empties the
                // benchmark field and the Unicode editor as well as the listed fields.
                TvActionButton(
                    label = "Clear All Fields",
                    onClick = {
                        clearGeneration++
                        lastEditorActionLog = "Cleared all test fields."
                    },
                    testTagName = "test_lab_clear_all_button",
                    icon = Icons.Default.CleaningServices
                )
            }
        }

        // Benchmark Mode (Optional)
        TiviSectionCard(
            title = "Optional Typing Benchmark",
            subtitle = "Explicitly measures D-pad moves, OK presses, corrections, and time using fictional strings. Instrumentation is inactive outside this benchmark."
        ) {
            // FlowRow wraps the target buttons onto extra lines when they do not fit one row.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each target button bumps clearGeneration before calling onStartBenchmark. The
                // field is actually emptied in its update pass on a later recomposition. Any
                // text-change event that clear raises therefore reaches onBenchmarkTextChanged
                // after the start call has run. The button whose index equals
                // benchmark.targetIndex is drawn as primary.
                BenchmarkSessionState.BENCHMARK_STRINGS.forEachIndexed { index, target ->
                    TvActionButton(
                        label = target,
                        onClick = {
                            clearGeneration++
                            onStartBenchmark(index)
                        },
                        testTagName = "benchmark_target_$index",
                        primary = benchmark.targetIndex == index
                    )
                }
            }

            // Panel showing the current target, the benchmark input and the live counters.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = TiviSurfaceElevated,
                border = BorderStroke(1.dp, TiviBorder)
            ) {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Target: ${benchmark.targetString}",
                            color = TiviElectricBlue,
                            style = MaterialTheme.typography.labelLarge
                        )
                        // isCompleted is tested before isRunning, so a state with both set shows
                        // "Completed". The pill is active in either of those two states.
                        StatusPill(
                            label = when {
                                benchmark.isCompleted -> "Completed"
                                benchmark.isRunning -> "Recording"
                                else -> "Idle"
                            },
                            active = benchmark.isRunning || benchmark.isCompleted
                        )
                    }

                    // No seed arguments are passed, so seedGeneration stays 0 and this field is
                    // only ever cleared, never seeded. Its text is forwarded unless the input type
                    // counts as a password.
                    NativeTestEditText(
                        fieldId = "benchmark_input",
                        hint = "Type exact target string above...",
                        inputType = InputType.TYPE_CLASS_TEXT or
                            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                        imeOptions = EditorInfo.IME_ACTION_DONE,
                        multiline = false,
                        clearGeneration = clearGeneration,
                        onTextChanged = {
                            onBenchmarkTextChanged(it)
                        },
                        onEditorActionTriggered = {
                            lastEditorActionLog = "Benchmark field triggered IME action: $it"
                        }
                    )

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Milliseconds become seconds with two decimals. For example, 1500 becomes
                        // "1.50s". Locale.US keeps the decimal point a dot on any device locale. A
                        // null value shows a dash.
                        val elapsedText = benchmark.completedElapsedMs
                            ?.let { String.format(Locale.US, "%.2fs", it / 1000.0) }
                            ?: "—"

                        Text(
                            text = "D-Pad: ${benchmark.directionalPresses}  ·  OK: ${benchmark.okPresses}  ·  Corrections: ${benchmark.corrections}  ·  Time: $elapsedText",
                            color = TiviTextPrimary,
                            style = MaterialTheme.typography.labelMedium
                        )

                        // Only one control is shown at a time: Stop while recording, otherwise
                        // Start Run. Start Run restarts the current targetIndex after queuing a
                        // clear.
                        if (benchmark.isRunning) {
                            TvActionButton(
                                label = "Stop",
                                onClick = onStopBenchmark,
                                testTagName = "benchmark_stop_button",
                                icon = Icons.Default.Stop
                            )
                        } else {
                            TvActionButton(
                                label = "Start Run",
                                onClick = {
                                    clearGeneration++
                                    onStartBenchmark(benchmark.targetIndex)
                                },
                                testTagName = "benchmark_start_button",
                                icon = Icons.Default.PlayArrow,
                                primary = true
                            )
                        }
                    }
                }
            }
        }

        // Unicode, cursor & selection deletion test fixtures
        TiviSectionCard(
            title = "Unicode, Cursor & Selection Test Fixtures",
            subtitle = "Load a fictional sample below, focus the editor, and press Backspace once to verify the emoji/character deletes cleanly without harming adjacent A/B characters. " +
                       "Normal editors use grapheme-aware deletion; Password & Private Mode use zero-read code-point-safe deletion."
        ) {
            // Sample buttons share one seed slot. Loading a new sample replaces whatever the
            // Unicode editor holds, including edits made since the last load.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Start and end are both set to cursorOffset, giving a collapsed cursor. The
                // generation bump comes last, after the values it publishes. The highlight
                // requires unicodeLoadGeneration > 0, so the default active sample is not marked
                // until something has actually been loaded.
                UNICODE_TEST_SAMPLES.forEach { sample ->
                    TvActionButton(
                        label = sample.label,
                        onClick = {
                            activeUnicodeSample = sample
                            unicodeSeedText = sample.value
                            unicodeSeedSelStart = sample.cursorOffset
                            unicodeSeedSelEnd = sample.cursorOffset
                            unicodeLoadGeneration++
                            lastEditorActionLog = "Loaded ${sample.label} with cursor placed immediately after target sequence."
                        },
                        testTagName = "unicode_sample_${sample.id}",
                        primary = activeUnicodeSample.id == sample.id && unicodeLoadGeneration > 0
                    )
                }
                // Reloads the active sample's value with its selectStart and selectEnd instead of
                // a collapsed cursor. This discards edits made in the editor. It works even before
                // any sample button is pressed, because activeUnicodeSample already holds the
                // default row and the generation is bumped here.
                TvActionButton(
                    label = "Select Middle",
                    onClick = {
                        // Re-apply the active sample with its selection range
                        // to test selection-replacement deletion behavior.
                        unicodeSeedText = activeUnicodeSample.value
                        unicodeSeedSelStart = activeUnicodeSample.selectStart
                        unicodeSeedSelEnd = activeUnicodeSample.selectEnd
                        unicodeLoadGeneration++
                        lastEditorActionLog = "Selected middle target in ${activeUnicodeSample.label} — type or insert to test selection replacement."
                    },
                    testTagName = "unicode_select_middle_button"
                )
            }

            // The only editor fed by the Unicode seed state. Its text changes are ignored, and
            // only editor actions are logged.
            NativeTestEditText(
                fieldId = "test_unicode_editor",
                hint = "Select a sample above or type Unicode, emoji, and multiline text here...",
                inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION,
                multiline = true,
                clearGeneration = clearGeneration,
                seedGeneration = unicodeLoadGeneration,
                seedText = unicodeSeedText,
                seedSelectionStart = unicodeSeedSelStart,
                seedSelectionEnd = unicodeSeedSelEnd,
                onTextChanged = { },
                onEditorActionTriggered = {
                    lastEditorActionLog = "Unicode Test Field received IME action: $it"
                }
            )
        }

        // Native test fields display
        TiviSectionCard(
            title = "Real Editor Input Fields",
            subtitle = "Test all input types, privacy masking, MAC/IP helpers, clipboard insertion, and Done/Next/Go/Search/Send actions."
        ) {
            // One label row plus one hosted editor for each entry in fields.
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Each spec's label is captured in its own action callback, so the log names the
                // field that fired.
                fields.forEach { spec ->
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = spec.label,
                                color = TiviTextSecondary,
                                style = MaterialTheme.typography.labelLarge,
                                modifier = Modifier.weight(1f)
                            )

                            // Only the MAC field gets a seed button. It bumps macSeedGeneration,
                            // which only that field receives.
                            if (spec.id == "test_mac") {
                                TvActionButton(
                                    label = "Load 00:1A:79:AB:CD:EF",
                                    onClick = {
                                        macSeedGeneration++
                                        lastEditorActionLog = "Pre-populated MAC field with 00:1A:79:AB:CD:EF to test MAC Select All replacement."
                                    },
                                    testTagName = "test_mac_seed_button"
                                )
                            }
                        }
                        
                        // Non-MAC fields get seedGeneration 0, which the update pass treats as
                        // "never seed". The MAC seed places a collapsed cursor at 17, which is the
                        // length of "00:1A:79:AB:CD:EF", so the cursor lands after the last
                        // character. If the text were shorter, the update pass would clamp 17 to
                        // the text length.
                        NativeTestEditText(
                            fieldId = spec.id,
                            hint = spec.hint,
                            inputType = spec.inputType,
                            imeOptions = spec.imeOptions,
                            multiline = spec.multiline,
                            clearGeneration = clearGeneration,
                            seedGeneration = if (spec.id == "test_mac") macSeedGeneration else 0,
                            seedText = if (spec.id == "test_mac") "00:1A:79:AB:CD:EF" else "",
                            seedSelectionStart = if (spec.id == "test_mac") 17 else 0,
                            seedSelectionEnd = if (spec.id == "test_mac") 17 else 0,
                            onTextChanged = { },
                            onEditorActionTriggered = {
                                lastEditorActionLog = "${spec.label} received IME action: $it"
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Hosts one EditText. The factory builds and wires the view once. The update block runs on
 * recompositions and applies clears and seeds only when their counters differ from the remembered
 * values. Focus and IME-inset changes scroll the surrounding Box into view with a margin. Editor
 * actions are reported by name, and text is forwarded unless the input type counts as a password.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun NativeTestEditText(
    fieldId: String,
    hint: String,
    inputType: Int,
    imeOptions: Int,
    multiline: Boolean,
    clearGeneration: Int,
    seedGeneration: Int = 0,
    seedText: String = "",
    seedSelectionStart: Int = 0,
    seedSelectionEnd: Int = 0,
    onTextChanged: (String) -> Unit,
    onEditorActionTriggered: (actionName: String) -> Unit
) {
    // Starts at the current value, so a field composed after earlier clears does not wipe itself
    // on its first update.
    val lastClearGeneration = remember { mutableIntStateOf(clearGeneration) }
    // Also starts at the current seedGeneration, so a seed value that already exists when the
    // field first composes is treated as seen and is not applied.
    val lastSeedGeneration = remember { mutableIntStateOf(seedGeneration) }
    // Cached per inputType. The same result gates text forwarding, seeding and masking below.
    val isPassword = remember(inputType) {
        EditorContextManager.isPasswordInputType(inputType)
    }
    // Shared by the inset-driven effect and the focus listener, and both request the same
    // margin-padded rectangle.
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current
    // 40dp converted to pixels. At density 2.0 that is 80 px above and below the field.
    val extraMargin = with(density) { 40.dp.toPx() }
    // Measured size of the container, used for the bring-into-view rectangle.
    val containerSize = remember { mutableStateOf(IntSize.Zero) }
    // Gates the IME LaunchedEffect below so it only scrolls while this field
    // has focus.
    val isFieldFocused = remember { mutableStateOf(false) }
    // Read during composition, so the keyboard showing, hiding or resizing recomposes this field
    // and restarts the effect keyed on it.
    val imeBottomPx = WindowInsets.ime.getBottom(density)

    // While this field is focused and the IME is showing, bring the field
    // (plus a margin above and below) into view whenever the IME inset changes.
    LaunchedEffect(isFieldFocused.value, imeBottomPx) {
        // Fields without focus and a hidden keyboard (inset 0) do nothing. Only the focused field
        // reacts, so several editors do not compete to scroll.
        if (isFieldFocused.value && imeBottomPx > 0) {
            // coerceAtLeast(1f) keeps the rectangle non-empty before the Box has been measured and
            // containerSize is still zero.
            val w = containerSize.value.width.toFloat().coerceAtLeast(1f)
            val h = containerSize.value.height.toFloat().coerceAtLeast(1f)
            // The rectangle extends extraMargin above and below the box. For a 300×120 px box and
            // an 80 px margin this is Rect(0, -80, 300, 200), so the field sits clear of the
            // keyboard edge rather than flush with it.
            bringIntoViewRequester.bringIntoView(
                Rect(0f, -extraMargin, w, h + extraMargin)
            )
        }
    }

    // The Box rather than the EditText carries the requester, and its measured size feeds the
    // rectangles above and in the focus listener.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .bringIntoViewRequester(bringIntoViewRequester)
            .onSizeChanged { containerSize.value = it },
        contentAlignment = Alignment.TopStart
    ) {
        // The testTag is applied on the Compose side, so UI tests find the host by fieldId.
        AndroidView(
            modifier = Modifier
                .fillMaxWidth()
                .testTag(fieldId),
            factory = { context ->
                EditText(context).apply {
                    // Apply layout configurations
                    configureTestLabEditText(
                        editText = this,
                        hint = hint,
                        inputType = inputType,
                        imeOptions = imeOptions,
                        multiline = multiline
                    )
                    // Text and hint colors
                    setTextColor(TiviTextPrimary.toArgb())
                    // Colours are converted from the Compose theme to ARGB ints because the hosted
                    // view cannot use Compose colours directly.
                    setHintTextColor(TiviTextSecondary.toArgb())
                    // The Kotlin textSize setter calls setTextSize(float), which interprets 15 as
                    // sp.
                    textSize = 15f
                    // dp values are converted by hand with the display density. At density 2.0 the
                    // padding is 28 px horizontally and 24 px vertically.
                    setPadding(
                        (14f * resources.displayMetrics.density).toInt(),
                        (12f * resources.displayMetrics.density).toInt(),
                        (14f * resources.displayMetrics.density).toInt(),
                        (12f * resources.displayMetrics.density).toInt()
                    )
                    
                    // Set solid default background
                    background = buildEditTextDrawable(false, resources.displayMetrics.density)

                    // Swaps the background to the focused or idle drawable on every focus change.
                    // The same listener drives the scroll logic.
                    onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                        v.background = buildEditTextDrawable(hasFocus, resources.displayMetrics.density)
                        // Track focus for the IME LaunchedEffect above.
                        val wasAlreadyFocused = isFieldFocused.value
                        // Written before the transition check, so the Compose effect keyed on
                        // focus also restarts.
                        isFieldFocused.value = hasFocus
                        // Scrolls only on a false-to-true transition. A repeated focus callback
                        // while already focused does not trigger another scroll.
                        if (hasFocus && !wasAlreadyFocused) {
                            // Framework-level scroll for immediate feedback,
                            // followed by a Compose bring-into-view pass.
                            val margin = extraMargin.toInt()
                            // The framework rectangle adds the margin below the view only. It
                            // scrolls immediately, before Compose has had a frame to react.
                            v.requestRectangleOnScreen(
                                android.graphics.Rect(0, 0, v.width.coerceAtLeast(1), v.height.coerceAtLeast(1) + margin),
                                false
                            )
                            // bringIntoView is a suspend call, so it runs in the composition's
                            // coroutine scope. That scope is cancelled if this field leaves
                            // composition.
                            coroutineScope.launch {
                                // containerSize is read inside the coroutine, so it uses the
                                // latest measured size rather than the size when focus changed.
                                val w = containerSize.value.width.toFloat().coerceAtLeast(1f)
                                val h = containerSize.value.height.toFloat().coerceAtLeast(1f)
                                bringIntoViewRequester.bringIntoView(
                                    Rect(0f, -extraMargin, w, h + extraMargin)
                                )
                            }
                        }
                    }
                    
                    // Listen to keystroke updates
                    addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                        // Fires for programmatic setText calls as well as typing, so clears and
                        // seeds also reach onTextChanged with the new text.
                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            // Password-type fields never pass their contents to the callback.
                            if (!isPassword) {
                                onTextChanged(s.toString())
                            }
                        }
                        override fun afterTextChanged(s: Editable?) {}
                    })

                    // Listen to IME action intercepts
                    setOnEditorActionListener { _, actionId, event ->
                        val actionName = when (actionId) {
                            EditorInfo.IME_ACTION_DONE -> "DONE"
                            EditorInfo.IME_ACTION_NEXT -> "NEXT"
                            EditorInfo.IME_ACTION_GO -> "GO"
                            EditorInfo.IME_ACTION_SEARCH -> "SEARCH"
                            EditorInfo.IME_ACTION_SEND -> "SEND"
                            else -> {
                                // Any action id not named above gets a fallback name. An Enter key
                                // event is reported as "ENTER". Anything else shows its number;
                                // for example, IME_ACTION_PREVIOUS (7) appears as "ACTION(7)".
                                if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                                    "ENTER"
                                } else {
                                    "ACTION($actionId)"
                                }
                            }
                        }
                        // The callback only logs. Returning false leaves the action unconsumed, so
                        // the EditText still performs its default handling, such as moving focus
                        // on NEXT or closing the keyboard on DONE.
                        onEditorActionTriggered(actionName)
                        // Report the action without consuming it.
                        false
                    }
                }
            },
            update = { editText ->
                // Reset text if clear count changes
                if (lastClearGeneration.intValue != clearGeneration) {
                    // The remembered value is updated before setText. The clear therefore happens
                    // once per increment, however many recompositions follow.
                    lastClearGeneration.intValue = clearGeneration
                    editText.setText("")
                }
                // Restore fixture text + cursor/selection when the seed
                // generation changes. Password fields skip seeding.
                if (seedGeneration > 0 && lastSeedGeneration.intValue != seedGeneration && !isPassword) {
                    // Seeding requires a positive generation that differs from the last one seen,
                    // and is skipped for password types. It runs after the clear, so when both
                    // counters change in the same pass the seed text is what remains.
                    lastSeedGeneration.intValue = seedGeneration
                    editText.setText(seedText)
                    // Selection bounds are clamped to the real text length, because seed offsets
                    // come from fixed data.
                    val len = editText.text?.length ?: 0
                    val safeStart = seedSelectionStart.coerceIn(0, len)
                    // The end is clamped into [start, len], so a reversed or oversized range
                    // becomes valid. For example, start 9 and end 12 on a 5-character text both
                    // become 5. Start 4 and end 2 gives an end of 4.
                    val safeEnd = seedSelectionEnd.coerceIn(safeStart, len)
                    editText.setSelection(safeStart, safeEnd)
                }
                // Keep password masking applied
                if (isPassword) {
                    // Masking is re-checked on every update and restored if the transformation
                    // method has been replaced since creation.
                    if (editText.transformationMethod !is PasswordTransformationMethod) {
                        editText.transformationMethod = PasswordTransformationMethod.getInstance()
                    }
                }
            }
        )
    }
}

/**
 * Applies the line mode, input type, IME options, hint and masking to an EditText.
 * NativeTestEditText calls it once from its factory, before colours, padding and listeners are
 * set.
 */
fun configureTestLabEditText(
    editText: EditText,
    hint: String,
    inputType: Int,
    imeOptions: Int,
    multiline: Boolean
) {
    // Same check as the cached flag in NativeTestEditText, so both agree on which fields are
    // masked.
    val isPassword = EditorContextManager.isPasswordInputType(inputType)
    
    // Multiline only for non-password fields
    if (multiline && !isPassword) {
        editText.isSingleLine = false
        // The field grows from three visible lines to at most four before its content scrolls
        // inside it.
        editText.minLines = 3
        editText.maxLines = 4
    } else {
        editText.isSingleLine = true
        editText.maxLines = 1
    }

    // Match host EditorInfo properties
    editText.inputType = inputType
    // imeOptions is passed to the input method with the input type and sets the action key the
    // keyboard offers.
    editText.imeOptions = imeOptions
    editText.hint = hint

    // Mask password input
    if (isPassword) {
        // Applied at creation. The update pass re-applies it if it is later lost.
        editText.transformationMethod = PasswordTransformationMethod.getInstance()
    }
}

/**
 * Builds the field background. Focus changes the fill, the stroke colour and the stroke width. The
 * width is 2.5dp focused versus 1dp idle, truncated to whole pixels: at density 1.5, 2.5 × 1.5 =
 * 3.75, which becomes 3 px. A fresh drawable is built on every focus change instead of mutating
 * the old one.
 */
private fun buildEditTextDrawable(focused: Boolean, density: Float): GradientDrawable {
    return GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        // The corner radius is given in pixels, so 10dp is scaled by density here.
        cornerRadius = 10f * density
        setColor(if (focused) TiviSurfaceHighest.toArgb() else TiviSurfaceElevated.toArgb())
        setStroke(
            ((if (focused) 2.5f else 1.0f) * density).toInt(),
            if (focused) TiviBrightHighlight.toArgb() else TiviBorder.toArgb()
        )
    }
}
