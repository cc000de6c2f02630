/*
 * Stand-in for the app's backend, run on a loopback port (127.0.0.1) of this machine: the control API
 * (under /api/), the main API (at / and /api/v2/), the auth API (under /auth/, the `location` that
 * POST /api/login answers), the app update files (/files/upd/), the vandal zones (/files/vzones/),
 * a nominatim-style geocoding search (/search) and a WebDAV folder (/webdav/, on disk in a temp dir).
 * The app reaches it through the system property tochki.server = url (see net/ServerAddress.kt).
 * State is in memory, loaded from stubs/server/seed.json. Every provider starts unpaid and with no
 * tariff flag granted: only a test's own call of markPaid / setTariff changes that.
 */
package stubs.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.file.Files
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.MultipartReader
import okio.Buffer

class StandInServer(seedFile: File = File("stubs/server/seed.json")) {

    //region state (seed classes; @Transient fields are never read from the seed)

    class Photo(val created: Long, val bytes: ByteArray)
    class TrackPoint(val time: Long, val lat: Double, val lon: Double)

    class Provider {
        var id = 0L; var name = ""; var phone = ""; var address = ""; var email = ""; var site = ""
        var comments: String? = null; var aid: UUID? = null; var schedule: JsonElement? = null; var options: JsonElement? = null
        @Transient var paid = false
        @Transient var tariff = sortedMapOf<String, Boolean>()
    }

    class User {
        var id = 0L; var name = ""; var type = 1; var phone: String? = null; var email: String? = null; var providerId = 0L
        var aid: UUID? = null; var permissions: JsonElement? = null; var options: JsonElement? = null
        var scheduleIsEnabled: Boolean? = null; var schedule: JsonElement? = null; var locked = false
        @Transient var appId: String? = null
        @Transient var fcmToken: String? = null
        @Transient var trackingScheduleMeta: JsonElement? = null
        @Transient var track = mutableListOf<TrackPoint>()
        @Transient var gpsStates = mutableListOf<JsonElement>()
        @Transient var timeChanges = mutableListOf<JsonElement>()
        @Transient var commands = linkedMapOf<Long, String>()
        @Transient var states = linkedMapOf<Long, String>()
    }

    class Invitation { var id = ""; var code: String? = null; var phone: String? = null; var email: String? = null; var name = ""; var providerId = 0L }

    class Vendor {
        var id: UUID? = null; var providerId = 0L; var distributorCode = 0L; var name = ""; var address: String? = null
        var lat: Double? = null; var lon: Double? = null; var areaRadius: Double? = null; var phone: String? = null
        var comments: String? = null; var lead = 0; var contacts: String? = null; var archive = false
        var category: UUID? = null; var format: UUID? = null; var state: UUID? = null; var imageDefault: UUID? = null
        @Transient var images = linkedMapOf<UUID, Photo>()
    }

    class Route { var id: UUID? = null; var userId = 0L; var day = 0; var time = "09:00"; var name = ""; var comments: String? = null; var archived = false; @Transient var at = 0L }

    class Task {
        var id: UUID? = null; var userId = 0L; var vendorId: UUID? = null; var routeId: UUID? = null; var typeId: UUID? = null
        var day = 0; var time = "09:00"; var duration = 0; var name = ""; var source = 0; var done = false; var doneCode: Int? = null
        var archived = false; var vpTaskId: UUID? = null
        @Transient var at = 0L
        @Transient var event: JsonObject? = null
        @Transient var photos = linkedMapOf<UUID, Photo>()
    }

    class PlanTask { var id: UUID? = null; var vendorId: UUID? = null; var day = 1; var plannedAt = 540; var comments: String? = null }
    class Plan {
        var id: UUID? = null; var userId = 0L; var name = ""; var comments: String? = null; var days = 1; var sinceDay = 0
        var tillDay: Int? = null; var tasks = mutableListOf<PlanTask>()
        @Transient var changed = 0L
    }

    class Item { var id: UUID? = null; var name = "" }
    class Classifiers { var categories = mutableListOf<Item>(); var formats = mutableListOf<Item>(); var statuses = mutableListOf<Item>() }
    class Place { var display_name = ""; var lat = 0.0; var lon = 0.0; var type = "house"; @com.google.gson.annotations.SerializedName("class") var cls = "building" }
    class Anomaly { var id = 0L; var providerId = 0L; var lat = 0.0; var lon = 0.0; var radius = 0.0; var name: String? = null; @Transient var updated = 0L }
    class Update { var version = ""; var versionCode = 0; var minVersionCode = 0; var date = "" }
    class Webdav { var user = ""; var password = "" }

    class Seed {
        var update = Update(); var vzones: JsonObject? = null; var webdav = Webdav()
        var providers = mutableListOf<Provider>(); var users = mutableListOf<User>(); var invitations = mutableListOf<Invitation>()
        var classifiers = Classifiers(); var taskTypes = mutableListOf<JsonObject>(); var eventTypes = mutableListOf<JsonObject>()
        var vendors = mutableListOf<Vendor>(); var routes = mutableListOf<Route>(); var tasks = mutableListOf<Task>()
        var visitPlans = mutableListOf<Plan>(); var places = mutableListOf<Place>(); var anomalies = mutableListOf<Anomaly>()
    }

    private class LoginSession(val contact: String, val userId: Long?, val invitation: Invitation?) { var code: String? = null }
    private class Session(val uid: Long, val exp: Long)

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val seed: Seed = gson.fromJson(seedFile.readText(), Seed::class.java)
    private val providers = seed.providers.associateBy { it.id }
    private val users = seed.users.associateByTo(linkedMapOf()) { it.id }
    private val vendors = seed.vendors.associateByTo(linkedMapOf()) { it.id!! }
    private val tasks = seed.tasks.associateByTo(linkedMapOf()) { it.id!! }
    private val avatars = linkedMapOf<UUID, ByteArray>()
    private val loginSessions = mutableMapOf<String, LoginSession>()
    private val jwts = mutableMapOf<String, Session>()
    private val refreshTokens = mutableMapOf<String, Long>()
    private val codesSent = mutableMapOf<String, String>()
    private var nextCommandId = 1L
    private var nextTokenId = 1L
    private val webdavRoot: File = Files.createTempDirectory("tochki-webdav").toFile()
    private var http: HttpServer? = null

    /** Lifetime of each JWT handed out; the server answers 401 to a control call with an older one. */
    var jwtLifetimeMs = 60 * 60_000L

    init {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        fun at(day: Int, time: String) = today.plusDays(day.toLong()).atTime(LocalTime.parse(time)).atZone(zone).toInstant().toEpochMilli()
        seed.routes.forEach { it.at = at(it.day, it.time) }
        seed.tasks.forEach { it.at = at(it.day, it.time) }
        val now = System.currentTimeMillis()
        seed.visitPlans.forEach { it.changed = now }
        seed.anomalies.forEach { it.updated = now - 60_000L }
    }

    //endregion

    //region start, stop and the calls of a test

    val port: Int get() = http?.address?.port ?: 0
    val url: String get() = "http://127.0.0.1:$port/"

    fun start(port: Int = 0): StandInServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        http = server
        log("listening on $url (seed: ${seed.users.size} users, ${seed.vendors.size} vendors, ${seed.tasks.size} tasks)")
        return this
    }

    fun shutdown() {
        http?.stop(0)
        http = null
        webdavRoot.deleteRecursively()
    }

    /** The only way a provider gets paid: until then every control call but GET profile answers 402. */
    fun markPaid(providerId: Long) = synchronized(this) { provider(providerId).paid = true }

    /** Grants or takes back one tariff flag, e.g. "tochki.tasks"; all flags start not granted. */
    fun setTariff(providerId: Long, flag: String, granted: Boolean) = synchronized(this) {
        require(flag in TARIFF_FLAGS) { "unknown tariff flag $flag" }
        provider(providerId).tariff[flag] = granted
    }

    fun setProfileLocked(userId: Long, locked: Boolean) = synchronized(this) { user(userId).locked = locked }

    /** App versions below this get 418 (forced update); the seed's update.minVersionCode to start with. */
    fun setMinVersionCode(code: Int) = synchronized(this) { seed.update.minVersionCode = code }

    /** Queues a push command {id, type, message} for the user's device; returns its id. */
    fun queueCommand(userId: Long, type: Int, message: JsonElement? = null): Long = synchronized(this) {
        val id = nextCommandId++
        user(userId).commands[id] = gson.toJson(JsonObject().apply { addProperty("id", id); addProperty("type", type); add("message", message) })
        id
    }

    /** The state text the device posted for a confirmed command, null while not confirmed. */
    fun commandState(userId: Long, commandId: Long): String? = synchronized(this) { user(userId).states[commandId] }

    /** The last code "sent by SMS" (or e-mail) to a phone (digits) or e-mail, as the user would read it. */
    fun codeSentTo(contact: String): String? = synchronized(this) { codesSent[contactKey(contact)] }

    /** Makes every JWT handed out so far expired (the app must refresh it through the auth API). */
    fun expireJwts() = synchronized(this) { jwts.replaceAll { _, s -> Session(s.uid, 0L) } }

    fun trackOf(userId: Long): List<TrackPoint> = synchronized(this) { user(userId).track.toList() }

    private fun provider(id: Long) = providers[id] ?: throw IllegalArgumentException("no provider $id")
    private fun user(id: Long) = users[id] ?: throw IllegalArgumentException("no user $id")

    //endregion

    //region HTTP plumbing

    private class Call(val ex: HttpExchange) {
        val method: String = ex.requestMethod.uppercase(Locale.ROOT)
        val path: String = ex.requestURI.rawPath
        val body: ByteArray = ex.requestBody.readBytes()
        val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2).map { s -> URLDecoder.decode(s, "UTF-8") }
            k to v
        }
        fun header(name: String): String? = ex.requestHeaders.getFirst(name)
        fun text() = String(body, Charsets.UTF_8)
        fun json(): JsonElement? = try { JsonParser.parseString(text()) } catch (e: Exception) { null }
    }

    private class Answer(val code: Int, val body: ByteArray? = null, val type: String = "application/json; charset=utf-8") {
        val headers = linkedMapOf<String, String>()
        fun header(name: String, value: String) = apply { headers[name] = value }
    }

    private fun json(code: Int, value: Any?) = Answer(code, gson.toJson(value).toByteArray())
    private fun ok(value: Any?) = json(200, value)
    private fun status(code: Int) = Answer(code)
    private fun text(code: Int, s: String) = Answer(code, s.toByteArray(), "text/plain; charset=utf-8")
    private fun bytes(b: ByteArray, type: String = "image/jpeg") = Answer(200, b, type)

    private fun handle(ex: HttpExchange) {
        val answer = try {
            val call = Call(ex)
            synchronized(this) { route(call) }.also { log("${call.method} ${ex.requestURI} -> ${it.code}") }
        } catch (e: Exception) {
            log("error on ${ex.requestMethod} ${ex.requestURI}: $e")
            text(500, e.toString())
        }
        answer.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        val body = answer.body
        if (body == null || answer.code == 204 || answer.code == 304 || ex.requestMethod == "HEAD") {
            ex.sendResponseHeaders(answer.code, -1)
        } else {
            ex.responseHeaders.add("Content-Type", answer.type)
            ex.sendResponseHeaders(answer.code, body.size.toLong())
            ex.responseBody.write(body)
        }
        ex.close()
    }

    private fun log(s: String) = println("[stand-in server] $s")

    private fun route(c: Call): Answer {
        val p = c.path
        return when {
            p.startsWith("/api/v2/") -> mainApi(c, p.removePrefix("/api/v2/"))
            p.startsWith("/api/") -> controlApi(c, p.removePrefix("/api/"))
            p.startsWith("/auth/") -> authApi(c, p.removePrefix("/auth/"))
            p.startsWith("/files/upd/") -> updateFiles(c, p.removePrefix("/files/upd/"))
            p.startsWith("/files/vzones/") -> vandalZones(c, p.removePrefix("/files/vzones/"))
            p == "/search" -> search(c)
            p == "/webdav" || p.startsWith("/webdav/") -> webdav(c, URLDecoder.decode(p.removePrefix("/webdav"), "UTF-8"))
            else -> mainApi(c, p.removePrefix("/"))
        }
    }

    /** Segments of a path, and a matcher of "vendors/ * /photos" style patterns against them. */
    private class Segments(val method: String, path: String) {
        val s = path.trim('/').split('/')
        operator fun get(i: Int) = s[i]
        fun on(m: String, pattern: String): Boolean {
            val ps = pattern.split('/')
            return m == method && ps.size == s.size && ps.indices.all { ps[it] == "*" || ps[it] == s[it] }
        }
    }

    //endregion

    //region ids, times, tokens

    private fun b64(id: UUID): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(ByteBuffer.allocate(16).putLong(id.mostSignificantBits).putLong(id.leastSignificantBits).array())

    /** A UUID string (36 chars) or its 16 bytes in Base64 (22 chars, URL-safe or not); null otherwise. */
    private fun uuid(s: String?): UUID? = try {
        when (s?.length) {
            36 -> UUID.fromString(s)
            22 -> ByteBuffer.wrap(Base64.getUrlDecoder().decode(s.replace('+', '-').replace('/', '_'))).let { UUID(it.long, it.long) }
            else -> null
        }
    } catch (e: Exception) { null }

    private fun rfc(ms: Long, tzSec: Int? = null): String =
        OffsetDateTime.ofInstant(Instant.ofEpochMilli(ms), tzSec?.let { ZoneOffset.ofTotalSeconds(it) } ?: ZoneId.systemDefault())
            .format(RFC_OUT)

    private fun parseTime(s: String?): Long? {
        if (s.isNullOrBlank()) return null
        return try { OffsetDateTime.parse(s).toInstant().toEpochMilli() } catch (e: Exception) {
            try { OffsetDateTime.parse(s, RFC_OUT).toInstant().toEpochMilli() } catch (e: Exception) { null }
        }
    }

    private fun newSecret() = ByteArray(24).also { random.nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    /**
     * An unsigned JWT: {"alg":"none"}.{"uid","exp","jti"}. (the server keeps what it handed out). The
     * payload is padded with spaces until its Base64url text holds no '-' or '_', so that a reader
     * with the standard Base64 alphabet decodes it too.
     */
    private fun newJwt(uid: Long): String {
        val exp = System.currentTimeMillis() + jwtLifetimeMs
        val enc = Base64.getUrlEncoder().withoutPadding()
        var payload = """{"uid":$uid,"exp":${exp / 1000},"jti":${nextTokenId++}}"""
        while (enc.encodeToString(payload.toByteArray()).any { it == '-' || it == '_' }) payload += " "
        val jwt = enc.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." + enc.encodeToString(payload.toByteArray()) + "."
        jwts[jwt] = Session(uid, exp)
        return jwt
    }

    private fun bearer(c: Call): String? = c.header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()

    /** The user of a valid, unexpired JWT; the expiry is read from the token and checked against the one handed out. */
    private fun userOf(c: Call): User? {
        val jwt = bearer(c) ?: return null
        val session = jwts[jwt] ?: return null
        val exp = try {
            JsonParser.parseString(String(Base64.getUrlDecoder().decode(jwt.split('.')[1]))).asJsonObject["exp"].asLong * 1000
        } catch (e: Exception) { return null }
        if (minOf(exp, session.exp) <= System.currentTimeMillis()) return null
        return users[session.uid]
    }

    private fun issueTokens(user: User): Answer {
        val refresh = newSecret()
        refreshTokens[refresh] = user.id
        return ok(mapOf("jwt" to newJwt(user.id))).header("Set-Cookie", "refresh=$refresh; Path=/auth/; HttpOnly")
    }

    private fun contactKey(s: String) = if ('@' in s) s.trim().lowercase(Locale.ROOT) else s.filter { it.isDigit() }

    /** "android-tochki/1.3.41.4, test server" -> 1034104; null when the agent is not the app. */
    private fun appVersionCode(c: Call): Int? {
        val v = Regex("""android-tochki/(\d+)\.(\d+)\.(\d+)\.(\d+)""").find(c.header("User-Agent") ?: "")?.groupValues ?: return null
        return v[1].toInt() * 1000000 + v[2].toInt() * 10000 + v[3].toInt() * 100 + v[4].toInt()
    }

    private fun forcedUpdate(c: Call): Answer? =
        appVersionCode(c)?.takeIf { it < seed.update.minVersionCode }?.let { text(418, "app version $it is below ${seed.update.minVersionCode}") }

    //endregion

    //region control API: login

    private fun controlApi(c: Call, p: String): Answer {
        forcedUpdate(c)?.let { return it }
        val s = Segments(c.method, p)
        when {
            s.on("HEAD", "login") -> return status(200).header("X-Code-Delivery", "sms,call,email")
            s.on("POST", "login") -> return login(c)
            s.on("POST", "invitations/*/accept") -> return acceptInvitation(c, s[1])
        }
        val user = userOf(c) ?: return status(401)
        val provider = provider(user.providerId)
        val answer = when {
            s.on("GET", "profile") -> if (user.locked) status(406) else ok(profile(user, provider))
            !provider.paid -> text(402, "payment required")
            else -> controlCall(c, s, user, provider)
        }
        if (user.commands.isNotEmpty()) answer.header("X-Device-Cmd-Queue", user.commands.keys.joinToString(","))
        return answer
    }

    private fun login(c: Call): Answer {
        val o = c.json()?.takeIf { it.isJsonObject }?.asJsonObject ?: return status(400)
        val phone = o.str("phone")?.filter { it.isDigit() }?.takeIf { it.isNotEmpty() }
        val email = o.str("email")?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }
        val contact = email ?: phone ?: return status(400)
        if (email != null && !Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(email) || email == null && contact.length < 11) return status(400)
        val user = users.values.firstOrNull { contactKey(it.phone ?: "") == contact || it.email?.lowercase(Locale.ROOT) == contact }
        val invitation = seed.invitations.firstOrNull { contactKey(it.phone ?: "") == contact || it.email?.lowercase(Locale.ROOT) == contact }
        if (user == null) {
            if (invitation == null || invitation.code != null) return status(401)
            return json(401, mapOf("invitation" to mapOf("invitationId" to invitation.id)))
        }
        val temporary = newSecret()
        loginSessions[temporary] = LoginSession(contact, user.id, null)
        return ok(mapOf("location" to url + "auth/", "jwt" to temporary, "invitationCode" to invitation?.code))
    }

    private fun acceptInvitation(c: Call, invitationId: String): Answer {
        val invitation = seed.invitations.firstOrNull { it.id == invitationId && it.code == null } ?: return status(404)
        val o = c.json()?.takeIf { it.isJsonObject }?.asJsonObject ?: return status(400)
        val contact = (o.str("email")?.takeIf { it.isNotBlank() } ?: o.str("phone"))?.let { contactKey(it) } ?: return status(400)
        if (contact != contactKey(invitation.phone ?: "") && contact != invitation.email?.lowercase(Locale.ROOT)) return status(401)
        val temporary = newSecret()
        loginSessions[temporary] = LoginSession(contact, null, invitation)
        return ok(mapOf("jwt" to temporary, "location" to url + "auth/"))
    }

    //endregion

    //region auth API

    private fun authApi(c: Call, p: String): Answer {
        forcedUpdate(c)?.let { return it }
        val s = Segments(c.method, p)
        if (s.on("POST", "login/refresh")) {
            val refresh = Regex("""(?:^|;\s*)refresh=([^;]+)""").find(c.header("Cookie") ?: "")?.groupValues?.get(1) ?: return status(401)
            val uid = refreshTokens[refresh] ?: return status(401)
            val old = c.json()?.takeIf { it.isJsonObject }?.asJsonObject?.str("jwt")
            if (old == null || jwts[old]?.uid != uid) return status(401)
            refreshTokens.remove(refresh)
            jwts.remove(old)
            return issueTokens(user(uid))
        }
        val session = bearer(c)?.let { loginSessions[it] } ?: return status(401)
        val isInvitation = session.invitation != null
        return when {
            s.on("POST", "login/code") && !isInvitation || s.on("POST", "invitations/code") && isInvitation -> {
                val code = String.format(Locale.ROOT, "%04d", random.nextInt(10000))
                session.code = code
                codesSent[session.contact] = code
                log("code $code sent to ${session.contact} by ${c.header("X-Code-Delivery") ?: "sms"}")
                status(200)
            }
            s.on("PUT", "login/*") && !isInvitation && s[1] != "code" -> {
                if (session.code == null || s[1] != session.code) return status(401)
                loginSessions.remove(bearer(c))
                val user = user(session.userId!!)
                user.appId = c.header("X-Client-Fp")
                issueTokens(user)
            }
            s.on("PUT", "invitations/*") && isInvitation && s[1] != "code" -> {
                if (session.code == null || s[1] != session.code) return status(401)
                loginSessions.remove(bearer(c))
                val inv = session.invitation!!
                seed.invitations.remove(inv)
                val user = User().apply {
                    id = (users.keys.maxOrNull() ?: 0L) + 1; name = inv.name; phone = inv.phone; email = inv.email
                    providerId = inv.providerId; aid = UUID.randomUUID()
                }
                users[user.id] = user
                issueTokens(user)
            }
            else -> status(404)
        }
    }

    //endregion

    //region control API: the calls of a logged-in user

    private fun controlCall(c: Call, s: Segments, user: User, provider: Provider): Answer = when {
        s.on("PUT", "profile") -> {
            val name = c.json()?.takeIf { it.isJsonObject }?.asJsonObject?.str("name")?.trim()
            if (name.isNullOrEmpty()) status(400) else {
                user.name = name
                ok(mapOf("id" to user.id, "name" to user.name, "initials" to mapOf("text" to initials(name), "bgcolor" to color(user.id))))
            }
        }
        s.on("POST", "invitations/*") -> {
            val inv = seed.invitations.firstOrNull { it.code == s[1] } ?: return status(404)
            seed.invitations.remove(inv)
            user.providerId = inv.providerId
            status(200)
        }
        (s.on("GET", "vendors") || s.on("GET", "tasks") || s.on("GET", "visit-plan")) && user.locked -> status(406)
        s.on("GET", "vendors") -> ok(vendors.values.filter { it.providerId == provider.id }.map { vendorLazy(it) })
        s.on("GET", "vendors/*") -> vendorOf(s[1], provider)?.let { ok(vendorDetailed(it)) } ?: status(404)
        s.on("POST", "vendors") -> postVendors(c, provider)
        s.on("GET", "vendors/*/photos/*") -> vendorOf(s[1], provider)?.images?.get(uuid(s[3]))?.let { bytes(it.bytes) } ?: status(404)
        s.on("POST", "vendors/*/photos") -> vendorOf(s[1], provider)?.let { addPhoto(c, it.images) } ?: status(404)
        s.on("DELETE", "vendors/*/photos/*") -> vendorOf(s[1], provider)?.let { v ->
            val photoId = uuid(s[3])
            if (v.images.remove(photoId) == null) status(404) else { if (v.imageDefault == photoId) v.imageDefault = null; status(204) }
        } ?: status(404)
        s.on("GET", "classifiers") -> ok(seed.classifiers.let { cl ->
            mapOf("categories" to cl.categories.map(::item), "formats" to cl.formats.map(::item), "statuses" to cl.statuses.map(::item))
        })
        s.on("GET", "event-types") -> ok(seed.eventTypes.map(::withB64Ids))
        s.on("GET", "task-types") -> ok(seed.taskTypes.map(::withB64Ids))
        s.on("GET", "tasks") -> getTasks(c, user, provider)
        s.on("POST", "tasks") -> postTasks(c, user, provider)
        s.on("GET", "tasks/*/photos/*") -> taskOf(s[1], user)?.photos?.get(uuid(s[3]))?.let { bytes(it.bytes) } ?: status(404)
        s.on("POST", "tasks/*/photos") -> taskOf(s[1], user)?.let { addPhoto(c, it.photos) } ?: status(404)
        s.on("DELETE", "tasks/*/photos/*") -> taskOf(s[1], user)?.let { t -> if (t.photos.remove(uuid(s[3])) == null) status(404) else status(204) } ?: status(404)
        s.on("GET", "visit-plan") -> getVisitPlan(c, user, provider)
        s.on("GET", "track") -> getTrack(c, user)
        s.on("POST", "track") -> postTrack(c, user)
        s.on("POST", "gps-states") -> c.json()?.takeIf { it.isJsonArray }?.let { user.gpsStates.addAll(it.asJsonArray); status(204) } ?: status(400)
        s.on("POST", "time-changes") -> c.json()?.takeIf { it.isJsonArray }?.let { user.timeChanges.addAll(it.asJsonArray); status(200) } ?: status(400)
        s.on("POST", "meta") -> c.json()?.takeIf { it.isJsonObject }?.let { user.trackingScheduleMeta = it; status(204) } ?: status(400)
        s.on("POST", "fcm-token") -> {
            val token = c.json()?.takeIf { it.isJsonObject }?.asJsonObject?.str("token")
            when {
                token.isNullOrBlank() -> status(400)
                token == user.fcmToken -> status(409)
                else -> { user.fcmToken = token; status(200) }
            }
        }
        s.on("POST", "state/*") -> {
            val id = s[1].toLongOrNull()
            if (id == null || user.commands.remove(id) == null) status(404) else { user.states[id] = c.text(); status(200) }
        }
        s.on("GET", "commands/*") -> user.commands[s[1].toLongOrNull()]?.let { text(200, it) } ?: status(404)
        s.on("GET", "anomalies") -> getAnomalies(c, provider)
        else -> status(404)
    }

    private fun profile(user: User, provider: Provider) = mapOf(
        "id" to user.id, "name" to user.name, "type" to user.type, "aid" to (user.aid?.let(::b64) ?: ""),
        "provider" to mapOf(
            "id" to provider.id, "name" to provider.name, "phone" to provider.phone, "address" to provider.address,
            "email" to provider.email, "site" to provider.site, "comments" to provider.comments,
            "aid" to (provider.aid?.let(::b64) ?: ""), "schedule" to provider.schedule,
            "tariff" to TARIFF_FLAGS.associateWith { provider.tariff[it] ?: false },
            "initials" to mapOf("text" to initials(provider.name), "bgcolor" to color(provider.id), "aid" to provider.aid?.toString())
        ),
        "permissions" to user.permissions, "options" to (user.options ?: provider.options),
        "scheduleIsEnabled" to user.scheduleIsEnabled, "schedule" to user.schedule, "trackingScheduleMeta" to user.trackingScheduleMeta,
        "initials" to mapOf("text" to initials(user.name), "bgcolor" to color(user.id), "aid" to user.aid?.toString())
    )

    private fun initials(name: String) = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
    private fun color(id: Long) = COLORS[(id % COLORS.size).toInt()]

    private fun item(i: Item) = mapOf("idB64" to b64(i.id!!), "name" to i.name)
    private fun classifier(list: List<Item>, id: UUID?) = list.firstOrNull { it.id == id }?.let(::item)

    /** A seed object with its "id"/"...Id" UUID fields given as "idB64"/"...IdB64". */
    private fun withB64Ids(o: JsonObject) = JsonObject().also { out ->
        o.entrySet().forEach { (k, v) ->
            val id = if (k == "id" || k.endsWith("Id")) uuid(v.takeIf { it.isJsonPrimitive }?.asString) else null
            if (id != null) out.addProperty(k + "B64", b64(id)) else out.add(k, v)
        }
    }

    //endregion

    //region vendors

    private fun vendorOf(id: String, provider: Provider) = vendors[uuid(id)]?.takeIf { it.providerId == provider.id }

    private fun vendorLazy(v: Vendor) = mapOf(
        "idB64" to b64(v.id!!), "name" to v.name, "address" to (v.address ?: ""), "lat" to v.lat, "lon" to v.lon,
        "archive" to v.archive, "lead" to v.lead, "distributorCode" to v.distributorCode, "areaRadius" to v.areaRadius
    )

    private fun vendorDetailed(v: Vendor) = vendorLazy(v) + mapOf(
        "phone" to v.phone, "comments" to v.comments, "contacts" to v.contacts,
        "category" to classifier(seed.classifiers.categories, v.category), "format" to classifier(seed.classifiers.formats, v.format),
        "state" to classifier(seed.classifiers.statuses, v.state), "imageDefaultIdB64" to v.imageDefault?.let(::b64),
        "images" to v.images.map { (id, photo) -> mapOf("idB64" to b64(id), "created" to rfc(photo.created)) }
    )

    private fun syncError(code: Int, id: String, message: String) = mapOf("code" to code, "id" to id, "contentType" to "text", "body" to message)

    /** Saves each valid vendor (new or changed); 204 when all are saved, else 200 with a SyncError per rejected one. */
    private fun postVendors(c: Call, provider: Provider): Answer {
        val list = c.json()?.takeIf { it.isJsonArray }?.asJsonArray ?: return status(400)
        val errors = mutableListOf<Any>()
        for (e in list) {
            val o = e.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            val id = uuid(o.str("id")) ?: run { errors += syncError(400, o.str("id") ?: "", "wrong vendor id"); null } ?: continue
            val idB64 = b64(id)
            val existing = vendors[id]
            val lat = o.num("lat"); val lon = o.num("lon")
            val category = o.str("categoryIdB64")?.let(::uuid); val format = o.str("formatIdB64")?.let(::uuid)
            val state = o.str("stateIdB64")?.let(::uuid); val imageDefault = o.str("imageDefaultIdB64")?.let(::uuid)
            val error = when {
                existing != null && existing.providerId != provider.id -> syncError(403, idB64, "vendor belongs to another provider")
                o.str("name").isNullOrBlank() -> syncError(400, idB64, "name is empty")
                (lat == null) != (lon == null) || lat != null && (lat !in -90.0..90.0 || lon!! !in -180.0..180.0) ->
                    syncError(400, idB64, "wrong coordinates: $lat, $lon")
                o.str("categoryIdB64") != null && seed.classifiers.categories.none { it.id == category } -> syncError(400, idB64, "unknown category")
                o.str("formatIdB64") != null && seed.classifiers.formats.none { it.id == format } -> syncError(400, idB64, "unknown format")
                o.str("stateIdB64") != null && seed.classifiers.statuses.none { it.id == state } -> syncError(400, idB64, "unknown state")
                imageDefault != null && existing?.images?.containsKey(imageDefault) != true -> mapOf(
                    "code" to 409, "id" to idB64, "contentType" to "json",
                    "body" to listOf(mapOf("message" to "Reference to image=($imageDefault) as default, scope: vendor ($id): not found"))
                )
                else -> null
            }
            if (error != null) { errors += error; continue }
            val v = existing ?: Vendor().also { it.id = id; it.providerId = provider.id; vendors[id] = it }
            v.distributorCode = o.num("distributorCode")?.toLong() ?: v.distributorCode
            v.name = o.str("name")!!; v.address = o.str("address"); v.lat = lat; v.lon = lon; v.areaRadius = o.num("areaRadius")
            v.phone = o.str("phone"); v.comments = o.str("comments"); v.lead = o.num("lead")?.toInt() ?: 0; v.contacts = o.str("contacts")
            v.archive = o.bool("archive") ?: false; v.category = category; v.format = format; v.state = state; v.imageDefault = imageDefault
        }
        return if (errors.isEmpty()) status(204) else ok(errors)
    }

    /** Stores the multipart part named "file" (or "image") and answers [{"aidB64": id}]. */
    private fun addPhoto(c: Call, photos: MutableMap<UUID, Photo>): Answer {
        val data = multipartFile(c) ?: return text(400, """{"error":"no file part"}""")
        val id = UUID.randomUUID()
        photos[id] = Photo(System.currentTimeMillis(), data)
        return ok(listOf(mapOf("aidB64" to b64(id))))
    }

    private fun multipartFile(c: Call): ByteArray? {
        val boundary = Regex("""boundary=("?)([^";]+)\1""").find(c.header("Content-Type") ?: "")?.groupValues?.get(2) ?: return null
        MultipartReader(Buffer().write(c.body), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: return null
                val name = Regex("""name="([^"]*)"""").find(part.headers["Content-Disposition"] ?: "")?.groupValues?.get(1)
                if (name == "file" || name == "image") return part.body.readByteArray()
            }
        }
    }

    //endregion

    //region tasks, routes, visit plans

    private fun taskOf(id: String, user: User) = tasks[uuid(id)]?.takeIf { it.userId == user.id }

    private fun period(c: Call): Pair<Long, Long>? {
        val since = c.query["since"]?.toLongOrNull() ?: return null
        val till = c.query["till"]?.toLongOrNull() ?: return null
        return if (since <= till) since to till else null
    }

    private fun tz(c: Call) = c.query["tz"]?.toIntOrNull()?.takeIf { it in -18 * 3600..18 * 3600 }

    private fun taskJson(t: Task, tz: Int?) = mapOf(
        "idB64" to b64(t.id!!), "routeIdB64" to t.routeId?.let(::b64), "vendorIdB64" to t.vendorId?.let(::b64),
        "timeStr" to rfc(t.at, tz), "typeIdB64" to t.typeId?.let(::b64), "duration" to t.duration, "done" to t.done,
        "doneCode" to t.doneCode, "archived" to t.archived, "name" to t.name, "source" to t.source,
        "vpTaskIdB64" to t.vpTaskId?.let(::b64),
        "event" to t.event?.deepCopy()?.apply { parseTime(str("timeStr"))?.let { addProperty("timeStr", rfc(it, tz)) } }
    )

    private fun getTasks(c: Call, user: User, provider: Provider): Answer {
        val (since, till) = period(c) ?: return status(400)
        val tz = tz(c)
        val list = tasks.values.filter { it.userId == user.id && it.at in since..till }
        val routeIds = list.mapNotNull { it.routeId }.toSet()
        val routes = seed.routes.filter { it.userId == user.id && (it.id in routeIds || it.at in since..till) }
        return ok(mapOf(
            "tasks" to list.map { taskJson(it, tz) },
            "vendors" to list.mapNotNull { t -> vendors[t.vendorId]?.takeIf { it.providerId == provider.id } }.distinct().map(::vendorLazy),
            "routes" to routes.map { mapOf("idB64" to b64(it.id!!), "timeStr" to rfc(it.at, tz), "name" to it.name, "comments" to it.comments, "archived" to it.archived) }
        ))
    }

    /** Saves each valid task with its event; 204 when all are saved, else 200 with a SyncError per rejected one. */
    private fun postTasks(c: Call, user: User, provider: Provider): Answer {
        val list = c.json()?.takeIf { it.isJsonArray }?.asJsonArray ?: return status(400)
        val errors = mutableListOf<Any>()
        for (e in list) {
            val o = e.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            val idB64 = o.str("idB64") ?: ""
            val id = uuid(idB64)
            val time = parseTime(o.str("timeStr"))
            val vendorId = o.str("vendorIdB64")?.let(::uuid)
            val typeId = o.str("typeIdB64")?.let(::uuid)
            val event = o["event"]?.takeIf { it.isJsonObject }?.asJsonObject
            val eventType = event?.str("typeIdB64")?.let(::uuid)
            val existing = id?.let { tasks[it] }
            val error = when {
                id == null -> syncError(400, idB64, "wrong task id")
                existing != null && existing.userId != user.id -> syncError(403, idB64, "task of another user")
                time == null -> syncError(400, idB64, "wrong time: ${o.str("timeStr")}")
                o.str("vendorIdB64") != null && vendors[vendorId]?.providerId != provider.id -> syncError(404, idB64, "vendor ${o.str("vendorIdB64")} not found")
                o.str("typeIdB64") != null && seed.taskTypes.none { uuid(it.str("id")) == typeId } -> syncError(404, idB64, "task type not found")
                event != null && (uuid(event.str("idB64")) == null || parseTime(event.str("timeStr")) == null) -> syncError(400, idB64, "wrong event id or time")
                event?.str("typeIdB64") != null && seed.eventTypes.none { uuid(it.str("id")) == eventType } -> syncError(404, idB64, "event type not found")
                else -> null
            }
            if (error != null) { errors += error; continue }
            val t = existing ?: Task().also { it.id = id; it.userId = user.id; tasks[id!!] = it }
            t.at = time!!; t.vendorId = vendorId; t.typeId = typeId; t.routeId = o.str("routeIdB64")?.let(::uuid)
            t.duration = o.num("duration")?.toInt() ?: 0; t.done = o.bool("done") ?: false; t.doneCode = o.num("doneCode")?.toInt()
            t.archived = o.bool("archived") ?: false; t.name = o.str("name") ?: ""; t.source = o.num("source")?.toInt() ?: 0
            t.vpTaskId = o.str("vpTaskIdB64")?.let(::uuid)
            if (event != null) t.event = event
        }
        return if (errors.isEmpty()) status(204) else ok(errors)
    }

    private fun getVisitPlan(c: Call, user: User, provider: Provider): Answer {
        val (since, till) = period(c) ?: return status(400)
        val today = LocalDate.now(ZoneId.systemDefault())
        fun dayStart(d: Int) = today.plusDays(d.toLong()).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val plans = seed.visitPlans.filter { p -> p.userId == user.id && dayStart(p.sinceDay) <= till && (p.tillDay?.let { dayStart(it + 1) > since } ?: true) }
        val planTasks = plans.flatMap { p -> p.tasks.map { p to it } }
        return ok(mapOf(
            "plans" to plans.map {
                mapOf("idB64" to b64(it.id!!), "name" to it.name, "comments" to it.comments, "days" to it.days,
                    "sinceStr" to today.plusDays(it.sinceDay.toLong()).toString(), "tillStr" to it.tillDay?.let { d -> today.plusDays(d.toLong()).toString() },
                    "changedStr" to rfc(it.changed, tz(c)))
            },
            "tasks" to planTasks.map { (p, t) ->
                mapOf("idB64" to b64(t.id!!), "planIdB64" to b64(p.id!!), "vendorIdB64" to t.vendorId?.let(::b64),
                    "plannedAt" to t.plannedAt, "day" to t.day, "comments" to t.comments)
            },
            "vendors" to planTasks.mapNotNull { (_, t) -> vendors[t.vendorId]?.takeIf { it.providerId == provider.id } }.distinct().map(::vendorLazy)
        ))
    }

    //endregion

    //region track, anomalies

    /** Adds the points (a rewrite interval in X-Track-Modify drops the stored ones in it first); 409 from another device. */
    private fun postTrack(c: Call, user: User): Answer {
        val appId = c.header("X-Client-Fp")
        if (user.appId != null && appId != user.appId) return status(409)
        if (user.appId == null) user.appId = appId
        val list = c.json()?.takeIf { it.isJsonArray }?.asJsonArray ?: return status(400)
        val points = list.mapNotNull { e ->
            val o = e.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            val time = parseTime(o.str("time")) ?: return status(400)
            TrackPoint(time, o.num("lat") ?: return status(400), o.num("lon") ?: return status(400))
        }
        if (points.any { it.time < System.currentTimeMillis() - TRACK_MAX_AGE_MS }) return status(412)
        c.header("X-Track-Modify")?.let { h ->
            val (start, end) = h.split(',').map { parseTime(it.trim()) ?: return status(400) }.takeIf { it.size == 2 } ?: return status(400)
            user.track.removeAll { it.time in start..end }
        }
        user.track.removeAll { p -> points.any { it.time == p.time } }
        user.track.addAll(points)
        user.track.sortBy { it.time }
        return status(200)
    }

    private fun getTrack(c: Call, user: User): Answer {
        val (since, till) = period(c) ?: return status(400)
        val points = user.track.filter { it.time in since until till }
        val segments = mutableListOf<MutableList<TrackPoint>>()
        points.forEach { p -> if (segments.lastOrNull()?.last()?.let { p.time - it.time <= SEGMENT_GAP_MS } == true) segments.last() += p else segments += mutableListOf(p) }
        val distance = segments.sumOf { seg -> seg.zipWithNext { a, b -> meters(a, b) }.sum() }
        val full = c.query["full"] == "true"
        return ok(mapOf("distance" to distance, "list" to if (!full) null else segments.map { seg ->
            // the app spreads the points evenly from timeStart with step (timeEnd - timeStart) / size
            val end = if (seg.size > 1) seg.first().time + (seg.last().time - seg.first().time) * seg.size / (seg.size - 1) else seg.first().time + 1
            mapOf("timeStart" to rfc(seg.first().time, tz(c)), "timeEnd" to rfc(end, tz(c)), "points" to seg.map { listOf(it.lat, it.lon) })
        }))
    }

    private fun meters(a: TrackPoint, b: TrackPoint): Double {
        val r = Math.toRadians(1.0)
        val h = sin((b.lat - a.lat) * r / 2).let { it * it } + cos(a.lat * r) * cos(b.lat * r) * sin((b.lon - a.lon) * r / 2).let { it * it }
        return 2 * 6371008.8 * asin(sqrt(h))
    }

    private fun getAnomalies(c: Call, provider: Provider): Answer {
        val list = seed.anomalies.filter { it.providerId == provider.id }
        val lastModified = list.maxOfOrNull { it.updated } ?: 0L
        val since = c.header("If-Modified-Since")?.let { h ->
            try { ZonedDateTime.parse(h.trim().removeSuffix(" UTC").removeSuffix(" GMT") + " GMT", HTTP_DATE).toInstant().toEpochMilli() } catch (e: Exception) { null }
        }
        if (since != null && lastModified / 1000 <= since / 1000) return status(304)
        return ok(list.map { mapOf("id" to it.id, "lat" to it.lat, "lon" to it.lon, "radius" to it.radius, "name" to it.name, "updatedTimeStr" to rfc(it.updated)) })
            .header("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(lastModified).atZone(ZoneOffset.UTC)))
    }

    //endregion

    //region main API, files, geocoding

    private fun mainApi(c: Call, p: String): Answer {
        val s = Segments(c.method, p)
        return when {
            s.on("GET", "time/now") -> System.currentTimeMillis().let { ok(mapOf("millisecond" to it, "utc" to Instant.ofEpochMilli(it).toString())) }
            s.on("GET", "profile") -> userOf(c)?.let { u ->
                ok(mapOf("id" to u.id, "name" to u.name, "type" to u.type, "phone" to (u.phone ?: ""), "aid" to (u.aid?.let(::b64) ?: ""),
                    "initials" to mapOf("text" to initials(u.name), "bgcolor" to color(u.id), "aid" to u.aid?.toString())))
            } ?: status(401)
            s.on("GET", "avatars/*") -> avatars[uuid(s[1])]?.let { bytes(it) } ?: status(404)
            s.on("POST", "avatars") -> multipartFile(c)?.let { data ->
                val id = UUID.randomUUID()
                avatars[id] = data
                userOf(c)?.aid = id
                ok(mapOf("aid" to b64(id)))
            } ?: text(400, """{"error":"no image part"}""")
            else -> status(404)
        }
    }

    private fun updateFiles(c: Call, name: String): Answer {
        if (c.method != "GET") return status(405)
        val u = seed.update
        return when (name) {
            "info.json" -> ok(mapOf("version" to u.version, "versionCode" to u.versionCode, "minVersionCode" to u.minVersionCode,
                "date" to u.date, "path" to "tochki.apk", "pathOnAppServer" to "tochki.apk"))
            "tochki.apk", "tochki_test.apk" -> bytes(placeholderApk("${u.version} (${u.versionCode}) $name"), "application/vnd.android.package-archive")
            else -> status(404)
        }
    }

    /** A small zip (as an APK is) naming the version; a placeholder, not an installable app. */
    private fun placeholderApk(text: String) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { it.putNextEntry(ZipEntry("placeholder.txt")); it.write("Tochki update placeholder $text\n".toByteArray()) }
    }.toByteArray()

    private fun vandalZones(c: Call, name: String): Answer {
        val zones = seed.vzones ?: return status(404)
        return when {
            c.method != "GET" -> status(405)
            name == "version.json" -> ok(mapOf("version" to zones["version"]))
            name == "vzones.json" -> ok(mapOf("list" to zones["list"]))
            else -> status(404)
        }
    }

    /** Places whose display_name holds every word of q, nominatim-style (lat and lon as strings). */
    private fun search(c: Call): Answer {
        val words = (c.query["q"] ?: "").lowercase(Locale.ROOT).split(Regex("""[\s,]+""")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return ok(emptyList<Any>())
        // Here place_id is the 1-based position of the place in this answer, so one place can get
        // a different id in another search, and importance is always 0.5, unlike Nominatim, where
        // place_id identifies the place itself and importance is computed for each place.
        return ok(seed.places.filter { p -> words.all { it in p.display_name.lowercase(Locale.ROOT) } }.mapIndexed { i, p ->
            mapOf("place_id" to i + 1, "osm_type" to "node", "lat" to p.lat.toString(), "lon" to p.lon.toString(),
                "display_name" to p.display_name, "class" to p.cls, "type" to p.type, "importance" to 0.5)
        })
    }

    //endregion

    //region WebDAV

    private fun webdav(c: Call, path: String): Answer {
        val expected = "Basic " + Base64.getEncoder().encodeToString("${seed.webdav.user}:${seed.webdav.password}".toByteArray())
        if (c.header("Authorization") != expected) return status(401).header("WWW-Authenticate", "Basic realm=\"webdav\"")
        val file = File(webdavRoot, path.trim('/')).canonicalFile
        if (!file.path.startsWith(webdavRoot.canonicalPath)) return status(403)
        return when (c.method) {
            "GET" -> if (file.isFile) bytes(file.readBytes(), "application/octet-stream") else status(404)
            "PUT" -> when {
                file.isDirectory -> status(405)
                file.parentFile?.isDirectory != true -> status(409)
                else -> { val existed = file.exists(); file.writeBytes(c.body); status(if (existed) 204 else 201) }
            }
            "MKCOL" -> when {
                file.exists() -> status(405)
                file.parentFile?.isDirectory != true -> status(409)
                else -> { file.mkdir(); status(201) }
            }
            "DELETE" -> if (file.exists() && file != webdavRoot.canonicalFile && file.deleteRecursively()) status(204) else status(404)
            "PROPFIND" -> {
                if (!file.exists()) return status(404)
                // Any Depth other than "0", including a missing header or "infinity", lists only
                // this resource and its direct children here, unlike RFC 4918 WebDAV, where a
                // PROPFIND with no Depth header counts as infinity and also lists everything
                // deeper.
                val list = listOf(file) + if (c.header("Depth") != "0" && file.isDirectory) file.listFiles()!!.sortedBy { it.name } else emptyList()
                val xml = list.joinToString("", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<d:multistatus xmlns:d=\"DAV:\">", "</d:multistatus>\n") { f ->
                    val href = "/webdav/" + f.relativeTo(webdavRoot.canonicalFile).invariantSeparatorsPath + if (f.isDirectory && f != webdavRoot.canonicalFile) "/" else ""
                    "<d:response><d:href>${href.replace("//", "/")}</d:href><d:propstat><d:prop>" +
                        (if (f.isDirectory) "<d:resourcetype><d:collection/></d:resourcetype>" else "<d:resourcetype/><d:getcontentlength>${f.length()}</d:getcontentlength>") +
                        "<d:getlastmodified>${HTTP_DATE.format(Instant.ofEpochMilli(f.lastModified()).atZone(ZoneOffset.UTC))}</d:getlastmodified>" +
                        "</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>"
                }
                Answer(207, xml.toByteArray(), "application/xml; charset=utf-8")
            }
            else -> status(405)
        }
    }

    //endregion

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
    private fun JsonObject.num(key: String): Double? = get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble
    private fun JsonObject.bool(key: String): Boolean? = get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean

    companion object {
        /** The tariff keys the app reads (settings/Tariff.kt); the profile always sends each of them. */
        val TARIFF_FLAGS = listOf("tochki.tasks", "tochki.tasks.files", "tochki.vendors.images", "tochki.tracks",
            "tochki.vendors.editable", "tochki.photos.only_camera")
        private val COLORS = listOf("#1e88e5", "#43a047", "#f4511e", "#8e24aa", "#00897b", "#6d4c41")
        /** RFC 3339 with millis and a +hhmm offset, which both the app's "yyyy-MM-dd'T'HH:mm:ss.SSSZ" readers take. */
        private val RFC_OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxx", Locale.US)
        private val HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME
        private const val SEGMENT_GAP_MS = 10 * 60_000L
        private const val TRACK_MAX_AGE_MS = 62L * 86_400_000L

        /** Starts the stand-in on 127.0.0.1: args = [port (default 8089), seed file]. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StandInServer(File(args.getOrNull(1) ?: "stubs/server/seed.json")).start(args.getOrNull(0)?.toInt() ?: 8089)
            Runtime.getRuntime().addShutdownHook(Thread { server.shutdown() })
            Thread.currentThread().join()
        }
    }
}
