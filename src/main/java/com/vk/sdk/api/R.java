package com.vk.sdk.api;

public final class R {
	
	private R() {
	}

	public static final class id {
		public static final int progress = 0x7f090186;
		public static final int webView = 0x7f09024a;

		private id() {
		}
	}

	public static final class layout {
		public static final int vk_webview_auth_dialog = 0x7f0c009e;

		private layout() {
		}
	}

	public static final class bool {
		public static final int com_vk_sdk_init_provider_enabled = 0x7f050003;

		private bool() {
		}

	}

	public static final class string {
		public static final int vk_captcha_hint = 0x7f100165;
		public static final int vk_confirm = 0x7f100166;
		public static final int vk_message_login_error = 0x7f100167;
		public static final int vk_retry = 0x7f100169;

		private string() {
		}
	}

	public static final class style {
		public static final int VK_Transparent = 0x7f11013c;

		private style() {
		}
	}
}
