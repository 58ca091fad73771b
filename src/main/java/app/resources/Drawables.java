/*
 * Declares int constants that name drawable resources, one field per resource. The mix of styles
 * is heavier here than for dimensions. Many fields are inline literals, while forty-six blank
 * finals receive their numbers in the static initializer at the end. In field order the values
 * rise with the alphabetical names, in four separate runs. Callers use a field only as an opaque
 * id passed to resource lookups.
 */
package app.resources;

/**
 * The class is final with only static constants, so it serves purely as a namespace of ids.
 */
public final class Drawables {

    /**
     * This is a blank final, assigned 2131427328 in the static block. Since it is not a
     * compile-time constant, readers load it from this class at run time, and it cannot appear as
     * a switch case label.
     */
    public static final int abc_ab_share_pack_mtrl_alpha;
    public static final int abc_action_bar_item_background_material = 2131427329;
    public static final int abc_btn_borderless_material;
    public static final int abc_btn_check_material;
    public static final int abc_btn_check_material_anim;
    /**
     * These are inline constants that javac copies into callers. Together with the next field they
     * take 2131427333 and 2131427334, which sits exactly between the static-block values
     * 2131427332 above and 2131427335 below.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131427333;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131427334;
    public static final int abc_btn_colored_material;
    public static final int abc_btn_default_mtrl_shape;
    public static final int abc_btn_radio_material;
    public static final int abc_btn_radio_material_anim;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131427339;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131427340;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131427341;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131427342;
    public static final int abc_cab_background_internal_bg;
    public static final int abc_cab_background_top_material;
    public static final int abc_cab_background_top_mtrl_alpha;
    /**
     * This is the only inline value in its neighbourhood. The fields on either side are assigned
     * 2131427345 and 2131427347 in the static block, which leaves 2131427346 for this one.
     */
    public static final int abc_control_background_material = 2131427346;
    public static final int abc_dialog_material_background;
    public static final int abc_edit_text_material;
    public static final int abc_ic_ab_back_material;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131427350;
    public static final int abc_ic_clear_material = 2131427351;
    public static final int abc_ic_commit_search_api_mtrl_alpha;
    public static final int abc_ic_go_search_api_material = 2131427353;
    public static final int abc_ic_menu_copy_mtrl_am_alpha;
    public static final int abc_ic_menu_cut_mtrl_alpha;
    public static final int abc_ic_menu_overflow_material = 2131427356;
    public static final int abc_ic_menu_paste_mtrl_am_alpha;
    public static final int abc_ic_menu_selectall_mtrl_alpha;
    public static final int abc_ic_menu_share_mtrl_alpha;
    public static final int abc_ic_search_api_material = 2131427360;
    public static final int abc_ic_star_black_16dp = 2131427361;
    public static final int abc_ic_star_black_36dp = 2131427362;
    public static final int abc_ic_star_black_48dp = 2131427363;
    public static final int abc_ic_star_half_black_16dp = 2131427364;
    public static final int abc_ic_star_half_black_36dp = 2131427365;
    public static final int abc_ic_star_half_black_48dp = 2131427366;
    public static final int abc_ic_voice_search_api_material = 2131427367;
    public static final int abc_item_background_holo_dark = 2131427368;
    public static final int abc_item_background_holo_light = 2131427369;
    public static final int abc_list_divider_material = 2131427370;
    public static final int abc_list_divider_mtrl_alpha;
    public static final int abc_list_focused_holo = 2131427372;
    public static final int abc_list_longpressed_holo = 2131427373;
    public static final int abc_list_pressed_holo_dark = 2131427374;
    public static final int abc_list_pressed_holo_light = 2131427375;
    public static final int abc_list_selector_background_transition_holo_dark = 2131427376;
    public static final int abc_list_selector_background_transition_holo_light = 2131427377;
    public static final int abc_list_selector_disabled_holo_dark = 2131427378;
    public static final int abc_list_selector_disabled_holo_light = 2131427379;
    public static final int abc_list_selector_holo_dark = 2131427380;
    public static final int abc_list_selector_holo_light = 2131427381;
    /**
     * The next five fields are all blank finals, numbered 2131427382 through 2131427386 in the
     * static block. Inline values resume at 2131427387 just after them.
     */
    public static final int abc_menu_hardkey_panel_mtrl_mult;
    public static final int abc_popup_background_mtrl_mult;
    public static final int abc_ratingbar_indicator_material;
    public static final int abc_ratingbar_material;
    public static final int abc_ratingbar_small_material;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131427387;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131427388;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131427389;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131427390;
    public static final int abc_scrubber_track_mtrl_alpha = 2131427391;
    public static final int abc_seekbar_thumb_material;
    public static final int abc_seekbar_tick_mark_material;
    public static final int abc_seekbar_track_material;
    public static final int abc_spinner_mtrl_am_alpha;
    public static final int abc_spinner_textfield_background_material;
    public static final int abc_switch_thumb_material;
    public static final int abc_switch_track_mtrl_alpha;
    public static final int abc_tab_indicator_material;
    /**
     * This sits inside a long stretch of blank finals. It holds 2131427400, between
     * abc_tab_indicator_material at 2131427399 and abc_text_cursor_material at 2131427401, both
     * assigned later.
     */
    public static final int abc_tab_indicator_mtrl_alpha = 2131427400;
    public static final int abc_text_cursor_material;
    public static final int abc_text_select_handle_left_mtrl_dark;
    public static final int abc_text_select_handle_left_mtrl_light;
    public static final int abc_text_select_handle_middle_mtrl_dark;
    public static final int abc_text_select_handle_middle_mtrl_light;
    public static final int abc_text_select_handle_right_mtrl_dark;
    public static final int abc_text_select_handle_right_mtrl_light;
    public static final int abc_textfield_activated_mtrl_alpha;
    public static final int abc_textfield_default_mtrl_alpha;
    public static final int abc_textfield_search_activated_mtrl_alpha;
    public static final int abc_textfield_search_default_mtrl_alpha;
    public static final int abc_textfield_search_material;
    /**
     * Ends the first run at 2131427413. The next field jumps to 2131427471, because ids rise
     * across prefixes but are not contiguous between them.
     */
    public static final int abc_vector_test = 2131427413;
    /**
     * These eight btn_ fields are consecutive, from 2131427471 to 2131427478. The pairs of names
     * list the still states before the animated transitions between them.
     */
    public static final int btn_checkbox_checked_mtrl = 2131427471;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131427472;
    public static final int btn_checkbox_unchecked_mtrl = 2131427473;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131427474;
    public static final int btn_radio_off_mtrl = 2131427475;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131427476;
    public static final int btn_radio_on_mtrl = 2131427477;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131427478;
    /**
     * The twelve notification fields run without a gap from 2131428359 to 2131428370. This
     * includes the last one, whose prefix differs but whose value continues the sequence.
     */
    public static final int notification_action_background = 2131428359;
    public static final int notification_bg = 2131428360;
    public static final int notification_bg_low = 2131428361;
    public static final int notification_bg_low_normal = 2131428362;
    public static final int notification_bg_low_pressed = 2131428363;
    public static final int notification_bg_normal = 2131428364;
    public static final int notification_bg_normal_pressed = 2131428365;
    public static final int notification_icon_background = 2131428366;
    public static final int notification_template_icon_bg = 2131428367;
    public static final int notification_template_icon_low_bg = 2131428368;
    public static final int notification_tile_bg = 2131428369;
    public static final int notify_panel_notification_icon_bg = 2131428370;
    /**
     * Tooltip frames close the class at 2131428725 and 2131428726. That is the highest value here,
     * consistent with the alphabetical, ascending layout.
     */
    public static final int tooltip_frame_dark = 2131428725;
    public static final int tooltip_frame_light = 2131428726;

    static {
        // Executes once, when the class is first initialized. It supplies all forty-six blank
        // finals, and none of them reads another field, so the order of the lines is free. If any
        // line is dropped, compilation fails, because each blank static final must be definitely
        // assigned exactly once.
        abc_ab_share_pack_mtrl_alpha = 2131427328;
        abc_btn_borderless_material = 2131427330;
        abc_btn_check_material = 2131427331;
        abc_btn_check_material_anim = 2131427332;
        abc_btn_colored_material = 2131427335;
        abc_btn_default_mtrl_shape = 2131427336;
        abc_btn_radio_material = 2131427337;
        abc_btn_radio_material_anim = 2131427338;
        abc_cab_background_internal_bg = 2131427343;
        abc_cab_background_top_material = 2131427344;
        abc_cab_background_top_mtrl_alpha = 2131427345;
        abc_dialog_material_background = 2131427347;
        abc_edit_text_material = 2131427348;
        abc_ic_ab_back_material = 2131427349;
        abc_ic_commit_search_api_mtrl_alpha = 2131427352;
        abc_ic_menu_copy_mtrl_am_alpha = 2131427354;
        abc_ic_menu_cut_mtrl_alpha = 2131427355;
        abc_ic_menu_paste_mtrl_am_alpha = 2131427357;
        abc_ic_menu_selectall_mtrl_alpha = 2131427358;
        abc_ic_menu_share_mtrl_alpha = 2131427359;
        abc_list_divider_mtrl_alpha = 2131427371;
        abc_menu_hardkey_panel_mtrl_mult = 2131427382;
        abc_popup_background_mtrl_mult = 2131427383;
        abc_ratingbar_indicator_material = 2131427384;
        abc_ratingbar_material = 2131427385;
        abc_ratingbar_small_material = 2131427386;
        abc_seekbar_thumb_material = 2131427392;
        abc_seekbar_tick_mark_material = 2131427393;
        abc_seekbar_track_material = 2131427394;
        abc_spinner_mtrl_am_alpha = 2131427395;
        abc_spinner_textfield_background_material = 2131427396;
        abc_switch_thumb_material = 2131427397;
        abc_switch_track_mtrl_alpha = 2131427398;
        abc_tab_indicator_material = 2131427399;
        abc_text_cursor_material = 2131427401;
        // The six text-select handles take consecutive values from 2131427402 to 2131427407,
        // alternating dark and light for left, middle and right. The textfield entries after them
        // continue from 2131427408.
        abc_text_select_handle_left_mtrl_dark = 2131427402;
        abc_text_select_handle_left_mtrl_light = 2131427403;
        abc_text_select_handle_middle_mtrl_dark = 2131427404;
        abc_text_select_handle_middle_mtrl_light = 2131427405;
        abc_text_select_handle_right_mtrl_dark = 2131427406;
        abc_text_select_handle_right_mtrl_light = 2131427407;
        abc_textfield_activated_mtrl_alpha = 2131427408;
        abc_textfield_default_mtrl_alpha = 2131427409;
        abc_textfield_search_activated_mtrl_alpha = 2131427410;
        abc_textfield_search_default_mtrl_alpha = 2131427411;
        abc_textfield_search_material = 2131427412;
    }

}
