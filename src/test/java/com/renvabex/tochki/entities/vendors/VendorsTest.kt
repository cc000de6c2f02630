package com.renvabex.tochki.entities.vendors

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputLayout
import com.renvabex.tochki.entities.vendors.photos.VendorPhoto
import com.renvabex.tochki.entities.vendors.vendorActivity.VendorActivity
import com.renvabex.tochki.entities.vendors.vendorActivity.VendorInfoFragment
import com.renvabex.tochki.entities.vendors.vendorActivity.VendorViewModel
import com.renvabex.tochki.net.RestControl
import com.renvabex.tochki.util.geo.LatLon
import com.renvabex.tochki.util.toByteArray
import java.io.File
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowGeocoder
import com.renvabex.tochki.data.RDatabase
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.renvabex.tochki.R
import com.renvabex.tochki.entities.user.profile.UserAccount
import com.renvabex.tochki.entities.vendors.list.VendorsActivity
import com.renvabex.tochki.host.AppRunner
import com.renvabex.tochki.host.Host
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.settings.Tariff
import java.net.HttpURLConnection
import java.net.URL
import org.junit.AfterClass
import org.junit.Assert.assertEquals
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

/** Vendors (jobs D1 to D8) against the stand-in server, signed in as the seed's user 101 of provider 1. */
@RunWith(AppRunner::class)
class VendorsTest {

    companion object {
        private lateinit var server: StandInServer

        @JvmStatic @BeforeClass
        fun startServer() { server = Host.startServer() }

        @JvmStatic @AfterClass
        fun stopServer() = server.shutdown()
    }

    @Before
    fun signIn() {
        // The list and the photo queue ask the server at most once a minute / 15 s of uptime; a phone is up for longer.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        server.markPaid(1)
        server.setTariff(1, "tochki.tasks", true)
        server.setTariff(1, "tochki.vendors.editable", true)
        server.setTariff(1, "tochki.vendors.images", true)
        signInAs("79001234567")
        var profile: String? = "none"
        UserAccount.netGetProfile { profile = it }
        assertTrue(Host.runUntil { profile != "none" })
        Tariff.update()
    }

    /** Logs in through the server's login calls and stores the account as the registration screen does. */
    private fun signInAs(phone: String) {
        fun call(method: String, path: String, body: String?, bearer: String?): Pair<String, String?> {
            val c = URL(server.url + path).openConnection() as HttpURLConnection
            c.requestMethod = method
            bearer?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) { c.doOutput = true; c.setRequestProperty("Content-Type", "application/json"); c.outputStream.write(body.toByteArray()) }
            return c.inputStream.readBytes().decodeToString() to c.getHeaderField("Set-Cookie")
        }
        val temporary = JsonParser.parseString(call("POST", "api/login", """{"phone":"$phone"}""", null).first).asJsonObject["jwt"].asString
        call("POST", "auth/login/code", null, temporary)
        val (answer, cookie) = call("PUT", "auth/login/" + server.codeSentTo(phone), null, temporary)
        val jwt = JsonParser.parseString(answer).asJsonObject["jwt"].asString
        Settings.Server.urlAuth = server.url + "auth/"
        UserAccount(uid = 101L, name = "Ivan Petrov", jwt = jwt, jwtRequest = cookie!!.substringAfter("refresh=").substringBefore(';'), phone = phone).dbSaveNew()
        Net.setRestControlToWorkMode()
    }

    @Test
    fun listShowsTheServersVendorsAndSearchNarrowsIt() {
        val activity = Robolectric.buildActivity(VendorsActivity::class.java, VendorsActivity.newIntent(org.robolectric.RuntimeEnvironment.getApplication(), 0L)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.vendors_list)
        assertTrue(Host.runUntil { list.adapter!!.itemCount == 3 })

        val search = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.search).actionView as SearchView
        search.isIconified = false
        search.setQuery("pharm", false)
        assertTrue(Host.runUntil { list.adapter!!.itemCount == 1 })
    }

    private fun openCard(id: UUID): VendorActivity {
        var loaded = false
        Net.getVendors { _, _ -> loaded = true }
        assertTrue(Host.runUntil { loaded })
        val intent = Intent(RuntimeEnvironment.getApplication(), VendorActivity::class.java).putExtra("VendorId", id.toByteArray())
        return Robolectric.buildActivity(VendorActivity::class.java, intent).setup().get().also { Host.runUntil(500) }
    }

    private fun VendorActivity.model() = ViewModelProvider(this)[VendorViewModel::class.java]
    private fun VendorActivity.infoFragment() = supportFragmentManager.fragments.first { it is VendorInfoFragment } as VendorInfoFragment
    private fun VendorActivity.text(id: Int, value: String) = findViewById<TextInputLayout>(id).editText!!.setText(value)

    private fun onServer(id: UUID): RestControl.VendorDetailed {
        var answer: RestControl.VendorDetailed? = null
        Net.getVendor(id) { v, _ -> answer = v }
        assertTrue(Host.runUntil { answer != null })
        return answer!!
    }

    @Test
    fun editedVendorIsSavedSentAndHeldByTheServer() {
        val activity = openCard(PHARMACY)
        activity.findViewById<View>(R.id.fab).performClick()
        activity.text(R.id.tf_name, "Health Pharmacy 24h")
        activity.findViewById<View>(R.id.btSave).performClick()

        assertEquals("Health Pharmacy 24h", Vendor.dbGet(PHARMACY)!!.name)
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

        assertTrue(Host.runUntil { activity.model().vendorLatLon == LatLon(55.7539, 37.6208) })
    }

    private fun pendingPhotos() = RDatabase.getInstance(RuntimeEnvironment.getApplication()).useIsExists("SELECT rowid FROM VendorsPhotos WHERE changed <> 0")

    @Test
    fun photoAddedIsUploadedAndPhotoDeletedIsDeletedOnTheServer() {
        val activity = openCard(CORNER_SHOP)
        val file = File(activity.cacheDir, "shot.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 1, 2, 3)) }
        activity.infoFragment().onGetPhoto(file.path, true, null)

        assertTrue(Host.runUntil(30_000) { !pendingPhotos() })
        assertEquals(1, onServer(CORNER_SHOP).images?.size)

        activity.infoFragment().onPhotoLongClick(VendorPhoto.dbGetList(CORNER_SHOP, 5001).single())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvMenuPhotoDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Host.runUntil { VendorPhoto.dbGetList(CORNER_SHOP, 5001).isEmpty() })
        Net.sendVendorsAndTasksToServer()
        assertTrue(Host.runUntil(30_000) { !pendingPhotos() })
        assertTrue(onServer(CORNER_SHOP).images.isNullOrEmpty())
    }

    @Test
    fun newVendorWithoutNameIsRefused() {
        val activity = openCard(UUID(0, 0))
        val before = Vendor.dbGetList().size
        activity.text(R.id.tf_address, "1 Red Square")
        activity.findViewById<View>(R.id.btSave).performClick()
        Host.runUntil(500)

        assertEquals(before, Vendor.dbGetList().size)
        assertTrue(activity.model().isEditMode())
    }
}

private val CORNER_SHOP = UUID.fromString("a0000000-0000-4000-8000-000000000001")
private val PHARMACY = UUID.fromString("a0000000-0000-4000-8000-000000000002")
private val MARKET = UUID.fromString("a0000000-0000-4000-8000-000000000003")
