package com.talvetix.volley;

public final class R
{
    public static final class attr
    {
        public static final int font = 2130772217;
        public static final int fontProviderAuthority = 2130772210;
        public static final int fontProviderCerts = 2130772213;
        public static final int fontProviderFetchStrategy = 2130772214;
        public static final int fontProviderFetchTimeout = 2130772215;
        public static final int fontProviderPackage = 2130772211;
        public static final int fontProviderQuery = 2130772212;
        public static final int fontStyle = 2130772216;
        public static final int fontWeight = 2130772218;

        public attr()
        {
        }
    }

    public static final class bool
    {
        public static final int abc_action_bar_embed_tabs = 2131361792;

        public bool()
        {
        }
    }

    public static final class color
    {
        public static final int notification_action_color_filter = 2131492864;
        public static final int notification_icon_bg_color = 2131492960;
        public static final int ripple_material_light = 2131492983;
        public static final int secondary_text_default_material_light = 2131492985;

        public color()
        {
        }
    }

    public static final class dimen
    {
        public static final int compat_button_inset_horizontal_material = 2131296386;
        public static final int compat_button_inset_vertical_material = 2131296387;
        public static final int compat_button_padding_horizontal_material = 2131296388;
        public static final int compat_button_padding_vertical_material = 2131296389;
        public static final int compat_control_corner_material = 2131296390;
        public static final int notification_action_icon_size = 2131296438;
        public static final int notification_action_text_size = 2131296439;
        public static final int notification_big_circle_margin = 2131296440;
        public static final int notification_content_margin_start = 2131296289;
        public static final int notification_large_icon_height = 2131296441;
        public static final int notification_large_icon_width = 2131296442;
        public static final int notification_main_column_padding_top = 2131296290;
        public static final int notification_media_narrow_margin = 2131296291;
        public static final int notification_right_icon_size = 2131296443;
        public static final int notification_right_side_padding_top = 2131296287;
        public static final int notification_small_icon_background_padding = 2131296444;
        public static final int notification_small_icon_size_as_large = 2131296445;
        public static final int notification_subtext_size = 2131296446;
        public static final int notification_top_pad = 2131296447;
        public static final int notification_top_pad_large_text = 2131296448;

        public dimen()
        {
        }
    }

    public static final class drawable
    {
        public static final int notification_action_background = 2130837832;
        public static final int notification_bg = 2130837833;
        public static final int notification_bg_low = 2130837834;
        public static final int notification_bg_low_normal = 2130837835;
        public static final int notification_bg_low_pressed = 2130837836;
        public static final int notification_bg_normal = 2130837837;
        public static final int notification_bg_normal_pressed = 2130837838;
        public static final int notification_icon_background = 2130837839;
        public static final int notification_template_icon_bg = 2130837944;
        public static final int notification_template_icon_low_bg = 2130837945;
        public static final int notification_tile_bg = 2130837840;
        public static final int notify_panel_notification_icon_bg = 2130837841;

        public drawable()
        {
        }
    }

    public static final class id
    {
        public static final int action_container = 2131624409;
        public static final int action_divider = 2131624416;
        public static final int action_image = 2131624410;
        public static final int action_text = 2131624411;
        public static final int actions = 2131624425;
        public static final int async = 2131624029;
        public static final int blocking = 2131624030;
        public static final int chronometer = 2131624421;
        public static final int forever = 2131624031;
        public static final int icon = 2131624097;
        public static final int icon_group = 2131624426;
        public static final int info = 2131624422;
        public static final int italic = 2131624032;
        public static final int line1 = 2131623959;
        public static final int line3 = 2131623960;
        public static final int normal = 2131623989;
        public static final int notification_background = 2131624423;
        public static final int notification_main_column = 2131624418;
        public static final int notification_main_column_container = 2131624417;
        public static final int right_icon = 2131624424;
        public static final int right_side = 2131624419;
        public static final int tag_transition_group = 2131623968;
        public static final int text = 2131623969;
        public static final int text2 = 2131623970;
        public static final int time = 2131624420;
        public static final int title = 2131623973;

        public id()
        {
        }
    }

    public static final class integer
    {
        public static final int status_bar_notification_info_maxnum = 2131427354;

        public integer()
        {
        }
    }

    public static final class layout
    {
        public static final int notification_action = 2130903151;
        public static final int notification_action_tombstone = 2130903152;
        public static final int notification_template_custom_big = 2130903159;
        public static final int notification_template_icon_group = 2130903160;
        public static final int notification_template_part_chronometer = 2130903164;
        public static final int notification_template_part_time = 2130903165;

        public layout()
        {
        }
    }

    public static final class string
    {
        public static final int status_bar_notification_info_overflow = 2131165251;

        public string()
        {
        }
    }

    public static final class style
    {
        public static final int TextAppearance_Compat_Notification = 2131230864;
        public static final int TextAppearance_Compat_Notification_Info = 2131230865;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131231005;
        public static final int TextAppearance_Compat_Notification_Time = 2131230868;
        public static final int TextAppearance_Compat_Notification_Title = 2131230870;
        public static final int Widget_Compat_NotificationActionContainer = 2131230872;
        public static final int Widget_Compat_NotificationActionText = 2131230873;

        public style()
        {
        }
    }

    public static final class styleable
    {
        public static final int FontFamily[] = {
            0x7f0100f2, 0x7f0100f3, 0x7f0100f4, 0x7f0100f5, 0x7f0100f6, 0x7f0100f7
        };
        public static final int FontFamilyFont[] = {
            0x1010532, 0x1010533, 0x101053f, 0x7f0100f8, 0x7f0100f9, 0x7f0100fa
        };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 4;
        public static final int FontFamilyFont_fontStyle = 3;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;

        public styleable()
        {
        }
    }

}
