package com.yalantis.cameramodule;

public final class R {
    public static final class attr {
        public static final int aspectRatioX=0x7f03002d;
        public static final int aspectRatioY=0x7f03002e;
        public static final int fixAspectRatio=0x7f0300a5;
        public static final int guidelines=0x7f0300ae;
        public static final int imageResource=0x7f0300c1;
        public static final int metaButtonBarButtonStyle=0x7f030118;
        public static final int metaButtonBarStyle=0x7f030119;
    }
    public static final class color {
        public static final int black_overlay=0x7f050026;
        public static final int black_translucent=0x7f050027;
        public static final int camera_background=0x7f050034;
        public static final int camera_params_background=0x7f050035;
    }
    public static final class dimen {
        public static final int base_padding=0x7f06004c;
        public static final int camera_screen_dialog_spinner_width=0x7f060052;
        public static final int medium_margin=0x7f0600a9;
        public static final int settings_item_padding=0x7f0600c0;
        public static final int small_margin=0x7f0600c2;
    }
    public static final class drawable {
        public static final int bg_transparent_clickable=0x7f070057;
        public static final int cam_flash_auto_icn=0x7f07005d;
        public static final int cam_flash_fill_flash_icn=0x7f07005e;
        public static final int cam_flash_off_icn=0x7f07005f;
        public static final int camera_capture=0x7f070060;
        public static final int ic_camera_capture=0x7f0700aa;
        public static final int ic_camera_capture_pressed=0x7f0700ab;
        public static final int input=0x7f0700ea;
        public static final int no_image=0x7f0700fe;
        public static final int sheet_shadow=0x7f070113;
    }
    public static final class id {
        public static final int CropOverlayView=0x7f080004;
        public static final int ImageView_image=0x7f08001a;
        public static final int RatioGroup=0x7f08001e;
        public static final int apply=0x7f08004a;
        public static final int camera_preview=0x7f08006a;
        public static final int camera_settings=0x7f08006b;
        public static final int cancel=0x7f08006c;
        public static final int capture=0x7f08006f;
        public static final int close=0x7f08007c;
        public static final int controls_layout=0x7f080091;
        public static final int crop=0x7f080097;
        public static final int delete=0x7f0800a0;
        public static final int flash_mode=0x7f0800c2;
        public static final int focus_modes=0x7f0800c5;
        public static final int fragment_content=0x7f0800c9;
        public static final int main_container=0x7f080101;
        public static final int off=0x7f080124;
        public static final int on=0x7f080126;
        public static final int onTouch=0x7f080127;
        public static final int photo=0x7f080136;
        public static final int progress=0x7f08013d;
        public static final int qualities=0x7f080142;
        public static final int ratios=0x7f08014d;
        public static final int relativeHdr=0x7f080150;
        public static final int rotate_left=0x7f08016b;
        public static final int rotate_right=0x7f08016d;
        public static final int switchHDR=0x7f0801a4;
        public static final int title=0x7f0801b8;
        public static final int zoom_ratio=0x7f0801d6;
    }
    public static final class layout {
        public static final int activity_photo=0x7f0a0022;
        public static final int activity_with_fragment=0x7f0a0024;
        public static final int crop_image_view=0x7f0a0033;
        public static final int dialog_camera_params=0x7f0a0043;
        public static final int fragment_camera=0x7f0a0046;
        public static final int fragment_no_camera=0x7f0a0059;
        public static final int fragment_photo_crop=0x7f0a005a;
        public static final int fragment_photo_preview=0x7f0a005b;
        public static final int object_to_string_dropdown_list_item=0x7f0a0080;
        public static final int object_to_string_list_item=0x7f0a0081;
    }
    public static final class menu {
        public static final int photo_crop_options=0x7f0b0008;
        public static final int photo_preview_options=0x7f0b0009;
    }
    public static final class string {
        public static final int app_name=0x7f0d002b;
        public static final int lbl_camera_unavailable=0x7f0d00a3;
        public static final int lbl_cancel=0x7f0d00a4;
        public static final int lbl_close=0x7f0d00a5;
        public static final int lbl_crop=0x7f0d00a6;
        public static final int lbl_delete=0x7f0d00a7;
        public static final int lbl_focus_mode=0x7f0d00a8;
        public static final int lbl_hdr=0x7f0d00a9;
        public static final int lbl_left=0x7f0d00aa;
        public static final int lbl_open_photo_preview=0x7f0d00ab;
        public static final int lbl_photo_crop=0x7f0d00ac;
        public static final int lbl_photo_preview=0x7f0d00ad;
        public static final int lbl_quality=0x7f0d00ae;
        public static final int lbl_ratio=0x7f0d00af;
        public static final int lbl_right=0x7f0d00b0;
        public static final int lbl_settings=0x7f0d00b1;
        public static final int lbl_string_apply=0x7f0d00b2;
        public static final int lbl_take_another=0x7f0d00b3;
        public static final int lbl_zoom_ratio_value=0x7f0d00b4;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0e0006;
        public static final int AppTheme=0x7f0e0007;
        public static final int Button=0x7f0e00a1;
        public static final int Button_ActionDialog=0x7f0e00a2;
        public static final int FullscreenActionBarStyle=0x7f0e00cf;
        public static final int FullscreenTheme=0x7f0e00d0;
        public static final int LinearLayout=0x7f0e00d2;
        public static final int LinearLayout_ActionsDialog=0x7f0e00d3;
        public static final int RelativeLayout=0x7f0e00f4;
        public static final int RelativeLayout_SettingsItem=0x7f0e00f5;
        public static final int Spinner=0x7f0e0104;
        public static final int Spinner_CameraParamsItem=0x7f0e0105;
        public static final int Switch=0x7f0e0106;
        public static final int Switch_SettingsItem=0x7f0e0107;
        public static final int TextView=0x7f0e014e;
        public static final int TextView_CameraSettingsItemTitle=0x7f0e014f;
        public static final int TextView_SettingsItemTitle=0x7f0e0150;
        public static final int TextView_SettingsItemValue=0x7f0e0151;
        public static final int Theme_TranslucentNavigationBar=0x7f0e016f;
        public static final int Theme_TransparentActionBar=0x7f0e0170;
        public static final int Widget_ActionBar_Transparent=0x7f0e017a;
    }
    public static final class styleable {
        /** Attributes that can be used with a CropImageView.
         */
        public static final int[] CropImageView=new int[]{
            0x7f03002d, 0x7f03002e, 0x7f030031,
            0x7f030086, 0x7f030087, 0x7f0300a5,
            0x7f0300a7, 0x7f0300a8, 0x7f0300ab,
            0x7f0300ac, 0x7f0300ad, 0x7f0300ae,
            0x7f0300af, 0x7f0300b0, 0x7f0300b1,
            0x7f0300c1, 0x7f0300c2, 0x7f0300c5,
            0x7f030124, 0x7f030134, 0x7f0301a5
        };
        public static final int[] ButtonBarContainerTheme=new int[]{
            0x7f030118, 0x7f030119
        };
        public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle=0;
        public static final int ButtonBarContainerTheme_metaButtonBarStyle=1;
        public static final int CropImageView_aspectRatioX=0;
        public static final int CropImageView_aspectRatioY=1;
        public static final int CropImageView_backgroundColor=2;
        public static final int CropImageView_cropEnabled=3;
        public static final int CropImageView_cropMode=4;
        public static final int CropImageView_fixAspectRatio=5;
        public static final int CropImageView_frameColor=6;
        public static final int CropImageView_frameStrokeWeight=7;
        public static final int CropImageView_guideColor=8;
        public static final int CropImageView_guideShowMode=9;
        public static final int CropImageView_guideStrokeWeight=10;
        public static final int CropImageView_guidelines=11;
        public static final int CropImageView_handleColor=12;
        public static final int CropImageView_handleShowMode=13;
        public static final int CropImageView_handleSize=14;
        public static final int CropImageView_imageResource=15;
        public static final int CropImageView_imgSrc=16;
        public static final int CropImageView_initialFrameScale=17;
        public static final int CropImageView_minFrameSize=18;
        public static final int CropImageView_overlayColor=19;
        public static final int CropImageView_touchPadding=20;
    };
}
