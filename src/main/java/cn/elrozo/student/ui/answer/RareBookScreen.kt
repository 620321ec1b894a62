/*
 * Renders a pre-exam papers page whose buttons depend on a purchase gate. It obtains a
 * PurchaseGateViewModel scoped to subject and login state, collects its state, and refreshes it
 * whenever the login flag changes. Buttons sit over the bottom of a fixed-ratio image: two
 * practice buttons with VIP access, otherwise one purchase button once nothing is loading or
 * failed. All navigation goes through the caller's callbacks.
 */
package cn.elrozo.student.ui.answer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.student.R
import cn.elrozo.student.data.purchase.PurchaseRepository
import cn.elrozo.student.ui.components.UniNavigationBar

@Composable
fun RareBookScreen(
    purchaseRepository: PurchaseRepository,
    subject: String,
    driver: String,
    loggedIn: Boolean,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onBuy: () -> Unit,
    onPractice: (String) -> Unit,
) {
    // The key includes subject and loggedIn, so a change in either gives a separate ViewModel
    // built with the new values rather than reusing the old one.
    val gateViewModel: PurchaseGateViewModel = viewModel(
        key = "rare-gate-$subject-$loggedIn",
        factory = PurchaseGateViewModel.factory(purchaseRepository, subject, loggedIn),
    )
    // hasVip, isLoading and error from this state decide which buttons appear below.
    val state by gateViewModel.state.collectAsState()

    // The system back gesture uses the same callback as the bar's back arrow.
    BackHandler(onBack = onBack)

    // Runs on first composition and again each time loggedIn changes, so returning from login
    // triggers a fresh check.
    LaunchedEffect(loggedIn) {
        gateViewModel.refresh()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFFFF5E6))
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        UniNavigationBar(
            title = "考前密卷",
            onBack = onBack,
            background = Color(0xFFFFF5E6),
            showDivider = false,
        )
        Spacer(Modifier.height(16.dp))
        // Height follows width, e.g. 360dp wide gives about 568dp tall, so bottom-anchored buttons
        // keep their place on the image.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.6334459f),
            contentAlignment = Alignment.TopStart,
        ) {
            // The driver value "e" selects one artwork and any other value the other; FillBounds
            // stretches it to the box.
            Image(
                painter = painterResource(
                    if (driver == "e") R.drawable.rarebook_bg_100 else R.drawable.rarebook_bg_500,
                ),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
            )
            // With 31dp buttons, offsets -42 and -5 place them 42 to 73dp and 5 to 36dp above the
            // bottom, leaving a 6dp gap.
            if (state.hasVip) {
                RareBookButton(
                    text = "密卷一",
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .offset(y = (-42).dp),
                    onClick = { onPractice("1") },
                )
                RareBookButton(
                    text = "密卷二",
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .offset(y = (-5).dp),
                    onClick = { onPractice("2") },
                )
            } else if (!state.isLoading && state.error == null) {
                // While loading or after an error no button shows. Offset -21 puts this one 21 to
                // 52dp above the bottom, between the practice slots; a click buys when logged in,
                // otherwise logs in.
                RareBookButton(
                    text = "立即开通",
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .offset(y = (-21).dp),
                    onClick = { if (loggedIn) onBuy() else onLogin() },
                )
            }
        }
    }
}

/**
 * The caller's modifier comes first, ahead of the fixed size, gradient pill and click handling.
 */
@Composable
private fun RareBookButton(
    text: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .width(231.dp)
            .height(31.dp)
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(Color(0xFFBA7B3C), Color(0xFF82491F)),
                ),
                shape = RoundedCornerShape(17.dp),
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = Color(0xFFFFE4C9),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp,
        )
    }
}
