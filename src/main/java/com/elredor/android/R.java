package com.elredor.android;

public final class R {
    public static final class array {
        public static final int audio_ext_array=0x7f040003;
        public static final int compress_ext_array=0x7f040005;
        public static final int file_type_array=0x7f040000;
        public static final int image_ext_array=0x7f040002;
        public static final int pdf_ext_array=0x7f040007;
        public static final int text_ext_array=0x7f040006;
        public static final int url_open_array=0x7f040001;
        public static final int video_ext_array=0x7f040004;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int background=0x7f050008;
        public static final int blue=0x7f050005;
        public static final int green=0x7f050006;
        public static final int red=0x7f050004;
        public static final int solid_blue=0x7f050001;
        public static final int solid_green=0x7f050002;
        public static final int solid_red=0x7f050000;
        public static final int solid_yellow=0x7f050003;
        public static final int yellow=0x7f050007;
    }
    public static final class drawable {
        public static final int alert_icon=0x7f020000;
        public static final int app_icon=0x7f020001;
        public static final int app_icon_32=0x7f020002;
        public static final int blue=0x7f020023;
        public static final int green=0x7f020024;
        public static final int grey=0x7f020026;
        public static final int ibrowse_mime_comp=0x7f020003;
        public static final int ibrowser_back=0x7f020004;
        public static final int ibrowser_button_back=0x7f020005;
        public static final int ibrowser_button_home=0x7f020006;
        public static final int ibrowser_button_root=0x7f020007;
        public static final int ibrowser_button_up=0x7f020008;
        public static final int ibrowser_header_back=0x7f020009;
        public static final int ibrowser_icon_file=0x7f02000a;
        public static final int ibrowser_icon_folder=0x7f02000b;
        public static final int ibrowser_mime_audio=0x7f02000c;
        public static final int ibrowser_mime_image=0x7f02000d;
        public static final int ibrowser_mime_pdf=0x7f02000e;
        public static final int ibrowser_mime_text=0x7f02000f;
        public static final int ibrowser_mime_video=0x7f020010;
        public static final int ibrowser_mime_zip=0x7f020011;
        public static final int ibrowser_row_icon_back=0x7f020012;
        public static final int ibrowser_row_info_back=0x7f020013;
        public static final int login_back=0x7f020014;
        public static final int login_button=0x7f020015;
        public static final int login_button_off=0x7f020016;
        public static final int login_button_on=0x7f020017;
        public static final int main_back=0x7f020018;
        public static final int main_browse_button=0x7f020019;
        public static final int main_browse_button_normal=0x7f02001a;
        public static final int main_browse_button_pressed=0x7f02001b;
        public static final int main_check_button=0x7f02001c;
        public static final int main_check_button_off=0x7f02001d;
        public static final int main_check_button_on=0x7f02001e;
        public static final int main_upload_button=0x7f02001f;
        public static final int main_upload_button_off=0x7f020020;
        public static final int main_upload_button_on=0x7f020021;
        public static final int red=0x7f020022;
        public static final int screen_background_black=0x7f020027;
        public static final int translucent_background=0x7f020028;
        public static final int transparent_background=0x7f020029;
        public static final int yellow=0x7f020025;
    }
    public static final class id {
        public static final int AddMessageText=0x7f090019;
        public static final int BackImageButton=0x7f090004;
        public static final int BrowseButton=0x7f090017;
        public static final int BrowseLinearLayout=0x7f090012;
        public static final int CharsTextView=0x7f09001c;
        public static final int CommentEditText=0x7f09001a;
        public static final int CommentLinearLayout=0x7f090018;
        public static final int CurrentPathTextView=0x7f090002;
        public static final int FileListView=0x7f090008;
        public static final int FileMaxSizeTextView=0x7f090014;
        public static final int FileNameTextView=0x7f090015;
        public static final int HeaderLinearLayout=0x7f090000;
        public static final int HomeImageButton=0x7f090006;
        public static final int LinearLayout01=0x7f090001;
        public static final int LinearLayout02=0x7f090003;
        public static final int LinearLayout03=0x7f090016;
        public static final int LoginButton=0x7f090010;
        public static final int LoginEditText=0x7f09000f;
        public static final int PassEditText=0x7f09000e;
        public static final int PostCheckBox=0x7f09001b;
        public static final int PostLinearLayout=0x7f09001d;
        public static final int RootImageButton=0x7f090007;
        public static final int RowFileIcon=0x7f090009;
        public static final int RowFileLinearLayout=0x7f09000a;
        public static final int RowFileName=0x7f09000b;
        public static final int RowFileSize=0x7f09000c;
        public static final int SelectFileTextView=0x7f090013;
        public static final int TopLinearLayout=0x7f090011;
        public static final int UpImageButton=0x7f090005;
        public static final int UploadButton=0x7f09001e;
        public static final int UserEditText=0x7f09000d;
        public static final int logout_item=0x7f09001f;
    }
    public static final class layout {
        public static final int ibrowser_main=0x7f030000;
        public static final int ibrowser_row=0x7f030001;
        public static final int login=0x7f030002;
        public static final int main=0x7f030003;
    }
    public static final class menu {
        public static final int menu=0x7f080000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int cancel_button=0x7f06000f;
        public static final int cancel_upload=0x7f060015;
        public static final int comment_sample_text=0x7f060009;
        public static final int error_empty_login=0x7f06000d;
        public static final int error_file_not_found=0x7f060016;
        public static final int error_file_open=0x7f060013;
        public static final int error_file_size=0x7f060012;
        public static final int error_retrieving_media=0x7f060018;
        public static final int error_unknown=0x7f060014;
        public static final int file_label=0x7f060006;
        public static final int file_max_label=0x7f06000b;
        public static final int item_logout=0x7f060019;
        public static final int loading_attachement=0x7f060011;
        public static final int login_button=0x7f06000c;
        public static final int max_chars=0x7f06000a;
        public static final int message_label=0x7f060007;
        public static final int no_file_selected_label=0x7f060017;
        public static final int ok_button=0x7f06000e;
        public static final int open_options_text=0x7f060010;
        public static final int post_label=0x7f060008;
        public static final int progress_url=0x7f060001;
        public static final int upload_and_post_path=0x7f060004;
        public static final int upload_host=0x7f060002;
        public static final int upload_path=0x7f060003;
        public static final int uploading_text=0x7f060005;
    }
    public static final class style {
        public static final int AddMessageText=0x7f070003;
        public static final int FileNameText=0x7f070002;
        public static final int FilePathText=0x7f070009;
        public static final int ListFileNameText=0x7f070007;
        public static final int ListFileSizeText=0x7f070008;
        public static final int MaxFileSizeText=0x7f070001;
        public static final int MessageText=0x7f070004;
        public static final int PostText=0x7f070005;
        public static final int RemainingCharsText=0x7f070006;
        public static final int SelectFileText=0x7f070000;
        public static final int Theme_NoBackground=0x7f07000a;
    }
}
