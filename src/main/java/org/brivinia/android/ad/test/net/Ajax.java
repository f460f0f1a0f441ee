/*
 * Runs blocking HTTP GET requests and parses each response body as a JSON array. executeGet builds
 * a fresh client per call, reads the body through convertStreamToString, and shuts that client
 * down in finally whether the call succeeds or not. Any failure comes back as a NetworkException.
 * borrowClient instead hands out one lazily created static client, and DOMAIN is the base of each
 * request URL in the workers.
 */
package org.brivinia.android.ad.test.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;

public class Ajax {            

        private static final String LOG_TAG="Ajax";
        private static HttpClient httpClient;

        public static String DOMAIN ="http://ads-server.example/numbernine/"; 

        public Ajax() {                 
        }               

        /**
         * Created on the first call; every later call returns the same instance.
         */
        public static HttpClient borrowClient() {
                if(httpClient == null) {
                        init();
                }
                return  httpClient;
        }               

        private static void init() {
                httpClient = new DefaultHttpClient();
        }

        public JSONArray executeGet(String url) throws NetworkException {
                // This local shadows the static client, so shutting it down below does not touch
                // the one borrowClient shares.
                DefaultHttpClient httpClient = new DefaultHttpClient();

                HttpGet httpGet;
                JSONArray json = null;
                HttpResponse response;
                HttpEntity entity;
                
                try {
                        if(httpClient == null) {         
                                throw new Exception("error, not logged in");
                        }
                        
                        httpGet = new HttpGet(url);
                        response = httpClient.execute(httpGet);
                        entity = response.getEntity();

                        // A response without a body returns null rather than throwing, so callers
                        // get a null array.
                        if (entity != null) {
                                InputStream is = entity.getContent();
                                String temp = convertStreamToString(is);
                                Log.e("AJAX", "string resp: " + temp);
                                json = new JSONArray(temp);
                        }
                } catch(Exception e) {
                        // Wraps everything, including a body that is not a JSON array, so callers
                        // see a single exception type.
                        throw new NetworkException("unable to connect:"+e);
                } finally {
                        httpClient.getConnectionManager().shutdown();
                }

                return json;
        }

        /**
         * Reads line by line and appends "\n" to each, so "a\r\nb" becomes "a\nb\n"; an
         * IOException midway returns the text read so far, and the stream is closed either way.
         */
        private static String convertStreamToString(InputStream is) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();

                String line = null;
                try {
                        while ((line = reader.readLine()) != null) {
                                sb.append(line + "\n");
                        }
                } catch (IOException e) {
                        e.printStackTrace();
                } finally {
                        try {
                                is.close();
                        } catch (IOException e) {
                                e.printStackTrace();
                        }
                }
                return sb.toString();
        }
}
