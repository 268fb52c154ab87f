package com.cynolin.mobiliteam.lib_communication;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080002;
        public static final int activity_vertical_margin=0x7f080003;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020046;
        public static final int logo=0x7f02005c;
        public static final int logo_small=0x7f02005e;
    }
    public static final class id {
        public static final int action_settings=0x7f090105;
        public static final int btnupdate_negative=0x7f0900fa;
        public static final int btnupdate_positive=0x7f0900f9;
        public static final int progressBar1=0x7f090018;
        public static final int textView1=0x7f0900f8;
    }
    public static final class layout {
        public static final int activity_dialog=0x7f030003;
        public static final int activity_main=0x7f030006;
        public static final int update_dialog=0x7f030042;
    }
    public static final class menu {
        public static final int dialog=0x7f0c0002;
        public static final int main=0x7f0c000b;
    }
    public static final class string {
        public static final int action_settings=0x7f0a0076;
        public static final int app_name=0x7f0a0000;
        public static final int hello_world=0x7f0a0077;
        public static final int last_synch=0x7f0a0086;
        public static final int submit_forms=0x7f0a0084;
        public static final int submit_profile=0x7f0a0085;
        public static final int title_activity_dialog=0x7f0a0087;
        public static final int update=0x7f0a0088;
        public static final int update_forms=0x7f0a0082;
        public static final int update_negative_button=0x7f0a008a;
        public static final int update_positive_button=0x7f0a0089;
        public static final int update_profile=0x7f0a0083;
        public static final int update_tasks=0x7f0a0081;
        public static final int url_get_formtype=0x7f0a007d;
        public static final int url_get_list=0x7f0a007e;
        public static final int url_get_object_type=0x7f0a0080;
        public static final int url_get_tasks=0x7f0a007a;
        public static final int url_get_upgrade=0x7f0a007f;
        public static final int url_post_form=0x7f0a007c;
        public static final int url_put_profile=0x7f0a007b;
        public static final int url_request_token=0x7f0a0078;
        public static final int url_verify_token=0x7f0a0079;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0b0003;
        /** 
        Application theme.
    */
        public static final int AppTheme=0x7f0b0004;
    }
}
