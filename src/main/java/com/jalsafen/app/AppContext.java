/*
 * Holds the app's process-wide state as static fields on the Application subclass. onCreate runs
 * once per process: it records the instance, creates the location client, copies each persisted
 * value from the "config-info" preferences file into a static field, and loads two device lists
 * from assets. Each paired setter later updates its field and commits the same key back, so memory
 * and file agree as long as writes go through that setter. switchDevice keeps the controller for
 * the chosen card reader type, drops most of the others and shows or hides the loading and
 * progress widgets. Pairing details are stored under keys built from the device and connection
 * codes.
 */
package com.jalsafen.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.baidu.location.LocationClient;
import com.newland.controller.NewLandADController;
import com.newland.controller.NewLandBTController;
import com.newland.controller.NewLandBTControllerImpl;
import com.jalsafen.zyt.bbpos.BbposController;
import com.jalsafen.zyt.bbpos.bt.BbposBluetoothController;
import com.jalsafen.zyt.data.model.AccountInfo;
import com.jalsafen.zyt.data.model.ConnectType;
import com.jalsafen.zyt.data.model.DeviceInfo2;
import com.jalsafen.zyt.data.model.DeviceManager;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.data.model.EntryMode;
import com.jalsafen.zyt.data.model.ToolListModel;
import com.jalsafen.zyt.widget.CheckDeviceHelper;
import com.jalsafen.zyt.widget.LoadingWidget;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AppContext extends Application {
    /**
     * Card and transaction values shared between screens during one payment. They are volatile, so
     * a write on one thread is seen by reads on another, but nothing here makes a read-then-write
     * sequence atomic.
     */
    public static volatile String cardPan;
    public static volatile String cardNo;
    public static volatile String bankName;
    public static volatile String track2;
    public static volatile String pinBlock;
    public static volatile String randomNumber;
    /**
     * Batch and trace numbers go back to this six-character value on every process start, because
     * onCreate does not read them from preferences.
     */
    public static volatile String batchNo = "000001";
    public static volatile String traceNo = "000001";
    public static volatile String isoAmount;
    public static volatile String amount;
    public static volatile String payBackAmount;
    public static volatile String rechargeFace;
    public static volatile String rechargePhone;
    public static volatile String operatorId;
    public static volatile String referenceNo;
    public static volatile String authCode;
    public static volatile String responseCode;
    public static volatile String settleDate;
    public static String deviceSerial;
    public static String cardType;
    public static String cardExpiry;
    public static String cardSeqNo;
    public static AccountInfo registerInfo = null;
    private static int displayWidth;
    private static int displayHeight;
    private static boolean loggedInFlag;
    private static String jriCode;
    private static String loginKey;
    private static String macKey;
    private static String serialNumber;
    private static boolean iisFlag;
    private static boolean iuasFlag;
    private static boolean dicFlag;
    private static String mccCode;
    private static Long netTime;
    private static Long authTime;
    private static Long startTime;
    private static String deviceTypes;
    private static boolean piuFlag;
    private static boolean xirFlag;
    private static int retrySuccessCount;
    private static int retryFailCount;
    private static int sendSuccessCount;
    private static int sendFailCount;
    private static Long msgSendTime;
    private static String bbposUid = "";
    private static long transactionTime;
    private static String terminalEjCode;
    private static String txShowFlagText;

    /**
     * These session flags live only in memory and onCreate does not load them, so each process
     * start resets them to false.
     */
    public static volatile boolean loginFlag = false;
    public static volatile boolean bindFlag = false;
    public static volatile boolean syncFlag = false;
    public static volatile boolean reportFlag = false;
    public static long lastSyncTime = 0;

    public static boolean idNoRequired = false;

    public static String idNoTail;

    public static volatile EntryMode workMode = EntryMode.TOOL;
    public static DeviceManager deviceManager = null;
    public static volatile String orderCardNo = "";
    public static volatile String maskedCardNo = "";
    public static boolean connectedFlag = false;
    public static boolean debugFlag = false;

    public static String payBackCardNo = "";
    public static boolean printerReadyFlag = false;

    /**
     * switchDevice creates the controller for the chosen type (M35, C821, ME30 or M188) only when
     * its field is null and sets most of the others to null, so code that uses these fields must
     * check for null after a switch.
     */
    public static com.landicorp.a.a.a.a_2 landiController = null;
    public static com.centerm.c.a_2 centermController = null;
    public static NewLandBTController newLandBtController = null;
    public static NewLandADController newLandAdController = null;
    public static BbposController bbposController = null;
    public static BbposBluetoothController bbposBtController = null;

    public static boolean cardReaderFlag = false;
    public static boolean scanFlag = false;
    public static boolean pinpadFlag = false;
    public static boolean signFlag = false;
    public static boolean printFlag = false;
    public static boolean updateFlag = false;
    public static boolean forceLogoutFlag = false;
    public static boolean offlineFlag = false;

    /**
     * Stays NULL until onCreate reads the stored code. After start-up only setCurrentDevice
     * changes it, and it persists the value in the same step.
     */
    private static DeviceType currentDevice = DeviceType.NULL;
    private static String customerNo;
    private static String merchantNameCache;
    private static String loginToken;
    /**
     * Starts true, the same default that onCreate uses when the key is absent.
     */
    private static boolean autoSignFlag = true;
    private static String storeCode;
    private static String lastTransactionTime;
    private static String lastLoginDate;
    private static boolean dbFlag;
    private static boolean firstStartFlag = true;
    private static String terminalNumber;
    private static String xunNumber;
    private static String xupNumber;
    private static String deviceUid;
    private static String operatorCode;
    private static boolean masterKeySetFlag;
    public static String userName;
    /**
     * switchDevice sets this back to true whenever the selected device type changes, and nothing
     * in this class sets it to false.
     */
    public static boolean firstRunFlag = true;
    public static LoadingWidget loadingWidget;
    public static CheckDeviceHelper progressWidget;
    /**
     * onCreate does not restore this field, so it is null after each process start until
     * setUserSession runs.
     */
    private static ToolListModel userSession;

    /**
     * Assigned at the start of onCreate. Static helpers such as switchDevice pass it to controller
     * and widget constructors, so they must not run before onCreate.
     */
    private static AppContext instance = null;

    public static String deviceTag;
    /**
     * Holds one entry per line of the me11_support asset and is filled in onCreate. It is empty if
     * the asset cannot be read.
     */
    public static List<String> supportedDevices;
    public static List<String> lowEndDevices;
    public static String appVersion;

    public static HashMap<String, String> cacheMap;

    /**
     * Created in onCreate with the application instance. ActivityStack.exitApp stops it if it has
     * been started.
     */
    public static LocationClient locationClient = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned before the location client below is built from it, and before any
        // switchDevice call reads it.
        instance = this;

        locationClient = new LocationClient(instance);

        // Each read below falls back to its default when the key was never written. Strings
        // default to empty rather than null, so string getters return an empty string on a fresh
        // install.
        SharedPreferences preferences = getPreferences(this);
        customerNo = preferences.getString("cn", "");
        merchantNameCache = preferences.getString("mn", "");
        loginToken = preferences.getString("ltlk", "");
        loggedInFlag = preferences.getBoolean("ls", false);
        firstStartFlag = preferences.getBoolean("ifs", true);
        jriCode = preferences.getString("jri", "");
        deviceUid = preferences.getString("dui", "");
        displayWidth = preferences.getInt("dw", 0);
        displayHeight = preferences.getInt("dh", 0);
        operatorCode = preferences.getString("oc", "");
        loginKey = preferences.getString("lk", "");
        macKey = preferences.getString("mk", "");
        serialNumber = preferences.getString("sn", "");
        iisFlag = preferences.getBoolean("iis", false);
        iuasFlag = preferences.getBoolean("iuas", false);
        terminalNumber = preferences.getString("tc", "");
        storeCode = preferences.getString("sc", "");
        dicFlag = preferences.getBoolean("dic", false);
        lastTransactionTime = preferences.getString("llt", "");
        lastLoginDate = preferences.getString("ld", "");
        dbFlag = preferences.getBoolean("db", false);
        mccCode = preferences.getString("mcc", "");
        netTime = preferences.getLong("nt", 0l);
        authTime = preferences.getLong("aut", 0l);
        startTime = preferences.getLong("st", 0l);
        msgSendTime = preferences.getLong("msst", 0l);
        // The type is stored as its integer code. A missing key reads as NULL's own code, which is
        // then passed to fromCode.
        currentDevice = DeviceType.fromCode(preferences.getInt("cdt", DeviceType.NULL.getCode()));
        deviceTypes = preferences.getString("udt", "");
        autoSignFlag = preferences.getBoolean("sard", true);
        piuFlag = preferences.getBoolean("piu", false);
        xirFlag = preferences.getBoolean("xir", false);
        userName = preferences.getString("usn", "");
        xunNumber = preferences.getString("xun", "");
        xupNumber = preferences.getString("xup", "");
        // This flag defaults to true when the key is absent, while the field itself holds false
        // until this line runs.
        masterKeySetFlag = preferences.getBoolean("ismk", true);
        retrySuccessCount = preferences.getInt("mrsc", 0);
        retryFailCount = preferences.getInt("mrfc", 0);
        sendSuccessCount = preferences.getInt("mssc", 0);
        sendFailCount = preferences.getInt("msfc", 0);
        bbposUid = preferences.getString("bbuid", "");
        transactionTime = preferences.getLong("tmt", 0l);
        terminalEjCode = preferences.getString("tej", "");
        txShowFlagText = preferences.getString("txshow", "");

        deviceManager = new DeviceManager(this);

        try {
            // Flags 0 asks for basic package info only. If the lookup throws, the exception is
            // swallowed and appVersion stays null.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            AppContext.appVersion = packageInfo.versionName;
        } catch (Exception e) {
            // ignored
        }

        // Both lists are read synchronously during start-up. Each one is empty rather than null if
        // its asset cannot be read.
        supportedDevices = loadSupportedDevices();
        lowEndDevices = loadLowEndDevices();
    }

    /**
     * Prepares shared hardware state for the chosen reader type. For a handled type it creates
     * that type's controller or widget only when the field is null, so repeated calls reuse it. It
     * then hides or shows the loading and progress widgets and sets most other controllers to
     * null. Every handled branch casts the context to Activity, so callers must pass an Activity
     * for those types; an unhandled type such as NULL skips all branches. At the end the type is
     * stored only if it differs from the current one.
     */
    public static void switchDevice(Context activity, DeviceType deviceType) {
        if (deviceType == DeviceType.ME11) {

            // The widget must exist before toggleLoading(true) below, because toggleLoading does
            // nothing while the field is null.
            if (AppContext.loadingWidget == null) {
                AppContext.loadingWidget = new LoadingWidget(AppContext.instance);
            }

            // Stops the progress widget here, before its field is cleared below; once the field is
            // null, toggleProgress can no longer reach the widget.
            toggleProgress(false, (Activity) activity);
            toggleLoading(true, (Activity) activity);

            AppContext.progressWidget = null;
            AppContext.landiController = null;
            AppContext.centermController = null;
            AppContext.newLandBtController = null;
            AppContext.bbposController = null;
            AppContext.bbposBtController = null;

        } else if (deviceType == DeviceType.M35) {
            if (AppContext.landiController == null) {
                AppContext.landiController = com.landicorp.a.a.a.a_2
                        .a(AppContext.instance);
            }
            // Hiding comes before the field is set to null, so a loading widget that is showing
            // gets dismissed before this class drops its only reference to it.
            toggleLoading(false, (Activity) activity);
            AppContext.loadingWidget = null;
            AppContext.centermController = null;
            AppContext.newLandBtController = null;
            AppContext.newLandAdController = null;
            AppContext.bbposController = null;
            AppContext.bbposBtController = null;

        } else if (deviceType == DeviceType.C821) {
            if (AppContext.centermController == null) {
                AppContext.centermController = com.centerm.c.a_2
                        .a(AppContext.instance);
            }
            toggleLoading(false, (Activity) activity);
            AppContext.loadingWidget = null;
            toggleProgress(false, (Activity) activity);
            AppContext.landiController = null;
            AppContext.newLandBtController = null;
            AppContext.newLandAdController = null;
            AppContext.bbposController = null;
            AppContext.bbposBtController = null;

        } else if (deviceType == DeviceType.ME30) {
            if (AppContext.newLandBtController == null) {
                AppContext.newLandBtController = NewLandBTControllerImpl
                        .getInstance(AppContext.instance);
            }
            toggleLoading(false, (Activity) activity);
            AppContext.loadingWidget = null;
            AppContext.landiController = null;
            AppContext.centermController = null;
            AppContext.newLandAdController = null;
            AppContext.bbposController = null;
            AppContext.bbposBtController = null;

        } else if (deviceType == DeviceType.M1210) {
            if (AppContext.progressWidget == null) {
                // Unlike the controllers, this widget is built with the calling context rather
                // than the application instance.
                AppContext.progressWidget = new CheckDeviceHelper(activity);
            }

            toggleLoading(false, (Activity) activity);
            toggleProgress(true, (Activity) activity);

            AppContext.loadingWidget = null;
            AppContext.landiController = null;
            AppContext.centermController = null;
            AppContext.newLandBtController = null;
            AppContext.newLandAdController = null;
            AppContext.bbposBtController = null;
        } else if (deviceType == DeviceType.M188) {
            // Also created from the caller's context rather than the application instance.
            if (AppContext.bbposBtController == null) {
                AppContext.bbposBtController = BbposBluetoothController
                        .getInstance(activity);
            }
            toggleLoading(false, (Activity) activity);
            toggleProgress(true, (Activity) activity);
            AppContext.loadingWidget = null;
            AppContext.landiController = null;
            AppContext.centermController = null;
            AppContext.newLandBtController = null;
            AppContext.newLandAdController = null;
            AppContext.bbposController = null;
        }

        // Switching to a different type sets firstRunFlag and persists the new type. Calling again
        // with the same type changes neither.
        if (currentDevice != deviceType) {
            firstRunFlag = true;
            setCurrentDevice(activity, deviceType);
        }
    }

    /**
     * Does nothing when no loading widget exists. That is the case after switching to any handled
     * type other than ME11, since those branches set the field to null.
     */
    public static void toggleLoading(boolean on, Activity activity) {
        if (AppContext.loadingWidget != null) {
            if (on) {
                AppContext.loadingWidget.show(activity);
            } else {
                AppContext.loadingWidget.hide();
            }
        }
    }

    /**
     * A no-op while no progress widget exists. Only the M1210 branch of switchDevice creates one.
     */
    public static void toggleProgress(boolean on, Activity activity) {
        if (AppContext.progressWidget != null) {
            if (on) {
                AppContext.progressWidget.start2(activity);
            } else {
                AppContext.progressWidget.stop();
            }
        }
    }

    /**
     * Follows the pattern shared by the setters here. It updates the static field first, then
     * writes the same key through a fresh editor and calls commit, which writes to disk
     * synchronously. The boolean result is ignored, so if the commit fails, the field and the file
     * disagree until the next start.
     */
    public static void setUserName(Context context, String name) {
        userName = name;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putString("usn", name);
        editor.commit();
    }

    public static String getUserName() {
        return userName;
    }

    public static void setLastLoginDate(Context context, String date) {
        lastLoginDate = date;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putString("ld", date);
        editor.commit();
    }

    public static String getLastLoginDate() {
        return lastLoginDate;
    }

    public static String getXunNumber() {
        return xunNumber;
    }

    public static String getXupNumber() {
        return xupNumber;
    }

    public static void setXunNumber(Context context, String xun) {
        xunNumber = xun;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putString("xun", xun);
        editor.commit();
    }

    public static void setXupNumber(Context context, String xup) {
        xupNumber = xup;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putString("xup", xup);
        editor.commit();
    }

    /**
     * Removes only the stored keys. The in-memory xunNumber and xupNumber keep their values until
     * onCreate next runs, when the missing keys read as empty strings.
     */
    public static void clearXunAndXup(Context context) {
        removeString(context, "xun");
        removeString(context, "xup");
    }

    /**
     * Checks only that both keys exist, not what they contain, so a stored empty string still
     * counts. After clearXunAndXup this returns false.
     */
    public static boolean hasXunAndXup(Context context) {
        return getPreferences(context).contains("xun") && getPreferences(context).contains("xup");
    }

    public static void setMasterKeySet(Context context, boolean flag) {
        masterKeySetFlag = flag;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putBoolean("ismk", flag);
        editor.commit();
    }

    public static boolean isMasterKeySet() {
        return masterKeySetFlag;
    }

    public static int getRetrySuccessCount() {
        return retrySuccessCount;
    }

    public static int getRetryFailCount() {
        return retryFailCount;
    }

    public static int getSendSuccessCount() {
        return sendSuccessCount;
    }

    public static int getSendFailCount() {
        return sendFailCount;
    }

    /**
     * Null before onCreate runs. Afterwards it holds the stored value, or 0 if none was stored.
     */
    public static Long getMsgSendTime() {
        return msgSendTime;
    }

    public static String getBbposUid() {
        return bbposUid;
    }

    /**
     * Autoboxes the primitive field, so the result is never null.
     */
    public static Long getTransactionTime() {
        return transactionTime;
    }

    public static String getTerminalEjCode() {
        return terminalEjCode;
    }

    public static String getTxShowFlagText() {
        return txShowFlagText;
    }

    /**
     * Reads the asset line by line into a new list, one entry per line with the line terminators
     * stripped. On an IOException the stack trace is printed and the lines read so far are
     * returned.
     */
    private List<String> loadSupportedDevices() {
        List<String> devices = new ArrayList<String>();

        // Try-with-resources closes the reader and then the stream, also when reading fails.
        try (InputStream inputStream = getAssets().open("me11_support");
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inputStream))) {

            String line;
            while ((line = reader.readLine()) != null) {
                devices.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return devices;
    }

    /**
     * Follows the same reading rules as loadSupportedDevices, applied to the me11_support_low
     * asset.
     */
    private List<String> loadLowEndDevices() {
        List<String> devices = new ArrayList<String>();

        try (InputStream inputStream = getAssets().open("me11_support_low");
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inputStream))) {

            String line;
            while ((line = reader.readLine()) != null) {
                devices.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return devices;
    }

    /**
     * Returns the pairing stored for one device and connection type. It returns null when no id is
     * stored or the stored id is empty, which is also the state that saveDeviceInfo leaves after
     * clearing. The keys must be built exactly as saveDeviceInfo builds them, or saved pairings
     * can no longer be found.
     */
    public static DeviceInfo2 getDeviceInfo(Context activity,
                                            DeviceType deviceType, ConnectType connectType) {
        SharedPreferences preferences = getPreferences(activity);

        DeviceInfo2 deviceInfo = new DeviceInfo2(deviceType, connectType);

        // the two codes are added as numbers before the suffix is appended
        String deviceIdKey = deviceType.getCode() + connectType.getCode() + "id";
        String deviceNameKey = deviceType.getCode() + connectType.getCode()
                + "name";
        String deviceId = preferences.getString(deviceIdKey, "");

        if (TextUtils.isEmpty(deviceId)) {
            deviceInfo = null;
        } else {
            // Only the id and name come from preferences. The name defaults to an empty string
            // when its key is missing.
            deviceInfo.deviceType = deviceType;
            deviceInfo.connectType = connectType;
            deviceInfo.deviceId = deviceId;
            deviceInfo.deviceName = preferences.getString(deviceNameKey, "");
        }

        return deviceInfo;
    }

    /**
     * Keeps the model in memory and stores its JSON text separately. The JSON is not parsed here,
     * so the two can differ if a caller passes values that do not match.
     */
    public static void setUserSession(Context context, ToolListModel user, String json) {
        userSession = user;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putString("tfj", json);
        editor.commit();
    }

    /**
     * While no session is set, each call returns a new empty model, so changes made to one
     * returned model are not seen by later calls.
     */
    public static ToolListModel getUserSession() {
        return userSession == null ? new ToolListModel() : userSession;
    }

    /**
     * Writes any key into the same file that the typed setters use. Passing one of their keys
     * changes what onCreate loads next time, but does not update the matching static field now.
     */
    public static void saveString(Context activity, String key, String value) {
        SharedPreferences.Editor editor = getPreferencesEditor(activity);
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns an empty string for a missing key.
     */
    public static String getConfigString(Context activity, String key) {
        SharedPreferences preferences = getPreferences(activity);
        return preferences.getString(key, "");
    }

    /**
     * Returns the commit result, so false means the removal was not written to disk.
     */
    public static boolean removeString(Context activity, String key) {
        return getPreferencesEditor(activity).remove(key).commit();
    }

    /**
     * Clears the stored id and name for six fixed device and connection pairs by writing empty
     * strings, then sets the current device to NULL. Afterwards getDeviceInfo returns null for
     * each of those pairs.
     */
    public static void registerAllDevices(Activity activity) {
        saveDeviceInfo(true, new DeviceInfo2(DeviceType.C821, ConnectType.BLUETOOTH), activity);
        saveDeviceInfo(true, new DeviceInfo2(DeviceType.ME11, ConnectType.AUDIOJACK), activity);
        saveDeviceInfo(true, new DeviceInfo2(DeviceType.M35, ConnectType.BLUETOOTH), activity);
        saveDeviceInfo(true, new DeviceInfo2(DeviceType.ME30, ConnectType.BLUETOOTH), activity);
        saveDeviceInfo(true, new DeviceInfo2(DeviceType.M1210, ConnectType.AUDIOJACK), activity);
        saveDeviceInfo(true, new DeviceInfo2(DeviceType.M188, ConnectType.BLUETOOTH), activity);
        setCurrentDevice(activity, DeviceType.NULL);
    }

    /**
     * Each call below commits on its own. If a commit fails partway, some values are cleared in
     * the file and others are not, although every in-memory field is still reset. The last step
     * clears the current device's pairing only under its Bluetooth key, so a pairing saved with
     * another connection type stays.
     */
    public static void clearLoginData(Context context) {
        setLoginToken(context, "");
        setCustomerNo(context, "");
        setLoginKey(context, "");
        setOperatorCode(context, "");
        setLoggedIn(context, false);
        setMacKey(context, "");
        setMerchantName(context, "");
        setDbFlag(context, false);
        setMccCode(context, "");
        setTxShowFlagText(context, "");
        saveDeviceInfo(true, new DeviceInfo2(currentDevice, ConnectType.BLUETOOTH), context);
    }

    public static void setLoggedIn(Context context, boolean loggedIn) {
        loggedInFlag = loggedIn;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putBoolean("ls", loggedIn);
        editor.commit();
    }

    public static boolean isLoggedIn() {
        return loggedInFlag;
    }

    public static void setCustomerNo(Context context, String value) {
        customerNo = value;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putString("cn", value);
        editor.commit();
    }

    public static void setLoginToken(Context context, String token) {
        loginToken = token;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putString("ltlk", token);
        editor.commit();
    }

    public static String getLoginToken() {
        return loginToken;
    }

    public static String getCustomerNo() {
        return customerNo;
    }

    public static void setMerchantName(Context context, String value) {
        merchantNameCache = value;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putString("mn", value);
        editor.commit();
    }

    public static String getMerchantName() {
        return merchantNameCache;
    }

    /**
     * The Long is unboxed for putLong, so passing null sets the field to null and then throws a
     * NullPointerException before anything is written.
     */
    public static void setMsgSendTime(Context activity, Long time) {
        msgSendTime = time;
        SharedPreferences.Editor editor = getPreferencesEditor(activity);
        editor.putLong("msst", time);
        editor.commit();
    }

    public static void setFirstStart(Context activity, boolean status) {
        firstStartFlag = status;
        SharedPreferences.Editor editor = getPreferencesEditor(activity);
        editor.putBoolean("ifs", status);
        editor.commit();
    }

    public static boolean isFirstStart() {
        return firstStartFlag;
    }

    public static void setDeviceUid(Context activity, String image) {
        deviceUid = image;
        SharedPreferences.Editor editor = getPreferencesEditor(activity);
        editor.putString("dui", image);
        editor.commit();
    }

    public static String getDeviceUid() {
        return deviceUid;
    }

    public static String getJriCode() {
        return jriCode;
    }

    public static void setDisplayWidth(Context activity, int width) {
        displayWidth = width;
        SharedPreferences.Editor editor = getPreferencesEditor(activity);
        editor.putInt("dw", width);
        editor.commit();
    }

    public static int getDisplayWidth() {
        return displayWidth;
    }

    public static void setDisplayHeight(Context activity, int height) {
        displayHeight = height;
        SharedPreferences.Editor editor = getPreferencesEditor(activity);
        editor.putInt("dh", height);
        editor.commit();
    }

    public static int getDisplayHeight() {
        return displayHeight;
    }

    public static void setOperatorCode(Context activity, String code) {
        operatorCode = code;
        SharedPreferences.Editor editor = getPreferencesEditor(activity);
        editor.putString("oc", code);
        editor.commit();
    }

    public static String getOperatorCode() {
        return operatorCode;
    }

    public static void setLoginKey(Context context, String key) {
        loginKey = key;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putString("lk", key);
        editor.commit();
    }

    public static String getLoginKey() {
        return loginKey;
    }

    public static void setMacKey(Context context, String key) {
        macKey = key;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putString("mk", key);
        editor.commit();
    }

    public static String getMacKey() {
        return macKey;
    }

    public static void setSerialNumber(Context context, String number) {
        serialNumber = number;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putString("sn", number);
        editor.commit();
    }

    public static String getSerialNumber() {
        return serialNumber;
    }

    public static void setIisFlag(Context context, boolean flag) {
        iisFlag = flag;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putBoolean("iis", flag);
        editor.commit();
    }

    public static boolean isIisActive() {
        // True only when the flag is set and both the terminal number and the store code are
        // non-empty. TextUtils.isEmpty treats null as empty. For example, a set flag with
        // storeCode "" still gives false.
        return (!TextUtils.isEmpty(terminalNumber)) && (!TextUtils.isEmpty(storeCode)) && iisFlag;
    }

    public static void setIuasFlag(Context context, boolean flag) {
        iuasFlag = flag;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putBoolean("iuas", flag);
        editor.commit();
    }

    /**
     * Uses the same conditions as isIisActive, with the iuas flag in place of the iis flag.
     */
    public static boolean isIuasActive() {
        return (!TextUtils.isEmpty(terminalNumber)) && (!TextUtils.isEmpty(storeCode)) && iuasFlag;
    }

    public static void setDicFlag(Context context, boolean flag) {
        dicFlag = flag;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putBoolean("dic", flag);
        editor.commit();
    }

    public static void setTerminalNumber(Context context, String code) {
        terminalNumber = code;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putString("tc", code);
        editor.commit();
    }

    public static String getTerminalNumber() {
        return terminalNumber;
    }

    public static void setStoreCode(Context context, String code) {
        storeCode = code;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putString("sc", code);
        editor.commit();
    }

    public static String getStoreCode() {
        return storeCode;
    }

    public static String getLastTransactionTime() {
        return lastTransactionTime;
    }

    public static void setDbFlag(Context context, boolean flag) {
        dbFlag = flag;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putBoolean("db", flag);
        editor.commit();
    }

    public static boolean isDbEnabled() {
        return dbFlag;
    }

    public static void setMccCode(Context context, String code) {
        mccCode = code;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putString("mcc", code);
        editor.commit();
    }

    public static String getMccCode() {
        return mccCode;
    }

    public static void setDeviceTypes(Context context, String time) {
        deviceTypes = time;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putString("udt", time);
        editor.commit();
    }

    public static String getDeviceTypes() {
        return deviceTypes;
    }

    public static void setAutoSign(Context context, boolean flag) {
        autoSignFlag = flag;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putBoolean("sard", flag);
        editor.commit();
    }

    public static boolean isAutoSign() {
        return autoSignFlag;
    }

    public static void setPiuFlag(Context context, boolean flag) {
        piuFlag = flag;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putBoolean("piu", flag);
        editor.commit();
    }

    public static boolean isPiuEnabled() {
        return piuFlag;
    }

    public static void setXirFlag(Context context, boolean flag) {
        xirFlag = flag;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putBoolean("xir", flag);
        editor.commit();
    }

    public static boolean isXirEnabled() {
        return xirFlag;
    }

    /**
     * Increments the counter in memory, then writes it. Int arithmetic wraps to a negative value
     * past Integer.MAX_VALUE.
     */
    public static void incrementRetrySuccessCount(Context context) {
        retrySuccessCount++;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putInt("mrsc", retrySuccessCount);
        editor.commit();
    }

    public static void incrementRetryFailCount(Context context) {
        retryFailCount++;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putInt("mrfc", retryFailCount);
        editor.commit();
    }

    public static void incrementSendSuccessCount(Context context) {
        sendSuccessCount++;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putInt("mssc", sendSuccessCount);
        editor.commit();
    }

    public static void incrementSendFailCount(Context context) {
        sendFailCount++;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putInt("msfc", sendFailCount);
        editor.commit();
    }

    /**
     * All four zeros go into one editor and one commit, so they are written together, unlike the
     * separate commits in clearLoginData.
     */
    public static void resetCounters(Context context) {
        sendFailCount = 0;
        sendSuccessCount = 0;
        retryFailCount = 0;
        retrySuccessCount = 0;

        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putInt("msfc", 0);
        editor.putInt("mssc", 0);
        editor.putInt("mrfc", 0);
        editor.putInt("mrsc", 0);
        editor.commit();
    }

    /**
     * Stores an empty string instead of removing the key, so getLastTransactionTime returns an
     * empty string afterwards.
     */
    public static void clearLastTransactionTime(Context context) {
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        lastTransactionTime = "";
        editor.putString("llt", lastTransactionTime);
        editor.commit();
    }

    public static void updateLastTransactionTime(Context context) {
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        // Locale.US keeps the digits ASCII whatever the device language. HH uses the 24-hour
        // clock, so a quarter past nine in the evening gives 21:15:00 in the time part. The result
        // is always 19 characters long.
        lastTransactionTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        editor.putString("llt", lastTransactionTime);
        editor.commit();
    }

    public static DeviceType getCurrentDevice() {
        return currentDevice;
    }

    /**
     * Stores the integer code, which onCreate turns back into a type through fromCode. Unlike
     * switchDevice, it changes neither the controllers nor firstRunFlag.
     */
    public static void setCurrentDevice(Context activity, DeviceType deviceType) {
        currentDevice = deviceType;
        SharedPreferences.Editor editor = getPreferencesEditor(activity);
        editor.putInt("cdt", deviceType.getCode());
        editor.commit();
    }

    /**
     * Clears only the M188 Bluetooth pairing; other pairings are kept.
     */
    public static void clearM188DeviceInfo(Context activity) {
        AppContext.saveDeviceInfo(true, new DeviceInfo2(DeviceType.M188,
                ConnectType.BLUETOOTH), activity);
    }

    /**
     * When flag is true, the pair's id and name are overwritten with empty strings, which
     * getDeviceInfo then reports as null. When flag is false, the given id and name are stored.
     * Returns the commit result.
     */
    public static boolean saveDeviceInfo(boolean flag, DeviceInfo2 deviceInfo, Context context) {
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        // The check runs after the editor is created, but nothing has been put yet, so a throw
        // here writes nothing.
        if (deviceInfo == null) {
            throw new RuntimeException("devizeInfo can not be null");
        }

        String deviceIdKey = deviceInfo.deviceType.getCode()
                + deviceInfo.connectType.getCode() + "id";
        String deviceNameKey = deviceInfo.deviceType.getCode()
                + deviceInfo.connectType.getCode() + "name";

        if (flag) {
            editor.putString(deviceIdKey, "");
            editor.putString(deviceNameKey, "");
        } else {
            // Android's editor treats a null string passed to putString as removing that key, so a
            // null id also makes getDeviceInfo return null.
            editor.putString(deviceIdKey, deviceInfo.deviceId);
            editor.putString(deviceNameKey, deviceInfo.deviceName);
        }

        return editor.commit();
    }

    /**
     * Each accessor reopens the file by name in private mode. Android returns the same cached
     * preferences object for a given name within a process, so reopening costs little.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("config-info",
                Context.MODE_PRIVATE);
    }

    /**
     * Each call returns a new editor, and values put through an editor are written only by that
     * same editor's commit.
     */
    private static SharedPreferences.Editor getPreferencesEditor(Context context) {
        return getPreferences(context).edit();
    }

    public static void setTxShowFlagText(Context context, String text) {
        txShowFlagText = text;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putString("txshow", text);
        editor.commit();
    }

    public static void setBbposUid(Context context, String text) {
        bbposUid = text;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putString("bbuid", text);
        editor.commit();
    }

    public static void setTerminalEjCode(Context context, String text) {
        terminalEjCode = text;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putString("tej", text);
        editor.commit();
    }

    public static void setTransactionTime(Context context, long time) {
        transactionTime = time;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putLong("tmt", time);
        editor.commit();
    }

    /**
     * Follows the same unboxing rule as setMsgSendTime: null sets the field and then throws before
     * anything is written.
     */
    public static void setAuthTime(Context context, Long time) {
        authTime = time;
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putLong("aut", time);
        editor.commit();
    }

    public static Long getAuthTime() {
        return authTime;
    }

    /**
     * 要撤销的订单，由 OrderScreen 交给 RepealCheck 与撤销交易：原交易金额、批次号、流水号、订单号（参考号）。
     */
    public static volatile String cityName;
    public static volatile String registerKey;
    public static volatile String loginTokenKey;
    public static volatile String merchantName;
}
