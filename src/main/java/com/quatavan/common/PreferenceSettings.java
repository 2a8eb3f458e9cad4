/*
 * Gathers the string constants the app uses as SharedPreferences file names and as keys inside
 * those files, plus two download folder paths under external storage. The *_SP_NAME values name
 * the files, and the other constants are grouped by area, such as offline data, screen saver,
 * door, face, NFC, elevator, volume, MQTT and temperature. Nothing here reads or writes
 * preferences, so each caller must pair a key with the right file name. Stored entries are found
 * only by their exact key text, so changing any value leaves data saved under the old text unread.
 */
package com.quatavan.common;

import android.os.Environment;

public class PreferenceSettings {

	// SharedPreferences 文件名称
	public static final String QUATAVAN_OFFLINE_DATA_SP_NAME = "offline_data";
	/**
	 * The file names in this group are all distinct, which is what keeps matching key texts from
	 * different groups, such as "port" and "state", apart.
	 */
	public static final String QUATAVAN_APP_INFO_SP_NAME = "app_info";
	public static final String QUATAVAN_API_SP_NAME = "quatavan_conf";
	public static final String QUATAVAN_SCREEN_SP_NAME = "screen_saver";
	public static final String QUATAVAN_FACE_SP_NAME = "face_config";
	public static final String QUATAVAN_VOLUME_SP_NAME = "volume_config";
	public static final String QUATAVAN_YUNZX_SP_NAME = "yunzx_config";
	public static final String QUATAVAN_MQTT_SP_NAME = "mqtt_config";
	public static final String QUATAVAN_DOOR_SP_NAME = "door_config";
	public static final String QUATAVAN_SWITCH_SP_NAME = "switch_config";
	public static final String QUATAVAN_TEMPERATURE_SP_NAME = "temperature_config";
	public static final String QUATAVAN_ELEVATOR_SP_NAME = "elevator_config";
	public static final String QUATAVAN_AUDIO_SP_NAME = "audio_config";
	public static final String QUATAVAN_ADMIN_CARD_SP_NAME = "admin_card";
	public static final String QUATAVAN_SAVE_UPLOAD_SP_NAME = "save_upload_config";
	public static final String QUATAVAN_WATCH_DOG_SP_NAME = "watch_dog_config";
	/**
	 * JLB apk download paths
	 */
	public static String DOWN_LOAD_PATH = Environment.getExternalStorageDirectory() + "/Download/jlb/apk/";

	/**
	 * Like DOWN_LOAD_PATH, this is neither final nor fixed text: it is built once, when the class
	 * initializes, from the external storage directory. Its trailing slash lets callers append a
	 * file name directly. Because it is public and mutable, an assignment anywhere changes the
	 * path for every later reader.
	 */
	public static String DOWN_LOAD_GUARD_PATH = Environment.getExternalStorageDirectory() + "/Download/jlb/guard/apk/";

	/**
	 * JLB app update check time
	 */
	public static final String QUATAVAN_APP_INFO_UPDATE_CHECK_TIME = "updateCheckTime";

	/**
	 * JLB Offline data check date
	 */

	public static final String QUATAVAN_OFFLINE_OWNER_LASTED_DOWNLOADTIME_V4 = "owner_lasted_download_time_v4";
	/**
	 * The key text here is the upper-case constant name itself, not a lower-case phrase like its
	 * neighbours; it has to stay exactly this to find values saved before.
	 */
	public static final String QUATAVAN_OFFLINE_RESIDENT_LASTED_DOWNLOADTIME_V4 = "QUATAVAN_OFFLINE_RESIDENT_LASTED_DOWNLOADTIME_V4";
	public static final String QUATAVAN_OFFLINE_TENANT_MEMBER_LASTED_DOWNLOADTIME_V4 = "tenant_member_lasted_download_time_v4";
	public static final String QUATAVAN_OFFLINE_PROPERTY_LASTED_DOWNLOADTIME = "property_member_lasted_download_time";
	public static final String QUATAVAN_OFFLINE_FAMILY_MEMBER_LASTED_DOWNLOADTIME_V4 = "family_member_lasted_download_time_v4";
	public static final String QUATAVAN_OFFLINE_HOUSE_LASTED_DOWNLOADTIME_V4 = "house_lasted_download_time_v4";
	public static final String QUATAVAN_OFFLINE_FACE_CHECKTIME_V4 = "face_check_time_v4";

	/**
	 * Download-time keys and check-time keys are separate entries, for example
	 * key_lasted_download_time_v4 and key_check_time_v4. The _v4 suffix is part of the stored
	 * text, so a key without it is a different entry.
	 */
	public static final String QUATAVAN_OFFLINE_KEY_LASTED_DOWNLOADTIME_V4 = "key_lasted_download_time_v4";
	public static final String QUATAVAN_OFFLINE_KEY_CHECKTIME_V4 = "key_check_time_v4";
	public static final String QUATAVAN_OFFLINE_KEY_BITS = "key_bits";
	public static final String QUATAVAN_OFFLINE_KEY_HEXBITS = "key_hexbits";
	/**
	 * JLB ID config
	 */

	public static final String QUATAVAN_VERSION_CODE = "version_code";
	public static final String QUATAVAN_DEVICE_ID = "device_id";
	public static final String QUATAVAN_AUTH_ID = "auth_id";
	public static final String QUATAVAN_API_URL = "api_url";
	/**
	 * This is an int value, not a key name. It sits beside the key
	 * QUATAVAN_FACE_INITIALIZED_VERSION_CODE, and the V741 pair below has the same value-plus-key
	 * layout.
	 */
	public static final int QUATAVAN_FACE_INITIALIZED_VERSION_CODE_VALUE = 20190217;
	public static final String QUATAVAN_FACE_INITIALIZED_VERSION_CODE = "initialized_version_code";
	public static final int QUATAVAN_FACE_SOURCE_INITIALIZED_V741_VERSION_CODE_VALUE = 20220322;
	public static final String QUATAVAN_FACE_SOURCE_INITIALIZED_V741_VERSION_CODE = "initialized_source_v741_version_code";
	public static final String QUATAVAN_API_URL_TEMPLATE = "api_url_template";
	public static final String QUATAVAN_API_KEY = "auth_key";
	public static final String QUATAVAN_ADS_API_HOST = "ads_api_host";
	public static final String QUATAVAN_ADS_API_URL = "ads_api_url";
	public static final String QUATAVAN_CONTROL_API_URL = "control_api_url";
	/**
	 * The key text admin_card_ids is different from admin_card, the file name held in
	 * QUATAVAN_ADMIN_CARD_SP_NAME; one names an entry, the other a whole preferences file.
	 */
	public static final String QUATAVAN_ADMIN_CARD_IDS = "admin_card_ids";
	public static final String QUATAVAN_OPEN_VIDEO = "open_video";
	public static final String QUATAVAN_COMMUNITY_CODE = "community_code";
	public static final String QUATAVAN_COMMUNITY_NAME = "community_name";
	public static final String QUATAVAN_COMMUNITY_IDENTITY_START_TIME = "community_identity_start_time";
	public static final String QUATAVAN_COMMUNITY_STATE = "community_state";
	public static final String QUATAVAN_COMMUNITY_IDENTITY_STATE = "community_identity_state";
	public static final String QUATAVAN_ENTRANCE_ID = "entrance_id";
	public static final String QUATAVAN_ENTRANCE_NAME = "entrance_name";
	public static final String QUATAVAN_ENTRANCE_LOCATION = "entrance_location";
	public static final String QUATAVAN_ENTRANCE_LOCATION_NAME = "entrance_location_name";
	public static final String QUATAVAN_REBOOT = "reboot";
    public static final String QUATAVAN_REBOOT_STATE = "reboot_state";

	/**
	 * Back to ground
	 */
	public static final String QUATAVAN_DEVICE_BACKTOGROUND = "admin_back_to_ground";

	/**
	 * Screen saver config
	 */

	public static final String QUATAVAN_SCREEN_INTERVAL = "screen_saver_interval";
	public static final String QUATAVAN_SCREEN_MEDIA_VLAUES = "screen_saver_media_values";
	public static final String QUATAVAN_SCREEN_MEDIA_MD5 = "screen_saver_media_md5";
	public static final String QUATAVAN_SCREEN_MEDIA_CYCLE_TIMES = "screen_saver_media_cycle_times";
	public static final String QUATAVAN_SCREEN_DEFAULT_AD_JSON_VLAUES = "screen_saver_default_ad_json_values";
	public static final String QUATAVAN_SCREEN_MEDIA_JSON_VLAUES = "screen_saver_media_json_values";
	public static final String QUATAVAN_SCREEN_MEDIA_ALL = "screen_saver_media_all";
	/**
	 * Device audio config
	 */
	public static final String QUATAVAN_AUDIO_OPEN = "audio_open";
	public static final String QUATAVAN_AUDIO_LIST = "audio_list";
	public static final String QUATAVAN_AUDIO_SETTING_TIME = "audio_setting_time";
	public static final String QUATAVAN_AUDIO_OPEN_REWARD = "audio_open_reward";
	public static final String QUATAVAN_AUDIO_REWARD_SETTING_TIME = "audio_reward_setting_time";
	public static final String QUATAVAN_AUDIO_AD_LIST = "audio_ad_list";
	/**
	 * Door config
	 */
	public static final String QUATAVAN_DOOR_PORT = "port";
	public static final String QUATAVAN_DOOR_PORT_PATH = "portPath";
	/**
	 * The texts "port" and "state" are reused unchanged by the face and temperature groups, and
	 * "state" also by MQTT. Door entries therefore stay distinct only while stored in the file
	 * named by QUATAVAN_DOOR_SP_NAME.
	 */
	public static final String QUATAVAN_DOOR_STATE = "state";
	public static final String QUATAVAN_DOOR_TIMEOUT = "timeout";

	/**
	 * face attributes
	 */
	public static final String QUATAVAN_FACE_PORT = "port";
	public static final String QUATAVAN_FACE_VERSION = "version";
	/**
	 * This is the same "state" text as the door, MQTT and temperature groups, so face entries must
	 * go to QUATAVAN_FACE_SP_NAME or they overwrite those.
	 */
	public static final String QUATAVAN_FACE_STATE = "state";
	public static final String QUATAVAN_FACE_THRESHOLD = "threshold";
	public static final String QUATAVAN_FACE_SPOOFING_STATE = "spoofingState";
	public static final String QUATAVAN_FACE_SIMPLE_SPOOFING_STATE = "simpleSpoofingState";
	public static final String QUATAVAN_FACE_SPOOFING_LEVEL = "spoofingLevel";
	/**
	 * 是否开启身体检测
	 */
	public static final String QUATAVAN_FACE_BODY_DETECT_STATE = "bodyDetectState";
	public static final String QUATAVAN_FACE_ANDROID_FACE_DETECT_STATE = "androidFaceDetectState";
	/**
	 * 是否开启口罩检测
	 */
	public static final String QUATAVAN_FACE_MASK_STATE = "mask_state";

	/**
	 * nfc config
	 */
	public static final String QUATAVAN_NFC_PORT = "nfc_port";
	public static final String QUATAVAN_NFC_BAUDRATE = "nfc_baudrate";
	/**
	 * Unlike the keys around it, this is a 12-character hex string rather than a name for a stored
	 * entry.
	 */
	public static final String NFC_PASSWORD = "FFFFFFFFFFFF";

	/**
	 * Electricity relay parameter settings
	 */
	public static final String QUATAVAN_SWITCH_PORT = "switch_port";
	public static final String QUATAVAN_SWITCH_OPEN_DELAY = "open_delay";

	/**
	 * 门禁读卡器参数
	 */
	public static final String QUATAVAN_CARD_READER_PORT1 = "card_reader_port1";
	/**
	 * Readers occupy numbered slots 1 to 4, each with a port key and a type key. Nothing here
	 * builds these names from an index, so a fifth reader needs a new pair.
	 */
	public static final String QUATAVAN_CARD_READER_TYPE1 = "card_reader_type1";

	public static final String QUATAVAN_CARD_READER_PORT2 = "card_reader_port2";
	public static final String QUATAVAN_CARD_READER_TYPE2 = "card_reader_type2";

	public static final String QUATAVAN_CARD_READER_PORT3 = "card_reader_port3";
	public static final String QUATAVAN_CARD_READER_TYPE3 = "card_reader_type3";

	public static final String QUATAVAN_CARD_READER_PORT4 = "card_reader_port4";
	public static final String QUATAVAN_CARD_READER_TYPE4 = "card_reader_type4";

	/**
	 * Yunzx config
	 */
	public static final String QUATAVAN_YUNZX_TOKEN = "yunzx_token";
	public static final String QUATAVAN_YUNZX_ENABLED = "yunzx_enabled";
	/**
	 * Elevator config
	 */
	public static final String QUATAVAN_ELEVATOR_ENABLED = "elevator_enabled";
	public static final String QUATAVAN_ELEVATOR_PORT = "elevator_port";
	public static final String QUATAVAN_ELEVATOR_BAUDRATE = "elevator_baudrate";
	public static final String QUATAVAN_ELEVATOR_485_PORT = "elevator_485_port";

	/**
	 * Elevator default floor
	 */
	public static final String QUATAVAN_ELEVATOR_DEFALLT_FLOOR = "elevator_default_floor";

	/**
	 * volume config
	 */
	public static final String QUATAVAN_VOLUME_STATE = "volume_state_v2";
	/**
	 * The state key above carries a _v2 suffix in its text, so an entry stored under plain
	 * volume_state would not be read through it.
	 */
	public static final String QUATAVAN_VOLUME_SETTING_TIME = "volume_setting_time";
	/**
	 * The begin and end hours split the day into two periods, and the media and ad volumes each
	 * have one key per period.
	 */
	public static final String QUATAVAN_NIGHT_BEGINTIME_HOUR = "night_begintime_hour";
	public static final String QUATAVAN_NIGHT_ENDTIME_HOUR = "night_endtime_hour";
	public static final String QUATAVAN_DAY_MEDIA_VOLUME = "day_media_volume";
	public static final String QUATAVAN_NIGHT_MEDIA_VOLUME = "night_media_volume";
	public static final String QUATAVAN_DAY_AD_VOLUME = "day_ad_volume";
	public static final String QUATAVAN_NIGHT_AD_VOLUME = "night_ad_volume";
	/**
	 * save upload config
	 */
	public static final String QUATAVAN_SAVE_UPLOAD_ENABLED = "save_upload_enabled";

	/**
	 * watch dog config
	 */
	public static final String QUATAVAN_WATCH_DOG_ENABLED = "watch_dog_enabled";

	/**
	 * mqtt config
	 */
	public static final String QUATAVAN_MQTT_STATE = "state";

	/**
	 * MQTT keys use camelCase texts. QUATAVAN_MQTT_STATE above shares "state" with the door, face
	 * and temperature groups, so these entries belong in QUATAVAN_MQTT_SP_NAME.
	 */
	public static final String QUATAVAN_MQTT_APPID = "appId";

	public static final String QUATAVAN_MQTT_CLOUD_ID = "cloudDeviceId";

	public static final String QUATAVAN_MQTT_PASSWORD_TOKEN = "passwordToken";

	/**
	 * Temperature config
	 */
	public static final String QUATAVAN_TEMPERATURE_PORT = "port";
    public static final String QUATAVAN_TEMPERATURE_STATE = "state";
    /**
     * The lower and upper temperature bounds are stored under two separate keys. The "port" and
     * "state" texts above repeat the door and face texts once more.
     */
    public static final String QUATAVAN_TEMPERATURE_THRESHOLD_MIN = "threshold_min";
    public static final String QUATAVAN_TEMPERATURE_THRESHOLD_MAX = "threshold_max";
    public static final String QUATAVAN_TEMPERATURE_VISITOR_MODE_STATE = "visitor_mode_state";
	public static final String QUATAVAN_TEMPERATURE_VISITOR_JKM_STATE = "visitor_jkm_state";

	/**
	 * 设备状态变量
	 */
	public static final String OFFLINE = "offline";

}
