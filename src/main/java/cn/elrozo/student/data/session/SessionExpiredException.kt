/*
 * Reports an expired login as an IOException, so callers that handle I/O failures also handle
 * expiry.
 */
package cn.elrozo.student.data.session

import java.io.IOException

class SessionExpiredException : IOException("登录已过期，请重新登录")
