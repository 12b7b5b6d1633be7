package com.lanrezo.remote;

public final class R {
    private R() {}

    public static final class id {
        public static int add_test_tokens = 2131034150;
        public static int guest_chat_send = 2131034164;
        public static int guest_token_balance = 2131034165;
        private id() {}
    }

    public static final class mipmap { public static int ic_launcher = 2131230720; private mipmap() {} }
    public static final class string {
        public static int gcm_defaultSenderId = 2131361821;
        public static int google_api_key = 2131361822;
        public static int google_app_id = 2131361823;
        public static int project_id = 2131361833;
        private string() {}
    }
    public static final class style {
        public static int AppTheme = 2131427328;
        private style() {}
    }
}
