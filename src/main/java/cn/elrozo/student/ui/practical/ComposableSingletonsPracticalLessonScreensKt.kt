/*
 * Holds two composable lazy-list item lambdas, created once in an object and reused, that render
 * the section titles 合集列表 (collection list) and 考场路线图 (test-site route map).
 */
@file:Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming", "ClassName", "ObjectPropertyName")

package cn.elrozo.student.ui.practical

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

object ComposableSingletonsPracticalLessonScreens {
    internal val `lambda$1091751205`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("合集列表")
    }

    internal val `lambda$1745614030`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("考场路线图")
    }
}
