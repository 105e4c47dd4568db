package app.automation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

// 本机采集记录：users 表，按写入顺序读出。
public final class CollectorDb extends SQLiteOpenHelper {
    private static CollectorDb instance;
    private final Context app;

    private CollectorDb(Context app) {
        super(app, "collector.db", null, 1);
        this.app = app;
    }

    // 一个应用上下文一个实例
    public static synchronized CollectorDb getInstance(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (instance == null || instance.app != app) {
            if (instance != null) instance.close();
            instance = new CollectorDb(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE users(id TEXT PRIMARY KEY, name TEXT, createdAt INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    public List<UserRecord> queryUsers(String keyword) {
        String where = null;
        String[] args = null;
        if (keyword != null && !keyword.isEmpty()) {
            // % 和 _ 按字面找，不当通配符
            String like = "%" + keyword.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
            where = "id LIKE ? ESCAPE '\\' OR name LIKE ? ESCAPE '\\'";
            args = new String[]{like, like};
        }
        List<UserRecord> out = new ArrayList<>();
        Cursor c = getReadableDatabase().query("users", new String[]{"id", "name", "createdAt"},
                where, args, null, null, "rowid");
        try {
            while (c.moveToNext()) {
                UserRecord r = new UserRecord();
                r.id = c.getString(0);
                r.name = c.getString(1);
                r.createdAt = c.getLong(2);
                out.add(r);
            }
        } finally {
            c.close();
        }
        return out;
    }

    // 已有的 ID 保持不动，返回是否新增。
    public boolean insertUser(String id, String name, long createdAt) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("name", name);
        v.put("createdAt", createdAt);
        return getWritableDatabase().insertWithOnConflict("users", null, v, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    public void deleteUser(String id) {
        getWritableDatabase().delete("users", "id = ?", new String[]{id});
    }
}
