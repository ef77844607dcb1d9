/*
 * Encrypts the text and metadata columns of ContentValues in place, tagging each row with the
 * ordinal of the encryption version used. encryptTransactionData applies this to the value sets
 * held by insert, update and insert-or-update commands.
 */
package com.evdedex.infra.controller

import android.content.ContentValues

import com.evdedex.infra.database.transaction_helper.InsertOrUpdateSQLCommand
import com.evdedex.infra.database.transaction_helper.InsertSQLCommand
import com.evdedex.infra.database.transaction_helper.SQLiteCommand
import com.evdedex.infra.database.transaction_helper.UpdateSQLCommand

fun encrypt(messageValues: ContentValues): ContentValues {
    val version = DBEncryptionService.appEncryptionVersion
    // The version is stored even when neither column is present, and the same object is returned.
    messageValues.put("encryptVer", version.ordinal)

    // Absent or null columns are left unchanged.
    messageValues.getAsString("text")?.let { text ->
        messageValues.put("text", DBEncryptionHelper.encrypt(version, text))
    }
    messageValues.getAsString("metadata")?.let { metadata ->
        messageValues.put("metadata", DBEncryptionHelper.encrypt(version, metadata))
    }
    return messageValues
}

fun encryptTransactionData(command: SQLiteCommand) {
    // 0 = insert, 1 = update, 2 = insert or update
    when (command.type) {
        // A command whose class does not match its type code, or whose values are null, is
        // skipped, and any other code does nothing.
        0 -> (command as? InsertSQLCommand)?.let { it.contentValues?.let { insertValues -> encrypt(insertValues) } }
        1 -> (command as? UpdateSQLCommand)?.let { it.contentValues?.let { updateValues -> encrypt(updateValues) } }
        2 -> {
            (command as? InsertOrUpdateSQLCommand)?.let {
                it.contentValuesForInsert?.let { insertValues -> encrypt(insertValues) }
                it.contentValuesForUpdate?.let { updateValues -> encrypt(updateValues) }
            }
        }
    }
}
