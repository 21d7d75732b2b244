package ru.ok.android.sdk;

/**
 * Standard R meta class.
 */
public final class R {

	private R() {
		// just a meta-class
	}

	public static final class id {
		private id() {
		}

		public static final int web_view = 2131296843;
	}

	public static final class string {
		private string() {
		}

		public static final int suggest_canceled = 2131755356;
		public static final int posting_canceled = 2131755225;
		public static final int cancel = 2131755067;
		public static final int api_method_cant_be_empty = 2131755047;
		public static final int no_ok_application_installed = 2131755206;
		public static final int error_ssl_expired = 2131755139;
		public static final int no_valid_token = 2131755207;
		public static final int error_host_lookup = 2131755137;
		public static final int authorization_canceled = 2131755063;
		public static final int no_application_data = 2131755205;
		public static final int error_unknown = 2131755144;
		public static final int error_timeout = 2131755143;
		public static final int error_ssl_id_mismatch = 2131755140;
		public static final int retry = 2131755334;
		public static final int error_ssl_not_yet_valid = 2131755141;
		public static final int error_ssl_untrusted = 2131755142;
		public static final int error_ssl_date_invalid = 2131755138;
		public static final int invite_canceled = 2131755172;
		public static final int error_connect = 2131755135;
		public static final int error_failed_ssl_handshake = 2131755136;
	}

	public static final class layout {
		private layout() {
		}

		public static final int oksdk_webview_activity = 2131492977;
	}
}
