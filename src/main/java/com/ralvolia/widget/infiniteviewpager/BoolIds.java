/*
 * Five int constants name boolean default resources for the indicators; as static final literals
 * they are inlined into callers, which must be recompiled after a change.
 */
package com.ralvolia.widget.infiniteviewpager;

/**
 * Boolean resource ids.
 *
 */
public final class BoolIds {
	
	public static final int default_circle_indicator_centered = 2131099666;
	public static final int default_circle_indicator_snap = 2131099667;
	public static final int default_line_indicator_centered = 2131099668;
	public static final int default_title_indicator_selected_bold = 2131099669;
	public static final int default_underline_indicator_fades = 2131099670;
}
