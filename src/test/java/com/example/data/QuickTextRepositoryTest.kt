/*
 * Exercises the encrypted quick-text repository: snippets and categories change through its API,
 * then reloadAsync rereads the stored file so the assertions check persisted data. Two tests build
 * the repository directly over AndroidKeystoreSecureStorage and write raw file text to reach the
 * unknown-format and legacy-format paths. One sets a three-snippet limit to reach the capacity and
 * size failures. The *Result methods are called here without runBlocking, the *Async ones inside
 * it.
 */
package com.example.data

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuickTextRepositoryTest {

    @Before
    fun setUp() = dropRepositorySingletons()

    /**
     * Unwraps a Success and fails the test with the whole result in the message when the operation
     * did not succeed.
     */
    private fun <T> StorageOperationResult<T>.value(): T =
        (this as? StorageOperationResult.Success)?.value ?: throw AssertionError("Expected success: $this")

    /**
     * A hard cast: a Success here ends the test with a ClassCastException, not an assertion
     * message.
     */
    private fun StorageOperationResult<*>.reason() = (this as StorageOperationResult.Failure).reason

    @Test
    fun snippetsAreCreatedEditedDuplicatedMovedAndDeleted() = runBlocking {
        val repository = QuickTextRepository.getInstance(appContext())
        // Writes must not start before the first load settles, so the test waits for the first
        // state past LOADING and requires READY.
        assertEquals(StorageLoadState.READY, repository.loadState.first { it != StorageLoadState.LOADING })

        val portal = repository.createSnippetAsync("Portal", "http://portal.example.com", QuickTextCategory.SERVERS_URLS_ID).value()
        val note = repository.createSnippetAsync("Note", "first line\n\tindented").value()
        repository.updateSnippetAsync(portal.id, "Main portal", "http://portal.example.com:8080").value()
        val copy = repository.duplicateSnippetAsync(portal.id).value()
        assertEquals("Main portal (Copy)", copy.title)
        // After the move by -2 the copy stands ahead of note, and deleting portal leaves the two
        // re-indexed as 0 and 1.
        repository.moveSnippetAsync(copy.id, -2).value()
        repository.deleteSnippetAsync(portal.id).value()

        assertEquals(StorageLoadState.READY, repository.reloadAsync())
        val snippets = repository.snippets.value
        assertEquals(listOf(copy.id, note.id), snippets.map { it.id })
        assertEquals(listOf(0, 1), snippets.map { it.orderIndex })
        assertEquals("http://portal.example.com:8080", snippets[0].content)
        assertEquals(QuickTextCategory.SERVERS_URLS_ID, snippets[0].categoryId)
        assertEquals("first line\n\tindented", snippets[1].content)
    }

    @Test
    fun categoriesAreCreatedRenamedAndDeletedButBuiltInsAreKept() = runBlocking {
        val repository = QuickTextRepository.getInstance(appContext())
        repository.loadState.first { it != StorageLoadState.LOADING }
        assertEquals(QuickTextCategory.BUILT_IN.size, repository.categories.value.map { it.id }.toSet().size)

        val drafts = repository.createCategoryAsync("Drafts").value()
        repository.renameCategoryAsync(drafts.id, "Sports lines").value()
        val line = repository.createSnippetAsync("Match", "Premier League 3pm", drafts.id).value()
        // Built-in categories cannot be deleted and the name usernames is refused for a new one;
        // both come back as VALIDATION_ERROR failures, not exceptions.
        assertEquals(StorageFailureReason.VALIDATION_ERROR, repository.deleteCategoryAsync(QuickTextCategory.SERVERS_URLS_ID).reason())
        assertEquals(StorageFailureReason.VALIDATION_ERROR, repository.createCategoryAsync("usernames").reason())

        repository.reloadAsync()
        assertEquals("Sports lines", repository.categoryNameFor(drafts.id))
        assertEquals(drafts.id, repository.snippets.value.single { it.id == line.id }.categoryId)

        // Deleting the custom category reports 1, matching the single snippet it held; after
        // reload that snippet sits in GENERAL_ID.
        assertEquals(1, repository.deleteCategoryAsync(drafts.id).value())
        repository.reloadAsync()
        assertFalse(repository.categories.value.any { it.id == drafts.id })
        assertEquals(QuickTextCategory.GENERAL_ID, repository.snippets.value.single().categoryId)
    }

    @Test
    fun examplePackIsImportedOnceAndReadBack() = runBlocking {
        val repository = QuickTextRepository.getInstance(appContext())
        repository.loadState.first { it != StorageLoadState.LOADING }

        assertEquals(QuickTextExamplePack.ITEMS.size, repository.importExampleSnippetsAsync().value())
        assertEquals(0, repository.importExampleSnippetsAsync().value())

        assertEquals(StorageLoadState.READY, repository.reloadAsync())
        assertEquals(
            QuickTextExamplePack.ITEMS.map { Triple(it.title, it.content, it.categoryId) },
            repository.snippets.value.map { Triple(it.title, it.content, it.categoryId) },
        )
        val local = repository.snippets.value.single { it.title == "Local Server" }
        assertEquals("IP Addresses", repository.categoryNameFor(local.categoryId))
    }

    @Test
    fun unknownFormatNeedsRecoveryAndLegacyFormatIsMigrated() {
        val storage = AndroidKeystoreSecureStorage(appContext())
        storage.writeEncrypted(QuickTextRepository.STORAGE_FILE, "QT9\nS\tx\n")
        val unreadable = QuickTextRepository(storage)
        // The state is read straight after construction, so loading has already finished by then.
        assertEquals(StorageLoadState.RECOVERY_REQUIRED, unreadable.loadState.value)
        assertEquals(StorageFailureReason.RECOVERY_REQUIRED, unreadable.createSnippetResult("A", "b").reason())
        // Neither the failed load nor the refused write changed the unreadable file; only the
        // confirmed reset removes it.
        assertEquals("QT9\nS\tx\n", storage.readDecrypted(QuickTextRepository.STORAGE_FILE))
        assertTrue(unreadable.resetCorruptedStorage(confirmed = true).isSuccess)
        assertEquals(SecureReadResult.NotFound, storage.readDecryptedDetailed(QuickTextRepository.STORAGE_FILE))

        // A legacy R1 row whose content holds an escaped tab; loading must unescape it and rewrite
        // the file under the v2 header.
        storage.writeEncrypted(QuickTextRepository.STORAGE_FILE, "R1\nold1\tPortal\thttp://tv.example\\tx\t0\n")
        val legacy = QuickTextRepository(storage)
        assertEquals(StorageLoadState.READY, legacy.loadState.value)
        assertEquals(listOf("Portal" to "http://tv.example\tx"), legacy.snippets.value.map { it.title to it.content })
        assertTrue(storage.readDecrypted(QuickTextRepository.STORAGE_FILE)!!.startsWith(QuickTextRepository.SCHEMA_V2_HEADER))
    }

    @Test
    fun snippetLimitAllowsAPartialImportThenRefuses() {
        // Only maxSnippets is lowered; the title check below relies on this repository keeping
        // DEFAULT's title limit.
        val repository = QuickTextRepository(
            AndroidKeystoreSecureStorage(appContext()),
            limits = QuickTextLimits(maxSnippets = 3),
        )
        repository.createSnippetResult("Mine", "my text").value()
        // With one snippet stored and room for three, the import is cut to 2 items and still
        // counts as a success.
        assertEquals(2, repository.importExampleSnippetsResult().value())
        assertEquals(StorageFailureReason.CAPACITY_LIMIT_REACHED, repository.createSnippetResult("More", "more").reason())
        assertEquals(StorageFailureReason.CAPACITY_LIMIT_REACHED, repository.importExampleSnippetsResult().reason())

        val title = "t".repeat(QuickTextLimits.DEFAULT.maxTitleCodePoints + 1)
        // Deleting one snippet first frees capacity, so the refusal below comes from the title,
        // one code point over the limit.
        repository.deleteSnippetResult(repository.snippets.value.first().id).value()
        assertEquals(StorageFailureReason.SIZE_LIMIT_EXCEEDED, repository.createSnippetResult(title, "x").reason())
        // A fresh repository over the same file sees two snippets: the refused writes stored
        // nothing and the delete persisted.
        assertEquals(2, QuickTextRepository(AndroidKeystoreSecureStorage(appContext())).snippets.value.size)
    }
}
