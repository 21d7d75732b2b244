// STAND-IN for QustomDialogBuilder, not the real library: written for this project from its callers.
package com.qustom.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.miralor.and.R;

/**
 * STAND-IN for QustomDialogBuilder (not served by any registry here), written from its callers: an
 * AlertDialog.Builder whose view (layout res/layout/custom_dialog_layout.xml) holds a title, a
 * divider under it and a panel for the caller's custom view.
 */
public class QustomDialogBuilder extends AlertDialog.Builder {

	protected int layoutResId = R.layout.custom_dialog_layout;

	private View mDialogView;
	private TextView mTitle;
	private View mDivider;
	private FrameLayout mCustomPanel;

	public QustomDialogBuilder(Context context) {
		super(context);
		initView(context);
	}

	public QustomDialogBuilder(Context context, int theme) {
		super(context, theme);
		initView(context);
	}

	private void initView(Context context) {
		mDialogView = LayoutInflater.from(context).inflate(getLayoutresId(), null);
		mTitle = (TextView) mDialogView.findViewById(R.id.qustomTitle);
		mDivider = mDialogView.findViewById(R.id.qustomDivider);
		mCustomPanel = (FrameLayout) mDialogView.findViewById(R.id.qustomCustomPanel);
		setView(mDialogView);
	}

	protected int getLayoutresId() {
		return layoutResId;
	}

	@Override
	public QustomDialogBuilder setTitle(CharSequence title) {
		mTitle.setText(title);
		mTitle.setVisibility(View.VISIBLE);
		mDivider.setVisibility(View.VISIBLE);
		return this;
	}

	public QustomDialogBuilder setTitleColor(String colorString) {
		mTitle.setTextColor(Color.parseColor(colorString));
		return this;
	}

	public QustomDialogBuilder setDividerColor(String colorString) {
		mDivider.setBackgroundColor(Color.parseColor(colorString));
		return this;
	}

	public QustomDialogBuilder setCustomView(View view) {
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		mCustomPanel.addView(view);
		return this;
	}
}
