/*
 * Maps each legal page to a display title and an HTML file name.
 */
package cn.elrozo.student.ui.legal

enum class LegalDocument(val title: String, val fileName: String) {
    Privacy("隐私政策", "stu_Privacy_Policy.html"),
    Agreement("用户服务协议", "stu_Service_Agreement.html"),
    Sdk("第三方 SDK 服务商目录", "stu_SDK.html"),
}
