/*
 * Maps each sign-in method to the group string stored in a session.
 */
package cn.elrozo.student.data.session

enum class AuthGroup(val wireValue: String) {
    Phone("phone-stu"),
    Password("u-stu"),
}
