/*
 * Holds the fixed strings that analytics code uses as event names, property keys, people-property
 * keys and property values, plus one helper that turns a nullable Boolean into a success or
 * failure label. Four enums (EventProperty, AnalyticsEvent, BrazeEvent and PeopleProperty) each
 * wrap a private string and return it from toString. Code that formats or concatenates a constant
 * therefore gets the wire string rather than the constant's name. AnalyticsEvent and BrazeEvent
 * both implement the empty Event interface, so one parameter type can accept either set of event
 * names. SpeechStatus works differently: it exposes its string as a public value and keeps the
 * default toString. The trailing const vals are plain values that callers pass alongside the enum
 * keys, and two of them back the helper's return values.
 */
package com.garvelin.eventlogging

/**
 * As a Kotlin object this is a single, lazily created instance. Its nested enums are static types
 * reached through it, and its const vals are compile-time constants inlined at each use site.
 * Changing a string here therefore only reaches code that is recompiled against the new value.
 */
object EventLoggingConstants {

    /**
     * Collapses three input states into two labels: true gives VALUE_SUCCESS ("Success"), while
     * false and null both give VALUE_FAILURE ("Failure"). A caller cannot tell a missing result
     * from a failed one by the returned string alone.
     */
    fun booleanToSuccessString(value: Boolean?): String {
        // The null check has to come first, because the if expression below needs a non-null
        // Boolean. After this return, Kotlin smart-casts value to Boolean. Example:
        // booleanToSuccessString(null) returns "Failure" here without reaching the branch below.
        if (value == null)
            return VALUE_FAILURE

        // Example: booleanToSuccessString(true) returns "Success" and
        // booleanToSuccessString(false) returns "Failure".
        return if (value)
            VALUE_SUCCESS
        else
            VALUE_FAILURE
    }

    /**
     * Property keys attached to events. Each constant's string is private and only readable
     * through toString, so "$key" or key.toString() yields the key text, while key.name yields the
     * Kotlin identifier. EventProperty.valueOf expects the identifier, not the key text:
     * valueOf("TIME_FRAME") works, valueOf("Time Frame") throws IllegalArgumentException.
     */
    enum class EventProperty(private val value: String) {
        ERROR("Error"),
        BUTTON("Button"),
        TIME_FRAME("Time Frame"),
        RETRY("Retry"),
        SYNC_TYPE("Sync Type"),
        STATUS("Status"),
        DIABETES_DEVICE_TYPE("Diabetes Device Type"),
        DIABETES_DEVICE_NAME("Diabetes Device Name"),
        SOURCE("Source"),
        SERIAL_NUMBER("Serial Number"),
        BACKGROUND_SYNC("Background Sync"),
        DEVICE_FAMILY("Device Family"),
        UP_STATUS("Up Status"),
        DOWN_STATUS("Down Status"),
        SYNCED_OBJECTS("Synced Objects"),
        /**
         * The key string "Error" is the same as ERROR's. Both constants produce the identical key,
         * so a reverse lookup from key text to constant cannot distinguish them, and whichever
         * comes first in entries order would match.
         */
        SERVER_SYNC_V2_ERROR("Error"),
        SWIPED("Swiped"),
        SWIPED_COUNT("Swiped Count"),
        LANDSCAPE("Landscape"),
        TAP_COUNT("Tapped Count"),
        TAPPED("Tapped"),
        CLICKED_WEEK("Clicked Week"),
        CLICKED_DAY("Clicked Day"),
        WEEK_COUNT("Week Count"),
        DAY_COUNT("Day Count"),
        REMINDER_SAVED("Reminder Saved"),
        REMINDER_ADDED("Reminder Added"),
        /**
         * The constant name and its key differ: TEST produces "Blood Sugar", which is also the
         * text of the VALUE_BLOOD_SUGAR constant further down. Search by key text, not by
         * identifier, when tracing where a key is used.
         */
        TEST("Blood Sugar"),
        INSULIN("Insulin"),
        MEDICATION("Medication"),
        CUSTOM("Custom"),
        DATA_TYPE_TOGGLED("Data Type"),
        PROFILE("Profile"),
        ACCOUNT("Account"),
        PUSH_NOTIFICATIONS("Push Notifications"),
        DEVICES("Devices"),
        METER_SYNC_BLUE("Meter Sync Blue"),
        HELP("Help"),
        BUY_NOW("Buy Now"),
        REFER_A_FRIEND("Refer a Friend"),
        ABOUT("About"),
        CONNECT("Connect Apps & Devices"),
        BLUETOOTH_METERS("Bluetooth Meters"),
        SURVEY_SAVED("Survey Saved"),
        SURVEY_COUNT("Survey Count"),
        MEAL_TAG("Meal Tag"),
        MEAL_TAG_COUNT("Meal Tag Count"),
        CLICKED_HISTORY("Clicked History Object"),
        EDITED_HISTORY("Edited History Object"),
        CLICKED_LOGBOOK("Clicked Logbook"),
        CLICKED_TILE("Clicked Tile"),
        /**
         * From here the keys switch to lowercase snake_case, while most earlier keys are
         * space-separated words. Key comparison is case-sensitive, so each string must be kept
         * exactly as written.
         */
        DAYS_UNTIL_TODAY("days_until_today"),
        DIRECTION("direction"),
        STATISTICS_GRAPHS("Statistics & Graphs"),
        SUMMARY("Summary"),
        LOGBOOK("Logbook"),
        PUMP_SETTINGS("Pump Settings"),
        DAILY_DETAILS("Daily Details"),
        DAILY_OVERVIEW("Daily Overview"),
        MODAL_DAY("Modal Day"),
        OVERVIEW("Overview"),
        OVERLAY("Overlay"),
        CALENDAR("Calendar"),
        INSIGHT_REPORTS("Insight Reports"),
        TIME_ELAPSED("Time Elapsed"),
        DATA_INCLUDED("Data Included"),
        COLOR("Color"),
        CARD_TYPE("Card Type"),
        EVENT_SAVED("MixpanelEvent Saved"),
        EVENT_ADDED("MixpanelEvent Added"),
        SESSION("Session"),
        TIME_FRAME_COUNT("Time Frame Count"),
        CLICKED_MORE("Clicked More"),
        SUMMARY_STATEMENTS_EXPANDED("Summary Statements Expanded"),
        CONTENT_MODULE("Content Module"),
        ARTICLE_COUNT("Article Count"),
        EMPTY_STATE("Empty State"),
        SLIDER("Slider"),
        SCRUBBER("Scrubber"),
        /**
         * CLICKED_EVENT through SOURCE_LOWERCASE are lowercase counterparts of earlier Title Case
         * keys, such as SOURCE versus SOURCE_LOWERCASE. The two forms are separate keys and are
         * not interchangeable.
         */
        CLICKED_EVENT("clicked_event"),
        COUNT("count"),
        SOURCE_LOWERCASE("source"),
        /**
         * Several *_TIMESTAMP keys follow. Only the key names live here; nothing in this file sets
         * or reads the timestamps, so their units and format are decided by the code that supplies
         * the values.
         */
        RADIAL_MENU_TIMESTAMP("ae_radial_menu_timestamp"),
        BARCODE_SCANNER_START_TIMESTAMP("barcode_scanner_start_timestamp"),
        RESULT("result"),
        ENTRY_TYPE("entry_type"),
        EXTERNAL_ID("external_id"),
        EXTERNAL_VALUES("external_values"),
        MANUAL_VALUES("manual_values"),
        ATTEMPT_SUCCESSFUL("attempt_successful"),
        ERROR_SEGMENT("error"),
        MSB_ATTEMPT("msb_attempt"),
        REFERENCE_DEVICE_ID("reference_device_id"),
        SYNC_START_TIMESTAMP("sync_start_timestamp"),
        DEVICE_NAME("device_name"),
        PAIRING_START_TIMESTAMP("pairing_start_timestamp"),
        PAIRING_SUCCESSFUL("pairing_successful"),
        SELECTION("selection"),
        ENROLLMENT_START_TIMESTAMP("enrollment_start_timestamp"),
        C4C_ENROLLMENT_START_TIMESTAMP("c4c_enrollment_start_timestamp"),
        CPP_START_TIMESTAMP("cpp_start_timestamp"),
        CAROUSEL_SWIPE_COUNT("carousel_swipe_count_mobile"),
        CLICKED_BUTTON("clicked_button"),
        CLICKED_CONTINUE("clicked_continue"),
        MIDS_START_TIMESTAMP("mids_start_timestamp"),
        CLICKED_SYNC("clicked_sync"),
        CLICKED_CONFIRM_DOSE("clicked_confirm_dose"),
        CLICKED_OK("clicked_ok"),
        REASON("reason"),
        SEE_MORE_CLICKED_TIMESTAMP("see_more_clicked_timestamp"),
        CLICKED_UPDATE("clicked_update"),
        POST_EN_ORDER_HARDWARE_START_TIMESTAMP("post_en_order_hardware_start_timestamp"),
        POST_EN_UPLOADER_START_TIMESTAMP("post_en_uploader_start_timestamp"),
        SYNC("sync"),
        MORE("more"),
        LEARN_START_TIMESTAMP("learn_start_timestamp"),
        CATEGORY("category"),
        HAD_DATA("had_data"),
        HAD_HARDWARE("had_hardware"),
        ORDERED_HARDWARE("ordered_hardware"),
        WEEKLY_TRENDS_TIMESTAMP("wt_start_timestamp"),
        ACTIVATION_START_TIMESTAMP("activation_start_timestamp"),
        REGISTRATION_START_TIMESTAMP("registration_start_timestamp"),
        /**
         * The key text is an abbreviation ("cp_name") that does not match the constant name. Do
         * not rebuild keys from identifiers.
         */
        CARE_PROGRAM_NAME("cp_name"),
        GOAL_START_TIMESTAMP("goal_start_timestamp"),
        SELECTED_OPTION("selected_option"),
        DEVICE_TYPES("device_types"),
        CONNECTION_TYPES("connection_types"),
        COMPLETED_GOALS("completed_goals"),
        PENDING_GOALS("pending_goals"),
        INSULIN_GOAL_DEVICE("insulin_goal_device"),
        BG_GOAL_DEVICE("bg_goal_device"),
        /**
         * The semicolon ends the entry list. Kotlin requires it before an enum body that declares
         * members. Appending an entry means placing it before this semicolon.
         */
        COMPLETION_SOURCE("completion_source");
        /**
         * This override is the only path to the private string. Interpolation, string
         * concatenation and any library call that stringifies the argument all pass through here.
         */
        override fun toString(): String {
            return value
        }
    }

    /**
     * A marker interface with no members, implemented by AnalyticsEvent and BrazeEvent. A function
     * taking Event accepts constants from either enum, but it can read their string only through
     * toString, since Event declares no accessor.
     */
    interface Event { }

    /**
     * Event names, mostly lowercase snake_case, wrapped the same way as EventProperty: toString
     * returns the event string and name returns the identifier. Entry order sets ordinal and the
     * order of entries, so inserting in the middle shifts the ordinals of every later constant.
     */
    enum class AnalyticsEvent(private val value: String): Event {
        APP_OPEN("app_open"),
        APP_CLOSE("app_close"),
        /**
         * The string patterns are not uniform. This one reads "ae_radial_menu_opened" while the
         * next reads "ae_closed_radial_menu", so a closing event's string cannot be derived from
         * its opening counterpart.
         */
        ADD_EVENT_RADIAL_MENU_OPENED("ae_radial_menu_opened"),
        ADD_EVENT_RADIAL_MENU_CLOSED("ae_closed_radial_menu"),
        ADD_EVENT_SAVED_EVENTS("ae_saved_events"),
        ADD_EVENT_SELECTED_FOOD("ae_selected_food"),
        ADD_EVENT_EDITED_FOOD("ae_edited_food"),
        ADD_EVENT_SELECTED_MEDICATION("ae_selected_medication"),
        ADD_EVENT_SELECTED_INSULIN("ae_selected_insulin"),
        ADD_EVENT_SELECTED_EXERCISE("ae_selected_exercise"),
        ADD_EVENT_SELECTED_NOTE("ae_selected_note"),
        ADD_EVENT_CREATED_CUSTOM_FOOD("ae_created_custom_food"),
        ADD_EVENT_CREATED_CUSTOM_MEDICATION("ae_created_custom_medication"),
        ADD_EVENT_CREATED_CUSTOM_INSULIN("ae_created_custom_insulin"),
        ADD_EVENT_CREATED_CUSTOM_EXERCISE("ae_created_custom_exercise"),
        ADD_EVENT_CREATED_CUSTOM_NOTE("ae_created_custom_note"),
        ADD_EVENT_SEARCHED_ITEM("ae_searched_item"),
        ADD_EVENT_ACCESSED_SCANNER("ae_accessed_scanner"),
        ADD_EVENT_GOT_SCANNER_RESULT("ae_got_scanner_result"),
        /**
         * These two entries use an "AE_" identifier prefix while their siblings use "ADD_EVENT_".
         * The strings still share the "ae_" prefix, so grouping by string prefix and grouping by
         * identifier prefix give different results.
         */
        AE_STARTED_FOOD_MIC("ae_started_food_mic"),
        AE_STOPPED_FOOD_MIC("ae_stopped_food_mic"),
        BLE_PAIRING("ble_pairing"),
        BLE_FOREGROUND_SERVICE("ble_foreground_service"),
        SYNC_ATTEMPT("sync_attempt"),
        ENROLLMENT_COMPLETED_USER_SIGN_UP_MOBILE("en_completed_user_sign_up_mobile"),
        /**
         * Identifier and string diverge throughout the enrollment group. For example,
         * ENROLLMENT_TOD produces "en_cpp_type_of_diabetes", so look up the string rather than
         * assuming it mirrors the name.
         */
        ENROLLMENT_TOD("en_cpp_type_of_diabetes"),
        ENROLLMENT_TIME_SINCE_DIAGNOSIS("en_cpp_time_since_diagnosis"),
        ENROLLMENT_UNIT_OF_MEASUREMENT("en_cpp_unit_of_measurement"),
        ENROLLMENT_THERAPY("en_cpp_therapy"),
        ENROLLMENT_INSULIN("en_cpp_insulin"),
        ENROLLMENT_MEDICATION("en_cpp_medication"),
        ENROLLMENT_TIME_ON_THERAPY("en_cpp_time_on_therapy"),
        ENROLLMENT_DEVICES("en_cpp_devices"),
        ENROLLMENT_BG_METERS("en_cpp_bg_meters"),
        ENROLLMENT_FITNESS_AND_HEALTH("en_cpp_fitness_and_health"),
        ENROLLMENT_INSULIN_PUMP("en_cpp_insulin_pump"),
        ENROLLMENT_INSULIN_PEN("en_cpp_insulin_pen"),
        ENROLLMENT_CGM("en_cpp_cgm"),
        ENROLLMENT_COMPLETED("en_cpp_completed"),
        ENROLLMENT_SHOPPING_CART_BACK("en_shopping_cart_back"),
        ENROLLMENT_SHOPPING_CART_CHECKOUT("en_shopping_cart_checkout"),
        ENROLLMENT_SHOPPING_CART_ALREADY_HAVE("en_shopping_cart_already_have"),
        ENROLLMENT_C4C_SHIPPING_ADDRESS("en_c4c_shipping_address"),
        ENROLLMENT_C4C_WELCOME_KIT_IMAGE("en_c4c_welcome_kit_image"),
        ENROLLMENT_C4C_SELECTED_SIGNUP("en_c4c_selected_sign_up_mobile"),
        ENROLLMENT_C4C_TERMS("en_c4c_terms_mobile"),
        ENROLLMENT_C4C_PROFILE_INFORMATION("en_c4c_profile_information_mobile"),
        ENROLLMENT_C4C_COMPLETED_USER_EMAIL("en_c4c_completed_user_email_mobile"),
        ENROLLMENT_C4C_WEBSITE_CONSENT_STATUS("en_c4c_website_consent_status_mobile"),
        ENROLLMENT_DELETE_ACCOUNT_SUCCESS("en_delete_account_password_success_mobile"),
        ENROLLMENT_DELETE_ACCOUNT_DONE("en_delete_account_done_mobile"),
        MIDS_CHECK_DOSE("mids_check_dose"),
        MIDS_CHECK_INSULIN_DOSE_SCREEN("mids_check_insulin_dose_screen"),
        MIDS_SYNC_ATTEMPT_SCREEN("mids_sync_attempt_screen"),
        MIDS_SELECT_FBG_SCREEN_CONTINUE_ACTIVATED("mids_select_fbg_screen_continue_activated"),
        MIDS_SELECT_FBG_SCREEN("mids_select_fbg_screen"),
        MIDS_SELECT_FBG_CONFIRMATION_POP_UP("mids_select_fbg_confirmation_pop_up"),
        MIDS_NOT_ENOUGH_READINGS_POP_UP("mids_not_enough_readings_pop_up"),
        MIDS_CONFIRM_PAST_INSULIN_DOSES_SCREEN("mids_confirm_past_insulin_doses_screen"),
        MIDS_CONFIRM_RECOMMENDED_DOSE_SCREEN("mids_confirm_recommended_dose_screen"),
        MIDS_HIGH_READING_NOTIFICATION("mids_high_reading_notification"),
        MIDS_HYPO_MULTIPLE_READINGS("mids_hypo_multiple_readings"),
        MIDS_ZERO_UNITS_SUSPENSION("mids_zero_units_suspension"),
        MIDS_MAX_DOSE_NOTIFICATION("mids_max_dose_notification"),
        MIDS_SUSPEND_PROGRAM("mids_suspend_program"),
        MIDS_RESUME_PROGRAM("mids_resume_program"),
        MIDS_HYPO_INSULIN_REDUCTION_NOTIFICATION("mids_hypo_insulin_reduction_notification"),
        MIDS_TREATMENT_UPDATE_NOTIFICATION("mids_treatment_update_notification"),
        MIDS_CHECKUP_AVAILABLE("mids_checkup_available"),
        MIDS_CLICKED_SEE_MORE("mids_clicked_see_more"),
        MIDS_VIEWED_TREATMENT_PLAN("mids_viewed_treatment_plan"),
        MIDS_VIEWED_ADJUSTMENT_HISTORY("mids_viewed_adjustment_history"),
        MIDS_VIEWED_COMPLETED_PROGRAMS_LIST("mids_viewed_completed_programs_list"),
        MIDS_VIEWED_SUMMARY("mids_viewed_summary"),
        MIDS_VIEWED_COMPLETED_PROGRAM("mids_viewed_completed_program"),
        ADHERENCE_CARD_NOTIFICATION("adherence_card_notification"),
        POST_EN_ORDER_HARDWARE_START("post_en_order_hardware_start"),
        POST_EN_ORDER_HARDWARE_DEVICES("post_en_order_hardware_devices"),
        POST_EN_ORDER_HARDWARE_METERS("post_en_order_hardware_meters"),
        POST_EN_ORDER_HARDWARE_FITNESS_AND_HEALTH("post_en_order_hardware_fitness_and_health"),
        POST_EN_ORDER_HARDWARE_INSULIN_PUMP("post_en_order_hardware_insulin_pump"),
        POST_EN_ORDER_HARDWARE_CGM("post_en_order_hardware_cgm"),
        POST_EN_ORDER_HARDWARE_COMPLETED("post_en_order_hardware_completed"),
        POST_EN_ORDER_HARDWARE_SHOPPING_CART_BACK("post_en_order_hardware_shopping_cart_back"),
        POST_EN_ORDER_HARDWARE_SHOPPING_CART_CHECKOUT("post_en_order_hardware_shopping_cart_checkout"),
        POST_EN_ORDER_HARDWARE_SHOPPING_CART_ALREADY_HAVE("post_en_order_hardware_shopping_cart_already_have"),
        POST_EN_UPLOADER_START("post_en_uploader_start"),
        POST_EN_UPLOADER_CLICKED_INSTRUCTIONS("post_en_uploader_clicked_instructions"),
        POST_EN_UPLOADER_SENT_EMAIL("post_en_uploader_sent_email"),
        ACCESSED_HOME("accessed_home"),
        ACCESSED_HISTORY("accessed_history"),
        ACCESSED_GRAPHS("accessed_graphs"),
        ACCESSED_TRENDS("accessed_trends"),
        ACCESSED_SHARE_REPORT("accessed_share_report"),
        CHANGED_DISPLAY_TIME_FRAME("changed_display_time_frame"),
        SHIFTED_DISPLAY_TIME_FRAME("shifted_display_time_frame"),
        SCROLLED_HISTORY("scrolled_history"),
        APP_VERSION_FORCED_NOTIFICATION("app_version_forced_notification"),
        APP_VERSION_WARNING_NOTIFICATION("app_version_warning_notification"),
        LEARN_ACCESSED_MODULE("learn_accessed_module"),
        LEARN_VIEWED_ARTICLE("learn_viewed_article"),
        LEARN_EXPANDED_MODULE("learn_expanded_module"),
        LEARN_CLICKED_SEE_ALL("learn_clicked_see_all"),
        ACCESSED_ISI("accessed_isi"),
        ACCESSED_PI("accessed_pi"),
        /**
         * OB_DELIVERED_HW produces "ob_delivered_hardware", with the word spelled out in the
         * string though abbreviated in the identifier.
         */
        OB_COMPLETED_SET_UP("ob_completed_set_up"),
        OB_DELIVERED_HW("ob_delivered_hardware"),
        ACCESSED_WEEKLY_TRENDS("accessed_weekly_trends"),
        ACCESSED_WEEKLY_TRENDS_WEEKLY("accessed_weekly_trends_week"),
        ACCESSED_WEEKLY_TRENDS_DAY("accessed_weekly_trends_day"),
        ACTIVATION_MOBILE_STARTED_ACTIVATION("ac_mobile_started_app_activation"),
        ACTIVATION_MOBILE_VERIFIED_NAME("ac_mobile_verified_name"),
        ACTIVATION_MOBILE_REGISTERED_PROFILE("ac_mobile_registered_profile"),
        ACTIVATION_MOBILE_ENTERED_PARENT_EMAIL("ac_mobile_entered_parent_email"),
        ACTIVATION_QR_CODE_STARTED_REGISTRATION("ac_qr_code_started_registration"),
        ACTIVATION_QR_CODE_ENTERED_PASSWORD("ac_qr_code_entered_password"),
        ACTIVATION_QR_CODE_REGISTERED_PROFILE("ac_qr_code_registered_profile"),
        CARE_PROGRAM_CLICKED("care_program_clicked"),
        ACCESSED_DEVICES("accessed_devices"),
        ACCESSED_ADD_EVENT("accessed_add_event"),
        GOAL_APPEARED("goal_appeared"),
        /**
         * The goal event strings keep "BG" uppercase inside otherwise lowercase text, for example
         * "goal_BG_start". Because matching is case-sensitive, "goal_bg_start" would be a
         * different event.
         */
        GOAL_BG_START("goal_BG_start"),
        GOAL_BG_INFO_SCREEN("goal_BG_info_screen"),
        GOAL_BG_SELECT_DEVICE_TYPE("goal_BG_select_device_type"),
        GOAL_BG_COMPLETED("goal_BG_completed"),
        GOAL_BG_EXISTING_START("goal_BG_existing_start"),
        GOAL_BG_EXISTING_INFO_SCREEN("goal_BG_existing_info_screen"),
        GOAL_BG_EXISTING_COMPLETED("goal_BG_existing_completed"),
        GOAL_INSULIN_START("goal_insulin_start"),
        GOAL_INSULIN_INFO_SCREEN("goal_insulin_info_screen"),
        GOAL_INSULIN_SELECT_DEVICE_TYPE("goal_insulin_select_device_type"),
        GOAL_INSULIN_MISSING_DEVICE("goal_insulin_missing_device"),
        GOAL_INSULIN_COMPLETED("goal_insulin_completed"),
        GOAL_INSULIN_EXISTING_START("goal_insulin_existing_start"),
        GOAL_INSULIN_EXISTING_INFO_SCREEN("goal_insulin_existing_info_screen"),
        GOAL_INSULIN_EXISTING_COMPLETED("goal_insulin_existing_completed"),
        GOAL_FOOD_START("goal_food_start"),
        GOAL_FOOD_INFO_SCREEN("goal_food_info_screen"),
        GOAL_FOOD_ACCESS_MICROPHONE("goal_food_access_microphone"),
        GOAL_FOOD_SKIP_VOICE_ADD("goal_food_skip_voice_add"),
        GOAL_FOOD_VOICE_SUCCESS("goal_food_voice_success"),
        GOAL_FOOD_VOICE_TRY_AGAIN("goal_food_voice_try_again"),
        GOAL_FOOD_COMPLETED("goal_food_completed"),
        GOAL_PROFILE_START("goal_profile_start"),
        GOAL_PROFILE_TYPE_OF_DIABETES("goal_profile_type_of_diabetes"),
        GOAL_PROFILE_GENDER("goal_profile_gender"),
        GOAL_PROFILE_SUCCESS("goal_profile_success"),
        GOAL_PROFILE_COMPLETED("goal_profile_completed"),
        DATA_SHARING_ACCESSED("accessed_data_sharing"),
        COMMUNICATION_ACCESSED("accessed_communications"),
        /**
         * These strings begin with an uppercase "PRN_" prefix, and their suffixes ("toggle_on" and
         * "toggle_off") do not follow the ACCEPT and DECLINE identifiers.
         */
        PATIENT_RESEARCH_LEARN_MORE("PRN_learn_more"),
        PATIENT_RESEARCH_ACCEPT("PRN_toggle_on"),
        PATIENT_RESEARCH_DECLINE("PRN_toggle_off"),
        HEDIA_BOLUS_CALCULATOR("hedia_bolus_calculator"),
        HEDIA_CONSENT_AGREE("hedia_consent_agree"),
        HEDIA_CONSENT_DISAGREE("hedia_consent_disagree"),
        HEDIA_NO_READING_DONT_SHOW("hedia_no_reading_dont_show"),
        HEDIA_NO_READING_PROCEED("hedia_no_reading_proceed"),
        HEDIA_NO_READING_SYNC("hedia_no_reading_sync")
        /**
         * The semicolon sits on its own line after the last entry. Adding an entry after
         * HEDIA_NO_READING_SYNC needs a comma after that entry and must stay before this
         * semicolon.
         */
        ;


        /**
         * Same contract as EventProperty.toString: this is the only public way to get the event
         * string, and Event callers depend on it.
         */
        override fun toString(): String {
            return value
        }
    }

    /**
     * A second, separate set of event names that also implements Event, so shared code can take
     * either enum. Its strings do not overlap with AnalyticsEvent's, but nothing in the type
     * system prevents a clash if one is added.
     */
    enum class BrazeEvent(private val value: String): Event {
        C4C_DECOMMISSION_OPEN_WELCOME_SCREEN("c4c_decommission_open_welcome_screen"),
        C4C_DECOMMISSION_CONTINUE_WELCOME_SCREEN("c4c_decommission_continue_welcome_screen"),
        C4C_DECOMMISSION_GARVELIN_TOS_ACCEPT("c4c_decommission_garvelin_tos_accept"),
        C4C_DECOMMISSION_NOVO_CONSENT_ACCEPT("c4c_decommission_novo_consent_accept"),
        C4C_DECOMMISSION_NOVO_CONSENT_DENY("c4c_decommission_novo_consent_deny"),
        C4C_DECOMMISSION_ACCEPT_NOVO_MARKETING("c4c_decommission_accept_novo_marketing"),
        C4C_DECOMMISSION_SKIP_NOVO_MARKETING("c4c_decommission_skip_novo_marketing"),

        /**
         * The sync-success strings do not share one pattern. Most end in "_sync_success", but
         * SYNC_SUCCESS_TEMPO_SMART_BUTTON's string ends in "_sync", so a suffix match on
         * "_sync_success" would miss it.
         */
        SYNC_SUCCESS_NOVOPEN_6("novo_pen_6_sync_success"),
        SYNC_SUCCESS_DEXCOM_TOUCHSCREEN("dexcom_touchscreen_sync_success"),
        SYNC_SUCCESS_DIALOQ("dialoq_sync_success"),
        SYNC_SUCCESS_TEMPO_SMART_BUTTON("tempo_smart_button_sync"),
        SYNC_SUCCESS_TEST_DEVICE("test_device_sync_success")
        /**
         * The semicolon closes the entry list before the toString override, as in the other enums.
         */
        ;

        /**
         * Returns the event string, matching the other Event implementations.
         */
        override fun toString(): String {
            return value
        }
    }

    /**
     * Keys for per-user (people) properties, wrapped like the other enums, with the string
     * available through toString.
     */
    enum class PeopleProperty(private val value: String) {
        PLATFORM("Platform"),
        USER_TYPE("User Type"),
        GARVELIN_CODE("Garvelin Code"),
        PRO_CONNECT("Proconnect"),
        PROVIDER_GARVELIN_CODE("Provider Garvelin Code"),
        PROVIDER_SITE("Provider Site"),
        PROVIDER_GROUP("Provider Group"),
        BG_METER("BG Meter"),
        INSULIN_PUMP("Insulin Pump"),
        CGM("CGM"),
        /**
         * Most tracked actions come as a triple: a base key, a " - First" key and a " - Last" key,
         * for example "Sync Success", "Sync Success - First" and "Sync Success - Last". Adding a
         * new tracked action in this style means adding all three strings.
         */
        SYNC_SUCCESS("Sync Success"),
        SYNC_SUCCESS_FIRST("Sync Success - First"),
        SYNC_SUCCESS_LAST("Sync Success - Last"),
        SYNC_FAILURE("Sync Failure"),
        SYNC_FAILURE_FIRST("Sync Failure - First"),
        SYNC_FAILURE_LAST("Sync Failure - Last"),
        DAY_VIEW("Day View"),
        DAY_VIEW_FIRST("Day View - First"),
        DAY_VIEW_LAST("Day View - Last"),
        /**
         * Some keys join words with an underscore and others with a space, as in "Day View_Swiped"
         * versus "Day View". Each key must be copied exactly, including the separator.
         */
        DAY_VIEW_SWIPED("Day View_Swiped"),
        DAY_VIEW_SWIPED_FIRST("Day View_Swiped - First"),
        DAY_VIEW_SWIPED_LAST("Day View_Swiped - Last"),
        WEEKLY_TRENDS("Weekly Trends"),
        WEEKLY_TRENDS_FIRST("Weekly Trends - First"),
        WEEKLY_TRENDS_LAST("Weekly Trends - Last"),
        REMINDER("Reminder"),
        REMINDER_FIRST("Reminder - First"),
        REMINDER_LAST("Reminder - Last"),
        REMINDER_SAVED("Reminder_Saved"),
        REMINDER_SAVED_FIRST("Reminder_Saved - First"),
        REMINDER_SAVED_LAST("Reminder_Saved - Last"),
        /**
         * EVENT_SAVED below uses "Event_Saved" while EVENT uses a different base word, so the base
         * and saved variants do not share a common prefix.
         */
        EVENT("MixpanelEvent"),
        EVENT_FIRST("MixpanelEvent - First"),
        EVENT_LAST("MixpanelEvent - Last"),
        EVENT_SAVED("Event_Saved"),
        EVENT_SAVED_FIRST("Event_Saved - First"),
        EVENT_SAVED_LAST("Event_Saved - Last"),
        STATISTICS("Statistics"),
        STATISTICS_FIRST("Statistics - First"),
        STATISTICS_LAST("Statistics - Last"),
        TYPE_OF_DIABETES("Type of Diabetes"),
        GENDER("Gender"),
        DATE_OF_BIRTH("Date of Birth"),
        HEIGHT("Height"),
        WEIGHT("Weight"),
        /**
         * The key text carries a platform suffix ("- Android"), unlike the other keys in this
         * enum.
         */
        PUSH_NOTIFICATION("Push Notification - Android"),
        PDF_REPORT("PDF Report"),
        PDF_REPORT_FIRST("PDF Report - First"),
        PDF_REPORT_LAST("PDF Report - Last"),
        FOOD("Food")
        ;

        override fun toString(): String {
            return value
        }
    }

    /**
     * Unlike the enums above, value is public and toString is not overridden.
     * SpeechStatus.NO_INTERNET_CONNECTION.toString() returns "NO_INTERNET_CONNECTION"; callers
     * must read .value to get "no internet connection".
     */
    enum class SpeechStatus(val value: String) {
        SUCCESS("success"),
        NO_INTERNET_CONNECTION("no internet connection"),
        NO_VOICE_RECORDED("no voice recorded"),
        NO_ITEMS_FOUND("no items found"),
        NO_MICROPHONE_PERMISSION("no microphone permission"),
        OTHER("other")
    }

    /**
     * The const vals from here on are compile-time String constants inlined at each use site. They
     * are plain strings, not enum members, so no type check stops one from being passed where
     * another category of value is expected.
     */
    const val C4C_CATEGORY_MOVING = "moving"
    const val C4C_CATEGORY_EATING = "eating"
    const val C4C_CATEGORY_TREATING = "treating"
    const val C4C_CATEGORY_STAYING_ON_TRACK = "staying_on_track"
    const val REMIND_ME = "remind_me"
    const val SKIP = "skip"
    const val HYPO_READING = "hypo_reading"
    const val LEARN_SOURCE_LEARN = "learn"
    const val LEARN_SOURCE_FOOD = "food"
    const val LEARN_SOURCE_EXERCISE = "exercise"
    const val LEARN_SOURCE_ADD_MEDICATION = "add medication"
    const val LEARN_SOURCE_ADD_EXERCISE = "add exercise"
    const val LEARN_SOURCE_SEARCH_FOOD = "search food"
    const val LEARN_SOURCE_HOME = "home"
    const val LEARN_SOURCE_GRAPHS = "graphs"
    const val LEARN_SOURCE_TRENDS = "trends"
    const val LEARN_SOURCE_HISTORY = "history"
    const val LEARN_SOURCE_MORE = "more"
    /**
     * These keys sit outside EventProperty. A key defined here is a raw String and cannot be
     * passed where an EventProperty is required.
     */
    const val FOOD_MIC_START_TIMESTAMP = "food_mic_start_timestamp"
    const val NUMBER_ITEMS = "number_items"
    const val FOUND_LOWERCASE = "found"
    const val NOT_FOUND_LOWERCASE = "not_found"
    const val INVALID_FORMAT_LOWERCASE = "invalid_format"
    const val CLIENT_ALERT_UPDATE = "update"
    const val CLIENT_ALERT_DISMISS = "dismiss"
    const val LOG_ACTIVITY = "Log activity"
    const val LOG_FOOD = "Log food"
    const val LOG_THIS = "log_this"
    const val CONFIRM_NEW_DOSE = "confirm_new_dose"
    const val REJECT_NEW_DOSE = "reject_new_dose"
    const val TAG_YOUR_BG = "Tag your BG"
    const val LOG_INSULIN = "Log insulin"
    const val SYNC_NOW = "Sync now"
    const val VALUE_OTHER = "Other"
    /**
     * Error labels for meter sync failures. Each is an exact string, and the identifier is not
     * always a spelled-out form of the value, so copy the value rather than rebuilding it from the
     * name.
     */
    const val ERROR_METER_SYNC_DEFAULT = "DefaultSyncError"
    const val ERROR_METER_SYNC_AUTHENTICATION_PROTOCOL_OUT_OF_DATE = "AthenticationProtocol"
    const val ERROR_METER_SYNC_TIMEOUT = "Timeout"
    const val SOURCE_SETTINGS = "Settings"
    const val SOURCE_SYNC_SPLASH = "Sync splash"
    const val SOURCE_ADD_EVENT = "Add Event"
    const val ERROR_METER_SYNC_BAD_STATE = "BadState"
    const val ERROR_METER_SYNC_METER_NOT_SUPPORTED = "MeterNotSupported"
    const val ERROR_METER_SYNC_USB_DEVICE_DEFAULT = "DefaultUsbDeviceError"
    const val ERROR_METER_SYNC_AUDIO_DEVICE_DEFAULT = "DefaultAudioDeviceError"
    const val ERROR_METER_SYNC_BLUETOOTH_DEVICE_DEFAULT = "DefaultBluetoothDeviceError"
    const val ERROR_METER_SYNC_TRANSPORT_NOT_SUPPORTED = "TransportNotSupported"
    const val ERROR_METER_SYNC_USB_CABLE_UNPLUGGED = "UsbMeterUnplugged"
    const val ERROR_METER_SYNC_AUDIO_CABLE_UNPLUGGED = "MeterUnplugged"
    const val ERROR_METER_SYNC_AUDIO_FOCUS = "AudioFocusRequestFailed"
    const val ERROR_METER_SYNC_RECORD_UNINITIALIZED = "RecordUninitialized"
    /**
     * Long values are wrapped onto the next line. The constant is still the single string shown,
     * with no joining or whitespace added.
     */
    const val ERROR_METER_SYNC_BLE_CONFIGURING_CHARACTERISTICS_TIMEOUT =
        "BleConfiguringCharacteristicsTimeout"
    const val ERROR_METER_SYNC_BLE_CONNECTION_TIMEOUT = "BleConnectionTimeout"
    const val ERROR_METER_SYNC_BLE_DISCOVER_SERVICES_EXCEPTION =
        "BleDiscoveringServicesException"
    const val ERROR_METER_SYNC_BLE_DISCOVERING_SERVICES_TIMEOUT =
        "BleDiscoveringServicesTimeout"
    const val ERROR_METER_SYNC_INCOMPATIBLE_METER = "IncompatibleMeter"
    const val ERROR_METER_SYNC_INCOMPATIBLE_UNITS = "IncompatibleUnits"
    const val ERROR_METER_SYNC_CHECKSUM = "ChecksumError"
    const val ERROR_METER_SYNC_PARAMETER_DETECTION = "ParameterDetection"
    const val ERROR_METER_SYNC_MICROCONTROLLER_TIMEOUT = "MicrocontrollerTimeout"
    const val ERROR_METER_SYNC_SAVING_TO_DATABASE = "SavingToDatabase"
    const val ERROR_METER_SYNC_PARSE = "ParseError"
    /**
     * Device-type values overlap with therapy-type values below: DEVICE_TYPE_NONE and
     * THERAPY_TYPE_NONE are both "none", and DEVICE_TYPE_PUMP and THERAPY_TYPE_PUMP are both
     * "pump". A received string alone does not tell which set it came from.
     */
    const val DEVICE_TYPE_CGM = "cgm"
    const val DEVICE_TYPE_METER = "meter"
    const val DEVICE_TYPE_PUMP = "pump"
    const val DEVICE_TYPE_INSULIN_PEN = "insulin_pen"
    const val DEVICE_TYPE_FITNESS_APP = "fitness_app"
    const val DEVICE_TYPE_NONE = "none"
    /**
     * Therapy-type values. They share lowercase styling with the device types above and overlap
     * with them on "pump" and "none".
     */
    const val THERAPY_TYPE_INJECTABLES = "injectables"
    const val THERAPY_TYPE_PENS = "pens"
    const val THERAPY_TYPE_PILLS = "pills"
    const val THERAPY_TYPE_PUMP = "pump"
    const val THERAPY_TYPE_NONE = "none"
    const val MANUAL = "manual"
    /**
     * booleanToSuccessString returns these two values. Editing either string changes every label
     * that helper produces.
     */
    const val VALUE_SUCCESS = "Success"
    const val VALUE_FAILURE = "Failure"
    const val VALUE_BLOOD_SUGAR = "Blood Sugar"
    const val VALUE_INSULIN = "Insulin"
    const val VALUE_MEDICATION = "Medication"
    const val VALUE_CUSTOM = "Custom"
    const val VALUE_PATIENT = "Patient"
    const val VALUE_USB = "USB"
    const val VALUE_BLE_DEVICE = "BLE Device"
    const val VALUE_KIOSK = "Kiosk"
    const val VALUE_MANUAL = "Manual"
    const val VALUE_OFF = "Off"
    /**
     * Several lowercase variants duplicate capitalised constants (for example VALUE_INSULIN
     * "Insulin" and VALUE_INSULIN_LOWERCASE "insulin"). They are distinct strings, and comparisons
     * against them are case-sensitive.
     */
    const val VALUE_MEDICATION_LOWERCASE = "medication"
    const val VALUE_INSULIN_LOWERCASE = "insulin"
    const val VALUE_FOOD = "Food"
    const val VALUE_FOOD_LOWERCASE = "food"
    const val VALUE_EXERCISE = "Exercise"
    const val VALUE_EXERCISE_LOWERCASE = "exercise"
    const val VALUE_NOTE = "Note"
    const val VALUE_NOTES_LOWERCASE = "notes"
    const val VALUE_DIABETES_LOWERCASE = "diabetes"
    const val SOURCE_HOME = "Home"
    const val SOURCE_HISTORY = "History"
    const val SOURCE_STATS = "Statistics"
    const val CAMERA = "camera"
    const val SOURCE_SIDE_MENU = "Side Menu"
    const val VALUE_DONE = "Done"
    const val VALUE_CGM = "CGM"
    const val VALUE_METER = "Meter"
    const val VALUE_INSULIN_PUMP = "Insulin Pump"
    const val VALUE_HOME_SCREEN = "Home Screen"
    const val STATUS = "status"
    const val VALUE_OK = "Ok"
    const val VALUE_NONE = "None"
    const val VALUE_ANDROID = "Android"
    const val TITRATION_PERIOD = "titration_period"
    /**
     * The ISIPI_SOURCE_* values repeat strings used elsewhere: ISIPI_SOURCE_MEDICATION equals
     * VALUE_MEDICATION_LOWERCASE, ISIPI_SOURCE_INSULIN equals VALUE_INSULIN_LOWERCASE, and
     * ISIPI_SOURCE_MORE equals LEARN_SOURCE_MORE, all as plain text. Code comparing strings cannot
     * tell which constant produced them.
     */
    const val ISIPI_SOURCE_MEDICATION = "medication"
    const val ISIPI_SOURCE_INSULIN = "insulin"
    const val ISIPI_SOURCE_ISI = "isi"
    const val ISIPI_SOURCE_MORE = "more"
    const val VALUE_ON = "On"
    const val VALUE_AUTOMATIC = "Automatic"
    const val VALUE_AUDIO = "Audio"
    const val VALUE_CANCEL_LOWERCASE = "cancel"
    const val VALUE_MSB = "MSB"
    /**
     * Direction values, paired with the EventProperty DIRECTION key ("direction"). Only these two
     * strings are defined for it here.
     */
    const val DIRECTION_FORWARD = "forward"
    const val DIRECTION_BACKWARD = "backward"
    const val VALUE_TOOK_IT = "Took It"
    const val VALUE_SKIP = "Skip"
    const val VALUE_SNOOZE = "Snooze 15 Min"
    const val VALUE_TESTED = "Tested"
    const val VALUE_ADHERENCE_CARD = "Adherence Card"
    const val VALUE_READING = "Reading"
}
