/*
 * Holds int constants that name attribute resources for the pager widgets and their indicators,
 * with fields only and no methods. Each field is a static final int set from a literal, so the
 * Java compiler copies the value into every class that reads it. A changed number here reaches
 * callers only once they are rebuilt. Values rise down the list in step with the alphabetical
 * order of the names.
 */
package com.ralvolia.widget.infiniteviewpager;

/**
 * Attribute resource ids.
 *
 */
public final class AttrIds {
	
	/**
	 * Each value is used as written; nothing in this class checks ids for uniqueness or against a
	 * resource table.
	 */
	public static final int alpha = 2131034153;
	public static final int centered = 2131034193;
	public static final int clipPadding = 2131034199;
	public static final int coordinatorLayoutStyle = 2131034229;
	public static final int fadeDelay = 2131034271;
	public static final int fadeLength = 2131034273;
	public static final int fades = 2131034275;
	public static final int fillColor = 2131034283;
	public static final int font = 2131034289;
	/**
	 * The six fontProvider fields, from Authority through Query, hold one run of consecutive
	 * values.
	 */
	public static final int fontProviderAuthority = 2131034291;
	public static final int fontProviderCerts = 2131034292;
	public static final int fontProviderFetchStrategy = 2131034293;
	public static final int fontProviderFetchTimeout = 2131034294;
	public static final int fontProviderPackage = 2131034295;
	public static final int fontProviderQuery = 2131034296;
	public static final int fontStyle = 2131034297;
	public static final int fontVariationSettings = 2131034298;
	public static final int fontWeight = 2131034299;
	public static final int footerColor = 2131034300;
	public static final int footerIndicatorHeight = 2131034301;
	public static final int footerIndicatorStyle = 2131034302;
	public static final int footerIndicatorUnderlinePadding = 2131034303;
	public static final int footerLineHeight = 2131034304;
	public static final int footerPadding = 2131034305;
	public static final int gapWidth = 2131034307;
	public static final int keylines = 2131034328;
	/**
	 * Six fields carry the layout_ prefix as part of their names and must be referenced exactly as
	 * spelled.
	 */
	public static final int layout_anchor = 2131034332;
	public static final int layout_anchorGravity = 2131034333;
	public static final int layout_behavior = 2131034334;
	public static final int layout_dodgeInsetEdges = 2131034354;
	public static final int layout_insetEdge = 2131034362;
	public static final int layout_keyline = 2131034363;
	public static final int linePosition = 2131034366;
	public static final int lineWidth = 2131034367;
	public static final int pageColor = 2131034412;
	public static final int radius = 2131034446;
	public static final int selectedBold = 2131034483;
	public static final int selectedColor = 2131034484;
	public static final int snap = 2131034499;
	public static final int statusBarBackground = 2131034519;
	public static final int strokeColor = 2131034522;
	public static final int strokeWidth = 2131034523;
	public static final int titlePadding = 2131034569;
	public static final int topPadding = 2131034577;
	public static final int ttcIndex = 2131034584;
	public static final int unselectedColor = 2131034585;
	/**
	 * The six vpi...Style fields at the end hold consecutive values, each named after one
	 * indicator.
	 */
	public static final int vpiCirclePageIndicatorStyle = 2131034592;
	public static final int vpiIconPageIndicatorStyle = 2131034593;
	public static final int vpiLinePageIndicatorStyle = 2131034594;
	public static final int vpiTabPageIndicatorStyle = 2131034595;
	public static final int vpiTitlePageIndicatorStyle = 2131034596;
	public static final int vpiUnderlinePageIndicatorStyle = 2131034597;
}
