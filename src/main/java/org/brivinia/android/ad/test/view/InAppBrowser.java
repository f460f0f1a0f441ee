/*
 * Builds an in-app web browser inside a framed layout. Four asset images form the frame: the left
 * and right pieces are pinned to the top corners, and the top and bottom strips stretch between
 * them. A top bar under the top strip holds a logo and close, back, forward and mail buttons. The
 * WebView fills the space below the bar and above the bottom strip, with a horizontal progress bar
 * laid over its lower edge. The WebView's clients drive the progress bar and the back and forward
 * buttons, and the close button animates the browser away and notifies the InAppBrowserListener.
 */
package org.brivinia.android.ad.test.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

public class InAppBrowser extends RelativeLayout {
	
	/**
	 * The mail body that is sent is MAIL_TEXT with the current page URL appended directly after
	 * it.
	 */
	private static String MAIL_SUBJECT = "Link from Twirkz";
	private static String MAIL_TEXT = "I found this cool link using Twirkz, the banner that cares. Check it out: ";
	private WebView webView;
	private ProgressBar progress;
	private Button topBarMail;
	private Button topBarForward;
	private Button topBarBack;
	private InAppBrowserListener listener;
	
	public InAppBrowser(Context context) {
		super(context);
		ImageView left = new ImageView(context);
		// Each piece gets a fixed id so that later siblings can refer to it in RIGHT_OF, LEFT_OF,
		// BELOW and ABOVE rules; the ids only need to be distinct within the same parent.
		left.setId(544949);
		
		//Left Side of webview
		left.setImageDrawable(loadImageFromAssets("browser_left.png", context));
		LayoutParams rlp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		left.setLayoutParams(rlp);
		addView(left);
		
		//Right Side of webview
		ImageView right = new ImageView(context);
		right.setId(544950);
		
		right.setImageDrawable(loadImageFromAssets("browser_right.png", context));
		rlp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		right.setLayoutParams(rlp);
		addView(right);
		
		
		//Top Side of webview
		ImageView top = new ImageView(context);
		top.setId(544951);
		top.setImageDrawable(loadImageFromAssets("browser_top.png", context));
		rlp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// Rules on both sides, RIGHT_OF and LEFT_OF, make the strip span exactly the gap between
		// the two corner pieces, whatever its own width.
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		//Set to the right of the left piece
		rlp.addRule(RelativeLayout.RIGHT_OF, left.getId());
		
		//Set to the left of the right piece
		rlp.addRule(RelativeLayout.LEFT_OF, right.getId());
		top.setLayoutParams(rlp);
		addView(top);
		
		
		//Bottom of webview
		ImageView bottom = new ImageView(context);
		bottom.setId(544952);
		bottom.setImageDrawable(loadImageFromAssets("browser_bottom.png", context));
		rlp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);

		// The bottom strip mirrors the top one but hugs the parent's bottom edge.
		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		//Set to the right of the left piece
		rlp.addRule(RelativeLayout.RIGHT_OF, left.getId());
		//Set to the left of the right piece
		rlp.addRule(RelativeLayout.LEFT_OF, right.getId());
		bottom.setLayoutParams(rlp);
		addView(bottom);

		RelativeLayout topBar = new RelativeLayout(context);
		topBar.setId(544953);
		
		//Set to the bottom of the top view
		rlp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		// The bar sits below the top strip and between the corner pieces, so its FILL_PARENT width
		// is bounded by that gap.
		rlp.addRule(RelativeLayout.BELOW, top.getId());
		rlp.addRule(RelativeLayout.RIGHT_OF, left.getId());
		rlp.addRule(RelativeLayout.LEFT_OF, right.getId());
		topBar.setLayoutParams(rlp);
		
		// Gradient from black at the bottom to dark grey at the top, the same one BriviniaView uses.
		GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{Color.BLACK, 0xFF4D4D4D});
		topBar.setBackgroundDrawable(bg);
		

		ImageView topBarLeft = new ImageView(context);
		topBarLeft.setId(6449530);
		
		topBarLeft.setImageDrawable(loadImageFromAssets("left_side_logo.png", context));
		rlp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		topBarLeft.setLayoutParams(rlp);
		topBar.addView(topBarLeft);
		
		ImageView topBarClose = new ImageView(context);
		topBarClose.setId(6449531);
		topBarClose.setImageDrawable(loadImageFromAssets("browser_close.png", context));
		rlp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		topBarClose.setLayoutParams(rlp);
		
		topBar.addView(topBarClose);
		// Captured so the listeners below act on the browser itself rather than on the clicked
		// view.
		final InAppBrowser browser = this;
		topBarClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Shrinks both axes from full size to zero around the view's center over 600 ms.
				ScaleAnimation scale = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, ScaleAnimation.RELATIVE_TO_SELF,
		                0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
				scale.setDuration(600);
				
				
				scale.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						// The empty URL is loaded and the browser hidden only once the shrink
						// ends, so the page stays visible while it shrinks.
						webView.loadUrl("");
						browser.setVisibility(View.INVISIBLE);
						
					}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationStart(Animation animation) {}
					
				});
				
				// The listener is told before the animation starts, so it hears of the close about
				// 600 ms before the browser is hidden.
				if(listener != null)
					listener.inAppBrowserClosed();
				
				browser.startAnimation(scale);
				
				
			}
		});
		
		
		topBarBack = new Button(getContext());
		topBarBack.setId(6449532);
		// States are matched in the order they were added, and the first match wins. The empty
		// state set matches anything, so it must stay last as the fallback: enabled buttons show
		// the normal image and disabled ones the inactive image.
		StateListDrawable buttonBg = new StateListDrawable();
		Drawable disabled = loadImageFromAssets("browser_button_back_inactive.png",getContext());
		Drawable enabled = loadImageFromAssets("browser_button_back_normal.png",getContext());
		buttonBg.addState(new int[]{android.R.attr.state_enabled}, enabled);
		buttonBg.addState(new int[]{android.R.attr.state_pressed}, enabled);
		buttonBg.addState(new int[]{}, disabled);
		topBarBack.setBackgroundDrawable(buttonBg);
		// Back starts enabled and forward disabled; onPageFinished recomputes both from the
		// WebView's history after each page.
		topBarBack.setEnabled(true);
		
		
		rlp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.RIGHT_OF, topBarLeft.getId());
		// Margins are in pixels: 10 after the logo, 10 between back and forward, and 20 before
		// mail.
		rlp.setMargins(10, 0, 0, 0);
		topBarBack.setLayoutParams(rlp);
		topBarBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webView.goBack();
				
			}
		});
		topBar.addView(topBarBack);
		
		
		topBarForward = new Button(getContext());
		topBarForward.setId(6449533);
		buttonBg = new StateListDrawable();
		disabled = loadImageFromAssets("browser_button_forward_inactive.png",getContext());
		enabled = loadImageFromAssets("browser_button_forward_normal.png",getContext());
		buttonBg.addState(new int[]{android.R.attr.state_enabled}, enabled);
		buttonBg.addState(new int[]{android.R.attr.state_pressed}, enabled);
		buttonBg.addState(new int[]{}, disabled);
		topBarForward.setBackgroundDrawable(buttonBg);
		topBarForward.setEnabled(false);
		
		rlp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.RIGHT_OF, topBarBack.getId());
		rlp.setMargins(10, 0, 0, 0);
		topBarForward.setLayoutParams(rlp);
		topBarForward.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webView.goForward();
				
			}
		});
		topBar.addView(topBarForward);
		
		topBarMail = new Button(getContext());
		topBarMail.setId(6449534);
		buttonBg = new StateListDrawable();
		enabled = loadImageFromAssets("browser_button_mail_normal.png",getContext());
		// Only the catch-all state is set, so the mail button looks the same in every state.
		buttonBg.addState(new int[]{}, enabled);
		topBarMail.setBackgroundDrawable(buttonBg);
		rlp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.RIGHT_OF, topBarForward.getId());
		rlp.setMargins(20, 0, 0, 0);
		topBarMail.setLayoutParams(rlp);
		topBarMail.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Offers a plain-text share through the system chooser, carrying the subject and
				// the current URL.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, MAIL_SUBJECT);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, MAIL_TEXT+webView.getUrl());
				v.getContext().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			}
		});
		
		topBar.addView(topBarMail);
		addView(topBar);

		
		
		webView = new WebView(context);
		

		// FILL_PARENT is bounded by the four rules, so the WebView takes exactly the framed area
		// between the side pieces, the top bar and the bottom strip.
		rlp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		
		//Set to the right of the left piece
		rlp.addRule(RelativeLayout.RIGHT_OF, left.getId());
		//Set to the left of the right piece
		rlp.addRule(RelativeLayout.LEFT_OF, right.getId());
		//Set below the top bar
		rlp.addRule(RelativeLayout.BELOW, topBar.getId());
		
		//Set above the bottom piece
		rlp.addRule(RelativeLayout.ABOVE, bottom.getId());		
		
		webView.setLayoutParams(rlp);
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load the link itself; the override only shows
				// the progress bar.
				progress.setVisibility(View.VISIBLE);
				return false;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Hides the bar and syncs the back and forward buttons with the WebView's history
				// for the page just loaded.
				progress.setVisibility(View.INVISIBLE);
				if(webView.canGoBack())
					topBarBack.setEnabled(true);
				else
					topBarBack.setEnabled(false);
				
				if(webView.canGoForward())
					topBarForward.setEnabled(true);
				else
					topBarForward.setEnabled(false);
				
				
				super.onPageFinished(view, url);
			}
			
		});
		
		
		webView.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// newProgress runs from 0 to 100, which matches the bar's max set below.
				progress.setProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);
		addView(webView);
		// Created after the clients that use it; their callbacks only fire once a page loads, and
		// no load starts inside the constructor.
		progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progress.setMax(100);
		rlp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		
		//Set to the right of the left piece and to the left of the right piece
		rlp.addRule(RelativeLayout.RIGHT_OF, left.getId());
		rlp.addRule(RelativeLayout.LEFT_OF, right.getId());
		//Set above the bottom piece
		rlp.addRule(RelativeLayout.ABOVE, bottom.getId());	
		rlp.setMargins(5, 0, 5, 0);
		progress.setLayoutParams(rlp);
		// Added after the WebView, so it is drawn on top of the web content's lower edge.
		addView(progress);
		// Stays hidden until loadUrl is called or a link is followed.
		progress.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Starts a load and shows the bar from 0; onProgressChanged then advances it and
	 * onPageFinished hides it.
	 */
	public void loadUrl(String url) {
		webView.loadUrl(url);
		progress.setProgress(0);
		progress.setVisibility(View.VISIBLE);
	}

	/**
	 * Reads a drawable from the assets' browser folder. If the file is missing, the IOException is
	 * printed and null is returned, and a view given null shows no image. The catch-all around
	 * close also absorbs the NullPointerException raised when the stream never opened.
	 */
	protected Drawable loadImageFromAssets(String name, Context ctx) {
		Drawable toReturn = null;
		InputStream in = null;
		try {
			in = ctx.getAssets().open("browser/"+name);
			toReturn = Drawable.createFromStream(in, name);
		} catch (IOException e) {
		
			e.printStackTrace();
		}
		finally{
			try{
				in.close();

			}
			catch (Exception e) {}
		}
		
		return toReturn;
	}

	/**
	 * Only one listener is kept: a new one replaces the old, and null stops close notifications.
	 */
	public void setListener(InAppBrowserListener listener) {
		this.listener = listener;
		
	}
	
	
	
}
