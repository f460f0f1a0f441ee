package org.brivinia.android.ad.test.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class BriviniaSurface extends FrameLayout {

	public BriviniaSurface(Context context) {
		super(context);
		// Starts hidden. BriviniaView adds it over the activity's content.
		setVisibility(View.GONE);
	}

}
