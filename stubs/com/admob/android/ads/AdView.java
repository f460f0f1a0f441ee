/*
 * Stand-in for the AdMob SDK's AdView, which can't be had here: a plain bar that shows
 * "Ad" and, after requestFreshAd(), the keywords that were last set, so a run can see the
 * refresh. It fetches and shows no real ads.
 */
package com.admob.android.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdView extends TextView {
	private String keywords;

	public AdView(Activity activity) {
		super(activity);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		setBackgroundColor(0xFF455A64);
		setTextColor(Color.WHITE);
		setPadding(6, 12, 6, 12);
		setText("Ad");
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public void requestFreshAd() {
		setText("Ad: " + keywords);
	}
}
