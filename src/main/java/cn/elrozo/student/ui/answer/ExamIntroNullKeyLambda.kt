package cn.elrozo.student.ui.answer

// Default content type of a lazy list item: null for every item.
object ExamIntroNullKeyLambda : Function1<Any?, Any?> { override fun invoke(item: Any?): Any? = null }
