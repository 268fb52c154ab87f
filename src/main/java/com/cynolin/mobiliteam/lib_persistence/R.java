package com.cynolin.mobiliteam.lib_persistence;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f020046;
        public static final int logo=0x7f02005c;
    }
    public static final class id {
        public static final int action_settings=0x7f090105;
    }
    public static final class layout {
        public static final int activity_main=0x7f030006;
    }
    public static final class menu {
        public static final int main=0x7f0c000b;
    }
    public static final class string {
        public static final int app_name=0x7f0a0000;
        public static final int action_settings=0x7f0a0076;
        public static final int hello_world=0x7f0a0077;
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
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080002;
        public static final int activity_vertical_margin=0x7f080003;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0b0003;
        public static final int AppTheme=0x7f0b0004;
    }
}
