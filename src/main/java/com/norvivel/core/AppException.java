/*
 * Serves two roles: a checked exception that tags a wrapped cause with a type code and an int
 * code, and the process-wide handler for uncaught exceptions. Static factories pick the type, and
 * io and network sort the cause by its exception class. The handler instance from
 * getAppExceptionHandler holds the application context. On a crash it writes a timestamp, device
 * details and the stack trace to "ut.log", then either shows a crash screen from a new looper
 * thread or lets the process exit.
 */
package com.norvivel.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import cz.msebera.android.httpclient.HttpException;

import com.norvivel.core.base.BaseAppHelper;
import com.norvivel.core.utils.DateUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;

public class AppException extends Exception implements Thread.UncaughtExceptionHandler {
    /**
     * These are the type codes returned by getType. The code field stays 0 except in http(int),
     * http(int, String) and io(Exception, int).
     */
    public final static byte TYPE_CONNECT = 0x01;
    public final static byte TYPE_SOCKET = 0x02;
    public final static byte TYPE_HTTP = 0x03;
    public final static byte TYPE_HTTP_CLIENT = 0x04;
    public final static byte TYPE_XML = 0x05;
    public final static byte TYPE_IO = 0x06;
    public final static byte TYPE_RUN = 0x07;
    public final static byte TYPE_JSON = 0x08;
    public final static byte TYPE_FILE = 0x09;

    private int code;
    private byte type;

    private BaseAppContext context;

    /**
     * Only the crash handler uses this constructor, and the cast requires the application context
     * to be a BaseAppContext or a ClassCastException is thrown. Instances from the other
     * constructor keep context null, so their handle always returns false.
     */
    private AppException(Context context) {
        this.context = (BaseAppContext) context;
    }

    private AppException(byte type, int code, Exception excp) {
        super(excp);
        this.type = type;
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    public int getType() {
        return this.type;
    }

    /**
     * 获取APP异常崩溃处理对象
     */
    public static AppException getAppExceptionHandler(Context context) {
        return new AppException(context.getApplicationContext());
    }

    public static AppException http(int code) {
        return new AppException(TYPE_HTTP, code, null);
    }

    public static AppException http(int code, String msg) {
        return new AppException(TYPE_HTTP, code, new Exception(msg));
    }

    public static AppException http(Exception e) {
        return new AppException(TYPE_HTTP_CLIENT, 0, e);
    }

    public static AppException socket(Exception e) {
        return new AppException(TYPE_SOCKET, 0, e);
    }

    public static AppException io(Exception e) {
        return io(e, 0);
    }

    /**
     * UnknownHostException and ConnectException map to TYPE_CONNECT and other IOExceptions to
     * TYPE_IO, both keeping code. Anything else becomes TYPE_RUN with code 0. For example, a
     * SocketException is an IOException, so io gives it TYPE_IO while network gives it
     * TYPE_SOCKET.
     */
    public static AppException io(Exception excp, int code) {
        if (excp instanceof UnknownHostException
                || excp instanceof ConnectException) {
            return new AppException(TYPE_CONNECT, code, excp);
        } else if (excp instanceof IOException) {
            return new AppException(TYPE_IO, code, excp);
        }
        return run(excp);
    }

    public static AppException file(Exception excp) {
        return new AppException(TYPE_FILE, 0, excp);
    }

    public static AppException xml(Exception excp) {
        return new AppException(TYPE_XML, 0, excp);
    }

    public static AppException json(Exception excp) {
        return new AppException(TYPE_JSON, 0, excp);
    }

    /**
     * HttpException and every unmatched cause both end in http(Exception), so they share
     * TYPE_HTTP_CLIENT with code 0.
     */
    public static AppException network(Exception excp) {
        if (excp instanceof UnknownHostException
                || excp instanceof ConnectException) {
            return new AppException(TYPE_CONNECT, 0, excp);
        } else if (excp instanceof HttpException) {
            return AppException.http(excp);
        } else if (excp instanceof SocketException) {
            return AppException.socket(excp);
        }
        return http(excp);
    }

    public static AppException run(Exception excp) {
        return new AppException(TYPE_RUN, 0, excp);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // When handle returns false the process exits with status 0. When it returns true, the
        // failing thread simply returns while the crash thread shows its message.
        if (!handle(ex)) {
            System.exit(0);
        }
    }

    private boolean handle(final Throwable ex) {
        // Returns false, which leads to exit, when there is nothing to report or no context. An
        // exception thrown by writeLog counts as handled.
        if (ex == null || context == null)
            return false;
        // 写日志出错时也视为已处理，并弹出崩溃提示
        boolean result = true;
        try {
            result = writeLog(ex);
        } catch (Exception e) {
            result = true;
        } finally {
            if (result) {
                // Uses the context held by CoreManager, not the one stored in this handler.
                final Context context = CoreManager.getInstance().getContext();
                new Thread() {
                    @Override
                    public void run() {
                        // The new thread gets its own Looper so that showCrash runs on a thread
                        // with a message queue. loop() then blocks and keeps that thread alive.
                        Looper.prepare();
                        BaseAppHelper.showCrash(context);
                        Looper.loop();
                    }
                }.start();
            }
        }
        return result;
    }

    private boolean writeLog(Throwable ex) throws Exception {
        File logFile = AppConfig.getFile("ut.log");
        // lastModified is 0 for a missing file, so the first crash appends. If the log changed
        // less than 5000 ms ago, for example 2 s ago after a previous crash, append is false. The
        // file is then truncated and rewritten, handle gets false, and uncaughtException exits
        // instead of showing the crash screen.
        boolean append = (System.currentTimeMillis() - logFile.lastModified()) > 5000;
        PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(logFile, append)));

        pw.println(DateUtils.formatNow("yyyy-MM-dd-HH-mm-ss"));
        writeDeviceInfo(pw);
        pw.println();
        ex.printStackTrace(pw);
        pw.println();
        pw.close();
        return append;
    }

    /**
     * Writes blank-line-separated labelled values, with version name and code joined by "_". A
     * NameNotFoundException propagates up to handle, which treats it as handled.
     */
    private void writeDeviceInfo(PrintWriter pw)
            throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                PackageManager.GET_ACTIVITIES);
        pw.print("App Version: ");
        pw.print(pi.versionName);
        pw.print('_');
        pw.println(pi.versionCode);
        pw.println();
        pw.print("OS Version: ");
        pw.print(Build.VERSION.RELEASE);
        pw.print("_");
        pw.println(Build.VERSION.SDK_INT);
        pw.println();
        pw.print("Vendor: ");
        pw.println(Build.MANUFACTURER);
        pw.println();
        pw.print("Model: ");
        pw.println(Build.MODEL);
        pw.println();
        pw.print("CPU ABI: ");
        pw.println(Build.CPU_ABI);
        pw.println();
    }
}
