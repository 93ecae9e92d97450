/*
 * Null-tolerant static string helpers used across the app: emptiness and equality checks, literal
 * search and replace, joining, splitting at the first separator, reading a whole stream as text,
 * loose int and boolean conversion, and time formatting and differences built on DateUtils. The
 * class keeps no state. Its only shared values are the UTF-8 charset, used by both digest and
 * streamToString, and the date-time pattern. Several helpers return early through isEmpty, so its
 * null-or-zero-length rule decides their edge cases.
 */
package com.norvivel.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Date;

/**
 * 字符串工具。Every method accepts null where a string is expected.
 */
public class StringUtils {

    /**
     * UTF-8 is fixed rather than taken from the platform default, so the same text always hashes
     * and decodes the same way on every device.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Used only by getCurrentTime; the other formatters pass their own patterns to DateUtils.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * null或长度为0
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    /**
     * null、长度为0或只含空白字符
     */
    public static boolean isBlank(CharSequence str) {
        if (str == null) {
            return true;
        }
        // Character.isWhitespace is checked one char at a time and the loop stops at the first
        // other char. An empty string never enters the loop and counts as blank, and a no-break
        // space counts as content because isWhitespace excludes it.
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 内容相同（两个null也视为相同）
     */
    public static boolean isEqual(CharSequence a, CharSequence b) {
        // When either side is null, the result is true only if both are null.
        if (a == null || b == null) {
            return a == b;
        }
        // Comparison goes through toString, so a StringBuilder holding "ab" equals the String
        // "ab".
        return a.toString().equals(b.toString());
    }

    public static boolean equals(String a, String b) {
        return isEqual(a, b);
    }

    public static boolean contains(String str, String search) {
        // Null on either side gives false, but a non-null empty search gives true for any non-null
        // str, because String.contains("") is always true.
        return str != null && search != null && str.contains(search);
    }

    public static boolean startsWith(String str, String prefix) {
        return str != null && prefix != null && str.startsWith(prefix);
    }

    /**
     * 依次拼接，null部分跳过
     */
    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        if (parts != null) {
            for (String part : parts) {
                if (part != null) {
                    sb.append(part);
                }
            }
        }
        return sb.toString();
    }

    /**
     * 按字面替换全部search（不是正则），text为null时为null，search为空时原样返回
     */
    public static String replace(String text, String search, String replacement) {
        // The empty-search guard matters because String.replace would insert the replacement
        // between every char ("ab" with "" and "-" gives "-a-b-"). A null replacement returns text
        // unchanged instead of reaching String.replace with null.
        if (text == null || isEmpty(search) || replacement == null) {
            return text;
        }
        return text.replace(search, replacement);
    }

    /**
     * 用separator连接各元素，如 [1,2,3] 与 "," 得到 "1,2,3"；null为""
     */
    public static String join(Collection<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (Object item : items) {
                // A separator is written only once the builder already holds text, so leading
                // items that print as empty add none: ["", "a"] with "," gives "a".
                if (sb.length() > 0 && separator != null) {
                    sb.append(separator);
                }
                // append(Object) writes "null" for a null element, so [a, null] with "," gives
                // "a,null".
                sb.append(item);
            }
        }
        return sb.toString();
    }

    /**
     * separator第一次出现之前的部分，如 ("08:30", ":") → "08"；找不到separator时为整个字符串
     */
    public static String substringBefore(String str, String separator) {
        if (isEmpty(str) || separator == null) {
            return str;
        }
        // An empty separator matches at position 0, so nothing comes before it: ("08:30", "")
        // gives "".
        if (separator.length() == 0) {
            return "";
        }
        int pos = str.indexOf(separator);
        return pos == -1 ? str : str.substring(0, pos);
    }

    /**
     * separator第一次出现之后的部分，如 ("08:30", ":") → "30"；找不到separator时为""
     */
    public static String substringAfter(String str, String separator) {
        // Null and "" come back as given.
        if (isEmpty(str)) {
            return str;
        }
        if (separator == null) {
            return "";
        }
        // An empty separator is found at index 0, so the whole string is returned: ("08:30", "")
        // gives "08:30".
        int pos = str.indexOf(separator);
        return pos == -1 ? "" : str.substring(pos + separator.length());
    }

    /**
     * MD5摘要（UTF-8字节），32位小写十六进制
     */
    public static String digest(String src) {
        return SystemUtils.md5(src.getBytes(UTF_8));
    }

    /**
     * 读取流中的全部文本（UTF-8）并关闭流。A read error is printed and null returned.
     */
    public static String streamToString(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The stream is copied in 4096-byte chunks until read returns -1, then all bytes are
            // decoded once, so a multi-byte char split across two chunks still decodes correctly.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closing in finally runs after both the successful return and the IOException path,
            // so the caller never has to close the stream.
            try {
                in.close();
            } catch (IOException e) {
                // already read
            }
        }
    }

    /**
     * 转为int：数字取整数值，文本按十进制解析（去掉首尾空白）；null或无法解析时为0
     */
    public static int toInt(Object obj) {
        if (obj == null) {
            return 0;
        }
        // intValue truncates toward zero and keeps only the low 32 bits: 3.9 gives 3, and the Long
        // 4294967297 gives 1.
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }
        try {
            // Trimming lets " 42 " parse as 42, while "12.5", "" and "abc" throw and fall back to
            // 0.
            return Integer.parseInt(obj.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * "true"（不区分大小写）为true，其他（含null）为false
     */
    public static boolean toBoolean(String str) {
        // Trimming accepts " TRUE ", while "yes" and "1" give false.
        return str != null && "true".equalsIgnoreCase(str.trim());
    }

    /**
     * 性别代码的保存形式（1 男，2 女），读回时用toInt；null保存为"0"
     */
    public static String genderToString(Integer gender) {
        return gender == null ? "0" : gender.toString();
    }

    /**
     * 当前时间，格式 yyyy-MM-dd HH:mm:ss
     */
    public static String getCurrentTime() {
        return DateUtils.formatNow(DATE_TIME_FORMAT);
    }

    /**
     * 两个 yyyy-MM-dd HH:mm:ss 时间之差（end - start，毫秒）。A time that is empty or cannot be
     * parsed counts as 1970-01-01 00:00:00 UTC, so a missing start gives a very large difference.
     */
    public static long getTimeDiff(String start, String end) {
        return toMillis(end) - toMillis(start);
    }

    private static long toMillis(String time) {
        // An empty time skips parsing and counts as 0 ms.
        if (isEmpty(time)) {
            return 0L;
        }
        Date date = DateUtils.parseDateTime(time);
        return date == null ? 0L : date.getTime();
    }

    /**
     * 格式化为 yyyy-MM-dd HH:mm；null为"---"
     */
    public static String formatTime(Date date) {
        return DateUtils.format(date, "yyyy-MM-dd HH:mm");
    }

    /**
     * 格式化为 yyyy-MM-dd；null为"---"
     */
    public static String formatDate(Date date) {
        return DateUtils.format(date, "yyyy-MM-dd");
    }
}
