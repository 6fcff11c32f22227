package net.cytalia.android.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import net.cytalia.android.mobileapp.data.JSONRequest;
import net.cytalia.android.mobileapp.preferences.CacheHelper;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The data layer's calls that no screen makes. */
public class DataLayerTest extends AppTest {

    static JSONRequest cachedRestaurants(int appId) {
        JSONRequest request = new JSONRequest(RuntimeEnvironment.getApplication(), "GetRestaurants");
        request.addParameter("AppID", appId);
        request.setUseCaching(true);
        return request;
    }

    @Test
    public void aCachedRequestIsAnsweredAgainWithoutTheServiceButOtherParametersAreNot() {
        Context context = RuntimeEnvironment.getApplication();
        JSONArray restaurants = cachedRestaurants(1).request(context);
        assertEquals(2, restaurants.length());
        service.stop();
        assertEquals(restaurants.toString(), cachedRestaurants(1).request(context).toString());
        assertNull(cachedRestaurants(0).request(context));
    }

    @Test
    public void aSavedArrayLoadsBackAndAnUnsavedFileLoadsAsNull() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONArray menu = new JSONArray("[{\"CategoryID\":1,\"CategoryName\":\"Pizza\"},2.5,\"x\"]");
        CacheHelper.SaveJSONArray(menu, context, "menu");
        assertEquals(menu.toString(), CacheHelper.LoadJSONArray(context, "menu").toString());
        assertNull(CacheHelper.LoadJSONArray(context, "never"));
    }
}
