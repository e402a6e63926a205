package com.prilelor.chargeyunying;

public final class R {
    private R() {}
    public static final class anim {
        public static int fade_in=2130771994;
        public static int fade_out=2130771995;
        private anim() {}
    }
    public static final class attr {
        public static int rv_backgroundColor=2130837762;
        public static int rv_backgroundPressColor=2130837763;
        public static int rv_cornerRadius=2130837764;
        public static int rv_cornerRadius_BL=2130837765;
        public static int rv_cornerRadius_BR=2130837766;
        public static int rv_cornerRadius_TL=2130837767;
        public static int rv_cornerRadius_TR=2130837768;
        public static int rv_isRadiusHalfHeight=2130837769;
        public static int rv_isRippleEnable=2130837770;
        public static int rv_isWidthHeightEqual=2130837771;
        public static int rv_strokeColor=2130837772;
        public static int rv_strokePressColor=2130837773;
        public static int rv_strokeWidth=2130837774;
        public static int rv_textPressColor=2130837775;
        private attr() {}
    }
    public static final class color {
        public static int test_chart_2=2130968576;
        private color() {}
    }
    public static final class drawable {
        public static int bg_update_version=2131099736;
        public static int btn_update_cancle=2131099737;
        public static int btn_update_ok=2131099738;
        public static int ic_launcher_background=2131099853;
        public static int ic_launcher_foreground=2131099854;
        public static int ic_title_back=2131099855;
        public static int ic_title_close=2131099856;
        public static int ic_title_share=2131099857;
        public static int icon=2131099858;
        public static int push=2131099880;
        public static int splash=2131099896;
        public static int update_rocket=2131099900;
        public static int update_title_bg=2131099901;
        private drawable() {}
    }
    public static final class id {
        public static int beta_cancel_button=2131165261;
        public static int beta_confirm_button=2131165262;
        public static int beta_title=2131165263;
        public static int beta_upgrade_feature=2131165264;
        public static int beta_upgrade_info=2131165265;
        public static int imvTitleBg=2131165391;
        public static int imvBack=2131165392;
        public static int imvCloseWeb=2131165393;
        public static int imvShareWeb=2131165394;
        public static int txvAgreement=2131165395;
        public static int txvAgreementMessage=2131165396;
        public static int txvDisagreement=2131165397;
        public static int txvToolbarTitle=2131165398;
        public static int wbCommonWeb=2131165399;
        private id() {}
    }
    public static final class layout {
        public static int activity_common_web=2131296353;
        public static int activity_splash=2131296354;
        public static int dialog_agreement_tips=2131296355;
        public static int upgrade_dialog=2131296352;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher=2131427337;
        public static int ic_launcher_round=2131427338;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name=2131492903;
        public static int dcloud_privacy_prompt_accept_button_text=2131493102;
        public static int dcloud_privacy_prompt_message=2131493103;
        public static int dcloud_privacy_prompt_refuse_button_text=2131493104;
        public static int dcloud_privacy_prompt_title=2131493105;
        public static int dcloud_second_privacy_prompt_accept_button_text=2131493111;
        public static int dcloud_second_privacy_prompt_message=2131493112;
        public static int dcloud_second_privacy_prompt_refuse_button_text=2131493113;
        public static int dcloud_second_privacy_prompt_title=2131493114;
        public static int dialog_message_agreement=2131493192;
        public static int system_download_component_disable=2131493190;
        public static int system_download_description=2131493191;
        private string() {}
    }
    public static final class style {
        public static int AnimationActivityFade=2131558407;
        public static int DCloudActivityTheme=2131558563;
        public static int DCloudActivityTheme_TranslucentTheme=2131558564;
        public static int FadeAnim=2131558568;
        public static int dialog=2131558776;
        private style() {}
    }
    public static final class styleable {
        public static int RoundTextView_rv_backgroundColor=0;
        public static int RoundTextView_rv_backgroundPressColor=1;
        public static int RoundTextView_rv_cornerRadius=2;
        public static int RoundTextView_rv_cornerRadius_BL=3;
        public static int RoundTextView_rv_cornerRadius_BR=4;
        public static int RoundTextView_rv_cornerRadius_TL=5;
        public static int RoundTextView_rv_cornerRadius_TR=6;
        public static int RoundTextView_rv_isRadiusHalfHeight=7;
        public static int RoundTextView_rv_isRippleEnable=8;
        public static int RoundTextView_rv_isWidthHeightEqual=9;
        public static int RoundTextView_rv_strokeColor=10;
        public static int RoundTextView_rv_strokePressColor=11;
        public static int RoundTextView_rv_strokeWidth=12;
        public static int RoundTextView_rv_textPressColor=13;
        public static int[] RoundTextView={
                            2130837762, 2130837763, 2130837764, 2130837765,
            2130837766, 2130837767, 2130837768, 2130837769
            , 2130837770, 2130837771, 2130837772, 2130837773
            , 2130837774, 2130837775
        };
        private styleable() {}
    }
    public static final class xml {
        public static int file_paths=2131689474;
        public static int network_security_config=2131689475;
        private xml() {}
    }
}
