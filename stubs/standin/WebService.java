/*
 * Stand-in for the app's web service, which can't be had here (README.md, "The web service").
 * A small working replacement: it listens on the host and port of the app's webservice_baseurl,
 * keeps its state in memory and reads its restaurants, menus, coupons, gift cards and seed user
 * from stubs/data.json. Every answer is computed from that data, the request and what earlier
 * requests changed.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Clock;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService implements HttpHandler {

    /** Methods that need a valid x-UserToken: without one the reply is status 403. */
    static final List<String> USER_METHODS = Arrays.asList("UpdateOrder", "GetDeliveryInfo", "UpdateDeliveryInfo",
            "AcceptTOS", "AddOrderItem", "GetOrder", "DeleteOrderItem", "UpdateQuantity", "AddTip", "AddOrderCoupon",
            "GetSubmitInfo", "SubmitOrderForResponse", "GetUsuals", "SetUsual", "DeleteUsual");

    static final String[] RESTAURANT_FIELDS = {"RestaurantID", "RestaurantName", "LocationName", "LocationDescription",
            "Address", "Phone", "Latitude", "Longitude", "FacebookURL", "TwitterURL", "InstagramURL", "YouTubeURL",
            "Website", "ExternalMenuUrl", "CateringMenuRestaurantID", "CateringExternalMenuUrl"};

    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");

    private final HttpServer server;
    private final String path;
    private final JSONObject data;
    private final Clock clock;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<Integer, JSONArray> feedback = new HashMap<>();

    /** What the service keeps for one user. */
    static class Account {
        final JSONObject registration;

        Account(JSONObject registration) {
            this.registration = registration;
        }
    }

    /** An error the user must see: the reply is {"Message": ...}. */
    static class Refused extends RuntimeException {
        Refused(String message) {
            super(message);
        }
    }

    public static JSONObject readData() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8));
    }

    /** Starts the service at a base URL such as "localhost:8090/service". */
    public static WebService start(String baseUrl, JSONObject data, Clock clock) throws IOException, JSONException {
        return new WebService(URI.create("http://" + baseUrl), data, clock);
    }

    private WebService(URI base, JSONObject data, Clock clock) throws IOException, JSONException {
        this.data = data;
        this.clock = clock;
        this.path = base.getPath();
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            accounts.put(users.getJSONObject(i).getString("EmailAddress").toLowerCase(), new Account(users.getJSONObject(i)));
        }
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext(path + "/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            exchange.getResponseHeaders().set("Connection", "close");
            String method = exchange.getRequestURI().getPath().substring(path.length() + 1);
            Account account = sessions.get(exchange.getRequestHeaders().getFirst("x-UserToken"));
            if (USER_METHODS.contains(method) && account == null) {
                exchange.sendResponseHeaders(403, -1);
                return;
            }
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject reply;
            try {
                JSONArray d = call(method, request, account);
                if (d == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                reply = new JSONObject().put("d", d);
            } catch (Refused e) {
                reply = new JSONObject().put("Message", e.getMessage());
            }
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    /** Answers one method, or null for a method this service doesn't have. */
    private JSONArray call(String method, JSONObject request, Account account) throws JSONException {
        switch (method) {
            case "AuthenticateUser":
                return authenticateUser(request);
            case "Register":
                return new JSONArray().put(register(request.optJSONObject("NewUser")));
            case "GetRestaurants":
                return getRestaurants(request.optInt("AppID"));
            case "SubmitFeedback":
                return new JSONArray().put(submitFeedback(request));
            default:
                return null;
        }
    }

    private JSONArray authenticateUser(JSONObject request) {
        Account account = accounts.get(request.optString("UserName").toLowerCase());
        String token = "";
        if (account != null && account.registration.optString("Password").equals(request.optString("Password"))) {
            token = UUID.randomUUID().toString();
            sessions.put(token, account);
        }
        return new JSONArray().put(token);
    }

    /** 0 added, 2 password shorter than 6, 5 e-mail not like a@b.c, 7 e-mail taken, 1 anything else. */
    private int register(JSONObject user) throws JSONException {
        if (user == null) {
            return 1;
        }
        for (String field : new String[] {"FName", "LName", "Phone", "EmailAddress"}) {
            if (user.optString(field).trim().isEmpty()) {
                return 1;
            }
        }
        String email = user.getString("EmailAddress").trim().toLowerCase();
        if (user.optString("Password").length() < 6) {
            return 2;
        } else if (!EMAIL.matcher(email).matches()) {
            return 5;
        } else if (accounts.containsKey(email)) {
            return 7;
        }
        accounts.put(email, new Account(new JSONObject(user.toString()).put("EmailAddress", email)));
        return 0;
    }

    private JSONArray getRestaurants(int appId) throws JSONException {
        JSONArray restaurants = data.getJSONArray("restaurants");
        JSONArray reply = new JSONArray();
        for (int i = 0; i < restaurants.length(); i++) {
            if (restaurants.getJSONObject(i).optInt("AppID") == appId) {
                reply.put(new JSONObject(restaurants.getJSONObject(i), RESTAURANT_FIELDS));
            }
        }
        return reply;
    }

    private boolean submitFeedback(JSONObject request) throws JSONException {
        String comment = request.optString("Comment");
        if (restaurant(request) == null || comment.trim().isEmpty()) {
            return false;
        }
        int id = request.optInt("RestaurantID");
        if (!feedback.containsKey(id)) {
            feedback.put(id, new JSONArray());
        }
        feedback.get(id).put(new JSONObject().put("Comment", comment).put("Source", request.optString("Source")));
        return true;
    }

    /** The restaurant that the request's RestaurantID names, or null. */
    private JSONObject restaurant(JSONObject request) throws JSONException {
        JSONArray restaurants = data.getJSONArray("restaurants");
        for (int i = 0; i < restaurants.length(); i++) {
            if (restaurants.getJSONObject(i).getInt("RestaurantID") == request.optInt("RestaurantID")) {
                return restaurants.getJSONObject(i);
            }
        }
        return null;
    }
}
