/*
 * Backs a list of quiz categories on the score screen, one row per Category with its icon, title
 * and up to three score lines, plus a button that starts that category's quiz. Rows are recycled
 * through a ViewHolder stored in each view's tag, so every bind has to reset whatever an earlier
 * row changed. The context passed in must be an Activity, because the click handler starts
 * QuestionActivity from it and then finishes it. The play button's tag holds its own row's
 * progress bar, which lets the listener swap the button for a spinner without looking the view up
 * again.
 */
package org.brivinia.android.quiz.football.free.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Vector;

import org.brivinia.android.quiz.football.free.R;
import org.brivinia.android.quiz.football.free.activity.QuestionActivity;
import org.brivinia.android.quiz.football.free.model.Category;
import org.brivinia.android.quiz.football.free.model.Score;

public class ScoreAdapter extends BaseAdapter {

	public LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Rows come straight from this vector. addTopics only appends to it, so calling it twice shows
	 * the same categories twice.
	 */
	public Vector<Category> items;
	private Activity activity;

	public ScoreAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		items = new Vector<Category>();
		// The cast throws ClassCastException when the context is not an Activity, so the adapter
		// can only be built from an activity.
		activity = (Activity) context;
	}

	public int getCount() {
		return items.size();
	}

	public Category getItem(int position) {
		return items.elementAt(position);
	}

	public long getItemId(int position) {
		// The topic id from the database is the row id rather than the position.
		return items.elementAt(position).getTopicID();
	}

	public void addTopics(Vector<Category> c) {
		items.addAll(c);
	}

	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		Category topic = items.elementAt(position);
		if (view == null) {
			// Inflating happens only when there is no recycled view; the holder caches the lookups
			// so findViewById runs once per row view.
			view = mInflater.inflate(R.layout.score_item, null);
			holder = new ViewHolder();
			holder.categoryIcon = (ImageView) view
					.findViewById(R.id.HighScoreCategoryIcon);
			holder.categoryTitle = (TextView) view
					.findViewById(R.id.HighScoreCategoryTitle);
			holder.topScore1 = (TextView) view.findViewById(R.id.TopScore1);
			holder.topScore2 = (TextView) view.findViewById(R.id.TopScore2);
			holder.topScore3 = (TextView) view.findViewById(R.id.TopScore3);
			holder.doQuizBtn = (Button) view.findViewById(R.id.DoThisQuizBtn);
			holder.progressBar = (ProgressBar) view
					.findViewById(R.id.HighScoreProgressBar);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		InputStream thumbIcon = null;
		Drawable draw = null;
		String path = "categories/thumb_round/" + topic.getImage();
		try {
			// The icon is read from the app assets under categories/thumb_round. If the file is
			// missing or cannot be decoded, the exception is printed and draw stays null, so the
			// recycled icon is cleared instead of showing the previous row's image.
			thumbIcon = mContext.getAssets().open(path);
			draw = Drawable.createFromStream(thumbIcon, path);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (thumbIcon != null)
				try {
					thumbIcon.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		holder.categoryIcon.setImageDrawable(draw);
		holder.categoryTitle.setText(topic.getTitle());
		Vector<Score> scores = topic.getScores();
		// All three lines are hidden first because a recycled view may still show the scores of
		// another category. Only as many lines as there are scores become visible again.
		holder.topScore1.setVisibility(View.GONE);
		holder.topScore2.setVisibility(View.GONE);
		holder.topScore3.setVisibility(View.GONE);
		String scoreLine = "";
		for (int i = 0; i < scores.size(); i++) {
			// The total is correct plus incorrect. For example, 15 correct, 5 incorrect and 8
			// minutes gives "15 / 20 in 8 minutes.". Scores past the third are looped over but
			// never shown.
			scoreLine = scores.elementAt(i).getCorrect() + " / "
					+ (scores.elementAt(i).getCorrect() + scores.elementAt(i).getIncorrect())
					+ " in " + scores.elementAt(i).getDuration() + " minutes.";
			if (i == 0) {
				holder.topScore1.setText(scoreLine);
				holder.topScore1.setVisibility(View.VISIBLE);
			} else if (i == 1) {
				holder.topScore2.setText(scoreLine);
				holder.topScore2.setVisibility(View.VISIBLE);
			} else if (i == 2) {
				holder.topScore3.setText(scoreLine);
				holder.topScore3.setVisibility(View.VISIBLE);
			}
		}
		// A fresh listener is set on every bind so a recycled button opens the category now at
		// this position, not the one it was first built for.
		holder.doQuizBtn.setOnClickListener(new DoQuizListener(this, position));
		// The listener reads this tag to find the spinner that belongs to the clicked row.
		holder.doQuizBtn.setTag(holder.progressBar);
		return view;
	}

	static class ViewHolder {
		ImageView categoryIcon;
		TextView categoryTitle;
		TextView topScore1;
		TextView topScore2;
		TextView topScore3;
		Button doQuizBtn;
		ProgressBar progressBar;
	}

	/**
	 * Holds the category and activity fixed when the row was bound.
	 */
	private class DoQuizListener implements android.view.View.OnClickListener {
		private Category topic;
		private Activity activity;

		public DoQuizListener(ScoreAdapter adapter, int position) {
			topic = adapter.getItem(position);
			activity = adapter.activity;
		}

		@Override
		public void onClick(View v) {
			Button button = (Button) v;
			// The button is hidden and the spinner shown while the next activity loads.
			button.setVisibility(View.INVISIBLE);
			((ProgressBar) button.getTag()).setVisibility(View.VISIBLE);

			Intent i = new Intent();
			i.setClass(activity, QuestionActivity.class);
			// QuestionActivity receives the topic through the "topicID" and "topicTitle" extras. A
			// topicID of -1 is the mixed random category in Storage.
			i.putExtra("topicID", topic.getTopicID());
			i.putExtra("topicTitle", topic.getTitle());
			activity.startActivity(i);
			// The score screen is finished, so pressing back from the quiz does not return to it.
			activity.finish();
		}

	}
}
