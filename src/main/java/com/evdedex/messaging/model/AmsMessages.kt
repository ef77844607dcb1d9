/*
 * Keeps chat messages in one SQLite table, keyed by event id and scoped by brand. save flattens a
 * MessagingChatMessage into a row and passes it through encrypt before the insert. getMessages
 * reads a brand's rows back in timestamp order and decrypts text and metadata with each row's own
 * version. clear deletes only one brand's rows.
 */
package com.evdedex.messaging.model

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.evdedex.infra.controller.DBEncryptionHelper
import com.evdedex.infra.controller.encrypt
import com.evdedex.infra.utils.EncryptionVersion

/**
 * The messages store: each brand's messages in SQLite, text and metadata encrypted
 * (DBEncryptionServiceUtils) under the version kept with the row. A message saved again under the
 * same event id replaces the first (the server's copy of a message the consumer sent).
 */
class AmsMessages(context: Context) : SQLiteOpenHelper(context, "lp_messages.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) = db.execSQL("CREATE TABLE messages (eventId TEXT PRIMARY KEY, brandId TEXT NOT NULL, " +
            "conversationId TEXT, originatorId TEXT, type TEXT, text TEXT, metadata TEXT, timeStamp INTEGER, encryptVer INTEGER)")

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun save(brandId: String, message: MessagingChatMessage) {
        val values = ContentValues().apply {
            put("eventId", message.eventId)
            put("brandId", brandId)
            put("conversationId", message.conversationId)
            put("originatorId", message.originatorId)
            // The type is stored by enum name and read back with valueOf, so renaming or removing
            // a MessageType constant makes older rows throw when they are read.
            put("type", message.messageType.name)
            put("text", message.message)
            put("metadata", message.metadata)
            put("timeStamp", message.timeStamp)
        }
        writableDatabase.insertWithOnConflict("messages", null, encrypt(values), SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** The brand's messages, oldest first. */
    fun getMessages(brandId: String): List<MessagingChatMessage> =
        readableDatabase.query("messages", null, "brandId = ?", arrayOf(brandId), null, null, "timeStamp").use { c ->
            val list = ArrayList<MessagingChatMessage>()
            while (c.moveToNext()) {
                // encryptVer is read back as an ordinal of EncryptionVersion, so reordering that
                // enum's constants changes how existing rows are decrypted.
                val version = EncryptionVersion.values()[c.getInt(c.getColumnIndexOrThrow("encryptVer"))]
                // Text that decrypts to null becomes an empty string, while null metadata stays
                // null.
                list.add(MessagingChatMessage(c.getString(c.getColumnIndexOrThrow("originatorId")),
                    DBEncryptionHelper.decrypt(version, c.getString(c.getColumnIndexOrThrow("text"))).orEmpty(),
                    c.getLong(c.getColumnIndexOrThrow("timeStamp")), c.getString(c.getColumnIndexOrThrow("conversationId")),
                    c.getString(c.getColumnIndexOrThrow("eventId")), MessagingChatMessage.MessageType.valueOf(c.getString(c.getColumnIndexOrThrow("type"))),
                    DBEncryptionHelper.decrypt(version, c.getString(c.getColumnIndexOrThrow("metadata")))))
            }
            list
        }

    /**
     * Returns the number of rows deleted; rows of other brands are untouched.
     */
    fun clear(brandId: String) = writableDatabase.delete("messages", "brandId = ?", arrayOf(brandId))
}
