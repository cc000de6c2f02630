/*
 * Builds the app's feature flags from the tariff and permissions JSON in the Providers table, or
 * from local task settings when Settings.Tasks.ignoreTariff is true. These flags cover task use,
 * photo rules, vendor coordinate and creation rights, and tracking. The result is cached in a
 * Visor-backed property: `current` loads it lazily and, on that load, brings Settings.Tasks.use in
 * line with the tariff, while `update` reloads it without touching settings. When nothing can be
 * read or parsed, callers get a TariffProps built from its defaults. The same table also supplies
 * the default vendor radius.
 */
package com.renvabex.tochki.settings

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.util.Visor
import com.renvabex.tochki.util.log.Logs

object Tariff {

    private const val LOG_TAG = "Tariff"

    /**
     * The first three defaults come from local settings only when ignoreTariff is set; otherwise
     * those helpers return null and the field falls back to false.
     */
    data class TariffProps(
        val useTasks: Boolean = useTasksDefault() ?: false,
        val useTasksEventsPhoto: Boolean = useTasksEventsPhotoDefault() ?: false,
        val useVendorsPhoto: Boolean = useTasksVendorsPhotoDefault() ?: false,

        val useTracking: Boolean = true,
        val useSensus: Boolean = false,
        val canChangeVendorCoordinates: Boolean = true,
        val canInitVendorCoordinates: Boolean = false,
        val canCreateVendors: Boolean = true,
        val newPhotosOnlyFromCamera: Boolean = true
    ) {
        /**
         * Needs both flags, so a default-constructed instance, where useSensus is false, never
         * allows adding photos.
         */
        val canAddPhotos get() = useSensus && useVendorsPhoto
    }

    /**
     * Null means not loaded; currentCached reads and writes through this visor by delegation.
     */
    var visor = Visor<TariffProps?>(null)
    private var currentCached by visor

    val current: TariffProps get() {
        // If the database yields no tariff the cache stays null, so every later read queries the
        // database again and returns defaults.
        if (null == currentCached) {
            val new = dbGetTariff()
            // The task setting is rewritten only when the tariff disagrees with it, and only on a
            // cache miss.
            if (new != null && new.useTasks != Settings.Tasks.isUse()) {
                Settings.Tasks.use(new.useTasks)
            }
            // Data-class equality skips the write through the visor when the reloaded props are
            // equal.
            if (new != currentCached) {
                currentCached = new
            }
        }
        return currentCached ?: TariffProps()
    }

    fun update() {
        val new = dbGetTariff()
        if (new != currentCached) {
            currentCached = new
        }
    }

    /**
     * Null signals that the tariff, not local settings, decides task use.
     */
    private fun useTasksDefault(): Boolean? = if (Settings.Tasks.ignoreTariff.isTrue()) {
        Settings.Tasks.isUse()
    } else null

    private fun useTasksEventsPhotoDefault(): Boolean? {
        val b = useTasksDefault()
        return when(b) {
            null -> null
            true -> Settings.Tasks.Photos.useInEvents.isTrue()
            else -> false
        }
    }

    private fun useTasksVendorsPhotoDefault(): Boolean? {
        val b = useTasksDefault()
        return when(b) {
            null -> null
            true -> true
            else -> false
        }
    }

    /**
     * Unlike the other helpers, the null case still reads the camera-only setting instead of
     * returning null.
     */
    private fun newPhotosOnlyFromCameraDef(): Boolean? {
        val b = useTasksDefault()
        return when(b) {
            null -> Settings.Tasks.Photos.newPhotosOnlyFromCamera.isTrue()
            true -> Settings.Tasks.Photos.newPhotosOnlyFromCamera.isTrue()
            else -> false
        }
    }

    /**
     * With tasks off, changing coordinates and creating vendors both default to allowed.
     */
    private fun useCanChangeVendorCoordinatesDef(): Boolean? {
        val b = useTasksDefault()
        return when(b) {
            null -> null
            true -> Settings.Tasks.Vendors.canChangeCoordinates.isTrue()
            else -> true
        }
    }

    private fun useCanInitVendorCoordinatesDef(): Boolean? {
        val b = useTasksDefault()
        return when(b) {
            null -> null
            true -> Settings.Tasks.Vendors.canInitCoordinates.isTrue()
            else -> false
        }
    }

    private fun useCanCreateVendorsDef(): Boolean? {
        val b = useTasksDefault()
        return when(b) {
            null -> null
            true -> Settings.Tasks.Vendors.canCreateVendors.isTrue()
            else -> true
        }
    }

    private fun dbGetDefaultVendorRadius(): Double? {
        // A null or blank options value becomes "" and yields null below.
        var options = RDatabase.getInstance(MainApplication.context).useSelect("SELECT options FROM Providers") {
            it.getString(0)?.run { ifBlank { "" } } ?: ""
        } ?: return null
        if (options.isBlank()) return null
        val el: JsonObject = Gson().fromJson(options, JsonElement::class.java).asJsonObject
        val radius: JsonElement = el.get("default_vendor_radius") ?: return null
        // For default_vendor_radius {"value":"75"} this returns 75.0; a missing key gives null (so
        // 50.0 or 0.0 from the wrappers), while an unparsable value gives 0.0 even from the Or50
        // variant.
        return try { radius.asJsonObject.get("value").asString.toDouble() } catch (e: Exception) { 0.0 }
    }

    fun dbGetDefaultVendorRadiusOr50() = dbGetDefaultVendorRadius() ?: 50.0

    fun dbGetDefaultVendorRadiusOrZero() = dbGetDefaultVendorRadius() ?: 0.0

    /**
     * @return TariffProps или null
     */
    private fun dbGetTariff(): TariffProps? {
        val pair = RDatabase.getInstance(MainApplication.context).useSelect("SELECT tariff, permissions FROM Providers") {
            (it.getString(0)?.run { ifBlank { "" } } ?: "") to (it.getString(1)?.run { ifBlank { "" } } ?: "")
        } ?: return null

        val (tariff, permissions) = pair
        if (Settings.Tasks.ignoreTariff.isTrue()) {
            val use = useTasksDefault() ?: false
            // Elvis binds tighter than &&, so each line is use && (default ?: false); with tasks
            // off, every flag here and useSensus is false.
            val useEventsPhotos = use && useTasksEventsPhotoDefault() ?: false
            val useVendorsPhotos = use && useTasksVendorsPhotoDefault() ?: false
            val canChangeVendorCoordinates = use && useCanChangeVendorCoordinatesDef() ?: false
            val canInitVendorCoordinates = use && useCanInitVendorCoordinatesDef() ?: false
            val canCreateVendors = use && useCanCreateVendorsDef() ?: false
            val newPhotosOnlyFromCamera = use && newPhotosOnlyFromCameraDef() ?: false
            return TariffProps(
                useTasks = use,
                useTasksEventsPhoto = useEventsPhotos,
                useVendorsPhoto = useVendorsPhotos,
                useTracking = true,
                useSensus = use,
                canChangeVendorCoordinates,
                canInitVendorCoordinates,
                canCreateVendors,
                newPhotosOnlyFromCamera
            )
        } else if (tariff.isNotEmpty() && tariff.lowercase() != "null") {
            try {
                // A permissions parse failure is logged and leaves permsObj null, so all three
                // permission flags below default to true.
                val permsObj =
                    if (permissions.isNotBlank()) try { Gson().fromJson(permissions, JsonElement::class.java).asJsonObject } catch (e: Exception) { null.also {
                        Logs.e(
                            LOG_TAG,
                            "dbGetTariff(): Error of json-parsing permissions: '$permissions'. Exception: $e"
                        )
                    } }
                    else null
                try {
                    val defObj = Gson().fromJson(tariff, JsonElement::class.java).asJsonObject
                    // This branch runs only when ignoreTariff is false, so useTasksDefault is null
                    // and use comes from "tochki.tasks"; likewise evpho, vepho and the camera
                    // fallback all equal use.
                    val use = useTasksDefault() ?: defObj.get("tochki.tasks")?.asBoolean ?: false
                    val evpho = use && useTasksEventsPhotoDefault() ?: true
                    val vepho = use && useTasksVendorsPhotoDefault() ?: true
                    val newPhotosOnlyFromCamera = use && newPhotosOnlyFromCameraDef() ?: true
                    // Arguments are positional: "tochki.tasks.files" fills useTasksEventsPhoto,
                    // "tochki.vendors.images" fills useVendorsPhoto, and "tochki.vendors.editable"
                    // fills useSensus. For example, a tariff of {"tochki.tasks":true} with no
                    // permissions gives every flag true.
                    return TariffProps(
                        use,
                        defObj.get("tochki.tasks.files")?.asBoolean ?: vepho,
                        defObj.get("tochki.vendors.images")?.asBoolean ?: evpho,
                        defObj.get("tochki.tracks")?.asBoolean ?: true,
                        defObj.get("tochki.vendors.editable")?.asBoolean ?: use,
                        permsObj?.get("vendors.lonlat")?.asBoolean ?: true,
                        permsObj?.get("vendors.initlonlat")?.asBoolean ?: true,
                        permsObj?.get("vendors.create")?.asBoolean ?: true,
                        defObj.get("tochki.photos.only_camera")?.asBoolean ?: newPhotosOnlyFromCamera
                    )
                } catch (e: Exception) {
                    // Logged failures fall through to the final null return.
                    Logs.e(LOG_TAG, "dbGetTariff(): Error of json-parsing tariff: '$tariff'. Exception: $e")
                }
            } catch (e: Exception) {
                Logs.e(LOG_TAG, "dbGetTariff(): Error of json-parsing tariff: '$tariff'. Exception: $e")
            }
        }

        // Also reached when the tariff is blank or the literal string "null".
        return null
    }
}
