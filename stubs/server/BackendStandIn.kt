// Stand-in for the app's REST backend (https://app.example/api), which can't be had here: HTTP server, JSON helpers, seed loading.
package stubs.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets.ISO_8859_1
import java.nio.charset.StandardCharsets.UTF_8
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * In-process replacement for the backend: `start()` binds 127.0.0.1 (port 0 = any free port) and
 * serves the API under `/api`; point the app's base URL at [baseUrl]. State lives in memory and is
 * lost on [stop]. The seed comes from [seedPath], else the system property `backend.seed`, else
 * `stubs/server/seed.json` (relative to the working directory), else the classpath.
 */
class BackendStandIn(private val seedPath: String? = null) {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    var port: Int = 0
        private set
    val baseUrl: String get() = "http://127.0.0.1:$port/api"

    fun start(port: Int = 0): Int {
        check(server == null) { "BackendStandIn is already started" }
        val seed = loadSeed(seedPath)
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        this.port = http.address.port
        val api = Api(seed, baseUrl)
        http.createContext("/") { ex -> api.handle(ex) }
        pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        http.executor = pool
        http.start()
        server = http
        return this.port
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }
}

internal val gson = GsonBuilder().disableHtmlEscaping().create()

/** Reads the seed and replaces `{today}`, `{today+N}`, `{today-N}` (yyyy-MM-dd) and `{year}`. */
internal fun loadSeed(path: String?): JsonObject {
    val file = (path ?: System.getProperty("backend.seed"))?.let(::File) ?: File("stubs/server/seed.json")
    val text = if (file.exists()) file.readText() else
        listOf("/stubs/server/seed.json", "/seed.json").firstNotNullOfOrNull { BackendStandIn::class.java.getResource(it)?.readText() }
            ?: error("seed.json not found: ${file.absolutePath}, nor on the classpath")
    val today = LocalDate.now()
    val filled = Regex("""\{today([+-]\d+)?\}""").replace(text) { today.plusDays(it.groupValues[1].ifEmpty { "0" }.toLong()).toString() }
    return JsonParser.parseString(filled.replace("{year}", today.year.toString())).asJsonObject
}

// ---- errors and replies -------------------------------------------------------------------

internal class ApiError(val status: Int, val body: JsonElement) : RuntimeException(body.toString())
internal class Reply(val status: Int, val body: Any?, val type: String? = null)

internal fun fail(status: Int, message: String): Nothing = throw ApiError(status, obj("error" to message))

/** 422 with the nested shape Utils.handleAPIError reads: {"error": "{\"field\": [\"message\"]}"}. */
internal fun invalid(vararg fields: Pair<String, String>): Nothing =
    throw ApiError(422, obj("error" to gson.toJson(fields.associate { it.first to listOf(it.second) })))

internal fun need(o: JsonObject, vararg keys: String) {
    val missing = keys.filter { o.str(it).isNullOrBlank() }
    if (missing.isNotEmpty()) invalid(*missing.map { it to "The ${it.replace('_', ' ')} field is required." }.toTypedArray())
}

// ---- JSON helpers -------------------------------------------------------------------------

internal fun jsonOf(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject().also { o -> v.forEach { (k, x) -> o.add(k.toString(), jsonOf(x)) } }
    is Iterable<*> -> JsonArray().also { a -> v.forEach { a.add(jsonOf(it)) } }
    else -> gson.toJsonTree(v)
}

internal fun obj(vararg p: Pair<String, Any?>): JsonObject = JsonObject().also { o -> p.forEach { (k, v) -> o.add(k, jsonOf(v)) } }
internal operator fun JsonObject.set(k: String, v: Any?) = add(k, jsonOf(v))
internal fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
internal fun JsonObject.int(k: String): Int? = str(k)?.trim()?.toDoubleOrNull()?.toInt()
internal fun JsonObject.num(k: String): Double = str(k)?.trim()?.toDoubleOrNull() ?: 0.0
internal fun JsonObject.o(k: String): JsonObject? = get(k)?.takeIf { it.isJsonObject }?.asJsonObject
internal fun JsonObject.list(k: String): List<JsonObject> =
    get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonObject }?.map { it.asJsonObject } ?: emptyList()
internal fun JsonObject.merge(b: JsonObject, vararg skip: String) = b.entrySet().forEach { (k, v) -> if (k !in skip) add(k, v.deepCopy()) }
internal fun List<JsonObject>.byId(id: String?): JsonObject? = firstOrNull { id != null && it.str("id") == id }
internal fun <T> MutableList<JsonObject>.upsert(item: JsonObject, key: (JsonObject) -> T) {
    val k = key(item); removeIf { key(it) == k }; add(item)
}

// ---- dates --------------------------------------------------------------------------------

private val dateForms = listOf("yyyy-M-d", "d-MMM-yyyy", "d/M/yyyy").map { DateTimeFormatter.ofPattern(it, Locale.ENGLISH) }

/** Parses yyyy-MM-dd (also unpadded, with a time after it) or dd-MMM-yyyy; null if neither. */
internal fun day(s: String?): LocalDate? {
    val t = s?.trim()?.substringBefore(' ')?.substringBefore('T')?.takeIf { it.isNotEmpty() } ?: return null
    return dateForms.firstNotNullOfOrNull { f -> try { LocalDate.parse(t, f) } catch (e: Exception) { null } }
}
internal fun isoDay(s: String?): String? = day(s)?.toString() ?: s
internal fun today(): String = LocalDate.now().toString()
internal fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
internal fun inRange(s: String?, from: LocalDate, to: LocalDate) = day(s)?.let { !it.isBefore(from) && !it.isAfter(to) } ?: false

// ---- HTTP plumbing ------------------------------------------------------------------------

internal class Route(val method: String, pattern: String, val public: Boolean, val handler: (Call) -> Any?) {
    private val segs = pattern.trim('/').split('/')
    fun match(path: List<String>): Map<String, String>? {
        if (path.size != segs.size) return null
        val p = HashMap<String, String>()
        for ((s, v) in segs.zip(path)) if (s.startsWith("{")) p[s.trim('{', '}')] = v else if (s != v) return null
        return p
    }
}

internal class Call(val p: Map<String, String>, private val query: Map<String, String>, val raw: ByteArray, val contentType: String, val userId: Int?) {
    val body: JsonElement? by lazy {
        if (raw.isEmpty()) null else try { JsonParser.parseString(String(raw, UTF_8)) } catch (e: Exception) { fail(400, "The body is not valid JSON") }
    }
    val school: Int get() = p.getValue("school").toInt()
    fun q(k: String): String? = query[k]?.trim()?.takeIf { it.isNotEmpty() }
    fun obj(): JsonObject = body?.takeIf { it.isJsonObject }?.asJsonObject ?: fail(400, "A JSON object body is expected")
    fun list(): List<JsonObject> = body?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonObject }?.map { it.asJsonObject }
        ?: fail(400, "A JSON array body is expected")
}

internal class Part(val name: String?, val filename: String?, val type: String?, val bytes: ByteArray)

/** Splits a multipart/form-data body; the boundary comes from the Content-Type or the body's first line. */
internal fun multipart(raw: ByteArray, contentType: String): List<Part> {
    val text = String(raw, ISO_8859_1)
    val boundary = Regex("boundary=\"?([^\";,]+)\"?").find(contentType)?.groupValues?.get(1)
        ?: text.substringBefore("\r\n").takeIf { it.startsWith("--") }?.removePrefix("--") ?: return emptyList()
    return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.mapNotNull { chunk ->
        val head = chunk.substringBefore("\r\n\r\n", "").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        val disp = Regex("(?i)content-disposition:[^\r\n]*").find(head)?.value ?: ""
        Part(Regex("(?<![A-Za-z])name=\"([^\"]*)\"").find(disp)?.groupValues?.get(1),
            Regex("filename=\"([^\"]*)\"").find(disp)?.groupValues?.get(1),
            Regex("(?i)content-type:\\s*([^\r\n]+)").find(head)?.groupValues?.get(1)?.trim(),
            chunk.substring(head.length + 4).removeSuffix("\r\n").toByteArray(ISO_8859_1))
    }
}

internal fun contentTypeOf(name: String) = when (name.substringAfterLast('.').lowercase()) {
    "pdf" -> "application/pdf"; "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; else -> "application/octet-stream"
}

internal fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
    URLDecoder.decode(it.substringBefore('='), UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), UTF_8)
}

/** Resolves the route (literal segments win over `{params}`), checks the token, runs the handler under one lock. */
internal abstract class Server {
    abstract val routes: List<Route>
    abstract fun userOf(authorization: String?): Int
    abstract fun checkScope(p: Map<String, String>)

    fun handle(ex: HttpExchange) {
        val reply = try { dispatch(ex) } catch (e: ApiError) { Reply(e.status, e.body) } catch (e: Exception) {
            e.printStackTrace(); Reply(500, obj("error" to "Internal error: $e"))
        }
        val (bytes, type) = when (val b = reply.body) {
            is ByteArray -> b to (reply.type ?: "application/octet-stream")
            is String -> b.toByteArray(UTF_8) to (reply.type ?: "text/plain; charset=utf-8")
            null -> ByteArray(0) to "text/plain; charset=utf-8"
            else -> gson.toJson(jsonOf(b)).toByteArray(UTF_8) to "application/json; charset=utf-8"
        }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun dispatch(ex: HttpExchange): Reply {
        val path = ex.requestURI.rawPath.replace(Regex("/{2,}"), "/").trimEnd('/')
        if (path != "/api" && !path.startsWith("/api/")) fail(404, "Not found: $path")
        val segs = path.removePrefix("/api").split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, UTF_8) }
        val override = ex.requestHeaders.getFirst("X-HTTP-Method-Override")
        val method = (if (ex.requestMethod.equals("POST", true) && override != null) override else ex.requestMethod).uppercase()
        val found = routes.mapNotNull { r -> r.match(segs)?.let { r to it } }
        if (found.isEmpty()) fail(404, "Not found: /${segs.joinToString("/")}")
        val (route, params) = found.filter { it.first.method == method }.minByOrNull { it.second.size }
            ?: fail(405, "Method $method is not allowed on /${segs.joinToString("/")}")
        val raw = ex.requestBody.use { it.readBytes() }
        return synchronized(this) {
            val user = if (route.public) null else userOf(ex.requestHeaders.getFirst("Authorization"))
            checkScope(params)
            val result = route.handler(Call(params, parseQuery(ex.requestURI.rawQuery), raw, ex.requestHeaders.getFirst("Content-Type") ?: "", user))
            // Stored records are written out while the lock is held, so no other request changes them meanwhile.
            when (result) {
                is Reply -> result
                is String, is ByteArray, null -> Reply(200, result)
                else -> Reply(200, gson.toJson(jsonOf(result)), "application/json; charset=utf-8")
            }
        }
    }
}
