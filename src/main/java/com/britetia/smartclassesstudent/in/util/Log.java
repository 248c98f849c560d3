/*
 * Writes log lines and exception traces to one file per day on external storage, and deletes log
 * files by the date in their names. BUILD is fixed at Release, so logException and csv write
 * nothing, and i writes only for the tag "Hazard Scout File Upload". Each write opens the day's
 * file in append mode through getBufferedWriter, adds one entry and closes it, so no file stays
 * open between calls.
 */
package com.britetia.smartclassesstudent.in.util;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Log {

    public static final String APP_NAME = "SmartClassesStudent";
    public static final String DIRECTORY_NAME = "SmartClassesStudent";
    public static final String LOGS_DIRECTORY_NAME = "Logs";
    /**
     * Built once when the class loads, under the primary external storage directory.
     */
    public static final String PATH = Environment.getExternalStorageDirectory() + "/" + DIRECTORY_NAME + "/" + LOGS_DIRECTORY_NAME;

    private enum Build {
        Debug,
        Release
    }

    private static final Build BUILD = Build.Release;

    private static final int BUFFER_SIZE = 8168;

    /**
     * Creates the log directory if it is missing and opens APP_NAME_MMddyyyy.log for appending, so
     * each day gets one file that grows across calls; the caller must close the writer.
     */
    public static BufferedWriter getBufferedWriter() throws IOException {

        File oDir = new File(Log.PATH);
        if(!oDir.exists()){
            oDir.mkdirs();
        }

        String sFileName = APP_NAME + "_" + getCurrentDate() + ".log";
        FileWriter writer = new FileWriter(PATH + "/" + sFileName, true);
        return new BufferedWriter(writer, BUFFER_SIZE);
    }

    /**
     * Runs only when BUILD is Debug; the entry holds the timestamp, APP_NAME/tag and the stack
     * trace text.
     */
    public static void logException(String sTag, Throwable ex) {
        if(BUILD.equals(Build.Debug)) {
            ex.printStackTrace();

            try {
                BufferedWriter oWriter = getBufferedWriter();
                oWriter.append(getCurrentDateTimeString(true) + "\t" + APP_NAME + "/" + sTag + "\t/Exception\n" + android.util.Log.getStackTraceString(ex) + "\n");
                oWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public static void logException(Throwable ex) {
        if(BUILD.equals(Build.Debug))
        {
            ex.printStackTrace();
            try {
                BufferedWriter oWriter = getBufferedWriter();
                oWriter.append(getCurrentDateTimeString(true) + "\t" + APP_NAME + "/" + "Exception\n" + android.util.Log.getStackTraceString(ex) + "\n");
                oWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void i(String sTag, String sText) {

        // The tag test lets this one tag reach the log file in Release builds.
        if (BUILD.equals(Build.Debug) || sTag.equals("Hazard Scout File Upload")) {
            android.util.Log.i(sTag, sText);

            try {
                BufferedWriter oWriter = getBufferedWriter();
                oWriter.append(getCurrentDateTimeString(true) + "\t" + APP_NAME + "/" + sTag + "\t" + sText + "\n");
                oWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends one comma-separated row, led by the timestamp, to a single file that is not split by
     * day.
     */
    public static void csv(String sText) {
        if(BUILD.equals(Build.Debug))
        {
            try {

                FileWriter writer = new FileWriter(PATH + "/" + APP_NAME + ".csv", true);
                BufferedWriter oWriter = new BufferedWriter(writer, BUFFER_SIZE);
                oWriter.append(getCurrentDateTimeString(true) + "," + sText + "\n");
                oWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Falls back to Date.toString if formatting throws; the MMddyyyy form must match the pattern
     * deleteOldLogFiles parses.
     */
    public static String getCurrentDate() {
        Date dt = new Date(System.currentTimeMillis());
        String sDate;
        try {
            sDate = new SimpleDateFormat("MMddyyyy", Locale.ENGLISH).format(dt);
        } catch (Exception ex) {
            sDate = dt.toString();
        }
        return sDate;
    }

    /**
     * Uses a 12-hour clock with an AM/PM marker, giving MM/dd/yyyyThh:mm:ss.SSS a when bPrecise is
     * set and no milliseconds when it is not.
     */
    public static String getCurrentDateTimeString(boolean bPrecise) {
        Date dt = new Date(System.currentTimeMillis());
        String sDate;
        String sFormat = "MM/dd/yyyy'T'hh:mm:ss";

        if(bPrecise)
            sFormat += ".SSS";

        sFormat += " a";

        try {
            sDate = new SimpleDateFormat(sFormat, Locale.ENGLISH).format(dt);
        } catch (Exception ex) {
            sDate = dt.toString();
        }
        return sDate;
    }

    /**
     * Deletes each file whose name contains .log and whose date part is before the cutoff from
     * Common.getDateMillis(7); the date part is what remains after removing .log and the APP_NAME_
     * prefix. An exception anywhere ends the whole pass.
     */
    public static void deleteOldLogFiles(File oDir) {

        try {
            File[] oFiles = oDir.listFiles();
            String sName;
            long nFileDate, nCurrentTime;
            if (oFiles != null && oFiles.length > 0) {
                for (File oFile : oFiles) {
                    if (oFile.getName().contains(".log")) {
                        sName = oFile.getName().replace(".log", "").replace(APP_NAME + "_", "");
                        nCurrentTime = Common.getDateMillis(7);
                        nFileDate = Common.getConvertedDateInMillis(sName, "MMddyyyy");
                        if (nFileDate < nCurrentTime) {
                            if (oFile.exists()) {
                                oFile.delete();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
