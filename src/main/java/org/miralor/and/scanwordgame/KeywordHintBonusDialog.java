package org.miralor.and.scanwordgame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.qustom.dialog.QustomDialogBuilder;

import org.miralor.and.R;
import org.miralor.and.SmappsScanwords;
import org.miralor.and.etc.AdsManager;
import org.miralor.and.etc.Utils;
import org.miralor.and.menu.HintsBonusDialog;

/**
 * The keyword bonus: one hint to take, or two for watching a video when one is ready; then the
 * dialog that tells what was received.
 */
public class KeywordHintBonusDialog {

	/**
	 * Exactly one delegate call per dialog: onTake (with whether the video offer was there),
	 * onDouble, or onCancel for back or a touch outside.
	 */
	public static void showDialogInContext(Activity activity, final HintsBonusDialog.HintsBonusDialogDelegate delegate, String keyword) {
		final View customView = LayoutInflater.from(activity).inflate(R.layout.keyword_bonus_dialog_view, null);
		final boolean hasOffer = AdsManager.getInstance().hasRewardedVideo();

		((TextView) customView.findViewById(R.id.headLabel)).setText(R.string.game_keyword_bonus_title);
		((TextView) customView.findViewById(R.id.keywordLabel)).setText(keyword);
		((TextView) customView.findViewById(R.id.messageLabel)).setText(
				hasOffer ? R.string.game_keyword_bonus_offer : R.string.game_keyword_bonus_message);
		customView.findViewById(R.id.doubleButton).setVisibility(hasOffer ? View.VISIBLE : View.GONE);
		customView.findViewById(R.id.closeButton).setVisibility(View.GONE);

		QustomDialogBuilder dialogBuilder = new QustomDialogBuilder(activity, R.style.Theme_Scanword_style_dialog);
		dialogBuilder.setCustomView(customView);
		final AlertDialog dialog = dialogBuilder.show();
		final boolean[] answered = { false };

		customView.findViewById(R.id.takeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answered[0] = true;
				dialog.dismiss();
				delegate.onTake(hasOffer);

				SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION, "click_keyword_bonus_take");
			}
		});
		customView.findViewById(R.id.doubleButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answered[0] = true;
				dialog.dismiss();
				delegate.onDouble();

				SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION, "click_keyword_bonus_double");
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

		SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.APP_ACTION, "keyword_bonus_dialog_show");
	}

	/**
	 * A doubled bonus with the video watched brings two hints, otherwise one. Closing the dialog
	 * cancels it, so cancelListener hears both the button and back.
	 */
	public static void showCompleteBonusDialogInContext(Activity activity, boolean isDouble, boolean hasOffer, DialogInterface.OnCancelListener cancelListener) {
		final View customView = LayoutInflater.from(activity).inflate(R.layout.keyword_bonus_dialog_view, null);
		int hints = isDouble && hasOffer ? 2 : 1;

		((TextView) customView.findViewById(R.id.headLabel)).setText(R.string.game_bonus_complete_title);
		customView.findViewById(R.id.keywordLabel).setVisibility(View.GONE);
		((TextView) customView.findViewById(R.id.messageLabel)).setText(
				activity.getString(R.string.game_bonus_complete_message, hints + " " + Utils.spellVariantForNumber(hints, "подсказку", "подсказки", "подсказок")));
		customView.findViewById(R.id.takeButton).setVisibility(View.GONE);
		customView.findViewById(R.id.doubleButton).setVisibility(View.GONE);

		QustomDialogBuilder dialogBuilder = new QustomDialogBuilder(activity, R.style.Theme_Scanword_style_dialog);
		dialogBuilder.setCustomView(customView);
		final AlertDialog dialog = dialogBuilder.show();
		dialog.setOnCancelListener(cancelListener);

		customView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}
}
