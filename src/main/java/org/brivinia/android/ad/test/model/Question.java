/*
 * Abstract base for a question shown in an ad view. It holds the question text, an id, a result
 * and a network worker, and leaves rendering, result handling, option selection and closing of the
 * expanded view to subclasses. Type, mode and network-action codes are plain ints. MODE starts at
 * MODE_UNKNOWN, and networkAction starts at 0, a value none of the NETWORK_ACTION constants uses.
 */
package org.brivinia.android.ad.test.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;

import java.io.IOException;
import java.io.InputStream;

import org.brivinia.android.ad.test.net.NetworkWorker;
import org.brivinia.android.ad.test.view.BriviniaSurface;
import org.brivinia.android.ad.test.view.BriviniaView;

public abstract class Question {
	public static final int TYPE_SLIDER = 1;
	public static final int TYPE_RATING = 2;
	public static final int TYPE_RINGZ_ADD = 3;
	
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_QUESTION_OTHERPEOPLE_EXPAND_LINKS_SPONSORED = 1;
	public static final int MODE_QUESTION_DIRECT_EXPAND_LINKS_SPONSORED = 2;
	public static final int MODE_QUESTION_OTHERPEOPLE_EXPAND_LINKS_INFO = 3;
	public static final int MODE_QUESTION_DIRECT_EXPAND_LINKS_INFO = 4;
	
	public static final int NETWORK_ACTION_POST_MORE = 1;
	public static final int NETWORK_ACTION_POST_ABOUT = 2;
	public static final int NETWORK_ACTION_POST_LINK = 3;
	
	protected String question;
	/**
	 * There is no setter, so only code that can reach the field directly can assign it.
	 */
	protected Result result;
	protected long id;
	private NetworkWorker worker;
	
	//internal
	protected int networkAction = 0;
	/**
	 * Public and mutable, so any caller can change the mode directly.
	 */
	public int MODE = MODE_UNKNOWN;
	
	public Question(long id, String question){
		this.question = question;
		this.id = id;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}
	
	/**
	 * Opens the named asset under the numbernine/ folder and decodes it into a Drawable. If open
	 * throws, str stays null, the close in finally throws, the empty catch absorbs that, and null
	 * is returned.
	 */
	protected Drawable loadImageFromAssets(String filename, Context ctx){
		Drawable d = null;
		InputStream str = null;
		try {
			str = ctx.getAssets().open("numbernine/"+filename);
			d = Drawable.createFromStream(str, filename);
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try{str.close();}catch (Exception e) {}
		}
		return d;
	}
	
	public NetworkWorker getWorker() {
		return worker;
	}

	public void setWorker(NetworkWorker worker) {
		this.worker = worker;
	}
	
	public long getId(){
		return id;
	}
	
	public int getNetworkAction() {
		return networkAction;
	}

	public void setNetworkAction(int action) {
		this.networkAction = action;
	}
	
	public Result getResult(){
		return result;
	}
	public abstract long getSelectedOption();
	public abstract boolean render(BriviniaView v, BriviniaSurface surface);
	public abstract int getType();
	public abstract void resultReceived(Result r);
	public abstract int getSliderResult();
	public abstract void forceCloseExpanded();
	
	/**
	 * Empty AnimationListener, so a subclass overrides only the callbacks it needs. Being an inner
	 * class, each instance needs an enclosing Question.
	 */
	class BaseAnimationListener implements Animation.AnimationListener{
		@Override
		public void onAnimationEnd(Animation animation) {}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationStart(Animation animation) {}
		
	}
}
