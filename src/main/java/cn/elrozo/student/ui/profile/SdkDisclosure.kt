/*
 * Describes one SDK by its name, its purpose and the data it concerns.
 */
package cn.elrozo.student.ui.profile

internal data class SdkDisclosure(val name: String, val purpose: String, val data: String)
