/*
 * Wraps a result with a status so that callers can tell success, error and loading apart while
 * still carrying data.
 */
package com.renvabex.tochki.data

data class Resource<T>(val status: Status, val data: T?, val message: String?) {
    companion object {
        /**
         * success and loading always leave message null.
         */
        fun <T> success(data: T?): Resource<T> {
            return Resource(Status.SUCCESS, data, null)
        }

        /**
         * Only error sets a message, and data may still accompany it.
         */
        fun <T> error(msg: String, data: T?): Resource<T> {
            return Resource(Status.ERROR, data, msg)
        }

        fun <T> loading(data: T): Resource<T> {
            return Resource(Status.LOADING, data, null)
        }
    }
}
