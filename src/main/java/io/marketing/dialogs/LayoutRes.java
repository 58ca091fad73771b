/*
 * Names integer identifiers as compile-time constants with no behaviour. Readers get each number
 * copied in when they are compiled, so changing a value here means rebuilding those readers.
 */
package io.marketing.dialogs;

public final class LayoutRes {
	/**
	 * Field order here also matches ascending value. The first field, 2130903040, is the smallest
	 * and the last, 2130903270, the largest, so a binary search over the fields in this order
	 * would hold.
	 */
	public static final int abc_action_bar_title_item = 2130903040;
	/**
	 * After a gap of ten from the first field, the abc_ fields from here to abc_tooltip run one
	 * per value from 2130903050 to 2130903076, 27 fields in all.
	 */
	public static final int abc_action_bar_up_container = 2130903050;
	public static final int abc_action_menu_item_layout = 2130903051;
	public static final int abc_action_menu_layout = 2130903052;
	public static final int abc_action_mode_bar = 2130903053;
	public static final int abc_action_mode_close_item_material = 2130903054;
	public static final int abc_activity_chooser_view = 2130903055;
	public static final int abc_activity_chooser_view_list_item = 2130903056;
	public static final int abc_alert_dialog_button_bar_material = 2130903057;
	public static final int abc_alert_dialog_material = 2130903058;
	public static final int abc_alert_dialog_title_material = 2130903059;
	public static final int abc_cascading_menu_item_layout = 2130903060;
	public static final int abc_dialog_title_material = 2130903061;
	public static final int abc_expanded_menu_layout = 2130903062;
	public static final int abc_list_menu_item_checkbox = 2130903063;
	public static final int abc_list_menu_item_icon = 2130903064;
	public static final int abc_list_menu_item_layout = 2130903065;
	public static final int abc_list_menu_item_radio = 2130903066;
	public static final int abc_popup_menu_header_item_layout = 2130903067;
	public static final int abc_popup_menu_item_layout = 2130903068;
	public static final int abc_screen_content_include = 2130903069;
	public static final int abc_screen_simple = 2130903070;
	public static final int abc_screen_simple_overlay_action_mode = 2130903071;
	public static final int abc_screen_toolbar = 2130903072;
	public static final int abc_search_dropdown_item_icons_2line = 2130903073;
	public static final int abc_search_view = 2130903074;
	public static final int abc_select_dialog_material = 2130903075;
	public static final int abc_tooltip = 2130903076;
	/**
	 * The remaining fields leave wide gaps, for example 101 between custom_dialog at 2130903116
	 * and marketing_dialog at 2130903217. No value can be derived from a neighbour.
	 */
	public static final int custom_dialog = 2130903116;
	public static final int marketing_dialog = 2130903217;
	public static final int notification_action = 2130903230;
	public static final int notification_action_tombstone = 2130903231;
	public static final int notification_template_custom_big = 2130903239;
	public static final int notification_template_icon_group = 2130903240;
	public static final int notification_template_part_chronometer = 2130903244;
	public static final int notification_template_part_time = 2130903245;
	public static final int rating_dialog = 2130903260;
	public static final int select_dialog_item_material = 2130903263;
	public static final int select_dialog_multichoice_material = 2130903264;
	public static final int select_dialog_singlechoice_material = 2130903265;
	public static final int support_simple_spinner_dropdown_item = 2130903270;
}
