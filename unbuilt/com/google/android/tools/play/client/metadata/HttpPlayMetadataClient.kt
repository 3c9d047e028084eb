/*
 * Fetches Play app metadata over HTTP and returns the raw response text. Each getter issues a GET
 * under the v3 base URL inside runMetadataTask, which runs it on the IO dispatcher and converts
 * failures into PlayMetadataException. close releases the client, so calls must come before it.
 */
package com.google.android.tools.play.client.metadata

import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A [PlayMetadataClient] that interacts with Play Metadata APIs via HTTP using Ktor.
 */
class HttpPlayMetadataClient(
  private val endPoint: String,
  private val tokenProvider: () -> String,
  private val httpClient: HttpClient,
) : PlayMetadataClient {

  constructor(endPoint: String, tokenProvider: () -> String) : this(
    endPoint, tokenProvider, defaultHttpClient(tokenProvider)
  )

  private val url: String get() = "https://${endPoint}/androidpublisher/v3"

  override suspend fun getApplication(packageName: String): String = runMetadataTask {
    httpClient.get("$url/applications/$packageName").bodyAsText()
  }

  override suspend fun getAppContentDeclaration(packageName: String): String = runMetadataTask {
    httpClient.get("$url/applications/$packageName/appContentDeclaration").bodyAsText()
  }

  private suspend fun runMetadataTask(block: suspend CoroutineScope.() -> String): String {
    return withContext(Dispatchers.IO) {
      try {
        block()
      } catch (e: CancellationException) {
        throw e
      } catch (e: PlayMetadataException) {
        throw e
      } catch (e: ResponseException) {
        // A 404 response becomes "Play Metadata API error (HTTP 404): ..." with 404 kept on the
        // exception.
        val status = e.response.status.value
        val message = e.message ?: status.toString()
        throw PlayMetadataException(
          "Play Metadata API error (HTTP $status): $message", e, status
        )
      } catch (e: IOException) {
        throw PlayMetadataException("Network error while accessing Play Metadata API", e)
      } catch (e: Exception) {
        throw PlayMetadataException("Unexpected error during Play Metadata API request", e)
      }
    }
  }

  /**
   * This also closes a client passed into the primary constructor.
   */
  override fun close() {
    httpClient.close()
  }
}
