package ie.galletro.arklowcumobile;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int conversation_background = 2131230880;
        public static int ic_action_next_item = 2131230890;
        public static int ic_action_previous_item = 2131230891;
        public static int ic_action_remove = 2131230892;
        public static int ic_cdv_splashscreen = 2131230901;
        public static int lp_progress_bar_image = 2131231022;
        public static int notification_icon = 2131231171;
        public static int splashscreen = 2131231180;

        private drawable() {
        }
    }

    public static final class layout {
        public static int biometric_activity = 2131558434;

        private layout() {
        }
    }

    public static final class string {
        public static int activity_name = 2132017179;
        public static int app_name = 2132017181;
        public static int brand_name = 2132017189;
        public static int client_only_mask_character = 2132017201;
        public static int client_only_masking_regex = 2132017202;
        public static int country = 2132017245;
        public static int csds_url = 2132017247;
        public static int custom_button_icon_description = 2132017248;
        public static int custom_button_icon_name = 2132017249;
        public static int custom_font_name_conversation_feed = 2132017250;
        public static int custom_font_name_non_conversation_feed = 2132017251;
        public static int default_web_client_id = 2132017253;
        public static int firebase_database_url = 2132017269;
        public static int gcm_defaultSenderId = 2132017272;
        public static int google_api_key = 2132017277;
        public static int google_app_id = 2132017278;
        public static int google_crash_reporting_api_key = 2132017279;
        public static int google_storage_bucket = 2132017280;
        public static int ixrerex_id_scan_take_photo_back_dl = 2132017437;
        public static int ixrerex_id_scan_take_photo_front_dl = 2132017438;
        public static int ixrerex_idtype_dl = 2132017456;
        public static int language = 2132017493;
        public static int launcher_name = 2132017494;
        public static int lp_bubble_email_links_regex = 2132017567;
        public static int lp_bubble_phone_links_regex = 2132017568;
        public static int lp_bubble_url_links_regex = 2132017569;
        public static int lp_google_maps_key = 2132017622;
        public static int lp_scroll_show_conversation = 2132017657;
        public static int lp_scroll_when_foreground = 2132017658;
        public static int lp_scroll_when_push_notification = 2132017659;
        public static int lp_scroll_when_scroll_down = 2132017660;
        public static int lptag_domain = 2132017695;
        public static int notification_large_icon_name = 2132017808;
        public static int pci_form_font_name = 2132017814;
        public static int project_id = 2132017815;
        public static int push_notification_channel_id = 2132017816;
        public static int push_notification_channel_name = 2132017817;
        public static int real_time_mask_character = 2132017818;
        public static int real_time_masking_regex = 2132017819;

        private string() {
        }
    }

    public static final class mipmap {
        public static int icon = 2131755008;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int camera_provider_paths = 2132213760;
        public static int config = 2132213761;
        public static int network_config = 2132213766;

        private xml() {
        }
    }

    public static final class color {
        public static int agent_avatar_background_color = 2131099675;
        public static int agent_avatar_icon_color = 2131099676;
        public static int agent_bubble_background_color = 2131099677;
        public static int agent_bubble_link_preview_background_color = 2131099678;
        public static int agent_bubble_link_preview_background_stroke_color = 2131099679;
        public static int agent_bubble_link_preview_description_text_color = 2131099680;
        public static int agent_bubble_link_preview_title_text_color = 2131099681;
        public static int agent_bubble_message_link_text_color = 2131099682;
        public static int agent_bubble_message_markdown_hyperlink_text_color = 2131099683;
        public static int agent_bubble_message_text_color = 2131099684;
        public static int agent_bubble_pci_form_invitation_background_btn_color = 2131099685;
        public static int agent_bubble_pci_form_invitation_background_color = 2131099686;
        public static int agent_bubble_pci_form_invitation_button_text_color = 2131099687;
        public static int agent_bubble_pci_form_invitation_description_text_color = 2131099688;
        public static int agent_bubble_pci_form_invitation_icon_tint_color = 2131099689;
        public static int agent_bubble_pci_form_invitation_progressBar_color = 2131099690;
        public static int agent_bubble_pci_form_invitation_stroke_color = 2131099691;
        public static int agent_bubble_pci_form_invitation_title_text_color = 2131099692;
        public static int agent_bubble_stroke_color = 2131099693;
        public static int agent_bubble_timestamp_text_color = 2131099694;
        public static int attachment_menu_item_background_color = 2131099697;
        public static int brand_bubble_background_color = 2131099704;
        public static int brand_bubble_message_link_text_color = 2131099705;
        public static int brand_bubble_message_text_color = 2131099706;
        public static int brand_bubble_stroke_color = 2131099707;
        public static int brand_bubble_timestamp_text_color = 2131099708;
        public static int brand_logo_background_color = 2131099709;
        public static int bubble_selected_background_color = 2131099716;
        public static int captionPreview_toolbar_background = 2131099721;
        public static int captionPreview_toolbar_textColor = 2131099722;
        public static int cdv_splashscreen_background = 2131099727;
        public static int colorAccent = 2131099728;
        public static int colorPrimary = 2131099729;
        public static int colorPrimaryDark = 2131099730;
        public static int connection_status_connecting_bg_color = 2131099742;
        public static int connection_status_connecting_text_color = 2131099743;
        public static int connection_status_not_connected_bg_color = 2131099744;
        public static int connection_status_not_connected_text_color = 2131099745;
        public static int consumer_bubble_background_color = 2131099746;
        public static int consumer_bubble_link_preview_background_color = 2131099747;
        public static int consumer_bubble_link_preview_background_stroke_color = 2131099748;
        public static int consumer_bubble_link_preview_description_text_color = 2131099749;
        public static int consumer_bubble_link_preview_title_text_color = 2131099750;
        public static int consumer_bubble_message_link_text_color = 2131099751;
        public static int consumer_bubble_message_text_color = 2131099752;
        public static int consumer_bubble_read_status_color = 2131099753;
        public static int consumer_bubble_received_status_color = 2131099754;
        public static int consumer_bubble_sending_status_color = 2131099755;
        public static int consumer_bubble_sent_status_color = 2131099756;
        public static int consumer_bubble_state_text_color = 2131099757;
        public static int consumer_bubble_stroke_color = 2131099758;
        public static int consumer_bubble_timestamp_text_color = 2131099759;
        public static int consumer_bubble_voice_download_button_color = 2131099760;
        public static int consumer_bubble_voice_downloading_progress = 2131099761;
        public static int consumer_bubble_voice_duration_textView_color = 2131099762;
        public static int consumer_bubble_voice_pause_button_color = 2131099763;
        public static int consumer_bubble_voice_play_button_color = 2131099764;
        public static int consumer_bubble_voice_progressBar_tint = 2131099765;
        public static int conversation_background = 2131099767;
        public static int conversation_controller_message_text_color = 2131099768;
        public static int conversation_separator_text_color = 2131099769;
        public static int conversation_toolbar_color = 2131099770;
        public static int conversation_toolbar_isTyping_color = 2131099771;
        public static int edit_text_underline_color = 2131099814;
        public static int empty_history_view_text_color = 2131099815;
        public static int enter_message_background_color = 2131099816;
        public static int enter_message_top_separator_color = 2131099817;
        public static int enter_message_url_preview_bubble = 2131099818;
        public static int enter_message_url_preview_bubble_stroke_color = 2131099819;
        public static int enter_msg_url_preview_close_icon_color = 2131099820;
        public static int enter_msg_url_preview_description = 2131099821;
        public static int enter_msg_url_preview_title = 2131099822;
        public static int feedback_fragment_agent_details_name = 2131099825;
        public static int feedback_fragment_background_color = 2131099826;
        public static int feedback_fragment_rate_text = 2131099827;
        public static int feedback_fragment_star = 2131099828;
        public static int feedback_fragment_submit_btn_disabled = 2131099829;
        public static int feedback_fragment_submit_btn_enabled = 2131099830;
        public static int feedback_fragment_submit_btn_stroke_disabled = 2131099831;
        public static int feedback_fragment_submit_btn_stroke_enabled = 2131099832;
        public static int feedback_fragment_submit_btn_text_disabled = 2131099833;
        public static int feedback_fragment_submit_btn_text_enabled = 2131099834;
        public static int feedback_fragment_submit_message = 2131099835;
        public static int feedback_fragment_submitted_thank_you_text_color = 2131099836;
        public static int feedback_fragment_title_question = 2131099837;
        public static int feedback_fragment_title_yesno = 2131099838;
        public static int feedback_fragment_yesno_btn_default_background = 2131099839;
        public static int feedback_fragment_yesno_btn_selected_background = 2131099840;
        public static int feedback_fragment_yesno_btn_stroke_default = 2131099841;
        public static int feedback_fragment_yesno_btn_stroke_selected = 2131099842;
        public static int feedback_fragment_yesno_btn_text_default = 2131099843;
        public static int feedback_fragment_yesno_btn_text_selected = 2131099844;
        public static int feedback_toolbar_background = 2131099845;
        public static int feedback_toolbar_textColor = 2131099846;
        public static int lp_action_mode_background_color = 2131099969;
        public static int lp_action_mode_closeBtn_color = 2131099970;
        public static int lp_action_mode_menuText_color = 2131099971;
        public static int lp_agent_message_bubble_color = 2131099972;
        public static int lp_alert_dialog_accentColor = 2131099973;
        public static int lp_alert_dialog_background_color = 2131099974;
        public static int lp_alert_dialog_title_description_color = 2131099975;
        public static int lp_attachment_menu_background_color = 2131099990;
        public static int lp_attachment_menu_item_icon_color = 2131099991;
        public static int lp_attachment_menu_item_text_color = 2131099992;
        public static int lp_brand_color = 2131099994;
        public static int lp_brand_header_text_color = 2131099995;
        public static int lp_caption_preview_fragment_background_color = 2131099996;
        public static int lp_colorBackground = 2131099997;
        public static int lp_colorCorrectly = 2131099998;
        public static int lp_colorError = 2131099999;
        public static int lp_colorOnBackground0 = 2131100000;
        public static int lp_colorOnBackground1 = 2131100001;
        public static int lp_colorOnBackground2 = 2131100002;
        public static int lp_colorOnPrimary = 2131100003;
        public static int lp_colorOnSecondary = 2131100004;
        public static int lp_colorOnSurface = 2131100005;
        public static int lp_colorPrimary = 2131100006;
        public static int lp_colorPrimaryDark = 2131100007;
        public static int lp_colorSecondary = 2131100008;
        public static int lp_colorSurface = 2131100009;
        public static int lp_consumer_action_highLight_color = 2131100010;
        public static int lp_consumer_message_bubble_color = 2131100011;
        public static int lp_disabledColor = 2131100041;
        public static int lp_enter_msg_hint = 2131100042;
        public static int lp_enter_msg_text = 2131100043;
        public static int lp_feedback_option_selectedColor = 2131100045;
        public static int lp_file_attach_icon_clip_color = 2131100046;
        public static int lp_file_close_icon_clip_color = 2131100047;
        public static int lp_header_background_color = 2131100050;
        public static int lp_header_text_color = 2131100051;
        public static int lp_linkPreviewColor = 2131100055;
        public static int lp_menu_item_background = 2131100056;
        public static int lp_menu_item_disabled_textColor = 2131100057;
        public static int lp_menu_item_enabled_textColor = 2131100058;
        public static int lp_onAgentMessage_bubble_color = 2131100059;
        public static int lp_onConsumerMessage_bubble_color = 2131100060;
        public static int lp_progress_bar_color = 2131100061;
        public static int lp_progress_bar_image_color = 2131100062;
        public static int lp_rippleEffect_SC = 2131100065;
        public static int lp_send_button_text_disable = 2131100066;
        public static int lp_send_button_text_enable = 2131100067;
        public static int lp_textColorSecondary = 2131100068;
        public static int lp_transparent = 2131100069;
        public static int lp_unread_messages_count_highLight_color = 2131100070;
        public static int lp_voice_record_button_color = 2131100071;
        public static int lp_voice_replay_button_color = 2131100072;
        public static int lp_voice_stop_button_color = 2131100073;
        public static int lp_voice_trash_button_color = 2131100074;
        public static int lp_voice_video_accept_button_background_color = 2131100075;
        public static int lp_voice_video_accept_button_tint = 2131100076;
        public static int lp_voice_video_decline_button_background_color = 2131100077;
        public static int lp_voice_video_decline_button_tint = 2131100078;
        public static int lp_voice_video_invitation_bubble_background_color = 2131100079;
        public static int lp_voice_video_invite_icon_tint = 2131100080;
        public static int lp_voice_video_text_color = 2131100081;
        public static int notification_color = 2131100707;
        public static int pci_form_toolbar_background = 2131100710;
        public static int pci_form_toolbar_textColor = 2131100711;
        public static int quick_reply_button_background_color = 2131100723;
        public static int quick_reply_button_stroke_color = 2131100724;
        public static int quick_reply_button_text_color = 2131100725;
        public static int sc_buttonElement_background_color = 2131100728;
        public static int sc_buttonElement_text_color = 2131100729;
        public static int sc_textElement_background_color = 2131100730;
        public static int sc_textElement_text_color = 2131100731;
        public static int scroll_down_indicator_arrow_down_color = 2131100732;
        public static int scroll_down_indicator_background_color = 2131100733;
        public static int scroll_down_indicator_unread_counter_solid_color = 2131100734;
        public static int scroll_down_indicator_unread_counter_stroke_color = 2131100735;
        public static int scroll_down_indicator_unread_counter_text_color = 2131100736;
        public static int scroll_down_indicator_unread_summary_text_color = 2131100737;
        public static int structured_content_background_color = 2131100743;
        public static int structured_content_border_color = 2131100744;
        public static int system_bubble_text_color = 2131100751;
        public static int unread_indicator_bubble_background_color = 2131100758;
        public static int unread_indicator_bubble_text_color = 2131100759;

        private color() {
        }
    }

    public static final class dimen {
        public static int agent_bubble_link_preview_background_stroke_width = 2131165265;
        public static int agent_bubble_stroke_width = 2131165266;
        public static int brand_bubble_stroke_width = 2131165278;
        public static int consumer_bubble_link_preview_background_stroke_width = 2131165300;
        public static int consumer_bubble_stroke_width = 2131165302;
        public static int feedback_fragment_submit_btn_stroke_width_disabled = 2131165370;
        public static int feedback_fragment_submit_btn_stroke_width_enabled = 2131165371;
        public static int feedback_fragment_yesno_btn_stroke_width_default = 2131165372;
        public static int feedback_fragment_yesno_btn_stroke_width_selected = 2131165373;
        public static int lp_timestamps_font_size = 2131165453;
        public static int lpui_quick_reply_button_border_width = 2131165457;
        public static int quick_reply_button_radius = 2131166083;
        public static int scroll_down_indicator_unread_counter_stroke_width = 2131166088;
        public static int structured_content_border_width = 2131166107;
        public static int structured_content_bottom_left_radius = 2131166108;
        public static int structured_content_bottom_right_radius = 2131166109;
        public static int structured_content_top_left_radius = 2131166110;
        public static int structured_content_top_right_radius = 2131166111;

        private dimen() {
        }
    }

    public static final class bool {
        public static int announce_agent_typing = 2131034114;
        public static int clear_history_menu_item_visible = 2131034115;
        public static int clear_history_show_confirm_dialog = 2131034116;
        public static int contextual_menu_on_toolbar = 2131034117;
        public static int disableTTRPopup = 2131034120;
        public static int enable_client_only_masking = 2131034121;
        public static int enable_conversation_resolved_message = 2131034122;
        public static int enable_conversation_resolved_separator = 2131034123;
        public static int enable_ime_options_action_send = 2131034125;
        public static int enable_markdown_hyperlink = 2131034126;
        public static int enable_photo_sharing = 2131034127;
        public static int enable_real_time_masking = 2131034128;
        public static int enable_structured_content = 2131034129;
        public static int enable_voice_sharing = 2131034133;
        public static int enter_message_divider_visible = 2131034134;
        public static int is_enable_enlarge_emojis = 2131034137;
        public static int link_preview_enable_feature = 2131034138;
        public static int link_preview_enable_real_time_preview = 2131034139;
        public static int link_preview_to_use_more_than_og_tags = 2131034140;
        public static int link_preview_use_big_picture = 2131034141;
        public static int lp_enable_read_receipts = 2131034145;
        public static int lp_enable_timestamps = 2131034146;
        public static int lp_enable_voice_video_call = 2131034147;
        public static int lp_hide_welcome_message_on_clear_history = 2131034149;
        public static int lp_interceptors_enabled = 2131034150;
        public static int lp_markdown_hyperlink_copy_text_only = 2131034151;
        public static int lp_pusher_clear_badge_count = 2131034152;
        public static int lp_resolve_conversation_menu_item_visible = 2131034153;
        public static int lp_urgency_menu_item_visible = 2131034155;
        public static int lp_voice_video_accept_button_render_original_image = 2131034156;
        public static int lp_voice_video_decline_button_render_original_image = 2131034157;
        public static int lp_voice_video_invite_icon_render_original_image = 2131034158;
        public static int pci_form_hide_logo = 2131034161;
        public static int scroll_down_indicator_enabled = 2131034162;
        public static int scroll_down_indicator_unread_summary_enabled = 2131034163;
        public static int send_agent_profile_updates_when_conversation_closed = 2131034164;
        public static int show_agent_details_csat = 2131034165;
        public static int show_agent_typing_in_message_bubble = 2131034166;
        public static int show_csat_thank_you = 2131034167;
        public static int show_outbound_in_app_message = 2131034169;
        public static int show_timestamp_in_ttr_notification = 2131034170;
        public static int show_yes_no_question = 2131034171;
        public static int structured_content_button_background_enabled = 2131034172;
        public static int structured_content_link_as_callback = 2131034173;
        public static int ttr_message_off_hours_enabled = 2131034174;
        public static int unread_indicator_bubble_enable = 2131034175;
        public static int upload_photo_using_service = 2131034176;
        public static int use_send_image_button = 2131034178;
        public static int vibrate_enabled = 2131034179;

        private bool() {
        }
    }

    public static final class integer {
        public static int csatSurveyExpirationInMinutes = 2131427336;
        public static int encryptionVersion = 2131427342;
        public static int full_image_compression_rate = 2131427343;
        public static int full_image_longer_dimension_resize = 2131427344;
        public static int idp_num_history_conversation = 2131427347;
        public static int lp_on_recording_max_time_vibrate_ms = 2131427354;
        public static int lp_quick_replies_button_text_limit = 2131427355;
        public static int lp_record_max_time_seconds = 2131427356;
        public static int lp_voice_video_end_call_button_type = 2131427357;
        public static int max_image_size_kb = 2131427393;
        public static int max_number_stored_documents = 2131427394;
        public static int max_number_stored_images = 2131427395;
        public static int max_number_stored_voice_files = 2131427396;
        public static int message_receive_icons = 2131427397;
        public static int recycler_view_cache_size = 2131427419;
        public static int sendingMessageTimeoutInMinutes = 2131427420;
        public static int snackbar_duration_for_accessibility = 2131427422;
        public static int structured_content_button_no_text_lines = 2131427424;
        public static int structured_content_map_zoom = 2131427425;
        public static int thumbnail_longer_dimension_resize = 2131427426;
        public static int ttrFirstTimeDelaySeconds = 2131427427;
        public static int ttrShowFrequencyInSeconds = 2131427428;
        public static int ttr_duration = 2131427429;

        private integer() {
        }
    }

    public static final class style {
        public static int AppTheme = 2132082699;
        public static int AppThemeCustomIxrerex = 2132082700;
        public static int Theme_App_SplashScreen = 2132083254;
        public static int TransparentTheme = 2132083472;
        public static int lp_enter_message_style = 2132083850;

        private style() {
        }
    }
}
