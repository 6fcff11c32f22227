/*
 * Called before every WebService start, so each start first makes sure the URL and task hooks are
 * in place and then binds the service.
 */
package net.cytalia.android.mobileapp;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.net.URL;
import java.time.Clock;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.WebService;

/**
 * The host's part, for the start and the tests: Android's HTTP stack (OkHttp, which throws
 * FileNotFoundException for every error status, as on a device), AsyncTask work run as it is
 * handed over, and the web service's stand-in at the app's webservice_baseurl.
 */
final class Host {

    static WebService start(JSONObject data, Clock clock) throws Exception {
        try {
            // The JVM accepts this factory only once and throws Error on any later call; catching
            // it lets repeated starts go on.
            URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
        } catch (Error installedBefore) {
            // Once per JVM
        }
        // Running each task on the calling thread makes background work finish before the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return WebService.start(RuntimeEnvironment.getApplication().getString(R.string.webservice_baseurl), data, clock);
    }
}
