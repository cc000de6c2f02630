package com.renvabex.tochki.entities.vendors.vendorActivity

import android.widget.LinearLayout
import android.widget.TextView

/**
 * Пара View, нужная для отображения.
 */
data class Views(val llList: LinearLayout?, val tvTitle: TextView?)
