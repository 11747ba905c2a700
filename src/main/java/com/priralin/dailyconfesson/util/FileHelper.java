package com.priralin.dailyconfesson.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Finds the file behind a picked image's uri.
 */
public class FileHelper {
    private Context mContext;

    public FileHelper(Context context) {
        mContext = context;
    }

    /**
     * A file: uri gives its path; a media uri the DATA column of its row, or its own path when
     * the row has none.
     */
    public String getRealPathFromUri(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        }
        return uri.getPath();
    }
}
