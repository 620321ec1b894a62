/*
 * Opens an app-market details page with an implicit VIEW intent; failures such as no app handling
 * the URI come back as a failed Result.
 */
package cn.elrozo.student.external

import android.content.Context
import android.content.Intent
import android.net.Uri

fun openApplicationMarket(context: Context): Result<Unit> = runCatching {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(buildApplicationMarketUri()))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

fun buildApplicationMarketUri(): String =
    "market://details?id=stu.elrozo.cn"
