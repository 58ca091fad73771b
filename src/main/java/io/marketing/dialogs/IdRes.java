/*
 * Holds named integer identifiers as compile-time constants, with no methods and no mutable state,
 * so other code can refer to an identifier by field name instead of writing the number. Every
 * field is a static final int set from a literal. Java therefore copies each value into any class
 * that reads it, and reading a field does not even initialize this class. Field order follows the
 * names as text, not the values, so the fields cannot be searched as a sorted table.
 */
package io.marketing.dialogs;

/**
 * Declared final, so no subclass can add or hide identifiers. No constructor is written, so Java
 * supplies a public no-argument one, but an instance holds nothing because every member is static.
 */
public final class IdRes {
	/**
	 * A changed value reaches a reader only after that reader is recompiled, because the old
	 * number was copied into it when it was built; change values and their readers together.
	 */
	public static final int accessibility_action_clickable_span = 2131165269;
	/**
	 * As constant variables these fields can serve as switch case labels. Two fields with equal
	 * values used in one switch would be rejected at compile time as duplicate labels.
	 */
	public static final int accessibility_custom_action_0 = 2131165270;
	public static final int accessibility_custom_action_1 = 2131165271;
	/**
	 * Suffixes sort as text, so _10 comes right after _1 and before _2. Values follow that text
	 * order too: _0 plus 2 gives 2131165272, which is _10, not _2.
	 */
	public static final int accessibility_custom_action_10 = 2131165272;
	public static final int accessibility_custom_action_11 = 2131165273;
	public static final int accessibility_custom_action_12 = 2131165274;
	public static final int accessibility_custom_action_13 = 2131165275;
	public static final int accessibility_custom_action_14 = 2131165276;
	public static final int accessibility_custom_action_15 = 2131165277;
	public static final int accessibility_custom_action_16 = 2131165278;
	/**
	 * The values jump here: _16 is 2131165278 but _17 is 2131165317, a gap of 39, and _2 continues
	 * from there at 2131165320. A loop over suffixes cannot compute an identifier by adding the
	 * suffix to a base value.
	 */
	public static final int accessibility_custom_action_17 = 2131165317;
	public static final int accessibility_custom_action_18 = 2131165318;
	public static final int accessibility_custom_action_19 = 2131165319;
	public static final int accessibility_custom_action_2 = 2131165320;
	public static final int accessibility_custom_action_20 = 2131165321;
	public static final int accessibility_custom_action_21 = 2131165322;
	public static final int accessibility_custom_action_22 = 2131165323;
	public static final int accessibility_custom_action_23 = 2131165324;
	public static final int accessibility_custom_action_24 = 2131165325;
	public static final int accessibility_custom_action_25 = 2131165326;
	public static final int accessibility_custom_action_26 = 2131165327;
	public static final int accessibility_custom_action_27 = 2131165328;
	public static final int accessibility_custom_action_28 = 2131165329;
	public static final int accessibility_custom_action_29 = 2131165330;
	public static final int accessibility_custom_action_3 = 2131165331;
	public static final int accessibility_custom_action_30 = 2131165332;
	public static final int accessibility_custom_action_31 = 2131165333;
	public static final int accessibility_custom_action_4 = 2131165334;
	public static final int accessibility_custom_action_5 = 2131165335;
	public static final int accessibility_custom_action_6 = 2131165336;
	public static final int accessibility_custom_action_7 = 2131165337;
	public static final int accessibility_custom_action_8 = 2131165338;
	public static final int accessibility_custom_action_9 = 2131165339;
	/**
	 * From action_bar through action_mode_bar_stub the values rise by one per field, 2131165343 to
	 * 2131165357. The one break in that run is the field that follows.
	 */
	public static final int action_bar = 2131165343;
	public static final int action_bar_activity_content = 2131165344;
	public static final int action_bar_container = 2131165345;
	public static final int action_bar_root = 2131165346;
	public static final int action_bar_spinner = 2131165347;
	public static final int action_bar_subtitle = 2131165348;
	public static final int action_bar_title = 2131165349;
	public static final int action_container = 2131165350;
	public static final int action_context_bar = 2131165351;
	public static final int action_divider = 2131165352;
	public static final int action_image = 2131165353;
	public static final int action_menu_divider = 2131165354;
	public static final int action_menu_presenter = 2131165355;
	public static final int action_mode_bar = 2131165356;
	public static final int action_mode_bar_stub = 2131165357;
	/**
	 * At 2131165316 this value is below both neighbours, 2131165357 and 2131165358, and lies just
	 * under accessibility_custom_action_17 at 2131165317.
	 */
	public static final int action_mode_close_button = 2131165316;
	public static final int action_text = 2131165358;
	public static final int actions = 2131165359;
	public static final int activity_chooser_view_content = 2131165360;
	public static final int add = 2131165367;
	public static final int alertTitle = 2131165372;
	public static final int async = 2131165378;
	public static final int blocking = 2131165396;
	public static final int buttonPanel = 2131165429;
	public static final int caseProgress = 2131165443;
	public static final int checkbox = 2131165461;
	public static final int checked = 2131165463;
	public static final int chronometer = 2131165465;
	public static final int clamp = 2131165467;
	/**
	 * This 2131165217 and textTitle at 2131165193 are the two smallest values in the class, though
	 * both sit mid-list by name.
	 */
	public static final int content = 2131165217;
	public static final int contentPanel = 2131165478;
	public static final int custom = 2131165482;
	public static final int customPanel = 2131165483;
	public static final int decor_content_parent = 2131165488;
	public static final int default_activity_button = 2131165489;
	public static final int dialog_button = 2131165491;
	/**
	 * The twelve dialog_rating_ fields take consecutive values 2131165492 through 2131165503 in
	 * name order, so cancel is lowest and title highest. No other field falls in that range, so a
	 * range check on those bounds matches exactly this group.
	 */
	public static final int dialog_rating_button_feedback_cancel = 2131165492;
	public static final int dialog_rating_button_feedback_submit = 2131165493;
	public static final int dialog_rating_button_negative = 2131165494;
	public static final int dialog_rating_button_positive = 2131165495;
	public static final int dialog_rating_buttons = 2131165496;
	public static final int dialog_rating_email = 2131165497;
	public static final int dialog_rating_feedback = 2131165498;
	public static final int dialog_rating_feedback_buttons = 2131165499;
	public static final int dialog_rating_feedback_title = 2131165500;
	public static final int dialog_rating_icon = 2131165501;
	public static final int dialog_rating_rating_bar = 2131165502;
	public static final int dialog_rating_title = 2131165503;
	public static final int edit_query = 2131165523;
	public static final int expand_activities_button = 2131165531;
	public static final int expanded_menu = 2131165532;
	public static final int forever = 2131165545;
	public static final int group_divider = 2131165567;
	public static final int home = 2131165574;
	public static final int icon = 2131165577;
	public static final int icon_group = 2131165580;
	public static final int image = 2131165583;
	public static final int imageClose = 2131165585;
	public static final int imageView = 2131165598;
	public static final int info = 2131165602;
	public static final int italic = 2131165606;
	public static final int line1 = 2131165651;
	public static final int line3 = 2131165652;
	public static final int listMode = 2131165670;
	public static final int list_item = 2131165672;
	public static final int message = 2131165704;
	public static final int mirror = 2131165706;
	public static final int multiply = 2131165708;
	public static final int none = 2131165712;
	public static final int normal = 2131165713;
	public static final int notification_background = 2131165729;
	public static final int notification_main_column = 2131165730;
	public static final int notification_main_column_container = 2131165731;
	public static final int off = 2131165732;
	public static final int on = 2131165733;
	public static final int parentPanel = 2131165745;
	public static final int progress_circular = 2131165807;
	public static final int progress_horizontal = 2131165808;
	public static final int radio = 2131165813;
	public static final int repeat = 2131165830;
	public static final int right_icon = 2131165837;
	public static final int right_side = 2131165838;
	public static final int screen = 2131165842;
	public static final int scrollIndicatorDown = 2131165843;
	public static final int scrollIndicatorUp = 2131165844;
	public static final int scrollView = 2131165845;
	/**
	 * The ten search_ fields likewise run consecutively from 2131165846 to 2131165855, between
	 * scrollView at 2131165845 and select_dialog_listview at 2131165880.
	 */
	public static final int search_badge = 2131165846;
	public static final int search_bar = 2131165847;
	public static final int search_button = 2131165848;
	public static final int search_close_btn = 2131165849;
	public static final int search_edit_frame = 2131165850;
	public static final int search_go_btn = 2131165851;
	public static final int search_mag_icon = 2131165852;
	public static final int search_plate = 2131165853;
	public static final int search_src_text = 2131165854;
	public static final int search_voice_btn = 2131165855;
	public static final int select_dialog_listview = 2131165880;
	public static final int shortcut = 2131165885;
	public static final int spacer = 2131165899;
	public static final int split_action_bar = 2131165908;
	public static final int src_atop = 2131165911;
	public static final int src_in = 2131165912;
	public static final int src_over = 2131165913;
	public static final int submenuarrow = 2131165920;
	public static final int submit_area = 2131165921;
	public static final int tabMode = 2131165924;
	/**
	 * The eight tag_ fields run from 2131165938 to 2131165945. text follows at 2131165946, but
	 * text2 is 2131165948, so 2131165947 belongs to no field here.
	 */
	public static final int tag_accessibility_actions = 2131165938;
	public static final int tag_accessibility_clickable_spans = 2131165939;
	public static final int tag_accessibility_heading = 2131165940;
	public static final int tag_accessibility_pane_title = 2131165941;
	public static final int tag_screen_reader_focusable = 2131165942;
	public static final int tag_transition_group = 2131165943;
	public static final int tag_unhandled_key_event_manager = 2131165944;
	public static final int tag_unhandled_key_listeners = 2131165945;
	/**
	 * textDescription at 2131165290 sits far below text at 2131165946, and textNext at 2131166000
	 * exceeds text2 at 2131165948. Name order and value order disagree even within one prefix.
	 */
	public static final int textDescription = 2131165290;
	public static final int textNext = 2131166000;
	public static final int textSpacerNoButtons = 2131166018;
	public static final int textSpacerNoTitle = 2131166019;
	public static final int textTitle = 2131165193;
	public static final int text = 2131165946;
	public static final int text2 = 2131165948;
	public static final int time = 2131166031;
	public static final int title = 2131166032;
	public static final int titleDividerNoCustom = 2131166033;
	public static final int title_template = 2131166034;
	public static final int topPanel = 2131166039;
	public static final int unchecked = 2131166041;
	public static final int uniform = 2131166043;
	public static final int up = 2131166044;
	/**
	 * At 2131166074 this is the largest value in the class, 16,317,573 below Integer.MAX_VALUE of
	 * 2147483647. Adding more than that to any field silently wraps to a negative int.
	 */
	public static final int wrap_content = 2131166074;
}
