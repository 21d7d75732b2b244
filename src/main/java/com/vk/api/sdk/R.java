package com.vk.api.sdk;

public final class R {

    private R() {
    }

    public static final class bool {

        public static final int com_vk_sdk_init_provider_enabled = 2131034115;

        private bool() {
        }
    }

    public static final class id {

        public static final int progress = 2131296646;

        public static final int webView = 2131296842;

        private id() {
        }
    }

    public static final class layout {

        public static final int vk_webview_auth_dialog = 2131493022;

        private layout() {
        }
    }

    public static final class string {

        public static final int vk_captcha_hint = 2131755365;

        public static final int vk_confirm = 2131755366;

        public static final int vk_message_login_error = 2131755367;

        public static final int vk_retry = 2131755369;

        private string() {
        }
    }

    public static final class style {

        public static final int VK_Transparent = 2131820860;

        private style() {
        }
    }
}
