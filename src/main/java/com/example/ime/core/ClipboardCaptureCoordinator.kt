/*
 * Queues authorized clipboard text and persists it in order on one background worker. Each queued
 * item records the privacy epoch current when it was enqueued. An invalidation bumps that epoch,
 * empties the queue and cancels the write in progress, so any item from an earlier epoch is
 * rejected when it is checked again. The producer, the worker and the overflow callback all update
 * the shared atomic counters.
 */
package com.example.ime.core

import com.example.data.ClipboardRepository
import com.example.data.StorageFailureReason
import com.example.data.StorageOperationResult
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

/**
 * The queue capacity is maxPendingJobs clamped to 1..32, so 0 gives 1 and 100 gives 32.
 */
class ClipboardCaptureCoordinator(
    private val scope: CoroutineScope,
    private val clipboardRepository: ClipboardRepository,
    private val autoCaptureGate: ClipboardAutoCaptureGate,
    private val authorizationProvider: () -> CaptureAuthorizationSnapshot,
    private val backgroundDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val maxPendingJobs: Int = MAX_PENDING_JOBS,
    private val onJobProcessed: ((StorageOperationResult<*>) -> Unit)? = null
) {
    /**
     * Starts at 1 and rises on each invalidation; work whose recorded epoch differs is stale.
     */
    private val privacyEpoch = AtomicLong(1)
    /**
     * Several paths decrement this counter, so every decrement is clamped at zero.
     */
    private val pendingCount = AtomicInteger(0)
    private val droppedCount = AtomicInteger(0)

    // Oldest queued work is dropped on overflow and counted as dropped.
    private val channel = Channel<PendingCaptureWork>(
        capacity = maxPendingJobs.coerceIn(1, 32),
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
        onUndeliveredElement = {
            pendingCount.updateAndGet { current -> (current - 1).coerceAtLeast(0) }
            droppedCount.incrementAndGet()
        }
    )

    /**
     * Volatile so that invalidatePendingWork, called from another thread, sees the current write
     * and can cancel it.
     */
    @Volatile
    private var activePersistJob: Job? = null

    /**
     * The only consumer of the channel; the loop ends when the channel is closed.
     */
    private val workerJob = scope.launch(backgroundDispatcher) {
        for (work in channel) {
            // Counted off on receive; the isActive check stops a cancelled worker before it
            // touches the item.
            pendingCount.updateAndGet { current -> (current - 1).coerceAtLeast(0) }
            if (!isActive) break
            processWorkItem(work)
        }
    }

    val currentPrivacyEpoch: Long
        get() = privacyEpoch.get()
    val queuedItemCount: Int
        get() = pendingCount.get()
    val droppedItemCount: Int
        get() = droppedCount.get()

    /**
     * Returns false if capture is not authorized or the channel is closed; a full buffer drops its
     * oldest item rather than failing.
     */
    fun enqueueAuthorizedCapture(
        authorizedText: String,
        clipTimestampMs: Long?,
        originSessionGeneration: Long,
        maxEntries: Int,
        expirationHours: Int
    ): Boolean {
        // The epoch is read before the authorization check, so an invalidation that lands after
        // this point makes the item stale.
        val originPrivacyEpoch = privacyEpoch.get()
        if (!authorizationProvider().isCaptureAuthorizedFor(originSessionGeneration)) return false

        val work = PendingCaptureWork(
            authorizedText = authorizedText,
            clipTimestampMs = clipTimestampMs,
            originSessionGeneration = originSessionGeneration,
            originPrivacyEpoch = originPrivacyEpoch,
            maxEntries = maxEntries,
            expirationHours = expirationHours
        )

        // Counted before trySend so that an overflow callback fired inside the send has an
        // increment to offset.
        pendingCount.incrementAndGet()
        val result = channel.trySend(work)
        if (!result.isSuccess) {
            pendingCount.updateAndGet { current -> (current - 1).coerceAtLeast(0) }
            return false
        }
        return true
    }

    /**
     * The epoch is bumped first so that an item the worker has already received fails its recheck;
     * drained items are not added to droppedCount.
     */
    fun invalidatePendingWork() {
        // Privacy boundary: stale queued text must be dropped before persistence can consume it.
        privacyEpoch.incrementAndGet()
        drainQueuedWork()
        activePersistJob?.cancel()
    }

    /**
     * The timestamp is tainted synchronously; the slower text taint runs in the background and
     * only for non-empty text.
     */
    fun taintTextOffMainThread(clipTimestampMs: Long?, rawText: String?) {
        autoCaptureGate.markTimestampTainted(clipTimestampMs)
        invalidatePendingWork()
        if (!rawText.isNullOrEmpty()) {
            scope.launch(backgroundDispatcher) {
                autoCaptureGate.markClipTainted(clipTimestampMs, rawText)
            }
        }
    }

    fun shutdown() {
        invalidatePendingWork()
        channel.close()
        workerJob.cancel()
    }

    private fun drainQueuedWork() {
        while (true) {
            val drained = channel.tryReceive()
            if (!drained.isSuccess) break
            pendingCount.updateAndGet { current -> (current - 1).coerceAtLeast(0) }
        }
    }

    /**
     * Checks the epoch, then the timestamp taint, then the session authorization.
     */
    private fun isStillAuthorized(work: PendingCaptureWork): Boolean {
        if (privacyEpoch.get() != work.originPrivacyEpoch) return false
        if (autoCaptureGate.isTimestampTainted(work.clipTimestampMs)) return false
        return authorizationProvider().isCaptureAuthorizedFor(work.originSessionGeneration)
    }

    private suspend fun processWorkItem(work: PendingCaptureWork) {
        if (!isStillAuthorized(work)) {
            onJobProcessed?.invoke(
                StorageOperationResult.Failure(
                    StorageFailureReason.STALE_OPERATION,
                    "Skipped invalidated clipboard capture."
                )
            )
            return
        }

        // The second authorization check below catches an invalidation that lands while this guard
        // runs.
        if (autoCaptureGate.isSuppressedByInProcessGuard(work.authorizedText)) {
            onJobProcessed?.invoke(
                StorageOperationResult.Failure(
                    StorageFailureReason.PRIVACY_BLOCKED,
                    "Suppressed sensitive clipboard entry."
                )
            )
            return
        }

        if (!isStillAuthorized(work)) {
            onJobProcessed?.invoke(
                StorageOperationResult.Failure(
                    StorageFailureReason.STALE_OPERATION,
                    "Skipped invalidated clipboard capture."
                )
            )
            return
        }

        // A separate job lets an invalidation cancel just this write while the worker survives;
        // joining it keeps writes one at a time.
        val persistJob = scope.launch(backgroundDispatcher) {
            val result = clipboardRepository.recordObservedTextAsync(
                work.authorizedText,
                false,
                false,
                true,
                work.maxEntries,
                work.expirationHours
            ) {
                // Passed to the repository so that it can check authorization again during the
                // write.
                isStillAuthorized(work)
            }
            onJobProcessed?.invoke(result)
        }
        activePersistJob = persistJob
        try {
            persistJob.join()
        } finally {
            // Identity check so that only this call's own job is cleared.
            if (activePersistJob === persistJob) {
                activePersistJob = null
            }
        }
    }

    private data class PendingCaptureWork(
        val authorizedText: String,
        val clipTimestampMs: Long?,
        val originSessionGeneration: Long,
        val originPrivacyEpoch: Long,
        val maxEntries: Int,
        val expirationHours: Int
    )

    companion object {
        /**
         * Default queue size before clamping.
         */
        const val MAX_PENDING_JOBS = 8
    }
}
