/*
 * Checks that the emoticon repository keeps recents and favourites in its SharedPreferences file
 * and that its catalog fills every primary category. The first test writes through the getInstance
 * singleton, then reads through a second repository built directly over the same preferences file,
 * so only what was stored can pass.
 */
package com.example.data

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmoticonRepositoryTest {

    @Before
    fun setUp() = dropRepositorySingletons()

    @Test
    fun recentsAndFavouritesAreSavedAndReadBack() = runBlocking {
        val context = appContext()
        val repository = EmoticonRepository.getInstance(context)

        assertTrue(repository.recordRecentAsync("😀", isPasswordContext = false).isSuccess)
        assertTrue(repository.recordRecentAsync("🇬🇧", isPasswordContext = false).isSuccess)
        // Recording 😀 again adds no second entry: the read-back below shows it once, ahead of 🇬🇧,
        // most recent first.
        assertTrue(repository.recordRecentAsync("😀", isPasswordContext = false).isSuccess)
        assertEquals(StorageOperationResult.Success(true, "Added to Favorites"), repository.toggleFavoriteAsync("📺"))
        assertTrue(repository.toggleFavoriteAsync("⚽").isSuccess)
        // A second toggle on 📺 removes it and reports false, so only ⚽ remains as a favourite.
        assertEquals(StorageOperationResult.Success(false, "Removed from Favorites"), repository.toggleFavoriteAsync("📺"))

        val reread = EmoticonRepository(context.getSharedPreferences(EmoticonRepository.PREFS_NAME, Context.MODE_PRIVATE))
        assertEquals(listOf("😀", "🇬🇧"), reread.recents.value)
        assertEquals(listOf("⚽"), reread.favorites.value)
        // A recent that the catalog knows carries its catalog name.
        assertEquals("grinning face", reread.entriesFor(EmoticonCategory.RECENT, privacyRestricted = false).first().name)
    }

    @Test
    fun everyPrimaryCatalogCategoryHasEmoji() {
        val repository = EmoticonRepository.getInstance(appContext())
        for (category in EmoticonCategory.PRIMARY_CATEGORIES) {
            val entries = repository.entriesFor(category, privacyRestricted = false)
            assertFalse("$category is empty", entries.isEmpty())
            assertTrue(entries.all { it.category == category })
        }
    }
}
