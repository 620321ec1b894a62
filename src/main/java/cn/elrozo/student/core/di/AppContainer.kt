/*
 * Builds and holds the app's shared objects from one Android Context: local stores, the Room
 * database, update helpers, one network client and a repository per backend API. Stores and update
 * helpers are created when the container is constructed, while the database, client and
 * repositories are built lazily on first access. Every repository takes its API interface from the
 * single apiClient, and four of them also share sessionStore, which the client's unauthorized
 * callback clears.
 */
package cn.elrozo.student.core.di

import android.content.Context

import androidx.room.Room

import cn.elrozo.student.core.AppConfig
import cn.elrozo.student.data.auth.AuthApi
import cn.elrozo.student.data.auth.AuthRepository
import cn.elrozo.student.data.booking.BookingApi
import cn.elrozo.student.data.booking.BookingRepository
import cn.elrozo.student.data.knowledge.KnowledgeApi
import cn.elrozo.student.data.knowledge.KnowledgeRepository
import cn.elrozo.student.data.learning.StudentDatabase
import cn.elrozo.student.data.light.LightApi
import cn.elrozo.student.data.light.LightCustomApi
import cn.elrozo.student.data.light.LightPreferencesStore
import cn.elrozo.student.data.light.LightRepository
import cn.elrozo.student.data.miji.MijiApi
import cn.elrozo.student.data.miji.MijiRepository
import cn.elrozo.student.data.network.StudentApiClient
import cn.elrozo.student.data.payment.PaymentApi
import cn.elrozo.student.data.payment.PaymentRepository
import cn.elrozo.student.data.practical.PracticalApi
import cn.elrozo.student.data.practical.PracticalRepository
import cn.elrozo.student.data.practical.PracticalSelectionStore
import cn.elrozo.student.data.preferences.PrivacyConsentStore
import cn.elrozo.student.data.purchase.PurchaseApi
import cn.elrozo.student.data.purchase.PurchaseRepository
import cn.elrozo.student.data.school.SchoolApi
import cn.elrozo.student.data.school.SchoolLocationProvider
import cn.elrozo.student.data.school.SchoolRepository
import cn.elrozo.student.data.session.DataStoreSessionStore
import cn.elrozo.student.data.session.ExpiringTokenProvider
import cn.elrozo.student.data.session.SessionStore
import cn.elrozo.student.data.theory.TheoryApi
import cn.elrozo.student.data.theory.TheoryRepository
import cn.elrozo.student.data.update.AppUpdateApi
import cn.elrozo.student.data.update.AppUpdateRepository
import cn.elrozo.student.data.user.MessageReadStore
import cn.elrozo.student.data.user.UserApi
import cn.elrozo.student.data.user.UserRepository
import cn.elrozo.student.external.AppUpdateDownloader
import cn.elrozo.student.external.AppUpdateInstaller
import cn.elrozo.student.external.DownloadedApkVerifier

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AppContainer(context: Context) {
    /**
     * SupervisorJob keeps one failed launch, such as a failing session clear, from cancelling the
     * scope, so later launches still run on the IO dispatcher; nothing here cancels it, so it
     * lives as long as the container.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val config = AppConfig.fromBuildConfig()
    val sessionStore: SessionStore = DataStoreSessionStore(context)
    val privacyConsentStore = PrivacyConsentStore(context)
    val practicalSelectionStore = PracticalSelectionStore(context)
    val lightPreferencesStore = LightPreferencesStore(context)
    val messageReadStore = MessageReadStore(context)
    val schoolLocationProvider = SchoolLocationProvider(context)

    /**
     * Built once, on first access; registering MIGRATION_1_2 lets an existing version-1 file be
     * upgraded when Room opens it.
     */
    val database: StudentDatabase by lazy {
        Room.databaseBuilder(context, StudentDatabase::class.java, "student_learning.db")
            .addMigrations(StudentDatabase.MIGRATION_1_2)
            .build()
    }
    /**
     * Private, so only the downloader below receives it.
     */
    private val downloadedApkVerifier = DownloadedApkVerifier(context)
    val appUpdateDownloader = AppUpdateDownloader(context, downloadedApkVerifier)
    val appUpdateInstaller = AppUpdateInstaller(context)

    /**
     * The client gets only the accessToken function reference, so it can read the token each time
     * it calls it rather than a value fixed at construction.
     */
    private val tokenProvider = ExpiringTokenProvider(sessionStore)

    // A rejected token clears the stored session in the background.
    val apiClient: StudentApiClient by lazy {
        // The callback launches in applicationScope instead of suspending, so it returns at once
        // and the clear runs later on IO.
        StudentApiClient(
            appConfig = config,
            tokenProvider = tokenProvider::accessToken,
            onUnauthorized = { applicationScope.launch { sessionStore.clear() } },
        )
    }

    /**
     * Auth, user, booking and theory repositories share this same sessionStore instance, the one
     * the unauthorized callback clears.
     */
    val authRepository: AuthRepository by lazy {
        AuthRepository(apiClient.create(AuthApi::class.java), sessionStore)
    }

    val userRepository: UserRepository by lazy {
        UserRepository(apiClient.create(UserApi::class.java), sessionStore)
    }

    val bookingRepository: BookingRepository by lazy {
        BookingRepository(apiClient.create(BookingApi::class.java), sessionStore)
    }

    val theoryRepository: TheoryRepository by lazy {
        // First access here also forces the lazy database to be built.
        TheoryRepository(apiClient.create(TheoryApi::class.java), database.learningDao(), sessionStore)
    }

    val paymentRepository: PaymentRepository by lazy {
        PaymentRepository(apiClient.create(PaymentApi::class.java))
    }

    val purchaseRepository: PurchaseRepository by lazy {
        PurchaseRepository(apiClient.create(PurchaseApi::class.java))
    }

    val practicalRepository: PracticalRepository by lazy {
        PracticalRepository(apiClient.create(PracticalApi::class.java))
    }

    /**
     * Two API views from one client: lightApi uses create, while customApi uses createLongTimeout.
     */
    val lightRepository: LightRepository by lazy {
        LightRepository(
            lightApi = apiClient.create(LightApi::class.java),
            mediaBaseUrl = config.mediaBaseUrl,
            customApi = apiClient.createLongTimeout(LightCustomApi::class.java),
        )
    }

    val schoolRepository: SchoolRepository by lazy {
        SchoolRepository(apiClient.create(SchoolApi::class.java))
    }

    val knowledgeRepository: KnowledgeRepository by lazy {
        KnowledgeRepository(apiClient.create(KnowledgeApi::class.java))
    }

    val mijiRepository: MijiRepository by lazy {
        MijiRepository(apiClient.create(MijiApi::class.java))
    }

    /**
     * Update lookups combine the API with config.cdnBaseUrl, as lightRepository combines its API
     * with config.mediaBaseUrl.
     */
    val appUpdateRepository: AppUpdateRepository by lazy {
        AppUpdateRepository(
            api = apiClient.create(AppUpdateApi::class.java),
            cdnBaseUrl = config.cdnBaseUrl,
        )
    }
}
