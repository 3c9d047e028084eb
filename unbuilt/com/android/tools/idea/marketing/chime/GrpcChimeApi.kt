/*
 * Reads and writes the user's "ANDROID_STUDIO_PROMOTIONAL" notification preference over a gRPC
 * coroutine stub. It maps the server's preference to ChimeApi.OptInStatus. Both methods switch to
 * the IO dispatcher and throw IllegalStateException unless notificationFeature reports a logged-in
 * user. setOptInStatus may call getOptInStatus first so it can skip an opt-out request.
 */
package com.android.tools.idea.marketing.chime

import com.android.tools.idea.marketing.notificationFeature
import com.google.gct.login2.GoogleLoginService
import com.google.internal.notifications.v1.NotificationsApiServiceGrpcKt
import com.google.notifications.frontend.data.NotifyPreference
import com.google.notifications.frontend.data.PreferenceSource
import com.google.notifications.frontend.data.fullPreferenceKey
import com.google.notifications.frontend.data.notificationsFetchUserPreferencesRequest
import com.google.notifications.frontend.data.preferenceEntry
import com.intellij.openapi.diagnostic.Logger
import io.grpc.ManagedChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import notifications.frontend.data.notificationsSetUserPreferenceRequest

class GrpcChimeApi(channel: ManagedChannel = buildChannel()): ChimeApi {
  /**
   * The stub sends every call with the active user's auth interceptor for notificationFeature and
   * with the metadata interceptor.
   */
  private val chime = NotificationsApiServiceGrpcKt.NotificationsApiServiceCoroutineStub(
    channel)
    .withInterceptors(GoogleLoginService.getInstance().getActiveUserAuthInterceptor(notificationFeature))
    .withInterceptors(metadataInterceptor())

  override suspend fun getOptInStatus(): ChimeApi.OptInStatus {
    return withContext(Dispatchers.IO) {
      if (!notificationFeature.isLoggedIn) {
        throw IllegalStateException("Notifications feature required to call API")
      }

      val request = notificationsFetchUserPreferencesRequest {
        clientId = "android_studio"
        preferenceKey += fullPreferenceKey { preferenceKey = "ANDROID_STUDIO_PROMOTIONAL" }
      }

      // A failed fetch is only logged and reported as UNKNOWN, so callers of getOptInStatus never
      // see a network exception.
      val response = try {
        chime.fetchUserPreferences(request)
      }
      catch (e: Exception) {
        Logger.getInstance(CoroutineScope::class.java).warn("Error while fetching user preference: ${e.message}")
        return@withContext ChimeApi.OptInStatus.UNKNOWN
      }

      // The request asks for a single key, so only the first returned entry is read, and an empty
      // result counts as UNKNOWN.
      response.preferenceResultList.firstOrNull().let { preferenceEntry ->
        if (preferenceEntry == null) {
          Logger.getInstance(CoroutineScope::class.java).warn("No preference entry found")
          return@withContext ChimeApi.OptInStatus.UNKNOWN
        }
        return@withContext when (preferenceEntry.preference) {
          NotifyPreference.NOTIFY -> ChimeApi.OptInStatus.OPTED_IN
          // DROP alone is ambiguous. With source EXPLICIT_PREFERENCE the user chose to opt out;
          // any other source means no explicit choice, reported as DEFAULT.
          NotifyPreference.DROP -> {
            // Differentiate between explicitly opted-out or not set
            if (preferenceEntry.source == PreferenceSource.EXPLICIT_PREFERENCE) {
              ChimeApi.OptInStatus.OPTED_OUT
            }
            else {
              ChimeApi.OptInStatus.DEFAULT
            }
          }
          else -> ChimeApi.OptInStatus.UNKNOWN
        }
      }
    }
  }

  override suspend fun setOptInStatus(status: Boolean) {
    withContext(Dispatchers.IO) {
      if (!notificationFeature.isLoggedIn) {
        throw IllegalStateException("Notifications feature required to call API")
      }

      // Opting out runs a fetch first, which repeats the login check and makes a network call. If
      // the result is not opted in, the set call is skipped. Opting in always sends the request.
      if (!status && !getOptInStatus().isOptedIn) {
        // Already opted out, no need to make an API call
        return@withContext
      }

      val request = notificationsSetUserPreferenceRequest {
        clientId = "android_studio"
        preferenceEntry +=
          preferenceEntry {
            preferenceKey = fullPreferenceKey {
              preferenceKey = "ANDROID_STUDIO_PROMOTIONAL"
            }
            // Maps true to NOTIFY and false to DROP.
            preference = if (status) NotifyPreference.NOTIFY else NotifyPreference.DROP
          }
      }

      // Unlike the fetch path, a failed set is logged and then rethrown to the caller.
      try {
        chime.setUserPreference(request)
      }
      catch (e: Exception) {
        Logger.getInstance(CoroutineScope::class.java).warn("Error while setting user preference: ${e.message}")
        throw e
      }
    }
  }
}
