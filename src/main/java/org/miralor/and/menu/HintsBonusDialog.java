package org.miralor.and.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.qustom.dialog.QustomDialogBuilder;

import org.miralor.and.R;
import org.miralor.and.SmappsScanwords;
import org.miralor.and.etc.AdsManager;
import org.miralor.and.etc.Utils;

/**
 * The daily bonus dialog: take the bonus hints, or double them by a rewarded video (offered only
 * when one is loaded). One dialog at a time; exactly one delegate call per dialog.
 */
public class HintsBonusDialog extends QustomDialogBuilder {

	public static interface HintsBonusDialogDelegate {
		void onTake(boolean isSale);

		void onDouble();

		void onCancel();
	}

	private static AlertDialog mDialog;

	public HintsBonusDialog(Context context, int theme) {
		super(context, theme);
	}

	public static boolean isShowing() {
		return mDialog != null && mDialog.isShowing();
	}

	public static AlertDialog getDialog() {
		return mDialog;
	}

	public static void showDialogInContext(Context context, int hints, final HintsBonusDialogDelegate delegate) {
		showOfferDialogInContext(context, context.getString(R.string.menu_daily_bonus), null, "Ваш бонус: " + hints + " "
				+ Utils.spellVariantForNumber(hints, "подсказка", "подсказки", "подсказок"), delegate, "daily_bonus");
	}

	/**
	 * A bonus offer (the daily one, the keyword's): take it, or double it by a video, offered only
	 * when one is loaded. Exactly one delegate call per dialog: onTake (with whether the video offer
	 * was there), onDouble, or onCancel for back or a touch outside.
	 */
	public static void showOfferDialogInContext(Context context, String title, String keyword, String message,
			final HintsBonusDialogDelegate delegate, final String eventName) {
		final View customView = LayoutInflater.from(context).inflate(R.layout.bonus_offer_dialog_view, null);
		final boolean hasOffer = AdsManager.getInstance().hasRewardedVideo();
		((TextView) customView.findViewById(R.id.headLabel)).setText(title);
		((TextView) customView.findViewById(R.id.keywordLabel)).setText(keyword);
		customView.findViewById(R.id.keywordLabel).setVisibility(keyword != null ? View.VISIBLE : View.GONE);
		((TextView) customView.findViewById(R.id.messageLabel)).setText(message);
		customView.findViewById(R.id.doubleButton).setVisibility(hasOffer ? View.VISIBLE : View.GONE);

		HintsBonusDialog builder = new HintsBonusDialog(context, R.style.Theme_Scanword_style_dialog);
		builder.setCustomView(customView);
		final AlertDialog dialog = builder.show();
		mDialog = dialog;
		final boolean[] answered = { false };

		customView.findViewById(R.id.takeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answered[0] = true;
				dialog.dismiss();
				delegate.onTake(hasOffer);
				SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION, "click_" + eventName + "_take");
			}
		});
		customView.findViewById(R.id.doubleButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answered[0] = true;
				dialog.dismiss();
				delegate.onDouble();
				SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION, "click_" + eventName + "_double");
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				if (!answered[0]) {
					answered[0] = true;
					delegate.onCancel();
				}
			}
		});
		SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.APP_ACTION, eventName + "_dialog_show");
	}

	/**
	 * Tells how many hints the taken bonus brought and, for the daily one, that the next one will
	 * be reminded of.
	 */
	public static AlertDialog showTakenDialogInContext(Context context, int hints, boolean daily) {
		final View customView = LayoutInflater.from(context).inflate(R.layout.bonus_complete_dialog_view, null);
		((TextView) customView.findViewById(R.id.headLabel)).setText("Поздравляем!");
		customView.findViewById(R.id.simpleHintsCountsArea).setVisibility(View.VISIBLE);
		customView.findViewById(R.id.dev1).setVisibility(daily ? View.VISIBLE : View.GONE);
		customView.findViewById(R.id.notificationArea).setVisibility(daily ? View.VISIBLE : View.GONE);
		((TextView) customView.findViewById(R.id.hintsReceivedLabel)).setText("Вам начислено " + hints + " "
				+ Utils.spellVariantForNumber(hints, "подсказку", "подсказки", "подсказок"));

		HintsBonusDialog builder = new HintsBonusDialog(context, R.style.Theme_Scanword_style_dialog);
		builder.setCustomView(customView);
		final AlertDialog dialog = builder.show();
		mDialog = dialog;
		customView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		return dialog;
	}
}
