/*
 * Checks that the clipboard capture coordinator refuses clips marked sensitive, stores an ordinary
 * clip and declines work while manual private mode is on. One single-thread executor serves as
 * both the coordinator's scope dispatcher and its background dispatcher, and storage is an
 * in-memory map. Each processed job puts its result on a blocking queue, which the test polls in
 * order. Authorization is read through a lambda over a local variable, so reassigning that
 * variable changes what the next enqueue sees.
 */
package com.example.ime.core

import com.example.data.ClipboardRepository
import com.example.data.SecureStorage
import com.example.data.StorageFailureReason
import com.example.data.StorageOperationResult
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ClipboardCaptureCoordinatorTest {

    /**
     * SecureStorage backed by a plain map that keeps the plaintext as given; every write returns
     * true.
     */
    private class MemoryStorage : SecureStorage {
        private val files = HashMap<String, String>()
        override val isAvailable: Boolean = true
        override fun writeEncrypted(name: String, plaintext: String): Boolean = true.also { files[name] = plaintext }
        override fun readDecrypted(name: String): String? = files[name]
        override fun delete(name: String) { files.remove(name) }
    }

    @Test
    fun taintedClipIsRefusedWhileAnOrdinaryClipIsStored() {
        val executor = Executors.newSingleThreadExecutor()
        val worker = executor.asCoroutineDispatcher()
        val results = LinkedBlockingQueue<StorageOperationResult<*>>()
        val field = EditorContext(sessionState = EditorSessionState.ACTIVE_NORMAL)
        var authorization = CaptureAuthorizationSnapshot(true, field, PrivacyController.evaluate(field), false, 1L)
        val repository = ClipboardRepository(MemoryStorage())
        val coordinator = ClipboardCaptureCoordinator(
            CoroutineScope(SupervisorJob() + worker), repository, ClipboardAutoCaptureGate(), { authorization },
            backgroundDispatcher = worker, onJobProcessed = { results.put(it) }
        )
        // Enqueues with fixed trailing arguments and returns whether the coordinator accepted the
        // job.
        fun enqueue(text: String, timestamp: Long) = coordinator.enqueueAuthorizedCapture(text, timestamp, 1L, 50, 24)
        // Waits up to five seconds for the next result, so a lost job fails the test instead of
        // hanging it.
        fun next() = results.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no capture result")

        try {
            // A clip flagged sensitive is tainted by its timestamp at once and by its text off the main thread.
            coordinator.taintTextOffMainThread(1_000L, "hunter2")
            // The empty task runs on the same single thread, after the taint task queued before
            // it, so the taint is finished once get returns.
            executor.submit {}.get() // let the background taint finish
            assertTrue(enqueue("hunter2", 1_000L))
            // The first copy carries the tainted timestamp and is reported as a stale operation.
            assertEquals(StorageFailureReason.STALE_OPERATION, (next() as StorageOperationResult.Failure).reason)
            // The same text copied again later is still recognised by its digest.
            assertTrue(enqueue("hunter2", 2_000L))
            val suppressed = next() as StorageOperationResult.Failure
            assertEquals(StorageFailureReason.PRIVACY_BLOCKED to "Suppressed sensitive clipboard entry.", suppressed.reason to suppressed.userMessage)
            // Neither refused copy reached the repository.
            assertTrue(repository.entries.value.isEmpty())

            assertTrue(enqueue("http://portal.example", 3_000L))
            assertTrue(next().isSuccess)
            assertEquals(listOf("http://portal.example"), repository.entries.value.map { it.content })

            authorization = authorization.copy(manualPrivateMode = true)
            // With private mode on, the coordinator declines the job when it is enqueued.
            assertFalse(enqueue("typed in private", 4_000L))
        } finally {
            // The coordinator is shut down before the executor that its dispatcher wraps.
            coordinator.shutdown()
            executor.shutdown()
        }
    }
}
