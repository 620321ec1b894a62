package cn.elrozo.student.ui.knowledge

import cn.elrozo.student.StubServerRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * Job 65: driving news by subject. KnowledgeNewsScreen is in ui/main, which is not in the build yet,
 * so this drives its ViewModel the way the screen's subject tabs do.
 */
@RunWith(RobolectricTestRunner::class)
class KnowledgeNewsViewModelTest {
    @get:Rule
    val stub = StubServerRule()

    private fun KnowledgeNewsViewModel.awaitLoaded(): KnowledgeNewsUiState {
        val end = System.currentTimeMillis() + 5_000
        while (state.value.isLoading && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        return state.value
    }

    @Test
    fun eachSubjectShowsItsOwnNewsNewestFirst() {
        val viewModel = KnowledgeNewsViewModel(stub.container.knowledgeRepository)
        val first = viewModel.awaitLoaded()
        assertEquals(1 to listOf("科目一考试常见失分题型", "2025年驾驶证记分规则要点"), first.subject to first.items.map { it.title })
        assertEquals("备考经验", first.items.first().category)

        viewModel.selectSubject(3)
        val third = viewModel.awaitLoaded()
        assertEquals(3 to listOf("科目三路考十大扣分项", "灯光模拟考试口诀汇总"), third.subject to third.items.map { it.title })
        assertEquals(null, third.error)
    }
}
