package com.renvabex.tochki.net

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.renvabex.tochki.data.AvatarOnServer
import com.renvabex.tochki.data.Initials
import com.renvabex.tochki.workSchedule.WorkSchedule
import java.util.UUID
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The control API (base `Settings.Server.baseUrl(1)`: `https://control.example/api/`, test
 * `https://control-test.example/api/`).
 *
 * ## Endpoints of the three APIs
 * JSON keys are the Kotlin field names of the types below unless a @SerializedName says otherwise.
 * Ids named `*B64` are a UUID's 16 bytes in URL-safe Base64 without padding; `{vendorId}` and the
 * photo/task ids of the two photo GETs are UUID strings (`xxxxxxxx-xxxx-...`). Times named `*Str`
 * are RFC 3339 with millis and zone. `Call<Unit>` answers must be 200 (a 204 has no body, which
 * those callbacks read as failure) unless 204 is noted.
 *
 * ### RestControl: every request carries
 * `Authorization: Bearer <jwt>` (when a jwt is set), `X-Client-Fp: <appId>` (when set),
 * `User-Agent: android-tochki/<version>`, `X-Request-Id: <8 random chars>`,
 * `X-Device-State: <gps code>/<battery %>/<charging 0|1>/<model>/<os>/<app state>`.
 * Any answer may carry `X-Device-Cmd-Queue: <id>[,<id>...]`; the app then GETs `commands/{id}`.
 * Answers common to all: 401 (jwt expired: the app refreshes it through RestAuth), 402 (payment
 * required: the app blocks calls but the profile GET), 403 (forbidden), 418 (forced app update).
 * - `HEAD login` → 200, header `X-Code-Delivery: sms,call,email` (the delivery types offered).
 * - `POST login` {phone, email} ([PContact]) → 200 [PResponseControlLogin]
 *   {location (RestAuth base URL), jwt, invitationCode, invitationInternal}; 400 bad contact;
 *   401 unknown contact, body may be [InvitationWait] {"invitation": {"invitationId": "..."}}.
 * - `POST invitations/{invitationId}/accept` {phone, email} → 200 {jwt, location}.
 * - `POST invitations/{code}` (no body) → 200.
 * - `GET profile` → 200 [UserAsAgent] {id, name, type, aid, provider: [RowProvider], permissions,
 *   options, scheduleIsEnabled, schedule, trackingScheduleMeta, initials: {text, bgcolor, aid (UUID string)}};
 *   404 or 406: profile locked. The only call still made while payment is required.
 * - `PUT profile` {name} → 200 {id, name, initials: {text, bgcolor}}.
 * - `GET vendors` → 200 [VendorLazy] list; 406: profile locked.
 * - `GET vendors/{vendorId}` → 200 [VendorDetailed].
 * - `POST vendors` [Vendor] list → 204 all saved, or 200 [SyncError] list.
 * - `GET vendors/{vendorId}/photos/{photoId}` → 200 image bytes; 404.
 * - `POST vendors/{vendorId}/photos` multipart part `file` (image/jpeg) → 200 [{"aidB64": photo id}].
 * - `DELETE vendors/{vendorId}/photos/{photoIdB64}` → 200 or 204.
 * - `GET classifiers` → 200 {categories, formats, statuses: [{idB64, name}]}.
 * - `GET event-types` → 200 [EventType] list. `GET task-types` → 200 [TaskType] list.
 * - `GET tasks?since=<ms>&till=<ms>&tz=<offset s>` → 200 [TasksAndVendors] {tasks, vendors, routes}.
 * - `POST tasks` [Task] list (each with its event when done) → 204 all saved, or 200 [SyncError] list.
 * - `GET tasks/{taskId}/photos/{photoId}` → 200 image bytes; 404.
 * - `POST tasks/{taskIdB64}/photos` multipart part `file` → 200 [{"aidB64": photo id}].
 * - `DELETE tasks/{taskIdB64}/photos/{photoIdB64}` → 200 or 204.
 * - `GET visit-plan?since=<ms>&till=<ms>&tz=<offset s>` → 200 [GVisitPlan] {plans, tasks, vendors}; 406 locked.
 * - `GET track?since=<ms>&till=<ms>&tz=<offset s>&full=<bool>` → 200 [TrackInfo] {distance, list}
 *   (list null when full=false).
 * - `POST track` [PTrack] list, header `X-Track-Modify: <startRFC>,<endRFC>` when the interval is
 *   rewritten → 200; 409 device conflict; 406 + `Retry-After: <s>`; 412 period too old.
 * - `POST gps-states` [PGPSState] list → 200 or 204.
 * - `POST time-changes` [PTimeChangeItem] list → 200.
 * - `POST meta` tracking-schedule JSON ([WorkSchedule]) → 204.
 * - `POST fcm-token` {token} → 200; 409 same token.
 * - `POST state/{confirmId}` text/plain state (may be empty) → 200; 404 unknown confirmId.
 * - `GET commands/{id}` → 200 push command JSON {id, type, message, ...} as text.
 * - `GET anomalies`, header `If-Modified-Since` → 200 [AnomalyJson] list + `Last-Modified`; 304.
 *
 * ### Rest (net/Rest.kt; base `https://api.example/`, test `https://api-test.example/api/v2/`)
 * Headers: `User-Agent`, `X-Request-Id` (no Authorization).
 * - `GET time/now` → {millisecond, utc}. `GET profile` → RowUser.
 * - `GET avatars/{aidB64}?type=<int>` → image bytes; 404.
 * - `POST avatars` multipart part `image` (image.jpg) → {"aid": aidB64}.
 *
 * ### RestAuth (net/RestAuth.kt; base = `location` of the `POST login` answer)
 * Headers: `Authorization: Bearer <jwt>` (temporary jwt at login, the old jwt at refresh),
 * `User-Agent`, `X-Request-Id`, `X-Device-State`, `X-Code-Delivery: <sms|call|email>` at login.
 * - `POST login/code` → 200 (the code is sent to the user).
 * - `PUT login/{code}`, header `X-Client-Fp: <new appId>` → 200 {jwt} + `Set-Cookie: refresh=<token>`;
 *   the jwt payload holds {"uid": <user id>}.
 * - `POST invitations/code` → 200. `PUT invitations/{code}` → 200 {jwt} + `Set-Cookie: refresh=...`; 401.
 * - `POST login/refresh`, header `Cookie: refresh=<token>`, body {jwt} → 200 {jwt} + `Set-Cookie: refresh=...`.
 *
 * ### Files (app/AppUpdater.kt, util/geo/VandalZone.kt)
 * - `GET <app update server>/info.json`, `tochki.apk`, `tochki_test.apk` (`https://updates.example/files/upd/`).
 * - `GET https://files.example/files/vzones/version.json` and `vzones.json`.
 * - Geocoding: `GET https://nominatim.openstreetmap.org/search?q=&accept-language=ru&format=json`.
 * With the address setting (see [ServerAddress]) all hosts above are replaced by one local server,
 * paths kept.
 */
interface RestControl {

    //region types

    data class RowProvider(
        var id: Long = 0,
        var name: String = "",
        var phone: String = "",
        var address: String = "",
        var email: String = "",
        var site: String = "",
        var comments: String? = null,
        @SerializedName("aid") var aidB64: String = "",
        var schedule: WorkSchedule? = null,
        var tariff: JsonElement? = null,
        var initials: AvatarOnServer? = null
    )

    data class UserAsAgent(
        var id: Long = 0,
        var name: String = "",
        var type: Int = 0,
        @SerializedName("aid") var aidB64: String = "",
        var provider: RowProvider? = null,
        var permissions: JsonElement? = null,
        var options: JsonElement? = null,
        var scheduleIsEnabled: Boolean? = null,
        var schedule: WorkSchedule? = null,
        var trackingScheduleMeta: JsonElement? = null,
        var initials: AvatarOnServer? = null
    )

    data class ClassifierItem(var idB64: String = "", var name: String = "")

    data class Classifiers(
        var categories: List<ClassifierItem>? = null,
        var formats: List<ClassifierItem>? = null,
        var statuses: List<ClassifierItem>? = null
    )

    data class TaskType(
        var idB64: String = "",
        var name: String = "",
        var comments: String? = null,
        var template: String? = null,
        var color: String = "",
        var archived: Boolean = false
    )

    data class EventType(
        var idB64: String = "",
        var name: String = "",
        var comments: String? = null,
        var template: String? = null,
        var resultType: Int = 0,
        var archived: Boolean = false
    )

    data class Route(
        var idB64: String = "",
        var timeStr: String = "",
        var name: String = "",
        var comments: String? = null,
        var archived: Boolean = false
    )

    /** points: [lat, lon] pairs, spread evenly from timeStart. */
    data class TrackSegment(var timeStart: String = "", var timeEnd: String = "", var points: List<DoubleArray> = listOf())

    data class TrackInfo(var distance: Double = 0.0, var list: List<TrackSegment>? = null)

    data class VendorImage(var idB64: String = "", var created: String = "")

    data class VendorLazy(
        var idB64: String = "",
        var name: String = "",
        var address: String = "",
        var lat: Double? = null,
        var lon: Double? = null,
        var archive: Boolean? = null,
        var lead: Int = 0,
        var distributorCode: Long = 0,
        var areaRadius: Double? = null
    )

    data class VendorDetailed(
        var idB64: String = "",
        var name: String = "",
        var address: String = "",
        var lat: Double? = null,
        var lon: Double? = null,
        var archive: Boolean? = null,
        var lead: Int = 0,
        var phone: String? = null,
        var comments: String? = null,
        var contacts: JsonElement? = null,
        var distributorCode: Long = 0,
        var areaRadius: Double? = null,
        var category: ClassifierItem? = null,
        var format: ClassifierItem? = null,
        var state: ClassifierItem? = null,
        var imageDefaultIdB64: String? = null,
        var images: List<VendorImage>? = null
    )

    /** Sent by the app; id goes as a UUID string, contacts as JSON text. */
    data class Vendor(
        var id: UUID,
        var distributorCode: Long,
        var name: String,
        var address: String?,
        var lat: Double?,
        var lon: Double?,
        var areaRadius: Int?,
        var phone: String?,
        var comments: String?,
        var lead: Int,
        var contacts: String?,
        var archive: Boolean,
        var categoryIdB64: String?,
        var formatIdB64: String?,
        var stateIdB64: String?,
        var imageDefaultIdB64: String?
    )

    data class EventObject(var idB64: String = "", var type: String = "")

    data class Event(
        @Transient var idUUID: UUID = UUID(0L, 0L),
        var idB64: String = "",
        @Transient var time: Long = 0L,
        var timeStr: String = "",
        var checkin: Double = 0.0,
        var distance: Double = 0.0,
        var duration: Int = 0,
        var lat: Double? = null,
        var lon: Double? = null,
        var comments: String? = null,
        var eventObject: EventObject? = null,
        var typeIdB64: String? = null,
        @Transient var typeId: UUID? = null
    )

    data class Task(
        @Transient var idUUID: UUID = UUID(0L, 0L),
        var idB64: String? = null,
        var routeIdB64: String? = null,
        @Transient var vendorId: UUID? = null,
        var vendorIdB64: String? = null,
        @Transient var time: Long = 0L,
        var timeStr: String = "",
        var typeIdB64: String? = null,
        var duration: Int = 0,
        var done: Boolean = false,
        var doneCode: Int? = null,
        var archived: Boolean = false,
        var name: String = "",
        var source: Int = 0,
        var vpTaskIdB64: String? = null,
        var event: Event? = null
    ) {
        fun toLogString(): String {
            return "Task(id = $idB64, vendorId = $vendorIdB64, time = $timeStr, name = $name, source = $source, done = $doneCode)"
        }
    }

    data class TasksAndVendors(
        var tasks: List<Task>? = null,
        var vendors: List<VendorLazy>? = null,
        var routes: List<Route>? = null
    )

    data class SyncErrorMessage(var message: String = "")

    /**
     * One rejected item of a bulk POST: id is the item's Base64 id. body holds the server's text
     * ("contentType": "text") or JSON ("json": a message list or an object with "message").
     */
    data class SyncError(
        var code: Int = 0,
        var id: String = "",
        var contentType: String? = null,
        var body: Any? = null,
        var messages: List<SyncErrorMessage>? = null
    ) {
        fun msgError(): String = messages?.joinToString("\n") { it.message } ?: ""
    }

    data class GPlan(
        var idB64: String? = null,
        var name: String = "",
        var comments: String? = null,
        var days: Int = 0,
        var sinceStr: String? = null,
        var tillStr: String? = null,
        var changedStr: String? = null
    )

    /** plannedAt: minutes from midnight; day: 1-based day of the plan. */
    data class GPlanTask(
        var idB64: String? = null,
        var planIdB64: String? = null,
        var vendorIdB64: String? = null,
        var plannedAt: Int? = null,
        var day: Int? = null,
        var comments: String? = null
    )

    data class GVisitPlan(
        var plans: List<GPlan>? = null,
        var tasks: List<GPlanTask>? = null,
        var vendors: List<VendorLazy>? = null
    )

    data class PContact(var phone: String?, var email: String?)

    data class PResponseControlLogin(
        var location: String = "",
        @SerializedName("jwt") var jwtTemporary: String = "",
        var invitationCode: String? = null,
        var invitationInternal: String? = null
    )

    data class PResponseAcceptInvitation(var jwt: String = "", var location: String = "")

    data class Invitation(var invitationId: String? = null)

    data class InvitationWait(var invitation: Invitation? = null)

    data class PProfile(var name: String)

    data class PResponsePutProfile(var id: Long = 0, var name: String = "", var initials: Initials = Initials())

    data class PResponsePostEventPhoto(var aidB64: String = "")

    data class PTrack(
        var acc: Float,
        var gps: Int,
        var lat: Double,
        var lon: Double,
        var spd: Float,
        var src: Int,
        var time: String,
        var numberOfPoints: Int,
        var duration: Long
    )

    data class PTimeChangeItem(
        var timeExact: String,
        var timeLocal: String,
        var actionTZ: String?,
        var delta: Long,
        var flags: Long
    )

    data class PGPSState(var timeStr: String, var durationSec: Int, var code: Int)

    data class AnomalyJson(
        var id: Long = 0,
        var lat: Double = 0.0,
        var lon: Double = 0.0,
        var radius: Double = 0.0,
        var name: String? = null,
        var updatedTimeStr: String? = null,
        @Transient var updatedTime: Long = 0L
    )

    //endregion types

    //region login and profile

    @HEAD("login")
    fun headControlLogin(): Call<Void>

    @POST("login")
    fun postControlLogin(@Body contact: PContact): Call<PResponseControlLogin>

    @POST("invitations/{invitationId}/accept")
    fun postAcceptInvitation(@Body contact: PContact, @Path("invitationId") invitationId: String): Call<PResponseAcceptInvitation>

    @POST("invitations/{code}")
    fun postInvitation(@Path("code") code: String): Call<Unit>

    @get:GET("profile")
    val controlUserProfile: Call<UserAsAgent?>

    @PUT("profile")
    fun putProfile(@Body profile: PProfile): Call<PResponsePutProfile>

    //endregion

    //region vendors

    @get:GET("vendors")
    val vendors: Call<List<VendorLazy>>

    @GET("vendors/{vendorId}")
    fun getVendor(@Path("vendorId") vendorId: UUID): Call<VendorDetailed>

    @POST("vendors")
    fun postVendors(@Body body: RequestBody): Call<ResponseBody>

    @GET("vendors/{vendorId}/photos/{photoId}")
    fun getVendorPhoto(@Path("vendorId") vendorId: UUID, @Path("photoId") photoId: UUID): Call<ResponseBody>

    @Multipart
    @POST("vendors/{vendorId}/photos")
    fun postVendorPhoto(@Path("vendorId") vendorId: UUID, @Part file: MultipartBody.Part): Call<List<PResponsePostEventPhoto>>

    @DELETE("vendors/{vendorId}/photos/{photoId}")
    fun deleteVendorPhoto(@Path("vendorId") vendorId: String, @Path("photoId") photoIdB64: String): Call<ResponseBody>

    @get:GET("classifiers")
    val classifiers: Call<Classifiers?>

    //endregion

    //region tasks

    @get:GET("event-types")
    val eventTypes: Call<List<EventType>>

    @get:GET("task-types")
    val taskTypes: Call<List<TaskType>>

    @GET("tasks")
    fun getTasksAndVendors(@Query("since") start: String, @Query("till") end: String, @Query("tz") tzOffsetSec: Int): Call<TasksAndVendors>

    @POST("tasks")
    fun postTasks(@Body body: RequestBody): Call<ResponseBody>

    @GET("tasks/{taskId}/photos/{photoId}")
    fun getEventPhoto(@Path("taskId") taskId: UUID, @Path("photoId") photoId: UUID): Call<ResponseBody>

    @Multipart
    @POST("tasks/{taskId}/photos")
    fun postTaskEventPhoto(@Path("taskId") taskIdB64: String, @Part file: MultipartBody.Part): Call<List<PResponsePostEventPhoto>>

    @DELETE("tasks/{taskId}/photos/{photoId}")
    fun deleteTaskPhoto(@Path("taskId") taskIdB64: String, @Path("photoId") photoIdB64: String): Call<ResponseBody>

    @GET("visit-plan")
    fun getVisitPlan(@Query("since") start: String, @Query("till") end: String, @Query("tz") tzOffsetSec: Int): Call<GVisitPlan>

    //endregion

    //region track and device

    @GET("track")
    fun getTrack(@Query("since") start: Long, @Query("till") to: Long, @Query("tz") tzOffsetSec: Int, @Query("full") full: Boolean): Call<TrackInfo>

    @POST("track")
    fun postTrack(@HeaderMap headers: Map<String, String>, @Body body: RequestBody): Call<Unit>

    @POST("gps-states")
    fun postGPSState(@Body body: RequestBody): Call<Unit>

    @POST("time-changes")
    fun postTimeChanges(@Body body: RequestBody): Call<Unit>

    @POST("meta")
    fun postMeta(@Body body: RequestBody): Call<Unit>

    @POST("fcm-token")
    fun postFCMToken(@Body body: RequestBody): Call<Unit>

    @POST("state/{confirmId}")
    fun postState(@Body body: RequestBody, @Path("confirmId") confirmId: String): Call<Unit>

    @GET("commands/{id}")
    fun getCommand(@Path("id") id: String): Call<ResponseBody?>

    @GET("anomalies")
    fun getAnomalies(@HeaderMap headers: Map<String, String>): Call<List<AnomalyJson>>

    //endregion
}
