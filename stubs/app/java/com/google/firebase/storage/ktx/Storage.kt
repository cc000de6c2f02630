/*
 * Stand-in for Firebase Storage KTX (com.google.firebase:firebase-storage-ktx), which no Maven registry
 * serves. Written for this project from its caller, util/log/LogSender.kt (Firebase.storage); see
 * ../FirebaseStorage.java.
 */
package com.google.firebase.storage.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage

val Firebase.storage: FirebaseStorage
    get() = FirebaseStorage.getInstance()
