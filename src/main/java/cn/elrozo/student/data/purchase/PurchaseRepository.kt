/*
 * Maps the purchase endpoints to app models: buy-list flags and lesson ids become a
 * PurchaseStatus, auth-list entries become a module id set, and promo status becomes a PromoStatus
 * with an optional banner. The private JsonObject readers below fall back to 0, "", false or an
 * empty set instead of failing on missing or mistyped fields.
 */
package cn.elrozo.student.data.purchase

import com.google.gson.JsonObject

class PurchaseRepository(private val api: PurchaseApi) {
    suspend fun status(): PurchaseStatus {
        val d = api.buyList().requireData()
        // Each flag is true only when its field reads exactly 1; a missing or non-numeric field
        // reads 0, so the flag is false.
        return PurchaseStatus(
            d.int("is_k1_vip") == 1,
            d.int("is_k2_vip") == 1,
            d.int("is_k3_vip") == 1,
            d.int("is_k4_vip") == 1,
            d.lessonIds()
        )
    }

    /**
     * 返回已开通的模块 id，忽略为空或不大于 0 的项。
     */
    suspend fun entitlementModuleIds(): Set<Int> {
        // Collecting into a set drops nulls and ids of 0 or less and merges repeats, so [3, null,
        // 0, 3] gives {3}.
        return api.authList().requireData()
            .mapNotNullTo(mutableSetOf()) { it.mod_id?.takeIf { id -> id > 0 } }
    }

    /**
     * 拉取限时活动状态；返回数据不是 JSON 对象时返回 null。
     */
    suspend fun promoStatus(fieldId: String = ""): PromoStatus? {
        val r = api.promoStatus(platform = "android", fieldId = fieldId).requireData()
        // An array or primitive payload yields null.
        val o = when {
            r.isJsonObject -> r.asJsonObject
            else -> null
        } ?: return null
        // 数据可能再包一层 data 对象
        val inner = o.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: o
        val e = inner.bool("eligible")
        val r0 = inner.int("remain_seconds")
        val banner = if (inner.has("recovery_banner") && inner.get("recovery_banner").isJsonObject) {
            val b = inner.getAsJsonObject("recovery_banner")
            // A blank title returns early, keeping eligibility and remaining time but giving no
            // banner.
            val title = b.str("title").takeIf { it.isNotBlank() } ?: return PromoStatus(e, r0, null)
            PromoRecoveryBanner(
                type = b.str("type"),
                title = title,
                subtitle = b.str("subtitle"),
                ctaText = b.str("cta_text").ifBlank { "去完成" },
                targetSubject = b.str("target_subject").ifBlank { "k1" },
                lessonId = b.str("lesson_id"),
                fieldId = b.str("field_id"),
                remainSeconds = b.int("remain_seconds"),
                dismissKey = b.str("dismiss_key"),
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

/**
 * Missing, null or unparsable values such as "abc" give 0.
 */
private fun JsonObject.int(name: String): Int {
    val element = get(name)?.takeUnless { it.isJsonNull } ?: return 0
    return runCatching { element.asInt }.getOrDefault(0)
}

/**
 * Objects and arrays give ""; primitives are stringified and trimmed, so 5 gives "5".
 */
private fun JsonObject.str(name: String): String {
    val element = get(name)?.takeUnless { it.isJsonNull } ?: return ""
    if (!element.isJsonPrimitive) return ""
    return element.asString.trim()
}

// Accepts JSON booleans, non-zero numbers, and the strings "1" / "true".
private fun JsonObject.bool(name: String): Boolean {
    val element = get(name)?.takeUnless { it.isJsonNull } ?: return false
    if (!element.isJsonPrimitive) return false
    val primitive = element.asJsonPrimitive
    return when {
        primitive.isBoolean -> primitive.asBoolean
        primitive.isNumber -> runCatching { primitive.asInt != 0 }.getOrDefault(false)
        primitive.isString -> primitive.asString.trim().let { it == "1" || it.equals("true", ignoreCase = true) }
        else -> false
    }
}

private fun JsonObject.lessonIds(): Set<String> {
    // Without a "list" array the result is empty; non-object rows, missing ids and blank ids are
    // dropped, and duplicates merge.
    val rows = get("list")?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptySet()
    return rows.mapNotNull { row ->
        row.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?.get("lesson_id")
            ?.takeUnless { it.isJsonNull }
            ?.asString
    }.filter { it.isNotBlank() }.toSet()
}
