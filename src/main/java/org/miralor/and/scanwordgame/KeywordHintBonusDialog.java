package org.miralor.and.scanwordgame;

import android.app.Activity;
import android.content.DialogInterface;

import org.miralor.and.R;
import org.miralor.and.etc.AdsManager;
import org.miralor.and.menu.HintsBonusDialog;

/**
 * The keyword bonus: one hint to take, or two for watching a video when one is ready; then the
 * dialog that tells what was received.
 */
public class KeywordHintBonusDialog {

	public static void showDialogInContext(Activity activity, final HintsBonusDialog.HintsBonusDialogDelegate delegate, String keyword) {
		HintsBonusDialog.showOfferDialogInContext(activity, activity.getString(R.string.game_keyword_bonus_title), keyword,
				activity.getString(AdsManager.getInstance().hasRewardedVideo() ? R.string.game_keyword_bonus_offer : R.string.game_keyword_bonus_message),
				delegate, "keyword_bonus");
	}

	/**
	 * A doubled bonus with the video watched brings two hints, otherwise one. Closing the dialog
	 * cancels it, so cancelListener hears both the button and back.
	 */
	public static void showCompleteBonusDialogInContext(Activity activity, boolean isDouble, boolean hasOffer, DialogInterface.OnCancelListener cancelListener) {
		HintsBonusDialog.showTakenDialogInContext(activity, isDouble && hasOffer ? 2 : 1, false).setOnCancelListener(cancelListener);
	}
}
