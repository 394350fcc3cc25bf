// Replacement for aFileChooser's FileUtils, which is not served by any registry. Only getPath,
// the one member that MainActivity calls, is here.
package com.ipaulpro.afilechooser.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileUtils {
    /**
     * A file Uri gives its path, a content Uri gives its _data column, and anything else, or a
     * content Uri that the resolver does not know, gives null.
     */
    public static String getPath(Context context, Uri uri) {
        if(ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return uri.getPath();
        if(!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
            return null;
        String[] projection = {MediaStore.MediaColumns.DATA};
        try(Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if(cursor != null && cursor.moveToFirst())
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        }
        return null;
    }
}
