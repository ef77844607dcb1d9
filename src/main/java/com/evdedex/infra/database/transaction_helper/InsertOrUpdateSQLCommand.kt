package com.evdedex.infra.database.transaction_helper

import android.content.ContentValues

/**
 * Updates the row with contentValuesForUpdate, or inserts contentValuesForInsert when there is
 * none.
 */
class InsertOrUpdateSQLCommand(
    val contentValuesForInsert: ContentValues?,
    val contentValuesForUpdate: ContentValues?
) : SQLiteCommand(2)
