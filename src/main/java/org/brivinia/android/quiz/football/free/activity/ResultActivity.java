/*
 * Shows the end-of-quiz screen and lets the player post the score to Twitter. It reads the scores
 * and start time from the launching intent, records them through Storage, and shows the counts and
 * the minutes taken. The tweet path runs from the preview dialog, through the login dialog when
 * credentials are missing, to postToTwitter, which sends the status on a background thread and
 * reports back on the main thread through the shared Handler. The username is kept in shared
 * preferences but the password only in a static field, and both must be set before the preview
 * counts the user as logged in. postThread is shared state: the first of the result callbacks or
 * the 30-second timeout to run clears it, and the others then do nothing.
 */
package org.brivinia.android.quiz.football.free.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.brivinia.android.quiz.football.free.R;
import org.brivinia.android.quiz.football.free.model.Constants;
import org.brivinia.android.quiz.football.free.model.Storage;

public class ResultActivity extends Activity {
	/**
	 * The [0] and [1] placeholders are replaced in the Twitter button handler with the correct
	 * count and the total number of questions.
	 */
	private static final String TWITTER_MESSAGE="I just scored [0]/[1] questions at The End Zone Quiz on my Android. http://bit.ly/bklKn7";
	/**
	 * The credentials are offered only to twitter.com on port 443, for any realm.
	 */
	private static final AuthScope TWITTER_AUTH_SCOPE=new AuthScope("twitter.com",443,AuthScope.ANY_REALM);
	private Button chooseAnotherQuizBtn;
	private TextView correctNum;
	private TextView incorrectNum;
	private TextView scoreView;
	private int topicID;
	private int correct;
	private int incorrect;
	private long starttime;
	private long endtime;
	private int duration;
	private ProgressBar waiting;
	/**
	 * The Handler is created with the activity, on the main thread, so every runnable posted to it
	 * runs on the UI thread.
	 */
	private Handler handler=new Handler();
	/**
	 * Non-null only while a post is pending; it is the flag that decides which callback may still
	 * update the UI.
	 */
	private Thread postThread;
	// The Twitter password is kept in memory only, never in the preferences file.
	private static String twitterPassword;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.result);

		// Each missing extra falls back to 1.
		topicID=getIntent().getIntExtra("topicID",1);
		correct=getIntent().getIntExtra("correctScore",1);
		incorrect=getIntent().getIntExtra("incorrectScore",1);
		starttime=getIntent().getLongExtra("startTime",1);
		endtime=System.currentTimeMillis();
		// Each time is cut to whole seconds, then the difference is divided by 60 as an int: a
		// start at 0 ms and an end at 150000 ms gives 150 / 60 = 2 minutes.
		duration=Math.round(((endtime/1000)-(starttime/1000))/60);
		scoreView=(TextView)findViewById(R.id.QuestionScore);
		scoreView.setText("You completed this quiz in " + duration + " minutes.");
		waiting=(ProgressBar)findViewById(R.id.result_waiting);
		waiting.setVisibility(View.GONE);
		correctNum=(TextView) findViewById(R.id.CorrectNum);
		correctNum.setText(""+correct);
		incorrectNum=(TextView) findViewById(R.id.IncorrectNum);
		incorrectNum.setText(""+incorrect);
		chooseAnotherQuizBtn=(Button)findViewById(R.id.ChooseAnotherQuizBtn);
		chooseAnotherQuizBtn.setOnClickListener(new AnotherQuizListener(this));
		// addScore reports whether this result is the best so far; when it is not, the
		// congratulations view is hidden.
		final boolean bestScoreSoFar=Storage.getInstance(this).addScore(topicID,correct,incorrect,duration);
		if (!bestScoreSoFar) findViewById(R.id.Congratulations).setVisibility(View.INVISIBLE);
		Button twitterButton=(Button)findViewById(R.id.result_twitter_button);
		twitterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// With 7 correct and 3 incorrect, the message reads "7/10".
				String content=TWITTER_MESSAGE.replace("[0]",""+correct).replace("[1]",""+(correct+incorrect));
				showPreviewDialog(content);
			}
		});
	}
    
    private void showPreviewDialog(String content) {
    	LayoutInflater factory = LayoutInflater.from(this);
    	final View textEntryView = factory.inflate(R.layout.post_preview_dialog,null);
    	final EditText text=(EditText)textEntryView.findViewById(R.id.post_preview_text);
    	text.setText(content);
    	final Button loginLogout=(Button) textEntryView.findViewById(R.id.post_preview_login_logout);
    	final TextView username=(TextView)textEntryView.findViewById(R.id.post_preview_username);
    	final TextView charsLeft=(TextView)textEntryView.findViewById(R.id.post_preview_chars_left);
    	// Posts are capped at 140 characters, and the counter starts at what the prefilled message
    	// leaves.
    	charsLeft.setText(""+(140-content.length()));
    	text.getText().setFilters(new InputFilter[] {
    			new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start,int end, Spanned dest, int dstart,int dend) {
					// diff is the length inserted minus the length replaced: typing one character
					// gives 1 and deleting two gives -2. An edit that would pass 140 is rejected
					// by returning "", and returning null keeps the edit as typed.
					int diff=end-start-(dend-dstart);
					if ((text.getText().length()+diff)>140) {
						return "";
					}
					charsLeft.setText(""+(140-text.getText().length()-diff));
					return null;
				}	
			}});
    	// Login state is read once, when the dialog is built, so logging in or out rebuilds the
    	// dialog through showPreviewDialog to refresh it.
    	final boolean isLoggedIn=(getTwitterUserName(this)!=null && getTwitterPassword(this)!=null);
    	final ResultActivity activity=this;
    	final AlertDialog dialog=new AlertDialog.Builder(this)
    	.setTitle(null)
        .setView(textEntryView)
        .setPositiveButton(R.string.preview_dialog_post, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	if (isLoggedIn) {
		            // Credentials are read again at click time instead of being captured earlier.
		            postToTwitter(getTwitterUserName(activity),getTwitterPassword(activity),text.getText().toString());
            	} else {
                	showTwitterLogin(text.getText().toString());
            	}
            }
        })
        .setNegativeButton(R.string.dialog_cancel, null)
        .create();
    	loginLogout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logout clears both credentials and reopens the preview with the current text, so
				// it shows the login state; login passes the text on to the login dialog.
				if (isLoggedIn) {
					setTwitterPassword(activity, null);
					setTwitterUsername(activity, null);
					dialog.dismiss();
               		showPreviewDialog(text.getText().toString());
				} else {
					dialog.dismiss();
                	showTwitterLogin(text.getText().toString());
				}
			}	
    	});
    	if (isLoggedIn) {
    		username.setText(getTwitterUserName(this));
    		loginLogout.setText("logout");
    		username.setVisibility(View.VISIBLE);
    	} else {
    		loginLogout.setText("login");
    		username.setVisibility(View.GONE);
    	}
		dialog.show();
    }
    
    private void showTwitterLogin(final String curContent) {
    	LayoutInflater factory = LayoutInflater.from(this);
    	final View textEntryView = factory.inflate(R.layout.username_password_dialog,null);
    	final ResultActivity activity=this;
    	AlertDialog.Builder dialog=new AlertDialog.Builder(this)
    	.setTitle(R.string.dialog_twitter_title)
        .setView(textEntryView);
        dialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	/* Store the entered credentials and show the preview again */
            	EditText user=(EditText) textEntryView.findViewById(R.id.username_edit);
            	EditText password=(EditText) textEntryView.findViewById(R.id.password_edit);
            	// Stores the entered values and reopens the preview with the same message, which
            	// then counts the user as logged in.
            	if (user.getText()!=null && password.getText()!=null) {
            		setTwitterUsername(activity, user.getText().toString());
            		setTwitterPassword(activity, password.getText().toString());
            		showPreviewDialog(curContent);
            	}
            }
        });
        dialog.setNegativeButton(R.string.dialog_cancel, null);
        dialog.create();
        dialog.show();
    }

	private void postToTwitter(final String user, final String password, final String content) {
    	// The spinner stays visible until a result callback or the timeout hides it.
    	waiting.setVisibility(View.VISIBLE);
        final Activity activity=this;
        Runnable r=new Runnable() {
        	@Override
        	public void run() {
        		try {
        			DefaultHttpClient http=new DefaultHttpClient();
        			UsernamePasswordCredentials c=new UsernamePasswordCredentials(user,password);
        			http.getCredentialsProvider().setCredentials(TWITTER_AUTH_SCOPE, c);
        			http.setParams(createParamsForPosting());
        			HttpPost post=new HttpPost("https://twitter.com/statuses/update.xml");
        			Map<String,String> fields=new HashMap<String,String>();
        			fields.put("status", content);
        			UrlEncodedFormEntity requestEntity=mapToFormEntity(fields);
        			post.setEntity(requestEntity);
        			HttpResponse response=http.execute(post);
        			HttpEntity responseEntity=response.getEntity();
        			ByteArrayOutputStream bos=new ByteArrayOutputStream();
          	    	responseEntity.writeTo(bos);
          	    	// The connection manager is shut down only after the response body has been
          	    	// fully copied into bos.
          	    	http.getConnectionManager().shutdown();
            	    final String data=new String(bos.toByteArray(),"utf-8");
            	    // A response body with no "<error>" element counts as success; any other body
            	    // is treated as a rejected account, and the login dialog reopens with the
            	    // message.
            	    if (data!=null && !data.contains("<error>")) {
            			handler.post(new Runnable() {
                        	@Override
                        	public void run()
                        	{	
                				// If the timeout has already cleared postThread, a late result is
                				// ignored.
                				if (postThread!=null) {
                        			postThread=null;
                        			waiting.setVisibility(View.GONE);
                        			Toast.makeText(activity, R.string.toast_successful_twitter_post,Toast.LENGTH_LONG).show();
                				}
                	        }
                          });
                    	} else {
                			handler.post(new Runnable() {
                        	@Override
                        	public void run()
                        	{	
               					if (postThread!=null) {
                    				postThread=null;
                        			waiting.setVisibility(View.GONE);
           	        	    		Toast.makeText(activity, R.string.toast_invalid_twitter_account,Toast.LENGTH_LONG).show();
                    	    		showTwitterLogin(content);
               					}
                        	}
                          });
                	    }
        	    } catch (Exception e) {
        	    	// Any exception, such as a network or encoding failure, shows the network
        	    	// error and reopens the login dialog.
        	    	handler.post(new Runnable() {
                    	@Override
                    	public void run()
                    	{
               				if (postThread!=null) {
                    			postThread=null;
                    			waiting.setVisibility(View.GONE);
           	        	    	Toast.makeText(activity, R.string.toast_network_error,Toast.LENGTH_LONG).show();
           	        	    	showTwitterLogin(content);
               				}
                	    }
                      });
        	    }
        	}
        };
        // postThread is assigned before the timeout is scheduled, so the timeout and the callbacks
        // always find it set while the post is running.
        postThread=new Thread(r);
        postThread.start();
         // After 30 seconds the wait ends on the UI thread; the thread is not stopped, and its
         // later result is dropped by the null checks.
         handler.postDelayed(new Runnable() {
    	    @Override
    	    public void run() {
    	    	if (postThread!=null) {
    	    		Toast.makeText(activity, R.string.toast_network_error,Toast.LENGTH_LONG).show();
    	    		waiting.setVisibility(View.GONE);
    	    		postThread=null;
    	    	}
    	    }
    	 }, 30000 );
    }
    
	/**
	 * Turns each map entry into a form pair and encodes the body as UTF-8; here the only field is
	 * status.
	 */
	private static UrlEncodedFormEntity mapToFormEntity(Map<String,String> fields) throws UnsupportedEncodingException {
        List<NameValuePair> values = new ArrayList<NameValuePair>(fields.size());
        for (Map.Entry<String,String> entry:fields.entrySet()) {
            values.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        UrlEncodedFormEntity entity=new UrlEncodedFormEntity(values, "utf-8");
        return entity;
    }
    
	/**
	 * Sets HTTP/1.1 and UTF-8, and turns off Expect: 100-continue so the body is sent without
	 * waiting for an interim response.
	 */
	private static HttpParams createParamsForPosting() {
        HttpParams params=new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf-8");
		HttpProtocolParams.setUseExpectContinue(params, false);
		return params;
    }
    
    /**
     * Returns null if no username was ever stored or after logout.
     */
    public static String getTwitterUserName(Context ctx) {
    	SharedPreferences preferences=ctx.getSharedPreferences(Constants.PREFERENCE_QUIZ,Context.MODE_PRIVATE);
    	return preferences.getString(Constants.PREFERENCE_QUIZ_TWITTER_USER,null);
    }
    
    /**
     * Returns the static field, which is null until it is set in this process.
     */
    public static String getTwitterPassword(Context ctx) {
    	return twitterPassword;
    }
    
    public static void setTwitterUsername(Context ctx,String user) {
    	SharedPreferences preferences=ctx.getSharedPreferences(Constants.PREFERENCE_QUIZ,Context.MODE_PRIVATE);
    	SharedPreferences.Editor e=preferences.edit();
    	e.putString(Constants.PREFERENCE_QUIZ_TWITTER_USER,user);
    	// commit writes to disk synchronously, and a null user removes the key, so
    	// getTwitterUserName returns null again.
    	e.commit();
    }
    
    public static void setTwitterPassword(Context ctx,String pw) {
    	twitterPassword=pw;
    }
		
	/**
	 * Opens the category screen and finishes this one, so pressing back does not return to the
	 * results.
	 */
	private class AnotherQuizListener implements OnClickListener {
		private ResultActivity activity;
		
		
		public AnotherQuizListener(ResultActivity resultActivity) {
			activity=resultActivity;
		}


		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			i.setClass(activity, CategoryActivity.class);
			activity.startActivity(i);
			activity.finish();
		}	
	}
}
