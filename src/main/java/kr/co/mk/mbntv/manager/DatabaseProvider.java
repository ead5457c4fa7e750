/*
 * Exposes one SQLite table of stored server responses through a ContentProvider; each row is keyed
 * by a service code and holds a registration date and the source text. onCreate derives the
 * authority from the package name and publishes URI_DATA_SOURCE and the URI matcher as statics, so
 * they stay null until the provider has been created. query, insert and delete accept only that
 * table's URI. DataBaseHelper creates the table when the database file is first opened.
 */
package kr.co.mk.mbntv.manager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import kr.co.mk.mbntv.utils.CommonUtils;

public class DatabaseProvider extends ContentProvider {
    //region 변수들
    private static final String DATABASE_NAME = "mbn_mobile.db";
    private static final int DATABASE_VERSION = 1;

    public static final String COLUMN_SERVICE_CODE = "service_code";
    public static final String COLUMN_REG_DATE = "reg_date";
    public static final String COLUMN_SOURCE_DATA = "source_data";

    public static final String TABLE_DATA_SOURCE = "table_data_source";

    private static final int CODE_DATA_SOURCE = 10001;

    /**
     * Set in onCreate, where buildUriMatcher and getMatchingUri read it, so it must be assigned
     * before either is called.
     */
    private static String AUTHORITY;
    private static Uri BASE_CONTENT_URI;

    private static UriMatcher sUriMatcher;

    public static Uri URI_DATA_SOURCE;
    //endregion

    private DataBaseHelper mDataBaseHelper;

    //region ContentProvider Instance Function
    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context == null) {
            // Without a context the provider reports failure and the statics stay unset.
            return false;
        }

        AUTHORITY = context.getPackageName() + ".manager.DatabaseProvider";
        BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

        setTableUri();

        // Built after AUTHORITY is set. The matcher knows only the exact table path, so a path
        // with a trailing row id does not match.
        sUriMatcher = buildUriMatcher();
        mDataBaseHelper = new DataBaseHelper(context);

        return true;
    }

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, TABLE_DATA_SOURCE, CODE_DATA_SOURCE);
        return matcher;
    }

    private void setTableUri() {
        URI_DATA_SOURCE = getMatchingUri(TABLE_DATA_SOURCE);
    }

    private static Uri getMatchingUri(String table) {
        return BASE_CONTENT_URI.buildUpon().appendPath(table).build();
    }
    //endregion


    //region ContentProvider Insert, Query Function
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDataBaseHelper.getReadableDatabase();

        String table;
        // Only the exact table URI matches; anything else throws rather than returning null.
        switch (sUriMatcher.match(uri)) {
            case CODE_DATA_SOURCE:
                table = TABLE_DATA_SOURCE;
                break;
            default:
                throw new UnsupportedOperationException("QUERY Unknown uri: " + uri);
        }

        // The caller's projection, selection, arguments and order go to SQLite unchanged.
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        // 그룹 지정 없음, 필터 없음, 정렬 순서
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {
            SQLiteDatabase db = mDataBaseHelper.getWritableDatabase();

            String table;
            String keyId;
            // Unlike query and delete, an unknown URI here returns null instead of throwing.
            switch (sUriMatcher.match(uri)) {
                case CODE_DATA_SOURCE:
                    table = TABLE_DATA_SOURCE;
                    keyId = COLUMN_SERVICE_CODE;
                    break;
                default:
                    return null;
            }

            // 테이블, Null 컬럼 지정, 데이터 셋
            db.insertOrThrow(table, null, values);

            // insertOrThrow fails on a duplicate service_code because it is the primary key. The
            // exception is caught below and null returned, so a row must be deleted before its
            // code is inserted again. On success the returned URI ends with the inserted service
            // code.
            return BASE_CONTENT_URI.buildUpon().appendPath(table).appendPath(values.getAsString(keyId)).build();

        } catch (Exception e) {
            CommonUtils.debug(e);
        }

        return null;
    }
    //endregion


    //region ContentProvider Delete, Update Function
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            SQLiteDatabase db = mDataBaseHelper.getWritableDatabase();

            String tableName;
            // An unknown URI throws inside the try, so the catch turns it into a return of 0
            // rather than an exception.
            switch (sUriMatcher.match(uri)) {
                case CODE_DATA_SOURCE:
                    tableName = TABLE_DATA_SOURCE;
                    break;
                default:
                    throw new UnsupportedOperationException("DELETE Unknown uri: " + uri);
            }

            // 테이블, 조건
            return db.delete(tableName, selection, selectionArgs);

        } catch (Exception e) {
            CommonUtils.debug(e);
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
    //endregion


    //region SQLiteOpenHelper 정의부분..
    public static class DataBaseHelper extends SQLiteOpenHelper {
        /**
         * Opens mbn_mobile.db at version 1; the second constructor lets a caller choose the file
         * name and version.
         */
        public DataBaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public DataBaseHelper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not yet exist.
            createDataTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        private void createDataTables(SQLiteDatabase db) {
            // service_code is the primary key, so each code holds at most one row.
            String dataSource = "CREATE TABLE " + TABLE_DATA_SOURCE + " ( "
                                    + COLUMN_SERVICE_CODE + " TEXT PRIMARY KEY, "
                                    + COLUMN_REG_DATE + " TEXT, "
                                    + COLUMN_SOURCE_DATA + " TEXT "
                                + " ); ";

            db.execSQL(dataSource);
        }
    }

    //endregion

}
