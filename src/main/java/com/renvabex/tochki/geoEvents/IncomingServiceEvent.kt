package com.renvabex.tochki.geoEvents

data class IncomingServiceEvent(
    val objectType: String,
    val eventValue: String,
    val packageName: String,
    val receiver: String,
    val action: String
)
