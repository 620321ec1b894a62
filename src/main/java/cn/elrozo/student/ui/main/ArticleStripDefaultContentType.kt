package cn.elrozo.student.ui.main

// Every item shares the same (null) content type.
private val ArticleStripDefaultContentType: (Any?) -> Any? = { null }
