package com.zenbeTia;

public final class R {
    private R() {}

    public static final class layout {
        public static int main_activity_extraction = 2130903090;
        public static int main_activity_extraction_progress_dialog = 2130903091;
        public static int main_activity_scan_progress_dialog = 2130903092;
        private layout() {}
    }

    public static final class color {
        public static int custom_button_text_color_selector = 2131296304;
        private color() {}
    }

    public static final class id {
        public static int dataManager_archiveContainer = 2131230867;
        public static int dataManager_archive1CheckBox = 2131230861;
        public static int dataManager_archive1Text = 2131230862;
        public static int dataManager_archive2CheckBox = 2131230863;
        public static int dataManager_archive2Text = 2131230864;
        public static int dataManager_archive3CheckBox = 2131230865;
        public static int dataManager_archive3Text = 2131230866;
        public static int dataManager_web_button = 2131230872;
        public static int dataManager_launch_button = 2131230873;
        public static int dataManager_hide_menu_checkbox = 2131230871;
        public static int dataManager_extractButton = 2131230870;
        public static int dataManager_pauseButton = 2131230875;
        public static int dataManager_cancelButton = 2131230868;
        public static int dataManager_minimizeButton = 2131230874;
        public static int dataManager_progressBar = 2131230876;
        public static int dataManager_progressText = 2131230877;
        public static int dataManager_sizeText = 2131230880;
        public static int dataManager_currentArchiveText = 2131230869;
        public static int dataManager_scanProgressBar = 2131230878;
        public static int dataManager_scanStatusText = 2131230879;
        public static int dataManager_versionText = 2131230881;
        private id() {}
    }

    public static final class drawable {
        public static int save_green = 2130837618;
        public static int save_red = 2130837619;
        public static int custom_toggle_checkbox = 2130837615;
        public static int custom_bg = 2130837616;
        public static int custom_logo = 2130837617;
        private drawable() {}
    }
}
