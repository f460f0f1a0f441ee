/*
 * Shows a screen where the user picks a quiz category from a horizontal gallery of thumbnails and
 * then starts the quiz for it. Topics come from Storage in onCreate and are shared with
 * ImageAdapter, so a gallery position is also an index into the topic vector. Each selection loads
 * the full-size image into the ImageSwitcher, which fades between views built by makeView, and
 * stores the position in currentPosition. The take-quiz button hides itself, shows the progress
 * bar and starts QuestionActivity for the topic at currentPosition. The static instance lets other
 * code reach the activity and call stopWaiting to bring the button back.
 */
package org.brivinia.android.quiz.football.free.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher.ViewFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.brivinia.android.quiz.football.free.R;
import org.brivinia.android.quiz.football.free.model.Category;
import org.brivinia.android.quiz.football.free.model.Storage;

/**
 * This activity shows the categories page
 */
public class CategoryActivity extends Activity implements OnItemSelectedListener, ViewFactory
{
    /**
     * Loaded once in onCreate before the adapter is built. The adapter and the selection handler
     * both index it by gallery position.
     */
    private Vector<Category> topics;
    private ImageSwitcher mSwitcher;
    /**
     * Index into topics of the item last reported by onItemSelected. It is 0 until the first
     * selection and is read by fillQuestionsLayout.
     */
    private int currentPosition;
    private ProgressBar progressBar;
    private ImageView aboutIcon;
    private ImageView highScoreIcon;
    private Button takeQuizBtn;
    
    // the most recently created instance, handed out by getInstance()
    private static CategoryActivity instance;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws when the feature
        // is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.categories);
        
        this.topics = Storage.getInstance(this).getTopics();
        
        mSwitcher = (ImageSwitcher) findViewById(R.id.CategoryImageSwitcher);
        // The factory must be set before any setImageDrawable call, because the switcher builds
        // its two child views through makeView.
        mSwitcher.setFactory(this);
        mSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        mSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        
        Gallery g = (Gallery) findViewById(R.id.Gallery01);
        g.setAdapter(new ImageAdapter(this, topics));
        // With this set to false, the selection callback fires only when a fling settles. The
        // full-size image is then decoded once rather than for every item passed.
        g.setCallbackDuringFling(false);
        g.setOnItemSelectedListener(this);
        // Starts the gallery in the middle, without animation; for example, 7 topics give 7 / 2 =
        // 3, the fourth item. The resulting selection reaches onItemSelected, which shows that
        // topic's image.
        g.setSelection(g.getAdapter().getCount() / 2, false);
        
        LinearLayout galleryLayout = (LinearLayout) findViewById(R.id.GalleryLayout);
        galleryLayout.setBackgroundResource(R.drawable.yellow);
        
        // Held in a final local so the anonymous listeners below can start activities from this
        // context.
        final CategoryActivity activity = this;
        
        aboutIcon = (ImageView) findViewById(R.id.AboutIcon);
        View.OnClickListener aboutListener = new View.OnClickListener()
            {
                
                public void onClick(View v)
                {
                    Intent i = new Intent();
                    i.setClass(activity, AboutActivity.class);
                    activity.startActivity(i);
                }
            };
        aboutIcon.setOnClickListener(aboutListener);
        
        highScoreIcon = (ImageView) findViewById(R.id.HighScoreIcon);
        View.OnClickListener highScoreListener = new View.OnClickListener()
            {
                
                public void onClick(View v)
                {
                    Intent i = new Intent();
                    i.setClass(activity, ScoreActivity.class);
                    activity.startActivity(i);
                }
            };
        highScoreIcon.setOnClickListener(highScoreListener);
        
        takeQuizBtn = (Button) findViewById(R.id.TakeQuizBtn);
        // onClick goes through fillQuestionsLayout, which reads the activity's own currentPosition
        // at click time.
        TakeQuizListener listener = new TakeQuizListener(this);
        takeQuizBtn.setOnClickListener(listener);
        
        // Set only at the end of onCreate, after takeQuizBtn is found, so a caller of stopWaiting
        // through getInstance never finds the button field unset. It keeps pointing at the last
        // created activity until that one is destroyed.
        instance = this;
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A newer activity may already have replaced the static field, so only clear it if it
        // still points here.
        if (instance == this)
        {
            instance = null;
        }
    }
    
    /**
     * Get the most recently created category activity
     * 
     * @return the activity instance, or null if none was created yet or it was destroyed
     */
    public static CategoryActivity getInstance()
    {
        // Null until the first onCreate has finished, and again once that activity is destroyed.
        return instance;
    }
    
    /**
     * Shows the take-quiz button again and hides the progress bar
     */
    public void stopWaiting()
    {
        // Undoes what TakeQuizListener.onClick did. It touches views, so it must run on the UI
        // thread.
        takeQuizBtn.setVisibility(View.VISIBLE);
        findViewById(R.id.CategoryProgressBar).setVisibility(View.INVISIBLE);
    }
    
    /**
     * Starts the quiz for the currently selected topic
     */
    private void fillQuestionsLayout()
    {
        Intent i = new Intent();
        i.setClass(this, QuestionActivity.class);
        // The extra keys "topicID" and "topicTitle" are what the receiving activity must read.
        // With an empty topic vector, elementAt throws ArrayIndexOutOfBoundsException.
        i.putExtra("topicID", this.topics.elementAt(this.currentPosition).getTopicID());
        i.putExtra("topicTitle", this.topics.elementAt(this.currentPosition).getTitle());
        startActivity(i);
    }
    
    /**
     * Gives the gallery one thumbnail view per topic, decoded from the assets folder on each
     * getView call.
     */
    public class ImageAdapter extends BaseAdapter
    {
        private Context mContext;
        private Vector<Category> topics;
        
        public ImageAdapter(Context c, Vector<Category> topics)
        {
            mContext = c;
            this.topics = topics;
        }
        
        public int getCount()
        {
            return topics.size();
        }
        
        public Object getItem(int position)
        {
            // Returns the boxed position itself, not the Category at that position.
            return position;
        }
        
        public long getItemId(int position)
        {
            return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ImageView i = new ImageView(mContext);
            InputStream in = null;
            Drawable image = null;
            // Thumbnails sit in a thumb subfolder; for example, an image name of a.png opens
            // categories/thumb/a.png.
            String imageUrl = "categories/thumb/" + topics.elementAt(position).getImage();
            try
            {
                in = mContext.getAssets().open(imageUrl);
                image = Drawable.createFromStream(in, imageUrl);
            }
            catch (Exception e)
            {
                // On any failure image stays null, so the gallery shows an empty view for this
                // topic instead of stopping.
                Log.e("category", "cannot load: " + imageUrl + ":::: of topic: "
                    + this.topics.elementAt(position).getTopicID());
                e.printStackTrace();
            }
            finally
            {
                // Closes the stream whether or not decoding succeeded; a failure to close is only
                // printed.
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException e1)
                    {
                        e1.printStackTrace();
                    }
                }
            }
            
            i.setImageDrawable(image);
            
            // Keeps the thumbnail's aspect ratio, so its width follows from the full gallery
            // height set below.
            i.setAdjustViewBounds(true);
            
            i.setLayoutParams(new Gallery.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
            
            return i;
        }
    }
    
    public void onItemSelected(AdapterView parent, View v, int position, long id)
    {
        // The full-size image has the same file name as the thumbnail, but directly under
        // categories/.
        String imageUrl = "categories/" + topics.elementAt(position).getImage();
        InputStream in = null;
        Drawable image = null;
        try
        {
            in = getAssets().open(imageUrl);
            image = Drawable.createFromStream(in, imageUrl);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // The switcher loads the drawable into its hidden view and fades to it. A null image from
        // a failed load shows a blank view.
        mSwitcher.setImageDrawable(image);
        
        TextView selectedCategory = (TextView) findViewById(R.id.CategoryText);
        // The category text is cleared on every selection.
        selectedCategory.setText("");
        // Stored after the image is shown; a later take-quiz click uses this index.
        currentPosition = position;
    }
    
    /**
     * Nothing is done, so currentPosition keeps the last selected index.
     */
    public void onNothingSelected(AdapterView parent)
    {
    }
    
    /**
     * Shows the progress bar, hides the button and starts the quiz
     */
    private class TakeQuizListener implements View.OnClickListener
    {
        
        private CategoryActivity activity;
        private Vector<Category> topics;
        private int currentPosition = 0;
        
        public TakeQuizListener(CategoryActivity activity)
        {
            super();
            this.activity = activity;
            this.topics = activity.topics;
            this.currentPosition = activity.currentPosition;
        }
        
        public void onClick(View v)
        {
            // Looked up on every click and stored in the outer activity's progressBar field.
            progressBar = (ProgressBar) findViewById(R.id.CategoryProgressBar);
            // start Waiting View
            setProgressBarVisibility(true);
            progressBar.setVisibility(View.VISIBLE);
            
            // The button stays hidden until stopWaiting makes it visible again.
            findViewById(R.id.TakeQuizBtn).setVisibility(View.INVISIBLE);
            
            // QuestionActivity starts right away. The progress bar on this screen stays visible
            // until stopWaiting hides it.
            fillQuestionsLayout();
        }
        
    }
    
    /**
     * The ImageSwitcher calls this for each of its two views: black background, image scaled to
     * fit and centred, filling the frame.
     */
    public View makeView()
    {
        ImageView i = new ImageView(this);
        i.setBackgroundColor(0xFF000000);
        i.setScaleType(ScaleType.FIT_CENTER);
        i.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        return i;
    }
    
}
