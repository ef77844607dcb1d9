package com.evdedex.infra.database.transaction_helper

import android.content.ContentValues

/**
 * Inserts contentValues as a new row.
 */
class InsertSQLCommand(val contentValues: ContentValues?) : SQLiteCommand(0)
