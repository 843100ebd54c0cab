/*
 * Holds integer identifiers for the drawable resources of the androidx.appcompat package, one
 * public static int field per drawable name. Code refers to a drawable by field name and passes
 * the number to Android resource lookups such as Resources.getDrawable or
 * ContextCompat.getDrawable. The class has no behaviour of its own: nothing here loads, validates
 * or caches a drawable, and there is no shared state beyond the field values themselves.
 */
package androidx.appcompat;

/**
 * Declared final, so no subclass can add or shadow entries, and every lookup resolves to exactly
 * the fields listed below.
 */
public final class R$drawable {
  /**
   * None of these fields is final, so they are not compile-time constants. A switch cannot use
   * them as case labels, and each reader sees the value stored at that moment rather than a number
   * inlined into its own code when it was compiled.
   */
  public static int abc_btn_colored_material = 2131165191;
  
  public static int abc_action_bar_item_background_material = 2131165185;
  
  public static int abc_btn_check_material_anim = 2131165188;
  
  /**
   * This is the smallest value in the class. The numbers rise by one following the alphabetical
   * order of the names, not the order of the fields here, so moving a field within this file
   * changes nothing about which number a name carries.
   */
  public static int abc_ab_share_pack_mtrl_alpha = 2131165184;
  
  public static int abc_btn_default_mtrl_shape = 2131165192;
  
  public static int abc_ic_menu_share_mtrl_alpha = 2131165215;
  
  public static int abc_btn_check_to_on_mtrl_015 = 2131165190;
  
  /**
   * This name has neither the abc_ nor the btn_ prefix but shares the same sequence, falling
   * alphabetically after every btn_ entry and just before the two tooltip_frame fields.
   */
  public static int test_level_drawable = 2131165307;
  
  public static int abc_btn_switch_to_on_mtrl_00012 = 2131165198;
  
  public static int abc_tab_indicator_mtrl_alpha = 2131165252;
  
  public static int abc_ic_menu_overflow_material = 2131165212;
  
  public static int abc_tab_indicator_material = 2131165251;
  
  public static int abc_ic_commit_search_api_mtrl_alpha = 2131165208;
  
  public static int abc_ic_menu_selectall_mtrl_alpha = 2131165214;
  
  public static int abc_ratingbar_small_material = 2131165236;
  
  public static int tooltip_frame_light = 2131165309;
  
  public static int abc_btn_check_material = 2131165187;
  
  /**
   * The holo_dark and holo_light names are separate fields with adjacent values. Nothing in this
   * class picks one by theme, so the caller must name the variant it wants.
   */
  public static int abc_item_background_holo_dark = 2131165218;
  
  public static int abc_edit_text_material = 2131165204;
  
  public static int abc_list_divider_mtrl_alpha = 2131165221;
  
  public static int abc_btn_radio_material_anim = 2131165194;
  
  public static int abc_ratingbar_indicator_material = 2131165234;
  
  public static int abc_textfield_search_material = 2131165261;
  
  public static int abc_ic_clear_material = 2131165207;
  
  public static int btn_radio_on_to_off_mtrl_animation = 2131165270;
  
  public static int abc_control_background_material = 2131165202;
  
  public static int abc_ic_arrow_drop_right_black_24dp = 2131165206;
  
  public static int abc_scrubber_primary_mtrl_alpha = 2131165240;
  
  public static int abc_text_cursor_material = 2131165253;
  
  public static int abc_textfield_default_mtrl_alpha = 2131165258;
  
  public static int abc_scrubber_control_off_mtrl_alpha = 2131165237;
  
  public static int abc_text_select_handle_middle_mtrl = 2131165255;
  
  public static int abc_dialog_material_background = 2131165203;
  
  public static int abc_ratingbar_material = 2131165235;
  
  public static int abc_item_background_holo_light = 2131165219;
  
  public static int abc_ic_menu_copy_mtrl_am_alpha = 2131165210;
  
  public static int abc_ic_ab_back_material = 2131165205;
  
  public static int abc_seekbar_thumb_material = 2131165242;
  
  public static int btn_checkbox_checked_mtrl = 2131165263;
  
  public static int abc_switch_thumb_material = 2131165249;
  
  public static int abc_list_longpressed_holo = 2131165223;
  
  public static int abc_list_focused_holo = 2131165222;
  
  public static int tooltip_frame_dark = 2131165308;
  
  public static int abc_seekbar_tick_mark_material = 2131165243;
  
  public static int abc_list_pressed_holo_dark = 2131165224;
  
  public static int abc_spinner_mtrl_am_alpha = 2131165245;
  
  public static int btn_radio_off_mtrl = 2131165267;
  
  public static int abc_btn_borderless_material = 2131165186;
  
  public static int abc_seekbar_track_material = 2131165244;
  
  public static int abc_spinner_textfield_background_material = 2131165246;
  
  public static int abc_menu_hardkey_panel_mtrl_mult = 2131165232;
  
  public static int abc_btn_radio_to_on_mtrl_000 = 2131165195;
  
  public static int abc_cab_background_top_material = 2131165200;
  
  public static int abc_star_half_black_48dp = 2131165248;
  
  /**
   * The _000 and _015 suffixes name distinct resources with neighbouring values rather than one
   * parameterised entry. The same holds for the other suffixed families such as the switch and
   * scrubber fields, so code must use the exact full name.
   */
  public static int abc_btn_check_to_on_mtrl_000 = 2131165189;
  
  public static int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165266;
  
  public static int abc_cab_background_top_mtrl_alpha = 2131165201;
  
  public static int abc_text_select_handle_right_mtrl = 2131165256;
  
  public static int abc_list_pressed_holo_light = 2131165225;
  
  public static int abc_star_black_48dp = 2131165247;
  
  public static int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165264;
  
  public static int btn_radio_on_mtrl = 2131165269;
  
  public static int abc_list_selector_background_transition_holo_dark = 2131165226;
  
  public static int abc_ic_search_api_material = 2131165216;
  
  public static int abc_list_selector_disabled_holo_dark = 2131165228;
  
  public static int abc_scrubber_control_to_pressed_mtrl_000 = 2131165238;
  
  public static int abc_ic_voice_search_api_material = 2131165217;
  
  public static int btn_checkbox_unchecked_mtrl = 2131165265;
  
  public static int abc_scrubber_track_mtrl_alpha = 2131165241;
  
  public static int abc_scrubber_control_to_pressed_mtrl_005 = 2131165239;
  
  public static int abc_ic_go_search_api_material = 2131165209;
  
  public static int abc_ic_menu_paste_mtrl_am_alpha = 2131165213;
  
  public static int abc_text_select_handle_left_mtrl = 2131165254;
  
  public static int abc_cab_background_internal_bg = 2131165199;
  
  public static int btn_radio_off_to_on_mtrl_animation = 2131165268;
  
  public static int abc_list_selector_disabled_holo_light = 2131165229;
  
  public static int abc_list_divider_material = 2131165220;
  
  public static int abc_btn_switch_to_on_mtrl_00001 = 2131165197;
  
  public static int abc_list_selector_background_transition_holo_light = 2131165227;
  
  public static int abc_textfield_activated_mtrl_alpha = 2131165257;
  
  public static int abc_list_selector_holo_dark = 2131165230;
  
  public static int abc_textfield_search_activated_mtrl_alpha = 2131165259;
  
  public static int abc_popup_background_mtrl_mult = 2131165233;
  
  public static int abc_btn_radio_material = 2131165193;
  
  public static int abc_textfield_search_default_mtrl_alpha = 2131165260;
  
  public static int abc_list_selector_holo_light = 2131165231;
  
  public static int abc_btn_radio_to_on_mtrl_015 = 2131165196;
  
  public static int abc_ic_menu_cut_mtrl_alpha = 2131165211;
  
  public static int abc_switch_track_mtrl_alpha = 2131165250;
  
  /**
   * Private and empty, so the class cannot be instantiated and every use goes through the static
   * fields.
   */
  private R$drawable() {}
}
