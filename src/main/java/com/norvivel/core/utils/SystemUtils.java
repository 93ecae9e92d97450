/*
 * Collects device helpers: a storage permission request, the app's external cache directory with
 * an internal fallback, keyword lookup in a filter map, lowercase hex MD5 and SHA-1 digests, and
 * one-decimal number formatting.
 */
package com.norvivel.core.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;

import java.io.File;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemUtils {
	private static String[] PERMISSIONS = { Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };


	private static final int REQUEST_CODE = 1;

	public static void requestStoragePermission(Activity activity) {
		// Only the write permission is checked, but both read and write are requested. The result
		// reaches the activity's onRequestPermissionsResult with request code 1.
		if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
		}
	}


	/**
	 * 检测APP 缓存目录
	 */
	public static File getAppCacheDir(Context context) {
		File cacheDir = new File(getExternalCachePath(context
				.getPackageName()));
		// If the external directory neither exists nor can be created, the app's internal cache
		// directory is returned instead.
		if (cacheDir.exists() || cacheDir.mkdirs()) {
			ServiceConfig.log("[InfoUtil]->getCachePath:" + cacheDir.getPath());
		} else {
			ServiceConfig.log("[InfoUtil]->getCachePath noExternalStorageDirectory:"
					+ context.getCacheDir().getPath());
			cacheDir = context.getCacheDir();
		}
		return cacheDir;
	}

	public static String getExternalCachePath(String packageName) {
		return Environment
				.getExternalStorageDirectory()
				+ File.separator
				+ "Android"
				+ File.separator
				+ "data"
				+ File.separator
				+ packageName
				+ File.separator
				+ "cache";
	}

	public static String findKeyContaining(
			HashMap<String, List<String>> filtersByKey, String notice) {
		// HashMap order is unspecified, so when notice matches filters under several keys, the key
		// returned is not fixed; no match returns null.
		for (Map.Entry<String, List<String>> entry : filtersByKey
				.entrySet()) {
			for (String filter : entry.getValue()) {
				if (StringUtils.contains(notice, filter)) {
					return entry.getKey();
				}
			}
		}
		return null;
	}




	/**
	 * 计算MD5并返回十六进制字符串
	 */
	public static final String md5(byte[] data) {
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			MessageDigest md = MessageDigest
					.getInstance("MD5");
			md.update(data);
			byte[] digest = md.digest();
			char str[] = new char[digest.length * 2];
			int k = 0;
			for (byte b : digest) {
				// b is sign-extended to int, so the mask keeps only the high nibble: (byte) 0xAB
				// yields 0xA and then 0xB, printed as "ab".
				str[k++] = hexDigits[b >>> 4 & 0xf];
				str[k++] = hexDigits[b & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
			return null;
		}
	}


	public static String sha1(String val) {
		if (val == null || val.length() == 0)
			return null;

		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			MessageDigest md = MessageDigest
					.getInstance("SHA1");
			// getBytes uses the platform default charset, so non-ASCII text can hash differently
			// between platforms; the result has 40 hex characters.
			md.update(val.getBytes());
			byte[] digest = md.digest();
			char str[] = new char[digest.length * 2];
			int k = 0;
			for (byte b : digest) {
				str[k++] = hexDigits[b >>> 4 & 0xf];
				str[k++] = hexDigits[b & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
			return null;
		}
	}

	public static String formatDecimal(BigDecimal value) {
			// The pattern gives at most one decimal digit, half-even rounding and no grouping:
			// 12.35 gives "12.4", 12.25 gives "12.2" and 3.0 gives "3".
			DecimalFormat format = new DecimalFormat("####.#");
			return format.format(value);
		}

	}
