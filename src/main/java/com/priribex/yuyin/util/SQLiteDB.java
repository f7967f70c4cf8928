/*
 * Keeps the voice index in one SQLite file reached through the getInstance singleton. It holds
 * radio rows per scanned voice file, user rows keyed by app and name, share_radio rows for merged
 * mp3s, and wechat_path folders seeded at creation. The three apps share tables and are told apart
 * by the app column, which the public wrappers fill in. insertFiles only appends, so an app's
 * rescan needs its delete call first or the old rows stay beside the new ones.
 */
package com.priribex.yuyin.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The voice database: a row for each voice file of the three apps, each app's users with their
 * counts, the merged mp3s, and the folders where WeChat keeps its MicroMsg.
 */
public class SQLiteDB extends SQLiteOpenHelper {
    /**
     * Values of the app column; deleteApp scopes its deletes by them, so one app's rescan leaves
     * the other apps' rows alone.
     */
    private static final String WECHAT = "wechat";
    private static final String QQ = "qq";
    private static final String WECHAT_WORK = "wechat_work";
    /**
     * MainActivityTest clears this field by name through reflection, so renaming it breaks those
     * tests.
     */
    private static SQLiteDB instance;

    private SQLiteDB(Context context) {
        // Raising version 1 would call onUpgrade, which is empty, so existing tables would keep
        // their columns.
        super(context, "yuyin.db", null, 1);
    }

    /**
     * synchronized so two threads can't each build a helper; only the application context is kept,
     * never the caller's activity.
     */
    public static synchronized SQLiteDB getInstance(Context context) {
        if (instance == null) {
            instance = new SQLiteDB(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no unique key on path, so scanning a file twice gives two rows. loose holds 1
        // or 0, and time holds the file's lastModified in milliseconds.
        db.execSQL("CREATE TABLE radio (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, name TEXT, user TEXT,"
                + " app TEXT, loose INTEGER, time INTEGER, mp3_path TEXT, second TEXT)");
        // This key lets replaceUser overwrite a user's row instead of adding another.
        db.execSQL("CREATE TABLE user (app TEXT, name TEXT, count INTEGER, PRIMARY KEY (app, name))");
        db.execSQL("CREATE TABLE share_radio (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, time INTEGER)");
        db.execSQL("CREATE TABLE wechat_path (path TEXT)");
        // onCreate runs only when the database file is first made, so these folders follow the
        // external storage of that moment.
        File sdcard = Environment.getExternalStorageDirectory();
        for (String path : new String[]{"tencent/MicroMsg", "Android/data/com.tencent.mm/MicroMsg"}) {
            ContentValues values = new ContentValues();
            values.put("path", new File(sdcard, path).getAbsolutePath());
            db.insert("wechat_path", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The folders to scan for WeChat users. */
    public List<String> getPaths() {
        List<String> paths = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT path FROM wechat_path", null)) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        }
        return paths;
    }

    public void insertRadio(List<File> files, String user, String exportDir) {
        insertFiles(files, user, exportDir, WECHAT, false);
    }

    public void insertQQRadio(List<File> files, String user, String exportDir) {
        insertFiles(files, user, exportDir, QQ, false);
    }

    /** {@code loose} marks files that lie directly in the ptt folder, outside any dated folder. */
    public void insertQQRadio(List<File> files, String user, String exportDir, boolean loose) {
        insertFiles(files, user, exportDir, QQ, loose);
    }

    public void insertWechatWorkRadio(List<File> files, String uid, String exportDir) {
        insertFiles(files, uid, exportDir, WECHAT_WORK, false);
    }

    public void insertUser(String user, int count) {
        replaceUser(WECHAT, user, count);
    }

    public void insertQQUser(String user, int count) {
        replaceUser(QQ, user, count);
    }

    public void insertWeChatWorkUser(String uid, int count) {
        replaceUser(WECHAT_WORK, uid, count);
    }

    public void deleteRadio() {
        deleteApp("radio", WECHAT);
    }

    public void deleteUser() {
        deleteApp("user", WECHAT);
    }

    public void deleteQQRadio() {
        deleteApp("radio", QQ);
    }

    public void deleteQQUser() {
        deleteApp("user", QQ);
    }

    public void deleteWechatWorkRadio() {
        deleteApp("radio", WECHAT_WORK);
    }

    /** Records the mp3 that the voice file was converted to and its length in seconds. */
    public void updateRadioMp3(File file, String second, String mp3Path) {
        ContentValues values = new ContentValues();
        values.put("second", second);
        values.put("mp3_path", mp3Path);
        // Rows are keyed by getAbsolutePath() both here and in insertFiles. When no row matches,
        // nothing changes and nothing is raised; duplicate rows for the same path are all updated.
        getWritableDatabase().update("radio", values, "path = ?", new String[]{file.getAbsolutePath()});
    }

    /** Records a merged mp3. */
    public void insertShareRadio(String mp3Path) {
        ContentValues values = new ContentValues();
        values.put("path", mp3Path);
        values.put("time", System.currentTimeMillis());
        getWritableDatabase().insert("share_radio", null, values);
    }

    private void insertFiles(List<File> files, String user, String exportDir, String app, boolean loose) {
        // No transaction wraps the loop, so each insert commits on its own.
        SQLiteDatabase db = getWritableDatabase();
        for (File file : files) {
            ContentValues values = new ContentValues();
            values.put("path", file.getAbsolutePath());
            values.put("name", file.getName());
            values.put("user", user);
            values.put("app", app);
            values.put("loose", loose);
            values.put("time", file.lastModified());
            // The mp3 of an earlier conversion, named as MainActivity names it.
            File mp3 = new File(exportDir + "/" + file.getName() + ".mp3");
            if (exportDir != null && mp3.exists()) {
                values.put("mp3_path", mp3.getAbsolutePath());
            }
            db.insert("radio", null, values);
        }
    }

    /** Stores the user with its count, replacing the row of an earlier scan. */
    private void replaceUser(String app, String user, int count) {
        ContentValues values = new ContentValues();
        values.put("app", app);
        values.put("name", user);
        values.put("count", count);
        // REPLACE drops the old row for (app, name) and inserts this one, so counts are
        // overwritten, not summed: a scan of 2 files followed by one of 0 leaves 0.
        getWritableDatabase().insertWithOnConflict("user", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void deleteApp(String table, String app) {
        getWritableDatabase().delete(table, "app = ?", new String[]{app});
    }
}
