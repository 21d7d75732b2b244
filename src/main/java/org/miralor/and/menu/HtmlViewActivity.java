package org.miralor.and.menu;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.miralor.and.R;
import org.miralor.and.SmappsScanwords;
import org.miralor.and.etc.TopActivityManager;

/**
 * The terms page, shown from the HTML asset that ships with the app.
 */
public class HtmlViewActivity extends Activity implements TopActivityManager.TopActivity {

	public static final String TERMS_ASSET = "terms.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html_view_activity);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.menu_terms_title);

		ByteArrayOutputStream html = new ByteArrayOutputStream();
		try (InputStream in = getAssets().open(TERMS_ASSET)) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;)
				html.write(buffer, 0, n);
		} catch (IOException e) {
			SmappsScanwords.sendCaughtException(e);
		}
		((TextView) findViewById(R.id.htmlTextView)).setText(Html.fromHtml(new String(html.toByteArray(), StandardCharsets.UTF_8), Html.FROM_HTML_MODE_LEGACY));
		SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION, "menu_terms_enter");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
