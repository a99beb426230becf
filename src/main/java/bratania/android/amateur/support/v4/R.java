package bratania.android.amateur.support.v4;

/**
 * This class contains all resources used by {@code amateur-support-v4}.
 */
public final class R {

    public static final class id {

        public static final int
                action0                       = 0x7f090008,
                action_container              = 0x7f09001f,
                action_divider                = 0x7f090021,
                action_image                  = 0x7f090022,
                action_text                   = 0x7f090028,
                actions                       = 0x7f090029,
                async                         = 0x7f090040,
                blocking                      = 0x7f090044,
                bottom                        = 0x7f090047,
                cancel_action                 = 0x7f09004f,
                chronometer                   = 0x7f090059,
                end                           = 0x7f090090,
                end_padder                    = 0x7f090091,
                forever                       = 0x7f0900cc,
                icon                          = 0x7f0900f4,
                icon_group                    = 0x7f0900f5,
                info                          = 0x7f09010b,
                italic                        = 0x7f09010d,
                left                          = 0x7f090111,
                line1                         = 0x7f090113,
                line3                         = 0x7f090114,
                media_actions                 = 0x7f090118,
                none                          = 0x7f090122,
                normal                        = 0x7f090123,
                notification_background       = 0x7f090124,
                notification_main_column      = 0x7f090125,
                notification_main_column_container = 0x7f090126,
                right                         = 0x7f09013c,
                right_icon                    = 0x7f09013d,
                right_side                    = 0x7f09013e,
                start                         = 0x7f090178,
                status_bar_latest_event_content = 0x7f090179,
                text                          = 0x7f090180,
                text2                         = 0x7f090181,
                time                          = 0x7f090198,
                title                         = 0x7f090199,
                top                           = 0x7f09019d;
        public static final int tag_transition_group = 0x7f09017f;
    }

    public static final class string {

        public static final int
                status_bar_notification_info_overflow = 0x7f10013e;
    }

    public static final class layout {

        public static final int
                notification_action              = 0x7f0b0070,
                notification_action_tombstone    = 0x7f0b0071,
                notification_media_action        = 0x7f0b0072,
                notification_media_cancel_action = 0x7f0b0073,
                notification_template_big_media  = 0x7f0b0074,
                notification_template_big_media_custom = 0x7f0b0075,
                notification_template_big_media_narrow = 0x7f0b0076,
                notification_template_big_media_narrow_custom = 0x7f0b0077,
                notification_template_custom_big = 0x7f0b0078,
                notification_template_icon_group = 0x7f0b0079,
                notification_template_lines_media = 0x7f0b007a,
                notification_template_media      = 0x7f0b007b,
                notification_template_media_custom = 0x7f0b007c,
                notification_template_part_chronometer = 0x7f0b007d,
                notification_template_part_time  = 0x7f0b007e;
    }

    public static final class integer {

        public static final int
                cancel_button_image_alpha         = 0x7f0a000c,
                status_bar_notification_info_maxnum = 0x7f0a0028;
    }

    public static final class drawable {

        public static final int
                notification_action_background = 0x7f080188,
                notification_bg                = 0x7f080189,
                notification_bg_low            = 0x7f08018a,
                notification_bg_low_normal     = 0x7f08018b,
                notification_bg_low_pressed    = 0x7f08018c,
                notification_bg_normal         = 0x7f08018d,
                notification_bg_normal_pressed = 0x7f08018e,
                notification_icon_background   = 0x7f08018f,
                notification_template_icon_bg  = 0x7f080190,
                notification_template_icon_low_bg = 0x7f080191,
                notification_tile_bg           = 0x7f080192,
                notify_panel_notification_icon_bg = 0x7f080193;
    }

    public static final class dimen {

        public static final int
                compat_button_inset_horizontal_material = 0x7f070079,
                compat_button_inset_vertical_material = 0x7f07007a,
                compat_button_padding_horizontal_material = 0x7f07007b,
                compat_button_padding_vertical_material = 0x7f07007c,
                compat_control_corner_material  = 0x7f07007d,
                notification_action_icon_size   = 0x7f0700da,
                notification_action_text_size   = 0x7f0700db,
                notification_big_circle_margin  = 0x7f0700dc,
                notification_content_margin_start = 0x7f0700dd,
                notification_large_icon_height  = 0x7f0700de,
                notification_large_icon_width   = 0x7f0700df,
                notification_main_column_padding_top = 0x7f0700e0,
                notification_media_narrow_margin = 0x7f0700e1,
                notification_right_icon_size    = 0x7f0700e2,
                notification_right_side_padding_top = 0x7f0700e3,
                notification_small_icon_background_padding = 0x7f0700e4,
                notification_small_icon_size_as_large = 0x7f0700e5,
                notification_subtext_size       = 0x7f0700e6,
                notification_top_pad            = 0x7f0700e7,
                notification_top_pad_large_text = 0x7f0700e8;
    }

    public static final class color {

        public static final int
                notification_action_color_filter = 0x7f0600ad,
                notification_icon_bg_color       = 0x7f0600ae,
                notification_material_background_media_default_color = 0x7f0600af,
                primary_text_default_material_dark = 0x7f0600b4,
                ripple_material_light            = 0x7f0600b9,
                secondary_text_default_material_dark = 0x7f0600bc,
                secondary_text_default_material_light = 0x7f0600bd;
    }

    public static final class bool {

        public static final int
                abc_action_bar_embed_tabs = 0x7f050000;
    }

    public static final class attr {

        public static final int
                coordinatorLayoutStyle        = 0x7f040096,
                font                          = 0x7f0400cd,
                fontProviderAuthority         = 0x7f0400cf,
                fontProviderCerts             = 0x7f0400d0,
                fontProviderFetchStrategy     = 0x7f0400d1,
                fontProviderFetchTimeout      = 0x7f0400d2,
                fontProviderPackage           = 0x7f0400d3,
                fontProviderQuery             = 0x7f0400d4,
                fontStyle                     = 0x7f0400d5,
                fontWeight                    = 0x7f0400d6,
                keylines                      = 0x7f0400f5,
                layout_anchor                 = 0x7f0400f8,
                layout_anchorGravity          = 0x7f0400f9,
                layout_behavior               = 0x7f0400fa,
                layout_dodgeInsetEdges        = 0x7f0400fd,
                layout_insetEdge              = 0x7f0400fe,
                layout_keyline                = 0x7f0400ff,
                statusBarBackground           = 0x7f04017d;
    }

    public static final class style {

        public static final int
                TextAppearance_Compat_Notification    = 0x7f110128,
                TextAppearance_Compat_Notification_Info = 0x7f110129,
                TextAppearance_Compat_Notification_Info_Media = 0x7f11012a,
                TextAppearance_Compat_Notification_Line2 = 0x7f11012b,
                TextAppearance_Compat_Notification_Line2_Media = 0x7f11012c,
                TextAppearance_Compat_Notification_Media = 0x7f11012d,
                TextAppearance_Compat_Notification_Time = 0x7f11012e,
                TextAppearance_Compat_Notification_Time_Media = 0x7f11012f,
                TextAppearance_Compat_Notification_Title = 0x7f110130,
                TextAppearance_Compat_Notification_Title_Media = 0x7f110131,
                Widget_Compat_NotificationActionContainer = 0x7f1101ab,
                Widget_Compat_NotificationActionText  = 0x7f1101ac,
                Widget_Support_CoordinatorLayout      = 0x7f1101b8;
    }

    public static final class styleable {

        public static final int[]
                CoordinatorLayout          = { 0x7f0400f5, 0x7f04017d },
                CoordinatorLayout_Layout   = {
                        0x010100b3, 0x7f0400f8, 0x7f0400f9, 0x7f0400fa, 0x7f0400fd, 0x7f0400fe,
                        0x7f0400ff
                },
                FontFamily                 = {
                        0x7f0400cf, 0x7f0400d0, 0x7f0400d1, 0x7f0400d2, 0x7f0400d3, 0x7f0400d4
                },
                FontFamilyFont             = {
                        0x01010532, 0x01010533, 0x0101053f, 0x7f0400cd, 0x7f0400d5, 0x7f0400d6
                };
        public static final int
                CoordinatorLayout_keylines            = 0,
                CoordinatorLayout_statusBarBackground = 1,
                CoordinatorLayout_Layout_layout_behavior = 3,
                CoordinatorLayout_Layout_layout_keyline = 6,
                CoordinatorLayout_Layout_layout_anchor = 1,
                CoordinatorLayout_Layout_layout_anchorGravity = 2,
                CoordinatorLayout_Layout_android_layout_gravity = 0,
                CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4,
                CoordinatorLayout_Layout_layout_insetEdge = 5,
                FontFamily_fontProviderAuthority      = 0,
                FontFamily_fontProviderPackage        = 4,
                FontFamily_fontProviderQuery          = 5,
                FontFamily_fontProviderCerts          = 1,
                FontFamily_fontProviderFetchStrategy  = 2,
                FontFamily_fontProviderFetchTimeout   = 3,
                FontFamilyFont_font                   = 3,
                FontFamilyFont_android_font           = 0,
                FontFamilyFont_fontWeight             = 5,
                FontFamilyFont_android_fontWeight     = 1,
                FontFamilyFont_fontStyle              = 4,
                FontFamilyFont_android_fontStyle      = 2;
    }
}
