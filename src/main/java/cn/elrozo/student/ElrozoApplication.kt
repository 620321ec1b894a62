package cn.elrozo.student

import android.app.Application
import cn.elrozo.student.core.di.AppContainer

/**
 * The Application that the manifest names. It holds the one AppContainer that every screen shares,
 * so stores, the database and the API client are opened once per process.
 */
class ElrozoApplication : Application() {
    val container: AppContainer by lazy { AppContainer(this) }
}
