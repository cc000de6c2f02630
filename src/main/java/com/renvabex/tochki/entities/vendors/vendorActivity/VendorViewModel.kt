/*
 * Holds the state of one vendor's screen: the vendor record, its classifications, an error text,
 * the user's location and a single integer LiveData signal that tells the observing form what to
 * redraw. Loading goes through requestVendor, which reads the vendor from the database, or creates
 * a new one for an empty id, and resets the accumulated change bits. Edits to coordinates and
 * contacts replace the in-memory vendor with a copy built from the form's current main info.
 * Saving writes the copy to the database, returns to watch mode, reloads it and sends vendors to
 * the server, after which a server fetch may re-read the record.
 */
package com.renvabex.tochki.entities.vendors.vendorActivity

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.entities.vendors.classifiers.ClassificationType
import com.renvabex.tochki.entities.vendors.classifiers.ClassificationValue
import com.renvabex.tochki.geoEvents.EventHandler
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.util.colorFromAttr
import com.renvabex.tochki.util.colored
import com.renvabex.tochki.util.forefinger
import com.renvabex.tochki.util.warn
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.isNotEmpty
import com.renvabex.tochki.util.toastErrDebug
import com.renvabex.tochki.util.toastOkDebug
import com.renvabex.tochki.util.geo.RGeocoder
import com.renvabex.tochki.util.geo.LatLon
import com.renvabex.tochki.util.geo.isNullOrEmpty
import com.renvabex.tochki.util.log.Logs
import java.util.UUID

class VendorViewModel: ViewModel() {
    companion object {
        private const val LOG_TAG = "VendorViewModel"
        /**
         * Codes 1 to 6 are the values written into the signal; 0 is only the starting value, and
         * newSignal() with no argument re-sends whatever code is current.
         */
        private const val EDIT_MODE_ON = 1
        private const val EDIT_MODE_OFF = 2
        private const val UPDATE_COORDINATES_OK = 3
        private const val UPDATE_COORDINATES_OK_AND_SHOW_MAP = 4
        private const val UPDATE_COORDINATES_ERROR = 5
        private const val UPDATE_DISTANCE = 6
    }

    private var _vendor: Vendor
    val vendor: Vendor get() = _vendor
    private var _classificationsList: List<ClassificationValue>? = null
    val classificationsList: List<ClassificationValue>? get() = _classificationsList
    private var _errorString: SpannableString? = null
    /**
     * Starts at 0, which matches none of the codes, so isNeedToUpdateAllForm is true and every
     * other isNeedTo check is false until a code is sent.
     */
    private val mSignal: MutableLiveData<Int> = MutableLiveData<Int>().apply { value = 0 }
    val signal: LiveData<Int> get() = mSignal
    /**
     * Change bits gathered since the last load: coordinate changes set 8 and contact changes made
     * in edit mode set 4; requestVendor clears them and saveVendor merges them into the saved
     * flags.
     */
    private var changedFlags = 0

    private var mUserLatLon: LatLon? = null
    val userLatLon: LatLon? get() = mUserLatLon
    /**
     * Built from the current vendor on every read, so it follows each replacement of _vendor.
     */
    val vendorLatLon: LatLon get() = LatLon(vendor.lat, vendor.lon)

    init { _vendor = Vendor.new() }

    private var handlerGetContext: (() -> Context?)? = null
    fun setHandlerGetContext(handler: () -> Context?) {
        handlerGetContext = handler
    }
    /**
     * Uses the installed provider when it returns a context, otherwise falls back to
     * MainApplication.context.
     */
    private fun context() = this.handlerGetContext?.let { it() } ?: MainApplication.context

    /**
     * Stays null until the first mode switch; isEditMode() treats null as watch mode.
     */
    private var isEditMode: Boolean? = null
    fun isEditMode() = isEditMode == true
    /**
     * True for every code except the three coordinate results, so 0, the two mode codes and
     * UPDATE_DISTANCE all ask for a full redraw; after switchToEditMode the signal is 1, giving
     * true.
     */
    fun isNeedToUpdateAllForm(): Boolean {
        val flags = signal.value
        return flags != UPDATE_COORDINATES_OK && flags != UPDATE_COORDINATES_OK_AND_SHOW_MAP && flags != UPDATE_COORDINATES_ERROR
    }
    fun isNeedToUpdateCoordinates() = signal.value == UPDATE_COORDINATES_OK || signal.value == UPDATE_COORDINATES_OK_AND_SHOW_MAP
    fun isNeedToShowPopupMap() = signal.value == UPDATE_COORDINATES_OK_AND_SHOW_MAP
    fun isNeedToUpdateCoordinatesOnError() = signal.value == UPDATE_COORDINATES_ERROR
    /**
     * Returns null when the list is missing or holds no entry of that type; with several matches,
     * the first one wins.
     */
    fun classifierGetValueId(type: ClassificationType): UUID? {
        return classificationsList?.firstOrNull(){it.type == type}?.valueId
    }
    fun errorString() = _errorString

    private fun newSignal(newSignal: Int? = null) {
        Log.d("Live", "=> notifyForm: newCode = $newSignal, current: ${signal.value}")
        val flags = newSignal ?: signal.value
        // Only codes 1 and 2 change the mode; any other code, or null, leaves it as it was.
        isEditMode = if (newSignal == EDIT_MODE_ON) true else if (newSignal == EDIT_MODE_OFF) false else isEditMode
        if (flags != null) {
            // LiveData allows setting the value only on the main thread, so other threads post it;
            // a posted value lands later, so signal.value read right afterwards may still hold the
            // old code.
            if (Looper.myLooper() == Looper.getMainLooper()) mSignal.value = flags
            else mSignal.postValue(flags)
        }
        Log.d("Live", "<= notifyForm: final, new notifyFlags: ${signal}")
    }

    /**
     * Change bits are cleared before the lookup, so if the id is not found the method logs and
     * returns with the old vendor and classifications kept but the bits already lost.
     */
    private fun requestVendor(id: UUID, notifyForm: Boolean = true) {
        changedFlags = 0
        val vendor: Vendor =
            if (id.isEmpty()) Vendor.new()
            else {
                Vendor.dbGet(id) ?:
                return Logs.e(LOG_TAG, "Not found vendor! id = $id")
            }
        _classificationsList = vendor.getClassificationsList()
        _vendor = vendor

        if (notifyForm) newSignal()
    }
    /**
     * Loads silently, without signaling the form, then starts the server fetch.
     */
    fun requestVendorAndUpdateFromServer(id: UUID) {
        requestVendor(id, false)
        updateVendorFromServer()
    }
    fun switchToEditMode() {
        newSignal(EDIT_MODE_ON)
    }
    /**
     * With cancelEdit the vendor is re-read from the database by its current id, dropping
     * in-memory edits and change bits; an unsaved vendor with an empty id comes back as a blank
     * new one.
     */
    fun switchToWatchMode(cancelEdit: Boolean = false) {
        if (cancelEdit) requestVendor(vendor.id, false)
        newSignal(EDIT_MODE_OFF)
    }

    /**
     * On GPS failure a warning toast is shown and the coordinates are cleared with the error text;
     * on success the map popup is requested as well.
     */
    fun setCoordinatesFromCurrentLocation(handlerGetMainInfo: () -> Vendor.MainInfo?) {
        EventHandler.waitForGPSCoordinates { track, error ->
            if (track == null) {
                val warn = context().getString(R.string.warn_cant_get_coordinates_of_location)
                MainApplication.oneToast(warn.warn, true)
                clearCoordinatesOnError(SpannableString(error), handlerGetMainInfo)
                return@waitForGPSCoordinates
            } else {
                setCoordinates(LatLon(track.lat, track.lon), handlerGetMainInfo, true)
            }
        }
    }
    fun setCoordinates(address: String, handlerGetMainInfo: () -> Vendor.MainInfo?) {
        RGeocoder.getLatLonFromAddress(context(), address) {latLon, error ->
            if (latLon == null || latLon.isEmpty()) {
                val warn1 = context().getString(R.string.warn_cant_get_coordinates_by_address)
                MainApplication.oneToast(warn1.warn, true)
                // A hostname error adds a second line asking to check the internet connection.
                val warn2 = if (error?.contains("hostname", true) == true)
                    "\n" + context().getString(R.string.msg_check_internet_connection).forefinger
                    else ""
                // With a non-null error, the error text is appended on its own line and passed
                // through colored with the theme's textColorSecondary attribute.
                clearCoordinatesOnError(
                    if (error == null)
                        SpannableString((warn1 + warn2).warn)
                    else
                        (warn1 + warn2 + "\n$error").warn.colored(-(error.length),
                            context().colorFromAttr(R.attr.textColorSecondary)
                        ),
                    handlerGetMainInfo)
                return@getLatLonFromAddress
            } else {
                setCoordinates(latLon, handlerGetMainInfo, true)
            }
        }
    }
    fun setCoordinates(latLon: LatLon, handlerGetMainInfo: () -> Vendor.MainInfo?, thenPopupMap: Boolean) {
        // Other field values are taken from the form, so unsaved field edits survive; if the form
        // gives no main info, nothing changes and no signal is sent.
        val mainInfo = handlerGetMainInfo() ?: return Logs.e(LOG_TAG, "setCoordinates: mainInfo is null!")
        _vendor = copyVendor(mainInfo, null, null, latLon)
        // Bit 8 marks coordinates as changed; for example, bits 4 become 12.
        changedFlags = changedFlags or 8
        newSignal(if (thenPopupMap) UPDATE_COORDINATES_OK_AND_SHOW_MAP else UPDATE_COORDINATES_OK)
    }
    private fun clearCoordinatesOnError(errorString: SpannableString, handlerGetMainInfo: () -> Vendor.MainInfo?) {
        val mainInfo = handlerGetMainInfo() ?: return Logs.e(LOG_TAG, "clearCoordinatesOnError: mainInfo is null!")
        _errorString = errorString
        // Coordinates become LatLon.empty, and the error stays readable through errorString().
        _vendor = copyVendor(mainInfo, null, null, LatLon.empty)
        changedFlags = changedFlags or 8
        newSignal(UPDATE_COORDINATES_ERROR)
    }

    private fun updateVendorFromServer() {
        // A vendor with an empty id is never fetched, so new unsaved vendors stay local.
        if (vendor.id.isNotEmpty) {
            Net.getVendor(vendor.id) {answer, error ->
                if (error != null) return@getVendor
                if (answer == null) return@getVendor
                // The answer is only checked for null. On the main thread, and only outside edit
                // mode, the vendor is read again from the database, and the form is not notified.
                Handler(Looper.getMainLooper()).post {
                    if (!isEditMode()) requestVendor(vendor.id, false)
                }
            }
        }
    }
    fun saveVendor(mainInfo: Vendor.MainInfo) {
        // Bit 1 marks a new vendor; for example, a new vendor whose coordinates were set has bits
        // 8, so the saved flags are mainInfo.changedFlag(vendor) or 9.
        val isNewFlag = if (vendor.id.isEmpty()) 1 else 0
        val changeFlags: Int = mainInfo.changedFlag(vendor) or changedFlags or isNewFlag
        val id =
            if (vendor.id.isEmpty()) UUID.randomUUID().also { Logs.i(LOG_TAG, "Saving vendor new (newId = $it, newChangeFlags = $changeFlags, changedFlags = $changedFlags): $mainInfo") }
            else vendor.id.also { Logs.i(LOG_TAG, "Saving vendor existing (id = $it, newChangeFlags = $changeFlags, changedFlags = $changedFlags): $mainInfo") }

        // No contacts or coordinates are passed, so those already held in memory are saved with
        // the form fields.
        val vendorToDb = copyVendor(mainInfo, id)
        vendorToDb.dbSave(changeFlags, "saveVendor")
        // Edit mode is turned off before the reload, which then redraws the form with the saved
        // vendor.
        switchToWatchMode(false)
        requestAfterSaveToDB(vendorToDb.id)
    }
    /**
     * Form fields always come from mainInfo; id, contacts and coordinates are replaced only by
     * non-null arguments and otherwise copied from the current vendor.
     */
    private fun copyVendor( mainInfo: Vendor.MainInfo,  newId: UUID? = null,
                            newContacts: String? = null, newLatLon: LatLon? = null): Vendor {
        return vendor.copy(
            id = newId ?: vendor.id,
            name = mainInfo.name,
            address = mainInfo.address,
            lat = newLatLon?.lat ?: vendor.lat,
            lon = newLatLon?.lon ?: vendor.lon,
            phone = mainInfo.phone,
            comments = mainInfo.comments,
            contacts = newContacts ?: vendor.contacts,
            enCategory = mainInfo.enCategory,
            enFormat = mainInfo.enFormat,
            enState = mainInfo.enState
        )
    }
    private fun requestAfterSaveToDB(id: UUID) {
        Logs.i(LOG_TAG, "requestAfterSaveToDB: id = $id")
        // This reload does signal the form, then the server send callback starts a fresh fetch.
        requestVendor(id)
        Vendor.sendVendorsToServer {
            updateVendorFromServer()
        }
    }

    /** Это для контактов **/
    private fun getContacts(): Array<Vendor.Contact> {
        val gson = Gson()
        // Blank, null or the literal text "null" are read as an empty JSON array, so parsing
        // yields no contacts.
        val contacts = if (vendor.contacts.isNullOrBlank() || vendor.contacts == "null") "[]" else vendor.contacts
        return gson.fromJson(contacts, object: TypeToken<Array<Vendor.Contact>>(){}.type) as Array<Vendor.Contact>
    }
    fun deleteContact(mainInfo: Vendor.MainInfo, index: Int) {
        val gson = Gson()
        val contacts = getContacts().toMutableList()
        // The index must lie within the current contact list, or removeAt throws.
        contacts.removeAt(index)
        val jsonString: String = gson.toJson(contacts.toTypedArray())
        saveContacts(mainInfo, jsonString)
    }
    fun addOrEditContact(mainInfo: Vendor.MainInfo, contact: Vendor.Contact, index: Int?) {
        val old = getContacts()
        // A null index appends the contact; otherwise the parsed array is overwritten at that
        // position, which must exist.
        val newContacts = if (index == null) {
            val gson = Gson()
            gson.toJson(mutableListOf(*old, contact))
        } else {
            old[index] = contact
            Gson().toJson(old)
        }
        saveContacts(mainInfo, newContacts)
    }

    private fun saveContacts(mainInfo: Vendor.MainInfo, contacts: String) {
        val vendor = copyVendor( mainInfo, null, contacts)
        // Outside edit mode the contacts are saved at once with change bit 4 and reloaded; in edit
        // mode they stay in memory with merged bits until saveVendor.
        if (!isEditMode()) {
            vendor.dbSave(4, "saveContacts")
            requestAfterSaveToDB(vendor.id)
        } else {
            changedFlags = mainInfo.changedFlag(this.vendor) or changedFlags or 4
            _vendor = vendor
            // Re-sends the current code so the form redraws with the new contacts.
            newSignal()
        }
    }

    fun isNeedToUpdateDistance() = signal.value == UPDATE_DISTANCE
    fun requestDistance(updateOnlyUserLocation: Boolean = false) {
        Log.i(LOG_TAG, "requestDistance(updateOnlyUserLocation=$updateOnlyUserLocation)")
        // When the vendor has no coordinates, the form is told at once, before the GPS wait ends.
        if (!updateOnlyUserLocation && vendorLatLon.isNullOrEmpty())
            newSignal(UPDATE_DISTANCE)
        getUserLatLon {
            // Set even when GPS fails, so a failed request replaces the user location with null.
            mUserLatLon = it
            newSignal(UPDATE_DISTANCE)
        }
    }
    private fun getUserLatLon(handler: (LatLon?) -> Unit) {
        // A debug toast reports the outcome, then the handler receives the location or null.
        EventHandler.waitForGPSCoordinates { track, error: String? ->
            if (track != null)
                toastOkDebug(LOG_TAG, "Coordinates received: [${track.lat}, ${track.lon}]").also {
                    handler(LatLon(track.lat, track.lon)) }
            else
                toastErrDebug(LOG_TAG, "Coordinates not received! Error: $error").also {
                    handler(null) }
        }
    }
}
