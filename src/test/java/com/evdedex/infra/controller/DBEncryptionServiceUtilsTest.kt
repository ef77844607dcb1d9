/*
 * Tests the top-level encrypt and encryptTransactionData helpers of this package with a stub key
 * store, which is installed before each test. decrypted reverses a column with the app's
 * encryption version, so every test checks a round trip as well as the changed stored value.
 */
package com.evdedex.infra.controller

import android.content.ContentValues
import com.evdedex.infra.database.transaction_helper.InsertOrUpdateSQLCommand
import com.evdedex.infra.utils.EncryptionVersion
import com.evdedex.stubs.AndroidKeyStoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DBEncryptionServiceUtilsTest {
    private val version = DBEncryptionService.appEncryptionVersion

    @Before
    fun setUp() = AndroidKeyStoreStub.install()

    private fun decrypted(values: ContentValues, key: String) = DBEncryptionHelper.decrypt(version, values.getAsString(key))

    @Test
    fun encryptsTextAndMetadataOfMessageRows() {
        val row = ContentValues().apply { put("text", "hello"); put("metadata", "{\"a\":1}"); put("other", "plain") }
        encrypt(row)

        // The row records the version used, as its ordinal in encryptVer.
        assertEquals(version.ordinal, row.getAsInteger("encryptVer"))
        assertNotEquals("hello", row.getAsString("text"))
        assertEquals("hello", decrypted(row, "text"))
        assertEquals("{\"a\":1}", decrypted(row, "metadata"))
        // Only text and metadata are encrypted; other columns stay as they were.
        assertEquals("plain", row.getAsString("other"))
    }

    @Test
    fun encryptionRules() {
        // null values are left alone
        val nulls = ContentValues().apply { putNull("text") }
        // A null text stays null, and no metadata key is added.
        encrypt(nulls)
        assertNull(nulls.getAsString("text"))
        assertFalse(nulls.containsKey("metadata"))
        assertNull(DBEncryptionHelper.encrypt(EncryptionVersion.VERSION_1, null))

        // insert-or-update encrypts both value sets
        val insert = ContentValues().apply { put("text", "new") }
        val update = ContentValues().apply { put("text", "changed") }
        // Both the insert values and the update values are encrypted in place.
        encryptTransactionData(InsertOrUpdateSQLCommand(insert, update))
        assertNotEquals("new", insert.getAsString("text"))
        assertEquals("new", decrypted(insert, "text"))
        assertNotEquals("changed", update.getAsString("text"))
        assertEquals("changed", decrypted(update, "text"))
    }
}
