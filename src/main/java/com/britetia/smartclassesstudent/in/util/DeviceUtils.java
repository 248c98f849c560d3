/*
 * Reads storage sizes for the system volume and the primary external storage volume, and estimates
 * CPU load from the kernel's /proc/stat counters. The storage methods use StatFs byte counts on
 * API 18 and later, and block count times block size on older APIs. A CPU reading samples the
 * counters, sleeps for the given wait, samples again and compares the two. Failures come back as
 * -1. A process's share is its user plus system ticks divided by the change in non-idle system
 * ticks.
 */
package com.britetia.smartclassesstudent.in.util;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.IOException;
import java.io.RandomAccessFile;

public class DeviceUtils {

    private DeviceUtils() { }

    /**
     * The cast to long before multiplying matters on older APIs: 2,000,000 blocks of 4096 bytes is
     * 8,192,000,000, past the int range.
     */
    public static long getTotalPhoneMemory() {
        StatFs oInfo = new StatFs(Environment.getRootDirectory().getAbsolutePath());
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ? oInfo.getTotalBytes() : (long) oInfo.getBlockCount() * oInfo.getBlockSize();
    }

    /**
     * Counts the bytes available to apps, which leaves out the blocks the file system reserves.
     */
    public static long getFreePhoneMemory() {
        StatFs oInfo = new StatFs(Environment.getRootDirectory().getAbsolutePath());
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ? oInfo.getAvailableBytes() : (long) oInfo.getAvailableBlocks() * oInfo.getBlockSize();
    }

    /**
     * Total minus available, so reserved blocks count as consumed; both locals hold bytes.
     */
    public static long getConsumedPhoneMemory() {
        StatFs oInfo = new StatFs(Environment.getRootDirectory().getAbsolutePath());
        final long nTotalBlocks = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ? oInfo.getTotalBytes() : (long) oInfo.getBlockCount() * oInfo.getBlockSize();
        final long nAvailableBlocks = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ? oInfo.getAvailableBytes() : (long) oInfo.getAvailableBlocks() * oInfo.getBlockSize();
        return nTotalBlocks - nAvailableBlocks;
    }

    /**
     * Same calculation as the system-volume methods, applied to the primary external storage
     * directory.
     */
    public static long getTotalSdcardMemory() {
        StatFs oInfo = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ? oInfo.getTotalBytes() : (long) oInfo.getBlockCount() * oInfo.getBlockSize();
    }

    public static long getFreeSdcardMemory() {
        StatFs oInfo = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ? oInfo.getAvailableBytes() : (long) oInfo.getAvailableBlocks() * oInfo.getBlockSize();
    }

    public static long getConsumedSdcardMemory() {
        StatFs oInfo = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        final long nTotalBlocks = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ? oInfo.getTotalBytes() : (long) oInfo.getBlockCount() * oInfo.getBlockSize();
        final long nAvailableBlocks = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ? oInfo.getAvailableBytes() : (long) oInfo.getAvailableBlocks() * oInfo.getBlockSize();
        return nTotalBlocks - nAvailableBlocks;
    }

    /**
     * Returns only the first line of /proc/stat, which is the aggregate cpu line, or null when the
     * file can't be read.
     */
    private static String readSystemStat() {

        RandomAccessFile oReader = null;
        String sLoad = null;

        try {
            oReader = new RandomAccessFile("/proc/stat", "r");
            sLoad = oReader.readLine();
            oReader.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return sLoad;
    }

    /**
     * Gives the busy share of all CPU time between two samples: the busy delta over the
     * busy-plus-idle delta. For example, idle 800 and busy 200, then idle 850 and busy 250, gives
     * 50 / 100 * 100 = 50. Returns -1 when a field failed to parse, when total time did not grow,
     * or when busy time went backwards.
     */
    private static float getSystemCpuUsage(String sStat1, String sStat2) {

        String sCpuInfoArray1[] = sStat1.split(" ");
        long nIdleTime1 = getSystemIdleTime(sCpuInfoArray1);
        long nUptime1 = getSystemUptime(sCpuInfoArray1);

        String sCpuInfoArray2[] = sStat2.split(" ");
        long nIdleTime2 = getSystemIdleTime(sCpuInfoArray2);
        long nUptime2 = getSystemUptime(sCpuInfoArray2);

        if (nIdleTime1 >= 0 && nUptime1 >= 0 && nIdleTime2 >= 0 && nUptime2 >= 0) {
            if ((nIdleTime2 + nUptime2) > (nIdleTime1 + nUptime1) && nUptime2 >= nUptime1) {
                return (float) (nUptime2 - nUptime1) / ((nIdleTime2 + nUptime2) - (nIdleTime1 + nUptime1)) * 100.0f;
            }
        }
        return -1;
    }

    // Sums all CPU time fields of a /proc/stat line except the idle field (index 5).
    private static long getSystemUptime(String[] cpuInfoArray) {

        long nUptime = 0;

        // Starts at 2 because the aggregate line begins with "cpu" and two spaces, so split leaves
        // an empty string at index 1.
        for (int i = 2; i < cpuInfoArray.length; i++) {
            if(i == 5)
                continue;

            try {
                nUptime += Long.parseLong(cpuInfoArray[i]);
            } catch(NumberFormatException ex) {
                ex.printStackTrace();
                // One bad field makes the whole sum -1, which getSystemCpuUsage treats as failure.
                return -1;
            }
        }
        return nUptime;
    }

    private static long getSystemIdleTime(String[] cpuInfoArray) {
        try {
            return Long.parseLong(cpuInfoArray[5]);
        } catch(NumberFormatException ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Reads the single line of /proc/<pid>/stat, or returns null when that file can't be read.
     */
    private static String readProcessStat(int processId) {
        RandomAccessFile oReader = null;
        String sLoad = null;

        try {
            oReader = new RandomAccessFile("/proc/" + processId + "/stat", "r");
            sLoad = oReader.readLine();
            oReader.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return sLoad;
    }

    /**
     * Gives process ticks gained times 100 over busy system ticks gained. For example, going from
     * 100 to 130 process ticks while 60 busy ticks pass gives 30 * 100 / 60 = 50. Returns -1 when
     * the process ticks went backwards or no busy time passed.
     */
    private static float getProcessCpuUsage(String sPStat1, String sPStat2, long nSysUptime) {

        String sPStatArray1[] = sPStat1.split(" ");
        long nPUptime1 = getProcessUptime(sPStatArray1);

        String sPStatArray2[] = sPStat2.split(" ");
        long nPUptime2 = getProcessUptime(sPStatArray2);

        if (nPUptime1 >= 0 && nPUptime2 >= nPUptime1 && nSysUptime > 0) {
            return (nPUptime2 - nPUptime1) * 100.0f / nSysUptime;
        }
        return -1;
    }

    private static long getProcessUptime(String[] sPStatArray) {
        // Sums utime and stime, the fields at split indices 13 and 14. This assumes the process
        // name has no spaces, since a space there would shift the indices.
        return (Long.parseLong(sPStatArray[13]) + Long.parseLong(sPStatArray[14]));
    }

    private static long getProcessIdleTime(String[] sPStatArray) {
        return (Long.parseLong(sPStatArray[16]) + Long.parseLong(sPStatArray[17]));
    }


    /**
     * An interrupted sleep is ignored here, so the two samples may be closer together than
     * nWaitDuration.
     */
    private static float syncGetSystemCpuUsage(long nWaitDuration) {

        String sLoad1 = readSystemStat();

        if(sLoad1 == null)
            return -1.0f;

        try {
            Thread.sleep(nWaitDuration);
        }catch (Exception ex) {}

        String sLoad2 = readSystemStat();

        if(sLoad2 == null)
            return -1.0f;

        return getSystemCpuUsage(sLoad1, sLoad2);
    }

    /**
     * Samples the process and system counters back to back, sleeps, and samples both again. Any
     * unreadable file or interrupted sleep returns -1.
     */
    public static float getProcessCpuUsage(int processId, long nWaitDuration) {
        String sStat1 = DeviceUtils.readProcessStat(processId);
        String sSysStat1 = DeviceUtils.readSystemStat();

        String sStat2, sSysStat2;

        if(sStat1 == null || sSysStat1 == null)
            return -1.0f;

        try {
            Thread.sleep(nWaitDuration);
        }catch (Exception ex) {
            ex.printStackTrace();
            return -1.0f;
        }

        sStat2 = DeviceUtils.readProcessStat(processId);
        sSysStat2 = DeviceUtils.readSystemStat();

        if(sStat2 == null || sSysStat2 == null)
            return -1.0f;

        long nUPTime1 = getSystemUptime(sSysStat1.split(" "));
        long nUPTime2 = getSystemUptime(sSysStat2.split(" "));

        return getProcessCpuUsage(sStat1, sStat2, nUPTime2 - nUPTime1);
    }
}
