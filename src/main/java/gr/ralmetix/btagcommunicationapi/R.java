package gr.ralmetix.btagcommunicationapi;

/**
 * Resource identifiers used by the B-Tag library.
 */
public final class R {
	public static final class id {
		public static final int camerapreview = 0x7f070058;
		public static final int txtPhotoPrompt = 0x7f0700d9;
		public static final int cameraButtonsHolder = 0x7f070054;
		public static final int chooseSize = 0x7f070055;
		public static final int toggleFlash = 0x7f070056;
		public static final int cameraSwitch = 0x7f070057;
		public static final int editTextDialog = 0x7f070139;
	}
	
	public static final class layout {
		public static final int camerapreview = 0x7f030008;
		public static final int view_edit_in_dialog = 0x7f03003d;
		public static final int front_camerapreview = 0x7f03001f;
	}
	
	public static final class drawable {
		public static final int camera_switch = 0x7f02002f;
		public static final int ic_camera_switch = 0x7f020043;
		public static final int ic_camera_switch_pressed = 0x7f020044;
		public static final int change_size = 0x7f020031;
		public static final int ic_change_size = 0x7f020045;
		public static final int ic_change_size_pressed = 0x7f020046;
		public static final int camera_buttons = 0x7f02002b;
		public static final int flash_on = 0x7f02003c;
		public static final int ic_flash_on = 0x7f020052;
		public static final int ic_flash_on_pressed = 0x7f020053;
		public static final int flash_off = 0x7f02003b;
		public static final int ic_flash_off = 0x7f020050;
		public static final int ic_flash_off_pressed = 0x7f020051;
		public static final int no_flash = 0x7f02008e;
		public static final int ic_launcher = 0x7f020057;
	}
	
	public static final class string {
		public static final int CAMERA_PICTURE_SIZES = 0x7f080010;
		public static final int yes = 0x7f080011;
		public static final int no = 0x7f080012;
	}
}
