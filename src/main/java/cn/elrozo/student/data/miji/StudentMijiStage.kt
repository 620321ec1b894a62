/*
 * Holds one stage's display data: names, free and unlock status, car support notice, upgrade
 * hints, optional full and trial PDFs, and its cards.
 */
package cn.elrozo.student.data.miji

data class StudentMijiStage(
  val code: String,
  val name: String,
  val fullName: String,
  val tagline: String,
  val isFree: Boolean,
  val carSupported: Boolean,
  val carNotice: String,
  val unlocked: Boolean,
  val unlockSources: List<String>,
  val upgradeKm: String,
  val upgradeTip: String,
  val posterCoverUrl: String,
  val fullPdf: StudentMijiPdf?,
  val trialPdf: StudentMijiPdf?,
  val cards: List<StudentMijiCard>,
)
