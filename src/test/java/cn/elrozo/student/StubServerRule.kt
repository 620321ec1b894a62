package cn.elrozo.student

import android.os.Looper
import cn.elrozo.student.core.di.AppContainer
import cn.elrozo.student.data.network.StudentApiClient
import cn.elrozo.student.stubs.StubServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment

/**
 * Starts the stub server for one test and points AppConfig's API, CDN and media base URLs at it; the
 * H5 and pay bases keep their BuildConfig (https) values, and the server puts the H5 URLs of its
 * answers on the app's H5 base. The app's container is built on first use, after this rule has set
 * the URLs. With [httpsCdn] the app's CDN base is the server's address on https (AppUpdateRepository
 * takes only an https CDN); the server builds the update APK's URL on it, but serves plain http only.
 */
class StubServerRule(private val httpsCdn: Boolean = false) : ExternalResource() {
    private val output = ByteArrayOutputStream()
    lateinit var server: StubServer

    val container: AppContainer
        get() = (RuntimeEnvironment.getApplication() as ElrozoApplication).container

    override fun before() {
        server = StubServer(out = PrintStream(output, true)).start()
        KEYS.forEach { System.setProperty(it, server.baseUrl) }
        if (httpsCdn) System.setProperty(CDN_KEY, server.baseUrl.replaceFirst("http:", "https:"))
        server.cdnBaseUrl = System.getProperty(CDN_KEY)
        server.h5BaseUrl = container.config.h5BaseUrl
        // DataStore keeps one instance per file for the whole JVM, so a session stored by an
        // earlier test would still be there.
        runBlocking { container.sessionStore.clear() }
        giveNetworkThreadsALooper()
    }

    /**
     * In the app a screen's own coroutines resume on the main thread; under the compose test rule
     * they resume on the thread that answered the call, OkHttp's, where a Toast needs a Looper.
     */
    private fun giveNetworkThreadsALooper() {
        val field = StudentApiClient::class.java.getDeclaredField("okHttpClient").apply { isAccessible = true }
        val executor = (field.get(container.apiClient) as OkHttpClient).dispatcher.executorService as ThreadPoolExecutor
        val factory = executor.threadFactory
        executor.threadFactory = ThreadFactory { task -> factory.newThread { Looper.prepare(); task.run() } }
    }

    override fun after() {
        server.stop()
        KEYS.forEach { System.clearProperty(it) }
    }

    /** The code the server "sent" to this phone last, read from its output as a person reads an SMS. */
    fun smsCode(phone: String): String =
        Regex("phone=$phone code=(\\d+)").findAll(output.toString()).last().groupValues[1]

    /** Test-only: the one way a user becomes a paying one. */
    fun markPaid(userId: String) {
        server.paidUsers += userId
    }

    private companion object {
        val KEYS = listOf("api", "cdn", "media").map { "stu.$it.base.url" }
        const val CDN_KEY = "stu.cdn.base.url"
    }
}
