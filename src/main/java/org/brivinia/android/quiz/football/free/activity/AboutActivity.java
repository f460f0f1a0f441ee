/*
 * Shows the about layout full-screen without a title bar and adds a newly made AdView to the
 * layout's ad bar, when that bar is found.
 */
package org.brivinia.android.quiz.football.free.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.admob.android.ads.AdView;

import org.brivinia.android.quiz.football.free.R;

/**
 * Shows the about texts, opened from the category screen's about icon.
 */
public class AboutActivity extends Activity
{
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView below, because Android
		// rejects a window feature requested after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.about);

		adView = new AdView(this);
		LinearLayout ll = (LinearLayout) findViewById(R.id.AboutAdViewBar);
		if (adView != null && ll != null) {
			ll.addView(adView);
		}
	}
}
