/*
 * Keeps app settings in a private Java properties file and builds paths under an external
 * "alnora_training" folder. The static path helpers add the folder prefix and pass the result to
 * FileUtils. Settings go through one lazily created instance. Its load reads the whole file into a
 * fresh Properties, and put, merge and remove each load, change and then save the whole file, so
 * every write replaces the file. getPreferences reaches Android's default SharedPreferences and
 * never touches the file.
 */
package com.norvivel.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norvivel.core.utils.FileUtils;
import com.norvivel.core.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * 应用程序配置类：用于保存用户相关信息及设置
 */
public class AppConfig {
    private Context context;
    private static AppConfig instance;

    private static final String CONFIG_NAME = "config";

    // app 公用属性
    public static final String COOKIE_KEY = "cookie";
    public static final String UNIQUE_ID_KEY = "APP_UNIQUEID";
    public static final String LOAD_IMAGE_KEY = "KEY_LOAD_IMAGE";
    public static final String NOTIFICATION_DISABLE_ON_EXIT_KEY = "KEY_NOTIFICATION_DISABLE_WHEN_EXIT";
    public static final String DOUBLE_CLICK_EXIT_KEY = "KEY_DOUBLE_CLICK_EXIT";
    public static final String NOTIFICATION_KEY = "KEY_NOTIFICATION";
    public static final String FIRST_START_KEY = "KEY_FRIST_START";
    public static final String NIGHT_MODE_KEY = "night_mode_switch";

    /**
     * subPath is appended after the folder and a separator before FileUtils resolves it. For
     * example, "imageloader/cache" becomes "alnora_training/imageloader/cache".
     */
    public static File getTrainingFile(String subPath) {
        return FileUtils.getStorageFile("alnora_training" + File.separator + subPath);
    }

    public static String getTrainingPath(String subPath) {
        return FileUtils.getStoragePath("alnora_training" + File.separator + subPath);
    }

    /**
     * Unlike getTrainingFile, the directory and the file name go to FileUtils separately. For
     * example, "logs" and "a.txt" become parent "alnora_training/logs" and child "a.txt".
     */
    public static File getFile(String subDir, String fileName) {
        String parent = "alnora_training";
        // A null or empty subDir places the file directly under alnora_training.
        if (StringUtils.isNotEmpty(subDir)) {
            parent = parent + File.separator + subDir;
        }
        return FileUtils.getStorageFileIn(parent, fileName);
    }

    public static File getFile(String fileName) {
        return AppConfig.getFile(null, fileName);
    }

    /**
     * The context is stored only when the instance is first made. Later calls return that instance
     * and ignore their argument, so the first caller's context serves all file access.
     */
    public static AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig();
            instance.context = context;
        }
        return instance;
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns null when the key is absent, which includes the case where the file could not be
     * read, because load then yields an empty set.
     */
    public String getValue(String key) {
        Properties props = load();
        if (props != null) {
            return props.getProperty(key);
        }
        return null;
    }

    /**
     * 读取配置文件中的属性
     */
    public Properties load() {
        // Any read failure, such as a missing file on first run, is swallowed and leaves props
        // empty, so callers get an empty Properties instead of an error.
        Properties props = new Properties();
        FileInputStream fis = null;
        try {
            File dirConf = context.getDir(CONFIG_NAME, Context.MODE_PRIVATE);
            fis = new FileInputStream(dirConf.getPath() + File.separator
                    + CONFIG_NAME);
            props.load(fis);
        } catch (Exception e) {
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
            }
        }
        return props;
    }

    /**
     * Overwrites the file with exactly the given properties, so any stored key missing from props
     * is lost. This is why callers pass a set built from load. Write errors are printed, not
     * thrown.
     */
    private void save(Properties props) {
        FileOutputStream fos = null;
        try {
            File dirConf = context.getDir(CONFIG_NAME, Context.MODE_PRIVATE);
            File conf = new File(dirConf, CONFIG_NAME);
            fos = new FileOutputStream(conf);
            props.store(fos, null);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Keys in props replace stored keys of the same name, and all other stored keys stay, because
     * the full stored set is loaded first.
     */
    public void merge(Properties props) {
        Properties p = load();
        p.putAll(props);
        save(p);
    }

    public void put(String key, String val) {
        Properties props = load();
        props.setProperty(key, val);
        save(props);
    }

    /**
     * Keys that are not stored are ignored, and the file is rewritten once after all removals.
     */
    public void remove(String... keys) {
        Properties props = load();
        for (String key : keys)
            props.remove(key);
        save(props);
    }
}
