/*
 * Screen shown in place of a locked scanword, offering either a rewarded video (when the launch
 * intent asks for it) or free play, plus a subscription purchase. onCreate reads the task id,
 * offer flag and offer target from the intent extras, shows just one of the two open buttons and
 * fills the price texts from the default subscription shop item. A finished video unlocks the
 * scanword, requests a sync and closes the screen. Free play runs as a child activity whose
 * non-cancelled result is passed back to this screen's caller, and every activity result is also
 * forwarded to InAppManager so purchase flows started here can finish.
 */
package org.miralor.and.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.miralor.and.R;
import org.miralor.and.SmappsScanwords;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.datamanager.ShopDataManager;
import org.miralor.and.etc.AdsManager;
import org.miralor.and.etc.IAdsRewardedVideoActivity;
import org.miralor.and.etc.TopActivityManager;
import org.miralor.and.etc.Utils;
import org.miralor.and.inappbilling.InAppManager;
import org.miralor.and.network.MainNetworkManager;

public class LockedTaskActivity extends Activity implements TopActivityManager.TopActivity, IAdsRewardedVideoActivity {

	
	public static final String EXTRA_TASK_ID = "EXTRA_TASK_ID";
	public static final String EXTRA_TASK_WITH_OFFER = "EXTRA_TASK_WITH_OFFER";
	public static final String EXTRA_TASK_OFFER_TARGET = "EXTRA_TASK_OFFER_TARGET";
	/**
	 * Request code for starting this activity for a result; the free-play outcome is sent back to
	 * that caller through setResult.
	 */
	public static final int LOCKED_TASK_ACTIVITY_REQUEST_CODE = 105;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.locked_task_activity_layout);
		
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        Bundle extras = getIntent().getExtras();
        // The intent must carry extras; a missing task id reads as 0 and a missing offer flag as
        // false.
        mOfferEnabled = extras.getBoolean(LockedTaskActivity.EXTRA_TASK_WITH_OFFER);
        final String offerTarget = extras.getString(LockedTaskActivity.EXTRA_TASK_OFFER_TARGET);
        // Kept in a final variable so the ads callback below can use it after onCreate returns.
        final Integer taskId = extras.getInt(LockedTaskActivity.EXTRA_TASK_ID);
        
        // Only one of the two open buttons is shown, chosen by the offer flag; INVISIBLE keeps the
        // hidden button's space in the layout.
        if (mOfferEnabled) {
        	((Button)findViewById(R.id.openButton)).setVisibility(View.INVISIBLE);
        } else {
        	((Button)findViewById(R.id.openOfferButton)).setVisibility(View.INVISIBLE);
        }
        
      ((Button)findViewById(R.id.openOfferButton)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION,"click_menu_scans_lockedscanwin_offerbtn");
				
				
				// The offer target and the final true are passed to AdsManager along with this
				// activity, and the listener's methods are called when the video flow ends.
				AdsManager.getInstance().showVideoOffer(LockedTaskActivity.this, new AdsManager.AdsEventsListener() {
					
				
					
					@Override
					public void onComplete() {
						super.onComplete();
						
						// Runs only once the video completes: the scanword is unlocked for the
						// offer, the change is synced to the server, and the locked screen closes.
						MainDataManager.getInstance().getSkanwordsDataManager().openScanwordForOffer(taskId);
						
						MainNetworkManager.getInstance().requestSyncExec();
						
						LockedTaskActivity.this.finish();
					}
					
					@Override
					public void onNoAds() {
						super.onNoAds();
						
						
						// With no video available the screen stays open, and the dialog's button
						// only dismisses it.
						AlertDialog.Builder builder = new AlertDialog.Builder(LockedTaskActivity.this, R.style.Theme_Scanword_style_dialog); 
						builder.setMessage("Извините, сейчас у нас нет предложений для вас. Пожалуйста, попробуйте позже.").setPositiveButton("Ок", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								
							}
						});
						
						builder.create().show();
						
					}
					
				}, offerTarget, true);
				
				
				
				
			}
		});
        
        
        ((Button)findViewById(R.id.activatePremiumButton)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				activatePremium();
			}
		});
        
        ((Button)findViewById(R.id.openButton)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				playFree();
			}
		});
        
        // The bonus, price and duration labels below are filled from the default subscription
        // item: counts of new and archived scanwords with word forms that match each number, the
        // store price for its id, and its name.
        setTitle("Сканворд закрыт");
        
        ((TextView)findViewById(R.id.bonusLabel)).setText(Html.fromHtml("<font size=\"30\"><b>" +MainDataManager.getInstance().getShopDataManager().getDefaultShopItemOfType(ShopDataManager.ShopProductType.SUBSCRIPTION).getVipScanwordsNew() 
        		+ "</b></font> " +
        Utils.spellVariantForNumber(MainDataManager.getInstance().getShopDataManager().getDefaultShopItemOfType(ShopDataManager.ShopProductType.SUBSCRIPTION).getVipScanwordsNew(), "новый", "новых", "новых")
        + " " + Utils.spellVariantForNumber(MainDataManager.getInstance().getShopDataManager().getDefaultShopItemOfType(ShopDataManager.ShopProductType.SUBSCRIPTION).getVipScanwordsNew(), "сканворд", "сканворда", "сканвордов")
        + " и <font size=\"30\"><b>" +  MainDataManager.getInstance().getShopDataManager().getDefaultShopItemOfType(ShopDataManager.ShopProductType.SUBSCRIPTION).getVipScanwordsArchive() + "</b></font> " + 
        Utils.spellVariantForNumber(MainDataManager.getInstance().getShopDataManager().getDefaultShopItemOfType(ShopDataManager.ShopProductType.SUBSCRIPTION).getVipScanwordsArchive(), "сканворд", "сканворда", "сканвордов")
        + " из архива<br><br>"
        + "Бонус - отключение рекламы!"));
        
        ((TextView)findViewById(R.id.priceLabel)).setText(Html.fromHtml("Доступ ко всем<br>сканвордам всего:"));
        ((TextView)findViewById(R.id.priceCountLabel)).setText(Html.fromHtml("<b>" + InAppManager.getInstance().getPriceForProductId(MainDataManager.getInstance().getShopDataManager().getDefaultShopItemOfType(ShopDataManager.ShopProductType.SUBSCRIPTION).getId()) + "</b>"));
        ((TextView)findViewById(R.id.durationLabel)).setText(Html.fromHtml("<b>" + "за " + MainDataManager.getInstance().getShopDataManager().getDefaultShopItemOfType(ShopDataManager.ShopProductType.SUBSCRIPTION).getName() + "</b>"));
        
	}
	

	/**
	 * Sizes are set after the window gains focus because the open button's position is only known
	 * after layout has run.
	 */
	@Override
	 public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			
			LinearLayout priceLayout = (LinearLayout)findViewById(R.id.priceLayout);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) priceLayout.getLayoutParams();
			
			// The price block takes 49% of the screen height; for example, a height of 1920 gives
			// (int) 940.8 = 940.
			params.height = (int) (size.y * 0.49f);
			priceLayout.setLayoutParams(params);
			
			
			TextView label = (TextView)findViewById(R.id.bonusLabel);
			RelativeLayout.LayoutParams paramsLabel = (RelativeLayout.LayoutParams) label.getLayoutParams();
			
			
			
			// The bonus label fills the space between 51% of the screen height and the open
			// button; for example, with a height of 1920 and the button's top at 1500, the label
			// gets 1500 − 979 = 521.
			paramsLabel.height = findViewById(R.id.openButton).getTop() - (int) (size.y * 0.51f) ;
			label.setLayoutParams(paramsLabel);
			
			Log.v("", findViewById(R.id.openButton).getTop() + " params.height " + paramsLabel.height);
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.v("", requestCode + " ---------onActivityResult---------  " + requestCode );
    	
    	// A non-cancelled free-play result is passed back to this screen's caller and the screen
    	// closes; a cancel leaves the user here.
    	if (requestCode == 99) {
    		if (resultCode != Activity.RESULT_CANCELED) {
    			setResult(resultCode);
    			finish();
    		}
    	}
    	
    	// Called for every request code, free play included, so InAppManager receives the results
    	// of purchases started from this screen.
    	InAppManager.getInstance().onActivityResult(requestCode, resultCode, data);
    	
    }

	/**
	 * Set in onCreate from the intent's offer flag; false until then.
	 */
	private boolean mOfferEnabled = false;
	
	/**
	 * Starts the purchase of the default subscription item, tagged with LOCKED_TASK as its
	 * purchase source.
	 */
	private void activatePremium()
	{
		
		InAppManager.getInstance().purchaseProduct(MainDataManager.getInstance().getShopDataManager().getDefaultShopItemOfType(ShopDataManager.ShopProductType.SUBSCRIPTION).getId(), this, InAppManager.PurchaseSource.LOCKED_TASK);
		SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION,"click_menu_scans_lockedscanwin_vipactivate");
		
	}
	
	private void playFree()
	{
		Log.v("", " ---------playFree---------  ");
		SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION,"click_menu_scans_lockedscanwin_iwantfree");
		SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION,"menu_scans_playfreewin_enter");
		
		Intent intent = new Intent(Intent.ACTION_EDIT, null,
				this, FreePlayActivity.class);
		
		// Request code 99 is the one onActivityResult checks to tell the free-play result apart
		// from others.
		startActivityForResult(intent, 99); 
		
	}
	
	/**
	 * The action bar's up arrow closes the screen without setting a result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	

}
