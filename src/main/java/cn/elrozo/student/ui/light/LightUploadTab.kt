/*
 * Two tab values: Upload comes first with ordinal zero, then Mine.
 */
package cn.elrozo.student.ui.light

enum class LightUploadTab { Upload, Mine }
