/*
 * Declares int constants that name dimension resources, one field per resource. Most fields get
 * their value in their declaration. Twelve are declared without one and are assigned in the static
 * initializer below. Read together, the values rise in the same alphabetical order as the field
 * names. Nothing here computes anything. Code elsewhere passes these numbers to resource lookups,
 * so each field's value must stay paired with its name.
 */
package app.resources;

/**
 * The class is final and holds only static constants, so it works as a namespace and no instance
 * state is ever involved.
 */
public final class Dimens {

    /**
     * A field with an inline literal is a compile-time constant, so javac copies the number into
     * every class that reads it. If a value here changes, callers compiled earlier keep the old
     * number until they are recompiled too.
     */
    public static final int abc_action_bar_content_inset_material = 2131558401;
    public static final int abc_action_bar_content_inset_with_nav = 2131558402;
    public static final int abc_action_bar_default_height_material = 2131558403;
    public static final int abc_action_bar_default_padding_end_material = 2131558404;
    /**
     * Values are not contiguous. The previous field is 2131558404 and this one is 2131558407, so a
     * neighbour's id plus one does not find the next resource. Always read the named field.
     */
    public static final int abc_action_bar_default_padding_start_material = 2131558407;
    public static final int abc_action_bar_elevation_material = 2131558408;
    public static final int abc_action_bar_icon_vertical_padding_material = 2131558409;
    public static final int abc_action_bar_overflow_padding_end_material = 2131558410;
    public static final int abc_action_bar_overflow_padding_start_material = 2131558411;
    /**
     * A blank final like this has no initializer. The compiler requires exactly one assignment in
     * the static block, here at 2131558412. Because it is not a constant expression, callers are
     * not inlined with its value, it cannot be a switch case label, and reading it first runs this
     * class's static initialization.
     */
    public static final int abc_action_bar_stacked_max_height;
    public static final int abc_action_bar_stacked_tab_max_width;
    public static final int abc_action_bar_subtitle_bottom_margin_material = 2131558414;
    public static final int abc_action_bar_subtitle_top_margin_material = 2131558415;
    public static final int abc_action_button_min_height_material = 2131558416;
    public static final int abc_action_button_min_width_material = 2131558417;
    public static final int abc_action_button_min_width_overflow_material = 2131558418;
    public static final int abc_alert_dialog_button_bar_height = 2131558419;
    public static final int abc_alert_dialog_button_dimen = 2131558420;
    public static final int abc_button_inset_horizontal_material = 2131558421;
    public static final int abc_button_inset_vertical_material = 2131558422;
    public static final int abc_button_padding_horizontal_material = 2131558423;
    public static final int abc_button_padding_vertical_material = 2131558424;
    /**
     * Another blank final. It and the next field take 2131558425 and 2131558426 in the static
     * block, which fills the slot between 2131558424 above and 2131558427 below.
     */
    public static final int abc_cascading_menus_min_smallest_width;
    public static final int abc_config_prefDialogWidth;
    public static final int abc_control_corner_material = 2131558427;
    public static final int abc_control_inset_material = 2131558428;
    public static final int abc_control_padding_material = 2131558429;
    public static final int abc_dialog_corner_radius_material = 2131558430;
    public static final int abc_dialog_fixed_height_major = 2131558431;
    public static final int abc_dialog_fixed_height_minor = 2131558432;
    public static final int abc_dialog_fixed_width_major = 2131558433;
    public static final int abc_dialog_fixed_width_minor = 2131558434;
    public static final int abc_dialog_list_padding_bottom_no_buttons = 2131558435;
    public static final int abc_dialog_list_padding_top_no_title = 2131558436;
    public static final int abc_dialog_min_width_major = 2131558437;
    public static final int abc_dialog_min_width_minor = 2131558438;
    public static final int abc_dialog_padding_material = 2131558439;
    public static final int abc_dialog_padding_top_material = 2131558440;
    public static final int abc_dialog_title_divider_material = 2131558441;
    public static final int abc_disabled_alpha_material_dark = 2131558442;
    public static final int abc_disabled_alpha_material_light = 2131558443;
    /**
     * Blank finals again. They are assigned 2131558444 and 2131558445 later, which keeps the run
     * from 2131558443 to 2131558446 unbroken.
     */
    public static final int abc_dropdownitem_icon_width;
    public static final int abc_dropdownitem_text_padding_left;
    public static final int abc_dropdownitem_text_padding_right = 2131558446;
    public static final int abc_edit_text_inset_bottom_material = 2131558447;
    public static final int abc_edit_text_inset_horizontal_material = 2131558448;
    public static final int abc_edit_text_inset_top_material = 2131558449;
    public static final int abc_floating_window_z = 2131558450;
    public static final int abc_list_item_height_large_material = 2131558451;
    public static final int abc_list_item_height_material = 2131558452;
    public static final int abc_list_item_height_small_material = 2131558453;
    public static final int abc_list_item_padding_horizontal_material = 2131558454;
    public static final int abc_panel_menu_list_width = 2131558455;
    public static final int abc_progress_bar_height_material = 2131558456;
    /**
     * These two get 2131558457 and 2131558458 in the static block. Compared with an inline
     * constant, the one practical difference is that reads go through the field at run time
     * instead of a copied literal.
     */
    public static final int abc_search_view_preferred_height;
    public static final int abc_search_view_preferred_width;
    public static final int abc_seekbar_track_background_height_material = 2131558459;
    public static final int abc_seekbar_track_progress_height_material = 2131558460;
    public static final int abc_select_dialog_padding_start_material = 2131558461;
    public static final int abc_switch_padding = 2131558462;
    public static final int abc_text_size_body_1_material = 2131558463;
    public static final int abc_text_size_body_2_material = 2131558464;
    public static final int abc_text_size_button_material = 2131558465;
    public static final int abc_text_size_caption_material = 2131558466;
    public static final int abc_text_size_display_1_material = 2131558467;
    public static final int abc_text_size_display_2_material = 2131558468;
    public static final int abc_text_size_display_3_material = 2131558469;
    public static final int abc_text_size_display_4_material = 2131558470;
    public static final int abc_text_size_headline_material = 2131558471;
    public static final int abc_text_size_large_material = 2131558472;
    public static final int abc_text_size_medium_material = 2131558473;
    public static final int abc_text_size_menu_header_material = 2131558474;
    public static final int abc_text_size_menu_material = 2131558475;
    public static final int abc_text_size_small_material = 2131558476;
    public static final int abc_text_size_subhead_material = 2131558477;
    public static final int abc_text_size_subtitle_material_toolbar = 2131558478;
    public static final int abc_text_size_title_material = 2131558479;
    public static final int abc_text_size_title_material_toolbar = 2131558480;
    /**
     * The value jumps here from 2131558480 to 2131558597. Each name prefix forms its own ascending
     * run, and the numbers between the runs belong to no field in this class.
     */
    public static final int compat_button_inset_horizontal_material = 2131558597;
    public static final int compat_button_inset_vertical_material = 2131558598;
    public static final int compat_button_padding_horizontal_material = 2131558599;
    public static final int compat_button_padding_vertical_material = 2131558600;
    public static final int compat_control_corner_material = 2131558601;
    public static final int compat_notification_large_icon_max_height = 2131558602;
    public static final int compat_notification_large_icon_max_width = 2131558603;
    public static final int disabled_alpha_material_dark = 2131558718;
    public static final int disabled_alpha_material_light = 2131558719;
    public static final int highlight_alpha_material_colored = 2131558837;
    public static final int highlight_alpha_material_dark = 2131558838;
    public static final int highlight_alpha_material_light = 2131558839;
    public static final int hint_alpha_material_dark = 2131558840;
    public static final int hint_alpha_material_light = 2131558841;
    public static final int hint_pressed_alpha_material_dark = 2131558842;
    public static final int hint_pressed_alpha_material_light = 2131558843;
    public static final int notification_action_icon_size = 2131558901;
    public static final int notification_action_text_size = 2131558902;
    public static final int notification_big_circle_margin = 2131558903;
    public static final int notification_content_margin_start = 2131558904;
    /**
     * The notification run skips one value. 2131558904 is followed by 2131558906, so this group of
     * fifteen fields spans sixteen numbers.
     */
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
     * The tooltip group mixes both styles. Four fields are inline and four are assigned in the
     * static block. Merged, they cover 2131559085 through 2131559092 with no gap.
     */
    public static final int tooltip_corner_radius = 2131559085;
    public static final int tooltip_horizontal_padding = 2131559086;
    public static final int tooltip_margin = 2131559087;
    public static final int tooltip_precise_anchor_extra_offset;
    public static final int tooltip_precise_anchor_threshold;
    public static final int tooltip_vertical_padding = 2131559090;
    public static final int tooltip_y_offset_non_touch;
    public static final int tooltip_y_offset_touch;

    static {
        // Runs once, when the class is first initialized. No assignment reads another field, so
        // their order does not matter. Removing any line here is a compile error, because each
        // blank final must be definitely assigned. As a worked case, 2131558412 and 2131558413
        // fall between 2131558411 and 2131558414 above, so the merged sequence stays ascending.
        abc_action_bar_stacked_max_height = 2131558412;
        abc_action_bar_stacked_tab_max_width = 2131558413;
        abc_cascading_menus_min_smallest_width = 2131558425;
        abc_config_prefDialogWidth = 2131558426;
        abc_dropdownitem_icon_width = 2131558444;
        abc_dropdownitem_text_padding_left = 2131558445;
        abc_search_view_preferred_height = 2131558457;
        abc_search_view_preferred_width = 2131558458;
        // These four complete the tooltip run. 2131559088 and 2131559089 sit between
        // tooltip_margin at 2131559087 and tooltip_vertical_padding at 2131559090. 2131559091 and
        // 2131559092 follow after that.
        tooltip_precise_anchor_extra_offset = 2131559088;
        tooltip_precise_anchor_threshold = 2131559089;
        tooltip_y_offset_non_touch = 2131559091;
        tooltip_y_offset_touch = 2131559092;
    }

}
