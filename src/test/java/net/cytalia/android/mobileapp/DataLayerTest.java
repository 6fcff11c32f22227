/*
 * Exercises JSONRequest and CacheHelper directly: a cached GetRestaurants request answered after
 * the service stops, error replies turned into getError text, and a JSONArray saved and loaded by
 * name.
 */
package net.cytalia.android.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import net.cytalia.android.mobileapp.data.JSONRequest;
import net.cytalia.android.mobileapp.preferences.CacheHelper;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The data layer's calls and replies that no screen meets with the stand-in. */
public class DataLayerTest extends AppTest {

    static JSONRequest cachedRestaurants(int appId) {
        JSONRequest request = new JSONRequest(RuntimeEnvironment.getApplication(), "GetRestaurants");
        request.addParameter("AppID", appId);
        // With caching on, a stored reply is reused only for the same parameters, as the AppID 1
        // and AppID 0 calls below show.
        request.setUseCaching(true);
        return request;
    }

    @Test
    public void aCachedRequestIsAnsweredAgainWithoutTheServiceButOtherParametersAreNot() {
        Context context = RuntimeEnvironment.getApplication();
        JSONArray restaurants = cachedRestaurants(1).request(context);
        assertEquals(2, restaurants.length());
        // With the service down only the cache can answer; AppID 0 was never cached, so that
        // request returns null.
        service.stop();
        assertEquals(restaurants.toString(), cachedRestaurants(1).request(context).toString());
        assertNull(cachedRestaurants(0).request(context));
    }

    @Test
    public void anErrorStatusOrAReplyWithoutBodyBecomesAnErrorToShow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONRequest unknown = new JSONRequest(context, "NoSuchMethod");
        assertNull(unknown.request(context));
        // An unknown method gets the generic error text rather than a message from the reply.
        assertEquals("Error during request", unknown.getError());

        // The service is stopped so a raw HttpServer can take its host and port and send error
        // replies the service does not.
        service.stop();
        URI base = URI.create("http://" + string(R.string.webservice_baseurl));
        HttpServer server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext("/", exchange -> {
            boolean busy = exchange.getRequestURI().getPath().endsWith("/Busy");
            // Paths ending in /Busy get status 409 and a body whose second line is the message;
            // every other path gets 500 with a JSON Message field, and getError returns either
            // message.
            byte[] body = (busy ? "null\nThe order changed.\n" : "{\"Message\":\"The kitchen is closed.\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(busy ? 409 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            JSONRequest closed = new JSONRequest(context, "GetMenu");
            assertNull(closed.request(context));
            assertEquals("The kitchen is closed.", closed.getError());
            JSONRequest busy = new JSONRequest(context, "Busy");
            busy.request(context);
            assertEquals("The order changed.", busy.getError());
        } finally {
            // stop(0) closes at once and frees the port.
            server.stop(0);
        }
    }

    @Test
    public void aSavedArrayLoadsBackAndAnUnsavedFileLoadsAsNull() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Mixing an object, a number and a string checks that saving keeps each element's type.
        JSONArray menu = new JSONArray("[{\"CategoryID\":1,\"CategoryName\":\"Pizza\"},2.5,\"x\"]");
        CacheHelper.SaveJSONArray(menu, context, "menu");
        assertEquals(menu.toString(), CacheHelper.LoadJSONArray(context, "menu").toString());
        assertNull(CacheHelper.LoadJSONArray(context, "never"));
    }
}
