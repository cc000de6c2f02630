/*
 * Marks an outcome as succeeded, failed, or still loading.
 */
package com.renvabex.tochki.data

enum class Status {
    SUCCESS,
    ERROR,
    LOADING
}
