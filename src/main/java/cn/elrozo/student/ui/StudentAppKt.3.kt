package cn.elrozo.student.ui

import android.content.Context
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import cn.elrozo.student.core.di.AppContainer
import cn.elrozo.student.data.practical.PracticalCatalogKind
import cn.elrozo.student.data.session.AuthSession
import cn.elrozo.student.external.openApplicationMarket
import cn.elrozo.student.ui.practical.PracticalWebMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Maps a mini-program page path (with optional query) to the matching native destination.
private fun navigateByPath(
    controller: NavHostController,
    loggedIn: Boolean,
    onNeedLogin: () -> Unit,
    animatedScope: AnimatedContentScope?,
    session: AuthSession?,
    scope: CoroutineScope,
    context: Context,
    onPolicy: () -> Unit,
    onAgreement: () -> Unit,
    message: MutableState<String?>,
    practicalLoading: MutableState<Boolean>,
    practicalSelection: State<PracticalSelection>,
    container: AppContainer,
    pendingPayment: MutableState<PendingPayment?>,
    marketError: MutableState<String?>,
    path: String,
) {
    // Splits once at the first '?', so "pages/answer/index?subject=k4&driver=a" matches on
    // "pages/answer/index" and reads subject k4 and driver a from the query.
    val name = path.substringBefore('?')
    val query = path.routeQuery()
    // Only k1 and k4 are accepted. Any other or missing value becomes k1. It is a function, so
    // only the branches that call it read the query.
    fun subject() = query["subject"]?.takeIf { it == "k1" || it == "k4" } ?: "k1"
    // Drivers outside a, b, c and e fall back to c. This is narrower than the driver set accepted
    // for native/miji.
    fun driver() = query["driver"]?.takeIf { it in setOf("a", "b", "c", "e") } ?: "c"
    // Paths that match no branch put the raw path into the message, so a bad link still gives
    // feedback.
    when (name) {
        "pages/index/submitQus" -> if (loggedIn) controller.navigate("claim") else onNeedLogin()
        "pages/index/k3Lesson" -> {
            val lessonId = query["id"].orEmpty()
            val fieldId = query["field_id"].orEmpty()
            // Navigation needs a login and both ids. A logged-in user with a blank id gets the raw
            // path as the message.
            if (loggedIn && lessonId.isNotBlank() && fieldId.isNotBlank()) {
                // Ids are URI-encoded, so a '/' or '?' inside an id cannot split or end the route
                // segment.
                controller.navigate("practical-lesson/${Uri.encode(lessonId)}/${Uri.encode(fieldId)}")
            } else if (!loggedIn) onNeedLogin() else message.value = path
        }
        "pages/index/share" -> controller.navigate(
            "practical-catalog/${query["km"]?.takeIf{it=="k2"||it=="k3"}?:"k2"}/${PracticalCatalogKind.fromWire(query["type"]).wireValue}",
        )
        in setOf(
            "pages/news/index", "pages/news/details",
            "pages/webview/articleDetail", "pages/index/carVideo",
        ) -> {
            // A missing or blank id shows the raw path rather than opening an empty article.
            query["id"]?.takeIf{it.isNotBlank()}?.let{controller.navigate("practical-article/${Uri.encode(it)}")}
                ?: run { message.value = path }
        }
        "pages/coachDetail/index" -> query["id"]?.takeIf{it.isNotBlank()}?.let{controller.navigate("school-detail/${Uri.encode(it)}")} ?: run { message.value = "驾校编号为空" }
        "pages/user/userInfo" -> if (loggedIn) controller.navigate("user-profile") else onNeedLogin()
        "pages/seekCoach/index","pages/seekCoach/free","pages/seekCoach/studyDemand","pages/seekCoach/studyMap","pages/rank/examRank" -> controller.navigate(
            when (name) {
                "pages/seekCoach/index" -> "school-lead/find"
                "pages/seekCoach/free" -> "school-lead/free"
                "pages/seekCoach/studyDemand" -> "school-lead/demand"
                "pages/seekCoach/studyMap" -> "school-map"
                else -> "school-rank"
            },
        )
        "pages/class/index","pages/class/coach" -> if (loggedIn) controller.navigate(
            if(name=="pages/class/index")"bookings"else"booking-coaches",
        ) else onNeedLogin()
        "pages/class/bookDetail" -> {
            val coachId=query["id"].orEmpty()
            if(!loggedIn) onNeedLogin() else if(coachId.isBlank()) message.value="教练编号为空" else controller.navigate("booking-schedule/${Uri.encode(coachId)}")
        }
        in setOf(
            "pages/pay14/webpay", "pages/pay14/paystatus",
        ) -> if (name == "pages/pay14/webpay") {
            // km is limited to k1..k4 and defaults to k1. lesson_id and field_id may be empty
            // strings.
            val request = PendingPayment(
                query["km"]?.takeIf { it in setOf("k1", "k2", "k3", "k4") } ?: "k1",
                query["lesson_id"].orEmpty(),
                query["field_id"].orEmpty(),
            )
            if (loggedIn) {
                controller.navigate(request.route())
            } else {
                // Payment preparation is started only when a session object exists, even though
                // the user is not logged in.
                if (session != null) scope.launch{preparePayment(container)}
                // The request is kept before going to login, so it is not lost while the login
                // screen is open.
                pendingPayment.value = request
                controller.navigate("login")
            }
        } else {
            query["out_trade_no"]?.takeIf{it.isNotBlank()}?.let{controller.navigate("payment-status/${Uri.encode(it)}")} ?: run { message.value = path }
        }
        "pages/lesson/list" -> if (!loggedIn) onNeedLogin() else if (practicalSelection.value.k3Field == null) message.value = "请先在科目三选择考场" else controller.navigate("practical-lessons")
        "pages/light/index" -> {
            // An explicit field_id wins. Otherwise the selected k3 field is used, and the result
            // can still be blank.
            val field = query["field_id"].orEmpty().ifBlank { practicalSelection.value.k3Field?.id.orEmpty() }
            if (query["mode"]=="virtual"||query["name"]=="模拟") {
                // Direct virtual mode needs direct=1, a login and a known field. Otherwise the
                // landing page gets the field, possibly blank.
                if (query["direct"]=="1"&&loggedIn&&field.isNotBlank()) controller.navigate("light-virtual/${Uri.encode(field)}") else controller.navigate("light-landing?fieldId=${Uri.encode(field)}")
            } else controller.navigate("light-group?fieldId=${Uri.encode(field)}")
        }
        "pages/user/orderlist" -> if (loggedIn) controller.navigate("orders") else onNeedLogin()
        "pages/webview/coachWebview" -> if(!loggedIn) onNeedLogin() else if(practicalSelection.value.k3Field==null) message.value="请先在科目三选择考场" else controller.navigate("practical-web/${PracticalWebMode.Coach.wireValue}")
        "pages/webview/noticeDetail" -> {
            val messageId=query["id"].orEmpty()
            if(!loggedIn) onNeedLogin() else if(messageId.isBlank()) message.value="消息编号为空" else controller.navigate("message/${Uri.encode(messageId)}")
        }
        "pages/webview/lipeiweb" -> if(loggedIn) controller.navigate("claim-agreement") else onNeedLogin()
        "pages/answer/index","pages/answer/skills","pages/answer/rareBook","pages/answer/vip500" -> {
            val subject=subject(); val driver=driver()
            controller.navigate(
                when(name){
                    "pages/answer/index" -> "answer/$subject/$driver/order"
                    "pages/answer/skills" -> "skills/$subject/$driver"
                    "pages/answer/rareBook" -> "rare-book/$subject/$driver"
                    else -> "vip500/$subject/$driver"
                },
            )
        }
        "pages/answer/history" -> controller.navigate("history/${subject()}/${driver()}?mode=${query["mode"]?.takeIf{it=="favorite"}?:"error"}")
        "pages/answer/imitate" -> controller.navigate("exam-intro/${subject()}/${driver()}")
        "pages/realyExam/index","pages/realyExam/examPage" -> if(loggedIn) controller.navigate("real-exam-intro/${subject()}/${driver()}") else onNeedLogin()
        "native/activation" -> if(!loggedIn) onNeedLogin()
        "pages/rank/coachRank" -> controller.navigate("coach-rank")
        "pages/rank/boardRank" -> {
            val subject=subject(); val driver=driver()
            if(!loggedIn) onNeedLogin() else controller.navigate("score-rank/$subject/$driver")
        }
        "pages/user/gift" -> if(!loggedIn) onNeedLogin()
        in setOf(
            "pages/user/launch", "pages/user/message",
        ) -> if(loggedIn) controller.navigate(
            when(name){
                "pages/user/launch" -> "study-progress"
                else -> "messages"
            },
        ) else onNeedLogin()
        "pages/user/select" -> if(loggedIn) controller.navigate("study-selection/${query["mode"]?.takeIf{it=="not"||it=="already"}?:"already"}") else onNeedLogin()
        "pages/user/login" -> onNeedLogin()
        "pages/user/setting", "pages/system/index" -> controller.navigate("settings")
        "pages/user/privacy" -> controller.navigate("personalization")
        "pages/user/sdk" ->{
            controller.navigate("sdk-disclosure")
        }
        "pages/user/about" -> controller.navigate("about")
        "market://details" -> openApplicationMarket(context).onFailure{marketError.value="未找到可打开应用详情的应用市场"}
        "native/miji" -> {
            // The loading flag is set before navigating and is not cleared here.
            practicalLoading.value=true
            val stage=query["stage"]?.takeIf{it in setOf("pre","k1","k2","k3","k4")}?:"pre"
            // Unknown or missing drivers take the currently selected driver instead of the "c"
            // default.
            val driver=query["driver"]?.takeIf{it in setOf("a","b","c","e","small","truck","moto")}?:practicalSelection.value.driver
            // The token is always appended, even when it is empty, and it is encoded so query
            // characters survive.
            controller.navigate("miji-center/$stage/$driver?token=${Uri.encode(query["token"].orEmpty())}")
        }
        "native/school-city" -> controller.navigate("school-city")
        "native/school-binding" -> if(loggedIn) controller.navigate("user-profile") else onNeedLogin()
        "pages/user/policy" -> onPolicy()
        "pages/user/agreement" -> onAgreement()
        else -> message.value = path
    }
}
