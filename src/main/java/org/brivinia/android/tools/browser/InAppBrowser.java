/*
 * Builds a self-contained browser panel entirely in code: four asset images frame a toolbar, a
 * WebView and a progress bar, all placed with RelativeLayout rules that refer to one another by
 * fixed view ids. A caller creates the panel and then calls loadUrl. From then on the WebView's
 * two client objects drive the shared progress bar and the enabled state of the back and forward
 * buttons. The close button shrinks the panel to nothing and hides it, and the mail button passes
 * the current URL to a chooser of send apps. Every image comes from the "browser/" assets folder
 * through loadImageFromAssets, which yields null when loading fails.
 */
package org.brivinia.android.tools.browser;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

public class InAppBrowser extends RelativeLayout{
	/**
	 * These are fields rather than locals because the button listeners and WebView callbacks read
	 * them after the constructor has returned.
	 */
	private WebView webView;
	private ProgressBar progress;
	private Button topBarBack;
	private Button topBarForward;
	private Button topBarMail;

	public InAppBrowser(Context context) {
		super(context);
		
		//Init resources used
		ImageView imgLeft = new ImageView(context);
		// Each view gets an id so that later siblings can name it in RIGHT_OF, LEFT_OF, BELOW and
		// ABOVE rules, so ids within one parent must not repeat.
		imgLeft.setId(544949);
	    imgLeft.setImageDrawable(loadImageFromAssets("browser_left.png",context));
	    RelativeLayout.LayoutParams rpLeft = new RelativeLayout.LayoutParams(
	    		LayoutParams.WRAP_CONTENT,
	    		LayoutParams.WRAP_CONTENT);
	    rpLeft.addRule(ALIGN_PARENT_LEFT);
	    rpLeft.addRule(ALIGN_PARENT_TOP);
	    imgLeft.setLayoutParams(rpLeft);
	    addView(imgLeft);
	    
	    ImageView imgRight = new ImageView(context);
	    imgRight.setId(544950);
	    imgRight.setImageDrawable(loadImageFromAssets("browser_right.png",context));
	    RelativeLayout.LayoutParams rpRight = new RelativeLayout.LayoutParams(
	    		LayoutParams.WRAP_CONTENT,
	    		LayoutParams.WRAP_CONTENT);
	    rpRight.addRule(ALIGN_PARENT_RIGHT);
	    rpRight.addRule(ALIGN_PARENT_TOP);
	    imgRight.setLayoutParams(rpRight);
	    addView(imgRight);
	    
	   
	    
	    ImageView imgTop = new ImageView(context);
	    imgTop.setId(544951);
	    imgTop.setImageDrawable(loadImageFromAssets("browser_top.png",context));
	    RelativeLayout.LayoutParams rpTop = new RelativeLayout.LayoutParams(
	    		LayoutParams.WRAP_CONTENT,
	    		LayoutParams.WRAP_CONTENT);
	    rpTop.addRule(ALIGN_PARENT_TOP);
	    // Anchoring to both side images bounds the top strip's width to the space between them.
	    rpTop.addRule(RelativeLayout.RIGHT_OF, imgLeft.getId());
	    rpTop.addRule(RelativeLayout.LEFT_OF, imgRight.getId());
	    imgTop.setLayoutParams(rpTop);
	    addView(imgTop);
	    
	    ImageView imgBottom = new ImageView(context);
	    imgBottom.setId(544952);
	    imgBottom.setImageDrawable(loadImageFromAssets("browser_bottom.png",context));
	    RelativeLayout.LayoutParams rpBottom = new RelativeLayout.LayoutParams(
	    		LayoutParams.WRAP_CONTENT,
	    		LayoutParams.WRAP_CONTENT);
	    rpBottom.addRule(ALIGN_PARENT_BOTTOM);
	    rpBottom.addRule(RelativeLayout.RIGHT_OF, imgLeft.getId());
	    rpBottom.addRule(RelativeLayout.LEFT_OF, imgRight.getId());
	    imgBottom.setLayoutParams(rpBottom);
	    addView(imgBottom);
	    
	    final RelativeLayout topBar = new RelativeLayout(context);
	    topBar.setId(544953);
	    RelativeLayout.LayoutParams rpTopBar = new RelativeLayout.LayoutParams(
	    		LayoutParams.FILL_PARENT,
	    		LayoutParams.WRAP_CONTENT);
	    // The toolbar sits under the top image and between the side images, so its FILL_PARENT
	    // width is limited to that gap.
	    rpTopBar.addRule(BELOW, imgTop.getId());
	    rpTopBar.addRule(RelativeLayout.RIGHT_OF, imgLeft.getId());
	    rpTopBar.addRule(RelativeLayout.LEFT_OF, imgRight.getId());
	    topBar.setLayoutParams(rpTopBar);
	    // The gradient runs from black at the bottom to dark grey at the top.
	    GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[]{0xFF000000,0xFF4D4D4D});
	    topBar.setBackgroundDrawable(gd);

	    ImageView imgTopBarLeft = new ImageView(context);
	    imgTopBarLeft.setId(6449530);
	    imgTopBarLeft.setImageDrawable(loadImageFromAssets("left_side_logo.png",context));
	    RelativeLayout.LayoutParams rpTopBarLeft = new RelativeLayout.LayoutParams(
	    		LayoutParams.WRAP_CONTENT,
	    		LayoutParams.WRAP_CONTENT);
	    rpTopBarLeft.addRule(ALIGN_PARENT_LEFT);
	    imgTopBarLeft.setLayoutParams(rpTopBarLeft);
	    topBar.addView(imgTopBarLeft);
	    

	    
	    //Init close button
	    final InAppBrowser browser = this;
	    ImageView closeTopBar = new ImageView(context);
	    closeTopBar.setId(6449531);
	    closeTopBar.setImageDrawable(loadImageFromAssets("browser_close.png",context));
	    RelativeLayout.LayoutParams closeTopBarPar = new RelativeLayout.LayoutParams(
	    		LayoutParams.WRAP_CONTENT,
	    		LayoutParams.WRAP_CONTENT);
	    closeTopBarPar.addRule(ALIGN_PARENT_RIGHT);
	    closeTopBar.setLayoutParams(closeTopBarPar);
	    topBar.addView(closeTopBar);
	    closeTopBar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	// The panel scales from full size to zero on both axes around its own centre,
		    	// since each pivot is 0.5 of its own size, over 600 ms.
		    	ScaleAnimation sa = new ScaleAnimation(1f,0f, 1f,0f, Animation.RELATIVE_TO_SELF,.5f,Animation.RELATIVE_TO_SELF,.5f);
		        sa.setDuration(600);
		        sa.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// INVISIBLE, unlike GONE, keeps the panel's space in its parent's layout.
						browser.setVisibility(View.INVISIBLE);
					}
				});
		        browser.startAnimation(sa);
			}
		});
	    
	    //Back and Forward buttons
	    topBarBack = new Button(getContext());
	    topBarBack.setId(6449532);
	    StateListDrawable bi = new StateListDrawable();
	    Drawable disabled = loadImageFromAssets("browser_button_back_inactive.png",getContext());
	    Drawable enabled = loadImageFromAssets("browser_button_back_normal.png",getContext());
	    // A StateListDrawable uses the first entry whose states match, so order matters. An
	    // enabled button shows the normal image. A disabled but pressed button also matches the
	    // pressed entry. The empty set matches anything, so it must stay last as the fallback
	    // inactive image.
	    bi.addState(new int[]{android.R.attr.state_enabled}, enabled);
	    bi.addState(new int[]{android.R.attr.state_pressed}, enabled);
	    bi.addState(new int[]{}, disabled);
	    topBarBack.setBackgroundDrawable(bi);
	    // Back starts enabled and forward starts disabled, but onPageFinished overwrites both
	    // after every finished page.
	    topBarBack.setEnabled(true);
	    RelativeLayout.LayoutParams topBarBackPar = new RelativeLayout.LayoutParams(
	    		LayoutParams.WRAP_CONTENT,
	    		LayoutParams.WRAP_CONTENT);
	    topBarBackPar.addRule(RIGHT_OF, imgTopBarLeft.getId());
	    topBarBackPar.setMargins(10, 0, 0, 0);
	    topBarBack.setLayoutParams(topBarBackPar);
	    topBarBack.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Navigation acts on the WebView's own history, which is also what onPageFinished
				// checks.
				webView.goBack();
			}
		});
	    topBar.addView(topBarBack);
	    
	    topBarForward = new Button(getContext());
	    topBarForward.setId(6449533);
	    StateListDrawable bi2 = new StateListDrawable();
	    disabled = loadImageFromAssets("browser_button_forward_inactive.png",getContext());
	    enabled = loadImageFromAssets("browser_button_forward_normal.png",getContext());
	    bi2.addState(new int[]{android.R.attr.state_enabled}, enabled);
	    bi2.addState(new int[]{android.R.attr.state_pressed}, enabled);
	    bi2.addState(new int[]{}, disabled);
	    topBarForward.setBackgroundDrawable(bi2);
	    topBarForward.setEnabled(false);
	    RelativeLayout.LayoutParams topBarForwardPar = new RelativeLayout.LayoutParams(
	    		LayoutParams.WRAP_CONTENT,
	    		LayoutParams.WRAP_CONTENT);
	    topBarForwardPar.addRule(RIGHT_OF, topBarBack.getId());
	    topBarForwardPar.setMargins(10, 0, 0, 0);
	    topBarForward.setLayoutParams(topBarForwardPar);
	    topBarForward.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webView.goForward();
			}
		});
	    topBar.addView(topBarForward);
	    
	    //Push via email button
	    topBarMail = new Button(getContext());
	    topBarMail.setId(6449534);
	    StateListDrawable bi3 = new StateListDrawable();
	    enabled = loadImageFromAssets("browser_button_mail_normal.png",getContext());
	    // The mail button has only the catch-all state, so it shows the same image whether enabled
	    // or pressed.
	    bi3.addState(new int[]{}, enabled);
	    topBarMail.setBackgroundDrawable(bi3);
	    RelativeLayout.LayoutParams topBarMailPar = new RelativeLayout.LayoutParams(
	    		LayoutParams.WRAP_CONTENT,
	    		LayoutParams.WRAP_CONTENT);
	    topBarMailPar.addRule(RIGHT_OF, topBarForward.getId());
	    topBarMailPar.setMargins(20, 0, 0, 0);
	    topBarMail.setLayoutParams(topBarMailPar);
	    topBarMail.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The current URL is read when the button is clicked, not when the panel is built.
				// The plain-text ACTION_SEND is wrapped in a chooser so the user picks the sending
				// app.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, 
				                        "Wikipedia link from The End Zone Quiz"); 
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, 
				                        " I found this cool link while expanding my mind " +
				                        "on The End Zone Quiz, the coolest Android application ever! Check it out: " + webView.getUrl());
				v.getContext().startActivity(Intent.createChooser(emailIntent, "Send mail..."));  
			}
		});
	    topBar.addView(topBarMail);
	    
	    addView(topBar);
	   	    
	    
	    //Init the webview
	    webView = new WebView(context);
	    RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
	    		LayoutParams.FILL_PARENT,
	    		LayoutParams.FILL_PARENT);
	    // The WebView fills the area inside the frame: between the side images, under the toolbar
	    // and above the bottom image.
	    rp.addRule(RIGHT_OF, imgLeft.getId());
	    rp.addRule(LEFT_OF, imgRight.getId());
	    rp.addRule(BELOW, topBar.getId());
	    rp.addRule(ABOVE, imgBottom.getId());
	    webView.setLayoutParams(rp);
	    webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load the link itself. The override only reveals
				// the progress bar for link navigation.
				progress.setVisibility(View.VISIBLE);
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progress.setVisibility(View.INVISIBLE);
				// Both buttons are recomputed after each page, so they follow history. For
				// example, after the first page only, both are disabled, and after one back step
				// forward becomes enabled.
				if(webView.canGoBack()){
					topBarBack.setEnabled(true);
				}else{
					topBarBack.setEnabled(false);
				}
				if(webView.canGoForward()){
					topBarForward.setEnabled(true);
				}else{
					topBarForward.setEnabled(false);
				}
				super.onPageFinished(view, url);
			}
	    	
	    });
	    webView.setWebChromeClient(new WebChromeClient(){
	    	@Override
	    	public void onProgressChanged(WebView view, int newProgress) {
	    		// newProgress runs from 0 to 100, which matches the setMax(100) on the bar.
	    		progress.setProgress(newProgress);
	    		super.onProgressChanged(view, newProgress);
	    	}
	    });
	    
	    
	    WebSettings webSettings = webView.getSettings();
	    // Pages loaded here may run JavaScript.
	    webSettings.setJavaScriptEnabled(true);
	    
	    // The WebView is added before the progress bar, and RelativeLayout draws later children on
	    // top, so the bar overlays the WebView's lower edge.
	    addView(webView);
	    
	   
	    
	    
	    //Init progress bar
	    progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
	    progress.setMax(100);
	    RelativeLayout.LayoutParams pb = new RelativeLayout.LayoutParams(
	    		LayoutParams.FILL_PARENT,
	    		LayoutParams.WRAP_CONTENT);
	    pb.addRule(RIGHT_OF, imgLeft.getId());
	    pb.addRule(LEFT_OF, imgRight.getId());
	    // The bar shares the WebView's bottom edge, just above the bottom image, and is inset 5
	    // pixels on each side.
	    pb.addRule(ABOVE, imgBottom.getId());
	    pb.setMargins(5, 0, 5, 0);
	    progress.setLayoutParams(pb);
	    addView(progress);
	    // The bar stays hidden until loadUrl or a link click shows it, and onPageFinished hides it
	    // again.
	    progress.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Starts loading the given URL and shows the bar from zero. The load runs asynchronously, so
	 * resetting the bar after the call still comes before any progress callback.
	 */
	public void loadUrl(String urlToLoad){
		webView.loadUrl(urlToLoad);
		progress.setProgress(0);
		progress.setVisibility(View.VISIBLE);
	}
	
	/** Helper which loads a drawable from assets. Will return NULL if error occurs **/
	protected Drawable loadImageFromAssets(String name,Context ctx){
		// d stays null if opening or decoding fails. An ImageView given null simply shows no
		// image.
		Drawable d = null;
		InputStream in = null;
		try {
			in = ctx.getAssets().open("browser/"+name);
			// The file name is passed as the drawable's source name.
			d = Drawable.createFromStream(in, name);
		} catch (IOException e) {
			// The failure is only printed, and the method still returns normally with null.
			e.printStackTrace();
		}
		finally{
			try{
				// If open failed, in is still null, so this call throws and the empty catch
				// absorbs it along with any real close error.
				in.close();
			}catch(Exception e){}
		}
		return d;
	}
}
