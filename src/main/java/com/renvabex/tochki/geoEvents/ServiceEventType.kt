package com.renvabex.tochki.geoEvents

enum class ServiceEventType(val value: String) {
    SCHEDULE(value = "schedule"),
    CHECK(value = "check")
}
