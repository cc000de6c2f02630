/*
 * Holds the main screen's observable state: a fixed text and a push-notification flag, each backed
 * by a private mutable LiveData and exposed read-only.
 */
package com.renvabex.tochki.app.ui.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class VMMain : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is home Fragment!"
    }

    val text: LiveData<String> = _text


    /**
     * Starts as false, so observers get a value even before the setter is first called.
     */
    private val _havePushNotifications = MutableLiveData<Boolean>().apply {
        value = false
    }

    fun setHavePushNotifications(havePushNotifications: Boolean){
        // Assigns value directly, so this must be called on the main thread.
        _havePushNotifications.value = havePushNotifications
    }

    val havePushNotifications: LiveData<Boolean>
        get() = _havePushNotifications

}
