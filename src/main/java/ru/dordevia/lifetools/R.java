package ru.dordevia.lifetools;

public final class R {
    public static final class anim {
        public static final int refresh=0x7f040000;
        public static final int slide_in=0x7f040001;
        public static final int slide_in_from_left=0x7f040002;
        public static final int slide_out=0x7f040003;
        public static final int slide_out_to_right=0x7f040004;
    }
    public static final class color {
        public static final int background_accent=0x7f070001;
        public static final int divider=0x7f070003;
        public static final int message_text=0x7f070008;
        public static final int messages_background=0x7f070007;
        public static final int panel_bg=0x7f070004;
        public static final int panel_bg_selected=0x7f070005;
        public static final int pressed=0x7f070000;
        public static final int shadow=0x7f070006;
        public static final int text_dimmed=0x7f070002;
    }
    public static final class dimen {
        public static final int default_padding=0x7f080001;
        public static final int double_padding=0x7f080003;
        public static final int inset_margin=0x7f080000;
        public static final int panel_padding=0x7f080002;
    }
    public static final class drawable {
        public static final int activity_background=0x7f020007;
        public static final int btn_default=0x7f02000e;
        public static final int btn_default_light=0x7f02000f;
        public static final int btn_focused=0x7f020010;
        public static final int btn_pressed=0x7f020011;
        public static final int clear_button=0x7f020023;
        public static final int clear_clickable=0x7f020024;
        public static final int layout_divider=0x7f020050;
        public static final int lighttheme_activated_background_holo_light=0x7f020051;
        public static final int lighttheme_btn_check_holo_light=0x7f020052;
        public static final int lighttheme_btn_check_off_disabled_focused_holo_light=0x7f020053;
        public static final int lighttheme_btn_check_off_disabled_holo_light=0x7f020054;
        public static final int lighttheme_btn_check_off_focused_holo_light=0x7f020055;
        public static final int lighttheme_btn_check_off_holo_light=0x7f020056;
        public static final int lighttheme_btn_check_off_pressed_holo_light=0x7f020057;
        public static final int lighttheme_btn_check_on_disabled_focused_holo_light=0x7f020058;
        public static final int lighttheme_btn_check_on_disabled_holo_light=0x7f020059;
        public static final int lighttheme_btn_check_on_focused_holo_light=0x7f02005a;
        public static final int lighttheme_btn_check_on_holo_light=0x7f02005b;
        public static final int lighttheme_btn_check_on_pressed_holo_light=0x7f02005c;
        public static final int lighttheme_btn_radio_holo_light=0x7f02005d;
        public static final int lighttheme_btn_radio_off_disabled_focused_holo_light=0x7f02005e;
        public static final int lighttheme_btn_radio_off_disabled_holo_light=0x7f02005f;
        public static final int lighttheme_btn_radio_off_focused_holo_light=0x7f020060;
        public static final int lighttheme_btn_radio_off_holo_light=0x7f020061;
        public static final int lighttheme_btn_radio_off_pressed_holo_light=0x7f020062;
        public static final int lighttheme_btn_radio_on_disabled_focused_holo_light=0x7f020063;
        public static final int lighttheme_btn_radio_on_disabled_holo_light=0x7f020064;
        public static final int lighttheme_btn_radio_on_focused_holo_light=0x7f020065;
        public static final int lighttheme_btn_radio_on_holo_light=0x7f020066;
        public static final int lighttheme_btn_radio_on_pressed_holo_light=0x7f020067;
        public static final int lighttheme_edit_text_holo_light=0x7f020068;
        public static final int lighttheme_item_background_holo_light=0x7f020069;
        public static final int lighttheme_list_activated_holo=0x7f02006a;
        public static final int lighttheme_list_focused_holo=0x7f02006b;
        public static final int lighttheme_list_longpressed_holo=0x7f02006c;
        public static final int lighttheme_list_pressed_holo_light=0x7f02006d;
        public static final int lighttheme_list_selector_background_transition_holo_light=0x7f02006e;
        public static final int lighttheme_list_selector_disabled_holo_light=0x7f02006f;
        public static final int lighttheme_list_selector_holo_light=0x7f020070;
        public static final int lighttheme_progress_bg_holo_light=0x7f020071;
        public static final int lighttheme_progress_horizontal_holo_light=0x7f020072;
        public static final int lighttheme_progress_indeterminate_horizontal_holo_light=0x7f020073;
        public static final int lighttheme_progress_primary_holo_light=0x7f020074;
        public static final int lighttheme_progress_secondary_holo_light=0x7f020075;
        public static final int lighttheme_progressbar_indeterminate_holo1=0x7f020076;
        public static final int lighttheme_progressbar_indeterminate_holo2=0x7f020077;
        public static final int lighttheme_progressbar_indeterminate_holo3=0x7f020078;
        public static final int lighttheme_progressbar_indeterminate_holo4=0x7f020079;
        public static final int lighttheme_progressbar_indeterminate_holo5=0x7f02007a;
        public static final int lighttheme_progressbar_indeterminate_holo6=0x7f02007b;
        public static final int lighttheme_progressbar_indeterminate_holo7=0x7f02007c;
        public static final int lighttheme_progressbar_indeterminate_holo8=0x7f02007d;
        public static final int lighttheme_textfield_activated_holo_light=0x7f02007e;
        public static final int lighttheme_textfield_default_holo_light=0x7f02007f;
        public static final int lighttheme_textfield_disabled_focused_holo_light=0x7f020080;
        public static final int lighttheme_textfield_disabled_holo_light=0x7f020081;
        public static final int lighttheme_textfield_focused_holo_light=0x7f020082;
        public static final int list_divider=0x7f020083;
        public static final int list_divider_shadowed_panel=0x7f020084;
        public static final int panel=0x7f02008b;
        public static final int panel_clickable=0x7f02008c;
        public static final int panel_pressed=0x7f02008d;
        public static final int panel_selected=0x7f02008e;
        public static final int panel_shadow=0x7f02008f;
        public static final int shadow=0x7f0200a1;
        public static final int slash=0x7f0200a2;
        public static final int slash_background=0x7f0200a3;
    }
    public static final class id {
        public static final int actionButton=0x7f060005;
        public static final int button=0x7f060040;
        public static final int details=0x7f060007;
        public static final int list=0x7f06003e;
        public static final int message=0x7f060006;
        public static final int messages=0x7f060009;
        public static final int somebody_forget_to_override_me=0x7f060004;
        public static final int text=0x7f06003f;
    }
    public static final class layout {
        public static final int action_pane=0x7f030001;
        public static final int base_fragment=0x7f030003;
        public static final int list_activity=0x7f030009;
        public static final int message=0x7f03000b;
    }
    public static final class string {
        public static final int button_dismiss=0x7f090000;
    }
    public static final class style {
        public static final int AutoCompleteTextViewLightTheme=0x7f0a0005;
        public static final int ButtonLightTheme=0x7f0a0003;
        public static final int ImageButtonLightTheme=0x7f0a0004;
        public static final int LightTheme=0x7f0a0000;
        public static final int ProgressBarLightTheme=0x7f0a0006;
        public static final int panel=0x7f0a0001;
        public static final int panelSelectable=0x7f0a0002;
    }
}
