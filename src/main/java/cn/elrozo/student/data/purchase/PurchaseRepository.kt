package cn.elrozo.student.data.purchase

class PurchaseRepository(private val api: PurchaseApi) {
    suspend fun status(): PurchaseStatus {
        val d = api.buyList().requireData()
        // Each subject flag counts only when its field equals exactly 1.
        return PurchaseStatus(
            int_(d, "is_k1_vip") == 1,
            int_(d, "is_k2_vip") == 1,
            int_(d, "is_k3_vip") == 1,
            int_(d, "is_k4_vip") == 1,
            lessonIds(d)
        )
    }

    /**
     * 返回已开通的模块 id，忽略为空或不大于 0 的项。
     */
    suspend fun entitlementModuleIds(): Set<Int> {
        // Collecting into a set drops duplicate module ids.
        return api.authList().requireData()
            .mapNotNullTo(mutableSetOf()) { it.mod_id?.takeIf { id -> id > 0 } }
    }

    /**
     * 拉取限时活动状态；返回数据不是 JSON 对象时返回 null。
     */
    suspend fun promoStatus(fieldId: String = ""): PromoStatus? {
        val r = api.promoStatus(platform = "android", fieldId = fieldId).requireData()
        // Arrays, primitives and JSON null all yield null instead of a status.
        val o = when {
            r.isJsonObject -> r.asJsonObject
            else -> null
        } ?: return null
        // 数据可能再包一层 data 对象
        val inner = o.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: o
        val e = bool(inner, "eligible")
        val r0 = int_(inner, "remain_seconds")
        val banner = if (inner.has("recovery_banner") && inner.get("recovery_banner").isJsonObject) {
            val b = inner.getAsJsonObject("recovery_banner")
            // A blank title drops the whole banner, but eligible and remain_seconds are still
            // returned.
            val title = str(b, "title").takeIf { it.isNotBlank() } ?: return PromoStatus(e, r0, null)
            // Blank cta_text and target_subject fall back to fixed defaults; the other fields are
            // kept as read.
            PromoRecoveryBanner(
                type = str(b, "type"),
                title = title,
                subtitle = str(b, "subtitle"),
                ctaText = str(b, "cta_text").ifBlank { "去完成" },
                targetSubject = str(b, "target_subject").ifBlank { "k1" },
                lessonId = str(b, "lesson_id"),
                fieldId = str(b, "field_id"),
                remainSeconds = int_(b, "remain_seconds"),
                dismissKey = str(b, "dismiss_key"),
            )
        } else {
            null
        }
        return PromoStatus(
            eligible = e,
            remainSeconds = r0,
            recoveryBanner = banner,
        )
    }
}
