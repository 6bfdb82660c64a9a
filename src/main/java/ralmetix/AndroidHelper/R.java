package ralmetix.AndroidHelper;

/**
 * Stand-in R class for the library project
 */
public final class R {
    public static final class drawable {
        public static final int camera_buttons = 0x7f02002b;
        public static final int camera_switch = 0x7f02002f;
        public static final int change_size = 0x7f020031;
        public static final int flash_off;
        public static final int flash_on;
        public static final int ic_camera_switch = 0x7f020043;
        public static final int ic_camera_switch_pressed = 0x7f020044;
        public static final int ic_change_size = 0x7f020045;
        public static final int ic_change_size_pressed = 0x7f020046;
        public static final int ic_flash_off = 0x7f020050;
        public static final int ic_flash_off_pressed = 0x7f020051;
        public static final int ic_flash_on = 0x7f020052;
        public static final int ic_flash_on_pressed = 0x7f020053;
        public static final int no_flash;

        static {
            flash_off = 0x7f02003b;
            flash_on = 0x7f02003c;
            no_flash = 0x7f02008e;
        }
    }

    public static final class id {
        public static final int cameraButtonsHolder = 0x7f070054;
        public static final int cameraSwitch;
        public static final int camerapreview;
        public static final int chooseSize = 0x7f070055;
        public static final int editTextDialog = 0x7f070139;
        public static final int toggleFlash;
        public static final int txtPhotoPrompt;

        static {
            cameraSwitch = 0x7f070057;
            camerapreview = 0x7f070058;
            toggleFlash = 0x7f070056;
            txtPhotoPrompt = 0x7f0700d9;
        }
    }

    public static final class layout {
        public static final int camerapreview;
        public static final int front_camerapreview;
        public static final int view_edit_in_dialog;

        static {
            camerapreview = 0x7f030008;
            front_camerapreview = 0x7f03001f;
            view_edit_in_dialog = 0x7f03003d;
        }
    }

    public static final class string {
        public static final int CAMERA_PICTURE_SIZES;
        public static final int no = 0x7f080012;
        public static final int yes = 0x7f080011;

        static {
            CAMERA_PICTURE_SIZES = 0x7f080010;
        }
    }

    public static final class xml {
        public static final int preferences = 0x7f050001;
    }
}
