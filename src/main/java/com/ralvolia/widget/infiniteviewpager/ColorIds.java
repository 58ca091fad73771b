/*
 * Holds int constants naming color resources: first indicator defaults, then notification colors,
 * material text colors and vpi__ theme colors, with values rising down the list. The fields are
 * compile-time constants, so any class reading them keeps its own copy of the number and must be
 * rebuilt to see a new value.
 */
package com.ralvolia.widget.infiniteviewpager;

/**
 * Color resource ids.
 *
 */
public final class ColorIds {
	
	/**
	 * The default_ fields give starting colors for the circle, line, title and underline
	 * indicators; the circle group has fill, page and stroke entries.
	 */
	public static final int default_circle_indicator_fill_color = 2131361883;
	public static final int default_circle_indicator_page_color = 2131361884;
	public static final int default_circle_indicator_stroke_color = 2131361885;
	public static final int default_line_indicator_selected_color = 2131361886;
	public static final int default_line_indicator_unselected_color = 2131361887;
	public static final int default_title_indicator_footer_color = 2131361889;
	public static final int default_title_indicator_selected_color = 2131361890;
	public static final int default_title_indicator_text_color = 2131361891;
	public static final int default_underline_indicator_selected_color = 2131361892;
	public static final int notification_action_color_filter = 2131361967;
	public static final int notification_icon_bg_color = 2131361975;
	public static final int notification_material_background_media_default_color = 2131361976;
	public static final int primary_text_default_material_dark = 2131362009;
	public static final int ripple_material_light = 2131362017;
	public static final int secondary_text_default_material_dark = 2131362020;
	public static final int secondary_text_default_material_light = 2131362021;
	/**
	 * The ten vpi__ fields form dark and light pairs, and the names in each pair differ only in
	 * the dark or light word.
	 */
	public static final int vpi__background_holo_dark = 2131362067;
	public static final int vpi__background_holo_light = 2131362068;
	public static final int vpi__bright_foreground_disabled_holo_dark = 2131362069;
	public static final int vpi__bright_foreground_disabled_holo_light = 2131362070;
	public static final int vpi__bright_foreground_holo_dark = 2131362071;
	public static final int vpi__bright_foreground_holo_light = 2131362072;
	public static final int vpi__bright_foreground_inverse_holo_dark = 2131362073;
	public static final int vpi__bright_foreground_inverse_holo_light = 2131362074;
	public static final int vpi__dark_theme = 2131362075;
	public static final int vpi__light_theme = 2131362076;
}
