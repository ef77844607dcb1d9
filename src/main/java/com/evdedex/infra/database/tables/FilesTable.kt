/*
 * Keeps one row per shared file in its own SQLite database. add inserts a row with status
 * REQUESTING_URL, setStatus moves it through LoadStatus, and get or getByEventId read it back as a
 * File. The event id column is unique, so each message has at most one file row.
 */
package com.evdedex.infra.database.tables

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The files the consumer shares: the local copy, its type (extension), the message (event id) that
 * carries it, and how far its upload got.
 */
class FilesTable(context: Context) : SQLiteOpenHelper(context, "lp_files.db", null, 1) {
    /**
     * Stored by name and read back with valueOf, so renaming a constant makes valueOf throw for
     * rows written earlier.
     */
    enum class LoadStatus { NOT_STARTED, REQUESTING_URL, UPLOADING, COMPLETED, FAILED, PREVIEW_ERROR }

    class File(val rowId: Long, val localPath: String, val fileType: String, val eventId: String, val loadStatus: LoadStatus)

    /**
     * Because eventId is UNIQUE, adding a second file for the same event id fails, and insert then
     * returns -1 instead of a row id.
     */
    override fun onCreate(db: SQLiteDatabase) = db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "localPath TEXT, fileType TEXT, eventId TEXT UNIQUE, loadStatus TEXT)")

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Adds a file about to be uploaded; gives its row id. */
    fun add(localPath: String, fileType: String, eventId: String): Long = writableDatabase.insert("files", null, ContentValues().apply {
        put("localPath", localPath); put("fileType", fileType); put("eventId", eventId); put("loadStatus", LoadStatus.REQUESTING_URL.name)
    })

    fun setStatus(rowId: Long, status: LoadStatus) {
        // An unknown row id matches nothing and changes no row.
        writableDatabase.update("files", ContentValues().apply { put("loadStatus", status.name) }, "_id = ?", arrayOf(rowId.toString()))
    }

    fun get(rowId: Long): File? = find("_id = ?", rowId.toString())

    fun getByEventId(eventId: String?): File? = eventId?.let { find("eventId = ?", it) }

    /**
     * The query asks for all columns, so the positional getters 0 to 4 depend on the table's
     * column order. Only the first match is read, and use closes the cursor.
     */
    private fun find(where: String, arg: String): File? = readableDatabase.query("files", null, where, arrayOf(arg), null, null, null).use { c ->
        if (!c.moveToFirst()) null else File(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), LoadStatus.valueOf(c.getString(4)))
    }
}
