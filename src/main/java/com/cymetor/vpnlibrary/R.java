package com.cymetor.vpnlibrary;

public final class R {
    public static final class string {
        public static final int app_name = 2131492903;
        public static final int statusline_bytecount = 2131492945;
        public static final int error_invalid_hostname = 2131492927;
        public static final int error_connection_failed = 2131492926;
        public static final int error_cant_connect = 2131492925;
    }

    public static final class color {
        public static final int colorPrimaryDark = 2131034152;
        public static final int colorPrimary = 2131034151;
        public static final int colorAccent = 2131034150;
    }

    public static final class array {
        public static final int connection_states = 2130837504;
    }
}
