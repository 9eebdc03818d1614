/*
 * Fetches the status of a sign transaction over HTTP and decodes the JSON answer into
 * SignStatusInfo. sign runs the request on a new thread and hands either a status or an error to
 * SignCallback. status builds the query, checks the response code and decodes the body. Dates in
 * the answer are millisecond numbers, read through DateSerializer.
 */
package sign

import com.kakao.sdk.cert.model.SignStatusInfo
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Date
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

/** Asks the cert server for the status of a sign transaction. */
class SignService(private val baseUrl: String) {

    internal fun sign(txId: String, targetAppKey: String?, callback: SignCallback) {
        // The request blocks, so it runs off the main thread.
        Thread {
            val info = try {
                status(txId, targetAppKey)
            } catch (e: Exception) {
                // Any failure, including a non-200 answer or bad JSON, reaches the caller as a
                // ClientError. It keeps the original message and carries the exception as its
                // cause, so a 404 code shows up in the message.
                callback.onError(ClientError(ClientErrorCause.Unknown, e.message).apply { initCause(e) })
                return@Thread
            }
            // This call sits outside the try, so only request failures become errors, and onError
            // and onStatus never both run.
            callback.onStatus(info)
        }.start()
    }

    private fun status(txId: String, targetAppKey: String?): SignStatusInfo {
        // Values are URL-encoded, so a tx id of "tx 1" is sent as tx_id=tx+1. The app key is added
        // only when one is given.
        var query = "tx_id=" + URLEncoder.encode(txId, "UTF-8")
        if (targetAppKey != null) {
            query += "&target_app_key=" + URLEncoder.encode(targetAppKey, "UTF-8")
        }
        val connection = URL("$baseUrl/v1/sign/status?$query").openConnection() as HttpURLConnection
        try {
            // Reading responseCode sends the request. Any answer but 200 becomes an IOException
            // carrying the code and whatever error body came back.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                val body = connection.errorStream?.bufferedReader()?.use { it.readText() }
                throw IOException("cert server answered ${connection.responseCode}: $body")
            }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            return json.decodeFromString(SignStatusInfo.serializer(), body)
        } finally {
            // The connection is closed on every path, whether the call returns or throws.
            connection.disconnect()
        }
    }

    /** Dates travel as milliseconds since the epoch. */
    object DateSerializer : KSerializer<Date> {
        /**
         * A date is carried as a LONG primitive; for example, Date(60_000) travels as 60000.
         */
        override val descriptor = PrimitiveSerialDescriptor("java.util.Date", PrimitiveKind.LONG)

        override fun serialize(encoder: Encoder, value: Date) = encoder.encodeLong(value.time)

        override fun deserialize(decoder: Decoder) = Date(decoder.decodeLong())
    }

    companion object {
        private val json = Json {
            // Fields the answer has beyond SignStatusInfo are skipped instead of failing the
            // decode.
            ignoreUnknownKeys = true
            serializersModule = SerializersModule { contextual(Date::class, DateSerializer) }
        }
    }
}
