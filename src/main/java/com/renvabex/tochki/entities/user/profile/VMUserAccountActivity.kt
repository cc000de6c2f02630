/*
 * Keeps the user account as LiveData, starting from UserAccount.dbGetCurrent(true), or a new
 * UserAccount when that returns null.
 */
package com.renvabex.tochki.entities.user.profile

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class VMUserAccountActivity(
) : ViewModel() {
    val account : MutableLiveData<UserAccount> = MutableLiveData(UserAccount.dbGetCurrent(true) ?: UserAccount())
}
