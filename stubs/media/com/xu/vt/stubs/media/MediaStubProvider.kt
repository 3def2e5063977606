// Stand-in for Android's media provider (MediaStore, authority "media"), for the host that has none
// (Robolectric): the video table with the columns the app writes and reads, in an in-memory SQLite
// database, and each row's file in a folder of the cache dir. Register it before use with
// Robolectric.setupContentProvider(MediaStubProvider::class.java, "media").
package com.xu.vt.stubs.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Video.Media
import java.io.File
import java.io.FileNotFoundException

class MediaStubProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private lateinit var dir: File

    override fun onCreate(): Boolean {
        dir = File(context!!.cacheDir, "media").apply { mkdirs() }
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE video (${Media._ID} INTEGER PRIMARY KEY AUTOINCREMENT, ${Media.DISPLAY_NAME} TEXT, " +
                "${Media.MIME_TYPE} TEXT, ${Media.DATE_ADDED} INTEGER, ${Media.DURATION} INTEGER, " +
                "${Media.RELATIVE_PATH} TEXT, ${Media.IS_PENDING} INTEGER DEFAULT 0, ${Media.DATA} TEXT, " +
                "${Media.OWNER_PACKAGE_NAME} TEXT)"
        )
        return true
    }

    // content://media/<volume>/video/media[/<id>]: an id narrows the caller's selection to that row.
    private fun where(uri: Uri, selection: String?): String? {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return selection
        return "${Media._ID} = $id" + (selection?.let { " AND ($it)" } ?: "")
    }

    // Android keeps RELATIVE_PATH ending with "/".
    private fun normalise(values: ContentValues) {
        values.getAsString(Media.RELATIVE_PATH)?.let { if (!it.endsWith("/")) values.put(Media.RELATIVE_PATH, "$it/") }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues()).also { normalise(it) }
        // A row belongs to the app that inserts it, unless another owner is given.
        if (row.getAsString(Media.OWNER_PACKAGE_NAME) == null) row.put(Media.OWNER_PACKAGE_NAME, context!!.packageName)
        val id = db.insertOrThrow("video", null, row)
        db.execSQL("UPDATE video SET ${Media.DATA} = ? WHERE ${Media._ID} = $id", arrayOf(File(dir, "$id.mp4").path))
        return ContentUris.withAppendedId(uri, id)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        db.query("video", projection, where(uri, selection), selectionArgs, null, null, sortOrder)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        db.update("video", ContentValues(values ?: ContentValues()).also { normalise(it) }, where(uri, selection), selectionArgs)

    // As on Android, an app may delete only the rows it owns.
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        query(uri, arrayOf(Media.OWNER_PACKAGE_NAME), selection, selectionArgs, null).use { c ->
            while (c.moveToNext()) if (c.getString(0) != context!!.packageName) throw SecurityException("$uri is owned by ${c.getString(0)}")
        }
        files(uri, selection, selectionArgs).forEach { it.delete() }
        return db.delete("video", where(uri, selection), selectionArgs)
    }

    // The file of a single row, for openOutputStream / openInputStream.
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = files(uri, null, null).singleOrNull() ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    private fun files(uri: Uri, selection: String?, selectionArgs: Array<String>?): List<File> =
        query(uri, arrayOf(Media.DATA), selection, selectionArgs, null).use { c ->
            List(c.count) { c.moveToPosition(it); File(c.getString(0)) }
        }

    override fun getType(uri: Uri): String? = null
}
