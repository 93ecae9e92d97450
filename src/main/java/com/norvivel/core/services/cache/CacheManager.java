package com.norvivel.core.services.cache;

import android.content.Context;

import com.norvivel.core.BaseAppContext;
import com.norvivel.core.utils.CacheUtils;
import com.norvivel.core.utils.ServiceConfig;
import com.norvivel.core.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 数据缓存：一个磁盘缓存，每个key一个文件，保存时可指定有效期（秒）。
 * Strings are kept as UTF-8 text, other values with Java serialization. Each file starts with
 * the kind of value and the time it expires (0 = never). An expired entry is deleted when it is
 * read, and by CacheService.clearExpired. The several method names below (get/put, getCache/
 * putCache, readCache/saveCache, readObject/saveObject) all work on the same entries.
 */
public class CacheManager {

    private static final String DIR_NAME = "data_cache";
    private static final byte KIND_STRING = 0;
    private static final byte KIND_OBJECT = 1;

    private static CacheManager instance;

    private final Context context;

    private CacheManager(Context context) {
        this.context = context;
    }

    /**
     * One manager per application object. Entries live in "data_cache" under
     * CacheUtils.getCacheDir, looked up on each use, so clearing that directory clears them.
     */
    public static synchronized CacheManager getInstance(Context context) {
        Context appContext = context != null ? context.getApplicationContext() : null;
        if (appContext == null) {
            appContext = context != null ? context : BaseAppContext.getInstance();
        }
        if (instance == null || instance.context != appContext) {
            instance = new CacheManager(appContext);
        }
        return instance;
    }

    public static CacheManager get(Context context) {
        return getInstance(context);
    }

    /**
     * 读取缓存（使用应用的Context）。The result is cast to what the caller expects, e.g. a String
     * for text entries.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        return (T) getInstance(BaseAppContext.getInstance()).read(key);
    }

    /**
     * 保存缓存（使用应用的Context），永不过期
     */
    public static void put(String key, Serializable value) {
        getInstance(BaseAppContext.getInstance()).write(key, value, 0);
    }

    public void put(String key, String value, int saveTime) {
        write(key, value, saveTime);
    }

    public void put(String key, Serializable value, int saveTime) {
        write(key, value, saveTime);
    }

    public Object getAsObject(String key) {
        return read(key);
    }

    public Object getCache(String key) {
        return read(key);
    }

    public void putCache(String key, Serializable value, int saveTime) {
        write(key, value, saveTime);
    }

    public Object readCache(String key) {
        return read(key);
    }

    /**
     * 保存缓存，永不过期
     */
    public void saveCache(String key, Object value) {
        write(key, value, 0);
    }

    public void saveCache(String key, String value, int saveTime) {
        write(key, value, saveTime);
    }

    public Object readObject(String key) {
        return read(key);
    }

    public void saveObject(String key, Serializable value, int saveTime) {
        write(key, value, saveTime);
    }

    /**
     * 清除全部数据缓存
     */
    public synchronized void clear() {
        CacheService.clearFiles(cacheDir());
    }

    /**
     * True when an entry for the key exists and has not expired.
     */
    synchronized boolean isCached(String key) {
        File file = fileOf(key);
        if (!file.isFile()) {
            return false;
        }
        if (isExpired(file)) {
            file.delete();
            return false;
        }
        return true;
    }

    /**
     * 清除过期的缓存
     */
    synchronized void clearExpired() {
        File[] files = cacheDir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && isExpired(file)) {
                file.delete();
            }
        }
    }

    synchronized void prepare() {
        File dir = cacheDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Saving null removes the entry. A saveTime of 0 or less keeps the entry until it is removed.
     */
    private synchronized void write(String key, Object value, int saveTime) {
        File file = fileOf(key);
        if (value == null) {
            file.delete();
            return;
        }
        long expiresAt = saveTime > 0 ? System.currentTimeMillis() + saveTime * 1000L : 0L;
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        DataOutputStream out = null;
        try {
            byte[] payload;
            byte kind;
            if (value instanceof String) {
                kind = KIND_STRING;
                payload = ((String) value).getBytes("UTF-8");
            } else {
                kind = KIND_OBJECT;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bytes);
                oos.writeObject(value);
                oos.close();
                payload = bytes.toByteArray();
            }
            prepare();
            out = new DataOutputStream(new FileOutputStream(tmp));
            out.writeByte(kind);
            out.writeLong(expiresAt);
            out.write(payload);
            out.close();
            out = null;
            if (!tmp.renameTo(file)) {
                file.delete();
                tmp.renameTo(file);
            }
        } catch (IOException e) {
            // A value that cannot be written (e.g. not serializable) is simply not cached.
            ServiceConfig.logError("[CacheManager] write " + key + ": " + e);
            tmp.delete();
        } finally {
            close(out);
        }
    }

    private synchronized Object read(String key) {
        File file = fileOf(key);
        if (!file.isFile()) {
            return null;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            byte kind = in.readByte();
            long expiresAt = in.readLong();
            if (expiresAt > 0 && System.currentTimeMillis() > expiresAt) {
                close(in);
                in = null;
                file.delete();
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, len);
            }
            if (kind == KIND_STRING) {
                return new String(bytes.toByteArray(), "UTF-8");
            }
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            try {
                return ois.readObject();
            } finally {
                ois.close();
            }
        } catch (Exception e) {
            // An unreadable entry (damaged, or written by an older version of a class) is dropped.
            ServiceConfig.logError("[CacheManager] read " + key + ": " + e);
            close(in);
            in = null;
            file.delete();
            return null;
        } finally {
            close(in);
        }
    }

    private static boolean isExpired(File file) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            in.readByte();
            long expiresAt = in.readLong();
            return expiresAt > 0 && System.currentTimeMillis() > expiresAt;
        } catch (IOException e) {
            return true;
        } finally {
            close(in);
        }
    }

    private File cacheDir() {
        return new File(CacheUtils.getCacheDir(context), DIR_NAME);
    }

    private File fileOf(String key) {
        return new File(cacheDir(), StringUtils.digest(key));
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
