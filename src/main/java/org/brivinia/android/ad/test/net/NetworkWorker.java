/*
 * Background thread with two jobs, chosen by the constructor that built it. Built with a view and
 * handler, it loads a question: while the view's sleeper status is unknown it first asks the
 * server whether to serve and stores the answer in ui.SLEEPER_STATUS. Unless that answer is
 * sleeping it fetches a question, and it posts the question or null back through the handler to
 * finishedLoadingQuestion. Built with a question, it reports that question's network action, or
 * posts its answer and hands the parsed Result to resultReceived on this thread.
 */
package org.brivinia.android.ad.test.net;

import android.os.Handler;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.brivinia.android.ad.test.model.Link;
import org.brivinia.android.ad.test.model.Question;
import org.brivinia.android.ad.test.model.RatingQuestion;
import org.brivinia.android.ad.test.model.Result;
import org.brivinia.android.ad.test.model.RingzAd;
import org.brivinia.android.ad.test.model.SliderQuestion;
import org.brivinia.android.ad.test.view.BriviniaView;

/**
 * This is used internally by the network. this thread
 * asks the server for a new question once the ui thread
 * tells it to, then tells the ui thread to render the question
 */
public class NetworkWorker extends Thread {
  
  private BriviniaView ui; 
  private Handler handler;
  private Question result;

  public NetworkWorker(BriviniaView ui, Handler handler) {
    this.ui = ui;
    this.handler = handler;
  }
  
  public NetworkWorker(Question q) {
	  this.result = q;
  }

  public void run() {
    try {
    	if(result == null) {
    		// The check runs only while the status is unknown; later workers reuse the stored
    		// value.
    		if(ui.SLEEPER_STATUS == BriviniaView.SLEEPER_STATUS_UNKNOW) {
    			int startServing = checkSleeperStatus();
    			if(startServing != BriviniaView.SLEEPER_STATUS_SLEEPING) {
    				ui.SLEEPER_STATUS = startServing;
    				final Question q = getNewQuestion();
    				if(q != null) {
    					q.setWorker(this);
    				}
    				// Posting through the handler makes finishedLoadingQuestion run on the
    				// handler's thread; q is null when the fetch or parse failed.
    				handler.post(new Runnable() {
						public void run() {
		    				ui.finishedLoadingQuestion(q);
						}
	    			});
    			} else {
    				// A sleeping answer is stored so later workers skip both the check and the
    				// fetch, while the view still gets a null callback.
    				ui.SLEEPER_STATUS = BriviniaView.SLEEPER_STATUS_SLEEPING;
    				handler.post(new Runnable() {
						public void run() {
		    				ui.finishedLoadingQuestion(null);
						}
	    			});
    			}
    		} else {
    			// Once SLEEPING, the server has said not to serve, so no question is fetched.
    			final Question q = ui.SLEEPER_STATUS != BriviniaView.SLEEPER_STATUS_SLEEPING ? getNewQuestion() : null;
    			if(q != null) {
    				q.setWorker(this);
    			}
    			handler.post(new Runnable() {
					public void run() {
	    				ui.finishedLoadingQuestion(q);
					}
    			});
    		}
    	} else {
    		// The three report actions ignore the server's reply; any other action value posts the
    		// answer through postResult.
    		if(result.getNetworkAction() == Question.NETWORK_ACTION_POST_MORE) {
    			Ajax ajax = new Ajax();
				ajax.executeGet(Ajax.DOMAIN+"report_more.php?qid="+result.getId()+"&appid="+BriviniaView.BRIVINIA_APP_ID+"&uid="+BriviniaView.ANDROID_ID+"&av="+BriviniaView.ANDROID_VERSION+"&am="+BriviniaView.MODEL+"&mo="+result.MODE);
    		} else if(result.getNetworkAction() == Question.NETWORK_ACTION_POST_ABOUT) {
    			Ajax ajax = new Ajax();
				ajax.executeGet(Ajax.DOMAIN+"report_about.php?qid="+result.getId()+"&appid="+BriviniaView.BRIVINIA_APP_ID+"&uid="+BriviniaView.ANDROID_ID+"&av="+BriviniaView.ANDROID_VERSION+"&am="+BriviniaView.MODEL+"&mo="+result.MODE);
    		} else if(result.getNetworkAction() == Question.NETWORK_ACTION_POST_LINK) {
				// With no selected link nothing is sent.
				if(result.getResult().getSelectedLink() != null) {
					Ajax ajax = new Ajax();
					ajax.executeGet(Ajax.DOMAIN+"report_link.php?qid="+result.getId()+"&appid="+BriviniaView.BRIVINIA_APP_ID+"&uid="+BriviniaView.ANDROID_ID+"&av="+BriviniaView.ANDROID_VERSION+"&am="+BriviniaView.MODEL+"&mo="+result.MODE+"&qlid="+result.getResult().getSelectedLink().getId());
				}
			} else {
    			postResult(result);
    		}
    	}
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  
  private int checkSleeperStatus() {
	  // Starts as sleeping, so any failure, including a null or oddly shaped response, keeps the
	  // view from serving.
	  int toReturn = BriviniaView.SLEEPER_STATUS_SLEEPING;
	  try {
		  Ajax ajax = new Ajax();

		  JSONArray json = ajax.executeGet(Ajax.DOMAIN
				  +"shouldserve.php?appid="+BriviniaView.BRIVINIA_APP_ID+"&uid="+BriviniaView.ANDROID_ID+"&av="+BriviniaView.ANDROID_VERSION+"&am="+BriviniaView.MODEL);
		  // Reads the string at index 1 of the response's second element: "ON" gives SERVING,
		  // "ON_MODES" gives SERVING_MODES, and anything else stays SLEEPING.
		  if(json.getJSONArray(1).getString(1).equals("ON")) {
			  toReturn = BriviniaView.SLEEPER_STATUS_SERVING;
		  } else if(json.getJSONArray(1).getString(1).equals("ON_MODES")){
			  toReturn = BriviniaView.SLEEPER_STATUS_SERVING_MODES;
		  }
	  } catch(Exception e) {
		  e.printStackTrace();
		  toReturn = BriviniaView.SLEEPER_STATUS_SLEEPING;
	  }
	  return toReturn;
  }


  private void postResult(Question q) {
	  try {
		  Ajax ajax = new Ajax();

		  JSONArray json = ajax.executeGet(Ajax.DOMAIN
				  +"post.php?type="+q.getType()+"&qid="+q.getId()
				  +"&oid="+q.getSelectedOption()+"&sval="+q.getSliderResult()+"&appid="+BriviniaView.BRIVINIA_APP_ID
				  +"&uid="+BriviniaView.ANDROID_ID+"&av="+BriviniaView.ANDROID_VERSION+"&am="+BriviniaView.MODEL+"&mo="+q.MODE);

			final Result r = new Result();
			// MODE_UNKNOWN expects a flat [average, votes] reply; other modes expect [[average,
			// votes], links], with each link row as [id, url, name]. For example [[3.5, 12], [[7,
			// u, n]]] gives average 3.5, 12 votes and one link with id 7.
			if(q.MODE == Question.MODE_UNKNOWN) {
				r.setAmountVotes(json.getInt(1));
				r.setSliderAverage(json.getDouble(0));
			} else {
				JSONArray result = json.getJSONArray(0);
				r.setAmountVotes(result.getInt(1));
				r.setSliderAverage(result.getDouble(0));


				JSONArray links = json.getJSONArray(1);

				for(int i = 0; i < links.length(); i++) {
					JSONArray link = links.getJSONArray(i);
					Link l = new Link();
					l.setId(link.getLong(0));
					l.setLink(link.getString(1));
					l.setName(link.getString(2));
					r.addLink(l);
				}


			}

			// Called on this worker thread; when anything above fails it is not called at all.
			q.resultReceived(r);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}




  /**
   * asks the server for a new question
   * @throws NullPointerException 
   */
  private Question getNewQuestion() throws NetworkException, NullPointerException {
	  Question q = null;
	  try {
		  Ajax ajax = new Ajax();
		  JSONArray questions = ajax.executeGet(Ajax.DOMAIN
				  +"get.php?appid="+BriviniaView.BRIVINIA_APP_ID+"&uid="+BriviniaView.ANDROID_ID+"&av="+BriviniaView.ANDROID_VERSION+"&am="+BriviniaView.MODEL);


		  // Expects [questionPart, optionsPart]; questionPart holds id, text and type at indexes 0
		  // to 2, plus the mode at index 3.
		  JSONArray questionPart = questions.getJSONArray(0);
		  JSONArray optionsPart = questions.getJSONArray(1);
		  
		  final int type = questionPart.getInt(2);
		  
		  // A slider takes its two labels from index 1 of the first two option rows; an unknown
		  // type leaves q null.
		  if(type == Question.TYPE_SLIDER) {
			  SliderQuestion sq = new SliderQuestion(questionPart.getLong(0), questionPart.getString(1),
					  optionsPart.getJSONArray(0).getString(1),   
					  optionsPart.getJSONArray(1).getString(1));
			  q = sq;
		  } else if(type == Question.TYPE_RATING) {
			  RatingQuestion rq = new RatingQuestion(questionPart.getLong(0), questionPart.getString(1));
			  q = rq;
		  } else if(type == Question.TYPE_RINGZ_ADD) {
			  RingzAd ra = new RingzAd();
			  q = ra;
		  }
		  
		  if(q != null) {
			  // The mode is read only when the server allowed modes; otherwise MODE keeps the
			  // value Question gives it.
			  if(ui.SLEEPER_STATUS == BriviniaView.SLEEPER_STATUS_SERVING_MODES) {
				  q.MODE = questionPart.getInt(3);
			  }
		  }
		  
		  Log.e("network", "question mode to: " + (q != null ? q.MODE : "none"));
	  } catch(JSONException e) {
		  e.printStackTrace();
	  } catch(NetworkException e) {
		  // As with an answer that can't be parsed, no question comes back.
		  e.printStackTrace();
	  }
	  Log.e("networkworker", "question from net: " + q);
	  return q;
  }
}
