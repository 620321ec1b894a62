/*
 * Groups the stage and bundle lists for one car type with two separate VIP flags.
 */
package cn.elrozo.student.data.miji

data class StudentMijiCatalog(
    val carType: String,
    val hasTheoryVip: Boolean,
    val hasPracticalOrAllVip: Boolean,
    val stages: List<StudentMijiStage>,
    val bundles: List<StudentMijiBundle>,
)
