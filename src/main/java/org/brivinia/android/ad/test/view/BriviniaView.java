package org.brivinia.android.ad.test.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.net.URLEncoder;

import org.brivinia.android.ad.test.BriviniaStatusListener;
import org.brivinia.android.ad.test.model.Question;
import org.brivinia.android.ad.test.model.RingzAd;
import org.brivinia.android.ad.test.net.NetworkWorker;

/*
 * Main view class that shows the ads.
 */
public class BriviniaView extends RelativeLayout{

	//Critical stuff that all of our views need
	public static long BRIVINIA_APP_ID;
	public static String ANDROID_ID;
	public static String MANUFACTURER;
	public static String MODEL;
	public static String ANDROID_VERSION;
	
	//Variables for the sleeper mode
	public static final int SLEEPER_STATUS_UNKNOW = -1;
	public static final int SLEEPER_STATUS_SLEEPING = 0;
	public static final int SLEEPER_STATUS_SERVING = 1;
	public static final int SLEEPER_STATUS_SERVING_MODES = 2;
	/**
	 * An instance field despite the constant-style name. It starts at SLEEPER_STATUS_UNKNOW.
	 */
	public int SLEEPER_STATUS = SLEEPER_STATUS_UNKNOW;
	
	private Handler handler;
	/**
	 * Set when a worker starts and cleared on no fill or when rendering finishes, so loads never
	 * overlap.
	 */
	private boolean requested = false;
	private Question curQuestion = null;
	private BriviniaStatusListener listener;
	private BriviniaSurface surface;
	private Activity on;
	

	public BriviniaView(Activity activity, long briviniaAppId) {
		super(activity);
		
		BRIVINIA_APP_ID = briviniaAppId;
		ANDROID_ID = Settings.Secure.getString(getContext().getContentResolver(), 
				Settings.Secure.ANDROID_ID); 
		ANDROID_VERSION = android.os.Build.VERSION.SDK;
		MODEL =  URLEncoder.encode(Build.MODEL + ":" + Build.BRAND  + ":" +Build.DEVICE+ ":" +Build.MODEL + ":" +Build.PRODUCT);

		
		//Handler used to post network results back to the UI thread
		handler = new Handler();
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		this.setLayoutParams(lp);
		GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{Color.BLACK, 0xFF4D4D4D});
		setBackgroundDrawable(bg);
		surface = new BriviniaSurface(activity);
		
		// The surface is added to the activity's content, not to this view, so it can cover the
		// whole screen.
		activity.addContentView(surface, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		this.on = activity;
		requestFreshAd();
	}
	
	/*
	 * Call this to request a fresh question from the server; 
	 */
	public void requestFreshAd() {
		// Calls made while a load is in progress are ignored.
		if(!requested) {
			requested = true;
			//If we had a open ad, then we need to reset the background color
			if(curQuestion != null) {
				// A RingzAd may have replaced the background, so the default gradient is restored.
				if(curQuestion instanceof RingzAd) {
					GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{Color.BLACK, 0xFF4D4D4D});
					setBackgroundDrawable(bg);
				}
			}
			this.removeAllViews();
			if(curQuestion != null)
				curQuestion.forceCloseExpanded();
			curQuestion = null;
			setVisibility(View.VISIBLE);
			NetworkWorker worker = new NetworkWorker(this,handler);
			worker.start();
		}
	}
	
	/**
	 * Receives null when no question arrived. Only in that case is requested cleared here. On
	 * success it stays set until finishedRenderingQuestion runs.
	 */
	public void finishedLoadingQuestion(Question q) {
		this.removeAllViews();
		//Render the question, or report no fill if none was received
		if(q != null) {
			q.render(this, surface);
		}
		else{
			// Exceptions thrown by the listener are logged, so they cannot break the view.
			if(listener != null)
				try{
					//catch errors when calling back to the developer
					listener.onNoFill();
				}
				catch (Exception e) {
					Log.e("View", "You have an error in your onNoFill() method: "+e);
				}
			requested = false;
		}
		
		curQuestion = q;
	}
	
	public void finishedRenderingQuestion(Question q) {
		requested = false;
		// Exceptions thrown by the listener are logged. requested is already cleared, so a new
		// request can still be made.
		if(listener != null)
			try{
				listener.onNewAdReceived();
			}
			catch (Exception e) {
				Log.e("View", "You have an error in your onNewAdReceived() method: "+e);

			}
	}

	public void setListener(BriviniaStatusListener listener) {
		this.listener = listener;
	}

}
