/*
 * Holds seven int constants naming integer resources, among them indicator defaults for
 * orientation, footer style, line position and fade timing; as compile-time constants they are
 * copied into every class that reads them.
 */
package com.ralvolia.widget.infiniteviewpager;

/**
 * Integer resource ids.
 *
 */
public final class IntegerIds {
	
	public static final int cancel_button_image_alpha = 2131623938;
	public static final int default_circle_indicator_orientation = 2131623941;
	public static final int default_title_indicator_footer_indicator_style = 2131623942;
	public static final int default_title_indicator_line_position = 2131623943;
	public static final int default_underline_indicator_fade_delay = 2131623944;
	public static final int default_underline_indicator_fade_length = 2131623945;
	public static final int status_bar_notification_info_maxnum = 2131623956;
}
