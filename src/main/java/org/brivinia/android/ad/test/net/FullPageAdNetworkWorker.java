/*
 * Background thread for the full-page ad. After a click it only sends a GET to the ad endpoint and
 * ignores the answer. Otherwise it fetches an ad, builds a FullPageAd and passes it, possibly
 * null, to ui.adReceived. Exceptions from either path are printed and end the thread.
 */
package org.brivinia.android.ad.test.net;

import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.brivinia.android.ad.test.model.FullPageAd;
import org.brivinia.android.ad.test.view.FullPageAddView;

/**
 * 
 * This thread runs the networking part of the full page add
 * 
 */
public class FullPageAdNetworkWorker extends Thread {
 
    private FullPageAddView ui;
    private Handler         handler;
 
    public FullPageAdNetworkWorker(FullPageAddView ui, Handler handler) {
        this.ui = ui;
        this.handler = handler;
    }
 
    public void run() {
        Ajax ajax;
        try {
            // The post-click request matches the fetch URL but has no sid parameter.
            if (ui.isPostClick()) {
                ajax = new Ajax();
                ajax.executeGet(Ajax.DOMAIN
                        + "getFullPageAdd.php?appid="
                        + FullPageAddView.BRIVINIA_APP_ID + "&uid="
                        + FullPageAddView.ANDROID_ID + "&av="
                        + FullPageAddView.ANDROID_VERSION + "&am="
                        + FullPageAddView.MODEL);
 
            } else {
                FullPageAd ad = getNewAd();
                ui.adReceived(ad);
 
            }
 
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
 
    // gets a new ad from the server, null if the response could not be parsed
    private FullPageAd getNewAd() throws NetworkException, NullPointerException {
        
        FullPageAd ad = null;
        
        try {
            Ajax ajax = new Ajax();
            JSONArray ads = ajax.executeGet(Ajax.DOMAIN
                    + "getFullPageAdd.php?appid="
                    + FullPageAddView.BRIVINIA_APP_ID + "&uid="
                    + FullPageAddView.ANDROID_ID + "&av="
                    + FullPageAddView.ANDROID_VERSION + "&am="
                    + FullPageAddView.MODEL + "&sid=" + ui.getStepID());
 
            // Expects the first element of the response to be the ad row: id, link, image, text,
            // header and link text at indexes 0 to 5.
            JSONArray adData = ads.getJSONArray(0);

            ad = new FullPageAd();
            ad.setId(adData.getLong(0));
            ad.setLink(adData.getString(1));
            ad.setImage(adData.getString(2));
            ad.setText(adData.getString(3));
            ad.setHeader(adData.getString(4));
            ad.setLinkText(adData.getString(5));
 
        } catch (JSONException e) {
 
            // A missing row or a wrong type gives null here; network errors and a null response
            // are not caught and reach run.
            e.printStackTrace();
            ad = null;
        }
 
        return ad;
    }
}
