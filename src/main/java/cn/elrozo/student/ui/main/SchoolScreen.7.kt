package cn.elrozo.student.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.elrozo.student.ui.theme.textSecondary
import java.util.Locale
import kotlin.ranges.coerceIn

@Composable
private fun SchoolLoadError(message: String, onRetry: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 42.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = textSecondary)
        Spacer(Modifier.height(10.dp))
        Button(onClick = onRetry) { Text("重新获取") }
    }
}

// Five-slot rating: filled stars for the score, hollow stars for the rest.
fun starText(score: Int): String {
    // Clamping keeps the result at five characters and keeps repeat from throwing on a negative
    // count: 7 gives five filled stars, -2 five hollow ones.
    val safe = score.coerceIn(0, 5)
    return "★".repeat(safe) + "☆".repeat((5 - safe).coerceIn(0, 5))
}

/**
 * From 100 km up the fraction is dropped, so 123.9 shows "123km"; below that one decimal remains,
 * so 2.46 shows "2.5km".
 */
fun formatDistance(distanceKm: Double): String =
    if (distanceKm >= 100.0) "${distanceKm.toInt()}km" else String.format(Locale.CHINA, "%.1fkm", distanceKm)
