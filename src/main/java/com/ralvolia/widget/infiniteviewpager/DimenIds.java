/*
 * Holds int constants naming dimension resources, grouped by name prefix: compat button and
 * notification sizes, indicator defaults, notification layout sizes and subtitle drawing sizes.
 * Every field is a static final int literal, so the compiler inlines it wherever it is read.
 * Editing a value here only reaches callers that are recompiled.
 */
package com.ralvolia.widget.infiniteviewpager;

/**
 * Dimension resource ids.
 *
 */
public final class DimenIds {

	/**
	 * Seven compat_ fields: four button insets and paddings split into horizontal and vertical, a
	 * control corner size, and the max width and height of a large notification icon.
	 */
	public static final int compat_button_inset_horizontal_material = 2131558597;
	public static final int compat_button_inset_vertical_material = 2131558598;
	public static final int compat_button_padding_horizontal_material = 2131558599;
	public static final int compat_button_padding_vertical_material = 2131558600;
	public static final int compat_control_corner_material = 2131558601;
	public static final int compat_notification_large_icon_max_height = 2131558602;
	public static final int compat_notification_large_icon_max_width = 2131558603;
	/**
	 * Indicator defaults: circle radius and stroke width, line gap, line and stroke widths, and
	 * the title indicator's paddings, heights and text size.
	 */
	public static final int default_circle_indicator_radius = 2131558621;
	public static final int default_circle_indicator_stroke_width = 2131558622;
	public static final int default_line_indicator_gap_width = 2131558623;
	public static final int default_line_indicator_line_width = 2131558624;
	public static final int default_line_indicator_stroke_width = 2131558625;
	public static final int default_title_indicator_clip_padding = 2131558627;
	public static final int default_title_indicator_footer_indicator_height = 2131558628;
	public static final int default_title_indicator_footer_indicator_underline_padding = 2131558629;
	public static final int default_title_indicator_footer_line_height = 2131558630;
	public static final int default_title_indicator_footer_padding = 2131558631;
	public static final int default_title_indicator_text_size = 2131558632;
	public static final int default_title_indicator_title_padding = 2131558633;
	public static final int default_title_indicator_top_padding = 2131558634;
	/**
	 * Fifteen notification_ fields cover icon sizes, margins, paddings and text sizes; two of them
	 * are variants of the top pad.
	 */
	public static final int notification_action_icon_size = 2131558901;
	public static final int notification_action_text_size = 2131558902;
	public static final int notification_big_circle_margin = 2131558903;
	public static final int notification_content_margin_start = 2131558904;
	public static final int notification_large_icon_height = 2131558906;
	public static final int notification_large_icon_width = 2131558907;
	public static final int notification_main_column_padding_top = 2131558908;
	public static final int notification_media_narrow_margin = 2131558909;
	public static final int notification_right_icon_size = 2131558910;
	public static final int notification_right_side_padding_top = 2131558911;
	public static final int notification_small_icon_background_padding = 2131558912;
	public static final int notification_small_icon_size_as_large = 2131558913;
	public static final int notification_subtext_size = 2131558914;
	public static final int notification_top_pad = 2131558915;
	public static final int notification_top_pad_large_text = 2131558916;
	/**
	 * Four subtitle_ fields for corner radius, outline width, and shadow offset and radius, again
	 * with consecutive values.
	 */
	public static final int subtitle_corner_radius = 2131559076;
	public static final int subtitle_outline_width = 2131559077;
	public static final int subtitle_shadow_offset = 2131559078;
	public static final int subtitle_shadow_radius = 2131559079;
}
