/*
 * Caches Cursor column indexes by name so that each name is asked of a cursor only once. A cached
 * index is reused for later cursors, so those cursors must share one column layout.
 */
package com.bratatra.lokapala;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

public final class ColumnIndexCache {

    private Map<String, Integer> mMap;

    public ColumnIndexCache() {
        mMap = new HashMap<String, Integer>();
    }

    public int getColumnIndex(Cursor cursor, String columnName) {
        if (!mMap.containsKey(columnName)) mMap.put(columnName, cursor.getColumnIndex(columnName));
        return mMap.get(columnName);
    }

    public void clear() {
        mMap.clear();
    }

}
