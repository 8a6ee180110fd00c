/*
 * Opens the SQLite file book.db at schema version 1 and defines the pages and parts tables that
 * the reader queries; the rows are inserted elsewhere. Neither table has a key or constraint, so
 * duplicate ids are stored as given.
 */
package ru.evneria.book.aaaap.service

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

// The books' pages and parts: a page row points at its part's chapter file (bookpart_name), a slice of it
// (first_char_page, 1-based, and len_page) and its type (0 text, 1 image, 2 house ad).
class BookDB(context: Context) : SQLiteOpenHelper(context, "book.db", null, 1) {

    /**
     * Runs only when book.db doesn't exist yet, on the first open.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE bookpages_table (pagesbook_id INTEGER, page_id INTEGER, bookpart_id INTEGER, " +
                "bookpart_name TEXT, first_char_page INTEGER, image TEXT, len_page INTEGER, page_type INTEGER)"
        )
        db.execSQL("CREATE TABLE bookparts_table (partsbook_id INTEGER, part_id INTEGER, part_name TEXT, first_page INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
