/*
 * Static logging facade whose calls all funnel into one private log method, after the tag gets the
 * "PenBleSDK-" prefix. log drops the entry when printLog is off (the default) or the level is
 * below logLevel. It then formats the message, appends any stack trace, and passes the text to
 * emit. emit splits the text into lines and hands each one to the current Logger, which defaults
 * to Android's Log.println. Settings and logger are shared static state, so a change affects every
 * caller at once.
 */
package com.torsatec.penblesdk.utils;

import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class TntBleLog {
    /**
     * SOURCE retention means the annotation is gone after compilation; it only marks int
     * parameters that carry Android Log priorities.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LogLevel {
    }

    private static Logger defaultLogger = new Logger() {
        @Override
        public void log(@LogLevel int logLevel, String tag, String message) {
            Log.println(logLevel, tag, message);
        }
    };

    /**
     * Compared against Android's priority constants, where VERBOSE < DEBUG < INFO < WARN < ERROR.
     * The VERBOSE default lets every level through once printLog is on; setLogLevel(Log.WARN)
     * would drop d and i but keep w and e.
     */
    public static int logLevel  = Log.VERBOSE;
    /**
     * 是否打开TntBleLog日志
     */
    public static boolean printLog = false;

    /**
     * Replaced through setLogger; the default logger is restored by passing null.
     */
    private static Logger logger = defaultLogger;

    private TntBleLog() {
    }

    /**
     * Without arguments the message is returned untouched, so a literal '%' in a plain message is
     * safe. With arguments, a bad pattern throws from String.format back to the caller.
     */
    private static String format(String message, Object... args) {
        if (args.length == 0) return message;
        return String.format(message, args);
    }

    public static void d(String tag, String message, Object... args) {
        log("PenBleSDK-" + tag, Log.DEBUG, null, message, args);
    }
    public static void e(String tag, String message, Object... args) {
        log("PenBleSDK-" + tag, Log.ERROR, null, message, args);
    }
    public static void i(String tag, String message, Object... args) {
        log("PenBleSDK-" + tag, Log.INFO, null, message, args);
    }

    /**
     * 设置tntbleLog日志打印开关
     *
     * @param isPrintLog 默认false，不打印日志
     */
    public static void setIsPrintLog(boolean isPrintLog) {
        TntBleLog.printLog = isPrintLog;
    }

    /**
     * 设置tntbleLog日志打印等级，低于该等级的日志不打印
     *
     * @param level 例如 Log.DEBUG
     */
    public static void setLogLevel(int level) {
        TntBleLog.logLevel = level;
    }

    /**
     * 设置日志记录器，传null时使用默认记录器
     */
    public static void setLogger(Logger logger) {
        if (logger == null) {
            TntBleLog.logger = defaultLogger;
        } else {
            TntBleLog.logger = logger;
        }
    }

    public static void v(String tag, String message, Object... args) {
        log("PenBleSDK-" + tag, Log.VERBOSE, null, message, args);
    }
    public static void w(String tag, String message, Object... args) {
        log("PenBleSDK-" + tag, Log.WARN, null, message, args);
    }

    private static void log(String tag, @LogLevel int level, Throwable throwable,
                            String message, Object... args) {
        // Both gates run before formatting, so disabled or filtered calls never pay for
        // String.format or stack-trace rendering.
        if (!printLog) return;
        if (level < logLevel) return;
        message = format(message, args);
        // An empty message with no throwable is dropped. An empty message with a throwable logs
        // the stack trace alone.
        if (message == null || message.length() == 0) {
            if (throwable == null) {
                return;
            }
            message = Log.getStackTraceString(throwable);
        } else {
            if (throwable != null) {
                message += "\n" + Log.getStackTraceString(throwable);
            }
        }
        emit(level, tag, message);
    }

    /**
     * throwable must be non-null, because its message is read here before log checks printLog.
     */
    public static void d(String tag, Throwable throwable) {
        log("PenBleSDK-" + tag, Log.DEBUG, throwable, throwable.getMessage());
    }
    public static void e(String tag, Throwable throwable) {
        log("PenBleSDK-" + tag, Log.ERROR, throwable, throwable.getMessage());
    }
    public static void i(String tag, Throwable throwable) {
        log("PenBleSDK-" + tag, Log.INFO, throwable, throwable.getMessage());
    }
    public static void v(String tag, Throwable throwable) {
        log("PenBleSDK-" + tag, Log.VERBOSE, throwable, throwable.getMessage());
    }

    public static void w(String tag, Throwable throwable) {
        log("PenBleSDK-" + tag, Log.WARN, throwable, throwable.getMessage());
    }

    public static void d(String tag, Throwable throwable, String message, Object... args) {
        log("PenBleSDK-" + tag, Log.DEBUG, throwable, message, args);
    }

    public static void e(String tag, Throwable throwable, String message, Object... args) {
        log("PenBleSDK-" + tag, Log.ERROR, throwable, message, args);
    }

    public static void i(String tag, Throwable throwable, String message, Object... args) {
        log("PenBleSDK-" + tag, Log.INFO, throwable, message, args);
    }

    public static void v(String tag, Throwable throwable, String message, Object... args) {
        log("PenBleSDK-" + tag, Log.VERBOSE, throwable, message, args);
    }

    public static void w(String tag, Throwable throwable, String message, Object... args) {
        log("PenBleSDK-" + tag, Log.WARN, throwable, message, args);
    }

    private static void emit(@LogLevel int level, String tag, String message) {
        // Each line becomes a separate logger call with the same level and tag, so a stack trace
        // arrives as many entries. split also drops trailing empty lines.
        String[] lines = message.split("\n");
        for (String line : lines) {
            logger.log(level, tag, line);
        }
    }

    /**
     * 日志记录器
     */
    public interface Logger {
        void log(@LogLevel int logLevel, String tag, String message);
    }
}
