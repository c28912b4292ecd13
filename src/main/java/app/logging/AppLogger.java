/*
 * Provides one shared logging front end over the logstore Logger. Callers get the instance from
 * getInstance and pass a category, a numeric level and a message to log, which puts the category's
 * description in brackets before the message and maps the level onto Logger's DEBUG, INFO, WARNING
 * or ERROR. logDeviceInfo builds a startup report once per process and logs it at info level; the
 * report covers build properties, the active network from getNetworkType, the time zone and PIN
 * and fingerprint settings. It also keeps a comma-separated list of every app version seen in
 * preferences. zipLogFiles packs the log database files in the logs folder into one zip archive in
 * that folder.
 */
package app.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_h.controller.IDExpertApplication;
import com.miterio.idexpert_h.model.manager.SettingManager;
import com.miterio.idexpert_h.model.util.DeviceInfo.DeviceInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.logstore.Logger;

public class AppLogger {

    /**
     * Each category holds the label that log and logException put in square brackets before the
     * message, so PUSH gives "[Push] ...".
     */
    public enum LogCategory {
        UNKNOWN("Unknown"),

        APPLICATION("Application"),
        DEVICE_INFO("Device info"),

        View("View"),
        FLOW("Flow"),
        ALERT("Alert"),
        ALERT_ACTION("Alert action"),
        CHECK("Check"),
        DATA("Data"),
        LINK("link"),
        HOTFIX("Hotfix"),
        PUSH("Push"),
        PUSH_RECORD("Push record"),
        PROFILE("Profile"),
        PROFILE_LIST("Profile list"),
        PFG("PFG"),
        PSG("PSG"),
        REGISTER("Register"),
        BIOMETRICE("Biometrics"),
        PERMISSION("Permission"),
        UPLOAD("Upload"),
        OTP("OTP"),
        FIDO("Fido"),
        NETWORK("Network"),
        CAMERA("Camera"),
        GEOFENCING("Geofencing");

        private String description;

        LogCategory(String v) {
            description = v;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Built once in the private constructor with the application context; every write in this
     * class goes through it.
     */
    private Logger logger;
    /**
     * Chunk size in bytes (6 × 1024 = 6144), used by zipLogFiles for both the read buffer and the
     * BufferedInputStream.
     */
    private int bufferSize = 1024 * 6;

    private AppLogger() {
        logger = new Logger(IDExpertApplication.appContext);
    }



    private static AppLogger instance = null;
    /**
     * Creates the instance lazily; synchronized so that two threads calling it for the first time
     * cannot each build a Logger.
     */
    public static synchronized AppLogger getInstance() {
        if (instance == null) {
            instance = new AppLogger();
        }
        return instance;
    }

    /**
     * Static rather than per instance, so the body of logDeviceInfo runs only on the first call in
     * the process, whatever identifier or context later calls pass.
     */
    private static boolean initialized = false;

    // Logs the device and app information once per process.
    public synchronized void logDeviceInfo(String identifier, Context context) {

        if (initialized) return;
        // Set before any work, so a second call returns at once; if the work below throws, the
        // report is not retried.
        initialized = true;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // VERSION_LIST holds each version string this install has run, separated by commas with no
        // spaces; null means the key was never written.
        String versionList = preferences.getString("VERSION_LIST", null);
        if (versionList == null) {
            preferences.edit()
                    .putString("VERSION_LIST", "2.8.5.260213H(132)")
                    .apply();
        } else {
            // List.toString gives "[a, b, c]", and stripping spaces and brackets turns it back
            // into the stored form, so "a,b" plus a new entry c becomes "a,b,c".
            List<String> list = new ArrayList<String>(Arrays.asList(versionList.split(",")));
            // A version already in the list is not added again, so restarting the same version
            // leaves the preference unchanged.
            if (!list.contains("2.8.5.260213H(132)")) {
                list.add("2.8.5.260213H(132)");

                String newVersionList = list.toString()
                        .replace(" ", "")
                        .replace("[", "")
                        .replace("]", "");

                preferences.edit()
                        .putString("VERSION_LIST", newVersionList)
                        .apply();
            }
        }


        String deviceInfo = Build.BRAND + "," + Build.MODEL;
        String cpuABI = DeviceInfo.getCpuAbi();
        String OSVersion = Build.VERSION.RELEASE + "(" + Build.VERSION.INCREMENTAL + ")";
        String network = this.getNetworkType(context);
        String timeZoneID = TimeZone.getDefault().getID();
        String timeZoneName = TimeZone.getDefault()
                .getDisplayName(false, TimeZone.SHORT);

        SettingManager settingManager = SettingManager.getInstance();
        // Preferences are set up here before hasPIN and isEnableFingerPrint are read for the
        // report.
        settingManager.initPreferences(context);

        // The version list is read again from preferences; apply updates the in-memory preferences
        // at once, so the list already holds the entry added above.
        String info = "-----Device Information when app stared-----\n|\n" +
                "| App Name = "  + "com.miterio.idexpert_h" + "\n" +
                "| App Version  = "  + "2.8.5.260213H(132)" + "\n" +
                "| App Version List  = [" + preferences.getString("VERSION_LIST", null) + "]\n" +
                "| Device = " + deviceInfo + "\n" +
                "| CPU ABI = " + cpuABI + "\n" +
                "| OS version = " + OSVersion + "\n" +
                "| Network = " + network + "\n" +
                "| Time Zone = " + timeZoneID +"(" + timeZoneName + ")\n" +
                "| Device ID = " + identifier + "\n" +
                "| Enable PIN : " + settingManager.hasPIN() + "\n" +
                "| Enable Fingerprint : " + settingManager.isEnableFingerPrint() + "\n" +
                "|\n---------------------------------------------";

        // Level 1 maps to INFO in log.
        log(LogCategory.APPLICATION, 1, info);
    }

    /**
     * Writes the exception's toString at ERROR level with the category prefix, then prints the
     * stack trace to standard error; a null category becomes UNKNOWN.
     */
    public void logException(LogCategory category, Exception e) {
        if (category == null) {
            category = LogCategory.UNKNOWN;
        }

        String log = String.format("[%s] %s", category.getDescription(), e.toString());

        logger.write(Logger.LogLevel.ERROR, log);
        e.printStackTrace();
    }

    /**
     * Returns "WIFI", a mobile generation label with the raw subtype number in parentheses such as
     * "3G(" + subtype + ")", "?(" + subtype + ")" for an unlisted mobile subtype, "?" for other
     * connected transports, or "-" when no active network is connected.
     */
    public String getNetworkType(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context. CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo can return null when there is no default network; a network that
        // exists but is not connected is also treated as offline.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                int type = activeNetwork.getSubtype();
                switch (type) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        return "2G(" + type + ")";
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        return "3G(" + type + ")";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                    case 19: //TelephonyManager.NETWORK_TYPE_LTE_CA
                        return "4G(" + type + ")";
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return "5G(" + type + ")";
                    default:
                        return "?(" + type + ")";
                }
            }

            // The network is connected, but its type is neither Wi-Fi nor mobile.
            return "?";
        }

        return "-";
    }

    // level: 0 = debug, 2 = warning, 3 = error, anything else = info
    public void log(LogCategory category, int level, String str) {

        // A null category still logs, with the prefix "[Unknown]".
        if (category == null) {
            category = LogCategory.UNKNOWN;
        }

        // For example, the CAMERA category with "QRCode Type(abc)" produces "[Camera] QRCode
        // Type(abc)".
        String log = String.format("[%s] %s", category.getDescription(), str);

        switch (level) {
            case 2:
                logger.write(Logger.LogLevel.WARNING, log);
                break;
            case 3:
                logger.write(Logger.LogLevel.ERROR, log);
                break;
            case 0:
                logger.write(Logger.LogLevel.DEBUG, log);
                break;
            // Level 1 and every value not listed, negatives included, fall through to INFO.
            case 1:
            default:
                logger.write(Logger.LogLevel.INFO, log);
        }
    }

    // Packs all log database files into a single zip archive.
    public File zipLogFiles() {

        // The archive is written into the same folder it reads from.
        String logDirPath = IDExpertApplication.appContext.getFilesDir() + "/logs";

        File folder = new File(logDirPath);
        File[] listOfFiles = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                // A substring match, so any name that contains the database file name is included,
                // not only an exact match.
                return s.contains("CGIDExpertAppLog.db");
            }
        });


        // listFiles returns null when the folder is missing or cannot be read; both that case and
        // an empty folder log an error and end with a null return.
        if (listOfFiles != null && listOfFiles.length > 0) {
            String[] logFilePaths = new String[listOfFiles.length];
            for(int i = 0; i < listOfFiles.length; i++)
                logFilePaths[i] = listOfFiles[i].getAbsolutePath();

            // Opening the FileOutputStream replaces any earlier archive at this path, and closing
            // the ZipOutputStream at the end of this block completes the archive.
            try (
                FileOutputStream fos = new FileOutputStream(logDirPath + "/IDExpert_all_log.zip");
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                ZipOutputStream zos = new ZipOutputStream(bos)
            ) {
                byte[] buffer = new byte[bufferSize];
                for (int i = 0; i < logFilePaths.length; i++) {
                    // Each file has its own try block, so an error reading one file is printed and
                    // the loop goes on to the next file.
                    try (
                            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(logFilePaths[i]), bufferSize);
                    ) {
                        // The entry name is the bare file name after the last slash, so the
                        // archive has no folders.
                        ZipEntry entry = new ZipEntry(logFilePaths[i].substring(logFilePaths[i].lastIndexOf("/") + 1));
                        zos.putNextEntry(entry);
                        int length;
                        // read returns -1 at end of file, and only the bytes actually read are
                        // copied.
                        while ((length = bis.read(buffer, 0, bufferSize)) != -1) {
                            zos.write(buffer, 0, length);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            return new File(logDirPath + "/IDExpert_all_log.zip");
        }
        else {
            // Level 3 makes this an ERROR entry under the Upload category.
            log(LogCategory.UPLOAD, 3, "[Log]: Not Found Log Fil");
        }


        return null;
    }
}
