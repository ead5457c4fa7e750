/*
 * Stores and reads one cached source string per service code through the DatabaseProvider content
 * URI, together with the time it was stored.
 */
package kr.co.mk.mbntv.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import kr.co.mk.mbntv.data.ServerData;
import kr.co.mk.mbntv.manager.DatabaseProvider;

public class ContentUtils {

    /**
     * Deletes any stored rows for serviceCode before inserting, so each call replaces what was
     * kept for that code. Returns true only when the insert gives back a URI, and false for a null
     * source or any exception.
     */
    public static boolean insertSource(Context context, String serviceCode, String source) {

        if (source == null)
            return false;

        try {
            context.getContentResolver().delete(DatabaseProvider.URI_DATA_SOURCE, "service_code = ? ", new String[] { serviceCode });

            ContentValues values = new ContentValues();
            values.put("service_code", serviceCode);
            values.put("source_data", source);
            values.put("reg_date", System.currentTimeMillis());

            Uri result = context.getContentResolver().insert(DatabaseProvider.URI_DATA_SOURCE, values);

            return (result != null);
        } catch (Exception ignored) { }

        return false;
    }


    public static ServerData getSource(Context context, String serviceCode) {

        ServerData result = null;

        if (context == null || serviceCode == null)
            return null;

        // try-with-resources closes the cursor even when reading fails. Only the first matching
        // row is read.
        try (Cursor cursor = context.getContentResolver().query(DatabaseProvider.URI_DATA_SOURCE, null, "service_code = ? ", new String[] { serviceCode }, null)) {
            if (cursor != null && cursor.moveToFirst()) {

                int idxDate = cursor.getColumnIndex("reg_date");
                int idxSource = cursor.getColumnIndex("source_data");

                // A ServerData is built only when both column indices are above zero. Otherwise,
                // and when no row matches, null is returned.
                if (idxDate > 0 && idxSource > 0) {
                    result = new ServerData();
                    result.setTime(cursor.getLong(idxDate));
                    result.setSource(cursor.getString(idxSource));
                }

            }
        } catch (Exception e) {
            CommonUtils.debug(e);
        }

        return result;
    }

}
