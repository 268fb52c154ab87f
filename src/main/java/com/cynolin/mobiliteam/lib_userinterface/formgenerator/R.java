package com.cynolin.mobiliteam.lib_userinterface.formgenerator;

public final class R {
    public static final class color {
        public static final int background_app = 0x7f05000e;
        public static final int background_button_login_cleartxts = 0x7f050020;
        public static final int background_button_login_requesttoken = 0x7f05002b;
        public static final int background_button_login_verifytoken = 0x7f05001d;
        public static final int background_hover_button_login_cleartxts = 0x7f050021;
        public static final int background_hover_button_login_requesttoken = 0x7f05002c;
        public static final int background_hover_button_login_verifytoken = 0x7f05001e;
        public static final int background_list_back = 0x7f05000f;
        public static final int background_list_front = 0x7f050010;
        public static final int background_new_tag = 0x7f050014;
        public static final int background_taskscreen_bottombar = 0x7f050027;
        public static final int background_taskscreen_headerbar = 0x7f050025;
        public static final int background_taskscreen_taskview = 0x7f050029;
        public static final int black = 0x7f050018;
        public static final int black_light = 0x7f050017;
        public static final int border_button_login_cleartxts = 0x7f050022;
        public static final int border_button_login_requesttoken = 0x7f05002a;
        public static final int border_button_login_verifytoken = 0x7f05001f;
        public static final int colorbar_blue = 0x7f05001c;
        public static final int colorbar_grey = 0x7f05001b;
        public static final int colorbar_pink = 0x7f05001a;
        public static final int dialogaction_messagetext_color = 0x7f05002e;
        public static final int dialogaction_msgview_color = 0x7f05002f;
        public static final int divider_color = 0x7f050034;
        public static final int font_login_button_verifytoken = 0x7f050024;
        public static final int font_login_edittext = 0x7f050023;
        public static final int font_taskscreen_bottombar = 0x7f050028;
        public static final int font_taskscreen_headerbar = 0x7f050026;
        public static final int line = 0x7f050013;
        public static final int login_background = 0x7f05000b;
        public static final int login_verify_background = 0x7f05000c;
        public static final int passcodelock_setbutton_background = 0x7f05000d;
        public static final int profile_nextbutton_bgcolor = 0x7f05002d;
        public static final int red_error = 0x7f050019;
        public static final int taskdetails_titleview_bgcolor = 0x7f050032;
        public static final int taskdetails_view_bgcolor = 0x7f050030;
        public static final int taskdetails_view_bgcolor1 = 0x7f050031;
        public static final int taskdetais_clientdetails_bgcolor = 0x7f050033;
        public static final int text_description = 0x7f050012;
        public static final int text_new_tag = 0x7f050015;
        public static final int text_title = 0x7f050011;
        public static final int view_clicked = 0x7f050016;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f060002;
        public static final int activity_vertical_margin = 0x7f060003;
    }
    public static final class drawable {

        public static final int calender = 0x7f02000b;
        public static final int code_reader = 0x7f02000f;
        public static final int delete = 0x7f020028;
        public static final int doc = 0x7f020029;
        public static final int docx = 0x7f02002a;
        public static final int download = 0x7f02002d;
        public static final int excel = 0x7f020033;
        public static final int file = 0x7f020037;
        public static final int ic_launcher = 0x7f020046;
        public static final int icon_play = 0x7f020052;
        public static final int icon_play_voice = 0x7f020053;
        public static final int icon_voice_memo = 0x7f020058;
        public static final int larrow = 0x7f02005a;
        public static final int logo = 0x7f02005c;
        public static final int logo_small = 0x7f02005e;
        public static final int pdf = 0x7f020069;
        public static final int pp = 0x7f02006b;
        public static final int rarrow = 0x7f02006d;

        /* Background of the login button at login verify screen
         */
        public static final int shape_login_button_verifytoken = 0x7f02007d;
        public static final int shape_login_edittext = 0x7f02007f;
        public static final int sub_form = 0x7f020084;
        public static final int sub_form_detail = 0x7f020085;
        public static final int text = 0x7f020088;
        public static final int xl = 0x7f020094;
    }



    public static final class id {
        public static final int action_settings = 0x7f090105;
        public static final int add_file;
        public static final int add_new_section;
        public static final int btnupdate_negative = 0x7f0900fa;
        public static final int btnupdate_positive = 0x7f0900f9;
        public static final int control_name;
        public static final int create_file;
        public static final int divider;
        public static final int file;
        public static final int file_label;
        public static final int file_type;
        public static final int first_section;
        public static final int outer_layout;
        public static final int imagecontrol_lblcamera;
        public static final int image_control_listview;
        public static final int imagecontrol_lblcontrol;
        public static final int imagecontrol_lblfileselect;
        public static final int remove_field;
        public static final int second_section;
        public static final int video_control_indicator;
        public static final int videocontrol_lblcamera;
        public static final int videocontrol_lblcontrol;
        public static final int videocontrol_lblfileselect;
        public static final int videocontrol_play;
        public static final int voice_control_AddFiles;
        public static final int voice_control_indicator;
        public static final int voice_control_name;
        public static final int progressBar1 = 0x7f090018;
        public static final int sub_image_control_image;
        public static final int textView1 = 0x7f0900f8;
        public static final int toggleRecord;
        public static final int voice_control_play;

        static {
            add_file = 0x7f090066;
            add_new_section = 0x7f09005e;
            control_name = 0x7f09005d;
            create_file = 0x7f090067;
            divider = 0x7f09005f;
            file = 0x7f090068;
            file_label = 0x7f090062;
            file_type = 0x7f090065;
            first_section = 0x7f090061;
            outer_layout = 0x7f090060;
            imagecontrol_lblcamera = 0x7f090073;
            image_control_listview = 0x7f090075;
            imagecontrol_lblcontrol = 0x7f090072;
            imagecontrol_lblfileselect = 0x7f090074;
            remove_field = 0x7f090063;
            second_section = 0x7f090064;
            video_control_indicator = 0x7f0900ff;
            videocontrol_lblcamera = 0x7f0900fc;
            videocontrol_lblcontrol = 0x7f0900fb;
            videocontrol_lblfileselect = 0x7f0900fd;
            videocontrol_play = 0x7f0900fe;
            voice_control_AddFiles = 0x7f090101;
            voice_control_indicator = 0x7f090104;
            voice_control_name = 0x7f090100;
            voice_control_play = 0x7f090103;
            sub_image_control_image = 0x7f0900de;
            toggleRecord = 0x7f090102;
        }

    }
    public static final class layout {
        public static final int activity_dialog = 0x7f030003;
        public static final int activity_main = 0x7f030006;
        public static final int file_attachment;
        public static final int file_attachment_section;
        public static final int image_control;
        public static final int sub_image_control;
        public static final int video_control;
        public static final int voice_control = 0x7f030044;
        public static final int update_dialog = 0x7f030042;

        static {
            file_attachment = 0x7f030018;
            file_attachment_section = 0x7f030019;
            image_control = 0x7f030020;
            sub_image_control = 0x7f03003a;
            video_control = 0x7f030043;
        }
    }
    public static final class menu {
        public static final int dialog = 0x7f0c0002;
        public static final int main = 0x7f0c000b;
    }
    public static final class string {
        public static final int action_settings = 0x7f0a0076;
        public static final int app_name = 0x7f0a0000;
        public static final int hello_world = 0x7f0a0077;
        public static final int image_control_addfiles;
        public static final int image_control_caption = 0x7f0a008d;
        public static final int image_control_capture;
        public static final int image_control_string = 0x7f0a0092;
        public static final int last_synch = 0x7f0a0086;
        public static final int submit_forms = 0x7f0a0084;
        public static final int submit_profile = 0x7f0a0085;
        public static final int title_activity_dialog = 0x7f0a0087;
        public static final int title_activity_file_upload;
        public static final int title_activity_form_uploader = 0x7f0a008b;
        public static final int update = 0x7f0a0088;
        public static final int update_forms = 0x7f0a0082;
        public static final int update_negative_button = 0x7f0a008a;
        public static final int update_positive_button = 0x7f0a0089;
        public static final int update_profile = 0x7f0a0083;
        public static final int update_tasks = 0x7f0a0081;
        public static final int url_get_formtype;
        public static final int url_get_list;
        public static final int url_get_object_type;
        public static final int url_get_tasks;
        public static final int url_get_upgrade;
        public static final int url_post_form;
        public static final int url_put_profile;
        public static final int url_request_token;
        public static final int url_verify_token;
        public static final int video_control_name;
        public static final int voice_control_name;

        static {
            url_get_formtype = 0x7f0a007d;
            url_get_list = 0x7f0a007e;
            url_get_object_type = 0x7f0a0080;
            url_get_tasks = 0x7f0a007a;
            url_get_upgrade = 0x7f0a007f;
            url_post_form = 0x7f0a007c;
            url_put_profile = 0x7f0a007b;
            url_request_token = 0x7f0a0078;
            url_verify_token = 0x7f0a0079;
            title_activity_file_upload = 0x7f0a008c;
            image_control_addfiles = 0x7f0a008f;
            image_control_capture = 0x7f0a008e;
            video_control_name = 0x7f0a0091;
            voice_control_name = 0x7f0a0090;
        }

    }
    public static final class style {
        public static final int AppBaseTheme;
        public static final int AppTheme;

        static {
            AppBaseTheme = 0x7f0b0003;
            AppTheme = 0x7f0b0004;
        }
    }
}
