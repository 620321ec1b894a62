/*
 * Lists location-access states, each with an optional message and action label; Ready has neither,
 * and Checking has a message but no action.
 */
package cn.elrozo.student.ui.school

enum class LocationAccessStatus(
    val message: String?,
    val actionLabel: String?,
) {
    Checking("正在获取当前位置", null),
    Ready(null, null),
    PermissionNeeded("未开启定位，距离和教练排行不可用", "开启定位"),
    Denied("定位权限已拒绝，距离和教练排行不可用", "重新授权"),
    PermanentlyDenied("定位权限已关闭，请到系统设置中开启", "打开设置"),
    ServiceDisabled("系统定位服务未开启", "打开定位设置"),
    Unavailable("暂时无法获取当前位置", "重试"),
}
