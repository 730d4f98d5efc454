package com.melnevia.agentreminder;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int alert_red = 2131034139;
        public static int alert_red_soft = 2131034140;
        public static int border = 2131034147;
        public static int border_strong = 2131034148;
        public static int brand = 2131034149;
        public static int brand_dark = 2131034150;
        public static int brand_soft = 2131034151;
        public static int brand_soft_pressed = 2131034152;
        public static int header_button = 2131034213;
        public static int header_chip = 2131034214;
        public static int header_text_muted = 2131034215;
        public static int launcher_icon_background = 2131034218;
        public static int permission_attention = 2131034875;
        public static int purple = 2131034884;
        public static int purple_surface = 2131034885;
        public static int segment_background = 2131034892;
        public static int segment_text = 2131034893;
        public static int success = 2131034894;
        public static int success_border = 2131034895;
        public static int success_surface = 2131034896;
        public static int surface = 2131034897;
        public static int surface_card = 2131034898;
        public static int surface_subtle = 2131034899;
        public static int text_muted = 2131034906;
        public static int text_primary = 2131034907;
        public static int text_subtle = 2131034908;
        public static int transparent = 2131034911;
        public static int warning = 2131034912;
        public static int warning_border = 2131034913;
        public static int warning_surface = 2131034914;
        public static int white = 2131034915;
    }

    public static final class dimen {
        private dimen() {}

        public static int button_height = 2131099730;
        public static int button_radius = 2131099731;
        public static int button_small_height = 2131099732;
        public static int card_padding = 2131099733;
        public static int card_radius = 2131099734;
        public static int content_gap = 2131099746;
        public static int screen_padding = 2131100449;
        public static int status_height = 2131100450;
        public static int stroke_width = 2131100451;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_badge = 2131165305;
        public static int bg_countdown = 2131165306;
        public static int bg_empty_state = 2131165307;
        public static int bg_header_chip = 2131165308;
        public static int bg_header_gradient = 2131165309;
        public static int bg_quiet_range_preview = 2131165310;
        public static int bg_status_connecting = 2131165311;
        public static int bg_status_error = 2131165312;
        public static int bg_status_online = 2131165313;
        public static int bg_status_quiet = 2131165314;
        public static int ic_delete = 2131165337;
        public static int ic_empty_bell = 2131165338;
        public static int ic_notification = 2131165347;
        public static int ic_permissions = 2131165348;
        public static int ic_settings = 2131165350;
        public static int ic_status_error = 2131165351;
        public static int ic_status_online = 2131165352;
        public static int ic_status_waiting = 2131165353;
    }

    public static final class id {
        private id() {}

        public static int ackAllButton = 2131230768;
        public static int ackInfo = 2131230769;
        public static int action = 2131230770;
        public static int addQuietButton = 2131230791;
        public static int alertList = 2131230792;
        public static int alwaysQuietStatus = 2131230797;
        public static int alwaysQuietSwitch = 2131230798;
        public static int backButton = 2131230808;
        public static int closeButton = 2131230833;
        public static int connectionStatus = 2131230837;
        public static int countdown = 2131230844;
        public static int countdownHint = 2131230845;
        public static int deleteQuietRange = 2131230856;
        public static int deviceName = 2131230863;
        public static int deviceNameInput = 2131230864;
        public static int editEndButton = 2131230883;
        public static int editStartButton = 2131230884;
        public static int emptyDescription = 2131230889;
        public static int emptyState = 2131230890;
        public static int emptyView = 2131230891;
        public static int escalationInput = 2131230896;
        public static int historyTab = 2131230927;
        public static int hourPicker = 2131230931;
        public static int mainHeader = 2131230958;
        public static int minutePicker = 2131230986;
        public static int moreActiveLabel = 2131230993;
        public static int oldPending = 2131231034;
        public static int pendingTab = 2131231062;
        public static int permissionButton = 2131231064;
        public static int primaryProject = 2131231070;
        public static int primarySummary = 2131231071;
        public static int project = 2131231074;
        public static int quietList = 2131231075;
        public static int quietRangeCard = 2131231076;
        public static int quietRangeDetail = 2131231077;
        public static int quietRangeTime = 2131231078;
        public static int rangeError = 2131231080;
        public static int rangePreview = 2131231081;
        public static int reminderList = 2131231084;
        public static int reminderTabs = 2131231085;
        public static int saveButton = 2131231094;
        public static int settingsButton = 2131231118;
        public static int settingsScroll = 2131231119;
        public static int strongMeta = 2131231150;
        public static int strongRoot = 2131231151;
        public static int summary = 2131231154;
        public static int time = 2131231185;
        public static int timePartToggle = 2131231186;
        public static int type = 2131231205;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int activity_settings = 2131427357;
        public static int activity_strong_alert = 2131427358;
        public static int dialog_quiet_range = 2131427375;
        public static int item_quiet_range = 2131427378;
        public static int item_reminder = 2131427379;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {}

        public static int Theme_AgentReminder = 2131755531;
        public static int Theme_AgentReminder_StrongAlert = 2131755532;
        public static int Widget_AgentReminder_Button_Header = 2131755752;
        public static int Widget_AgentReminder_Button_PrimarySmall = 2131755753;
        public static int Widget_AgentReminder_Button_Segment = 2131755754;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2131886080;
    }
}
