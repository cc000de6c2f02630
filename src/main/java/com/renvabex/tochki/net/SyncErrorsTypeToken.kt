/*
 * Gson type token for parsing a List of RestControl.SyncError.
 */
package com.renvabex.tochki.net

import com.google.gson.reflect.TypeToken

class SyncErrorsTypeToken : TypeToken<List<RestControl.SyncError>>()
