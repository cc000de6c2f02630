/*
 * Covers vendors against StandInServer: the list and its search, card edits made online and
 * offline, coordinates by address, adding and deleting a photo, and refusing a nameless vendor.
 * Before each test the server is started again on the same port and the user signs in with the
 * tariff flags these tests need. openCard loads the vendors and opens VendorActivity; onServer
 * fetches the server's copy; a changed value of 0 is read as sent.
 */
package com.renvabex.tochki.entities.vendors

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputLayout
import com.renvabex.tochki.entities.vendors.photos.PhotoViewActivity
import com.renvabex.tochki.entities.vendors.photos.VendorPhoto
import com.renvabex.tochki.entities.vendors.photos.VendorPhotoDiffCallback
import com.renvabex.tochki.entities.vendors.photos.VendorPhotoFragment
import com.renvabex.tochki.entities.vendors.vendorActivity.VendorActivity
import com.renvabex.tochki.entities.vendors.vendorActivity.VendorInfoFragment
import com.renvabex.tochki.entities.vendors.vendorActivity.VendorViewModel
import com.renvabex.tochki.net.RestControl
import com.renvabex.tochki.util.geo.LatLon
import com.renvabex.tochki.util.toByteArray
import com.renvabex.tochki.util.UUIDx
import java.io.File
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowGeocoder
import com.renvabex.tochki.data.RDatabase
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.renvabex.tochki.R
import com.renvabex.tochki.entities.vendors.list.VendorsActivity
import com.renvabex.tochki.host.AppRunner
import com.renvabex.tochki.host.Host
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.settings.Tariff
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import stubs.server.StandInServer

/** Vendors against the stand-in server, signed in as the seed's user 101 of provider 1. */
@RunWith(AppRunner::class)
class VendorsTest {

    companion object {
        private lateinit var server: StandInServer

        @JvmStatic @BeforeClass
        fun startServer() { server = Host.startServer(); port = server.port }

        private var port = 0

        @JvmStatic @AfterClass
        fun stopServer() = server.shutdown()
    }

    @Before
    fun signIn() {
        // The list and the photo queue ask the server at most once a minute / 15 s of uptime; a phone is up for longer.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        // Each test starts from the seed, on the same port (Host.signIn would read the last test's code otherwise).
        server.shutdown()
        server = StandInServer().start(port)
        server.markPaid(1)
        server.setTariff(1, "tochki.tasks", true)
        server.setTariff(1, "tochki.vendors.editable", true)
        server.setTariff(1, "tochki.vendors.images", true)
        // Sign-in and Tariff.update() come only after the flags are set on the server.
        Host.signIn(server, "79001234567")
        Tariff.update()
    }

    @Test
    fun listShowsTheServersVendorsAndSearchNarrowsIt() {
        val activity = Robolectric.buildActivity(VendorsActivity::class.java, VendorsActivity.newIntent(org.robolectric.RuntimeEnvironment.getApplication(), 0L)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.vendors_list)
        // The seed holds three vendors, so the full list shows 3 rows once it is loaded.
        assertTrue(Host.runUntil { list.adapter!!.itemCount == 3 })

        val search = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.search).actionView as SearchView
        search.isIconified = false
        search.setQuery("pharm", false)
        // "pharm" leaves one row; the wait also needs that row's view holder, which the click
        // below uses.
        assertTrue(Host.runUntil { list.adapter!!.itemCount == 1 && list.findViewHolderForAdapterPosition(0) != null })

        // The picker answers a tap with 200 and the vendor's id.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The picker's result is code 200, with the vendor id passed back as bytes under
        // result_vendor_id_for_task and decoded with UUIDx.fromBytes.
        assertEquals(200, shadowOf(activity).resultCode)
        assertEquals(PHARMACY, UUIDx.fromBytes(shadowOf(activity).resultIntent.getByteArrayExtra("result_vendor_id_for_task")!!))
    }

    /**
     * Waits for Net.getVendors to answer before opening VendorActivity with the id passed as bytes
     * under VendorId, then lets the card finish loading with Host.runUntil(500).
     */
    private fun openCard(id: UUID): VendorActivity {
        var loaded = false
        Net.getVendors { _, _ -> loaded = true }
        assertTrue(Host.runUntil { loaded })
        val intent = Intent(RuntimeEnvironment.getApplication(), VendorActivity::class.java).putExtra("VendorId", id.toByteArray())
        return Robolectric.buildActivity(VendorActivity::class.java, intent).setup().get().also { Host.runUntil(500) }
    }

    /**
     * Gets the VendorViewModel the activity uses, through its own ViewModelProvider.
     */
    private fun VendorActivity.model() = ViewModelProvider(this)[VendorViewModel::class.java]
    private fun VendorActivity.infoFragment() = supportFragmentManager.fragments.first { it is VendorInfoFragment } as VendorInfoFragment
    private fun VendorActivity.text(id: Int, value: String) = findViewById<TextInputLayout>(id).editText!!.setText(value)

    /**
     * Fetches the server's detailed copy of the vendor and waits until the callback hands back a
     * non-null one.
     */
    private fun onServer(id: UUID): RestControl.VendorDetailed {
        var answer: RestControl.VendorDetailed? = null
        Net.getVendor(id) { v, _ -> answer = v }
        assertTrue(Host.runUntil { answer != null })
        return answer!!
    }

    @Test
    fun editedVendorIsSavedShownSentAndHeldByTheServer() {
        val activity = openCard(CORNER_SHOP)
        // The fab opens the form; the name field is then changed and saved.
        activity.findViewById<View>(R.id.fab).performClick()
        activity.text(R.id.tf_name, "Corner Shop 24/7")
        activity.findViewById<View>(R.id.btSave).performClick()

        // the card shows the saved name at once
        assertEquals("Corner Shop 24/7", activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).title)
        // Waits until the vendor's changed value is 0, which the test treats as sent, before
        // asking the server.
        assertTrue(Host.runUntil { Vendor.dbGetChanged(CORNER_SHOP) == 0 })
        val sent = onServer(CORNER_SHOP)
        assertEquals("Corner Shop 24/7", sent.name)
        // the radius, which the form doesn't touch, stays
        assertEquals(60.0, sent.areaRadius)
    }

    @Test
    fun anEditSavedWhileTheServerIsDownIsKeptAndReachesItLater() {
        // The server goes down after the edit and before Save, so the save happens locally while
        // the send fails.
        openCard(PHARMACY).run {
            findViewById<View>(R.id.fab).performClick()
            text(R.id.tf_name, "Health Pharmacy 24h")
            server.shutdown()
            findViewById<View>(R.id.btSave).performClick()
            // Gives the failed send time to run its course before the server returns.
            Host.runUntil(1_000)
        }
        server.start(port)
        // the card opened again loads the server's copy, which must not replace the edit
        openCard(PHARMACY)
        // The local row must still hold the edit after the card reloaded the server's older name.
        assertEquals("Health Pharmacy 24h", Vendor.dbGet(PHARMACY)!!.name)

        // This explicit send delivers the edit, and changed dropping to 0 marks it as accepted.
        Net.sendVendorsAndTasksToServer()
        assertTrue(Host.runUntil { Vendor.dbGetChanged(PHARMACY) == 0 })
        assertEquals("Health Pharmacy 24h", onServer(PHARMACY).name)
    }

    @Test
    fun coordinatesByAddressComeFromTheGeocodingSearch() {
        // Robolectric's Geocoder answers getFromLocationName(name, max) only after a minute's timeout: taken as absent here.
        ShadowGeocoder.setIsPresent(false)
        val activity = openCard(MARKET)
        activity.findViewById<View>(R.id.fab).performClick()
        activity.text(R.id.tf_address, "Red Square, Moscow")
        activity.findViewById<View>(R.id.tvEditCoordinates).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvMenuCoordinatesByAddress).performClick()

        // With the Geocoder taken as absent, the expected point can only reach the view model
        // through the geocoding search.
        assertTrue(Host.runUntil { activity.model().vendorLatLon == LatLon(55.7539, 37.6208) })
    }

    /**
     * True while any VendorsPhotos row still has a nonzero changed flag, that is, while a photo
     * change is still waiting for the server.
     */
    private fun pendingPhotos() = RDatabase.getInstance(RuntimeEnvironment.getApplication()).useIsExists("SELECT rowid FROM VendorsPhotos WHERE changed <> 0")

    @Test
    fun photoAddedIsUploadedAndPhotoDeletedIsDeletedOnTheServer() {
        val activity = openCard(CORNER_SHOP)
        // Seven bytes written to the cache dir give the photo a real file to upload.
        val file = File(activity.cacheDir, "shot.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 1, 2, 3)) }
        activity.infoFragment().onGetPhoto(file.path, true, null)

        // Waits up to 30 s for the upload to clear the photo's changed flag.
        assertTrue(Host.runUntil(30_000) { !pendingPhotos() })
        // the first photo is the vendor's default, on the server too
        Net.sendVendorsAndTasksToServer()
        assertTrue(Host.runUntil { Vendor.dbGetChanged(CORNER_SHOP) == 0 })
        val withPhoto = onServer(CORNER_SHOP)
        // With one image on the server, its id must equal the vendor's default image id.
        assertEquals(withPhoto.images!!.single().idB64, withPhoto.imageDefaultIdB64)

        // the viewer shows the photo again after the system recreates it (a turn, or a return to a killed process)
        activity.infoFragment().onPhotoClick(VendorPhoto.dbGetList(CORNER_SHOP, 5001).single())
        // Starts the viewer from the intent the click produced, then recreates it from saved
        // state.
        val viewer = Robolectric.buildActivity(PhotoViewActivity::class.java, shadowOf(activity).nextStartedActivity).setup().recreate().get()
        val page = viewer.supportFragmentManager.fragments.single { it is VendorPhotoFragment }
        // The single page must still read "1 / 1" after it is recreated.
        assertEquals("1 / 1", page.requireView().findViewById<TextView>(R.id.tvIndex).text)

        activity.infoFragment().onPhotoLongClick(VendorPhoto.dbGetList(CORNER_SHOP, 5001).single())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvMenuPhotoDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The confirm dialog deletes the photo locally first; only after that is the send started.
        assertTrue(Host.runUntil { VendorPhoto.dbGetList(CORNER_SHOP, 5001).isEmpty() })
        Net.sendVendorsAndTasksToServer()
        assertTrue(Host.runUntil(30_000) { !pendingPhotos() })
        // The server's image list may come back null or empty once the photo is gone, and both
        // count as deleted.
        assertTrue(onServer(CORNER_SHOP).images.isNullOrEmpty())
    }

    @Test
    fun aPhotoThatBecameMainOrGotItsFileIsShownAnew() {
        val photo = VendorPhoto(CORNER_SHOP, CORNER_SHOP, "", 1L, false)
        // One-item lists, so areContentsTheSame(0, 0) compares the photo with its copy; becoming
        // main and getting a file must each count as changed content.
        assertFalse(VendorPhotoDiffCallback(listOf(photo), listOf(photo.copy(isMain = true))).areContentsTheSame(0, 0))
        assertFalse(VendorPhotoDiffCallback(listOf(photo), listOf(photo.copy(fileName = "a.jpg"))).areContentsTheSame(0, 0))
    }

    @Test
    fun newVendorWithoutNameIsRefused() {
        val activity = openCard(UUID(0, 0))
        val before = Vendor.dbGetList().size
        activity.text(R.id.tf_address, "1 Red Square")
        activity.findViewById<View>(R.id.btSave).performClick()
        // The save is given time to run, so that a stored vendor would show up in the count.
        Host.runUntil(500)

        assertEquals(before, Vendor.dbGetList().size)
        // A refused save leaves the card in edit mode, and the vendor count is unchanged.
        assertTrue(activity.model().isEditMode())
    }
}

private val CORNER_SHOP = UUID.fromString("a0000000-0000-4000-8000-000000000001")
/**
 * PHARMACY is the one seeded vendor the "pharm" search leaves, as the list test expects.
 */
private val PHARMACY = UUID.fromString("a0000000-0000-4000-8000-000000000002")
private val MARKET = UUID.fromString("a0000000-0000-4000-8000-000000000003")
