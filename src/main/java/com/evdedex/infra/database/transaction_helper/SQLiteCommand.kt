package com.evdedex.infra.database.transaction_helper

/**
 * A write that runs inside a database transaction. type: 0 = insert, 1 = update,
 * 2 = insert or update.
 */
abstract class SQLiteCommand(val type: Int)
