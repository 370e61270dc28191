/*
 * Holds int identifiers, one per name, read by field reference with no methods or mutable state.
 * Values rise strictly in declaration order. Four fields are left blank and assigned in the static
 * block at the end, which makes those four run-time reads rather than inlined constants.
 */
package app.resources.ids;

public final class StringIds {
    /**
     * Starting value of the abc_ run. Its 31 fields count up by one to 2131624020.
     */
    public static final int abc_action_bar_home_description = 2131623990;

    public static final int abc_action_bar_home_description_format = 2131623991;

    public static final int abc_action_bar_home_subtitle_description_format = 2131623992;

    public static final int abc_action_bar_up_description = 2131623993;

    public static final int abc_action_menu_overflow_description = 2131623994;

    public static final int abc_action_mode_done = 2131623995;

    public static final int abc_activity_chooser_view_see_all = 2131623996;

    public static final int abc_activitychooserview_choose_application = 2131623997;

    public static final int abc_capital_off = 2131623998;

    public static final int abc_capital_on = 2131623999;

    public static final int abc_font_family_body_1_material = 2131624000;

    public static final int abc_font_family_body_2_material = 2131624001;

    public static final int abc_font_family_button_material = 2131624002;

    public static final int abc_font_family_caption_material = 2131624003;

    public static final int abc_font_family_display_1_material = 2131624004;

    public static final int abc_font_family_display_2_material = 2131624005;

    public static final int abc_font_family_display_3_material = 2131624006;

    public static final int abc_font_family_display_4_material = 2131624007;

    public static final int abc_font_family_headline_material = 2131624008;

    public static final int abc_font_family_menu_material = 2131624009;

    public static final int abc_font_family_subhead_material = 2131624010;

    public static final int abc_font_family_title_material = 2131624011;

    public static final int abc_search_hint = 2131624012;

    public static final int abc_searchview_description_clear = 2131624013;

    public static final int abc_searchview_description_query = 2131624014;

    public static final int abc_searchview_description_search = 2131624015;

    public static final int abc_searchview_description_submit = 2131624016;

    public static final int abc_searchview_description_voice = 2131624017;

    public static final int abc_shareactionprovider_share_with = 2131624018;

    public static final int abc_shareactionprovider_share_with_application = 2131624019;

    public static final int abc_toolbar_collapse_description = 2131624020;

    /**
     * Jumps from 2131624020 to 2131624107. The 86 values from 2131624021 to 2131624106 match no
     * field here.
     */
    public static final int mr_button_content_description = 2131624107;

    public static final int mr_cast_button_connected = 2131624108;

    public static final int mr_cast_button_connecting = 2131624109;

    public static final int mr_cast_button_disconnected = 2131624110;

    public static final int mr_chooser_searching = 2131624111;

    public static final int mr_chooser_title = 2131624112;

    public static final int mr_controller_album_art = 2131624113;

    public static final int mr_controller_casting_screen = 2131624114;

    public static final int mr_controller_close_description = 2131624115;

    /**
     * Blank final, set to 2131624116 in the static block. That value sits between
     * mr_controller_close_description (2131624115) and mr_controller_disconnect (2131624117).
     */
    public static final int mr_controller_collapse_group;

    public static final int mr_controller_disconnect = 2131624117;

    /**
     * Blank final, set to 2131624118 in the static block, between mr_controller_disconnect and
     * mr_controller_no_info_available.
     */
    public static final int mr_controller_expand_group;

    public static final int mr_controller_no_info_available = 2131624119;

    public static final int mr_controller_no_media_selected = 2131624120;

    public static final int mr_controller_pause = 2131624121;

    public static final int mr_controller_play = 2131624122;

    public static final int mr_controller_stop = 2131624123;

    public static final int mr_controller_volume_slider = 2131624124;

    /**
     * Blank, with this field and the next taking 2131624125 and 2131624126 just after
     * mr_controller_volume_slider.
     */
    public static final int mr_system_route_name;

    public static final int mr_user_route_category_name;

    /**
     * Fourteen values, 2131624127 to 2131624140, are skipped before this field.
     */
    public static final int search_menu_title = 2131624141;

    public static final int status_bar_notification_info_overflow = 2131624142;

    static {
        // Each of the four blank fields must be assigned exactly once here, or the class will not
        // compile.
        mr_controller_collapse_group = 2131624116;
        mr_controller_expand_group = 2131624118;
        mr_system_route_name = 2131624125;
        mr_user_route_category_name = 2131624126;
    }
}
