/*
 * Shows a single full-page ad. The constructor records device details in static fields, binds a
 * Handler to the constructing thread and starts a FullPageAdNetworkWorker with this view and that
 * handler. adReceived stores the ad, fetches its image and posts a runnable through the handler.
 * The runnable builds a black screen with the image, header, body and link text stacked and
 * centered. showIfAdLoaded makes this view the activity's whole content, and the ad views appear
 * once the posted runnable has run.
 */
package org.brivinia.android.ad.test.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.brivinia.android.ad.test.model.FullPageAd;
import org.brivinia.android.ad.test.net.FullPageAdNetworkWorker;

public class FullPageAddView extends RelativeLayout {

	//Critical stuff that all of our views need
	public static long BRIVINIA_APP_ID;
	/**
	 * These statics, with BRIVINIA_APP_ID, are shared by every instance, and each constructor call
	 * overwrites them with its own values.
	 */
	public static String ANDROID_ID;
	public static String MANUFACTURER;
	public static String MODEL;
	public static String ANDROID_VERSION;
	
	public static final int UNKNOWN_STEP_ID = -1;
	private Handler handler;
	private FullPageAd curAd;
	/**
	 * Starts as UNKNOWN_STEP_ID, but the constructor always replaces it with the caller's value.
	 */
	private int stepID = UNKNOWN_STEP_ID;
	private boolean postClick = false;
	private Intent followUpIntent = null;
	
	public FullPageAddView(Context context, Intent followUpIntent, int stepID, long briviniaAppId) {
		super(context);
		this.followUpIntent = followUpIntent;
		this.stepID = stepID;
		BRIVINIA_APP_ID = briviniaAppId;
		ANDROID_ID = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
		ANDROID_VERSION = android.os.Build.VERSION.SDK;
		// Joins model, brand, device, model again and product with colons, then URL-encodes the
		// result, so each colon becomes %3A.
		MODEL =  URLEncoder.encode(Build.MODEL + ":" + Build.BRAND  + ":" +Build.DEVICE+ ":" +Build.MODEL + ":" +Build.PRODUCT);

		//Handler used to post the received ad back to the UI thread
		handler = new Handler();		
		// The handler has to exist before the worker starts, because the worker is given it in its
		// constructor.
		FullPageAdNetworkWorker nww = new FullPageAdNetworkWorker(this, handler);
		nww.start();
		
	}
 
	public void showIfAdLoaded(Activity activity) {
		// Shows the view at once whether or not an ad has arrived; it fills in when adReceived's
		// posted runnable adds its children.
		activity.setContentView(this);
	}
	
	public void adReceived(FullPageAd ad) {
		curAd = ad;
		// The image is downloaded here, on the calling worker thread. An image string of 10
		// characters or fewer counts as absent and leaves the image view empty.
		final Bitmap image = ad.getImage() != null && ad.getImage().length() > 10 ? getImageBitmap(ad.getImage()) : null;
		// View building is posted to the handler's thread so that views are only touched there;
		// the Bitmap is computed beforehand, so the runnable does only UI work.
		handler.post(new Runnable() {
			@Override
			public void run() {
			
				FullPageAddView.this.setBackgroundColor(Color.BLACK);
				ImageView imgView = new ImageView(FullPageAddView.this.getContext());
				if(image != null)
					imgView.setImageBitmap(image);
				// Fixed ids 1 to 4 chain the layout: each TextView is placed BELOW the id of the
				// view before it, giving image, header, body and link from top to bottom.
				imgView.setId(1);
				android.widget.RelativeLayout.LayoutParams rlp = new 
					android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				imgView.setLayoutParams(rlp);
				FullPageAddView.this.addView(imgView);
				
				TextView tv = new TextView(FullPageAddView.this.getContext());
				tv.setId(2);
				android.widget.RelativeLayout.LayoutParams rlp1 = new 
					android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				rlp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
				rlp1.addRule(RelativeLayout.BELOW, imgView.getId());
				tv.setLayoutParams(rlp1);
				tv.setText(ad.getHeader());
				tv.setTextColor(Color.WHITE);
				tv.setTextSize(18);
				FullPageAddView.this.addView(tv);
				
				tv = new TextView(FullPageAddView.this.getContext());
				tv.setId(3);
				android.widget.RelativeLayout.LayoutParams rlp2 = new 
					android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				rlp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
				rlp2.addRule(RelativeLayout.BELOW, 2);
				tv.setLayoutParams(rlp2);
				tv.setText(ad.getText());
				tv.setTextColor(Color.WHITE);
				tv.setTextSize(16);
				FullPageAddView.this.addView(tv);
				
				tv = new TextView(FullPageAddView.this.getContext());
				tv.setId(4);
				android.widget.RelativeLayout.LayoutParams rlp3 = new 
					android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				rlp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
				rlp3.addRule(RelativeLayout.BELOW, 3);
				tv.setLayoutParams(rlp3);
				tv.setText(ad.getLinkText());
				tv.setTextColor(Color.BLUE);
				tv.setTextSize(14);
				FullPageAddView.this.addView(tv);
				
			}	
		});
		// Runs right after posting, so it does not mean the views have been built yet.
		Log.e("fulpagad", "add received: "+ad.getHeader());
	}

	public boolean isPostClick() {
		return postClick;
	}

	protected void setPostClick(boolean postClick) {
		this.postClick = postClick;
	}

	public int getStepID() {
		return stepID;
	}


	
	/**
	 * Opens a connection to the URL and decodes the whole stream into a Bitmap. Returns null on
	 * any IOException, including a malformed URL, and also when BitmapFactory cannot decode the
	 * data.
	 */
	private Bitmap getImageBitmap(String url) {
		Bitmap bm = null;
		try {
			URL aURL = new URL(url);
			URLConnection conn= aURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}

	
}
