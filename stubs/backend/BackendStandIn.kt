// Stand-in for the app's backend API (https://<api host>/v1/...): see README, "Stand-ins".
// A small local HTTPS server (okhttp's MockWebServer) that does the bookkeeping for real, per user: captures,
// uploads, results, thumbnails, PDF reports, credits and deletes. The video analysis itself is a plain
// stand-in computed from what was uploaded. start() points this JVM's HTTPS at it by settings only: the
// API host is reached through it as a CONNECT proxy, and its certificate is trusted for that host.
package backend

import com.amplifyframework.auth.cognito.CognitoUserPool
import java.io.File
import java.security.KeyStore
import java.util.Locale
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.math.abs
import okhttp3.MultipartReader
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject

class BackendStandIn private constructor(private val apiHost: String) : Dispatcher() {

    private class Capture(val id: String, var metadata: JSONObject) {
        val uploadPolicy = UUID.randomUUID().toString()
        var video: ByteArray? = null
    }

    private class Account {
        var credits = 0
        val captures = mutableMapOf<String, Capture>()
    }

    private val accounts = mutableMapOf<String, Account>()
    private val seenPurchaseTokens = mutableSetOf<String>()

    // ---- stand-in calls, for tests and the start example ----

    @Synchronized
    fun grantCredits(email: String, credits: Int) {
        account(email).credits += credits
    }

    @Synchronized
    fun credits(email: String) = account(email).credits

    /** The metadata the app sent for a capture, or null when the server holds no such capture. */
    @Synchronized
    fun metadata(email: String, id: String): JSONObject? = account(email).captures[id]?.metadata

    @Synchronized
    fun video(email: String, id: String): ByteArray? = account(email).captures[id]?.video

    /** The analysis result the server gives for a capture whose video is in. */
    @Synchronized
    fun result(email: String, id: String): JSONObject? =
        account(email).captures[id]?.takeIf { it.video?.isNotEmpty() == true }?.let { analyse(it) }

    // ---- the API ----

    override fun peek(): MockResponse = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") return peek()
        val url = request.requestUrl ?: return status(400)
        val path = url.pathSegments
        // Requests come through the CONNECT tunnel: the API host is the Host header, not this server's address.
        if (request.getHeader("Host")?.substringBefore(":") != apiHost) return status(404)
        if (path.size == 2 && path[0] == "upload" && request.method == "POST") return upload(path[1], request)
        if (path.firstOrNull() != "v1") return status(404)

        val email = request.getHeader("Authorization")?.removePrefix("Bearer ")
            ?.let { CognitoUserPool.verifyIdToken(it) } ?: return status(401)
        val account = account(email)
        val capture = path.getOrNull(2)?.let { account.captures[it] }
        val route = "${request.method} ${path.getOrNull(1)}" + if (path.size > 2) "/{id}" else ""
        return when (route) {
            "POST captures" -> keepCapture(account, null, JSONObject(request.body.readUtf8()))
            "POST captures/{id}" -> capture?.let { keepCapture(account, it, JSONObject(request.body.readUtf8())) }
            "GET captures/{id}" -> capture?.let { json(processing(it)) }
            "DELETE captures/{id}" -> capture?.let { account.captures.remove(it.id); status(200) }
            "GET thumbnail/{id}" -> capture?.let { MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(thumbnail(it))) }
            "GET reports/{id}" -> capture?.let { pdf(listOf("Speed report", "Capture ${it.id}") + resultLines(it)) }
            "GET summary" -> url.queryParameterValues("id").map { id -> account.captures[id] ?: return status(404) }
                .takeIf { it.isNotEmpty() }
                ?.let { captures -> pdf(listOf("Summary report", "${captures.size} captures") + captures.flatMap { resultLines(it) }) }
            "GET credits" -> json(JSONObject().put("availableCredits", account.credits))
            "POST credits" -> validatePurchase(account, JSONObject(request.body.readUtf8()))
            else -> null
        } ?: status(404)
    }

    /** One credit buys an analysis: without one the server answers 402 Payment Required. */
    private fun keepCapture(account: Account, existing: Capture?, metadata: JSONObject): MockResponse {
        if (account.credits <= 0) return status(402)
        account.credits -= 1
        val capture = existing?.also { it.metadata = metadata }
            ?: Capture(UUID.randomUUID().toString(), metadata).also { account.captures[it.id] = it }
        return uploadAnswer(capture)
    }

    private fun uploadAnswer(capture: Capture) = json(JSONObject().put("id", capture.id).put("uploadData",
        JSONObject().put("url", "https://$apiHost/upload/${capture.id}").put("key", capture.id).put("policy", capture.uploadPolicy)))

    /** The pre-signed upload: the form fields handed out with the capture, then the file. */
    private fun upload(id: String, request: RecordedRequest): MockResponse {
        val capture = accounts.values.firstNotNullOfOrNull { it.captures[id] } ?: return status(404)
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")?.takeIf { it.isNotEmpty() }
            ?: return status(400)
        val fields = mutableMapOf<String, ByteArray>()
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = part.headers["Content-Disposition"]?.substringAfter("name=\"")?.substringBefore("\"") ?: continue
                fields[name] = part.body.readByteArray()
            }
        }
        if (fields["policy"]?.let { String(it) } != capture.uploadPolicy) return status(403)
        capture.video = fields["file"] ?: return status(400)
        return status(204)
    }

    private fun processing(capture: Capture): JSONObject {
        val video = capture.video
        return JSONObject().put("processingComplete", video?.isNotEmpty() == true)
            .put("processingError", video?.isEmpty() == true)
            .apply { if (video?.isNotEmpty() == true) put("result", analyse(capture)) }
    }

    /** The stand-in analysis: the road and limit follow the capture's location, the speed its video. */
    private fun analyse(capture: Capture): JSONObject {
        val video = capture.video!!
        val metadata = capture.metadata
        val result = JSONObject().put("processingSuccessful", false).put("wheelBaseSuccess", false)
        if (!metadata.has("latitude") || !metadata.has("longitude")) {
            return result.put("failureMode", "No location was recorded with the capture.")
        }
        val latitude = metadata.getDouble("latitude")
        val longitude = metadata.getDouble("longitude")
        val checksum = CRC32().apply { update(video) }.value
        val proMode = metadata.optBoolean("proMode")
        return result.put("processingSuccessful", true)
            .put("locationString", String.format(Locale.UK, "Road at %.3f, %.3f", latitude, longitude))
            .put("postCode", "PC%04d".format((abs(latitude * 100).toLong() + abs(longitude * 100).toLong()) % 10000))
            .put("speedLimit", listOf(20, 30, 40, 50, 60, 70)[((abs(latitude) + abs(longitude)) * 1000).toLong().mod(6)])
            .put("speed", 15 + (checksum % 600) / 10.0)
            .put("units", "mph")
            .put("dtSeconds", 0.5 + video.size % 100 / 100.0)
            .put("wheelBaseSuccess", proMode)
            .apply { if (proMode) put("wheelBaseMetres", 2.7) }
    }

    private fun resultLines(capture: Capture): List<String> {
        val result = capture.video?.takeIf { it.isNotEmpty() }?.let { analyse(capture) } ?: return listOf("${capture.id}: not analysed")
        if (!result.getBoolean("processingSuccessful")) return listOf("${capture.id}: ${result.getString("failureMode")}")
        return listOf("${result.getString("locationString")} ${result.getString("postCode")}: " +
            "${result.getDouble("speed")} ${result.getString("units")} (limit ${result.getInt("speedLimit")})")
    }

    private fun validatePurchase(account: Account, body: JSONObject): MockResponse {
        val credits = PACKS[body.optString("productID")]
        val token = body.optString("validationData")
        val valid = credits != null && token.isNotEmpty() && seenPurchaseTokens.add(token)
        if (valid) account.credits += credits!!
        return json(JSONObject().put("success", valid))
    }

    private fun account(email: String) = accounts.getOrPut(email) { Account() }

    private fun status(code: Int) = MockResponse().setResponseCode(code)

    private fun json(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    /** A one-page PDF listing the lines. */
    private fun pdf(lines: List<String>): MockResponse {
        val text = lines.mapIndexed { i, line ->
            "BT /F1 12 Tf 50 ${790 - 18 * i} Td (${line.replace(Regex("[^ -~]"), "?").replace(Regex("([()\\\\])"), "\\\\$1")}) Tj ET"
        }.joinToString("\n")
        val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length ${text.length} >>\nstream\n$text\nendstream")
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, body -> out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") } }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return MockResponse().setHeader("Content-Type", "application/pdf").setBody(out.toString())
    }

    /** A small PNG in one colour taken from the video. */
    private fun thumbnail(capture: Capture): ByteArray {
        val colour = CRC32().apply { update(capture.video ?: ByteArray(0)) }.value
        val row = ByteArray(1 + 16 * 3) { i -> if (i == 0) 0 else (colour shr (8 * ((i - 1) % 3))).toByte() }
        val pixels = Buffer().apply { repeat(9) { write(row) } }.readByteArray()
        val deflater = Deflater().apply { setInput(pixels); finish() }
        val compressed = Buffer().apply { val chunk = ByteArray(1024); while (!deflater.finished()) write(chunk, 0, deflater.deflate(chunk)) }
        fun chunk(out: Buffer, type: String, data: ByteArray) {
            val crc = CRC32().apply { update(type.toByteArray()); update(data) }
            out.writeInt(data.size).writeUtf8(type).write(data).writeInt(crc.value.toInt())
        }
        return Buffer().apply {
            write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
            chunk(this, "IHDR", Buffer().writeInt(16).writeInt(9).writeByte(8).writeByte(2).writeByte(0).writeByte(0).writeByte(0).readByteArray())
            chunk(this, "IDAT", compressed.readByteArray())
            chunk(this, "IEND", ByteArray(0))
        }.readByteArray()
    }

    companion object {
        /** The credit packs the app sells, by product ID. */
        private val PACKS = mapOf("credits_1000" to 1000)
        private const val TRUST_STORE_PASSWORD = "stand-in"
        private var running: BackendStandIn? = null

        /**
         * Starts the server for the API host (once per JVM) and points this JVM's HTTPS at it: the
         * https.proxyHost/https.proxyPort settings make it the CONNECT proxy, and javax.net.ssl.trustStore
         * holds its certificate authority. Clients built afterwards reach it unchanged.
         */
        @Synchronized
        fun start(apiHost: String): BackendStandIn {
            running?.let { if (it.apiHost == apiHost) return it }
            val standIn = BackendStandIn(apiHost)
            val authority = HeldCertificate.Builder().certificateAuthority(0).commonName("Backend stand-in").build()
            val certificate = HeldCertificate.Builder().signedBy(authority).addSubjectAlternativeName(apiHost).build()
            val server = MockWebServer()
            server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate, authority.certificate).build()
                .sslSocketFactory(), true)
            server.protocols = listOf(Protocol.HTTP_1_1)
            server.dispatcher = standIn
            server.start()
            val trustStore = File.createTempFile("backend-stand-in", ".p12").apply { deleteOnExit() }
            KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("backend-stand-in", authority.certificate)
                trustStore.outputStream().use { store(it, TRUST_STORE_PASSWORD.toCharArray()) }
            }
            System.setProperty("https.proxyHost", server.hostName)
            System.setProperty("https.proxyPort", server.port.toString())
            System.setProperty("javax.net.ssl.trustStore", trustStore.path)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD)
            running = standIn
            return standIn
        }
    }
}
