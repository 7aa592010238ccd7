/*
 * Wraps the patient-facing platform HTTP API. Each public method builds a JSON request, or a
 * multipart one in uploadRawSignal, and sends it through requestJson or a hand-built connection,
 * then maps the JSON reply into app model objects. Every call shares one PlatformSessionStore,
 * which supplies the cookie header and CSRF token and is updated from each response's Set-Cookie
 * headers. The store is cleared on a 401, on logout, and when a returned patient id differs from
 * the expected one. Sign-in comes first: login or register creates the session and then verifies
 * it with authMe. Every method performs blocking network I/O.
 */
package ai.biosphere.health.network

import ai.biosphere.health.data.PlatformSessionStore
import ai.biosphere.health.model.ClinicAppointment
import ai.biosphere.health.model.ClinicMedication
import ai.biosphere.health.model.ClinicRecord
import ai.biosphere.health.model.ClinicSnapshot
import ai.biosphere.health.model.GeneralInfo
import ai.biosphere.health.model.MobileVitalUpload
import ai.biosphere.health.model.PlatformIdentity
import ai.biosphere.health.model.PredictionFactor
import ai.biosphere.health.model.RawSignalBatch
import ai.biosphere.health.model.RawSignalCodec
import ai.biosphere.health.model.RawSignalReceipt
import ai.biosphere.health.model.RawSignalType
import ai.biosphere.health.model.RiskDashboardState
import ai.biosphere.health.model.RiskModelType
import ai.biosphere.health.model.TriageTurnResult
import ai.biosphere.health.model.TriageTurnState
import ai.biosphere.health.model.ValidatedRiskPrediction
import ai.biosphere.health.model.VitalSigns

import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no state of its own beyond the normalized base URL; all session state lives in
 * sessionStore.
 */
class PlatformPatientClient(baseUrl: String, private val sessionStore: PlatformSessionStore) {
    /**
     * Trailing slashes are removed so that paths, which all begin with '/', join without doubling;
     * a base of "host/api//" becomes "host/api", and "/auth/me" then appends cleanly.
     */
    private val baseUrl = baseUrl.trimEnd('/')

    fun login(identifier: String, password: String): PlatformIdentity {
        // Any earlier session is dropped first so old cookies or an old CSRF token are not sent
        // along with the new credentials.
        sessionStore.clear()
        // Only the identifier is trimmed; the password is sent exactly as entered.
        val loginPayload = JSONObject()
            .put("identifier", identifier.trim())
            .put("password", password)
        // The reply body is discarded. What carries over is the Set-Cookie headers that
        // requestJson stores, which authMe then uses to read the identity.
        requestJson("POST", "/auth/login", loginPayload, requireAuth = false)
        // If the identity lookup fails, the partly created session is cleared before the error is
        // rethrown, so the store is not left holding cookies for an unverified identity.
        return try {
            authMe()
        } catch (error: Exception) {
            sessionStore.clear()
            throw error
        }
    }

    /**
     * Follows the same sequence as login: clear, post the credentials without auth, then confirm
     * the identity with authMe, clearing again if that fails.
     */
    fun register(email: String, password: String): PlatformIdentity {
        sessionStore.clear()
        val registerPayload = JSONObject()
            .put("email", email.trim())
            .put("password", password)
        requestJson("POST", "/auth/register", registerPayload, requireAuth = false)
        return try {
            authMe()
        } catch (error: Exception) {
            sessionStore.clear()
            throw error
        }
    }

    fun requestPasswordReset(email: String): Boolean {
        val response = requestJson("POST", "/auth/password-reset/request", JSONObject().put("email", email.trim()), requireAuth = false)
        // A missing email_delivery flag reads as false, so true means the server explicitly
        // reported that a reset email went out.
        return response.optBoolean("email_delivery", false)
    }

    fun confirmPasswordReset(token: String, password: String) {
        // Success is signalled only by returning normally; requestJson throws PlatformApiException
        // on any non-2xx status.
        requestJson("POST", "/auth/password-reset/confirm", JSONObject().put("token", token.trim()).put("password", password), requireAuth = false)
    }

    fun authMe(): PlatformIdentity {
        val body = requestJson("GET", "/auth/me", null, requireAuth = true)
        // Both snake_case and camelCase keys are accepted, with snake_case tried first.
        val patientId = body.optString("patient_id").ifBlank { body.optString("patientId") }
        val userId = body.optString("user_id").ifBlank { body.optString("userId") }
        // A blank patient id is reported as a 502 malformed reply because the identity checks
        // elsewhere compare against this id.
        if (patientId.isBlank()) throw PlatformApiException(502, "Invalid BioSphere identity response")
        // For profileComplete, the snake_case key wins whenever it is present, even when its value
        // is false; the camelCase key is read only when the snake_case key is absent.
        return PlatformIdentity(
            patientId = patientId,
            userId = userId,
            username = body.optString("username", "patient"),
            email = body.nullableString("email"),
            profileComplete = if (body.has("profile_complete")) body.optBoolean("profile_complete", false) else body.optBoolean("profileComplete", false)
        )
    }

    fun loadAuthenticatedProfile(expectedPatientId: String): GeneralInfo {
        val body = requestJson("GET", "/profile", null, requireAuth = true)
        // The returned patient id must match expectedPatientId. Otherwise assertProfileIdentity
        // clears the session and throws 409.
        assertProfileIdentity(body, expectedPatientId)
        return parseGeneralInfo(body)
    }

    fun updateAuthenticatedProfile(expectedPatientId: String, profile: GeneralInfo): GeneralInfo {
        // Validation runs before any network call. "42" passes, while "42.5" or "" throws 422. The
        // trimmed name needs at least two characters.
        val age = profile.age.toIntOrNull()
            ?: throw PlatformApiException(422, "Age is required before saving your profile")
        val fullName = profile.fullName.trim()
        if (fullName.length < 2) {
            throw PlatformApiException(422, "Full name is required before saving your profile")
        }
        // Gender text is normalized to the four values sent as sex. " F " becomes "female", and
        // "Woman" falls through to "unknown".
        val sex = when (profile.gender.trim().lowercase()) {
            "female", "f" -> "female"
            "male", "m" -> "male"
            "other" -> "other"
            else -> "unknown"
        }
        // The current profile is fetched and its identity checked before the PUT, so no write is
        // sent while the session belongs to a different patient.
        val current = requestJson("GET", "/profile", null, requireAuth = true)
        assertProfileIdentity(current, expectedPatientId)
        // Blank optional text becomes JSON null rather than "", and unparsable height or weight
        // becomes null. List fields are trimmed and drop blank entries, so medications [" aspirin
        // ", ""] is sent as ["aspirin"].
        val payload = JSONObject()
            .put("full_name", fullName)
            .put("age", age)
            .put("sex", sex)
            .put("phone", profile.phone.trim().ifBlank { JSONObject.NULL })
            .put("email", profile.email.trim().ifBlank { JSONObject.NULL })
            .put("height_cm", profile.heightCm.toDoubleOrNull() ?: JSONObject.NULL)
            .put("weight_kg", profile.weightKg.toDoubleOrNull() ?: JSONObject.NULL)
            .put("date_of_birth", profile.dateOfBirth.trim().ifBlank { JSONObject.NULL })
            .put("country", profile.country.trim().ifBlank { JSONObject.NULL })
            .put("city", profile.city.trim().ifBlank { JSONObject.NULL })
            .put("blood_group", profile.bloodGroup.trim().ifBlank { JSONObject.NULL })
            .put("chronic_conditions", JSONArray(profile.chronicConditions.map { it.trim() }.filter { it.isNotBlank() }))
            .put("medications", JSONArray(profile.medications.map { it.trim() }.filter { it.isNotBlank() }))
            .put("allergies", JSONArray(profile.allergies.map { it.trim() }.filter { it.isNotBlank() }))
            .put("emergency_contact_name", profile.emergencyContactName.trim().ifBlank { JSONObject.NULL })
            .put("emergency_contact_phone", profile.emergencyContactPhone.trim().ifBlank { JSONObject.NULL })
        // The saved reply is checked again and then parsed, so the returned GeneralInfo reflects
        // what the server stored rather than the input.
        val saved = requestJson("PUT", "/profile", payload, requireAuth = true)
        assertProfileIdentity(saved, expectedPatientId)
        return parseGeneralInfo(saved)
    }

    /**
     * Checks both key spellings. A blank id is handled the same as a different one: the session
     * store is cleared, then 409 is thrown.
     */
    private fun assertProfileIdentity(body: JSONObject, expectedPatientId: String) {
        val returnedPatientId = body.optString("patient_id").ifBlank { body.optString("patientId") }
        if (returnedPatientId.isBlank() || returnedPatientId != expectedPatientId) {
            sessionStore.clear()
            throw PlatformApiException(409, "BioSphere profile identity mismatch. Session was cleared for safety.")
        }
    }

    /**
     * Maps profile JSON back into the all-String GeneralInfo, where absent values become "". An
     * age of 0 or below becomes "". Height and weight drop a zero fraction, so 170.0 gives "170"
     * and 170.5 stays "170.5". Non-numeric values read as NaN and become "". Sex maps to
     * capitalized labels, with anything unrecognized shown as "Unknown".
     */
    private fun parseGeneralInfo(body: JSONObject): GeneralInfo = GeneralInfo(
        fullName = body.nullableString("full_name").orEmpty(),
        age = if (body.has("age") && !body.isNull("age")) body.optInt("age").takeIf { it > 0 }?.toString().orEmpty() else "",
        gender = when ((body.nullableString("sex").orEmpty()).trim().lowercase()) {
            "female" -> "Female"
            "male" -> "Male"
            "other" -> "Other"
            else -> "Unknown"
        },
        heightCm = if (body.has("height_cm") && !body.isNull("height_cm")) body.optDouble("height_cm").takeIf { !it.isNaN() }?.let { if (it % 1.0 == 0.0) it.toInt().toString() else it.toString() }.orEmpty() else "",
        weightKg = if (body.has("weight_kg") && !body.isNull("weight_kg")) body.optDouble("weight_kg").takeIf { !it.isNaN() }?.let { if (it % 1.0 == 0.0) it.toInt().toString() else it.toString() }.orEmpty() else "",
        email = body.nullableString("email").orEmpty(),
        phone = body.nullableString("phone").orEmpty(),
        dateOfBirth = body.nullableString("date_of_birth").orEmpty(),
        country = body.nullableString("country").orEmpty(),
        city = body.nullableString("city").orEmpty(),
        bloodGroup = body.nullableString("blood_group").orEmpty(),
        chronicConditions = body.jsonStringList("chronic_conditions"),
        medications = body.jsonStringList("medications"),
        allergies = body.jsonStringList("allergies"),
        emergencyContactName = body.nullableString("emergency_contact_name").orEmpty(),
        emergencyContactPhone = body.nullableString("emergency_contact_phone").orEmpty()
    )

    fun probeAiTriage(): Boolean {
        // Serves as a reachability check for the triage endpoint. The reply is ignored and true is
        // returned only on success; a failure surfaces as an exception, never as false.
        requestJson("GET", "/ai/sessions", null, requireAuth = true, readTimeoutMillis = 20_000)
        return true
    }

    fun logout() {
        // The server-side logout is best effort. Any error, including the no-session exception or
        // a network failure, is swallowed, and the local session is cleared either way.
        runCatching { requestJson("POST", "/auth/logout", JSONObject(), requireAuth = true) }
        sessionStore.clear()
    }

    fun loadClinicSnapshot(expectedPatientId: String): ClinicSnapshot {
        val body = requestJson("GET", "/patient/snapshot", null, requireAuth = true)
        // Unlike the profile checks, the camelCase key is tried first here. A mismatch clears the
        // session and throws 409, just as assertProfileIdentity does.
        val returnedPatientId = body.optString("patientId").ifBlank { body.optString("patient_id") }
        if (returnedPatientId.isBlank() || returnedPatientId != expectedPatientId) {
            sessionStore.clear()
            throw PlatformApiException(409, "BioSphere clinic identity mismatch. Session was cleared for safety.")
        }
        // Arrays missing from the reply count as empty, so a sparse snapshot yields empty lists
        // and zero vitals instead of an error.
        val (latestVitals, latestVitalRecordedAt) = parseLatestVitals(body.optJSONArray("vitals") ?: JSONArray())
        return ClinicSnapshot(
            appointments = parseAppointments(body.optJSONArray("appointments") ?: JSONArray()),
            medications = parseMedications(body.optJSONArray("medications") ?: JSONArray()),
            records = parseRecords(body.optJSONArray("records") ?: JSONArray()),
            latestVitals = latestVitals,
            latestVitalRecordedAt = latestVitalRecordedAt,
            patientId = returnedPatientId
        )
    }

    /**
     * Registers this Android device and its software versions for the signed-in patient.
     */
    fun registerMobileDevice(deviceId: String, manufacturer: String, model: String, osVersion: String, appVersion: String) {
        // The platform value is fixed as android. The reply is not read, so success means only a
        // 2xx status.
        val body = JSONObject()
            .put("deviceId", deviceId)
            .put("platform", "android")
            .put("manufacturer", manufacturer)
            .put("model", model)
            .put("osVersion", osVersion)
            .put("appVersion", appVersion)
        requestJson("POST", "/mobile/devices/register", body, requireAuth = true)
    }

    fun uploadVitalsBatch(deviceId: String, records: List<MobileVitalUpload>, syncedAt: Instant = Instant.now()): Int {
        // An empty list returns 0 without making any request.
        if (records.isEmpty()) return 0
        val recordsArray = JSONArray()
        // secondaryValue is added only when present, so single-value readings omit the key rather
        // than sending null. The source is always "device".
        records.forEach { record ->
            recordsArray.put(
                JSONObject()
                    .put("id", record.id)
                    .put("type", record.type)
                    .put("value", record.value)
                    .put("unit", record.unit)
                    .put("measuredAt", record.measuredAt.toString())
                    .put("source", "device")
                    .also { json -> record.secondaryValue?.let { json.put("secondaryValue", it) } }
            )
        }
        // A new idempotency key is made on each call, so two calls with the same records carry
        // different keys. The per-record id fields are what stay the same across calls.
        val payload = JSONObject()
            .put("deviceId", deviceId)
            .put("idempotencyKey", "android-${UUID.randomUUID()}")
            .put("records", recordsArray)
            .put("syncedAt", syncedAt.toString())
        // Uses a 35-second read timeout instead of the 20-second default. If the reply omits
        // importedCount, every submitted record is counted as imported.
        val response = requestJson("POST", "/mobile/vitals/batch", payload, requireAuth = true, readTimeoutMillis = 35_000)
        return response.optInt("importedCount", records.size)
    }

    /**
     * Loads only predictions whose review status is confirmed or corrected and whose score is finite.
     */
    fun loadRiskDashboard(): RiskDashboardState {
        val body = requestJson("GET", "/patient/risk-predictions", null, requireAuth = true, readTimeoutMillis = 20_000)
        // Unrecognized model names are skipped because fromApiName returns null for them. If
        // nothing recognizable is listed, every RiskModelType entry counts as supported.
        val supported = mutableSetOf<RiskModelType>()
        body.optJSONArray("supportedModels")?.let { values ->
            for (position in 0 until values.length()) {
                RiskModelType.fromApiName(values.optString(position))?.let { supported += it }
            }
        }
        if (supported.isEmpty()) supported += RiskModelType.entries
        // Active models get no such fallback; a missing or unrecognized list leaves the set empty.
        val active = mutableSetOf<RiskModelType>()
        body.optJSONArray("activeModels")?.let { values ->
            for (position in 0 until values.length()) {
                RiskModelType.fromApiName(values.optString(position))?.let { active += it }
            }
        }
        // An insertion-ordered map keyed by model. If two accepted items share a model, the later
        // item replaces the earlier one but keeps the earlier one's position.
        val predictions = linkedMapOf<RiskModelType, ValidatedRiskPrediction>()
        val items = body.optJSONArray("items") ?: JSONArray()
        for (position in 0 until items.length()) {
            val item = items.optJSONObject(position) ?: continue
            val model = RiskModelType.fromApiName(item.optString("modelName")) ?: continue
            val reviewStatus = item.optString("reviewStatus")
            if (reviewStatus != "confirmed" && reviewStatus != "corrected") continue
            // A missing or non-numeric score reads as NaN and is skipped. Finite scores outside
            // 0..1 are clamped below, so 1.3 becomes 1.0 and -0.2 becomes 0.0.
            val score = item.optDouble("score", Double.NaN)
            if (score.isNaN() || score.isInfinite()) continue
            val quality = item.optJSONObject("inputQuality") ?: JSONObject()
            // Every input-quality value is flattened to its string form, so 0.82 arrives as "0.82"
            // and true as "true". A JSON null becomes the text "null" because opt returns
            // JSONObject.NULL rather than a Kotlin null.
            val inputQuality = quality.keys().asSequence().associateWith { key -> quality.opt(key)?.toString().orEmpty() }
            val factorsJson = item.optJSONArray("factors") ?: JSONArray()
            val factors = buildList {
                for (factorPosition in 0 until factorsJson.length()) {
                    val factor = factorsJson.optJSONObject(factorPosition) ?: continue
                    // The factor name falls back to a "factor" key, and unnamed factors are
                    // dropped. A missing or null contribution stays null rather than becoming 0.
                    val name = factor.optString("name").ifBlank { factor.optString("factor") }
                    if (name.isBlank()) continue
                    val contribution = if (factor.has("contribution") && !factor.isNull("contribution")) factor.optDouble("contribution") else null
                    add(PredictionFactor(name, factor.nullableString("value"), contribution))
                }
            }
            predictions[model] = ValidatedRiskPrediction(
                id = item.optString("id"), model = model,
                modelVersion = item.optString("modelVersion", "unknown"),
                score = score.coerceIn(0.0, 1.0), riskLevel = item.optString("riskLevel", "unknown"),
                source = item.optString("source", "validated_connector"), reviewStatus = reviewStatus,
                calculatedAt = item.nullableString("calculatedAt").parseInstant(),
                reviewedAt = item.nullableString("reviewedAt").parseInstant(),
                inputQuality = inputQuality, factors = factors
            )
        }
        // updatedAt is the device's clock at load time, not a server timestamp.
        return RiskDashboardState(
            connectorConfigured = body.optBoolean("connectorConfigured", false),
            supportedModels = supported.toSet(), activeModels = active.toSet(), predictions = predictions,
            updatedAt = Instant.now()
        )
    }

    /**
     * Uploads one raw signal batch as multipart form data. The samples are sent as
     * gzip-compressed Float32LE bytes together with their SHA-256 digest.
     */
    fun uploadRawSignal(deviceId: String, batch: RawSignalBatch): RawSignalReceipt {
        // The session check is done here because this method opens its own connection instead of
        // going through requestJson.
        if (!sessionStore.hasSession) throw PlatformAuthRequiredException()
        // The payload is encoded once and hashed from those exact bytes, so the sha256 part
        // describes the gzip stream written below rather than the raw samples.
        val encodedPayload = RawSignalCodec.encodeFloat32LittleEndianGzip(batch)
        val payloadSha256 = RawSignalCodec.sha256(encodedPayload)
        // A random boundary keeps the delimiter from plausibly occurring inside the binary
        // payload.
        val boundary = "----BioSphereRawSignal${UUID.randomUUID()}"
        val requestId = UUID.randomUUID().toString()
        // The headers mirror requestJson, but the read timeout is longer, at 60 seconds. The CSRF
        // token is always attached because this is a POST.
        val connection = (URL("$baseUrl/mobile/signals").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 12_000
            readTimeout = 60_000
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-store")
            setRequestProperty("X-Request-ID", requestId)
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            sessionStore.cookieHeader?.let { setRequestProperty("Cookie", it) }
            sessionStore.csrfToken?.let { setRequestProperty("X-CSRF-Token", it) }
        }
        try {
            // Text parts go through a BufferedWriter on the same stream as the binary part. The
            // writer must be flushed before the raw bytes are written and again after them;
            // otherwise buffered text would land after the payload and break the part order.
            connection.outputStream.use { stream ->
                val writer = BufferedWriter(OutputStreamWriter(stream, Charsets.UTF_8))
                // Each part is a boundary line, a Content-Disposition header, a blank line, the
                // value, and then CRLF. Values are written unescaped, so none may contain the
                // boundary or a quote in a name.
                fun textPart(name: String, value: String) {
                    writer.write("--$boundary\r\n")
                    writer.write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                    writer.write(value)
                    writer.write("\r\n")
                }
                textPart("signalType", batch.type.apiName)
                textPart("deviceId", deviceId)
                textPart("deviceVendor", batch.deviceVendor)
                textPart("deviceModel", batch.deviceModel)
                textPart("sampleRateHz", batch.sampleRateHz.toString())
                textPart("channelCount", batch.channelCount.toString())
                // List and map fields travel as JSON text inside plain form fields; channelNames
                // ["x","y"] is sent as the string ["x","y"].
                textPart("channelNames", JSONArray(batch.channelNames).toString())
                textPart("sampleCount", batch.sampleCount.toString())
                textPart("startedAt", batch.startedAt.toString())
                textPart("endedAt", batch.endedAt.toString())
                textPart("encoding", RawSignalCodec.ENCODING)
                textPart("sha256", payloadSha256)
                textPart("metadata", JSONObject(batch.metadata).toString())
                textPart("quality", JSONObject(batch.quality).toString())
                writer.write("--$boundary\r\n")
                // The file part is named "<apiName>.f32.gz" and is declared as gzip content.
                writer.write("Content-Disposition: form-data; name=\"payload\"; filename=\"${batch.type.apiName}.f32.gz\"\r\n")
                writer.write("Content-Type: application/gzip\r\n\r\n")
                writer.flush()
                stream.write(encodedPayload)
                stream.flush()
                // The closing delimiter starts with CRLF to end the binary part and carries the
                // trailing "--" that marks the end of the form.
                writer.write("\r\n--$boundary--\r\n")
                writer.flush()
            }
            // Reading responseCode completes the request and waits for the reply. For non-2xx
            // statuses the body comes from errorStream, which can be null, so a missing body
            // becomes "".
            val status = connection.responseCode
            val responseBody = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            captureCookies(connection)
            // Unlike requestJson, every 401 here clears the session and throws the auth exception,
            // since this call always needs a session.
            if (status == 401) { sessionStore.clear(); throw PlatformAuthRequiredException() }
            if (status !in 200..299) {
                // Only a top-level "detail" field is read, not the nested error.message that
                // requestJson also checks. The request id echoed by the server takes precedence
                // over the local one.
                val detail = runCatching { JSONObject(responseBody).optString("detail") }.getOrNull()
                    ?.takeIf { it.isNotBlank() } ?: responseBody.ifBlank { "HTTP $status" }
                throw PlatformApiException(status, detail, connection.getHeaderField("X-Request-ID") ?: requestId)
            }
            val body = JSONObject(responseBody)
            val signal = body.optJSONObject("signal") ?: throw PlatformApiException(502, "Invalid raw signal response")
            // Missing reply fields fall back to what was sent: the batch type, the local digest
            // and the sample count. deduplicated defaults to false.
            return RawSignalReceipt(
                id = signal.optString("id"),
                type = RawSignalType.entries.firstOrNull { it.apiName == signal.optString("signalType") } ?: batch.type,
                sha256 = signal.optString("sha256", payloadSha256),
                sampleCount = signal.optLong("sampleCount", batch.sampleCount),
                deduplicated = body.optBoolean("deduplicated", false)
            )
        } finally {
            // Disconnect runs on every path, including exceptions thrown while writing the body.
            connection.disconnect()
        }
    }

    /**
     * Starts a new AI triage session and returns its id.
     */
    fun createAiSession(): String {
        val body = requestJson("POST", "/ai/sessions", JSONObject(), requireAuth = true, readTimeoutMillis = 35_000)
        // A blank or missing id is raised as a 502 malformed reply instead of being returned as an
        // empty string.
        return body.optString("id").ifBlank { throw PlatformApiException(502, "Invalid AI triage session response") }
    }

    fun sendAiTurn(sessionId: String, message: String): TriageTurnResult {
        // The message is trimmed, and each call carries a newly generated client_message_id, even
        // when the text repeats. The 90-second read timeout is the longest used by any call here.
        val payload = JSONObject()
            .put("message", message.trim())
            .put("client_message_id", UUID.randomUUID().toString())
        val body = requestJson("POST", "/ai/sessions/$sessionId/turn", payload, requireAuth = true, readTimeoutMillis = 90_000)
        // Missing state or progress objects become empty objects, so their fields come out null or
        // false instead of throwing. nullableInt also yields null for non-numeric values.
        val state = body.optJSONObject("state") ?: JSONObject()
        val progress = state.optJSONObject("interview_progress") ?: JSONObject()
        return TriageTurnResult(
            assistantMessage = body.nullableString("assistant_message"),
            state = TriageTurnState(
                turnNumber = state.nullableInt("turn_number"),
                status = state.nullableString("status"),
                urgency = state.nullableString("urgency"),
                responseMode = state.nullableString("response_mode"),
                nextQuestion = state.nullableString("next_question"),
                progressPercent = progress.nullableInt("percent"),
                progressCompleted = progress.nullableInt("completed"),
                progressTotal = progress.nullableInt("total"),
                safetyReviewed = state.optBoolean("safety_reviewed", false),
                clinicianReviewRequired = state.optBoolean("clinician_review_required", false)
            )
        )
    }

    /**
     * Performs one blocking JSON request against the platform API, so it must be called off
     * the Android main thread.
     */
    private fun requestJson(
        method: String,
        path: String,
        body: JSONObject?,
        requireAuth: Boolean,
        readTimeoutMillis: Int = 20_000
    ): JSONObject {
        // Authenticated calls fail before any connection is opened when the store holds no
        // session.
        if (requireAuth && !sessionStore.hasSession) throw PlatformAuthRequiredException()
        // This id is sent as X-Request-ID and goes into the exception when the server does not
        // echo one back.
        val requestId = UUID.randomUUID().toString()
        val connection = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 12_000
            readTimeout = readTimeoutMillis
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-store")
            setRequestProperty("X-Request-ID", requestId)
            sessionStore.cookieHeader?.let { setRequestProperty("Cookie", it) }
            // The CSRF token is sent only on methods other than GET, HEAD and OPTIONS. The method
            // is uppercased, so "get" also counts as a read.
            if (method.uppercase() !in setOf("GET", "HEAD", "OPTIONS")) {
                sessionStore.csrfToken?.let { setRequestProperty("X-CSRF-Token", it) }
            }
            // Output and Content-Type are enabled only when a body is passed; body-less calls such
            // as GET and DELETE send no Content-Type.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            if (body != null) {
                // Closing the writer through use also closes the output stream, which finishes the
                // request body before responseCode is read.
                BufferedWriter(OutputStreamWriter(connection.outputStream, Charsets.UTF_8)).use { writer ->
                    writer.write(body.toString())
                }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // Cookies are captured for every status, errors included, before any exception is
            // thrown, so an updated cookie from an error reply is still stored.
            captureCookies(connection)
            // An authenticated 401 becomes PlatformAuthRequiredException. On an unauthenticated
            // call, such as login, a 401 still clears the session but falls through to a
            // PlatformApiException carrying the server's message.
            if (status == 401 && requireAuth) {
                sessionStore.clear()
                throw PlatformAuthRequiredException()
            }
            if (status == 401) sessionStore.clear()
            if (status !in 200..299) {
                // The detail is chosen in this order: error.message, then detail, then the raw
                // body, then "HTTP <status>". detail is stringified, so a {"detail":[...]} reply
                // yields the array's JSON text, and an empty 503 yields "HTTP 503".
                val detail = runCatching {
                    val json = JSONObject(responseText)
                    json.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: json.opt("detail")?.toString()?.takeIf { it.isNotBlank() }
                }.getOrNull() ?: responseText.ifBlank { "HTTP $status" }
                throw PlatformApiException(status, detail, connection.getHeaderField("X-Request-ID") ?: requestId)
            }
            // An empty 2xx body, such as a 204, returns an empty object so callers can use opt
            // readers directly. A non-JSON 2xx body throws JSONException.
            return if (responseText.isBlank()) JSONObject() else JSONObject(responseText)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Header names are matched case-insensitively. The status-line entry, which has a null key, is
     * skipped by Kotlin's nullable-receiver equals, and null value lists count as empty.
     */
    private fun captureCookies(connection: HttpURLConnection) {
        sessionStore.updateFromSetCookieHeaders(
            connection.headerFields.filterKeys { it.equals("Set-Cookie", ignoreCase = true) }.values.flatMap { it ?: emptyList() }
        )
    }

    /**
     * Entries that are not objects, or that lack id, title or startsAt, are dropped silently.
     * startsAt stays a raw string, and status defaults to "scheduled".
     */
    private fun parseAppointments(items: JSONArray): List<ClinicAppointment> = buildList {
        for (position in 0 until items.length()) {
            val item = items.optJSONObject(position) ?: continue
            val id = item.optString("id")
            val title = item.optString("title")
            val startsAt = item.optString("startsAt")
            if (id.isBlank() || title.isBlank() || startsAt.isBlank()) continue
            add(
                ClinicAppointment(
                    id = id,
                    title = title,
                    clinician = item.nullableString("clinician"),
                    specialty = item.nullableString("specialty"),
                    location = item.nullableString("location"),
                    startsAt = startsAt,
                    status = item.optString("status", "scheduled")
                )
            )
        }
    }

    /**
     * Requires id, name and dose. frequency and startDate become "" when absent, blank times are
     * removed, and active defaults to true.
     */
    private fun parseMedications(items: JSONArray): List<ClinicMedication> = buildList {
        for (position in 0 until items.length()) {
            val item = items.optJSONObject(position) ?: continue
            val id = item.optString("id")
            val name = item.optString("name")
            val dose = item.optString("dose")
            if (id.isBlank() || name.isBlank() || dose.isBlank()) continue
            val timesJson = item.optJSONArray("times") ?: JSONArray()
            val times = buildList<String> {
                for (timePosition in 0 until timesJson.length()) {
                    val time = timesJson.optString(timePosition)
                    if (time.isNotBlank()) add(time)
                }
            }
            add(
                ClinicMedication(
                    id = id,
                    name = name,
                    dose = dose,
                    frequency = item.optString("frequency"),
                    times = times,
                    startDate = item.optString("startDate"),
                    endDate = item.nullableString("endDate"),
                    active = item.optBoolean("active", true)
                )
            )
        }
    }

    /**
     * date is read but not required, so a record without one is kept with an empty string.
     */
    private fun parseRecords(items: JSONArray): List<ClinicRecord> = buildList {
        for (position in 0 until items.length()) {
            val item = items.optJSONObject(position) ?: continue
            val id = item.optString("id")
            val title = item.optString("title")
            val category = item.optString("category")
            val date = item.optString("date")
            if (id.isBlank() || title.isBlank() || category.isBlank()) continue
            add(
                ClinicRecord(
                    id = id,
                    title = title,
                    category = category,
                    date = date,
                    notes = item.nullableString("notes"),
                    fileId = item.nullableString("fileId"),
                    fileName = item.nullableString("fileName")
                )
            )
        }
    }

    /**
     * A single pass keeps the reading with the latest measuredAt for each type, and separately
     * tracks the latest measuredAt across all types. Readings with an unparsable timestamp or a
     * blank type are ignored. On equal timestamps the first reading seen is kept, because isAfter
     * is strict.
     */
    private fun parseLatestVitals(items: JSONArray): Pair<VitalSigns, Instant?> {
        data class Latest(val at: Instant, val item: JSONObject)

        val latestByType = mutableMapOf<String, Latest>()
        var latestRecordedAt: Instant? = null
        for (position in 0 until items.length()) {
            val item = items.optJSONObject(position) ?: continue
            val type = item.optString("type").trim()
            val measuredAt = item.nullableString("measuredAt").parseInstant() ?: continue
            if (type.isBlank()) continue
            val current = latestByType[type]
            if (current == null || measuredAt.isAfter(current.at)) {
                latestByType[type] = Latest(measuredAt, item)
            }
            if (latestRecordedAt == null || measuredAt.isAfter(latestRecordedAt)) {
                latestRecordedAt = measuredAt
            }
        }
        // Both helpers read only from the latest reading of the given type; a missing, null or
        // non-finite number gives null.
        fun value(type: String): Double? = latestByType[type]
            ?.item
            ?.let { item -> if (item.has("value") && !item.isNull("value")) item.optDouble("value", Double.NaN).takeIf { number -> number.isFinite() } else null }
        fun secondaryValue(type: String): Double? = latestByType[type]
            ?.item
            ?.let { item -> if (item.has("secondaryValue") && !item.isNull("secondaryValue")) item.optDouble("secondaryValue", Double.NaN).takeIf { number -> number.isFinite() } else null }
        // Missing or out-of-range values become 0 or 0.0, so a full VitalSigns is always returned.
        // A single blood_pressure reading {value:120, secondaryValue:80} gives systolic 120 and
        // diastolic 80. Integer fields truncate, so a heart rate of 72.9 gives 72. Sleep may be
        // 0.0, but temperature must be above zero.
        val vitals = VitalSigns(
            heartRate = value("heart_rate")?.toInt()?.takeIf { it > 0 } ?: 0,
            spo2 = value("spo2")?.toInt()?.takeIf { it > 0 } ?: 0,
            systolic = value("blood_pressure")?.toInt()?.takeIf { it > 0 } ?: 0,
            diastolic = secondaryValue("blood_pressure")?.toInt()?.takeIf { it > 0 } ?: 0,
            sleepHours = value("sleep")?.takeIf { it >= 0.0 } ?: 0.0,
            temperatureC = value("temperature")?.takeIf { it > 0.0 } ?: 0.0,
            steps = value("steps")?.toInt()?.takeIf { it >= 0 } ?: 0
        )
        // The timestamp is null when no reading had a parsable measuredAt, even if the array was
        // not empty.
        return vitals to latestRecordedAt
    }

    private fun String?.parseInstant(): Instant? {
        if (this == null) return null
        // Anything Instant.parse rejects yields null instead of an exception.
        return runCatching { Instant.parse(this) }.getOrNull()
    }

    private fun JSONObject.jsonStringList(key: String): List<String> {
        val array = optJSONArray(key) ?: return emptyList()
        // Non-string elements are kept in their string form; only blank entries are dropped.
        return (0 until array.length()).mapNotNull { position -> array.optString(position).takeIf { value -> value.isNotBlank() } }
    }

    /**
     * Absent keys, JSON null and blank text all map to null, so callers never get "" from this.
     * Numbers come back as text, so 5 gives "5".
     */
    private fun JSONObject.nullableString(key: String): String? =
        if (!has(key) || isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

    private fun JSONObject.nullableInt(key: String): Int? =
        if (!has(key) || isNull(key)) null else runCatching { getInt(key) }.getOrNull()

    // region Parent Health Care
    internal fun loadParentCare(): JSONObject = requestJson("GET", "/parent-care", null, true)
    /**
     * The positional true is requireAuth. getString throws JSONException when the reply has no
     * code, unlike the opt readers used elsewhere.
     */
    internal fun createParentCareCode(label: String): String = requestJson("POST", "/parent-care/invitations", JSONObject().put("label", label), true).getString("code")
    internal fun acceptParentCareCode(code: String): JSONObject = requestJson("POST", "/parent-care/accept", JSONObject().put("code", code), true)
    /**
     * The share id is placed in the path in its UUID string form, and the reply object is returned
     * unparsed.
     */
    internal fun revokeParentCare(id: UUID): JSONObject = requestJson("DELETE", "/parent-care/sharing/$id", null, true)

    /**
     * A missing enabled key reads as false, so an absent flag means sharing is off.
     */
    internal fun parentCareSharingEnabled(): Boolean =
        requestJson("GET", "/parent-care/sharing-status", null, true)
            .optBoolean("enabled")

    /**
     * Publishes the parent care summary for the signed-in patient.
     */
    internal fun publishParentCare(
        summary: JSONObject,
    ): JSONObject = requestJson(
        method = "PUT",
        path = "/parent-care/summary",
        body = summary,
        requireAuth = true
    )
    // endregion
}
