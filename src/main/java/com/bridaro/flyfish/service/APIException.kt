/*
 * Runtime exception that carries an HTTP status and an optional error code; httpCode is 0 and
 * errorCode is null unless a constructor supplies them.
 */
package com.bridaro.flyfish.service

class APIException : RuntimeException {
    val httpCode: Int
    val errorCode: Int?

    constructor(msg: String?) : super(msg) {
        this.httpCode = 0
        this.errorCode = null
    }

    constructor(httpCode: Int, msg: String?) : super(msg) {
        this.httpCode = httpCode
        this.errorCode = null
    }

    /**
     * Only this constructor sets errorCode and keeps the cause.
     */
    constructor(httpCode: Int, errorCode: Int?, msg: String?, exception: Throwable?) : super(
        msg,
        exception
    ) {
        this.httpCode = httpCode
        this.errorCode = errorCode
    }
}
