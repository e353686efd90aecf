package com.telveza.vrhouse.capture;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Customize Application class UncaughtException handling
 */
public abstract class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Application context, set by initCrashHandler, so that no Activity is held.
     */
    private static Context mContext;

    /**
     * The handler that was the default before this one; it ends the process after the log.
     */
    private static Thread.UncaughtExceptionHandler mDefaultHandler;

    /**
     * Writes device information and the stack trace to the crash log file. FileWriter without
     * append replaces the previous log, and errors while writing are only printed. The exception
     * then goes on to the previous default handler, which ends the process.
     */
    private static CrashHandler mInstance = new CrashHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {

            try {
                String file = VRHouse.getCrashLogsRecords(mContext);

                File crashFile = new File(file);
                PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(crashFile)));
                pw.print(getPhoneInfo());
                pw.println();
                e.printStackTrace(pw);
                pw.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            if (mDefaultHandler != null)
                mDefaultHandler.uncaughtException(t, e);
        }
    };

    private CrashHandler() {
    };

    public static CrashHandler getUncaughtExceptionHandler() {
        return mInstance;
    }

    public void initCrashHandler(Context context) {
        /* Set the program to find exceptions */
        if (Thread.getDefaultUncaughtExceptionHandler() != this)
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        mContext = context.getApplicationContext();
    }

    /**
     * Get the mobile phone configuration information.
     */
    private static String getPhoneInfo() {
        StringBuilder sb = new StringBuilder("");
        PackageManager pm = mContext.getPackageManager();
        try {
            // If the lookup fails, the version lines are left out but the device lines are still
            // written.
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);

            sb.append("App name : " + pi.versionName + "\n");
            sb.append("App code : " + pi.versionCode + "\n");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        sb.append("Android Version : " + Build.VERSION.SDK_INT + "\n");
        sb.append("Phone Brand : " + Build.BRAND + "\n");
        sb.append("Phone Model : " + Build.MODEL + "\n");

        return sb.toString();
    }
}
