// Stand-in for the host IDE's usage event messages; not the real stats protocol classes.
package com.google.wireless.android.sdk.stats

/**
 * A field never set stays null in this stub. In a protobuf message, as the real event is, an unset
 * message field reads as its default instance and an unset enum reads as its first value.
 */
data class AndroidStudioEvent(
  val category: EventCategory?,
  val kind: EventKind?,
  val lightbuildSyncRequestedEvent: LightbuildSyncRequestedEvent?,
  val lightbuildSyncFinishedEvent: LightbuildSyncFinishedEvent?,
) {
  enum class EventCategory { PROJECT_SYSTEM }

  enum class EventKind { LIGHTBUILD_SYNC_REQUESTED_EVENT, LIGHTBUILD_SYNC_FINISHED_EVENT }

  class Builder {
    private var category: EventCategory? = null
    private var kind: EventKind? = null
    private var requested: LightbuildSyncRequestedEvent? = null
    private var finished: LightbuildSyncFinishedEvent? = null

    fun setCategory(value: EventCategory) = apply { category = value }

    fun setKind(value: EventKind) = apply { kind = value }

    fun setLightbuildSyncRequestedEvent(value: LightbuildSyncRequestedEvent.Builder) = apply { requested = value.build() }

    fun setLightbuildSyncFinishedEvent(value: LightbuildSyncFinishedEvent.Builder) = apply { finished = value.build() }

    fun build() = AndroidStudioEvent(category, kind, requested, finished)
  }

  companion object {
    @JvmStatic
    fun newBuilder() = Builder()
  }
}

data class LightbuildSyncRequestedEvent(val trigger: String?) {
  class Builder {
    private var trigger: String? = null

    fun setTrigger(value: String) = apply { trigger = value }

    fun build() = LightbuildSyncRequestedEvent(trigger)
  }

  companion object {
    @JvmStatic
    fun newBuilder() = Builder()
  }
}

data class LightbuildSyncFinishedEvent(
  val trigger: Trigger?,
  val result: Result?,
  val totalDurationMs: Long,
  val modulesCount: Int,
  val dependenciesCount: Int,
) {
  enum class Trigger { PROJECT_SYSTEM }

  enum class Result { SUCCESS, FAILURE }

  class Builder {
    private var trigger: Trigger? = null
    private var result: Result? = null
    private var totalDurationMs = 0L
    private var modulesCount = 0
    private var dependenciesCount = 0

    fun setTrigger(value: Trigger) = apply { trigger = value }

    fun setResult(value: Result) = apply { result = value }

    fun setTotalDurationMs(value: Long) = apply { totalDurationMs = value }

    fun setModulesCount(value: Int) = apply { modulesCount = value }

    fun setDependenciesCount(value: Int) = apply { dependenciesCount = value }

    fun build() = LightbuildSyncFinishedEvent(trigger, result, totalDurationMs, modulesCount, dependenciesCount)
  }

  companion object {
    @JvmStatic
    fun newBuilder() = Builder()
  }
}
