/*
 * Reads and edits fields inside the session's user JSON. Readers parse userJson on each call and
 * return null on any parse or type failure, while the writers throw on bad input and return a
 * copied session carrying the new fields.
 */
@file:JvmName("AuthSessionKt")

package cn.elrozo.student.data.session

import com.google.gson.JsonParser

fun AuthSession.memberId(): String? = runCatching {
    val user = JsonParser.parseString(userJson).asJsonObject

    // The first non-blank value among these keys wins, so a blank "id" falls through to
    // "member_id".
    sequenceOf("id", "member_id", "memberId")
        .mapNotNull { key ->
            user.get(key)?.takeIf { !it.isJsonNull }?.asString
        }
        .firstOrNull { it.isNotBlank() }
}.getOrNull()

fun AuthSession.phone(): String? = runCatching {
    val user = JsonParser.parseString(userJson).asJsonObject
    // Values are trimmed before the blank check here, unlike in memberId.
    sequenceOf("phone", "mobile", "tel")
        .mapNotNull { key -> user.get(key)?.takeIf { !it.isJsonNull }?.asString?.trim() }
        .firstOrNull { it.isNotBlank() }
}.getOrNull()

fun AuthSession.boundSchoolId(): String? = userValue("school_id")

fun AuthSession.boundSchoolName(): String? = userValue("school_name")

/**
 * Throws IllegalArgumentException on blank input, and overwrites any school fields already
 * present.
 */
fun AuthSession.withBoundSchool(schoolId: String, schoolName: String): AuthSession {
    require(schoolId.isNotBlank()) { "school id must not be blank" }
    require(schoolName.isNotBlank()) { "school name must not be blank" }
    return withUserValues(
        values = mapOf(
            "school_id" to schoolId,
            "school_name" to schoolName,
        ),
    )
}

fun AuthSession.withUserValues(values: Map<String, String>): AuthSession {
    require(values.isNotEmpty()) { "user values must not be empty" }
    // Malformed or non-object userJson throws here instead of yielding null.
    val user = JsonParser.parseString(userJson).asJsonObject
    values.forEach { (key, value) ->
        require(key.isNotBlank()) { "user value key must not be blank" }
        user.addProperty(key, value)
    }
    return copy(userJson = user.toString())
}

/**
 * Blank and JSON-null values both read as null.
 */
private fun AuthSession.userValue(key: String): String? = runCatching {
    JsonParser.parseString(userJson)
        .asJsonObject
        .get(key)
        ?.takeIf { !it.isJsonNull }
        ?.asString
        ?.takeIf { it.isNotBlank() }
}.getOrNull()
