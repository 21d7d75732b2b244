/*
 * Builds and shows two dialogs on top of QustomDialogBuilder: an offer to watch a video for a
 * hint, which reports the choice to a delegate, and a congratulation saying one hint was credited.
 * The last shown dialog and the offer's delegate live in static fields, so isShowing works without
 * an instance and only one offer is tracked at a time. Every way the offer closes clears both
 * fields and logs an analytics event.
 */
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
import org.miralor.and.etc.Utils;

public class HintForVideoDialog extends QustomDialogBuilder {


    /**
     * onWatch runs when the watch button is pressed; onCancel runs for the close button or any
     * other cancel of the offer dialog.
     */
    public static interface  HintForVideoDialogDelegate{
        void onWatch();
        void onCancel();
    }

	public HintForVideoDialog(Context context, int theme) {
		super(context, theme);
	}

	public HintForVideoDialog(Context context) {
		super(context);
	}

	/**
	 * Sets the inherited layoutResId to custom_dialog_layout before deferring to the base method.
	 */
	@Override
	protected int getLayoutresId() {
		layoutResId = R.layout.custom_dialog_layout;
		return super.getLayoutresId();
	}

	public static AlertDialog getDialog() {
		return mDialog;
	}

	/**
	 * An instance method that writes the static field, so every builder shares one recorded
	 * dialog.
	 */
	public void setDialog(AlertDialog qustomDialog) {
		HintForVideoDialog.mDialog = qustomDialog;
	}

	private static AlertDialog mDialog;

	public View getDialogView() {
		return mDialogView;
	}

	public void setDialogView(View dialogView) {
		this.mDialogView = dialogView;
	}

    private static HintForVideoDialogDelegate mDelegate = null;

	private View mDialogView = null;


	/**
	 * False when no dialog is recorded or the recorded one is no longer on screen.
	 */
	public static boolean isShowing(){
		return (getDialog() != null) && getDialog().isShowing();
	}


    public static void showsDialogInContext(Context currentContext, final HintForVideoDialogDelegate delegate) {

        LayoutInflater inflater = LayoutInflater.from(currentContext);
        final View customView = inflater.inflate(R.layout.hint_for_video_dialog_view, null);

        // Replaces any earlier delegate, which then gets no callback.
        mDelegate = delegate;

        final HintForVideoDialog dialogBuilder = new HintForVideoDialog(currentContext, R.style.Theme_Scanword_style_dialog);
        dialogBuilder.setCustomView(customView);

        final AlertDialog dialog = dialogBuilder.show();
        dialogBuilder.setDialogView(customView);
        dialogBuilder.setDialog(dialog);

        SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.APP_ACTION, "hfv_dialog_show");

        View closeButton = customView.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDelegate != null) {
                    mDelegate.onCancel();
                }
                // The delegate is cleared before dialog.cancel(), because cancel also runs the
                // cancel listener below; with mDelegate already null, onCancel is not called a
                // second time.
                mDialog = null;
                mDelegate = null;
                dialog.cancel();

                SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.APP_ACTION, "hfv_dialog_close");
            }
        });

        View watchButton = customView.findViewById(R.id.watchButton);
        watchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDelegate != null) {
                    mDelegate.onWatch();
                }
                // Same order as the close button, so onCancel does not follow onWatch, though the
                // cancel listener still logs its own event.
                mDialog = null;
                mDelegate = null;
                dialog.cancel();

                SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.APP_ACTION, "hfv_dialog_watch");
            }
        });

        // Covers cancels that don't come through either button and ends with the same cleanup of
        // both static fields.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mDelegate != null) {
                    mDelegate.onCancel();
                }
                mDialog = null;
                mDelegate = null;

                SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.APP_ACTION, "hfv_dialog_canceled");
            }
        });
    }

    /**
     * Shows the one-hint congratulation dialog; it sets no delegate and replaces whichever dialog
     * mDialog held.
     */
    public static void showCompleteWatchDialogInContext(Context currentContext) {

        LayoutInflater inflater = LayoutInflater.from(currentContext);
        final View customView = inflater.inflate(R.layout.bonus_complete_dialog_view, null);


        final HintForVideoDialog dialogBuilder = new HintForVideoDialog(currentContext, R.style.Theme_Scanword_style_dialog);
        dialogBuilder.setCustomView(customView);

        final AlertDialog dialog = dialogBuilder.show();
        dialogBuilder.setDialogView(customView);
        dialogBuilder.setDialog(dialog);


        TextView headLable = (TextView) customView.findViewById(R.id.headLabel);
        headLable.setText("Поздравляем!");

        View simpleHintsCountsArea = customView.findViewById(R.id.simpleHintsCountsArea);
        simpleHintsCountsArea.setVisibility(View.VISIBLE);

        TextView hintsReceivedLabel = (TextView) customView.findViewById(R.id.hintsReceivedLabel);
        // Passes the count of 1 with three Russian word forms, from which
        // Utils.spellVariantForNumber picks the one to show.
        hintsReceivedLabel.setText("Вам начислено " + 1 + " " + Utils.spellVariantForNumber(1, "подсказку", "подсказки", "подсказок"));

        View divider = customView.findViewById(R.id.dev1);
        divider.setVisibility(View.GONE);

        View notificationArea = customView.findViewById(R.id.notificationArea);
        notificationArea.setVisibility(View.GONE);


        View closeButton = customView.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the button clears mDialog; this dialog has no cancel listener, so a cancel
                // by other means leaves it recorded, though isShowing still returns false once it
                // is hidden.
                mDialog = null;
                dialog.cancel();
            }
        });

    }
}
