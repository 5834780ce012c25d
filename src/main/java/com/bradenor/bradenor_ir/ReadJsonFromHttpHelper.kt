/*
 * Fetches a URL's response body as one string, blocking the calling thread until the request ends.
 * execute opens the connection, sets an Accept header and 7000 ms connect and read timeouts, then
 * hands it to readJsonFromHttp, which decodes the stream in the charset named by the Content-Type
 * header. The connection is disconnected whether or not reading succeeds, and any error is logged
 * and rethrown.
 */
package com.bradenor.bradenor_ir

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class ReadJsonFromHttpHelper constructor(val url: URL) {
    @Throws(Exception::class)
    fun execute(): String {
        return runBlocking(Dispatchers.IO) {
            var httpUrlConnection: HttpURLConnection? = null
            try {
                httpUrlConnection = url.openConnection() as HttpURLConnection
                httpUrlConnection.setRequestProperty("Accept", "application/jsonp")
                httpUrlConnection.connectTimeout = 7000
                httpUrlConnection.readTimeout = 7000
                httpUrlConnection.connect()

                return@runBlocking readJsonFromHttp(httpUrlConnection)
            } catch (e: Exception) {
                Log.e("ReadJsonFromHttpHelper", "ERROR reading from httpUrlConnection: $e")
                throw e
            } finally {
                httpUrlConnection?.disconnect()
            }
        }
    }

    suspend fun readJsonFromHttp(httpConn: HttpURLConnection): String {
        return withContext(Dispatchers.IO) {
            val stream = httpConn.inputStream
            // For "application/json; charset=utf-8" this gives "utf-8"; a missing header or one
            // without charset= gives "UTF-8".
            val enc = (httpConn.contentType ?: "").substringAfter("charset=", "UTF-8").substringBefore(";").trim()
            val lines = StringBuffer()
            BufferedReader(InputStreamReader(stream, enc)).use { reader ->
                var line = reader.readLine()
                while (line != null) {
                    // Lines are joined with no separator, so line breaks in the body are dropped.
                    lines.append(line)
                    line = reader.readLine()
                }
            }
            stream.close()
            return@withContext lines.toString()
        }
    }
}
