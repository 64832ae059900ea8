package com.valrevel.swiss.log;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Logger utility built on top of {@link Log} to provide additional features, such
 * as the tag and class name being conveyed in every log message and conditionally
 * enabling/disabling logs.
 *
 * Logs written to file are handed off through a handler to a dedicated writer thread.
 */
public class SwissLogger {

    /**
     * Log any calls to {@link SwissLogger}
     */
    private final static SwissLogger mLogger = new SwissLogger("SwissLogger");

    /**
     * Tag to use for every log message. This is typically the application's name.
     * Change it from "Unknown" by calling {@link #init(String, boolean)}
     */
    private static String mAppTag = "Unknown";

    /**
     * Conditionally show all log messages that travel through this logger in the console.
     */
    private static boolean mDebug;

    /**
     * Simple date formatter (UTC) to use when writing log messages.
     */
    private static DateFormat mDateFormatter = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.US);

    static {
        // Timestamps in the log file are UTC whatever the device time zone is. The formatter is
        // only used in handleMessage, on the writer thread.
        mDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Optional file to store log data
     */
    private static File mOutputFile;

    /**
     * Optional output stream to store log data
     */
    private static FileWriter mOutputStream;

    /**
     * Wrapper that provides synchronization of writing data and hosts looper
     */
    private static WriterThread mWriterThread;

    /**
     * Name of the component using this logger
     */
    private String mClassName;

    /**
     * Conditionally log output for this logger. This is used to provide
     * "class isolation," in which the user of a particular logger is
     * able to silence all logs with a single variable
     */
    private boolean mEnabled;

    /**
     * Initializes the logger's application tag and whether or not logs should be shown in the console.
     */
    public static void init(String appTag, boolean debug) {
        // These are static, so they apply to every logger. The app tag only reaches the console
        // output; file lines carry the level and class name, not the tag.
        mAppTag = appTag;
        mDebug = debug;
    }

    /**
     * Configures the log file, disabling any already open log files and stream.
     * Logging to a custom file is very I/O intensive (obviously), so this should not be called
     * unless you know what you're doing.
     */
    public static void setOutputFile(File file) {
        // The file must not be null, because getAbsolutePath is called before anything else.
        mLogger.i("setOutputFile::{path=%s}", file.getAbsolutePath());

        if (mOutputStream != null) {
            try {
                mOutputStream.close();
                mOutputStream = null;
            } catch (IOException ex) {
                // ignored
            }
        }

        try {
            mOutputFile = file;
            // The file is opened in append mode, so existing content is kept. After a trim,
            // writing continues at the end of the trimmed file.
            mOutputStream = new FileWriter(mOutputFile, true);
            // One writer thread serves every file, so a reopened file (as after a trim, which runs
            // on that thread) is written in order, and the next size check is 100 writes later.
            if (mWriterThread == null) {
                mWriterThread = new WriterThread();
                mWriterThread.start();
            }
        } catch (IOException ex) {
            // Ending the thread stops log() from queuing file writes. Output then goes only to
            // the console, and only when debug is on.
            mOutputFile = null;
            if (mWriterThread != null) {
                mWriterThread.quit();
            }
            mWriterThread = null;
            mLogger.e(ex, "setOutputFile::open log file for writing failed::{name=%s}", file);
        }
    }

    public SwissLogger(String className) {
        this(className, true);
    }

    public SwissLogger(String className, boolean enabled) {
        mClassName = className;
        mEnabled = enabled;
    }

    public void d(String msg, Object... params) {
        log(Log.DEBUG, msg, params);
    }

    public void i(String msg, Object... params) {
        log(Log.INFO, msg, params);
    }

    public void e(String msg, Object... params) {
        log(Log.ERROR, msg, params);
    }

    public void e(Throwable stack, String msg, Object... params) { log(Log.ERROR, stack, msg, params); }

    protected void log(int level, String msg, Object... params) {
        log(level, null, msg, params);
    }

    protected void log(int level, Throwable stack, String msg, Object... params) {
        if (mEnabled) {
            // The date is taken here, on the calling thread, so it records when log was called
            // rather than when the line was written. The args array is kept by reference and only
            // formatted later on the writer thread, so each argument is printed in whatever state
            // it has at that time.
            WriteLogMsgData data = new WriteLogMsgData(level, mClassName, msg, params, stack);

            // Hand the file write off to the writer thread, if one is configured
            if (mWriterThread != null) {
                // getHandler relies on getLooper, which waits until the writer thread's looper is
                // ready.
                mWriterThread.getHandler().sendMessage(Message.obtain(null,
                        WriterThread.WRITE_MESSAGE, data));
            }

            // when in debug mode, also log everything using the Android Log class
            if (mDebug) {
                Log.println(level, mAppTag, mClassName + "::" + tryFormatMessage(msg, params));

                if (stack != null) {
                    Log.println(level, mAppTag, Log.getStackTraceString(stack));
                }
            }
        }
    }

    /**
     * Any formatting exception is turned into text so a log call never throws. For example, "%d"
     * with a String argument yields "Failed to format message: " plus the exception message.
     */
    protected static String tryFormatMessage(String msg, Object... args) {
        try {
            return String.format(msg, args);
        } catch (Exception ex) {
            return "Failed to format message: " + ex.getMessage();
        }
    }

    /**
     * Class to represent all the data to log
     */
    private class WriteLogMsgData {

        public int level;
        public String componentName;
        public Date date;
        public String msg;
        public Object[] args;
        public Throwable ex;

        public WriteLogMsgData(int level, String componentName, String msg, Object[] args, Throwable ex) {
            this.date = new Date();
            this.level = level;
            this.componentName = componentName;
            this.msg = msg;
            this.args = args;
            this.ex = ex;
        }
    }

    /**
     * Internal class which allows message data to be written to a file through
     * a dedicated thread, giving serialized access to the log file.
     */
    private static class WriterThread extends HandlerThread implements Handler.Callback {

        /**
         * Maximum log file size that can exist at any one time (2MB).
         * If this limit is exceeded, half of the log file will be trimmed and kept
         */
        private final static int MAX_LOG_FILE_SIZE = 2097152;

        /**
         * Message code that signals to the {@link #handleMessage} that data in the message should be logged to file...but only if the output stream is configured properly.
         */
        private final static int WRITE_MESSAGE = 101;

        /**
         * Number of messages written to the file. This is used to check the log file size at a frequency lower than every message
         */
        private int mMessageCount;

        /**
         * Handler that will receive messages from the {@link SwissLogger} that are meant to be written to a file
         */
        private Handler mHandler;

        public WriterThread() {
            super(WriterThread.class.getName(), Process.THREAD_PRIORITY_BACKGROUND);
        }

        /**
         * Fetch the internal handler that does all the work for this thread. This
         * will dynamically create the {@link Handler} if it doesn't already exist
         */
        public Handler getHandler() {
            // This can be reached from any logging thread. A race could create two handlers, but
            // both share this looper and callback, so every message still reaches handleMessage.
            if (mHandler == null) {
                mHandler = new Handler(getLooper(), this);
            }

            return mHandler;
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == WRITE_MESSAGE) {
                // Occasionally make sure the file size doesn't get too big
                if (mMessageCount > 0 && mMessageCount % 100 == 0) {
                    // The check runs when the count of successful writes is a nonzero multiple of
                    // 100. The count only grows on success, so if writes keep failing at a count
                    // of 100, the check repeats for every message.
                    checkFileSize();
                }

                WriteLogMsgData data = (WriteLogMsgData)msg.obj;
                String logMsg = tryFormatMessage(data.msg, data.args);

                // Compute the zero-padded milliseconds text that will be displayed in the log
                String millisFmt = "";
                // Only the sub-second part is kept and padded to three digits: 5 becomes "005", 42
                // becomes "042", and 567 stays "567".
                long millis = data.date.getTime() % 1000;
                if (millis < 10) {
                    millisFmt += "00";
                } else if (millis < 100) {
                    millisFmt += "0";
                }

                millisFmt += millis;

                String stack = null;
                if (data.ex != null) {
                    stack = Log.getStackTraceString(data.ex);
                }

                // Combine all necessary text data into a single log message. Generic
                // format is: [date.time] [level/component] logMsg
                String level = getDisplayStringForLevel(data.level);
                // This produces "[yy-MM-dd HH:mm:ss.mmm] [I/Component] text" followed by a
                // newline. Any stack trace is appended after it unchanged.
                logMsg = String.format("[%s.%s] [%s/%s] %s\n", mDateFormatter.format(data.date), millisFmt, level, data.componentName, logMsg);

                if (mOutputStream != null) {
                    try {
                        mOutputStream.append(logMsg);
                        if (stack != null) {
                            mOutputStream.append(stack);
                        }
                        mOutputStream.flush();
                        // Only successful writes are counted.
                        mMessageCount++;
                    } catch (IOException ex) {
                        // failed for whatever reason. not much we can do about it
                        // from our end
                    }

                    return true;
                }
            }

            return false;
        }

        /**
         * Verifies our log file is within an acceptable size range and trims it if necessary.
         */
        protected void checkFileSize() {
            if (mOutputFile != null) {
                long fileSize = mOutputFile.length();
                if (fileSize > MAX_LOG_FILE_SIZE) {
                    mLogger.i("checkFileSize::max log file size exceeded; trimming file");

                    // This keeps roughly the newer half. For example, 3,000,000 bytes gives an
                    // offset of 1,500,000.
                    long fileStartOffset = (long)(fileSize * 0.5);
                    trimFile(fileStartOffset);
                }
            }
        }

        /**
         * Trims the current log file by copying everything after <code>fileOffset</code> into a temporary
         * file (with a marker message at the top), then renaming that file back to the expected log location.
         */
        protected void trimFile(long fileOffset) {
            InputStream in = null;
            OutputStream out = null;
            File tempFile;

            try {
                tempFile = new File(mOutputFile.getParentFile(), String.format("temp-%s.log", UUID.randomUUID().toString()));
                out = new BufferedOutputStream(new FileOutputStream(tempFile));
                in = new BufferedInputStream(new FileInputStream(mOutputFile));
                byte[] buffer = new byte[1024];
                long fileCurOffset = 0;
                int readSize;
                String startMsg = "-------------------- BEGIN TRIMMED LOG FILE --------------------";

                // The marker has no trailing newline, so the first copied bytes continue on the
                // same line.
                out.write(startMsg.getBytes());

                // Read the old log file and copy every buffer past the desired
                // offset to the temporary file until we reach the end of the file
                while ((readSize = in.read(buffer)) > 0) {

                    // Copying starts with the first buffer that begins past the offset. With full
                    // 1024-byte reads and an offset of 1,500,000, that buffer starts at byte
                    // 1,500,160 (1465 * 1024), which may fall in the middle of a line.
                    if (fileCurOffset > fileOffset) {
                        out.write(buffer, 0, readSize);
                    }

                    fileCurOffset += readSize;
                }

            } catch (IOException ex) {
                mLogger.e(ex, "trimFile::failed to create temporary trimmed file");
                // The log file is left as it was. The size is checked again after another 100
                // writes.
                return;
            } finally {
                if (in != null) {
                    try { in.close(); } catch (IOException ex) { }
                }
                if (out != null) {
                    try { out.close(); } catch (IOException ex) { }
                }
            }

            // now swap the new trimmed file back to the original file name
            try {
                // The stream must be closed before the file it writes to is deleted and replaced.
                mOutputStream.close();

                // renameTo does not reliably replace an existing file, so the original is removed
                // first. If the rename then fails, the original content is gone and setOutputFile
                // opens a new, empty file.
                mOutputFile.delete();
                if (!tempFile.renameTo(mOutputFile)) {
                    throw new IOException("failed to rename trimmed file");
                }
            } catch (IOException ex) {
                mLogger.e(ex, "trimFile::failed to copy trimmed file to original log location; reopening original file");
                tempFile.delete();

                // reopen the original file to ensure we still have logging
                setOutputFile(mOutputFile);
                return;
            }

            mLogger.i("trimFile::trimmed log successfully. opening new log file");
            // Reopening keeps this writer thread, so later log calls write to the trimmed file.
            setOutputFile(mOutputFile);
        }

        /**
         * Obtain the single-character log level to represent the given numeric log level
         */
        protected String getDisplayStringForLevel(int level) {
            String levelDisp;

            switch (level) {
                case Log.ASSERT:
                    levelDisp = "A";
                    break;
                case Log.VERBOSE:
                    levelDisp = "V";
                    break;
                case Log.DEBUG:
                    levelDisp = "D";
                    break;
                case Log.INFO:
                    levelDisp = "I";
                    break;
                case Log.WARN:
                    levelDisp = "W";
                    break;
                case Log.ERROR:
                    levelDisp = "E";
                    break;
                default:
                    // Levels outside the android.util.Log constants are shown as "?".
                    levelDisp = "?";
                    break;
            }

            return levelDisp;
        }
    }
}
