package co.pelrivia.companion;

public final class R {

    private R() {
    }

    public static final class bool {

        private bool() {
        }

        public static int light_system_bars = 0x7f050002;
    }

    public static final class color {

        private color() {
        }

        public static int brand_100 = 0x7f060022;

        public static int brand_200 = 0x7f060023;

        public static int brand_300 = 0x7f060024;

        public static int brand_400 = 0x7f060025;

        public static int brand_50 = 0x7f060026;

        public static int brand_500 = 0x7f060027;

        public static int brand_600 = 0x7f060028;

        public static int brand_700 = 0x7f060029;

        public static int brand_800 = 0x7f06002a;

        public static int brand_900 = 0x7f06002b;

        public static int c_accent_text = 0x7f060038;

        public static int c_bg = 0x7f060039;

        public static int c_border = 0x7f06003a;

        public static int c_danger_bg = 0x7f06003b;

        public static int c_danger_fill = 0x7f06003c;

        public static int c_danger_text = 0x7f06003d;

        public static int c_dot_idle = 0x7f06003e;

        public static int c_dot_live = 0x7f06003f;

        public static int c_dot_waiting = 0x7f060040;

        public static int c_primary_fill = 0x7f060041;

        public static int c_success_bg = 0x7f060042;

        public static int c_success_text = 0x7f060043;

        public static int c_surface = 0x7f060044;

        public static int c_surface_alt = 0x7f060045;

        public static int c_text = 0x7f060046;

        public static int c_text_muted = 0x7f060047;

        public static int c_text_secondary = 0x7f060048;

        public static int c_warn_bg = 0x7f060049;

        public static int c_warn_text = 0x7f06004a;

        public static int danger_500 = 0x7f06005c;

        public static int ic_launcher_background = 0x7f06008d;

        public static int indicator_fill = 0x7f06008e;

        public static int ink_100 = 0x7f06008f;

        public static int ink_200 = 0x7f060090;

        public static int ink_300 = 0x7f060091;

        public static int ink_400 = 0x7f060092;

        public static int ink_50 = 0x7f060093;

        public static int ink_600 = 0x7f060094;

        public static int ink_700 = 0x7f060095;

        public static int ink_800 = 0x7f060096;

        public static int ink_850 = 0x7f060097;

        public static int ink_900 = 0x7f060098;

        public static int ink_950 = 0x7f060099;

        public static int on_fill = 0x7f06032a;

        public static int qr_background = 0x7f060333;

        public static int warn_500 = 0x7f060342;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int bg_chip = 0x7f080079;

        public static int bg_qr_frame = 0x7f08007a;

        public static int bg_session_indicator = 0x7f08007b;

        public static int bg_step_number = 0x7f08007c;

        public static int pelrivia_logo = 0x7f080085;

        public static int call_avatar = 0x7f080086;

        public static int call_background = 0x7f080087;

        public static int dot_ink = 0x7f0800a0;

        public static int ic_arrow_back = 0x7f0800a5;

        public static int ic_camera = 0x7f0800ad;

        public static int ic_check_circle = 0x7f0800ae;

        public static int ic_circle_outline = 0x7f0800af;

        public static int ic_cloud_off = 0x7f0800b2;

        public static int ic_copy = 0x7f0800b3;

        public static int ic_desktop = 0x7f0800b4;

        public static int ic_error = 0x7f0800b5;

        public static int ic_eye = 0x7f0800b6;

        public static int ic_fingerprint = 0x7f0800b7;

        public static int ic_help = 0x7f0800b8;

        public static int ic_info = 0x7f0800b9;

        public static int ic_language = 0x7f0800bb;

        public static int ic_launcher_foreground = 0x7f0800bc;

        public static int ic_launcher_simple = 0x7f0800bd;

        public static int ic_lock = 0x7f0800be;

        public static int ic_mic = 0x7f0800c2;

        public static int ic_phone = 0x7f0800ca;

        public static int ic_qr_scan = 0x7f0800cb;

        public static int ic_refresh = 0x7f0800cc;

        public static int ic_rotate = 0x7f0800cd;

        public static int ic_settings = 0x7f0800cf;

        public static int ic_stat_pelrivia = 0x7f0800d0;

        public static int ic_stop = 0x7f0800d1;

        public static int ic_support = 0x7f0800d2;

        public static int ic_timer = 0x7f0800d3;

        public static int ic_touch = 0x7f0800d4;

        public static int ic_usb = 0x7f0800d5;

        public static int ic_wifi = 0x7f0800d6;

        public static int tv_banner = 0x7f080123;
    }

    public static final class id {

        private id() {
        }

        public static int accountContainer = 0x7f090030;

        public static int appLockDetail = 0x7f09004d;

        public static int appLockSwitch = 0x7f09004e;

        public static int approvalMessage = 0x7f09004f;

        public static int approvalRemember = 0x7f090050;

        public static int backButton = 0x7f090058;

        public static int callAnswer = 0x7f090066;

        public static int callDuration = 0x7f090067;

        public static int callHangup = 0x7f090068;

        public static int callMic = 0x7f090069;

        public static int callPeer = 0x7f09006a;

        public static int callReject = 0x7f09006b;

        public static int callReturn = 0x7f09006c;

        public static int callSpeaker = 0x7f09006d;

        public static int callState = 0x7f09006e;

        public static int cameraEffectsRow = 0x7f09006f;

        public static int cameraFunButton = 0x7f090070;

        public static int cameraMonoButton = 0x7f090071;

        public static int cameraNaturalButton = 0x7f090072;

        public static int controlDivider = 0x7f09008a;

        public static int controlRow = 0x7f09008b;

        public static int controlStateText = 0x7f09008c;

        public static int copyInvitationButton = 0x7f09008e;

        public static int desktopConnectButton = 0x7f0900a1;

        public static int desktopDetail = 0x7f0900a2;

        public static int desktopName = 0x7f0900a3;

        public static int deviceInfoDivider = 0x7f0900a4;

        public static int deviceInfoRow = 0x7f0900a5;

        public static int deviceInfoText = 0x7f0900a6;

        public static int deviceNameText = 0x7f0900a7;

        public static int endSessionButton = 0x7f0900bf;

        public static int endedCard = 0x7f0900c1;

        public static int endedDismiss = 0x7f0900c2;

        public static int endedMessage = 0x7f0900c3;

        public static int errorCard = 0x7f0900c6;

        public static int errorDismissButton = 0x7f0900c7;

        public static int errorMessage = 0x7f0900c8;

        public static int errorRetryButton = 0x7f0900c9;

        public static int hideScreenButton = 0x7f0900ea;

        public static int historyContainer = 0x7f0900ed;

        public static int homeContainer = 0x7f0900f0;

        public static int insets_applied = 0x7f0900fb;

        public static int invitationActions = 0x7f0900fd;

        public static int keepScreenOnSwitch = 0x7f090103;

        public static int lanDesktopList = 0x7f090105;

        public static int lanDiscoveryStatus = 0x7f090106;

        public static int languageContainer = 0x7f090107;

        public static int linkCancel = 0x7f090110;

        public static int linkChip10 = 0x7f090111;

        public static int linkChip10h = 0x7f090112;

        public static int linkChip15 = 0x7f090113;

        public static int linkChip15h = 0x7f090114;

        public static int linkChip20h = 0x7f090115;

        public static int linkChip24h = 0x7f090116;

        public static int linkChip30 = 0x7f090117;

        public static int linkChip5 = 0x7f090118;

        public static int linkChip5h = 0x7f090119;

        public static int linkChipCustom = 0x7f09011a;

        public static int linkCreate = 0x7f09011b;

        public static int linkCustomInput = 0x7f09011c;

        public static int linkCustomLayout = 0x7f09011d;

        public static int linkDurationGroup = 0x7f09011e;

        public static int linkSheetTitle = 0x7f09011f;

        public static int linkSummary = 0x7f090120;

        public static int loginBody = 0x7f090123;

        public static int loginDeviceName = 0x7f090124;

        public static int loginErrorIcon = 0x7f090125;

        public static int loginForm = 0x7f090126;

        public static int loginHelpTips = 0x7f090127;

        public static int loginHelpToggle = 0x7f090128;

        public static int loginLanguageButton = 0x7f090129;

        public static int loginLockLater = 0x7f09012a;

        public static int loginLockOffer = 0x7f09012b;

        public static int loginLockOn = 0x7f09012c;

        public static int loginLockStatus = 0x7f09012d;

        public static int loginLockTitle = 0x7f09012e;

        public static int loginOffline = 0x7f09012f;

        public static int loginProgress = 0x7f090130;

        public static int loginScanButton = 0x7f090131;

        public static int loginSignedOutNote = 0x7f090132;

        public static int loginStatus = 0x7f090133;

        public static int loginStatusAction = 0x7f090134;

        public static int loginStatusText = 0x7f090135;

        public static int loginStatusTitle = 0x7f090136;

        public static int loginStepsCard = 0x7f090137;

        public static int loginSuccess = 0x7f090138;

        public static int loginSuccessAccount = 0x7f090139;

        public static int loginSuccessOpening = 0x7f09013a;

        public static int mainScroll = 0x7f09013c;

        public static int micDivider = 0x7f090156;

        public static int micRow = 0x7f090157;

        public static int micStateText = 0x7f090158;

        public static int mobileDataNote = 0x7f09015b;

        public static int muteMicButton = 0x7f09017b;

        public static int nearbyPermissionButton = 0x7f090183;

        public static int newCodeButton = 0x7f090185;

        public static int pauseControlButton = 0x7f0901a7;

        public static int playbackAudioHint = 0x7f0901ab;

        public static int playbackAudioToggle = 0x7f0901ac;

        public static int qrToggleButton = 0x7f0901b2;

        public static int refreshLanButton = 0x7f0901b6;

        public static int remoteSupportButton = 0x7f0901b7;

        public static int root = 0x7f0901be;

        public static int rotateCameraButton = 0x7f0901bf;

        public static int rotateDivider = 0x7f0901c0;

        public static int rotateRow = 0x7f0901c1;

        public static int rowButton = 0x7f0901c3;

        public static int rowSubtitle = 0x7f0901c4;

        public static int rowTitle = 0x7f0901c5;

        public static int runTestButton = 0x7f0901c7;

        public static int screenStateText = 0x7f0901cd;

        public static int sessionBanner = 0x7f0901e0;

        public static int sessionContainer = 0x7f0901e1;

        public static int sessionLimitText = 0x7f0901e2;

        public static int sessionSettingsContainer = 0x7f0901e3;

        public static int sessionSubtitle = 0x7f0901e4;

        public static int sessionTimer = 0x7f0901e5;

        public static int sessionTitle = 0x7f0901e6;

        public static int settingsButton = 0x7f0901e7;

        public static int settingsRoot = 0x7f0901e8;

        public static int setupCard = 0x7f0901e9;

        public static int setupList = 0x7f0901ea;

        public static int setupTitle = 0x7f0901eb;

        public static int shareFrontCameraButton = 0x7f0901ec;

        public static int shareInvitationButton = 0x7f0901ed;

        public static int shareRearCameraButton = 0x7f0901ee;

        public static int statusDot = 0x7f09020b;

        public static int stepBody = 0x7f09020c;

        public static int stepButton = 0x7f09020d;

        public static int stepIcon = 0x7f09020e;

        public static int stepTitle = 0x7f09020f;

        public static int supportCardHint = 0x7f090214;

        public static int supportCardTitle = 0x7f090215;

        public static int supportExpiryText = 0x7f090216;

        public static int supportIdLabel = 0x7f090217;

        public static int supportIdText = 0x7f090218;

        public static int supportInvitationCard = 0x7f090219;

        public static int supportPasswordLabel = 0x7f09021a;

        public static int supportPasswordText = 0x7f09021b;

        public static int supportQrCode = 0x7f09021c;

        public static int testBackButton = 0x7f09022b;

        public static int testResult = 0x7f09022c;

        public static int testTarget = 0x7f09022d;

        public static int trustedContainer = 0x7f090251;

        public static int tvCodeButton = 0x7f090252;

        public static int tvCodeForm = 0x7f090253;

        public static int tvCodeInput = 0x7f090254;

        public static int unlockBody = 0x7f090258;

        public static int unlockButton = 0x7f090259;

        public static int unlockEndSession = 0x7f09025a;

        public static int unlockSessionCard = 0x7f09025b;

        public static int unlockSignOut = 0x7f09025c;

        public static int unlockStatus = 0x7f09025d;

        public static int usbShareButton = 0x7f09025f;

        public static int usbStatusText = 0x7f090260;

        public static int versionText = 0x7f090262;

        public static int viewRowTitle = 0x7f090263;

        public static int voiceCallAccept = 0x7f09026b;

        public static int voiceCallDecline = 0x7f09026c;

        public static int voiceCallEnd = 0x7f09026d;

        public static int voiceCallMute = 0x7f09026e;

        public static int voiceCallPanel = 0x7f09026f;

        public static int voiceCallSpeaker = 0x7f090270;

        public static int voiceCallStart = 0x7f090271;

        public static int voiceCallStatus = 0x7f090272;

        public static int wifiNetworkName = 0x7f090274;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_login = 0x7f0c001c;

        public static int activity_main = 0x7f0c001d;

        public static int activity_settings = 0x7f0c001e;

        public static int activity_test_control = 0x7f0c001f;

        public static int activity_unlock = 0x7f0c0020;

        public static int activity_voice_call = 0x7f0c0021;

        public static int dialog_approval = 0x7f0c0034;

        public static int item_desktop = 0x7f0c0038;

        public static int item_settings_row = 0x7f0c0039;

        public static int item_setup_step = 0x7f0c003a;

        public static int sheet_camera_link = 0x7f0c0077;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f0e0000;

        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class plurals {

        private plurals() {
        }

        public static int ended_time_limit = 0x7f0f0000;

        public static int history_inputs = 0x7f0f0001;

        public static int minutes = 0x7f0f0002;

        public static int nearby_found = 0x7f0f0004;

        public static int setup_title = 0x7f0f0005;
    }

    public static final class string {

        private string() {
        }

        public static int accessibility_service_description = 0x7f11001b;

        public static int account_linked = 0x7f11001c;

        public static int account_linked_generic = 0x7f11001d;

        public static int action_allow = 0x7f11001e;

        public static int action_allow_nearby = 0x7f11001f;

        public static int action_back = 0x7f110020;

        public static int action_cancel = 0x7f110021;

        public static int action_cancel_setup = 0x7f110022;

        public static int action_change = 0x7f110023;

        public static int action_clear = 0x7f110024;

        public static int action_close = 0x7f110025;

        public static int action_connect = 0x7f110026;

        public static int action_connect_to = 0x7f110027;

        public static int action_continue = 0x7f110028;

        public static int action_copied = 0x7f110029;

        public static int action_copy = 0x7f11002a;

        public static int action_create_link = 0x7f11002b;

        public static int action_dismiss = 0x7f11002c;

        public static int action_end_session = 0x7f11002d;

        public static int action_forget = 0x7f11002e;

        public static int action_front_camera = 0x7f11002f;

        public static int action_get_support_code = 0x7f110030;

        public static int action_hide_qr = 0x7f110031;

        public static int action_hide_screen = 0x7f110032;

        public static int action_keep_going = 0x7f110033;

        public static int action_keep_sharing = 0x7f110034;

        public static int action_link_device = 0x7f110035;

        public static int action_mute = 0x7f110036;

        public static int action_new_code = 0x7f110037;

        public static int action_not_now = 0x7f110038;

        public static int action_ok = 0x7f110039;

        public static int action_open = 0x7f11003a;

        public static int action_open_settings = 0x7f11003b;

        public static int action_pause = 0x7f11003c;

        public static int action_rear_camera = 0x7f11003d;

        public static int action_reconnect = 0x7f11003e;

        public static int action_refresh = 0x7f11003f;

        public static int action_resume = 0x7f110040;

        public static int action_review = 0x7f110041;

        public static int action_rotate = 0x7f110042;

        public static int action_scan_again = 0x7f110043;

        public static int action_scan_qr = 0x7f110044;

        public static int action_share = 0x7f110045;

        public static int action_share_code = 0x7f110046;

        public static int action_show_qr = 0x7f110047;

        public static int action_show_screen = 0x7f110048;

        public static int action_sign_out = 0x7f110049;

        public static int action_stay = 0x7f11004a;

        public static int action_stop_sharing = 0x7f11004b;

        public static int action_try_again = 0x7f11004c;

        public static int action_turn_on = 0x7f11004d;

        public static int action_unlock = 0x7f11004e;

        public static int action_unmute = 0x7f11004f;

        public static int app_name = 0x7f110053;

        public static int approval_allow = 0x7f110056;

        public static int approval_allow_once = 0x7f110057;

        public static int approval_always = 0x7f110058;

        public static int approval_body = 0x7f110059;

        public static int approval_body_local = 0x7f11005a;

        public static int approval_body_named = 0x7f11005b;

        public static int approval_deny = 0x7f11005c;

        public static int approval_remember = 0x7f11005d;

        public static int approval_title = 0x7f11005e;

        public static int camera_card_hint = 0x7f11006c;

        public static int camera_card_title = 0x7f11006d;

        public static int camera_id_label = 0x7f11006e;

        public static int camera_link_body = 0x7f11006f;

        public static int camera_link_title = 0x7f110070;

        public static int camera_look_body = 0x7f110071;

        public static int camera_look_fun = 0x7f110072;

        public static int camera_look_mono = 0x7f110073;

        public static int camera_look_natural = 0x7f110074;

        public static int camera_look_title = 0x7f110075;

        public static int camera_permission_needed = 0x7f110076;

        public static int capture_not_started = 0x7f110077;

        public static int channel_requests = 0x7f110078;

        public static int channel_sharing = 0x7f110079;

        public static int channel_updates = 0x7f11007a;

        public static int copied_value = 0x7f110092;

        public static int copy_field_description = 0x7f110093;

        public static int desktop_orientation_body = 0x7f110097;

        public static int desktop_orientation_disclosure = 0x7f110098;

        public static int desktop_orientation_title = 0x7f110099;

        public static int desktop_orientation_unavailable = 0x7f11009a;

        public static int disclosure_agree = 0x7f11009b;

        public static int disclosure_body = 0x7f11009c;

        public static int disclosure_title = 0x7f11009d;

        public static int ended_by_notification = 0x7f11009e;

        public static int ended_by_system = 0x7f11009f;

        public static int ended_by_tile = 0x7f1100a0;

        public static int ended_by_you = 0x7f1100a1;

        public static int ended_nobody_joined = 0x7f1100a2;

        public static int ended_other = 0x7f1100a3;

        public static int ended_signed_out = 0x7f1100a4;

        public static int ended_title = 0x7f1100a5;

        public static int ended_with_duration = 0x7f1100a6;

        public static int error_camera_failed = 0x7f1100a8;

        public static int error_camera_permission = 0x7f1100a9;

        public static int error_capture_declined = 0x7f1100aa;

        public static int error_capture_unavailable = 0x7f1100ab;

        public static int error_card_title = 0x7f1100ac;

        public static int error_copy = 0x7f1100ad;

        public static int error_generic = 0x7f1100ae;

        public static int error_link_expired = 0x7f1100b0;

        public static int error_login_failed = 0x7f1100b1;

        public static int error_network = 0x7f1100b2;

        public static int error_no_internet = 0x7f1100b3;

        public static int error_no_share_app = 0x7f1100b4;

        public static int error_not_pelrivia_qr = 0x7f1100b5;

        public static int error_permission = 0x7f1100b6;

        public static int error_port_busy = 0x7f1100b7;

        public static int error_service_unavailable = 0x7f1100b8;

        public static int error_session_expired = 0x7f1100b9;

        public static int error_sign_in_required = 0x7f1100ba;

        public static int error_start_background = 0x7f1100bb;

        public static int error_timeout = 0x7f1100bc;

        public static int error_too_many = 0x7f1100bd;

        public static int gcm_defaultSenderId = 0x7f1100cb;

        public static int google_api_key = 0x7f1100cf;

        public static int google_app_id = 0x7f1100d0;

        public static int google_crash_reporting_api_key = 0x7f1100d1;

        public static int google_storage_bucket = 0x7f1100d2;

        public static int history_detail = 0x7f1100d4;

        public static int history_empty = 0x7f1100d5;

        public static int history_empty_body = 0x7f1100d6;

        public static int history_stored_locally = 0x7f1100d7;

        public static int indicator_content_description = 0x7f1100d9;

        public static int indicator_control_paused = 0x7f1100da;

        public static int indicator_live = 0x7f1100db;

        public static int indicator_screen_hidden = 0x7f1100dc;

        public static int language_button_description = 0x7f1100de;

        public static int language_device = 0x7f1100df;

        public static int leave_session_body = 0x7f1100e0;

        public static int leave_session_title = 0x7f1100e1;

        public static int leave_starting_body = 0x7f1100e2;

        public static int leave_starting_title = 0x7f1100e3;

        public static int link_10_hours = 0x7f1100ed;

        public static int link_10_min = 0x7f1100ee;

        public static int link_15_hours = 0x7f1100ef;

        public static int link_15_min = 0x7f1100f0;

        public static int link_20_hours = 0x7f1100f1;

        public static int link_24_hours = 0x7f1100f2;

        public static int link_30_min = 0x7f1100f3;

        public static int link_5_hours = 0x7f1100f4;

        public static int link_5_min = 0x7f1100f5;

        public static int link_custom = 0x7f1100f6;

        public static int link_custom_error = 0x7f1100f7;

        public static int link_custom_helper = 0x7f1100f8;

        public static int link_custom_hint = 0x7f1100f9;

        public static int link_minutes_suffix = 0x7f1100fa;

        public static int link_sheet_body = 0x7f1100fb;

        public static int link_sheet_title_front = 0x7f1100fc;

        public static int link_sheet_title_rear = 0x7f1100fd;

        public static int link_summary = 0x7f1100fe;

        public static int link_summary_pick = 0x7f1100ff;

        public static int link_turns_off_in = 0x7f110100;

        public static int lock_confirm_subtitle = 0x7f110101;

        public static int lock_confirm_title = 0x7f110102;

        public static int lock_offer_body = 0x7f110103;

        public static int lock_offer_title_biometric = 0x7f110104;

        public static int lock_offer_title_screen_lock = 0x7f110105;

        public static int lock_turn_on_failed = 0x7f110106;

        public static int lock_turned_off_unavailable = 0x7f110107;

        public static int login_body = 0x7f110108;

        public static int login_checking_body = 0x7f110109;

        public static int login_checking_title = 0x7f11010a;

        public static int login_err_camera_body = 0x7f11010b;

        public static int login_err_camera_title = 0x7f11010c;

        public static int login_err_code_body = 0x7f11010d;

        public static int login_err_code_title = 0x7f11010e;

        public static int login_err_expired_title = 0x7f11010f;

        public static int login_err_generic_title = 0x7f110110;

        public static int login_err_network_title = 0x7f110111;

        public static int login_err_not_pelrivia_title = 0x7f110112;

        public static int login_err_offline_body = 0x7f110113;

        public static int login_err_offline_title = 0x7f110114;

        public static int login_err_scanner_body = 0x7f110115;

        public static int login_err_too_many_title = 0x7f110116;

        public static int login_footer = 0x7f110117;

        public static int login_help_hide = 0x7f110118;

        public static int login_help_tips = 0x7f110119;

        public static int login_help_toggle = 0x7f11011a;

        public static int login_offline = 0x7f11011b;

        public static int login_scan_prompt = 0x7f11011c;

        public static int login_signed_out_note = 0x7f11011d;

        public static int login_step_1 = 0x7f11011e;

        public static int login_step_2 = 0x7f11011f;

        public static int login_step_3 = 0x7f110120;

        public static int login_steps_title = 0x7f110121;

        public static int login_success_account = 0x7f110122;

        public static int login_success_generic = 0x7f110123;

        public static int login_success_opening = 0x7f110124;

        public static int login_success_title = 0x7f110125;

        public static int login_this_phone = 0x7f110126;

        public static int login_this_tv = 0x7f110127;

        public static int login_title = 0x7f110128;

        public static int login_verifying = 0x7f110129;

        public static int mobile_data_body = 0x7f110150;

        public static int mobile_data_note = 0x7f110151;

        public static int mobile_data_title = 0x7f110152;

        public static int nearby_desktop_detail = 0x7f110191;

        public static int nearby_join_wifi = 0x7f110192;

        public static int nearby_none = 0x7f110193;

        public static int nearby_permission_needed = 0x7f110194;

        public static int nearby_refreshing = 0x7f110195;

        public static int nearby_searching = 0x7f110196;

        public static int notif_text_ends_at = 0x7f110197;

        public static int notif_text_hidden = 0x7f110198;

        public static int notif_text_paused = 0x7f110199;

        public static int notif_text_waiting = 0x7f11019a;

        public static int notif_title_starting = 0x7f11019b;

        public static int notif_title_waiting = 0x7f11019c;

        public static int peer_internet = 0x7f1101a2;

        public static int peer_internet_named = 0x7f1101a3;

        public static int peer_unknown = 0x7f1101a4;

        public static int peer_usb = 0x7f1101a5;

        public static int peer_wifi = 0x7f1101a6;

        public static int peer_wifi_named = 0x7f1101a7;

        public static int perm_control_allowed = 0x7f1101a8;

        public static int perm_control_off = 0x7f1101a9;

        public static int perm_control_paused = 0x7f1101aa;

        public static int perm_control_paused_usb = 0x7f1101ab;

        public static int perm_control_title = 0x7f1101ac;

        public static int perm_device_info_body = 0x7f1101ad;

        public static int perm_device_info_title = 0x7f1101ae;

        public static int perm_mic_hidden = 0x7f1101af;

        public static int perm_mic_muted = 0x7f1101b0;

        public static int perm_mic_on = 0x7f1101b1;

        public static int perm_mic_title = 0x7f1101b2;

        public static int perm_view_camera = 0x7f1101b3;

        public static int perm_view_hidden = 0x7f1101b4;

        public static int perm_view_live = 0x7f1101b5;

        public static int perm_view_screen = 0x7f1101b6;

        public static int permission_in_settings = 0x7f1101b7;

        public static int playback_android10 = 0x7f1101b8;

        public static int playback_audio = 0x7f1101b9;

        public static int playback_enable = 0x7f1101ba;

        public static int playback_mute = 0x7f1101bb;

        public static int project_id = 0x7f1101bc;

        public static int remote_body = 0x7f1101bd;

        public static int remote_upgrade = 0x7f1101be;

        public static int rotate_body = 0x7f1101bf;

        public static int rotate_title = 0x7f1101c0;

        public static int row_action_description = 0x7f1101c1;

        public static int section_more = 0x7f1101c6;

        public static int section_nearby = 0x7f1101c7;

        public static int section_permissions = 0x7f1101c8;

        public static int section_remote = 0x7f1101c9;

        public static int session_ended = 0x7f1101ca;

        public static int session_hint_give_code = 0x7f1101cb;

        public static int session_hint_open_desktop = 0x7f1101cc;

        public static int session_title_front_camera = 0x7f1101cd;

        public static int session_title_rear_camera = 0x7f1101ce;

        public static int session_title_screen = 0x7f1101cf;

        public static int session_title_starting = 0x7f1101d0;

        public static int session_title_waiting_agent = 0x7f1101d1;

        public static int session_title_waiting_computer = 0x7f1101d2;

        public static int session_title_waiting_viewer = 0x7f1101d3;

        public static int settings_account = 0x7f1101d4;

        public static int settings_app_lock = 0x7f1101d5;

        public static int settings_app_lock_body = 0x7f1101d6;

        public static int settings_app_lock_unavailable = 0x7f1101d7;

        public static int settings_history = 0x7f1101d8;

        public static int settings_input_control = 0x7f1101d9;

        public static int settings_input_control_body = 0x7f1101da;

        public static int settings_keep_screen_on = 0x7f1101db;

        public static int settings_language = 0x7f1101dc;

        public static int settings_session = 0x7f1101dd;

        public static int settings_test_body = 0x7f1101de;

        public static int settings_tile = 0x7f1101df;

        public static int settings_tile_body = 0x7f1101e0;

        public static int settings_title = 0x7f1101e1;

        public static int settings_trusted = 0x7f1101e2;

        public static int settings_version = 0x7f1101e3;

        public static int setup_body = 0x7f1101e4;

        public static int share_camera_text = 0x7f1101e5;

        public static int share_support_text = 0x7f1101e6;

        public static int sign_out_body = 0x7f1101e9;

        public static int sign_out_body_sharing = 0x7f1101ea;

        public static int sign_out_title = 0x7f1101eb;

        public static int signed_out = 0x7f1101ec;

        public static int status_approve_capture = 0x7f1101ed;

        public static int status_approve_capture_for = 0x7f1101ee;

        public static int status_creating_code = 0x7f1101f0;

        public static int status_creating_link = 0x7f1101f1;

        public static int step_accessibility_body = 0x7f1101f2;

        public static int step_accessibility_reconnect = 0x7f1101f3;

        public static int step_accessibility_title = 0x7f1101f4;

        public static int step_camera_body = 0x7f1101f5;

        public static int step_camera_title = 0x7f1101f6;

        public static int step_done = 0x7f1101f7;

        public static int step_mic_body = 0x7f1101f8;

        public static int step_mic_title = 0x7f1101f9;

        public static int step_nearby_body = 0x7f1101fa;

        public static int step_nearby_title = 0x7f1101fb;

        public static int step_notifications_body = 0x7f1101fc;

        public static int step_notifications_title = 0x7f1101fd;

        public static int step_number_1 = 0x7f1101fe;

        public static int step_number_2 = 0x7f1101ff;

        public static int step_number_3 = 0x7f110200;

        public static int step_optional = 0x7f110201;

        public static int support_card_connected_hint = 0x7f110202;

        public static int support_card_hint = 0x7f110203;

        public static int support_card_title = 0x7f110204;

        public static int support_expired = 0x7f110205;

        public static int support_expired_connected = 0x7f110206;

        public static int support_expires_in = 0x7f110207;

        public static int support_expires_label = 0x7f110208;

        public static int support_id_label = 0x7f110209;

        public static int support_password_label = 0x7f11020a;

        public static int support_privacy_note = 0x7f11020b;

        public static int support_qr_description = 0x7f11020c;

        public static int test_body = 0x7f11020d;

        public static int test_failed = 0x7f11020e;

        public static int test_manual_tap = 0x7f11020f;

        public static int test_not_enabled = 0x7f110210;

        public static int test_passed = 0x7f110211;

        public static int test_run = 0x7f110212;

        public static int test_running = 0x7f110213;

        public static int test_target = 0x7f110214;

        public static int test_title = 0x7f110215;

        public static int tile_label = 0x7f110216;

        public static int tile_live = 0x7f110217;

        public static int tile_off = 0x7f110218;

        public static int tile_start_description = 0x7f110219;

        public static int tile_stop_description = 0x7f11021a;

        public static int tile_waiting = 0x7f11021b;

        public static int transport_internet = 0x7f11021c;

        public static int transport_unknown = 0x7f11021d;

        public static int transport_usb = 0x7f11021e;

        public static int transport_wifi = 0x7f11021f;

        public static int trusted_detail = 0x7f110220;

        public static int trusted_empty = 0x7f110221;

        public static int trusted_empty_body = 0x7f110222;

        public static int trusted_forgotten = 0x7f110223;

        public static int trusted_legacy_detail = 0x7f110224;

        public static int tv_code_hint = 0x7f110225;

        public static int tv_login_body = 0x7f110226;

        public static int tv_login_title = 0x7f110227;

        public static int unlock_body_biometric = 0x7f110228;

        public static int unlock_body_screen_lock = 0x7f110229;

        public static int unlock_cancelled = 0x7f11022a;

        public static int unlock_failed = 0x7f11022b;

        public static int unlock_lockout = 0x7f11022c;

        public static int unlock_prompt_subtitle = 0x7f11022d;

        public static int unlock_prompt_title = 0x7f11022e;

        public static int unlock_session_running = 0x7f11022f;

        public static int unlock_sign_out = 0x7f110230;

        public static int unlock_title = 0x7f110231;

        public static int usb_debugging_off = 0x7f110232;

        public static int usb_not_connected = 0x7f110233;

        public static int usb_ready = 0x7f110234;

        public static int usb_title = 0x7f110235;

        public static int voice_accept = 0x7f110236;

        public static int voice_active = 0x7f110237;

        public static int voice_call = 0x7f110238;

        public static int voice_call_error = 0x7f110239;

        public static int voice_calling = 0x7f11023a;

        public static int voice_connecting = 0x7f11023b;

        public static int voice_decline = 0x7f11023c;

        public static int voice_end = 0x7f11023d;

        public static int voice_ended = 0x7f11023e;

        public static int voice_incoming = 0x7f11023f;

        public static int voice_microphone_error = 0x7f110240;

        public static int voice_mute = 0x7f110241;

        public static int voice_privacy = 0x7f110242;

        public static int voice_return = 0x7f110243;

        public static int voice_speaker_off = 0x7f110244;

        public static int voice_speaker_on = 0x7f110245;

        public static int voice_unavailable = 0x7f110246;

        public static int voice_unmute = 0x7f110247;

        public static int wifi_connected = 0x7f110248;

        public static int wifi_named = 0x7f110249;

        public static int wifi_not_connected = 0x7f11024a;
    }

    public static final class style {

        private style() {
        }

        public static int Base_Theme_Pelrivia = 0x7f120059;

        public static int Pelrivia_Button_Compact = 0x7f120120;

        public static int Pelrivia_Button_Danger = 0x7f120121;

        public static int Pelrivia_Button_Outline = 0x7f120122;

        public static int Pelrivia_Button_Primary = 0x7f120123;

        public static int Pelrivia_Button_Text = 0x7f120124;

        public static int Pelrivia_Card = 0x7f120125;

        public static int Pelrivia_Card_Danger = 0x7f120126;

        public static int Pelrivia_Card_Warn = 0x7f120127;

        public static int Pelrivia_Divider = 0x7f120128;

        public static int Pelrivia_Row = 0x7f120129;

        public static int Pelrivia_RowIcon = 0x7f12012a;

        public static int Pelrivia_TextView = 0x7f12012f;

        public static int Pelrivia_Text_Body = 0x7f12012b;

        public static int Pelrivia_Text_Caption = 0x7f12012c;

        public static int Pelrivia_Text_Section = 0x7f12012d;

        public static int Pelrivia_Text_Title = 0x7f12012e;

        public static int Theme_Pelrivia = 0x7f120232;
    }

    public static final class xml {

        private xml() {
        }

        public static int accessibility_service_config = 0x7f140000;

        public static int locales_config = 0x7f140002;
    }
}
