/*
 * Holds view ids as int constants; CameraFragment passes camera, take, switchCamera and flash to
 * findViewById on its inflated layout to reach the preview and its three buttons.
 */
package com.garrivia.imagepicker;

/**
 * As static final ints with constant values, these are copied into every class that uses them when
 * compiled, so editing one here needs those classes rebuilt as well.
 */
public final class ViewIds {
    /**
     * findViewById returns null when no view in the searched tree has the given id, so a value
     * that does not match the layout leaves the caller holding null.
     */
    public static final int action0 = 2131296267;
    public static final int action_bar = 2131296269;
    public static final int action_bar_activity_content = 2131296270;
    public static final int action_bar_container = 2131296271;
    public static final int action_bar_root = 2131296272;
    public static final int action_bar_spinner = 2131296273;
    public static final int action_bar_subtitle = 2131296274;
    public static final int action_bar_title = 2131296275;
    public static final int action_container = 2131296276;
    public static final int action_context_bar = 2131296277;
    public static final int action_divider = 2131296278;
    public static final int action_image = 2131296279;
    public static final int action_menu_divider = 2131296280;
    public static final int action_menu_presenter = 2131296281;
    public static final int action_mode_bar = 2131296282;
    public static final int action_mode_bar_stub = 2131296283;
    public static final int action_mode_close_button = 2131296284;
    public static final int action_text = 2131296285;
    public static final int actions = 2131296286;
    public static final int activity_chooser_view_content = 2131296287;
    public static final int add = 2131296289;
    public static final int adjust_height = 2131296290;
    public static final int adjust_width = 2131296291;
    public static final int alertTitle = 2131296293;
    public static final int async = 2131296303;
    public static final int auto = 2131296304;
    public static final int back = 2131296305;
    public static final int barrier = 2131296306;
    public static final int blocking = 2131296309;
    public static final int bottom = 2131296313;
    public static final int buttonPanel = 2131296316;
    /**
     * Assigned to a CameraView field through the generic findViewById, so an id naming a view of
     * another type fails with a ClassCastException at that assignment.
     */
    public static final int camera = 2131296317;
    public static final int cancel_action = 2131296318;
    public static final int center = 2131296333;
    public static final int chains = 2131296336;
    public static final int checkbox = 2131296340;
    public static final int chronometer = 2131296341;
    public static final int content = 2131296346;
    public static final int contentPanel = 2131296347;
    public static final int continuous = 2131296348;
    public static final int crash_reporting_present = 2131296350;
    public static final int custom = 2131296351;
    public static final int customPanel = 2131296352;
    public static final int dark = 2131296353;
    public static final int decor_content_parent = 2131296354;
    public static final int default_activity_button = 2131296355;
    public static final int dimensions = 2131296364;
    public static final int direct = 2131296365;
    public static final int edit_query = 2131296372;
    public static final int end = 2131296375;
    public static final int end_padder = 2131296376;
    public static final int expand_activities_button = 2131296380;
    public static final int expanded_menu = 2131296381;
    public static final int fill = 2131296384;
    /**
     * Its ImageButton changes icon on each flash click and is hidden and disabled while the front
     * camera is selected.
     */
    public static final int flash = 2131296393;
    public static final int focusMarkerContainer = 2131296394;
    public static final int folderName = 2131296395;
    public static final int folderSize = 2131296396;
    public static final int folderThumbnail = 2131296397;
    public static final int forever = 2131296398;
    public static final int fragment_frame = 2131296399;
    public static final int front = 2131296406;
    public static final int gone = 2131296408;
    public static final int group_divider = 2131296409;
    public static final int highest = 2131296416;
    public static final int home = 2131296417;
    public static final int hybrid = 2131296422;
    public static final int icon = 2131296426;
    public static final int icon_group = 2131296427;
    public static final int icon_only = 2131296428;
    public static final int image = 2131296436;
    public static final int info = 2131296441;
    public static final int invisible = 2131296442;
    public static final int italic = 2131296443;
    public static final int item_touch_helper_previous_elevation = 2131296444;
    public static final int lazy = 2131296447;
    public static final int left = 2131296448;
    public static final int light = 2131296449;
    public static final int line1 = 2131296452;
    public static final int line3 = 2131296453;
    public static final int list = 2131296454;
    public static final int listMode = 2131296455;
    public static final int list_item = 2131296456;
    public static final int lowest = 2131296459;
    public static final int match_parent = 2131296463;
    public static final int max1080p = 2131296466;
    public static final int max2160p = 2131296467;
    public static final int max480p = 2131296468;
    public static final int max720p = 2131296469;
    public static final int media_actions = 2131296470;
    public static final int message = 2131296471;
    public static final int multiply = 2131296481;
    public static final int none = 2131296485;
    public static final int normal = 2131296486;
    public static final int notification_background = 2131296487;
    public static final int notification_main_column = 2131296488;
    public static final int notification_main_column_container = 2131296489;
    public static final int off = 2131296490;
    public static final int on = 2131296491;
    public static final int packed = 2131296496;
    public static final int parent = 2131296499;
    public static final int parentPanel = 2131296500;
    public static final int percent = 2131296503;
    public static final int photoThumbnail = 2131296506;
    public static final int picture = 2131296508;
    public static final int place_autocomplete_clear_button = 2131296510;
    public static final int place_autocomplete_powered_by_google = 2131296511;
    public static final int place_autocomplete_prediction_primary_text = 2131296512;
    public static final int place_autocomplete_prediction_secondary_text = 2131296513;
    public static final int place_autocomplete_progress = 2131296514;
    public static final int place_autocomplete_search_button = 2131296515;
    public static final int place_autocomplete_search_input = 2131296516;
    public static final int place_autocomplete_separator = 2131296517;
    public static final int progress_circular = 2131296520;
    public static final int progress_horizontal = 2131296521;
    public static final int qvga = 2131296524;
    public static final int radio = 2131296525;
    public static final int right = 2131296530;
    public static final int right_icon = 2131296531;
    public static final int right_side = 2131296532;
    public static final int satellite = 2131296535;
    public static final int screen = 2131296539;
    public static final int scrollIndicatorDown = 2131296541;
    public static final int scrollIndicatorUp = 2131296542;
    public static final int scrollView = 2131296543;
    public static final int search_badge = 2131296546;
    public static final int search_bar = 2131296547;
    public static final int search_button = 2131296548;
    public static final int search_close_btn = 2131296549;
    public static final int search_edit_frame = 2131296550;
    public static final int search_go_btn = 2131296551;
    public static final int search_mag_icon = 2131296552;
    public static final int search_plate = 2131296553;
    public static final int search_src_text = 2131296555;
    public static final int search_voice_btn = 2131296556;
    public static final int select_dialog_listview = 2131296559;
    public static final int shortcut = 2131296568;
    public static final int spacer = 2131296578;
    public static final int speed = 2131296579;
    public static final int split_action_bar = 2131296584;
    public static final int spread = 2131296585;
    public static final int spread_inside = 2131296586;
    public static final int src_atop = 2131296588;
    public static final int src_in = 2131296589;
    public static final int src_over = 2131296590;
    public static final int standard = 2131296591;
    public static final int start = 2131296592;
    public static final int status_bar_latest_event_content = 2131296593;
    public static final int still = 2131296594;
    public static final int strict = 2131296596;
    public static final int submenuarrow = 2131296597;
    public static final int submit_area = 2131296598;
    public static final int surface_view = 2131296599;
    public static final int surface_view_container = 2131296600;
    /**
     * Its ImageButton toggles facing between 0 and 1 on each click.
     */
    public static final int switchCamera = 2131296601;
    public static final int tabMode = 2131296603;
    public static final int tag_transition_group = 2131296604;
    public static final int tag_unhandled_key_event_manager = 2131296605;
    public static final int tag_unhandled_key_listeners = 2131296606;
    /**
     * Its ImageButton starts a capture on click, and CameraFragment.takePicture clicks it in code.
     */
    public static final int take = 2131296607;
    public static final int tap = 2131296608;
    public static final int tapWithMarker = 2131296609;
    public static final int terrain = 2131296611;
    public static final int text = 2131296612;
    public static final int text1 = 2131296614;
    public static final int text2 = 2131296615;
    public static final int textSpacerNoButtons = 2131296623;
    public static final int textSpacerNoTitle = 2131296624;
    public static final int texture_view = 2131296633;
    public static final int time = 2131296635;
    public static final int title = 2131296636;
    public static final int titleDividerNoCustom = 2131296637;
    public static final int title_template = 2131296638;
    public static final int toolbar = 2131296640;
    public static final int top = 2131296641;
    public static final int topPanel = 2131296642;
    public static final int torch = 2131296643;
    public static final int uniform = 2131296651;
    public static final int up = 2131296654;
    public static final int wide = 2131296662;
    public static final int wrap = 2131296664;
    public static final int wrap_content = 2131296665;
}
