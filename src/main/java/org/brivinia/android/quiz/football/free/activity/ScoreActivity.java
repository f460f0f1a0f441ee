/*
 * Shows a full-screen high-score list: per-topic scores loaded from Storage are given to a
 * ScoreAdapter that fills the ListView, and an ad view is added to a bar in the layout.
 */
package org.brivinia.android.quiz.football.free.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.admob.android.ads.AdView;

import java.util.Vector;

import org.brivinia.android.quiz.football.free.R;
import org.brivinia.android.quiz.football.free.activity.adapter.ScoreAdapter;
import org.brivinia.android.quiz.football.free.model.Category;
import org.brivinia.android.quiz.football.free.model.Storage;

public class ScoreActivity extends Activity
{
	private AdView adView;
	private Vector<Category> topics;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);       	
        setContentView(R.layout.score);
       
        topics=Storage.getInstance(this).getScores();

        ListView lv=(ListView)findViewById(R.id.HighScoreListView);
        ScoreAdapter adapter=new ScoreAdapter(this);
        // The adapter is filled before it is attached to the list.
        adapter.addTopics(topics);
        lv.setAdapter(adapter);
        lv.setDivider(null);
        
        adView=new AdView(this);
        LinearLayout ll=(LinearLayout)findViewById(R.id.HighScoreAdViewBar);
        // The ad is attached only if the layout contains the ad bar container.
        if (adView !=null && ll != null) {
            ll.addView(adView);
        }
    }
}
