package com.evdevel.jasauploadapkplaystore.hlp;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application: holds the one Volley request queue that every screen sends its requests through.
 */
public class AppController extends Application {
    private static final String TAG = AppController.class.getSimpleName();

    private static AppController instance;

    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, so getInstance returns null until the Application has been created.
        instance = this;
    }

    /**
     * Only the read of the instance is synchronized; the queue itself is built lazily below.
     */
    public static synchronized AppController getInstance() {
        return instance;
    }

    private RequestQueue getRequestQueue() {
        // Built on first use and then reused, so every request shares one queue and its cache.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Sends the request; the tag names it in the queue.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to the class name.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    /**
     * Sends the request once, without retries, so a slow reply cannot make it be posted twice.
     */
    public <T> void addToRequestQueueNoRetry(Request<T> req, String tag) {
        // Zero retries with the default timeout and backoff multiplier: a request that times out
        // fails instead of being sent again.
        req.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        addToRequestQueue(req, tag);
    }
}
