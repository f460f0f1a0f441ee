/*
 * Shows a slider question inside an ad preview, takes the user's answer, and then shows how other
 * people answered in a larger panel on a second surface. render builds the preview, plays a short
 * slider animation and then tells the preview that rendering is done. onTouch waits 500 ms after
 * the finger is lifted and then submits through a NetworkWorker. resultReceived moves the answer
 * onto the handler's thread and then opens the panel at once or shows a tab that opens it. Before
 * each NetworkWorker is started, networkAction is set to the action it will handle; holder being
 * non-null marks the panel as open.
 */
package org.brivinia.android.ad.test.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;

import org.brivinia.android.ad.test.net.NetworkWorker;
import org.brivinia.android.ad.test.view.InAppBrowser;
import org.brivinia.android.ad.test.view.InAppBrowserListener;
import org.brivinia.android.ad.test.view.SliderAnimation;
import org.brivinia.android.ad.test.view.BriviniaSurface;
import org.brivinia.android.ad.test.view.BriviniaView;

/**
 * Acts as the touch listener of its own seek bar and as the in-app browser's listener, so both
 * callbacks come back into this object's shared fields.
 */
public class SliderQuestion extends Question implements OnTouchListener, InAppBrowserListener {

    /**
     * The preview seek bar, assigned at the end of render; onTouch checks whether it is enabled
     * and its id, and getSliderResult reads its progress, from 0 to 100.
     */
    private SeekBar slider;
    private String optionLeft, optionRight;
    /**
     * Spinner added when a submit goes out; renderResultReceivedNew only proceeds while this is
     * non-null, and then removes it from the preview and clears it.
     */
    private ProgressBar waiting;

    /**
     * Set to true by every touch event and reset to false on each lift; a queued submit only goes
     * out if it is still false 500 ms later.
     */
    private boolean touchedInMeantime = false;
    /** The submit queued by the last lift, taken back when another lift queues a new one. */
    private Runnable pendingSubmit;
    /**
     * Created by the first render on the thread that calls it; resultReceived posts through it, so
     * a result that arrives before any render is dropped.
     */
    private Handler handler;
    /**
     * Root of the expanded result panel; non-null from renderResult until forceCloseExpanded's
     * animation ends, and renderResultReceivedNew does nothing while it is set.
     */
    private RelativeLayout holder;
    /**
     * Second surface that holds the expanded panel, the tab and the browser; render clears it, and
     * several paths remove all of its views.
     */
    private BriviniaSurface expandedView;
    private BriviniaView preview;
    /**
     * Created by each renderResult and added to the expanded surface hidden; a link tap shows it
     * and loads the link in it.
     */
    private InAppBrowser browser;

    // Fixed view ids used for relative layout rules
    public static final int ID_LEFT_SIDE_LOGO = 3949434;
    public static final int ID_LEFT_OPTION = 3949439;
    public static final int ID_RIGHT_SIDE_BUTTON = 3949437;
    public static final int ID_RIGHT_OPTION = 3949440;
    public static final int ID_QUESTION_TEXT = 3949435;
    public static final int ID_QUESTION_SLIDER = 3949436;
    public static final int ID_ABOUT_US_CONTENT = 3949438;

    /**
     * Ids for the expanded panel. ID_RIGHT_SIDE_BUTTON and ID_QUESTION_TEXT are used again there,
     * which works because RelativeLayout rules only resolve among siblings of the same parent.
     */
    public static final int ID_LEFT_SIDE_LOGO_EXPANDED = 3949449;
    public static final int ID_EXPAND_BUTTON = 3949441;
    public static final int ID_LABEL_WHAT_I_THINK = 3949443;
    public static final int ID_QUESTION_SLIDER_OTHER_PEOPLE = 3949442;
    public static final int ID_LABEL_WHAT_OTHERS_THINK = 3949444;
    public static final int ID_LABEL_WHAT_OTHERS_THINK_LEFT = 3949445;
    public static final int ID_LABEL_WHAT_OTHERS_THINK_RIGHT = 3949446;
    public static final int ID_LABEL_WHAT_I_THINK_LEFT = 3949447;
    public static final int ID_LABEL_WHAT_I_THINK_RIGHT = 3949448;
    public static final int ID_QUESTION_WEBVIEW = 3949451;
    public static final int ID_QUESTION_SLIDER_EXPANDED = 3949450;
    public static final int ID_LINK_HOLDER = 3949452;

    /**
     * Keeps the two end labels for the slider; the id and question text go to the superclass.
     */
    public SliderQuestion(long id, String question, String optionLeft, String optionRight) {
        super(id, question);
        this.optionLeft = optionLeft;
        this.optionRight = optionRight;
    }

    @Override
    public int getType() {
        return TYPE_SLIDER;
    }

    /**
     * Builds the preview as a RelativeLayout: logo, right-hand anchor, two end labels, question
     * text and a slider that fills the space between logo and anchor. It then chains three 500 ms
     * slider steps (1500 ms in all) and calls finishedRenderingQuestion when the last one ends. It
     * always returns true.
     */
    @Override
    public boolean render(final BriviniaView view, final BriviniaSurface expandedSurface) {

        this.expandedView = expandedSurface;
        this.preview = view;
        // Anything left on the expanded surface from an earlier question is cleared before the
        // preview is built again.
        expandedView.removeAllViews();

        // Kept from an earlier render; new Handler() binds to the current thread's looper, so the
        // first render has to run on a looper thread such as the UI thread.
        if (handler == null) {
            handler = new Handler();
        }

        // Left side logo
        ImageView imageView = new ImageView(view.getContext());
        imageView.setId(ID_LEFT_SIDE_LOGO);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.setMargins(0, 0, 3, 0);
        imageView.setLayoutParams(params);
        imageView.setImageDrawable(loadImageFromAssets("left_side_logo.png", view.getContext()));
        view.addView(imageView);

        // Captured because inside the anonymous listeners below, this refers to the listener and
        // not to the question.
        final Question question = this;

        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The logo works as a toggle: if the about panel is present it is collapsed and
                // removed, otherwise NETWORK_ACTION_POST_ABOUT is started and the panel is opened.
                View about = preview.findViewById(ID_ABOUT_US_CONTENT);
                if (about != null) {

                    // Shrinks the panel's width from 1 to 0 around its left edge (pivot x 0, y
                    // 0.5). fillAfter keeps it collapsed until RemoveAfterAnimationListener
                    // detaches it 300 ms later.
                    Animation aboutAnim = new ScaleAnimation(1f, 0f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0f,
                            android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
                    aboutAnim.setDuration(500);
                    aboutAnim.setFillAfter(true);
                    aboutAnim.setAnimationListener(new RemoveAfterAnimationListener(about));
                    about.startAnimation(aboutAnim);
                } else {
                    // Set before the worker is created, so the worker started next goes with the
                    // about action.
                    networkAction = NETWORK_ACTION_POST_ABOUT;
                    NetworkWorker worker = new NetworkWorker(question);
                    worker.start();

                    final LinearLayout contentHolder = new LinearLayout(v.getContext());
                    // Same dark vertical gradient as the expanded holder, so the about panel
                    // matches it.
                    contentHolder.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                            new int[] { Color.BLACK, 0xFF4D4D4D }));
                    contentHolder.setId(ID_ABOUT_US_CONTENT);
                    LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT);
                    // Fills everything right of the logo and covers the labels and slider until it
                    // is tapped or the logo is tapped again.
                    contentParams.addRule(RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO);
                    contentHolder.setLayoutParams(contentParams);
                    contentHolder.setPadding(5, 3, 5, 3);

                    TextView aboutText = new TextView(v.getContext());
                    aboutText.setText("___ is in closed beta testing. Thanks for participating!");
                    aboutText.setTextColor(Color.WHITE);
                    aboutText.setTextSize(12);
                    aboutText.setTypeface(aboutText.getTypeface(), Typeface.BOLD);
                    contentHolder.addView(aboutText);
                    contentHolder.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the panel itself closes it with the same left-edge collapse
                            // as a second tap on the logo.
                            ScaleAnimation closeAnim = new ScaleAnimation(1f, 0f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0f,
                                    android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
                            closeAnim.setDuration(500);
                            closeAnim.setFillAfter(true);
                            closeAnim.setAnimationListener(new RemoveAfterAnimationListener(v));
                            v.startAnimation(closeAnim);
                        }
                    });
                    // Grows width from 0 to 1 out of the left edge over 500 ms, the reverse of the
                    // close animation.
                    ScaleAnimation openAnim = new ScaleAnimation(0f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0f,
                            android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
                    openAnim.setDuration(500);
                    contentHolder.setVisibility(View.INVISIBLE);
                    preview.addView(contentHolder);
                    contentHolder.startAnimation(openAnim);
                    contentHolder.setVisibility(View.VISIBLE);
                }
            }
        });

        // What I Think Expand Button
        imageView = new ImageView(view.getContext());
        // Gets no image in the preview; it only serves as the right-hand anchor for the LEFT_OF
        // rules of the right label, question text and slider.
        imageView.setId(ID_RIGHT_SIDE_BUTTON);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(3, 0, 0, 0);
        imageView.setLayoutParams(params);
        view.addView(imageView);

        // Right side text
        TextView textView = new TextView(view.getContext());
        textView.setId(ID_RIGHT_OPTION);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.LEFT_OF, ID_RIGHT_SIDE_BUTTON);
        params.setMargins(0, 3, 0, 0);
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.RIGHT);
        textView.setText(optionRight);
        textView.setTextSize(10);
        textView.setTextColor(Color.WHITE);
        view.addView(textView);

        // Left side text
        textView = new TextView(view.getContext());
        textView.setId(ID_LEFT_OPTION);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO);
        params.setMargins(0, 3, 0, 0);
        textView.setLayoutParams(params);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.LEFT);
        textView.setText(optionLeft);
        textView.setTextSize(10);
        view.addView(textView);

        // Description text
        textView = new TextView(view.getContext());
        textView.setId(ID_QUESTION_TEXT);
        textView.setText(this.question);
        textView.setTextSize(10);
        textView.setTextColor(0xFF8CC63F);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO);
        params.addRule(RelativeLayout.LEFT_OF, ID_RIGHT_SIDE_BUTTON);
        params.setMargins(0, 3, 0, 0);
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        view.addView(textView);

        // Actual slider
        SeekBar seekBar = new SeekBar(view.getContext());
        seekBar.setId(ID_QUESTION_SLIDER);
        // MATCH_PARENT between the two anchors makes the slider span the whole middle of the
        // preview, under the labels and text.
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO);
        params.addRule(RelativeLayout.LEFT_OF, ID_RIGHT_SIDE_BUTTON);
        seekBar.setLayoutParams(params);
        seekBar.setPadding(10, 0, 10, 0);

        seekBar.setThumb(loadImageFromAssets("slider_ball.png", view.getContext()));
        seekBar.setProgressDrawable(loadImageFromAssets("slider_track.png", view.getContext()));

        view.addView(seekBar);
        // Range 0 to 100 with 50 as the centre; getSliderResult reports values on this same scale.
        seekBar.setMax(100);
        seekBar.setProgress(50);
        // onTouch returns false, so the SeekBar still handles the drag itself; this listener only
        // watches for the lift.
        seekBar.setOnTouchListener(this);

        // Animate this slider around a little

        final Animation first = new SliderAnimation(seekBar, 0, 75);
        first.setDuration(500);
        first.setInterpolator(new AccelerateDecelerateInterpolator());

        final Animation second = new SliderAnimation(seekBar, 75, 25);
        second.setDuration(500);
        second.setInterpolator(new AccelerateDecelerateInterpolator());

        // Each step's listener clears the finished animation and starts the next, so the steps run
        // in sequence and not together.
        first.setAnimationListener(new StartOtherAnimationListener(second, seekBar));

        final Animation third = new SliderAnimation(seekBar, 25, 50);
        third.setDuration(500);
        third.setInterpolator(new AccelerateDecelerateInterpolator());

        second.setAnimationListener(new StartOtherAnimationListener(third, seekBar));

        // Rendering counts as finished only when the last step ends, about 1500 ms after render
        // returns.
        third.setAnimationListener(new BaseAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                preview.finishedRenderingQuestion(question);
            }
        });

        seekBar.startAnimation(first);

        // Kept so that onTouch and getSliderResult can reach this seek bar after render returns.
        slider = seekBar;

        return true;
    }

    /**
     * Submits the answer once the finger is lifted and no new touch follows for 500 ms. Example:
     * lift at 0 queues a check at 500; a touch at 200 sets the flag; lift at 300 clears it, drops
     * the first check and queues one at 800, which submits if nothing else happened by then.
     */
    @Override
    public boolean onTouch(final View v, MotionEvent event) {

        touchedInMeantime = true;

        // Only a lift on an enabled slider queues a submit; once a submit goes out, the slider is
        // disabled and further lifts are ignored.
        if (event.getAction() == MotionEvent.ACTION_UP && preview != null && slider.isEnabled()) {
            final Context ctx = v.getContext();
            final Question that = this;

            if (slider.getId() == ID_QUESTION_SLIDER) {
                Runnable r = new Runnable() {
                    public void run() {
                        if (touchedInMeantime == false) {
                            // Disabling first stops a second lift from queuing another submit
                            // while this one is in flight.
                            slider.setEnabled(false);
                            waiting = new ProgressBar(ctx);
                            // Fixed 35×35 spinner with 5 px padding on each side, centred in the
                            // preview.
                            LayoutParams params = new LayoutParams(35, 35);
                            params.addRule(RelativeLayout.CENTER_IN_PARENT);
                            waiting.setLayoutParams(params);
                            waiting.setPadding(5, 5, 5, 5);
                            preview.addView(waiting);

                            // Set just before the worker is created, as with the other actions.
                            networkAction = -1;
                            NetworkWorker worker = new NetworkWorker(that);
                            worker.start();
                        }
                    }
                };

                // Cleared after the check is built and before it is posted; any touch event
                // between now and the deadline sets it again and cancels the submit.
                touchedInMeantime = false;

                // The submit runs 500 ms after the lift, and only if no further touch arrived in
                // that window. Each new lift takes back the check it queued before and posts
                // another, so only the last lift in a quick series ends up submitting.
                v.removeCallbacks(pendingSubmit);
                pendingSubmit = r;
                v.postDelayed(r, 500);
            } else {
                Runnable r = new Runnable() {
                    public void run() {
                        if (touchedInMeantime == false) {
                            slider.setEnabled(false);
                            waiting = new ProgressBar(ctx);
                            LayoutParams params = new LayoutParams(35, 35);
                            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            params.addRule(RelativeLayout.ALIGN_TOP, ID_LABEL_WHAT_I_THINK);
                            waiting.setLayoutParams(params);
                            waiting.setPadding(5, 5, 5, 5);
                            holder.addView(waiting);

                            networkAction = -1;
                            NetworkWorker worker = new NetworkWorker(that);
                            worker.start();
                        }
                    }
                };

                touchedInMeantime = false;

                v.removeCallbacks(pendingSubmit);
                pendingSubmit = r;
                v.postDelayed(r, 500);
            }
        }

        // Returning false leaves the event unconsumed, so the SeekBar still moves its thumb.
        return false;
    }

    /**
     * Links two animations on one view: when the first ends, it clears the target's animation and
     * starts the stored one on the same target.
     */
    class StartOtherAnimationListener implements AnimationListener {
        private Animation other;

        public StartOtherAnimationListener(Animation animation, View view) {
            other = animation;
            target = view;
        }

        private View target;

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Clearing first removes the finished animation from the view before the next one is
            // attached.
            target.clearAnimation();
            target.startAnimation(other);
        }
    }

    /**
     * Detaches a view 300 ms after its closing animation ends, so the view stays collapsed
     * (fillAfter) until then.
     */
    class RemoveAfterAnimationListener implements AnimationListener {
        private View v;

        public RemoveAfterAnimationListener(View v) {
            this.v = v;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            try {
                // Remove the view a little after the animation has finished
                v.postDelayed(new Runnable() {
                    public void run() {
                        // If the view was already detached, getParent returns null and the
                        // exception ends in the empty catch, so a second removal attempt does
                        // nothing.
                        try {
                            ((ViewGroup) v.getParent()).removeView(v);
                        } catch (Exception e) {
                        }
                    }
                }, 300);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the expanded panel on expandedView: a hidden browser, then a 135 px holder with a
     * link bar, logo, close arrow, question and a disabled slider at the average answer. It places
     * the holder against the preview, grows it in and asks for more data. Does nothing if render
     * never set expandedView.
     */
    private void renderResult(final Result result) {
        if (expandedView != null) {

            expandedView.removeAllViews();
            holder = new RelativeLayout(expandedView.getContext());

            browser = new InAppBrowser(expandedView.getContext());
            // Fixed 474×318 browser centred on the surface; it stays invisible until a link is
            // tapped.
            android.widget.FrameLayout.LayoutParams browserParams = new android.widget.FrameLayout.LayoutParams(474,
                    318);
            browserParams.gravity = Gravity.CENTER;
            browser.setLayoutParams(browserParams);
            browser.setVisibility(View.INVISIBLE);
            browser.setListener(this);
            expandedView.addView(browser);

            // The holder is as wide as the preview; getWidth is 0 until the preview has been laid
            // out.
            FrameLayout.LayoutParams holderSize = new FrameLayout.LayoutParams(preview.getWidth(), 135);
            holder.setLayoutParams(holderSize);
            holder.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
                    Color.BLACK, 0xFF4D4D4D }));

            LinearLayout linkHolder = new LinearLayout(holder.getContext());
            linkHolder.setId(ID_LINK_HOLDER);
            // 40 px bar at the bottom of the holder: a label row above a row of links.
            RelativeLayout.LayoutParams linkParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 40);
            linkParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            linkParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            linkHolder.setLayoutParams(linkParams);
            linkHolder.setBackgroundColor(0xFFE6E6E6);
            linkHolder.setPadding(0, 0, 1, 1);
            linkHolder.setOrientation(LinearLayout.VERTICAL);

            TextView learnMoreText = new TextView(holder.getContext());
            learnMoreText.setBackgroundColor(Color.WHITE);
            learnMoreText.setGravity(Gravity.CENTER);

            // The two _SPONSORED modes show "sponsored links" over the link bar; any other value
            // shows "learn more".
            if (MODE == MODE_QUESTION_DIRECT_EXPAND_LINKS_SPONSORED || MODE == MODE_QUESTION_OTHERPEOPLE_EXPAND_LINKS_SPONSORED) {
                learnMoreText.setText("sponsored links");
            } else {
                learnMoreText.setText("learn more");
            }

            learnMoreText.setTextSize(10);
            learnMoreText.setTextColor(Color.BLACK);
            learnMoreText.setPadding(22, 0, 0, 0);
            linkHolder.addView(learnMoreText);

            LinearLayout theRealLinkHolder = new LinearLayout(holder.getContext());
            LinearLayout.LayoutParams theRealLinkHolderParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            theRealLinkHolder.setLayoutParams(theRealLinkHolderParams);
            theRealLinkHolder.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[] { 0xFFE6E6E6, Color.WHITE }));
            theRealLinkHolder.setGravity(Gravity.CENTER);
            theRealLinkHolder.setPadding(22, 0, 0, 0);

            // With no links the bar stays empty but is still added. Each link except the last gets
            // a " | " separator, so A, B, C read as "A | B | C".
            if (result.getLinks() != null) {
                for (int i = 0; i < result.getLinks().size(); i++) {
                    final Question that = this;
                    final Link link = result.getLinks().elementAt(i);
                    final TextView someLink = new TextView(linkHolder.getContext());
                    someLink.setTextColor(0xFF7BAA21);
                    if (i != result.getLinks().size() - 1) {
                        someLink.setText(link.getName() + " | ");
                    } else {
                        someLink.setText(link.getName());
                    }
                    someLink.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing the surface also removes the holder, so the browser is
                            // added back on its own and the preview is shown again beneath it.
                            expandedView.removeAllViews();
                            expandedView.addView(browser);
                            preview.setVisibility(View.VISIBLE);

                            // Grows the browser on both axes from 0 to 1 around its centre over
                            // 500 ms.
                            ScaleAnimation anim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .5f,
                                    android.view.animation.Animation.RELATIVE_TO_SELF, .5f);
                            anim.setDuration(500);
                            browser.startAnimation(anim);
                            browser.setVisibility(View.VISIBLE);
                            browser.loadUrl(link.getLink());

                            // The tapped link is stored on the result last set by resultReceived,
                            // then NETWORK_ACTION_POST_LINK reports it.
                            SliderQuestion.this.result.setSelectedLink(link);
                            that.setNetworkAction(NETWORK_ACTION_POST_LINK);
                            NetworkWorker worker = new NetworkWorker(that);
                            worker.start();
                        }
                    });

                    theRealLinkHolder.addView(someLink);
                }
            }

            linkHolder.addView(theRealLinkHolder);
            holder.addView(linkHolder);

            // Left side logo
            ImageView imageView = new ImageView(holder.getContext());
            imageView.setId(ID_LEFT_SIDE_LOGO_EXPANDED);
            RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.setMargins(0, 0, 3, 0);
            imageView.setLayoutParams(params);

            imageView.setImageDrawable(loadImageFromAssets("left_side_logo_expanded.png", holder.getContext()));
            holder.addView(imageView);

            // What I Think Expand Button
            imageView = new ImageView(holder.getContext());
            imageView.setId(ID_RIGHT_SIDE_BUTTON);
            params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.setMargins(3, 5, 0, 12);
            imageView.setLayoutParams(params);
            imageView.setImageDrawable(loadImageFromAssets("expanded_arrow_down.png", holder.getContext()));
            holder.addView(imageView);
            // The down arrow gives up the panel and asks the preview for a fresh ad, without
            // closing the panel here.
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    preview.requestFreshAd();
                }
            });

            // Description text
            TextView textView = new TextView(holder.getContext());
            textView.setId(ID_QUESTION_TEXT);
            textView.setText(question);
            textView.setTextSize(12);
            textView.setTextColor(0xFFFFFFFF);
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO_EXPANDED);
            params.addRule(RelativeLayout.LEFT_OF, ID_RIGHT_SIDE_BUTTON);
            // Aligned with the top of the arrow so the question text lines up with it on the first
            // row.
            params.addRule(RelativeLayout.ALIGN_TOP, ID_RIGHT_SIDE_BUTTON);
            textView.setLayoutParams(params);
            textView.setGravity(Gravity.LEFT);
            holder.addView(textView);

            // "What other people think" label
            textView = new TextView(holder.getContext());
            textView.setId(ID_LABEL_WHAT_OTHERS_THINK);
            textView.setText("What Other People Think.");
            textView.setTextSize(10);
            textView.setTextColor(0xFFAAAAAA);
            params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO_EXPANDED);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The label and both end labels sit below the arrow, on the row that the average
            // slider also uses.
            params.addRule(RelativeLayout.BELOW, ID_RIGHT_SIDE_BUTTON);
            textView.setLayoutParams(params);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            holder.addView(textView);

            // What others think option labels
            textView = new TextView(holder.getContext());
            textView.setId(ID_LABEL_WHAT_OTHERS_THINK_RIGHT);
            textView.setText(optionRight);
            textView.setTextSize(10);
            textView.setTextColor(0xFFFFFFFF);
            params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.BELOW, ID_RIGHT_SIDE_BUTTON);
            params.setMargins(0, 0, 5, 0);
            textView.setLayoutParams(params);
            textView.setGravity(Gravity.RIGHT);
            holder.addView(textView);

            textView = new TextView(holder.getContext());
            textView.setId(ID_LABEL_WHAT_OTHERS_THINK_LEFT);
            textView.setText(optionLeft);
            textView.setTextSize(10);
            textView.setTextColor(0xFFFFFFFF);
            params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO_EXPANDED);
            params.addRule(RelativeLayout.BELOW, ID_RIGHT_SIDE_BUTTON);
            params.setMargins(5, 0, 0, 0);
            textView.setLayoutParams(params);
            textView.setGravity(Gravity.LEFT);
            holder.addView(textView);

            // What other think slider
            SeekBar seekBar = new SeekBar(holder.getContext());
            seekBar.setId(ID_QUESTION_SLIDER_OTHER_PEOPLE);
            params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.RIGHT_OF, ID_LEFT_SIDE_LOGO_EXPANDED);
            params.addRule(RelativeLayout.BELOW, ID_RIGHT_SIDE_BUTTON);
            seekBar.setLayoutParams(params);
            seekBar.setPadding(10, 0, 10, 0);
            seekBar.setThumb(loadImageFromAssets("slider_ball_other_expanded.png", holder.getContext()));
            seekBar.setProgressDrawable(loadImageFromAssets("slider_track.png", holder.getContext()));
            seekBar.setMax(100);
            // Fractional averages are truncated by the int cast, for example 62.8 becomes 62.
            // Disabled, so this slider only displays and takes no input.
            seekBar.setProgress((int) result.getSliderAverage());
            seekBar.setEnabled(false);

            holder.addView(seekBar);

            // TOP MARGIN

            int[] webViewLocation = new int[2];
            int[] expandedLocation = new int[2];

            // Both screen positions need laid-out views; their y difference gives the preview's
            // top inside the expanded surface.
            preview.getLocationOnScreen(webViewLocation);
            expandedView.getLocationOnScreen(expandedLocation);

            // Places the holder 95 px above the preview's top. Example: preview at y 700, surface
            // at y 0 gives margin 605, so the 135 px holder spans 605 to 740.
            int margin = webViewLocation[1] - expandedLocation[1] - 95;

            FrameLayout.LayoutParams holderParams = (android.widget.FrameLayout.LayoutParams) holder.getLayoutParams();
            holderParams.topMargin = margin;
            holderParams.gravity = Gravity.TOP;
            holder.setLayoutParams(holderParams);

            expandedView.addView(holder);

            AnimationSet set = new AnimationSet(true);
            // Grows height from 0.29 to 1 around the bottom edge. 0.29 of 135 px is about 39 px,
            // so the panel appears to rise out of a strip at its bottom.
            ScaleAnimation zoomAnim = new ScaleAnimation(1f, 1f, 0.29f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                    android.view.animation.Animation.RELATIVE_TO_SELF, 1.0f);
            zoomAnim.setDuration(500);
            set.addAnimation(zoomAnim);

            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(500);
            set.addAnimation(fadeIn);

            // Once the fade ends, the preview is hidden behind the full panel; forceCloseExpanded
            // and link taps show it again.
            fadeIn.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    preview.setVisibility(View.INVISIBLE);
                }
            });
            holder.startAnimation(set);

            expandedView.setVisibility(View.VISIBLE);

            // request result

            networkAction = NETWORK_ACTION_POST_MORE;
            NetworkWorker worker = new NetworkWorker(this);
            worker.start();

        }
    }

    /**
     * Shows a tab above the preview that opens the panel when tapped. It runs only when no panel
     * is open, a submit spinner is showing and the preview is visible.
     */
    private void renderResultReceivedNew(final Result result) {
        if (holder == null && waiting != null && preview != null && preview.getVisibility() == View.VISIBLE) {
            preview.removeView(waiting);
            waiting = null;

            ImageView expand = new ImageView(expandedView.getContext());
            expand.setImageDrawable(loadImageFromAssets("what_other_people_think_tab.png", expand.getContext()));

            int[] webViewLocation = new int[2];
            int[] expandedLocation = new int[2];

            preview.getLocationOnScreen(webViewLocation);
            expandedView.getLocationOnScreen(expandedLocation);

            expand.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    renderResult(result);
                }
            });

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // The tab's top sits 21 px above the preview's top, measured in the surface's
            // coordinates as in renderResult.
            params.topMargin = (webViewLocation[1] - expandedLocation[1]) - 21;
            // Centres a 188 px span on the preview. Example: width 320 gives a left margin of (320
            // − 188) / 2 = 66.
            params.leftMargin = (preview.getWidth() - 188) / 2;
            params.gravity = Gravity.LEFT | Gravity.TOP;

            expand.setLayoutParams(params);
            expandedView.addView(expand);

            AnimationSet set = new AnimationSet(true);
            // Same rise from 0.29 height at the bottom edge as the panel, combined with a fade-in.
            ScaleAnimation zoomAnim = new ScaleAnimation(1f, 1f, 0.29f, 1f,
                    android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
                    android.view.animation.Animation.RELATIVE_TO_SELF, 1f);
            zoomAnim.setDuration(500);
            set.addAnimation(zoomAnim);

            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(500);
            set.addAnimation(fadeIn);
            expand.startAnimation(set);
            expandedView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Called with a result and posts the work to the handler from render, so the UI changes happen
     * on that handler's thread. Without a render, the handler is null and the result is dropped.
     */
    @Override
    public void resultReceived(final Result result) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Stored first so that a later link tap can record its selected link on
                        // this same result.
                        SliderQuestion.this.result = result;

                        // The two DIRECT_EXPAND modes open the full panel at once; any other mode
                        // shows the tab first.
                        if (MODE == MODE_QUESTION_DIRECT_EXPAND_LINKS_INFO || MODE == MODE_QUESTION_DIRECT_EXPAND_LINKS_SPONSORED) {
                            SliderQuestion.this.renderResult(result);
                        } else {
                            SliderQuestion.this.renderResultReceivedNew(result);
                        }

                    } catch (Exception e) {
                    }
                }
            });
        }

    }

    /**
     * Closes the panel only while holder exists and the surface is visible. It shows the preview
     * again, fades and shrinks the holder to 0.29 height at its bottom edge, and then hides and
     * empties the surface.
     */
    @Override
    public void forceCloseExpanded() {
        if (holder != null && expandedView != null && expandedView.getVisibility() == View.VISIBLE) {

            preview.setVisibility(View.VISIBLE);

            AnimationSet set = new AnimationSet(true);

            Animation fadeOut = new AlphaAnimation(1f, 0f);
            fadeOut.setDuration(500);
            set.addAnimation(fadeOut);

            ScaleAnimation zoomAnim = new ScaleAnimation(1f, 1f, 1f, 0.29f, Animation.RELATIVE_TO_SELF, 0.5f,
                    android.view.animation.Animation.RELATIVE_TO_SELF, 1.0f);
            zoomAnim.setDuration(500);
            zoomAnim.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    expandedView.setVisibility(View.GONE);
                    expandedView.removeAllViews();
                    // Clearing holder lets renderResultReceivedNew show a tab again and makes
                    // later calls here do nothing.
                    holder = null;
                }
            });
            set.addAnimation(zoomAnim);

            holder.startAnimation(set);
        }
    }

    /**
     * A slider has no discrete option, so -1 is returned here.
     */
    @Override
    public long getSelectedOption() {
        return -1;
    }

    @Override
    public int getSliderResult() {
        // Value from 0 to 100, as set by setMax in render.
        return slider.getProgress();
    }

    /**
     * Closing the browser asks the preview for a fresh ad; nothing happens if render never ran.
     */
    @Override
    public void inAppBrowserClosed() {
        if (preview != null) {
            preview.requestFreshAd();
        }
    }
}
