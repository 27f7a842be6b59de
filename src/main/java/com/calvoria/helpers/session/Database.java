/*
 * A single SQLite helper keeps four tables: config key/value pairs, menu rows keyed by id and
 * language, languages in server order, and the ids of liked items. Each reader opens the readable
 * database per call and closes its cursor with try-with-resources. replaceUpdate is
 * package-private and called from Session; it swaps the config, one language's menu and the
 * language list inside one transaction, so a failure midway keeps the old data. The schema is
 * version 1, and an upgrade drops and recreates every table, likes included.
 */
package com.calvoria.helpers.session;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvoria.models.ConfigData;
import com.calvoria.models.IntentData;
import com.calvoria.models.LangData;
import com.calvoria.models.SpinnerData;

import java.util.ArrayList;

/**
 * Local copy of what getOp update sends (config, menu items per language, languages) and the
 * projects the user liked.
 */
public class Database extends SQLiteOpenHelper {
    private static final String NAME = "app.db";
    private static final int VERSION = 1;
    private static final String MENU_COLUMNS = "id, title, type, item_id, action, icon, image_url";

    private static Database instance;

    /** One helper per application, so every Session shares one connection. */
    public static synchronized Database getInstance(Context context) {
        // The application context is used when available, so the cached helper does not keep an
        // activity. The plain context is the fallback when getApplicationContext returns null.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Contexts are compared by reference, so a different application context builds a new
        // helper in place of the cached one.
        if (instance == null || instance.app != app) {
            instance = new Database(app);
        }
        return instance;
    }

    private final Context app;

    private Database(Context app) {
        super(app, NAME, null, VERSION);
        this.app = app;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE config (key TEXT PRIMARY KEY, value TEXT)");
        // Menu rows are keyed by id and lang together, so the same item id can be stored once per
        // language. position keeps server order, and shown is compared against the flag passed to
        // getItems.
        db.execSQL("CREATE TABLE menu (id INTEGER, lang TEXT, title TEXT, type INTEGER, item_id INTEGER,"
                + " action TEXT, icon TEXT, image_url TEXT, position INTEGER, shown INTEGER,"
                + " PRIMARY KEY (id, lang))");
        db.execSQL("CREATE TABLE languages (lang TEXT PRIMARY KEY, lang_title TEXT, lang_s_title TEXT,"
                + " position INTEGER)");
        // likes holds only ids, and the primary key makes a second insert of the same id fail
        // instead of duplicating it.
        db.execSQL("CREATE TABLE likes (id INTEGER PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS config");
        db.execSQL("DROP TABLE IF EXISTS menu");
        db.execSQL("DROP TABLE IF EXISTS languages");
        db.execSQL("DROP TABLE IF EXISTS likes");
        onCreate(db);
    }

    public String getConfig(String key, String def) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT value FROM config WHERE key = ?", new String[]{key})) {
            // A row whose value is NULL counts as missing and yields def, the same as no row.
            if (c.moveToFirst() && !c.isNull(0)) {
                return c.getString(0);
            }
        }
        return def;
    }

    /** The menu items of a language with the given shown flag (1 = shown), in server order. */
    public ArrayList<IntentData> getItems(String lang, int shown) {
        ArrayList<IntentData> items = new ArrayList<>();
        // shown is bound as a string. SQLite applies the INTEGER column's affinity to it, so "1"
        // still matches the stored 1.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + MENU_COLUMNS
                        + " FROM menu WHERE lang = ? AND shown = ? ORDER BY position",
                new String[]{lang, String.valueOf(shown)})) {
            while (c.moveToNext()) {
                items.add(readItem(c));
            }
        }
        return items;
    }

    /** The menu item with this id in this language, or null. */
    public IntentData getItemById(int id, String lang) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + MENU_COLUMNS
                + " FROM menu WHERE id = ? AND lang = ?", new String[]{String.valueOf(id), lang})) {
            // Only the first row is read; the (id, lang) primary key allows at most one.
            return c.moveToFirst() ? readItem(c) : null;
        }
    }

    /** Every stored language: value = language code, name = the given title column. */
    public ArrayList<SpinnerData> getLanguage(String column) {
        // The column name is concatenated into the SQL, so it is checked against the two known
        // names first.
        checkTitleColumn(column);
        ArrayList<SpinnerData> langs = new ArrayList<>();
        // The selection arguments are null because this query has no placeholders.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT lang, " + column
                + " FROM languages ORDER BY position", null)) {
            while (c.moveToNext()) {
                langs.add(new SpinnerData(c.getString(0), c.getString(1)));
            }
        }
        return langs;
    }

    /** The given title column of a language, or the code itself when it is not stored. */
    public String getLangName(String lang, String column) {
        checkTitleColumn(column);
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + column
                + " FROM languages WHERE lang = ?", new String[]{lang})) {
            if (c.moveToFirst() && !c.isNull(0)) {
                return c.getString(0);
            }
        }
        return lang;
    }

    /**
     * Returns 1 or 0 rather than a boolean. Example: after insertLike(5), isLiked(5) is 1; after
     * delLike(5) it is 0.
     */
    public int isLiked(int id) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM likes WHERE id = ?",
                new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? 1 : 0;
        }
    }

    /** True when the like is stored. */
    public boolean insertLike(int id) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        // insert returns -1 on failure, including a duplicate id under the primary key, so liking
        // an already liked id gives false.
        return getWritableDatabase().insert("likes", null, v) != -1;
    }

    /** True when a stored like was removed. */
    public boolean delLike(int id) {
        return getWritableDatabase().delete("likes", "id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /** Replaces the stored config, the menu of this language and the languages. */
    void replaceUpdate(String lang, ConfigData[] config, IntentData[] menu, LangData[] languages) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Config is emptied entirely, so keys absent from the new response disappear.
            db.delete("config", null, null);
            if (config != null) {
                for (ConfigData item : config) {
                    ContentValues v = new ContentValues();
                    v.put("key", item.getKey());
                    v.put("value", item.getValue());
                    db.insertWithOnConflict("config", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            // Only this language's menu is cleared; menus stored for other languages stay.
            db.delete("menu", "lang = ?", new String[]{lang});
            if (menu != null) {
                for (int i = 0; i < menu.length; i++) {
                    IntentData item = menu[i];
                    ContentValues v = new ContentValues();
                    v.put("id", item.getId());
                    v.put("lang", lang);
                    v.put("title", item.getTitle());
                    v.put("type", item.getType());
                    v.put("item_id", item.getItemId());
                    v.put("action", item.getAction());
                    v.put("icon", item.getIcon());
                    v.put("image_url", item.getImageUrl());
                    // The array index becomes position, so getItems returns the items in response
                    // order. Every stored item gets shown = 1.
                    v.put("position", i);
                    v.put("shown", 1);
                    db.insertWithOnConflict("menu", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.delete("languages", null, null);
            if (languages != null) {
                for (int i = 0; i < languages.length; i++) {
                    ContentValues v = new ContentValues();
                    v.put("lang", languages[i].getLang());
                    v.put("lang_title", languages[i].getLang_title());
                    v.put("lang_s_title", languages[i].getLang_s_title());
                    v.put("position", i);
                    db.insertWithOnConflict("languages", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            // Without this call, endTransaction rolls back every delete and insert above.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static IntentData readItem(Cursor c) {
        // Column indexes follow MENU_COLUMNS: id, title, type, item_id, action, icon, image_url.
        return new IntentData(c.getInt(0), c.getString(1), c.getInt(2), c.getInt(3), c.getString(4),
                c.getString(5), c.getString(6));
    }

    /** Column names cannot be SQL parameters, so only the two title columns are accepted. */
    private static void checkTitleColumn(String column) {
        if (!"lang_title".equals(column) && !"lang_s_title".equals(column)) {
            throw new IllegalArgumentException("Unknown language column: " + column);
        }
    }
}
