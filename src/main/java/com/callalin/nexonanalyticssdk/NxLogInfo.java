/*
 * Keeps one process-wide set of logging state: the key names used in log maps, device and app
 * details, user and game-client identity, the header sequence counter and the current session key.
 * initialize must run before headers are built, since it creates the sequence counter, resolves
 * the device mid, and loads the IP and machine id. loadSystemInfo fills the OS, app and locale
 * fields in a separate call. The static sets record which once-only log types and funnel names
 * were already seen in this process.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 로그 정보를 관리하는 싱글톤 클래스
 *
 */

enum NxLogInfo {
    /**
     * The only enum constant, giving one shared instance.
     */
    INSTANCE;

    //기본 사용자 정보
    public static final String KEY_SEQUENCE_NO = "sequenceno";
    public static final String KEY_SESSION_ID = "sessionid";
    public static final String KEY_SERVICE_ID = "serviceid";
    public static final String KEY_NPSN = "npsn";
    public static final String KEY_ACCOUNTNO = "accountno";
    public static final String KEY_CREATE_DATE = "createdate";
    public static final String KEY_TIME_SYNC = "timesync";
    public static final String KEY_MID = "mid";
    public static final String KEY_CLIENT_IP_ADDRESS = "ipaddress";
    public static final String KEY_CURRENT_STEP = "currentstep";
    public static final String KEY_UUID2 = "uuid2";

    //시스템 사용자 정보
    public static final String KEY_APP_VERSION = "app_version";
    public static final String KEY_APP_VERSION_CODE = "app_version_code";
    public static final String KEY_APP_LOCALE = "app_locale";
    public static final String KEY_COUNTRY_NAME = "country_name";
    public static final String KEY_OS_PLATFORM = "os_flatform";
    public static final String KEY_OS_NAME = "os_name";
    public static final String KEY_DEVICE_NAME = "device_name";

    public static final String KEY_SYSTEM_TYPE = "NXLog_SystemSnapshotM";

    public static final String KEY_MOBILE_FUNNEL = "Mobile_Funnel";

    public static final String KEY_LOG_TYPE = "type";
    public static final String KEY_GAMECLIENT_INFO = "gameclientInfo";
    public static final String KEY_INITIALIZE_TYPE = "initialize";
    public static final String KEY_COMMENT = "comment";

    public static final String KEY_STABILITY_TYPE = "stability";
    public static final String KEY_CREATE_UP_TIME = "createUpTime";
    public static final String KEY_ERROR_CODE = "errorCode";

    public static final String KEY_FUNNEL_INFO = "funnelInfo";
    public static final String KEY_FUNNEL_STAGE_NAME = "funnelStageName";
    public static final String KEY_STAGE_CODE = "stage";
    public static final String KEY_PREV_STAGE_CODE = "prevStage";

    public static final String VALUE_DEFAULT_CREATE_DATE = "YYYY-MM-DDTHH:MM:SS.SSSZ";
    public static final String VALUE_DEFAULT_TIME_SYNC = "XXXXX";
    public static final String VALUE_NEXON_ANALYTICS_SDK_VERSION = "2.0.0.0";
    public static final String VALUE_DEFAULT_TYPE = "log";
    public static final int VALUE_EXECUTION_STAGE = 4;

    public static final String ONLYONCE_PRE_TAG = "OncePerKeyLog_";

    public static final int VALUE_STAGE_INVALID_CODE = -9999;

    /**
     * Once Log 계열을 단일 생성 처리를 위한 컨테이너 및 핸들러 선언
     */
    private static Set<String> onceTypeContainer = new HashSet<>();

    /**
     * 시스템 로그 정보
     */
    private String osName;
    private String osPlatform;
    private String deviceName;

    private String versionName;
    private int versionCode;
    private String appLocale;

    private String countryName;

    //Mobile_Funnel Info
    private static Set<String> funnelNameContainer = new HashSet<String>();

    /**
     * Starting value until setPrevStage is called.
     */
    private int prevStage = -3;
    //sequence no setting
    private AtomicLong sequenceNo = null;

    //user info.
    private String uuid2;
    private String clientIPAddress;
    private Map<String, Object> userInfo;
    private Map<String, Object> gameClientInfo;
    private NxSharedPreference sharedPreference;

    //current log key for session id
    private long currentLogKey;
    private long initUpTime;

    /**
     * get instance of nx log information
     *
     * @return singleton instance of NxLogInfo
     */
    public static NxLogInfo getInstance() {
        return INSTANCE;
    }

    /** GameClient, UUID2, IPAddress  값 초기화 */
    public void initialize(Context context, Map<String, Object> gameClientInfo) {

        //mid for device.
        String mid = this.midForDevice(context, (String)gameClientInfo.get(KEY_MID));
        // The caller's map is updated in place and kept by reference, so later changes made by the
        // caller appear in every header.
        gameClientInfo.put(KEY_MID, mid);

        this.gameClientInfo = gameClientInfo;


        this.uuid2 = NxUtils.loadMachineId(context);

        this.clientIPAddress = NxUtils.loadLocalIpV4Address();

        // Reset to zero on every initialize, so the first header afterwards gets sequence number
        // 1.
        if (this.sequenceNo == null) {
            this.sequenceNo = new AtomicLong(0);
        }
        this.sequenceNo.set(0);
    }

    /**
     * Returns the stored device id when one exists. Otherwise it stores and returns the service's
     * mid, or a newly generated id when that mid is null. A stored value takes precedence over any
     * service mid.
     */
    public String midForDevice(Context context, String midfromService){
        String mid = midfromService;

        this.sharedPreference = new NxSharedPreference();

        // check UUID in shared preference
        String uuid = this.sharedPreference.getUuidInNxPreference(context);

        // if not exist, set UUID to shared preference.
        if (uuid.equals("isNotExist")) {
            if (mid != null) {
                NxLogcat.d("UUID is not exist In preference!");
                uuid = mid;
            } else {
                uuid = NxUtils.generateUUID();
            }
            this.sharedPreference.setDataInNxPreference(context, KEY_MID, uuid);
        }

        // if exist, set uuid to mid.
        mid = uuid;

        return mid;
    }

    /**
     * 단일로 추가되어야 하는 로그의 키가 등록이 되어있는지를 체크한다.
     *
     * @param type 로그 타입명
     * @return 등록 여부
     */
    public static boolean checkAndSetOnlyOnceType(String type) {
        // Set.add returns true only the first time a type is seen, so one call both checks and
        // records it.
        return onceTypeContainer.add(type);
    }

    /**
     * 단일로 추가되어야 하는 로그의 키가 등록이 되어있는지를 체크한다.
     *
     * @param funnelName 로그 타입
     * @return 등록 여부. return true / 이미 등록된 로그 : return false
     */
    public static boolean checkAndSetFunnelName(String funnelName) {
        return funnelNameContainer.add(funnelName);
    }

    /**
     * The OS and device fields are set before the package lookup. If the package is not found,
     * they stay filled while the version fields keep their old values, and the method returns
     * false.
     */
    public boolean loadSystemInfo(Context context) {
        try {
            osName = "Android " + Build.VERSION.RELEASE;
            osPlatform = "android";
            deviceName = Build.MODEL;

            NxLogcat.i("OS name :" + osName + ", OS Platform : " + osPlatform + ", Device Model : " + deviceName);

            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;

            NxLogcat.i("app_version :" + versionName + ", app_version_code:" + versionCode);

            Locale def = Locale.getDefault();
            appLocale = def.toString();
            // For example, a default locale of en_US gives appLocale "en_US" and countryName "US".
            countryName = def.getCountry();

            NxLogcat.i("app_locale:" + appLocale + ", country_name:" + countryName);

            return true;

        } catch (PackageManager.NameNotFoundException e) {
            NxLogcat.e(e.getMessage());
        }

        return false;
    }

    public String getOsName() {
        return osName;
    }

    public String getOsPlatform() {
        return osPlatform;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getAppLocale() {
        return appLocale;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setPrevStage(int prevStage) {
        this.prevStage = prevStage;
    }

    public int getPrevStage() {
        return this.prevStage;
    }

    public long getSequenceNo() {
        // Increments before returning, so the first call after initialize returns 1.
        return this.sequenceNo.incrementAndGet();
    }

    public String getUuid2() {
        return uuid2;
    }

    public String getClientIPAddress() {
        return clientIPAddress;
    }

    public Map<String, Object> getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(Map<String, Object> userInfo) {
        this.userInfo = userInfo;
    }

    public long getCurrentLogKey() {
        return currentLogKey;
    }

    public void setCurrentLogKey(long currentLogKey) {
        this.currentLogKey = currentLogKey;
    }

    public Map<String, Object> getGameClientInfo() {
        return gameClientInfo;
    }

    public void setInitUpTime(long initUpTime) {
        this.initUpTime = initUpTime;
    }

    public long getInitUpTime() {
        return this.initUpTime;
    }

    public void setIpAddress( String ipAddress ){
        // Replaces the address that initialize read from the device.
        clientIPAddress = ipAddress;
    }
}
