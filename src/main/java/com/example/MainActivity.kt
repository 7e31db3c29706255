/*
 * Hosts the Compose UI in one activity and switches between six screens by holding the current
 * destination in state, without a navigation library. The activity owns a single MainViewModel.
 * TiviKeysAppShell collects every ViewModel flow, keeps the destination in saveable state, and
 * passes both to ActiveDestinationContent, which picks the screen and connects each screen
 * callback to a ViewModel method. Screen width decides the surrounding layout: 680dp or more gives
 * a scrolling sidebar of TvSidebarNavItem entries, and anything narrower gives a bottom bar plus a
 * header with an Info shortcut. Notices from the ViewModel appear as snackbars and are cleared
 * once they have been shown.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.ClipboardEntry
import com.example.data.QuickTextCategory
import com.example.data.QuickTextSnippet
import com.example.data.StorageLoadState
import com.example.data.TiviKeysSettings
import com.example.ime.core.EditorDiagnosticSnapshot
import com.example.ui.BenchmarkSessionState
import com.example.ui.ImeStatus
import com.example.ui.MainViewModel
import com.example.ui.components.tvFocusBringIntoView
import com.example.ui.screens.AppearanceScreen
import com.example.ui.screens.ClipboardQuickTextScreen
import com.example.ui.screens.HomeSetupScreen
import com.example.ui.screens.KeyboardTestLabScreen
import com.example.ui.screens.MacEmailSettingsScreen
import com.example.ui.screens.PrivacyAboutScreen
import com.example.ui.theme.*

class MainActivity : ComponentActivity() {

    // Obtained through viewModels(), so the same instance survives configuration changes such as
    // rotation and serves the whole composable tree.
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the system bars; the Scaffold's safeDrawing insets below push
        // it back clear of them.
        enableEdgeToEdge()
        setContent {
            TiviKeysTheme {
                TiviKeysAppShell(viewModel)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Asks the ViewModel for a fresh IME status on every resume, not only at creation, so the
        // status is re-read whenever the user comes back to the app.
        viewModel.refreshImeStatus()
    }
}

/**
 * Collects each ViewModel flow once at this root and passes plain values down. The screens receive
 * only values and lambdas, and only ActiveDestinationContent calls into the ViewModel.
 */
@Composable
fun TiviKeysAppShell(viewModel: MainViewModel) {
    // rememberSaveable keeps the chosen destination across rotation and process recreation. An
    // enum value can go into the saved-state Bundle, so no custom Saver is needed.
    var currentDest by rememberSaveable { mutableStateOf(TiviNavDestination.HOME) }
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // values pause in the background and catch up on return.
    val imeStatus by viewModel.imeStatus.collectAsStateWithLifecycle()
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    val clipboardEntries by viewModel.clipboardEntries.collectAsStateWithLifecycle()
    val snippets by viewModel.snippets.collectAsStateWithLifecycle()
    val quickTextCategories by viewModel.quickTextCategories.collectAsStateWithLifecycle()
    val encryptionHealthy by viewModel.encryptionHealthy.collectAsStateWithLifecycle()
    val clipboardLoadState by viewModel.clipboardLoadState.collectAsStateWithLifecycle()
    val quickTextLoadState by viewModel.quickTextLoadState.collectAsStateWithLifecycle()
    val clipboardErrorMessage by viewModel.clipboardErrorMessage.collectAsStateWithLifecycle()
    val quickTextErrorMessage by viewModel.quickTextErrorMessage.collectAsStateWithLifecycle()
    val benchmark by viewModel.benchmark.collectAsStateWithLifecycle()
    val latestDiagnosticSnapshot by viewModel.latestDiagnosticSnapshot.collectAsStateWithLifecycle()
    val uiNotice by viewModel.uiNotice.collectAsStateWithLifecycle()

    // Remembered so the same host, with its queue of pending snackbars, lives across
    // recompositions.
    val snackbarHostState = remember { SnackbarHostState() }

    // Consume and display UI notices
    LaunchedEffect(uiNotice) {
        // The effect is keyed on the notice text, so a new value cancels the running effect and
        // starts a fresh one. showSnackbar suspends until the snackbar is dismissed or times out,
        // so clearNotice runs only after the notice was on screen. If a newer notice cancels the
        // effect first, the clear is skipped and the newer notice takes over. Null or blank
        // notices show nothing.
        if (!uiNotice.isNullOrBlank()) {
            snackbarHostState.showSnackbar(uiNotice!!)
            viewModel.clearNotice()
        }
    }

    // Back returns to the HOME panel from any other destination
    BackHandler(enabled = currentDest != TiviNavDestination.HOME) {
        // The handler is enabled only away from HOME, so on HOME the back press is not consumed
        // here and goes on to the activity's default back handling.
        currentDest = TiviNavDestination.HOME
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(TiviBackground)
    ) {
        // The threshold is checked against this Box's own constraints, not the display. For
        // example, a 960dp-wide TV screen gets the sidebar layout, while a 411dp-wide portrait
        // phone gets the bottom bar.
        val isWideTvLayout = maxWidth >= 680.dp

        // Both layouts share this Scaffold; only the bottom bar and the body change with
        // isWideTvLayout. With contentWindowInsets set, paddingValues covers the safe-drawing
        // insets and any bottom bar.
        Scaffold(
            bottomBar = {
                if (!isWideTvLayout) {
                    NavigationBar(
                        containerColor = TiviSurface
                    ) {
                        // The compact bottom bar shows only the first five destinations
                        val mobileSubset = TiviNavDestination.entries.take(5)
                        // Each label is cut at its first space to fit the bar, so "Setup & Status"
                        // becomes "Setup" and "Clipboard & QuickText" becomes "Clipboard". The
                        // full label stays as the icon's content description. PRIVACY_ABOUT, the
                        // sixth entry, is left out here and is reached through the header's Info
                        // button instead.
                        mobileSubset.forEach { dest ->
                            NavigationBarItem(
                                selected = currentDest == dest,
                                onClick = { currentDest = dest },
                                modifier = Modifier.testTag("bottom_nav_${dest.name}"),
                                icon = {
                                    Icon(
                                        imageVector = dest.icon,
                                        contentDescription = dest.label
                                    )
                                },
                                label = { Text(text = dest.label.split(" ").first(), maxLines = 1) },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = TiviBrightHighlight,
                                    selectedTextColor = TiviElectricBlue,
                                    indicatorColor = TiviBlueContainer,
                                    unselectedIconColor = TiviTextSecondary,
                                    unselectedTextColor = TiviTextSecondary
                                )
                            )
                        }
                    }
                }
            },
            snackbarHost = {
                SnackbarHost(hostState = snackbarHostState) { data ->
                    Snackbar(
                        snackbarData = data,
                        containerColor = TiviSurfaceHighest,
                        contentColor = TiviTextPrimary,
                        actionColor = TiviElectricBlue,
                        shape = RoundedCornerShape(10.dp)
                    )
                }
            },
            containerColor = TiviBackground,
            contentWindowInsets = WindowInsets.safeDrawing
        ) { paddingValues ->
            if (isWideTvLayout) {
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues)
                        .padding(horizontal = 20.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The sidebar is fixed at 248dp wide, and the content Box after it takes the
                    // remaining width through weight(1f).
                    Surface(
                        modifier = Modifier
                            .width(248.dp)
                            .fillMaxHeight(),
                        shape = RoundedCornerShape(16.dp),
                        color = TiviSurface,
                        border = BorderStroke(1.dp, TiviBorder)
                    ) {
                        // verticalScroll keeps all six entries reachable on a short screen. The
                        // larger 28dp bottom padding leaves space below the last item when the
                        // list is scrolled to its end.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState())
                                .padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 28.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Column(
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 6.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    text = "TiviKeys",
                                    style = MaterialTheme.typography.headlineMedium,
                                    color = TiviElectricBlue
                                )
                                Text(
                                    text = "v0.1.8 · ${stringResource(R.string.milestone_label)}",
                                    style = MaterialTheme.typography.labelMedium,
                                    color = TiviTextSecondary
                                )
                            }

                            Spacer(modifier = Modifier.height(4.dp))

                            // Unlike the bottom bar, the sidebar lists every destination, in enum
                            // declaration order.
                            TiviNavDestination.entries.forEach { dest ->
                                TvSidebarNavItem(
                                    destination = dest,
                                    isSelected = currentDest == dest,
                                    onClick = { currentDest = dest }
                                )
                            }
                        }
                    }

                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Both layout branches make this same call. onNavigate lets a screen
                        // change destination by writing currentDest, the same state the navigation
                        // controls set.
                        ActiveDestinationContent(
                            destination = currentDest,
                            viewModel = viewModel,
                            imeStatus = imeStatus,
                            settings = settings,
                            clipboardEntries = clipboardEntries,
                            snippets = snippets,
                            quickTextCategories = quickTextCategories,
                            encryptionHealthy = encryptionHealthy,
                            clipboardLoadState = clipboardLoadState,
                            quickTextLoadState = quickTextLoadState,
                            clipboardErrorMessage = clipboardErrorMessage,
                            quickTextErrorMessage = quickTextErrorMessage,
                            benchmark = benchmark,
                            latestDiagnosticSnapshot = latestDiagnosticSnapshot,
                            onNavigate = { currentDest = it }
                        )
                    }
                }
            } else {
                // In the compact layout a header row sits above the content, and the content takes
                // all the height left over through weight(1f).
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // SpaceBetween pins the title to the start of the row and the Info button to
                    // its end.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The header shows the full label of the current destination, because the
                        // bottom bar shows only its first word.
                        Text(
                            text = "TiviKeys · ${currentDest.label}",
                            style = MaterialTheme.typography.titleLarge,
                            color = TiviElectricBlue
                        )

                        // This Info button is the only way to reach PRIVACY_ABOUT in the compact
                        // layout. Its fill and border switch to the selected style while that
                        // destination is current.
                        Surface(
                            onClick = { currentDest = TiviNavDestination.PRIVACY_ABOUT },
                            modifier = Modifier.testTag("compact_privacy_about_btn"),
                            shape = RoundedCornerShape(8.dp),
                            color = if (currentDest == TiviNavDestination.PRIVACY_ABOUT) TiviBlueContainer else TiviSurface,
                            border = BorderStroke(1.dp, if (currentDest == TiviNavDestination.PRIVACY_ABOUT) TiviElectricBlue else TiviBorder)
                        ) {
                            Text(
                                text = "Info",
                                modifier = Modifier
                                    .padding(horizontal = 12.dp, vertical = 6.dp),
                                style = MaterialTheme.typography.labelMedium,
                                color = TiviTextPrimary
                            )
                        }
                    }

                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        ActiveDestinationContent(
                            destination = currentDest,
                            viewModel = viewModel,
                            imeStatus = imeStatus,
                            settings = settings,
                            clipboardEntries = clipboardEntries,
                            snippets = snippets,
                            quickTextCategories = quickTextCategories,
                            encryptionHealthy = encryptionHealthy,
                            clipboardLoadState = clipboardLoadState,
                            quickTextLoadState = quickTextLoadState,
                            clipboardErrorMessage = clipboardErrorMessage,
                            quickTextErrorMessage = quickTextErrorMessage,
                            benchmark = benchmark,
                            latestDiagnosticSnapshot = latestDiagnosticSnapshot,
                            onNavigate = { currentDest = it }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Sidebar entry that styles focus and selection separately, so a D-pad user can see both where
 * focus sits and which screen is open.
 */
@Composable
private fun TvSidebarNavItem(
    destination: TiviNavDestination,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // Local to each item, it starts false, is not saved, and changes only through onFocusChanged
    // below.
    var isFocused by remember { mutableStateOf(false) }

    // Focus outranks selection. A focused item gets the bright highlight even when another item is
    // the selected one, and a focused item looks the same whether or not it is selected.
    val surfaceBg = when {
        isFocused -> TiviBrightHighlight
        isSelected -> TiviBlueContainer
        else -> TiviSurface
    }
    // When the item is focused, the text and icon both take the background colour so they stand
    // out against the highlight fill.
    val textColor = if (isFocused) TiviBackground else TiviTextPrimary
    // Border width also marks the state: 2.5dp when focused, 1.5dp when selected, and 1dp
    // otherwise.
    val strokeWidth = if (isFocused) 2.5.dp else if (isSelected) 1.5.dp else 1.dp
    val borderColor = if (isFocused) TiviTextPrimary else if (isSelected) TiviElectricBlue else TiviBorder

    // onFocusChanged reports the focus of the Surface's clickable node, this item's one focus stop.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .tvFocusBringIntoView()
            .onFocusChanged { isFocused = it.isFocused }
            .testTag("sidebar_nav_${destination.name}"),
        shape = RoundedCornerShape(10.dp),
        color = surfaceBg,
        border = BorderStroke(strokeWidth, borderColor)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = destination.icon,
                contentDescription = destination.label,
                modifier = Modifier.size(20.dp),
                tint = if (isFocused) TiviBackground else if (isSelected) TiviBrightHighlight else TiviTextSecondary
            )
            Text(
                text = destination.label,
                color = textColor,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}

/**
 * Chooses the screen for the given destination and adapts the ViewModel to it. Each screen gets
 * only the state it uses, as plain values, plus lambdas that forward to ViewModel methods. Adding
 * an enum entry needs a branch here. Its position in the enum also decides whether the compact
 * bottom bar shows it.
 */
@Composable
private fun ActiveDestinationContent(
    destination: TiviNavDestination,
    viewModel: MainViewModel,
    imeStatus: ImeStatus,
    settings: TiviKeysSettings,
    clipboardEntries: List<ClipboardEntry>,
    snippets: List<QuickTextSnippet>,
    quickTextCategories: List<QuickTextCategory>,
    encryptionHealthy: Boolean,
    clipboardLoadState: StorageLoadState,
    quickTextLoadState: StorageLoadState,
    clipboardErrorMessage: String?,
    quickTextErrorMessage: String?,
    benchmark: BenchmarkSessionState,
    latestDiagnosticSnapshot: EditorDiagnosticSnapshot?,
    onNavigate: (TiviNavDestination) -> Unit
) {
    when (destination) {
        TiviNavDestination.HOME -> {
            // Home can jump straight to the test lab or appearance screens through onNavigate, the
            // same path the navigation controls use.
            HomeSetupScreen(
                imeStatus = imeStatus,
                settings = settings,
                encryptionHealthy = encryptionHealthy,
                onRefreshStatus = { viewModel.refreshImeStatus() },
                onOpenTestLab = { onNavigate(TiviNavDestination.TEST_LAB) },
                onOpenAppearance = { onNavigate(TiviNavDestination.APPEARANCE) },
                onSetClipboardConsent = { viewModel.setClipboardConsent(it) },
                onShowNotice = { viewModel.showNotice(it) }
            )
        }
        TiviNavDestination.TEST_LAB -> {
            // The benchmark state comes from the ViewModel rather than from this screen, so
            // leaving the test lab and coming back shows the same session state.
            KeyboardTestLabScreen(
                benchmark = benchmark,
                onStartBenchmark = { viewModel.startBenchmark(it) },
                onStopBenchmark = { viewModel.stopBenchmark() },
                onBenchmarkTextChanged = { viewModel.checkBenchmarkInput(it) }
            )
        }
        TiviNavDestination.APPEARANCE -> {
            AppearanceScreen(
                settings = settings,
                onUpdateSettings = { viewModel.updateSettings(it) },
                onResetSettings = { viewModel.resetSettings() }
            )
        }
        TiviNavDestination.CLIPBOARD -> {
            // Most callbacks forward a single argument. The snippet and category callbacks also
            // hand their completion callback (cb) to the ViewModel unchanged, so the ViewModel
            // decides when it runs. onCheckDuplicates returns whatever the ViewModel returns for
            // the given content.
            ClipboardQuickTextScreen(
                settings = settings,
                clipboardEntries = clipboardEntries,
                snippets = snippets,
                categories = quickTextCategories,
                encryptionHealthy = encryptionHealthy,
                clipboardLoadState = clipboardLoadState,
                quickTextLoadState = quickTextLoadState,
                clipboardErrorMessage = clipboardErrorMessage,
                quickTextErrorMessage = quickTextErrorMessage,
                onUpdateSettings = { viewModel.updateSettings(it) },
                onSaveClipboardConsent = { viewModel.setClipboardConsent(it) },
                onTogglePinClipboard = { viewModel.togglePinClipboard(it) },
                onDeleteClipboard = { viewModel.deleteClipboardEntry(it) },
                onClearUnpinnedClipboard = { viewModel.clearUnpinnedClipboard() },
                onClearAllClipboard = { viewModel.clearAllClipboard() },
                onResetClipboardStorage = { viewModel.resetCorruptedClipboardStorage() },
                onCreateSnippet = { t, c, catId, pinned, cb -> viewModel.createSnippet(t, c, catId, pinned, cb) },
                onUpdateSnippet = { id, t, c, catId, pinned, cb -> viewModel.updateSnippet(id, t, c, catId, pinned, cb) },
                onTogglePinSnippet = { viewModel.togglePinSnippet(it) },
                onDuplicateSnippet = { viewModel.duplicateSnippet(it) },
                onDeleteSnippet = { viewModel.deleteSnippet(it) },
                onMoveSnippet = { id, dir -> viewModel.moveSnippet(id, dir) },
                onImportExamples = { viewModel.importQuickTextExamples() },
                onCreateCategory = { name, cb -> viewModel.createQuickTextCategory(name, cb) },
                onRenameCategory = { id, name, cb -> viewModel.renameQuickTextCategory(id, name, cb) },
                onDeleteCategory = { id -> viewModel.deleteQuickTextCategory(id) },
                onCheckDuplicates = { content -> viewModel.findDuplicateSnippetsForContent(content) },
                onResetQuickTextStorage = { viewModel.resetCorruptedQuickTextStorage() }
            )
        }
        TiviNavDestination.MAC_EMAIL -> {
            // MAC prefixes can be added, removed or reset, while email domains have only add and
            // remove callbacks here.
            MacEmailSettingsScreen(
                settings = settings,
                onUpdateSettings = { viewModel.updateSettings(it) },
                onAddMacPrefix = { viewModel.addMacPrefix(it) },
                onRemoveMacPrefix = { viewModel.removeMacPrefix(it) },
                onResetMacPrefixes = { viewModel.resetMacPrefixes() },
                onAddEmailDomain = { viewModel.addEmailDomain(it) },
                onRemoveEmailDomain = { viewModel.removeEmailDomain(it) }
            )
        }
        TiviNavDestination.PRIVACY_ABOUT -> {
            // The latest diagnostic snapshot may be null and is passed on as it is. Diagnostics
            // can be switched on or off and the snapshot cleared from this screen.
            PrivacyAboutScreen(
                imeStatus = imeStatus,
                settings = settings,
                encryptionHealthy = encryptionHealthy,
                latestDiagnosticSnapshot = latestDiagnosticSnapshot,
                onSetDiagnosticsEnabled = { viewModel.setEditorDiagnosticsEnabled(it) },
                onClearDiagnosticSnapshot = { viewModel.clearDiagnosticSnapshot() }
            )
        }
    }
}
