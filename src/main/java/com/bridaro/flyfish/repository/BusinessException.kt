/*
 * Unchecked exception the repository throws to callers, optionally carrying an HTTP status and a
 * server error code. httpCode stays 0 and errorCode stays null unless the exception is built from
 * an APIException or given them explicitly; the Throwable constructor keeps the original as its
 * cause.
 */
package com.bridaro.flyfish.repository

import com.bridaro.flyfish.service.APIException

class BusinessException : RuntimeException {
    var httpCode = 0
        private set
    var errorCode: Int? = null
        private set

    constructor(msg: String?) : super(msg) {}
    constructor(exception: APIException) : super(exception.message, exception.cause) {
        httpCode = exception.httpCode
        errorCode = exception.errorCode
    }

    constructor(httpCode: Int, errorCode: Int?, msg: String?) : super(msg) {
        this.httpCode = httpCode
        this.errorCode = errorCode
    }

    constructor(exception: Throwable) : super(exception.message, exception) {}
}
