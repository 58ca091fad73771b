/*
 * Maps names to integer identifiers as compile-time constants, with no code to run. Any class that
 * reads a field gets the number copied in when it is compiled, so edits here require rebuilding
 * those classes. Name order and value order diverge, so neither can stand in for the other.
 */
package io.marketing.dialogs;

public final class StringRes {
	public static final int abc_action_bar_home_description = 2131230819;
	public static final int abc_action_bar_up_description = 2131230821;
	public static final int abc_action_menu_overflow_description = 2131230828;
	/**
	 * Out of value order: at 2131231103 it sits between 2131230828 and 2131230852. It is one below
	 * abc_menu_sym_shortcut_label, and from that field through abc_toolbar_collapse_description
	 * the values run consecutively from 2131231104 to 2131231114.
	 */
	public static final int abc_action_mode_done = 2131231103;
	public static final int abc_activity_chooser_view_see_all = 2131230852;
	public static final int abc_activitychooserview_choose_application = 2131230868;
	public static final int abc_capital_off = 2131230878;
	public static final int abc_capital_on = 2131230894;
	public static final int abc_menu_alt_shortcut_label = 2131230895;
	public static final int abc_menu_ctrl_shortcut_label = 2131230980;
	public static final int abc_menu_delete_shortcut_label = 2131230981;
	public static final int abc_menu_enter_shortcut_label = 2131230982;
	public static final int abc_menu_function_shortcut_label = 2131230983;
	public static final int abc_menu_meta_shortcut_label = 2131231072;
	public static final int abc_menu_shift_shortcut_label = 2131231075;
	public static final int abc_menu_space_shortcut_label = 2131231094;
	public static final int abc_menu_sym_shortcut_label = 2131231104;
	public static final int abc_prepend_shortcut_label = 2131231105;
	public static final int abc_search_hint = 2131231106;
	public static final int abc_searchview_description_clear = 2131231107;
	public static final int abc_searchview_description_query = 2131231108;
	public static final int abc_searchview_description_search = 2131231109;
	public static final int abc_searchview_description_submit = 2131231110;
	public static final int abc_searchview_description_voice = 2131231111;
	public static final int abc_shareactionprovider_share_with = 2131231112;
	public static final int abc_shareactionprovider_share_with_application = 2131231113;
	public static final int abc_toolbar_collapse_description = 2131231114;
	public static final int define_roundedimageview = 2131231197;
	/**
	 * The nine library_roundedimageview_ fields hold consecutive values 2131231259 to 2131231267
	 * in name order.
	 */
	public static final int library_roundedimageview_author = 2131231259;
	public static final int library_roundedimageview_authorWebsite = 2131231260;
	public static final int library_roundedimageview_isOpenSource = 2131231261;
	public static final int library_roundedimageview_libraryDescription = 2131231262;
	public static final int library_roundedimageview_libraryName = 2131231263;
	public static final int library_roundedimageview_libraryVersion = 2131231264;
	public static final int library_roundedimageview_libraryWebsite = 2131231265;
	public static final int library_roundedimageview_licenseId = 2131231266;
	public static final int library_roundedimageview_repositoryLink = 2131231267;
	/**
	 * The nine rating_dialog_ fields likewise run from 2131231346 to 2131231354 with no other
	 * field between them, so cancel is lowest and suggestions highest.
	 */
	public static final int rating_dialog_cancel = 2131231346;
	public static final int rating_dialog_experience = 2131231347;
	public static final int rating_dialog_feedback_title = 2131231348;
	public static final int rating_dialog_leave_email_if_you_want = 2131231349;
	public static final int rating_dialog_maybe_later = 2131231350;
	public static final int rating_dialog_never = 2131231351;
	public static final int rating_dialog_please_rate = 2131231352;
	public static final int rating_dialog_submit = 2131231353;
	public static final int rating_dialog_suggestions = 2131231354;
	public static final int search_menu_title = 2131231374;
	/**
	 * The last field, 2131231393, is the largest value here, and the first, 2131230819, is the
	 * smallest. Every field therefore lies within a span of 574.
	 */
	public static final int status_bar_notification_info_overflow = 2131231393;
}
