/*
 * Groups Android resource identifiers by resource kind into nested holder classes. Each holder
 * exposes only static int fields and hides its constructor, so callers read values such as
 * ResourceIds.drawable.notification_bg without an instance. The attr values feed the styleable
 * group, where int arrays list attribute ids and companion index fields give each attribute's
 * position in its array, in the form that Android's obtainStyledAttributes takes and that its
 * TypedArray result is read by. Each field holds an identifier, not the resource's contents, so
 * the actual color, size, text or count must be looked up through Android's Resources.
 */
package com.iab.omid.library.flipboard;

/**
 * Being final, with the private constructor below, the class can be neither subclassed nor
 * instantiated and serves only as a namespace for the nested groups.
 */
public final class ResourceIds {
    private ResourceIds() {

    }

    /**
     * Attribute ids. Each of these values reappears as an element of a styleable array below:
     * alpha 2130968635 is ColorStateListItem[3] and ttcIndex 2130970023 is FontFamilyFont[9].
     * Changing one here without the matching array element breaks that pairing.
     */
    public final static class attr {
        private attr() {

        }

        /**
         * Fields across these groups are static but not final, so they are not compile-time
         * constants: they cannot serve as switch case labels, and any runtime assignment is seen
         * by every later reader in the process.
         */
        public static int alpha = 2130968635;
        public static int font = 2130969165;
        public static int fontProviderAuthority = 2130969167;
        public static int fontProviderCerts = 2130969168;
        public static int fontProviderFetchStrategy = 2130969170;
        public static int fontProviderFetchTimeout = 2130969171;
        public static int fontProviderPackage = 2130969172;
        public static int fontProviderQuery = 2130969173;
        public static int fontStyle = 2130969175;
        public static int fontVariationSettings = 2130969176;
        public static int fontWeight = 2130969177;
        public static int ttcIndex = 2130970023;
    }

    /**
     * View ids. Names are in string order and values ascend with them, with gaps between some
     * neighbours.
     */
    public final static class Id {
        private Id() {

        }

        public static int accessibility_action_clickable_span = 2131361820;
        /**
         * The custom-action ids follow the string order of their names, not numeric order. Values
         * run consecutively from 2131361821 to 2131361852 through 0, 1, 10–19, 2, 20–29, 3, 30, 31
         * and 4–9, so action N's id cannot be computed as action_0 plus N. For example, action_2
         * is 2131361833, not 2131361823, which belongs to action_10.
         */
        public static int accessibility_custom_action_0 = 2131361821;
        public static int accessibility_custom_action_1 = 2131361822;
        public static int accessibility_custom_action_10 = 2131361823;
        public static int accessibility_custom_action_11 = 2131361824;
        public static int accessibility_custom_action_12 = 2131361825;
        public static int accessibility_custom_action_13 = 2131361826;
        public static int accessibility_custom_action_14 = 2131361827;
        public static int accessibility_custom_action_15 = 2131361828;
        public static int accessibility_custom_action_16 = 2131361829;
        public static int accessibility_custom_action_17 = 2131361830;
        public static int accessibility_custom_action_18 = 2131361831;
        public static int accessibility_custom_action_19 = 2131361832;
        public static int accessibility_custom_action_2 = 2131361833;
        public static int accessibility_custom_action_20 = 2131361834;
        public static int accessibility_custom_action_21 = 2131361835;
        public static int accessibility_custom_action_22 = 2131361836;
        public static int accessibility_custom_action_23 = 2131361837;
        public static int accessibility_custom_action_24 = 2131361838;
        public static int accessibility_custom_action_25 = 2131361839;
        public static int accessibility_custom_action_26 = 2131361840;
        public static int accessibility_custom_action_27 = 2131361841;
        public static int accessibility_custom_action_28 = 2131361842;
        public static int accessibility_custom_action_29 = 2131361843;
        public static int accessibility_custom_action_3 = 2131361844;
        public static int accessibility_custom_action_30 = 2131361845;
        public static int accessibility_custom_action_31 = 2131361846;
        public static int accessibility_custom_action_4 = 2131361847;
        public static int accessibility_custom_action_5 = 2131361848;
        public static int accessibility_custom_action_6 = 2131361849;
        public static int accessibility_custom_action_7 = 2131361850;
        public static int accessibility_custom_action_8 = 2131361851;
        public static int accessibility_custom_action_9 = 2131361852;
        public static int action_container = 2131361893;
        public static int action_divider = 2131361895;
        public static int action_image = 2131361896;
        public static int action_text = 2131361907;
        public static int actions = 2131361917;
        public static int async = 2131361953;
        public static int blocking = 2131362000;
        public static int chronometer = 2131362080;
        public static int dialog_button = 2131362214;
        public static int forever = 2131362479;
        public static int icon = 2131362540;
        public static int icon_group = 2131362547;
        public static int info = 2131362559;
        public static int italic = 2131362566;
        public static int line1 = 2131362648;
        public static int line3 = 2131362649;
        public static int normal = 2131362842;
        public static int notification_background = 2131362844;
        public static int notification_main_column = 2131362857;
        public static int notification_main_column_container = 2131362858;
        public static int right_icon = 2131363177;
        public static int right_side = 2131363178;
        public static int tag_accessibility_actions = 2131363435;
        public static int tag_accessibility_clickable_spans = 2131363436;
        public static int tag_accessibility_heading = 2131363437;
        public static int tag_accessibility_pane_title = 2131363438;
        public static int tag_screen_reader_focusable = 2131363443;
        public static int tag_transition_group = 2131363446;
        public static int tag_unhandled_key_event_manager = 2131363447;
        public static int tag_unhandled_key_listeners = 2131363448;
        public static int text = 2131363462;
        public static int text2 = 2131363463;
        public static int time = 2131363488;
        public static int title = 2131363489;
    }

    /**
     * Color resource ids. The color value itself comes from Resources, not from these fields.
     */
    public final static class color{
        private color() {

        }

        public static int notification_action_color_filter = 2131100510;
        public static int notification_icon_bg_color = 2131100511;
        public static int ripple_material_light = 2131100535;
        public static int secondary_text_default_material_light = 2131100543;
    }

    /**
     * Drawable ids, with values ascending in the same order as the names.
     */
    public final static class drawable{
        private drawable() {

        }

        public static int notification_action_background = 2131231382;
        public static int notification_bg = 2131231383;
        public static int notification_bg_low = 2131231384;
        public static int notification_bg_low_normal = 2131231385;
        public static int notification_bg_low_pressed = 2131231386;
        public static int notification_bg_normal = 2131231387;
        public static int notification_bg_normal_pressed = 2131231388;
        public static int notification_icon_background = 2131231389;
        public static int notification_template_icon_bg = 2131231391;
        public static int notification_template_icon_low_bg = 2131231392;
        public static int notification_tile_bg = 2131231393;
        public static int notify_panel_notification_icon_bg = 2131231395;
    }

    /**
     * Dimension ids. A pixel size must be resolved through Resources, for example
     * getDimensionPixelSize, which applies the device density, so these ints are never sizes
     * themselves.
     */
    public final static class dimen{
        public static int compat_button_inset_horizontal_material = 2131165329;
        public static int compat_button_inset_vertical_material = 2131165330;
        public static int compat_button_padding_horizontal_material = 2131165331;
        public static int compat_button_padding_vertical_material = 2131165332;
        public static int compat_control_corner_material = 2131165333;
        public static int compat_notification_large_icon_max_height = 2131165334;
        public static int compat_notification_large_icon_max_width = 2131165335;
        public static int notification_action_icon_size = 2131166125;
        public static int notification_action_text_size = 2131166126;
        public static int notification_big_circle_margin = 2131166127;
        public static int notification_content_margin_start = 2131166128;
        public static int notification_large_icon_height = 2131166129;
        public static int notification_large_icon_width = 2131166130;
        public static int notification_main_column_padding_top = 2131166131;
        public static int notification_media_narrow_margin = 2131166132;
        public static int notification_right_icon_size = 2131166133;
        public static int notification_right_side_padding_top = 2131166134;
        public static int notification_small_icon_background_padding = 2131166135;
        public static int notification_small_icon_size_as_large = 2131166136;
        public static int notification_subtext_size = 2131166137;
        public static int notification_top_pad = 2131166138;
        public static int notification_top_pad_large_text = 2131166139;

        /**
         * Unlike its siblings, this group declares its private constructor after the fields. The
         * placement has no effect on behaviour.
         */
        private dimen() {

        }
    }

    public final static class string{
        private string() {

        }

        /**
         * Id of a string resource, not the text itself.
         */
        public static int status_bar_notification_info_overflow = 2131952815;
    }

    public final static class integer{
        private integer() {

        }

        /**
         * Id of an integer resource. The count it names must be read through Resources.getInteger,
         * since 2131427401 is the identifier, not the limit.
         */
        public static int status_bar_notification_info_maxnum = 2131427401;
    }

    /**
     * Layout ids. A view tree exists only after one of them is inflated, for example through
     * LayoutInflater.
     */
    public final static class layout{
        private layout() {

        }

        public static int custom_dialog = 2131558502;
        public static int notification_action = 2131558701;
        public static int notification_action_tombstone = 2131558702;
        public static int notification_template_custom_big = 2131558710;
        public static int notification_template_icon_group = 2131558711;
        public static int notification_template_part_chronometer = 2131558715;
        public static int notification_template_part_time = 2131558716;
    }

    /**
     * Style ids, with values ascending in the same order as the names.
     */
    public final static class style {
        private style() {

        }

        public static int TextAppearance_Compat_Notification = 2132017758;
        public static int TextAppearance_Compat_Notification_Info = 2132017759;
        public static int TextAppearance_Compat_Notification_Line2 = 2132017761;
        public static int TextAppearance_Compat_Notification_Time = 2132017764;
        public static int TextAppearance_Compat_Notification_Title = 2132017766;
        public static int Widget_Compat_NotificationActionContainer = 2132018133;
        public static int Widget_Compat_NotificationActionText = 2132018134;
    }

    /**
     * Each int[] lists attribute ids in ascending order, and each Name_attr field is a position in
     * the array Name, so a TypedArray value is read at that position. Inserting or removing an
     * array element shifts every later position, and all index fields for that array must then be
     * renumbered together.
     */
    public final static class styleable {
        private styleable() {

        }

        /**
         * The index fields cover 0 to 4, matching the five elements of ColorStateListItem. For
         * example, ColorStateListItem_alpha = 3 selects 2130968635, the same value as attr.alpha.
         */
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        /**
         * Has no initializer, so Java gives it 0, the first array position.
         */
        public static int ColorStateListItem_android_color;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        /**
         * Defaults to 0. The FontFamilyFont indices 0 to 9 cover the ten-element array, and
         * positions 5 to 9 hold the values also found in attr.font, fontStyle,
         * fontVariationSettings, fontWeight and ttcIndex.
         */
        public static int FontFamilyFont_android_font;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        /**
         * Left at the default 0, so it selects FontFamily[0], 2130969167, which equals
         * attr.fontProviderAuthority. The FontFamily indices run from 0 to 7 over that
         * eight-element array.
         */
        public static int FontFamily_fontProviderAuthority;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        /**
         * Defaults to 0. Together with offset at 1, it spans the two-element GradientColorItem
         * array.
         */
        public static int GradientColorItem_android_color;
        public static int GradientColorItem_android_offset = 1;
        /**
         * The GradientColor indices are declared in name order rather than position order.
         * Together with startColor at the default 0, they cover each position from 0 to 11 of the
         * twelve-element array exactly once.
         */
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        /**
         * Five elements, one for each ColorStateListItem index field above.
         */
        public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968635, 2130969308};
        /**
         * Eight elements. Positions 0, 1 and 3 to 6 equal the attr fontProvider values; for
         * example, position 3 is 2130969170, attr.fontProviderFetchStrategy.
         */
        public static int[] FontFamily = {2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172,
                2130969173, 2130969174};
        /**
         * Ten elements. Positions 5 to 9 repeat attr.font, fontStyle, fontVariationSettings,
         * fontWeight and ttcIndex, in that order.
         */
        public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969165, 2130969175,
                2130969176, 2130969177, 2130970023};
        /**
         * Twelve elements, indexed 0 to 11 by the GradientColor fields. For example,
         * GradientColor_android_endY = 11 reads the last element, 16844051.
         */
        public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265,
                16843275, 16844048, 16844049, 16844050, 16844051};
        /**
         * Two elements. GradientColorItem_android_color reads 16843173, which is also
         * ColorStateListItem[0], so the same attribute id can appear in several arrays.
         */
        public static int[] GradientColorItem = {16843173, 16844052};
    }
}
