package com.calvifen.sharewith;

public final class R {

    public static final class attr {
        public static final int coordinatorLayoutStyle = 2130968895;
        public static final int font = 2130968965;
        public static final int fontProviderAuthority = 2130968967;
        public static final int fontProviderCerts = 2130968968;
        public static final int fontProviderFetchStrategy = 2130968969;
        public static final int fontProviderFetchTimeout = 2130968970;
        public static final int fontProviderPackage = 2130968971;
        public static final int fontProviderQuery = 2130968972;
        public static final int fontStyle = 2130968973;
        public static final int fontWeight = 2130968974;
        public static final int keylines = 2130969010;
        public static final int layout_anchor = 2130969017;
        public static final int layout_anchorGravity = 2130969018;
        public static final int layout_behavior = 2130969019;
        public static final int layout_dodgeInsetEdges = 2130969022;
        public static final int layout_insetEdge = 2130969023;
        public static final int layout_keyline = 2130969024;
        public static final int statusBarBackground = 2130969141;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099827;
        public static final int notification_icon_bg_color = 2131099828;
        public static final int notification_material_background_media_default_color = 2131099829;
        public static final int primary_text_default_material_dark = 2131099840;
        public static final int ripple_material_light = 2131099845;
        public static final int secondary_text_default_material_dark = 2131099846;
        public static final int secondary_text_default_material_light = 2131099847;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165408;
        public static final int compat_button_inset_vertical_material = 2131165409;
        public static final int compat_button_padding_horizontal_material = 2131165410;
        public static final int compat_button_padding_vertical_material = 2131165411;
        public static final int compat_control_corner_material = 2131165412;
        public static final int notification_action_icon_size = 2131165483;
        public static final int notification_action_text_size = 2131165484;
        public static final int notification_big_circle_margin = 2131165485;
        public static final int notification_content_margin_start = 2131165486;
        public static final int notification_large_icon_height = 2131165487;
        public static final int notification_large_icon_width = 2131165488;
        public static final int notification_main_column_padding_top = 2131165489;
        public static final int notification_media_narrow_margin = 2131165490;
        public static final int notification_right_icon_size = 2131165491;
        public static final int notification_right_side_padding_top = 2131165492;
        public static final int notification_small_icon_background_padding = 2131165493;
        public static final int notification_small_icon_size_as_large = 2131165494;
        public static final int notification_subtext_size = 2131165495;
        public static final int notification_top_pad = 2131165496;
        public static final int notification_top_pad_large_text = 2131165497;
    }

    public static final class drawable {
        public static final int notification_action_background = 2131231579;
        public static final int notification_bg = 2131231580;
        public static final int notification_bg_low = 2131231581;
        public static final int notification_bg_low_normal = 2131231582;
        public static final int notification_bg_low_pressed = 2131231583;
        public static final int notification_bg_normal = 2131231584;
        public static final int notification_bg_normal_pressed = 2131231585;
        public static final int notification_icon_background = 2131231586;
        public static final int notification_template_icon_bg = 2131231587;
        public static final int notification_template_icon_low_bg = 2131231588;
        public static final int notification_tile_bg = 2131231589;
        public static final int notify_panel_notification_icon_bg = 2131231590;
    }

    public static final class id {
        public static final int action0 = 2131361938;
        public static final int action_container = 2131361946;
        public static final int action_divider = 2131361948;
        public static final int action_image = 2131361949;
        public static final int action_text = 2131361955;
        public static final int actions = 2131361956;
        public static final int async = 2131362017;
        public static final int blocking = 2131362027;
        public static final int bottom = 2131362031;
        public static final int button_action = 2131362044;
        public static final int cancel_action = 2131362064;
        public static final int chronometer = 2131362092;
        public static final int end = 2131362160;
        public static final int end_padder = 2131362161;
        public static final int forever = 2131362186;

        public static final int gridView = 2131362197;
        public static final int icon = 2131362210;
        public static final int icon_group = 2131362213;
        public static final int imageView_app = 2131362244;
        public static final int info = 2131362298;
        public static final int italic = 2131362305;
        public static final int left = 2131362370;
        public static final int line1 = 2131362373;
        public static final int line3 = 2131362374;
        public static final int media_actions = 2131362411;
        public static final int menu_settings = 2131362413;
        public static final int none = 2131362452;
        public static final int normal = 2131362453;
        public static final int notification_background = 2131362454;
        public static final int notification_main_column = 2131362455;
        public static final int notification_main_column_container = 2131362456;

        public static final int pager = 2131362462;
        public static final int pager_title_strip = 2131362463;
        public static final int right = 2131362542;
        public static final int right_icon = 2131362543;
        public static final int right_side = 2131362544;
        public static final int start = 2131362591;
        public static final int status_bar_latest_event_content = 2131362593;
        public static final int tag_transition_group = 2131362606;
        public static final int text = 2131362609;
        public static final int text2 = 2131362611;

        public static final int textView_app = 2131362617;
        public static final int textView_title = 2131362638;
        public static final int textView_title_folder = 2131362642;
        public static final int time = 2131362659;
        public static final int title = 2131362660;
        public static final int top = 2131362672;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131427334;
        public static final int status_bar_notification_info_maxnum = 2131427367;
    }

    public static final class layout {
        public static final int activity_main = 2131558430;

        public static final int app_entry = 2131558448;

        public static final int notification_action = 2131558582;
        public static final int notification_action_tombstone = 2131558583;
        public static final int notification_media_action = 2131558584;
        public static final int notification_media_cancel_action = 2131558585;
        public static final int notification_template_big_media = 2131558586;
        public static final int notification_template_big_media_custom = 2131558587;
        public static final int notification_template_big_media_narrow = 2131558588;
        public static final int notification_template_big_media_narrow_custom = 2131558589;
        public static final int notification_template_custom_big = 2131558590;
        public static final int notification_template_icon_group = 2131558591;
        public static final int notification_template_lines_media = 2131558592;
        public static final int notification_template_media = 2131558593;
        public static final int notification_template_media_custom = 2131558594;
        public static final int notification_template_part_chronometer = 2131558595;
        public static final int notification_template_part_time = 2131558596;

        public static final int paged_dialog = 2131558597;

        public static final int share_dialog = 2131558610;
    }

    public static final class menu {
        public static final int activity_main = 2131623936;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131689472;
    }

    public static final class string {
        public static final int app_name = 2131820600;

        public static final int hello_world = 2131821040;
        public static final int menu_settings = 2131821099;

        public static final int status_bar_notification_info_overflow = 2131821216;
        public static final int sw_allapps = 2131821228;
        public static final int sw_chooser = 2131821229;
        public static final int sw_openwith = 2131821230;
        public static final int sw_sendto = 2131821231;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131886216;
        public static final int AppTheme = 2131886217;

        public static final int TextAppearance_Compat_Notification = 2131886499;
        public static final int TextAppearance_Compat_Notification_Info = 2131886500;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131886501;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131886502;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131886503;
        public static final int TextAppearance_Compat_Notification_Media = 2131886504;
        public static final int TextAppearance_Compat_Notification_Time = 2131886505;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131886506;
        public static final int TextAppearance_Compat_Notification_Title = 2131886507;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131886508;
        public static final int Widget_Compat_NotificationActionContainer = 2131886656;
        public static final int Widget_Compat_NotificationActionText = 2131886657;
        public static final int Widget_Support_CoordinatorLayout = 2131886671;
    }

    public static final class styleable {
        public static final int[] CoordinatorLayout = {2130969010, 2130969141};
        public static final int[] CoordinatorLayout_Layout = {android.R.attr.layout_gravity, 2130969017, 2130969018, 2130969019, 2130969022, 2130969023, 2130969024};
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] FontFamily = {2130968967, 2130968968, 2130968969, 2130968970, 2130968971, 2130968972};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int[] FontFamilyFont = {android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, 2130968965, 2130968973, 2130968974};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
    }
}
