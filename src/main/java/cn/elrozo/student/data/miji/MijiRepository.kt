/*
 * Turns the loosely typed JSON from MijiApi into the catalog and redemption models. loadCatalog
 * normalizes the car type, fetches the catalog, unwraps an optional nested "data" object, then
 * maps stages, their PDFs and cards, and bundles. Fields are read through the str, int and bool
 * helpers at the end of the file, which return empty text, 0 or false instead of throwing. Array
 * entries that are not objects are dropped. redeem trims the code, posts it and treats status 1 as
 * success; companion helpers find a clipboard token and map licence classes to car types.
 */
package cn.elrozo.student.data.miji

import cn.elrozo.student.data.network.ApiException

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

import kotlin.text.Regex
import kotlin.text.RegexOption

class MijiRepository(private val api: MijiApi) {
    /**
     * Accepts either a licence class or a car type and normalizes it first, so "C1" and "small"
     * both request the small catalog.
     */
    suspend fun loadCatalog(carTypeOrDriver: String = "small"): StudentMijiCatalog {
        val carType = normalizeCarType(carTypeOrDriver)
        // The payload returned by requireData must be a JSON object, otherwise ApiException with
        // the given fallback message is thrown.
        val root = api.catalog(carType).requireData().asObjectOrThrow("加载驾考秘籍目录失败")
        // The payload may be wrapped in a nested "data" object.
        val data = root.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: root
        // When course_vip is missing or not an object, vip is null and both VIP flags come out
        // false.
        val vip = data.get("course_vip")?.takeIf { it.isJsonObject }?.asJsonObject
        return StudentMijiCatalog(
            carType = data.str("car_type").ifBlank { carType },
            hasTheoryVip = vip?.bool("has_theory_vip") == true,
            hasPracticalOrAllVip = vip?.bool("has_practical_or_all_vip") == true,
            stages = data.get("stages")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { el ->
                val o = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                StudentMijiStage(
                    code = o.str("code"),
                    name = o.str("name"),
                    fullName = o.str("full_name"),
                    tagline = o.str("tagline"),
                    isFree = o.bool("is_free"),
                    carSupported = if (o.has("car_supported")) o.bool("car_supported") else true,
                    carNotice = o.str("car_notice"),
                    unlocked = o.bool("unlocked"),
                    unlockSources = o.get("unlock_sources")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { src ->
                        src.takeIf { it.isJsonPrimitive }?.asString
                    } ?: emptyList(),
                    upgradeKm = o.str("upgrade_km").ifBlank { "k1" },
                    upgradeTip = o.str("upgrade_tip"),
                    posterCoverUrl = o.str("poster_cover_url"),
                    fullPdf = o.get("full_pdf")?.takeIf { it.isJsonObject }?.asJsonObject?.let {
                        // The full PDF's unlocked flag comes from the server.
                        StudentMijiPdf(
                            id = it.int("id"),
                            title = it.str("title"),
                            pages = it.int("pages"),
                            unlocked = it.bool("unlocked"),
                            url = it.str("url"),
                        )
                    },
                    trialPdf = o.get("trial_pdf")?.takeIf { it.isJsonObject }?.asJsonObject?.let {
                        StudentMijiPdf(
                            id = it.int("id"),
                            title = it.str("title"),
                            pages = it.int("pages"),
                            trialPages = it.int("trial_pages"),
                            unlocked = true,
                            url = it.str("url"),
                        )
                    },
                    cards = o.get("cards")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { c ->
                        val co = c.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                        StudentMijiCard(
                            id = co.int("id"),
                            title = co.str("title"),
                            subtitle = co.str("subtitle"),
                            unlocked = co.bool("unlocked"),
                            url = co.str("url"),
                            coverUrl = co.str("cover_url"),
                        )
                    } ?: emptyList(),
                )
            } ?: emptyList(),
            bundles = data.get("bundles")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { el ->
                val o = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                StudentMijiBundle(
                    id = o.int("id"),
                    carType = o.str("car_type"),
                    title = o.str("title"),
                    pages = o.int("pages"),
                    unlocked = o.bool("unlocked"),
                    url = o.str("url"),
                )
            } ?: emptyList(),
        )
    }

    suspend fun redeem(rawCode: String): MijiRedeemResult {
        // Surrounding whitespace is trimmed before sending, so a pasted " abc " is posted as
        // "abc".
        val root = api.redeem(rawCode.trim()).requireData().asObjectOrThrow("核销口令失败")
        // A missing or unparsable status reads as 0, so the result counts as a failure.
        val status = root.int("status")
        // A blank msg falls back to a built-in success or failure text chosen by the status.
        val msg = root.str("msg").ifBlank {
            if (status == 1) "解锁成功" else "验证码无效或已失效"
        }
        return MijiRedeemResult(
            success = status == 1,
            message = msg,
            unlockSource = root.str("unlock_source"),
            stage = root.str("stage"),
            carType = root.str("car_type").ifBlank { "small" },
            coachName = root.str("coach_name"),
        )
    }

    companion object {
        /**
         * Matches "#MJ:" followed by one or more characters that are neither '#' nor whitespace,
         * then '#', in any letter case.
         */
        private val CLIPBOARD_TOKEN_REGEX = Regex("#MJ:[^#\\s]+#", RegexOption.IGNORE_CASE)

        fun extractMijiClipboardToken(rawText: String?): String? {
            if (rawText.isNullOrBlank()) return null
            // Returns the first match including both hashes, so "copy #mj:ab12# now" yields
            // "#mj:ab12#"; text with no match gives null.
            return CLIPBOARD_TOKEN_REGEX.find(rawText)?.value
        }

        // Maps a licence class or car type to the catalog's car type.
        fun normalizeCarType(driverOrCar: String): String {
            // Input is trimmed and lowercased first, so " B2 " becomes "b2" and maps to "truck";
            // any value not listed, including an empty one, maps to "small".
            return when (driverOrCar.trim().lowercase()) {
                "a", "b", "a1", "a2", "a3", "b1", "b2", "truck" -> "truck"
                "d", "e", "f", "moto" -> "moto"
                else -> "small"
            }
        }
    }
}

/** Parse API body that must be a JSON object; anything else throws. */
internal fun JsonElement.asObjectOrThrow(fallbackMsg: String): JsonObject =
    if (isJsonObject) asJsonObject else throw ApiException(200, fallbackMsg)

/** Read optional string field; missing or non-primitive → empty, no exception. */
internal fun JsonObject.str(key: String): String =
    (get(key) as? JsonPrimitive)?.asString.orEmpty()

/** Read optional int field; missing, non-primitive or unparsable → 0. */
internal fun JsonObject.int(key: String): Int {
    // A missing key, JSON null, array or object all give 0.
    val p = get(key) as? JsonPrimitive ?: return 0
    // A string such as "12" parses to 12, while "abc" throws inside runCatching and becomes 0.
    return runCatching { p.asInt }.getOrNull() ?: 0
}

/** Read optional boolean field; falls back to "1" / "true" text when not parsable. */
internal fun JsonObject.bool(key: String): Boolean {
    val p = get(key) as? JsonPrimitive ?: return false
    // Real JSON booleans are used directly; otherwise the text form is compared, so the number 1
    // or the string " TRUE " gives true, and 2 or "yes" gives false.
    return if (p.isBoolean) p.asBoolean else {
        val s = p.asString.trim().lowercase()
        s == "1" || s == "true"
    }
}
