/*
 * Collects the fixed strings and integers that the app's screens, services and receivers must
 * agree on: intent action names, request and result codes for activity results, and the keys under
 * which extras are put into and read from intents and bundles. It holds no state and runs no
 * logic, and every member is a compile-time constant. A sender and a receiver match only because
 * both refer to the same constant, so the literal value, not the constant name, is what has to
 * stay stable. Numeric codes that one result callback has to tell apart need distinct values.
 */
package com.garvelin.util

object IntentConstants {
    //INTENT ACTIONS
    const val INTENT_ACTION_BLE_PROGRESS = "com.garvelin.library.PROGRESS"
    /**
     * An IntentFilter compares action strings exactly, case included. Renaming a literal here
     * therefore cuts off any sender or receiver that still uses the old text. The progress action
     * above uses a dotted package-style name while these use an underscore prefix. Both forms
     * work, because the platform treats an action as an opaque string.
     */
    const val INTENT_ACTION_FILE_UPLOAD = "garvelin_action_file_upload"
    const val INTENT_ACTION_SERVER_SYNC_V2_SESSION = "garvelin_action_server_sync_v2_session"
    const val INTENT_ACTION_RECALLED_DEVICE = "garvelin_action_recalled_device"
    /**
     * Start, started, complete and error are four separate action strings. A receiver that must
     * react to every stage of a sync has to list each one in its filter, since matching one of
     * them never matches the others.
     */
    const val INTENT_ACTION_START_SYNC = "garvelin_action_start_sync"
    const val INTENT_ACTION_SYNC_STARTED = "garvelin_action_sync_started"
    const val INTENT_ACTION_SYNC_COMPLETE = "garvelin_action_sync_complete"
    const val INTENT_ACTION_SYNC_ERROR = "garvelin_action_sync_error"
    const val INTENT_ACTION_SELECT_METER = "garvelin_action_select_meter"
    const val INTENT_ACTION_REFRESH_HISTORY = "garvelin_action_refresh_history"
    const val INTENT_ACTION_REFRESH_BACKGROUND_SERVICE = "garvelin_action_refresh_background_service"
    const val INTENT_ACTION_REFRESH_DEVICE_LIST = "garvelin_action_refresh_device_list"
    const val INTENT_ACTION_KILL_APP = "garvelin_action_kill_app"
    const val INTENT_ACTION_REMINDER = "garvelin_action_reminder"
    const val INTENT_ACTION_CANCEL_ALL_REMINDERS = "garvelin_action_cancel_all_reminders"
    const val INTENT_ACTION_SCAN_FINISHED = "garvelin_action_scan_finished"
    const val INTENT_ACTION_LILLY_FAILED_CONNECTION = "garvelin_action_lilly_failed_connection"
    /**
     * This string differs from the plain failed-connection action above it. A receiver filtered on
     * one of the two does not get broadcasts sent with the other. The same holds for the dose-gap
     * pair that follows.
     */
    const val INTENT_ACTION_LILLY_BROADCAST_RECEIVER_FAILED_CONNECTION = "garvelin_action_lilly_broadcast_receiver_failed_connection"
    const val INTENT_ACTION_LILLY_BROADCAST_RECEIVER_DOSE_GAPS = "garvelin_action_lilly_broadcast_receiver_dose_gaps"
    const val INTENT_ACTION_LILLY_DOSE_GAPS = "garvelin_action_lilly_dose_gaps"
    const val INTENT_ACTION_LILLY_SYNC_NO_SYNC_ALARM = "garvelin_action_lilly_no_sync_alarm"
    const val INTENT_ACTION_SHOW_PARENTAL_CONSENT = "garvelin_action_show_parental_consent"
    const val INTENT_ACTION_NEW_INSULIN_PEN_ALARM = "garvelin_action_new_insulin_pen_alarm"
    /**
     * Unlike the app's own actions, these three equal the platform's action strings. A filter that
     * lists them receives broadcasts sent by the system, so their meaning and their extras are set
     * by the platform rather than by this app.
     */
    const val INTENT_ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE"
    const val INTENT_ACTION_BLUETOOTH_STATE_CHANGED = "android.bluetooth.adapter.action.STATE_CHANGED"
    /**
     * The platform sends this action only to the package that has just been updated. It gives that
     * package a chance to act after an upgrade without being launched by the user.
     */
    const val INTENT_ACTION_MY_PACKAGE_REPLACED = "android.intent.action.MY_PACKAGE_REPLACED"
    const val INTENT_ACTION_FENSALOR_EVENT = "garvelin_action_fensalor_event"
    const val INTENT_ACTION_HANDLE_FENSALOR_EVENT = "garvelin_action_handle_fensalor_event"

    //NOTIFICATIONS
    const val NOTIF_CHANNEL_ID = "garvelin_notif_channel"

    //REQUEST CODES
    const val REQUEST_ENABLE_BT = 11
    /**
     * A request code is handed back in the activity-result callback so the caller can tell which
     * launch a result belongs to. Across this object no two request codes share a value. The
     * values in use run from 0 to 41, with 1, 2, 3, 28 and 30 unused. A new code needs a value
     * outside the taken set, for example 42.
     */
    const val REQUEST_HYPO_SURVEY = 10
    const val REQUEST_SYNC_TUTORIAL = 9
    const val REQUEST_NOTE_ACTIVITY = 8
    const val REQUEST_MEDICATION_ACTIVITY = 7
    const val REQUEST_FOOD_ACTIVITY = 6
    const val REQUEST_EXERCISE_ACTIVITY = 5
    const val REQUEST_ANOTHER_FOOD = 4
    /**
     * The two Carelink codes take the neighbouring values 18 and 19. The numbers only need to
     * differ from each other and from every other request code; the numeric order has no meaning.
     */
    const val REQUEST_CARELINK = 18
    const val REQUEST_CARELINK_DONE = 19
    const val REQUEST_DEVICE_LIST = 22
    const val REQUEST_REMINDERS_LIST = 17
    const val REQUEST_REMINDERS_SIDEBAR = 26
    const val REQUEST_MSB_SYNC_TUTORIAL = 24
    const val REQUEST_MSB_VS_MSC = 31
    const val REQUEST_WEEK_VIEW_OPTIONS = 15
    const val REQUEST_SHARE_OPTIONS = 16
    /**
     * With the values 39, 40 and 41, these three are the highest request codes in the object.
     * Request codes also appear in later blocks further down, so a clash check has to cover those
     * blocks as well as this one.
     */
    const val REQUEST_NNDEM_CONSENT = 39
    const val REQUEST_PARENTAL_CONSENT = 40
    const val REQUEST_DEVICE_ERROR = 41

    //RESULT CODES
    const val RESULT_CONTINUE = 10
    /**
     * A result code travels in the same int that carries the platform's RESULT_OK (-1) and
     * RESULT_CANCELED (0). Every value here is 10 or more, so none of them can be mistaken for
     * those two.
     */
    const val RESULT_ENTER_EMAIL = 11
    const val RESULT_DECLINE = 12
    const val RESULT_ACCEPT = 13
    const val RESULT_RECALCULATE_STATS = 14
    /**
     * RESULT_GO_TO_HOME takes 31, outside both runs of result codes, which are 10 to 14 and 200 to
     * 212. It equals REQUEST_MSB_VS_MSC, which is harmless. The same goes for RESULT_CONTINUE and
     * REQUEST_HYPO_SURVEY, both 10. A request code and a result code reach the callback as
     * separate arguments.
     */
    const val RESULT_GO_TO_HOME = 31
    /**
     * This starts an unbroken run from 200 to 212, so the next free value in this run is 213.
     */
    const val RESULT_SUCCESS = 200
    const val RESULT_MSB = 201
    const val RESULT_MSC = 202
    const val RESULT_SHOW_TUTORIAL = 203
    const val RESULT_ADD_MORE = 204
    const val RESULT_ADD_AND_SAVE = 205
    const val RESULT_CREATE_CUSTOM = 206
    const val RESULT_SKIP = 207
    const val RESULT_START_NEW_TUTORIAL = 208
    const val RESULT_EDITED = 209
    const val RESULT_SHOW_PARENTAL_CONSENT = 210
    const val RESULT_REMOVE_PAIRING = 211
    const val RESULT_PAIR_AGAIN = 212


    //EXTRA BUNDLES STRINGS
    const val BUNDLE_URL = "url"
    /**
     * Each key names one entry in an intent's extras or in a Bundle. A lookup with a key that was
     * never put returns null or the caller's default rather than failing. A mismatched key
     * therefore shows up only as missing data. Keys must be unique only within one intent or
     * bundle.
     */
    const val BUNDLE_NOTIFICATION_CLASS = "notificationClass"
    const val BUNDLE_NOTIFICATION_INTENT_CLASS = "notificationIntentClass"
    const val BUNDLE_NOTIFICATION_ICON = "notificationIcon"
    const val BUNDLE_DEVICE_TYPE = "deviceType"
    const val BUNDLE_NOTE_PARAMETER = "note"
    const val BUNDLE_UPC_SEARCH_PARAMETER = "upcSearch"
    const val BUNDLE_FOOD_PARAMETER = "food"
    const val BUNDLE_FOOD_SEARCH_ITEM_PARAMETER = "foodSearchItem"
    const val BUNDLE_PEN_INSULIN_PARAMETER = "penInsulin"
    const val BUNDLE_MEDICATION_PARAMETER = "medication"
    const val BUNDLE_MEDICATION_LIST = "medicationList"
    const val BUNDLE_MEDICATION_PROFILE = "medicationProfile"
    const val BUNDLE_NEXT_MEDICATION_PARAMETER = "nextMedication"
    /**
     * The singular and plural keys are separate entries. A reader asking for guids does not see a
     * value stored under guid, and the reverse is also true.
     */
    const val BUNDLE_GUID_PARAMTER = "guid"
    const val BUNDLE_GUIDS_PARAMETER = "guids"
    const val BUNDLE_READING_DATE_PARAMETER = "readingDate"
    const val BUNDLE_EXERCISE_PARAMETER = "exercise"
    const val BUNDLE_EDIT_FROM_SEARCH_MODE = "editFromSearchMode"
    const val BUNDLE_DATE_PARAMETER = "date"
    const val BUNDLE_EVENT_PARAMETER = "event"
    const val BUNDLE_MODE_PARAMETER = "mode"
    const val BUNDLE_SKIN = "skin"
    const val BUNDLE_URI = "uri"
    const val BUNDLE_CURRENT_FRAGMENT = "currentFragment"
    const val BUNDLE_CLOUD_CONNECTION_URL = "cloudConnectionUrl"
    const val BUNDLE_LAST_PAGE_ONLY = "lastPageOnly"
    /**
     * Keys are case-sensitive strings. Mixed camelCase and snake_case keys, such as these and
     * old_time further up, only have to match the text used on the other side exactly.
     */
    const val BUNDLE_ORIENTATION_CHANGE = "orientationChange"
    const val BUNDLE_SEARCHED_BY_SERIAL = "searchedBySerial"
    const val BUNDLE_SHOW_FORGOT_PASSWORD_MESSAGE = "showForgotPasswordMessage"
    const val BUNDLE_CALLER_CLASS = "callerClass"
    const val BUNDLE_CALLER = "caller"
    const val BUNDLE_MEDICATION_CUSTOM_SELECTED = "medication_custom_selected"
    const val BUNDLE_SOURCE = "source"
    const val BUNDLE_SMS = "sms"
    const val BUNDLE_USER = "user"
    const val BUNDLE_USER_SMS = "userSms"
    const val BUNDLE_USER_DOB = "userDob"
    const val BUNDLE_SYNC_FINISHED_RUNNABLE = "syncFinishedRunnable"
    const val BUNDLE_SYNC_FINISHED_TYPE = "sync_finished_type"
    const val BUNDLE_ALERT_USER_METER_TIME = "alert_user_meter_time"
    const val BUNDLE_OLD_TIME = "old_time"
    const val BUNDLE_NEW_TIME = "new_time"
    const val BUNDLE_GARVELIN_BLE_DEVICE_NAMES = "garvelin_ble_device_names"
    const val BUNDLE_COUNTRY_OF_RESIDENCE = "countryOfResidence"


    /**
     * BUNDLE_IS_REMINDER and BUNDLE_REMINDER have different text, so a flag and an object can
     * travel together in one bundle without overwriting each other.
     */
    const val BUNDLE_IS_REMINDER = "isReminder"
    const val BUNDLE_REMINDER = "reminder"
    const val BUNDLE_DAILY_TRENDS_CGM = "dailyTrendsCgm"
    const val BUNDLE_DAILY_OVERLAY = "dailyOverlay"
    const val BUNDLE_DAILY_OVERVIEW = "dailyOverview"
    const val BUNDLE_OVERVIEW = "overview"
    const val BUNDLE_LOGBOOK = "logbook"
    const val BUNDLE_SUMMARY = "summary"
    const val BUNDLE_AVAILABILITY_RESULT = "availabilityResult"
    const val BUNDLE_TRENDS_TAB = "trendsTab"
    const val BUNDLE_FIRST_SCREEN = "firstScreen"
    const val BUNDLE_REMINDER_GUID = "reminderGuid"
    const val BUNDLE_ADHERENCE_CARDS = "adherenceCards"

    /**
     * BUNDLE_DEVICE_LIST and REQUEST_DEVICE_LIST live in different spaces: one is an extras key
     * and the other is an int request code. They cannot collide, even though their names look
     * alike.
     */
    const val BUNDLE_DEVICE_LIST = "deviceList"
    const val BUNDLE_DEVICE_SETTINGS = "deviceSettings"
    const val BUNDLE_CALLED_FROM_USER_HOME = "calledFromUserHome"
    const val BUNDLE_ONE_TIME = "oneTime"
    const val BUNDLE_ALREADY_SELECTED = "item_already_selected"
    const val BUNDLE_FIRST_TIME = "firstTime"
    const val BUNDLE_CGMS = "cgms"
    const val BUNDLE_FIRST_DEVICE = "firstDevice"
    const val BUNDLE_POSITION = "position"
    const val BUNDLE_METERS = "meters"
    const val BUNDLE_METER_UNITS = "meterUnits"
    const val BUNDLE_PUMPS = "pumps"
    const val BUNDLE_SYRINGE = "syringe"
    const val BUNDLE_START_FRAGMENT = "startFragment"
    const val BUNDLE_FROM_SETTINGS = "fromSettings"
    const val BUNDLE_CALLED_FROM_HOME_FRAGMENT = "called_from_home_fragment"
    const val BUNDLE_IS_WEEKLY = "is_weekly"
    const val BUNDLE_PAIRED_ONLY = "pairedOnly"
    const val BUNDLE_ARTICLE = "article"
    const val BUNDLE_ARTICLE_COUNT = "articleCount"
    const val BUNDLE_TUTORIAL = "tutorial"
    const val BUNDLE_WEEKLY_TRENDS_ACCESSED_TIMESTMAP = "weeklyTrendsTimestamp"
    const val BUNDLE_VIEWED_SUMMARY = "viewed_summary"
    const val BUNDLE_HAS_BG_DATA = "hsa_bg_data"
    const val BUNDLE_NUM_HYPOS = "num_hypos"
    const val BUNDLE_RECOMMENDATION = "recommendation"
    const val BUNDLE_PROCONNECT = "proconnect"
    const val BUNDLE_SHOW_CVS_BANNER = "showCVSBanner"
    const val BUNDLE_PROCONNECT_CODE = "proconnectCode"
    const val BUNDLE_PROCONNECT_ERROR = "proconnectError"
    const val BUNDLE_GARVELIN_CODE = "garvelin_code"
    const val BUNDLE_FROM_SHOPPING_CART = "from_shopping_cart"
    const val BUNDLE_GOAL = "goal"
    const val BUNDLE_GOAL_TYPE = "goalType"
    const val BUNDLE_CHB_INSULIN = "chbInsulin"
    const val BUNDLE_CHB_MED = "chbMedication"
    const val BUNDLE_CHB_CUSTOM = "chbCustom"
    const val BUNDLE_CHB_TEST = "chbTest"
    const val BUNDLE_COMMENT = "comment"
    const val BUNDLE_CODE = "code"
    const val BUNDLE_LILLY_TEMPO_SYNC_PARAMETERS = "lillyTempoSyncParameters"
    const val BUNDLE_METER_SYNC_PARAMETERS = "meter_sync_parameters"
    const val BUNDLE_METER_SYNC_ERROR = "meter_sync_error"
    const val BUNDLE_DURATION = "duration"
    const val BUNDLE_TIME_FRAME = "timeFrame"
    const val BUNDLE_SELECTED_DEVICES = "selectedDevices"
    const val BUNDLE_SHOW_INSULIN_SELECTION = "bundle_show_insulin_selection"
    const val BUNDLE_GENERIC_ERROR = "bundle_generic_error"
    const val BUNDLE_ERROR_CODE = "bundle_error_code"
    const val BUNDLE_ACTIVATION_ERROR = "activationError"
    const val BUNDLE_SELECTED_DEVICE_TYPE = "selectedDeviceType"
    const val BUNDLE_SELECTED_DEVICE_TYPE_LIST = "selectedDeviceTypeList"
    const val BUNDLE_HAS_SELECTED_DEVICE_TYPE = "hasSelectedDeviceType"
    const val BUNDLE_SHOW_SKIP_BUTTON = "showSkipButton"
    const val BUNDLE_HIDE_DECLINE_BUTTON = "hideDeclineButton"
    /**
     * A bundle entry must be a type the platform can write, such as a primitive, a String, a
     * Parcelable or a Serializable. Whatever is stored under this key needs to be one of those to
     * survive being put into an intent.
     */
    const val BUNDLE_LISTENER = "listener"
    const val BUNDLE_MEDICATION_TYPE = "medicationType"
    const val BUNDLE_METER_TYPE = "meterType"
    const val BUNDLE_CONSENT_DIALOG_TYPE = "consentDialogType"
    const val BUNDLE_SESSION_GUID = "sessionGuid"
    const val BUNDLE_SESSION_EVENT = "sessionEvent"
    const val BUNDLE_EMAIL = "email"
    const val BUNDLE_REACT_SIGN_UP = "reactSignUp"
    const val BUNDLE_PASSWORD = "password"
    const val BUNDLE_NUM_READINGS = "num_readings"
    const val BUNDLE_GOAL_SYNC_TYPE = "goalSyncType"
    const val BUNDLE_INSULIN_ONLY = "insulin_only"
    /**
     * The three profile keys are plain words, so they must not be reused in the same bundle for
     * anything else. Any other put under personal, devices or settings would replace the stored
     * entry.
     */
    const val BUNDLE_PROFILE_PERSONAL = "personal"
    const val BUNDLE_PROFILE_DEVICES = "devices"
    const val BUNDLE_PROFILE_SETTINGS = "settings"
    /**
     * This constant has the same text as BUNDLE_PROFILE_DEVICES. Both constants address one and
     * the same entry, so putting a value under either one replaces a value put under the other in
     * the same bundle.
     */
    const val BUNDLE_DEVICES = "devices"
    const val BUNDLE_IS_HEDIA_FLOW = "isHediaFlow"
    const val BUNDLE_IS_FTUE = "isFtue"
    const val BUNDLE_CLEAR_DATABASE = "clearDatabase"
    const val BUNDLE_BOLUS_CALCULATION = "bolusCalculation"
    const val BUNDLE_PHONE = "phone"
    const val BUNDLE_START_WITH_BLE_SPECIFIC = "start_with_ble_specific"
    const val BUNDLE_STARTING_STEP = "starting_step"
    const val BUNDLE_USE_PAIRED = "usePaired"
    const val BUNDLE_AUTO_PAIR = "autoPair"
    const val BUNDLE_PARENTAL_CONSENT = "parentalConsent"
    const val BUNDLE_ANONYMOUS_EMAIL = "anonymousEmail"
    const val BUNDLE_IS_ACTIVATION_FLOW = "isActivationFlow"
    const val BUNDLE_OVERRIDE_DONT_SHOW_VIDEO = "override_dont_show_video"
    const val BUNDLE_REQUEST_HARDWARE_FROM_SYNC = "rquest_hardware_flow_from_sync"
    const val BUNDLE_IS_QR_ACTIVATION = "isQrActivation"

    const val BUNDLE_CONSENTS = "consents"
    const val BUNDLE_PARTNER_CONSENT = "partnerConsent"
    const val BUNDLE_UNIQUE_CODE = "uniqueCode"

    //BLE CONSTANTS
    const val BUNDLE_BACKGROUND_SCAN = "backgroundScan"
    /**
     * BUNDLE_SCAN_PERIOD sits beside BUNDLE_BACKGROUND_SCAN under the BLE heading. It is still an
     * ordinary extras key, and the headings group constants only by name.
     */
    const val BUNDLE_SCAN_PERIOD = "scanPeriod"

    //Quick add
    const val BUNDLE_FROM_QUICK_ADD = "from_quick_add"
    /**
     * This key drops the quick-add prefix that the constant names in this group carry. Only the
     * literal insulin_value is matched when the extra is read back.
     */
    const val BUNDLE_QUICK_ADD_INSULIN_VALUE = "insulin_value"
    const val BUNDLE_QUICK_ADD_EDITED_READING = "quick_add_edited_reading"
    const val BUNDLE_EDIT_MODE_PARAMETER = "editMode"
    const val BUNDLE_EDIT_MODE_INSULIN_PARAMETER = "editModeInsulin"
    const val BUNDLE_TIME_MANAGEMENT_ERROR = "bundle_time_management_error"
    const val BUNDLE_ISI_INSULIN = "bundle_isi_insulin"
    const val BUNDLE_ISI_MEDICATION = "bundle_isi_medication"
    const val BUNDLE_ISI_INSULIN_SAVE_STATE_LIST = "bundle_isi_insulin_save_state_list"
    const val BUNDLE_ISI_MEDICATION_SAVE_STATE_LIST = "bundle_isi_medication_save_state_list"
    const val BUNDLE_ISI_MEDICATION_LIST_ITEM = "bundle_isi_medication_list_item"
    const val BUNDLE_ISI_TITLE_STRING = "bundle_isi_title_string"
    const val BUNDLE_ISI_REQUEST_PI_PAGE = "bundle_request_pi_page"
    const val BUNDLE_SKIP_VOICE_ADD = "skip_voice_add"
    const val BUNDLE_OVERLAY = "overlay"
    const val BUNDLE_HYPO = "hypo"
    const val BUNDLE_BUTTON_TEXT = "buttonText"
    const val BUNDLE_DIRECT_LINK = "directLink"
    const val BUNDLE_SKIP_AND_SHOW_TUTORIAL = "skip_and_go_to_tutorial"
    const val BUNDLE_DEEPLINK = "deepLink"
    const val BUNDLE_ISI_SOURCE = "bundle_isi_source"
    const val BUNDLE_TUTORIAL_SELECTED_SCREEN = "tutorialSelectedScreen"
    const val BUNDLE_SYNC_TUTORIAL_SCREEN = "syncTutorialScreen"
    const val BUNDLE_GENERIC_ENROLLMENT = "genericEnrollment"
    const val BUNDLE_AE_BARCODE_SCANNER_TIMESTAMP = "barcode_scanner_start_timestamp"
    const val BUNDLE_AE_RADIAL_MENU_TIMESTAMP = "ae_radial_menu_timestamp"
    const val BUNDLE_RADIAL_MENU_CLOSED_DATE = "radial_menu_closed_date"
    const val BUNDLE_SEE_MORE_CLICKED_DATE = "see_more_clicked_timestamp"
    const val BUNDLE_ORAL_INJECT_ONLY = "oral_inject_only"
    const val BUNDLE_INSULIN_PENS = "insulinPens"
    const val BUNDLE_INSULIN_OUTSIDE_SAFE_RANGE_RES = "insulin_outside_safe_range"
    const val BUNDLE_REQUEST_HARDWARE_FLOW = "request_hardware_flow"
    const val BUNDLE_QUICK_ADD_RESULT_GUID_PARAMETER = "quick_add_result_guid"
    const val BUNDLE_QUICK_ADD_READING_GUID_PARAMETER = "quick_add_reading_guid"
    const val BUNDLE_QUICK_ADD_TYPE = "quickAddType"
    const val BUNDLE_DEVICE_SERIAL_NUMBER = "device_serial_number"
    /**
     * Like every key here, BUNDLE_REQUEST_SYNC_DEVICE is matched by its full literal. Changing
     * request_sync_device would leave any extra written under the old text unreadable through this
     * constant.
     */
    const val BUNDLE_REQUEST_SYNC_DEVICE = "request_sync_device"

    //Carelink stuff
    const val BUNDLE_CARELINK_FROM_MINIMED = "carelink_from_minimed"
    /**
     * Carelink keys mix a bundle_ prefix with unprefixed names. The prefix is part of the key
     * text, and a lookup must include it exactly.
     */
    const val BUNDLE_CARELINK_MINIMED_NEED_CARELINK_PASSWORD = "bundle_carelink_minimed_need_carelink_password"
    const val BUNDLE_CARELINK_SYNC_FINISHED_NEW_USER = "carelink_sync_finished_new_user"
    const val BUNDLE_CARELINK_SYNC_FINISHED_RETURNING_USER = "carelink_sync_finished_returning_user"
    const val BUNDLE_CARELINK_FOR_PRINT = "bundle_carelink_for_print"
    const val BUNDLE_CARELINK_START_SYNC = "carelink_start_sync"
    const val BUNDLE_CARELINK_FLOW_CANCELLED = "carelink_flow_cancelled"
    const val BUNDLE_CARELINK_CREATE = "carelinkCreate"
    const val BUNDLE_BLE_METER_ADDRESS = "ble_meter_address"
    const val BUNDLE_BLE_DEVICE = "ble_device"
    const val BUNDLE_DEEPLINK_PATH = "deeplinkPath"



    const val BUNDLE_FIRST_START_AFTER_ENROLLMENT = "bundle_first_start_after_enrollment"

    const val BUNDLE_HAS_CGM_DATA = "has_cgm_data"

    //Urban airship alias
    const val BUNDLE_URBAN_AIRSHIP_ALIAS = "urbanAirshipAlias"
    /**
     * BUNDLE_IS_FOREGROUND follows the alias key but shares no prefix with it. Its literal
     * isForeground is distinct from BUNDLE_FOREGROUND_SYNC and BUNDLE_RESTART_AS_FOREGROUND.
     */
    const val BUNDLE_IS_FOREGROUND = "isForeground"
    const val BUNDLE_VALIDATE_CLOCK = "bundle_validate_clock"
    const val BUNDLE_PERSISTENT_BANNER = "persistentBanner"
    const val BUNDLE_CRO_BLINDED_MODE = "croBlindedMode"
    const val BUNDLE_IS_INBOUND_NOVO_USER_FLOW = "isInboundNovoUserFlow"

    //Insulin change alerts
    const val BUNDLE_NEW_INSULINS_SYNCED = "bundle_new_insulins_synced"
    /**
     * BUNDLE_TRIGGER_SERVER_SYNC is only an extras key. It starts nothing by itself; any effect
     * depends on the code that reads the entry.
     */
    const val BUNDLE_TRIGGER_SERVER_SYNC = "bundle_trigger_server_sync"
    const val BUNDLE_INSULIN_PEN_ALARM_TITLE = "insulinPenAlarmTitle"
    const val BUNDLE_INSULIN_PEN_ALARM_TEXT = "insulinPenAlarmText"
    const val BUNDLE_INSULIN_PEN_ALARM_POSITIVE_TEXT = "insulinPenAlarmPositiveText"
    const val BUNDLE_INSULIN_PEN_ALARM_DATE = "insulinPenAlarmDate"

    const val BUNDLE_VALIDATE_PUMP_AND_CGM_DATA_PRESENCE = "validatePumpAndCgmDataPresence"
    const val BUNDLE_CARELINK_SYNC_ERROR = "carelink_sync_error"

    const val BUNDLE_IS_MOBILE_ACTIVATION = "isMobileActivation"

    const val BUNDLE_PROCONNECT_TEAM_NAME = "proconnectTeamName"

    const val BUNDLE_HYPO_SURVEY_EVENT = "hypoSurveyHypoEvent"
    const val BUNDLE_HYPO_SURVEY_SUMMARY_ONLY = "hypoSurveySummaryOnly"
    const val BUNDLE_HYPO_SURVEY_SCREEN = "hypoSurveyScreen"
    const val BUNDLE_HYPO_SURVEY_SHOW_TOOTLIP = "hypoSurveyShowTooltip"

    /**
     * This second block of request codes fills the gaps left by the first: 0, 12 to 14, 20, 21,
     * 23, 25, 27, 29, 34 and 36 to 38. Together with the codes 32, 33 and 35 declared further
     * down, every request code stays unique.
     */
    const val REQUEST_START_SYNC = 25
    const val REQUEST_VALIDIC = 23
    const val REQUEST_PAIR_MSB = 21
    const val REQUEST_CARELINK_MINIMED = 20
    const val REQUEST_NEED_HELP = 14
    /**
     * Zero is a valid request code. The platform delivers a result for any code of zero or more,
     * and skips the result callback only for negative codes.
     */
    const val REQUEST_QUICK_ADD = 0
    const val REQUEST_TERMS_OF_SERVICE = 13
    const val REQUEST_EMAIL_ALERT = 12
    const val REQUEST_LEARN_ARTICLE = 29
    const val REQUEST_ACTIVATION_CODE = 27
    const val REQUEST_FOOD_SEARCH_ACTIVITY = 34
    const val REQUEST_PERMISSIONS = 36
    const val REQUEST_BARCODE_SEARCH_ACTIVITY = 37
    const val REQUEST_ADD_FOOD_SPEECH = 38
    /**
     * These keys sit inside the request-code block but are strings in the extras namespace. Their
     * place among the ints has no effect on lookups.
     */
    const val BUNDLE_VIEW = "view"
    const val BUNDLE_SYNC_FLOW = "sync_flow"
    const val BUNDLE_STATS = "stats"
    const val BUNDLE_RESTART_AS_FOREGROUND = "restartAsForeground"
    const val BUNDLE_OMNIPOD = "omnipod"

    // Data Adjustments
    const val BUNDLE_DATA_ADJUSTMENTS = "dataAdjustments"

    const val BUNDLE_ADD_EVENT_BACK_BUTTON_OVERRIDE = "addEventBackButtonOverride"
    const val BUNDLE_FROM_HISTORY = "from_history"

    const val BUNDLE_FROM_ADD_ANOTHER_FOOD_PARAMETER = "fromAddAnotherFood"
    /**
     * BUNDLE_DAYVIEW_LANDSCAPE is matched by its literal text, not by its constant name. Code
     * outside this object must refer to the constant rather than retype the key.
     */
    const val BUNDLE_DAYVIEW_LANDSCAPE = "daviewLandscape"

    const val BUNDLE_DAYVIEW_TAPPED = "dayviewTapped"
    const val BUNDLE_DAYVIEW_SWIPED = "dayviewSwiped"
    const val BUNDLE_DAYVIEW_TAPCOUNT = "dayviewTapCount"
    const val BUNDLE_DAYVIEW_SWIPECOUNT = "dayviewSwipeCount"

    //Error constants
    const val BUNDLE_DEVICE_ERROR_TYPE = "device_error_type"


    //PAIRING
    const val REQUEST_DESIRED_DEVICE = 33
    const val BUNDLE_PAIRING_REMOVED = "bundle_pairing_removed"

    const val BUNDLE_CLOUD_TYPE = "cloudType"

    /**
     * Generic keys such as progress and max are safe only because extras are scoped to one intent.
     * Any other entry put into the same intent under the same text would replace these values.
     */
    const val BUNDLE_BLE_PROGRESS = "progress"
    const val BUNDLE_BLE_MAX = "max"
    const val BUNDLE_BLE_PROGRESS_STATE = "progress_state"
    const val BUNDLE_BLE_PROGRESS_BUNDLE = "progress_bundle"
    const val BUNDLE_BLE_OBJECT_RES = "object_res"
    const val BUNDLE_POST_EN_ORDER_HARDWARE_START_TIMESTAMP = "post_en_order_hardware_start_timestamp"

    //Sync flow
    const val BUNDLE_SYNC_TYPE = "sync_type"
    /**
     * BUNDLE_ACTIVITY_CLASS is a string key like the rest. Whatever it carries, the key itself
     * gives the receiving side no type check, so reader and writer must agree on the stored type.
     */
    const val BUNDLE_ACTIVITY_CLASS = "activity_class"

    const val BUNDLE_SYNC_DEVICE_TYPE = "sync_device_type"
    const val BUNDLE_IS_ONBOARDING_FLOW = "isOnboardingFlow"
    const val BUNDLE_SYNC_SPLASH_HOST_MODE = "syncSplashHostMode"
    const val BUNDLE_SOLOSMART_DATA = "soloSmartBundleData"
    const val BUNDLE_ALWAYS_SHOW_PUMP_CGM_OPTIONS = "alwaysShowPumpCgmOptions"

    const val BUNDLE_FITNESS_DEVICES = "fitnessDevices"
    const val BUNDLE_USERS = "users"

    const val BUNDLE_TRACKING_SOURCE = "trackingSource"
    const val BUNDLE_DATA_TITLE = "bundleDataTitle"
    const val BUNDLE_DATA_MESSAGE = "bundleDataMessage"

    //Proconnect ui/ux
    const val BUNDLE_SINGAPORE_PROCONNECT= "singaporeProconnect"
    /**
     * The missing space before the equals sign has no effect; both Singapore keys are ordinary
     * string constants.
     */
    const val BUNDLE_SINGAPORE_NAME= "singaporeProconnectName"

    const val BUNDLE_DELIVERY_STRING = "deliveryString"

    const val BUNDLE_HEALTH_GOAL_SURVEY_PAGE = "healthGoalSurveyPage"

    const val BUNDLE_EVENT_GUID = "event_guid"
    const val BUNDLE_PAIRING_RESULT = "pairingResult"
    const val BUNDLE_IDENTITY_CREATED = "identity_created"

    //Fensalor
    const val BUNDLE_FENSALOR_DEVICE_DATA = "fensalorDeviceData"

    //welcome kit
    const val BUNDLE_WELCOME_KIT_SHOWN= "bundle_welcome_kit_shown"
    /**
     * The welcome-kit pair uses two distinct literals, so whether the kit was shown and whether
     * one is required can be stored side by side in one bundle.
     */
    const val BUNDLE_REQUIRES_WELCOME_KIT = "bundle_requires_welcome_kit"

    const val BUNDLE_COMPLETED_DATA = "completedData"
    const val BUNDLE_DATE_OF_BIRTH = "dateOfBirth"
    const val BUNDLE_FOREGROUND_SYNC = "foregroundSync"

    const val BUNDLE_SHARE_OPTIONS = "shareOptions"
    const val BUNDLE_SHARE_ERROR = "shareError"

    const val BUNDLE_CURRENT = "current"
    const val BUNDLE_TYPES = "types"
    const val BUNDLE_USER_PHONE = "userPhone"
    const val BUNDLE_PHONE_NUMBER_VALID = "phoneNumberValid"

    const val BUNDLE_DATA_SHARING = "data_sharing"
    /**
     * REQUEST_MSC_SYNC is declared among extras keys. Its value, 32, matches no other request
     * code, and it keeps the request-code set free of duplicates.
     */
    const val REQUEST_MSC_SYNC = 32

    const val BUNDLE_GRAPHPAGE = "graphPage"
    const val BUNDLE_TUTORIAL_HELP_PAGE = "tutorialHelpPage"
    const val BUNDLE_GOAL_START_TIMESTAMP = "goalStartTimestamp"

    const val BUNDLE_SELECTED_ITEMS = "selected_items_count"
    const val BUNDLE_SELECTED_FOOD_COUNT = "selected_food_count"
    const val BUNDLE_SELECTED_EXERCISE_COUNT = "selected_exercise_count"
    /**
     * REQUEST_ID_RETURN_FOOD, at 35, is the last request code in the object. With it, the values 0
     * and 4 through 41 are all taken except 28 and 30.
     */
    const val REQUEST_ID_RETURN_FOOD = 35
    const val BUNDLE_CALENDAR = "calendar"

    const val BUNDLE_INSIGHTS = "insights"

    const val BUNDLE_COLOR = "color"

    const val BUNDLE_CARELINK_SERIAL_SEARCH = "carelinkSerialSearch"
    const val BUNDLE_CARELINK_FORGOT = "carelinkForgot"

    const val BUNDLE_CARELINK_FIRST_LAST_DOB_SEARCH = "carelinkFirstLastDobSearch"

    /**
     * Key lookup is case-sensitive. The capitalised EventType is a different key from event and
     * from a lower-case eventType.
     */
    const val BUNDLE_EVENT_TYPE = "EventType"
    const val BUNDLE_START_MAIN_ACTIVITY = "startMainActivity"

    /**
     * BUNDLE_EVENT_CLASS_NAME, the final key, is distinct from BUNDLE_EVENT_TYPE and
     * BUNDLE_EVENT_GUID. All three can coexist in one bundle.
     */
    const val BUNDLE_EVENT_CLASS_NAME = "event_class_name"
}
