package com.dramelor;

/**
 * Resource identifiers of the res/ folder.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static final int icon = 0x7f07006f;
    }
    public static final class id {
        private id() {}
        public static final int textView3 = 0x7f0801be;
        public static final int textView = 0x7f0801bb;
        public static final int channel_config_spinner = 0x7f08006c;
        public static final int sample_rate_spinner = 0x7f080177;
        public static final int start_recording_button = 0x7f08019d;
        public static final int bitrate_spinner = 0x7f080050;
        public static final int stop_recording_button = 0x7f0801a2;
        public static final int start_playing_button = 0x7f08019c;
        public static final int stop_playing_button = 0x7f0801a1;
        public static final int with_quality = 0x7f080261;
        public static final int textView2 = 0x7f0801bd;
        public static final int quality_spinner = 0x7f08016f;
        public static final int available_qualities_layout = 0x7f08004b;
        public static final int textView1 = 0x7f0801bc;
        public static final int textView4 = 0x7f0801bf;
        public static final int available_bitrates_layout = 0x7f08004a;
        public static final int with_bitrate = 0x7f080260;
        public static final int log_area = 0x7f08014e;
        public static final int encoding_type_radio_group = 0x7f080093;
    }
    public static final class array {
        private array() {}
        public static final int available_bitrates = 0x7f020000;
        public static final int available_qualities = 0x7f020002;
        public static final int available_channel_configurations = 0x7f020001;
        public static final int available_sample_rates = 0x7f020003;
    }
    public static final class layout {
        private layout() {}
        public static final int main = 0x7f0b007b;
    }
    public static final class string {
        private string() {}
        public static final int app_name = 0x7f0d001b;
    }
}
