package com.example.data

import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClipboardRepositoryTest {

    @Before
    fun setUp() = dropRepositorySingletons()

    private suspend fun record(repository: ClipboardRepository, text: String, maxEntries: Int = 50) =
        repository.recordObservedTextAsync(
            rawText = text,
            isSensitiveClip = false,
            isPasswordContext = false,
            historyEnabled = true,
            maxEntries = maxEntries,
        )

    @Test
    fun historyIsRecordedPinnedDeletedClearedAndReadBack() = runBlocking {
        val repository = ClipboardRepository.getInstance(appContext())
        assertEquals(StorageLoadState.READY, repository.loadState.first { it != StorageLoadState.LOADING })

        val portal = record(repository, "http://portal.example.com:8080").getOrNull()!!
        val table = "name\tvalue\nline two"
        assertTrue(record(repository, table).isSuccess)
        val mac = record(repository, "00:1A:79:12:34:56").getOrNull()!!
        assertEquals(ClipboardTextType.MAC_ADDRESS, mac.textType)

        assertTrue(repository.togglePinAsync(portal.id).isSuccess)
        assertTrue(repository.deleteEntryAsync(mac.id).isSuccess)
        val before = repository.entries.value

        assertEquals(StorageLoadState.READY, repository.reloadAsync())
        assertEquals(before, repository.entries.value)
        assertEquals(listOf(table to false, portal.content to true), before.map { it.content to it.isPinned })

        assertEquals(StorageOperationResult.Success(1, "Cleared unpinned history (1 pinned preserved)"), repository.clearUnpinnedAsync())
        repository.reloadAsync()
        assertEquals(listOf(portal.id), repository.entries.value.map { it.id })

        assertTrue(repository.clearAllAsync().isSuccess)
        assertEquals(StorageLoadState.READY, repository.reloadAsync())
        assertEquals(emptyList<ClipboardEntry>(), repository.entries.value)
    }

    @Test
    fun unreadableFileNeedsRecoveryAndIsKeptUntilReset() = runBlocking {
        val context = appContext()
        val file = File(context.filesDir, "tivikeys_secure/${ClipboardRepository.STORAGE_FILE}")
        file.parentFile!!.mkdirs()
        val garbage = byteArrayOf(12, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15)
        file.writeBytes(garbage)

        val repository = ClipboardRepository(AndroidKeystoreSecureStorage(context))
        assertEquals(StorageLoadState.RECOVERY_REQUIRED, repository.loadState.value)
        val blocked = record(repository, "new text")
        assertEquals(StorageFailureReason.RECOVERY_REQUIRED, (blocked as StorageOperationResult.Failure).reason)
        assertArrayEquals(garbage, file.readBytes())

        assertFalse(repository.resetCorruptedStorageAsync(confirmed = false).isSuccess)
        assertTrue(file.exists())
        assertTrue(repository.resetCorruptedStorageAsync(confirmed = true).isSuccess)
        assertFalse(file.exists())
        assertEquals(StorageLoadState.READY, repository.loadState.value)
        assertTrue(record(repository, "new text").isSuccess)
    }

    @Test
    fun capacityEvictsOldestUnpinnedButNeverPinnedEntries() = runBlocking {
        var now = 1_000L
        val repository = ClipboardRepository(AndroidKeystoreSecureStorage(appContext()), clock = { now++ })
        val first = record(repository, "first", maxEntries = 2).getOrNull()!!
        repository.togglePinAsync(first.id)
        record(repository, "second", maxEntries = 2)
        val third = record(repository, "third", maxEntries = 2).getOrNull()!!
        assertEquals(listOf("third", "first"), repository.entries.value.map { it.content })

        repository.togglePinAsync(third.id)
        val full = record(repository, "fourth", maxEntries = 2) as StorageOperationResult.Failure
        assertEquals(StorageFailureReason.CAPACITY_LIMIT_REACHED, full.reason)

        val tooLong = record(repository, "x".repeat(ClipboardRepository.MAX_ENTRY_LENGTH + 1))
        assertEquals(StorageFailureReason.SIZE_LIMIT_EXCEEDED, (tooLong as StorageOperationResult.Failure).reason)
        repository.reloadAsync()
        assertEquals(listOf("third", "first"), repository.entries.value.map { it.content })
    }
}
