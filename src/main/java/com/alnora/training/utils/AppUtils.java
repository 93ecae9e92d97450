package com.alnora.training.utils;

import android.content.Context;
import android.os.Environment;

import com.norvivel.core.services.cache.CacheManager;
import com.norvivel.core.utils.StringUtils;
import com.alnora.training.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 应用工具类
 */
public class AppUtils {

    private static final Pattern EMAIL_PATTERN = Pattern
            .compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

    private static Context context;

    /**
     * Keeps the application context for the helpers below that need one.
     */
    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /**
     * 是否检查新版本: not while the user's "以后再说" (ignore the update for one day) is cached.
     */
    public static boolean shouldCheckVersion() {
        return CacheManager.getInstance(context).getAsObject(ServerConfig.ignoreUpdateKey) == null;
    }

    /**
     * 判断是否为邮箱地址
     */
    public static boolean isEmail(String email) {
        return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
    }

    public static boolean isEmailValid(String email) {
        return isEmail(email);
    }

    /**
     * Image slots (keys of slot -> path), in the same order as buildDataList gives the paths.
     */
    public static ArrayList<Integer> buildDataTag(Map<Integer, String> data) {
        return new ArrayList<Integer>(data.keySet());
    }

    /**
     * Image paths, in the same order as buildDataTag gives the slots.
     */
    public static ArrayList<String> buildDataList(Map<Integer, String> data) {
        ArrayList<String> list = new ArrayList<String>();
        for (Integer key : data.keySet()) {
            list.add(data.get(key));
        }
        return list;
    }

    /**
     * 创建拍照用的临时文件: in studyapp/Camera on the SD card when mounted, else in the app cache.
     */
    public static File createTempFile(Context context, String openId) throws IOException {
        File dir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = new File(Environment.getExternalStorageDirectory(), "studyapp/Camera");
        } else {
            dir = context.getCacheDir();
        }
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("无法创建目录: " + dir.getAbsolutePath());
        }
        String prefix = "studyapp_" + (StringUtils.isEmpty(openId) ? "" : openId + "_");
        return File.createTempFile(prefix, ".jpg", dir);
    }
}
