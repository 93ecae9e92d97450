/*
 * Resolves app storage locations and inspects files. getStorageRoot chooses one base directory,
 * and getStorageFile, getStoragePath and getStorageFileIn all build on it, creating the directory
 * part on every call. getDirSize and formatFileSize together report a size, getFileExtension reads
 * a name, and getUriForFile turns a file into a Uri another app may open.
 */
package com.norvivel.core.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.norvivel.core.BaseAppContext;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 文件工具：应用存储目录、目录大小、文件扩展名
 */
public class FileUtils {

    /**
     * 存储根目录：应用的外部文件目录（Android/data/包名/files，无需存储权限），没有外部存储时为
     * 内部文件目录；应用尚未创建时为外部存储根目录
     */
    private static File getStorageRoot() {
        Context context = BaseAppContext.getInstance();
        if (context != null) {
            File dir = context.getExternalFilesDir(null);
            return dir != null ? dir : context.getFilesDir();
        }
        return Environment.getExternalStorageDirectory();
    }

    /**
     * 存储根目录下的目录（不存在时创建）
     */
    public static File getStorageFile(String path) {
        // The path may name nested directories such as "a/b"; mkdirs creates every missing level.
        File dir = new File(getStorageRoot(), path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 存储根目录下的目录路径（不存在时创建），以分隔符结尾，可直接拼接文件名
     */
    public static String getStoragePath(String path) {
        // Example: getStoragePath("img") gives "<root>/img/", so getStoragePath("img") + "a.png"
        // is a full file path.
        return getStorageFile(path).getAbsolutePath() + File.separator;
    }

    /**
     * 存储根目录下parent目录中的文件（目录不存在时创建，文件本身不创建）
     */
    public static File getStorageFileIn(String parent, String fileName) {
        return new File(getStorageFile(parent), fileName);
    }

    /**
     * 文件或目录（含子目录）的总字节数；null或不存在为0
     */
    public static long getDirSize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        // listFiles returns null when the directory cannot be read, which then counts as 0 bytes.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Recursion sums plain files at every depth; directories themselves add nothing.
                size += getDirSize(file);
            }
        }
        return size;
    }

    /**
     * 格式化文件大小，如 512B、1.50KB、12.30MB、1.02GB
     */
    public static String formatFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            // Each branch divides by the unit it names; example: 1536 is below 1024*1024, so it
            // prints 1536/1024.0 as "1.50KB".
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        // Anything from 1024^3 up, however large, is shown in GB.
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /**
     * 文件扩展名（不含点），如 "a/b.png" → "png"；没有扩展名或null时为""
     */
    public static String getFileExtension(String path) {
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        // A dot before the last slash belongs to a directory name, and a trailing dot has nothing
        // after it; example: "a.b/c" gives slash 3 and dot 1, so "".
        if (dot <= slash || dot == path.length() - 1) {
            return "";
        }
        return path.substring(dot + 1);
    }

    public static String getExtension(String path) {
        return getFileExtension(path);
    }

    /**
     * 交给其他应用（安装器、相机）使用的文件Uri。From API 24 a file:// Uri may not leave the
     * app, so the FileProvider with authority "<package>.fileprovider" is used; when the app
     * declares none, or its paths do not cover the file, the file:// Uri is returned.
     */
    public static Uri getUriForFile(Context context, File file) {
        String authority = context.getPackageName() + ".fileprovider";
        // The provider is looked up first so FileProvider is only tried when the authority exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && context.getPackageManager().resolveContentProvider(authority, 0) != null) {
            try {
                return FileProvider.getUriForFile(context, authority, file);
            } catch (IllegalArgumentException e) {
                // the provider's paths do not cover this file
                ServiceConfig.logError("[FileUtils] no FileProvider for " + file + ": " + e.getMessage());
            }
        }
        return Uri.fromFile(file);
    }
}
