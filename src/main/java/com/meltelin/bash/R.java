package com.meltelin.bash;

public final class R {
    public static final class array {
        public static final int test_item_icon_id=0x7f040001;
        public static final int test_item_title=0x7f040000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int block_inner_blue=0x7f050001;
        public static final int block_inner_blue_s=0x7f050003;
        public static final int block_inner_green=0x7f050009;
        public static final int block_inner_green_s=0x7f05000b;
        public static final int block_inner_orange=0x7f050005;
        public static final int block_inner_orange_s=0x7f050007;
        public static final int block_line_blue=0x7f050000;
        public static final int block_line_blue_s=0x7f050002;
        public static final int block_line_green=0x7f050008;
        public static final int block_line_green_s=0x7f05000a;
        public static final int block_line_orange=0x7f050004;
        public static final int block_line_orange_s=0x7f050006;
    }
    public static final class drawable {
        public static final int app_camera=0x7f020000;
        public static final int app_file=0x7f020001;
        public static final int app_firmware=0x7f020002;
        public static final int app_g_sensor=0x7f020003;
        public static final int app_gallery=0x7f020004;
        public static final int app_music=0x7f020005;
        public static final int app_restore=0x7f020006;
        public static final int app_sound_record=0x7f020007;
        public static final int app_storage=0x7f020008;
        public static final int app_tp=0x7f020009;
        public static final int app_wifi=0x7f02000a;
        public static final int bg_block_blue_selector=0x7f02000b;
        public static final int bg_block_green_selector=0x7f02000c;
        public static final int bg_block_red_selector=0x7f02000d;
        public static final int block_drawable_blue=0x7f02000e;
        public static final int block_drawable_blue_s=0x7f02000f;
        public static final int block_drawable_green=0x7f020010;
        public static final int block_drawable_green_s=0x7f020011;
        public static final int block_drawable_red=0x7f020012;
        public static final int block_drawable_red_s=0x7f020013;
        public static final int ic_launcher=0x7f020014;
        public static final int icon=0x7f020015;
    }
    public static final class id {
        public static final int dismiss=0x7f070002;
        public static final int failed=0x7f070001;
        public static final int grid_view=0x7f070004;
        public static final int install_apk=0x7f070007;
        public static final int linearLayout1=0x7f070005;
        public static final int reset=0x7f070000;
        public static final int reset_all=0x7f070006;
        public static final int save_result=0x7f070009;
        public static final int tips=0x7f070003;
        public static final int uninstall=0x7f070008;
    }
    public static final class layout {
        public static final int bash_item_tap=0x7f030000;
        public static final int grid_item=0x7f030001;
        public static final int main=0x7f030002;
    }
    public static final class string {
        public static final int activity_not_found=0x7f060002;
        public static final int app_name=0x7f060001;
        public static final int dismiss=0x7f060007;
        public static final int failed=0x7f060006;
        public static final int hello=0x7f060000;
        public static final int install_apk=0x7f06000a;
        public static final int reset=0x7f060005;
        public static final int reset_all=0x7f060003;
        public static final int save_result=0x7f060008;
        public static final int save_success=0x7f060009;
        public static final int sr_already_install=0x7f06000c;
        public static final int tp_already_install=0x7f06000b;
        public static final int uninstall_bash=0x7f060004;
    }
}
