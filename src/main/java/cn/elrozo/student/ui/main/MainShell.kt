/*
 * Hosts the main screen: a bottom navigation bar built from MainTab entries picks which of three
 * screens fills the Scaffold body, and each screen gets the Scaffold padding plus the repositories
 * and callbacks passed in. The selected tab, the promo flag and the stage/driver pair are kept
 * with rememberSaveable, so they survive configuration changes, while the last back-press time
 * lives only in memory. The Pass screen's miji callback stores stage and driver and raises a popup
 * drawn over the Scaffold in the same Box. Confirming the popup clears the flag, calls
 * onMijiConfirm, then opens a route built from those two values. Both back-press handling and the
 * status bar icon style depend on the current tab.
 */
package cn.elrozo.student.ui.main

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.core.view.WindowCompat
import cn.elrozo.student.data.miji.MijiRepository
import cn.elrozo.student.data.practical.PracticalRepository
import cn.elrozo.student.data.practical.PracticalSelectionStore
import cn.elrozo.student.data.purchase.PurchaseRepository
import cn.elrozo.student.data.school.SchoolLocationProvider
import cn.elrozo.student.data.school.SchoolRepository
import cn.elrozo.student.data.session.AuthSession
import cn.elrozo.student.data.theory.TheoryRepository
import cn.elrozo.student.data.user.UserRepository
import cn.elrozo.student.ui.theme.brandOrange

/**
 * When session is null, PassScreen receives a null userJson and ProfileScreen receives the null
 * session unchanged.
 */
@Composable
fun MainShell(
    session: AuthSession?,
    isMember: Boolean,
    practicalRepository: PracticalRepository,
    practicalSelectionStore: PracticalSelectionStore,
    purchaseRepository: PurchaseRepository,
    theoryRepository: TheoryRepository,
    mijiRepository: MijiRepository,
    userRepository: UserRepository,
    schoolRepository: SchoolRepository,
    schoolLocationProvider: SchoolLocationProvider,
    cdnBaseUrl: String,
    mediaBaseUrl: String,
    mijiPopupSuppressed: Boolean = false,
    onMijiConfirm: () -> Unit = {},
    onOpenPracticalContent: (String) -> Unit,
    onOpenRoute: (String) -> Unit,
    onExit: () -> Unit = {},
) {
    // The shell starts on Pass, and because this is saved, a recreated activity comes back to the
    // last selected tab.
    var currentTab by rememberSaveable { mutableStateOf(MainTab.Pass) }
    var showMijiPromo by rememberSaveable { mutableStateOf(false) }
    // Together with passDriver, this holds the values from the most recent onMijiClick, and they
    // are placed into the miji route query when the popup is confirmed.
    var passStage by rememberSaveable { mutableStateOf("k1") }
    var passDriver by rememberSaveable { mutableStateOf("c") }
    // This uses plain remember, so it resets to 0 on recreation. Compared against the current
    // epoch time, 0 makes the first press always show the toast.
    var lastBackPressMillis by remember { mutableLongStateOf(0L) }
    val context = LocalContext.current

    val view = LocalView.current
    // Preview and edit mode have no real Activity window, so the status bar update is skipped
    // there.
    if (!view.isInEditMode) {
        // Dark status bar icons everywhere except on the profile tab
        SideEffect {
            // If the view's context is not an Activity (for example a wrapper), the cast yields
            // null and the effect returns without changing anything.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            val controller = WindowCompat.getInsetsController(window, view)
            // SideEffect runs after every successful recomposition, so a tab change re-applies the
            // icon style right away.
            controller.isAppearanceLightStatusBars = currentTab != MainTab.Profile
        }
    }

    // Back returns to the Pass tab first; on the Pass tab a second press within 2 s exits
    BackHandler {
        // Leaving a non-Pass tab shows no toast and does not touch lastBackPressMillis.
        if (currentTab != MainTab.Pass) {
            currentTab = MainTab.Pass
        } else {
            val now = System.currentTimeMillis()
            // The bound is inclusive. For example, a press at 10_000 stores 10_000. A second press
            // at 11_500 gives a gap of 1_500, which is within 2_000, so the app exits. A press at
            // 12_100 instead gives 2_100, so the toast shows again and the window restarts from
            // there.
            if (now - lastBackPressMillis <= 2_000L) {
                onExit()
            } else {
                lastBackPressMillis = now
                Toast.makeText(context, "再按一次退出百分驾考", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // The popup is placed after the Scaffold in this Box, so it draws over the whole Scaffold,
    // bottom bar included.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            bottomBar = {
                Column(modifier = Modifier.zIndex(10f)) {
                    HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFEEEEEE))
                    NavigationBar(
                        containerColor = Color.White,
                        tonalElevation = 0.dp,
                    ) {
                        // The order of enum entries sets the item order. The when below has a
                        // branch for each entry, so a new MainTab entry also needs a branch there.
                        MainTab.entries.forEach { tab ->
                            val selected = currentTab == tab
                            // The indicator is transparent, so selection shows only through the
                            // swapped icon, the 28 dp versus 26 dp size, and the SemiBold label.
                            NavigationBarItem(
                                selected = selected,
                                onClick = { currentTab = tab },
                                icon = {
                                    Image(
                                        painter = painterResource(if (selected) tab.selectedIcon else tab.icon),
                                        contentDescription = tab.label,
                                        modifier = Modifier.size(if (selected) 28.dp else 26.dp),
                                    )
                                },
                                label = {
                                    Text(
                                        text = tab.label,
                                        fontSize = 11.sp,
                                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                        maxLines = 1,
                                    )
                                },
                                colors = NavigationBarItemDefaults.colors(
                                    indicatorColor = Color.Transparent,
                                    selectedIconColor = brandOrange,
                                    selectedTextColor = Color(0xFF111111),
                                    unselectedTextColor = Color(0xFF666666),
                                ),
                            )
                        }
                    }
                }
            },
            containerColor = Color.White,
        ) { paddingValues ->
            when (currentTab) {
                // Only the selected branch is composed. Switching tabs disposes the others, and
                // any state they keep with plain remember is lost.
                MainTab.Pass -> PassScreen(
                    paddingValues = paddingValues,
                    repository = practicalRepository,
                    selectionStore = practicalSelectionStore,
                    purchaseRepository = purchaseRepository,
                    theoryRepository = theoryRepository,
                    mijiRepository = mijiRepository,
                    mediaBaseUrl = mediaBaseUrl,
                    userJson = session?.userJson,
                    isMember = isMember,
                    onOpenContent = onOpenPracticalContent,
                    onNavigate = onOpenRoute,
                    showMijiPromo = showMijiPromo,
                    mijiPopupSuppressed = mijiPopupSuppressed,
                    onMijiClick = { stage, driver ->
                        passStage = stage
                        passDriver = driver
                        showMijiPromo = true
                    },
                )
                // SchoolScreen shares the same practicalSelectionStore instance as the Pass and
                // Profile screens.
                MainTab.School -> SchoolScreen(
                    contentPadding = paddingValues,
                    repository = schoolRepository,
                    selectionStore = practicalSelectionStore,
                    locationProvider = schoolLocationProvider,
                    cdnBaseUrl = cdnBaseUrl,
                    mediaBaseUrl = mediaBaseUrl,
                    onOpenRoute = onOpenRoute,
                )
                MainTab.Profile -> ProfileScreen(
                    paddingValues = paddingValues,
                    session = session,
                    isMember = isMember,
                    practicalSelectionStore = practicalSelectionStore,
                    purchaseRepository = purchaseRepository,
                    theoryRepository = theoryRepository,
                    userRepository = userRepository,
                    onOpenRoute = onOpenRoute,
                )
            }
        }

        // Switching away from Pass hides the popup without clearing showMijiPromo, so it reappears
        // when the user returns to Pass.
        if (showMijiPromo && currentTab == MainTab.Pass) {
            // On confirm, stage "k1" and driver "c" would produce "native/miji?stage=k1&driver=c".
            // The values are inserted as-is, without encoding.
            MijiPromoPopup(
                onOpenMiji = {
                    showMijiPromo = false
                    onMijiConfirm()
                    onOpenRoute("native/miji?stage=$passStage&driver=$passDriver")
                },
                onDismiss = { showMijiPromo = false },
            )
        }
    }
}
