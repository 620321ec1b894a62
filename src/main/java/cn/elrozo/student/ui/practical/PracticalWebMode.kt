/*
 * Maps each wire value to a page title and path. fromWire falls back to LightPractice for null or
 * unknown values.
 */
package cn.elrozo.student.ui.practical

enum class PracticalWebMode(val wireValue: String, val title: String, val path: String) {
  LightPractice("light-practice", "灯光练习", "light-webview"),
  LightVirtual("light-virtual", "灯光模拟", "light-vir"),
  Coach("coach", "陪练列表", "train/driving");
  companion object { fun fromWire(value: String?): PracticalWebMode = entries.firstOrNull { it.wireValue == value } ?: LightPractice }
}
