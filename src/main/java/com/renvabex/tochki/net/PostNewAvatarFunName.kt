/*
 * A lambda that returns the same fixed call name every time.
 */
package com.renvabex.tochki.net

internal val PostNewAvatarFunName = { "postNewAvatar" }
