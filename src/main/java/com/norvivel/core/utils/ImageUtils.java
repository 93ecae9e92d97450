/*
 * Shows images through the shared ImageLoader, decodes image files at reduced size, and maps a Uri
 * to a file path. loadImage and displayImage make the same display call with swapped arguments;
 * loadBitmap runs the two-pass decode whose scale comes from calculateInSampleSize.
 * getPath(Context, Uri) handles document, content and file Uris, sending lookups through
 * queryDataColumn and leaving file Uris to getPathFromUri.
 */
package com.norvivel.core.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvivel.core.BaseAppContext;

/**
 * 图片工具：通过Universal Image Loader显示图片（应用启动时已初始化），按尺寸解码图片，Uri转文件路径
 */
public class ImageUtils {

    /**
     * 加载网络图片到ImageView
     */
    public static void loadImage(ImageView imageView, String url) {
        ImageLoader.getInstance().displayImage(url, imageView);
    }

    /**
     * 显示图片，uri可为 http://、file://、drawable:// 等UIL支持的形式
     */
    public static void displayImage(String uri, ImageView imageView) {
        ImageLoader.getInstance().displayImage(uri, imageView);
    }

    /**
     * 按目标宽高解码图片文件（取不小于目标尺寸的2的幂缩小比例），文件不可读时为null
     */
    public static Bitmap loadBitmap(String path, int reqWidth, int reqHeight) {
        return decodeSampledBitmap(path, reqWidth, reqHeight);
    }

    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight without allocating pixels, so the scale
        // can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Must be reset, or the second decode would again return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Doubles the sample size while the halved image, divided by it, still meets both requested
     * dimensions. Example: 4000x3000 asked for 1000x750 gives halves 2000x1500; 1 passes, 2 passes
     * (1000 and 750 still meet), 4 fails, so the result is 4 and a 1000x750 bitmap.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // A non-positive requested size, or an image that already fits, keeps the size at 1 and
        // decodes in full.
        if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * 直接由Uri得到文件路径：file:// 或没有scheme的Uri；其他Uri为null（需经ContentResolver查询）
     */
    public static String getPathFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        return null;
    }

    public static String getPath(Uri uri) {
        return getPathFromUri(uri);
    }

    public static String getImagePath(Activity activity, Uri uri) {
        return getPath(activity, uri);
    }

    /**
     * 由Uri得到图片文件路径：file://、content://（媒体库的 _data 列）以及 API 19 起的文档Uri
     * （外部存储、下载、媒体文档）。无法得到时为null。
     */
    @SuppressLint("NewApi")
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // The app-wide context stands in when the caller passes none, since the checks and queries
        // below need one.
        if (context == null) {
            context = BaseAppContext.getInstance();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // Example: "primary:DCIM/a.jpg" splits into "primary" and "DCIM/a.jpg", giving the
                // external storage root plus "/DCIM/a.jpg"; other volumes give null.
                String[] split = docId.split(":");
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                // A "raw:" id carries the file path itself after its four-character prefix.
                if (docId.startsWith("raw:")) {
                    return docId.substring(4);
                }
                try {
                    // Otherwise the id is read as a numeric download id and appended to the public
                    // downloads Uri; a non-numeric id gives null.
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return queryDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if ("com.android.providers.media.documents".equals(authority)) {
                // Example: "image:42" picks the images table and selects the row whose _id is 42;
                // any type other than video or audio is looked up as an image.
                String[] split = docId.split(":");
                Uri contentUri;
                if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                if (split.length > 1) {
                    return queryDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?",
                            new String[]{split[1]});
                }
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return queryDataColumn(context, uri, null, null);
        }
        return getPathFromUri(uri);
    }

    /**
     * Reads the _data column of the first matching row only; no cursor, no rows, no such column or
     * any query exception gives null, and finally closes the cursor on every path, the early
     * return included.
     */
    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            ServiceConfig.logError("[ImageUtils] query " + uri + ": " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
