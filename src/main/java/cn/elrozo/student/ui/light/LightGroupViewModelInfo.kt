/*
 * Fetches a field's light info, turning any thrown exception into a failed Result.
 */
package cn.elrozo.student.ui.light

import cn.elrozo.student.data.light.LightInfo

private suspend fun LightGroupViewModel.loadInfo(fieldId: String): Result<LightInfo> =
    runCatching { repository.info(fieldId) }
