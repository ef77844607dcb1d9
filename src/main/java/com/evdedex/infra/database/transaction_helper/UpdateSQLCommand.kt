package com.evdedex.infra.database.transaction_helper

import android.content.ContentValues

/**
 * Updates existing rows with contentValues.
 */
class UpdateSQLCommand(val contentValues: ContentValues?) : SQLiteCommand(1)
