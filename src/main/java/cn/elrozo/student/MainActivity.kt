package cn.elrozo.student

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.elrozo.student.ui.StudentApp

/**
 * The launcher activity. It shows StudentApp on the one AppContainer that ElrozoApplication holds;
 * a deep link that arrives later through onNewIntent is handed on the same way as the first one.
 */
class MainActivity : ComponentActivity() {
    private var deepLink by mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deepLink = intent?.data
        val container = (application as ElrozoApplication).container
        setContent {
            StudentApp(
                container = container,
                deepLink = deepLink,
                onNavigateBack = { deepLink = null },
                onExit = ::finish,
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        deepLink = intent.data
    }
}
