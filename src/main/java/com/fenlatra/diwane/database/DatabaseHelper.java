package com.fenlatra.diwane.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenlatra.diwane.model.Book;
import com.fenlatra.diwane.model.Verse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the books, poems and verses from the prebuilt database shipped in the assets, which
 * createDataBase copies into place before the first query.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "diwane.db";
    private static final String BOOK_COLUMNS =
            "SELECT id, name, name_transcription, subtitle, subtitle_transcription, type, parent FROM book ";
    private static final String VERSE_COLUMNS =
            "SELECT verse.id, verse.book_id, verse.text_arabic, verse.verse_order, verse.transcription, book.name "
                    + "FROM verse JOIN book ON book.id = verse.book_id ";
    private final Context mContext;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, 1);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Copies the database from the assets unless it is already in place.
     */
    public void createDataBase() throws IOException {
        File dbFile = mContext.getDatabasePath(DB_NAME);
        if (dbFile.exists()) {
            return;
        }
        dbFile.getParentFile().mkdirs();
        try (InputStream in = mContext.getAssets().open(DB_NAME);
             OutputStream out = new FileOutputStream(dbFile)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        }
    }

    public List<Book> getBookList(int parentId) {
        return queryBooks(BOOK_COLUMNS + "WHERE parent = ? ORDER BY id", String.valueOf(parentId));
    }

    /**
     * The books whose ids are in the comma-separated list, in id order.
     */
    public List<Book> getTaggedBookList(String ids) {
        List<String> args = new ArrayList<>();
        StringBuilder marks = new StringBuilder();
        for (String id : ids.split(",")) {
            if (!id.trim().isEmpty()) {
                args.add(id.trim());
                marks.append(marks.length() == 0 ? "?" : ",?");
            }
        }
        return queryBooks(BOOK_COLUMNS + "WHERE id IN (" + marks + ") ORDER BY id",
                args.toArray(new String[0]));
    }

    public Book getBook(int id) {
        return firstOrNull(queryBooks(BOOK_COLUMNS + "WHERE id = ?", String.valueOf(id)));
    }

    /**
     * The next poem of the same book, or null after the last one.
     */
    public Book getNextBook(int id) {
        return firstOrNull(queryBooks(BOOK_COLUMNS + "WHERE type != 0 AND id > ? AND parent = "
                + "(SELECT parent FROM book WHERE id = ?) ORDER BY id LIMIT 1",
                String.valueOf(id), String.valueOf(id)));
    }

    /**
     * The previous poem of the same book, or null before the first one.
     */
    public Book getPreviousBook(int id) {
        return firstOrNull(queryBooks(BOOK_COLUMNS + "WHERE type != 0 AND id < ? AND parent = "
                + "(SELECT parent FROM book WHERE id = ?) ORDER BY id DESC LIMIT 1",
                String.valueOf(id), String.valueOf(id)));
    }

    public List<Verse> getVerseList(int bookId) {
        return queryVerses(VERSE_COLUMNS + "WHERE verse.book_id = ? ORDER BY verse.verse_order",
                String.valueOf(bookId));
    }

    public Verse getVerse(int id) {
        return firstOrNull(queryVerses(VERSE_COLUMNS + "WHERE verse.id = ?", String.valueOf(id)));
    }

    /**
     * The verses whose Arabic text or transcription holds the query.
     */
    public List<Verse> getSearchVerseList(String query) {
        String pattern = "%" + query + "%";
        return queryVerses(VERSE_COLUMNS + "WHERE verse.text_arabic LIKE ? OR verse.transcription LIKE ? "
                + "ORDER BY verse.id", pattern, pattern);
    }

    private List<Book> queryBooks(String sql, String... args) {
        List<Book> books = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                books.add(new Book(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getInt(5), cursor.getInt(6)));
            }
        }
        return books;
    }

    private List<Verse> queryVerses(String sql, String... args) {
        List<Verse> verses = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                Verse verse = new Verse(cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
                        cursor.getInt(3), cursor.getString(4));
                verse.setBookname(cursor.getString(5));
                verses.add(verse);
            }
        }
        return verses;
    }

    private static <T> T firstOrNull(List<T> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }
}
