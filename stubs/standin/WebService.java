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
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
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

    /** Methods whose reply carries the order's total in the x-Total header. */
    static final List<String> ORDER_METHODS = Arrays.asList("UpdateOrder", "AddOrderItem", "GetOrder", "DeleteOrderItem",
            "UpdateQuantity", "AddTip", "AddOrderCoupon", "SubmitOrderForResponse", "SetUsual");

    static final String[] ADDRESS_FIELDS = {"Address1", "Address2", "City", "State", "ZipCode", "LocationType"};
    static final String[] CONTACT_FIELDS = {"Name", "Phone", "EmailAddress", "Notes"};
    static final String[] BILLING_FIELDS = {"BillingName", "BillingAddress", "BillingZip"};
    static final String[] MENU_SETTINGS = {"AcceptedPayment", "PaymentMethodString", "PostSubmitMsg", "HyperlinkURL", "HyperlinkText"};
    static final String[] HALVES = {"Whole", "Whole", "Left Half", "Right Half"};

    static final ZoneId CHICAGO = ZoneId.of("America/Chicago");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US);
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("MM/dd/yyyy h:mm a", Locale.US);
    static final long QUARTER_HOUR = 15 * 60 * 1000;

    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");

    private final HttpServer server;
    private final String path;
    private final String photos;
    private final JSONObject data;
    private final Clock clock;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<Integer, JSONArray> feedback = new HashMap<>();
    private final Map<String, Account> cards = new HashMap<>();
    private final Map<String, Double> giftCards = new HashMap<>();
    private int lastId;
    private int lastOrderNumber = 1000;

    /** What the service keeps for one user. */
    static class Account {
        final JSONObject registration;
        final Map<Integer, Order> orders = new HashMap<>();
        final Set<Integer> acceptedTerms = new HashSet<>();
        final Map<Integer, JSONArray> usuals = new HashMap<>();
        JSONObject address;
        JSONObject contact;
        JSONObject billing = new JSONObject();

        Account(JSONObject registration) throws JSONException {
            this.registration = registration;
            contact = new JSONObject(registration, new String[] {"Phone", "EmailAddress"})
                    .put("Name", registration.optString("FName") + " " + registration.optString("LName"));
        }

        Order order(int restaurantId) {
            return orders.computeIfAbsent(restaurantId, id -> new Order());
        }
    }

    /** A user's current order at one restaurant. */
    static class Order {
        int type;
        String time = "";
        boolean asap = true;
        JSONArray items = new JSONArray();
        double tip;
        String couponResult = "";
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
        this.photos = "http://" + base.getAuthority() + path + "/photos/";
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            accounts.put(users.getJSONObject(i).getString("EmailAddress").toLowerCase(), new Account(users.getJSONObject(i)));
        }
        JSONArray cards = data.getJSONArray("giftCards");
        for (int i = 0; i < cards.length(); i++) {
            giftCards.put(cards.getJSONObject(i).getString("Number"), cards.getJSONObject(i).getDouble("Balance"));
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
            if (method.startsWith("photos/")) {
                byte[] photo = Files.readAllBytes(Paths.get("stubs/photo.png"));
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, photo.length);
                exchange.getResponseBody().write(photo);
                return;
            }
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
                if (ORDER_METHODS.contains(method)) {
                    JSONObject order = orderReply(known(request), account.order(request.optInt("RestaurantID")));
                    exchange.getResponseHeaders().set("x-Total", String.format(Locale.US, "%.2f", total(order)));
                }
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
            case "GetMenuOptions":
                return new JSONArray().put(getMenuOptions(known(request)));
            case "UpdateOrder":
                return updateOrder(known(request), account.order(request.optInt("RestaurantID")), request.optJSONObject("Update"));
            case "GetDeliveryInfo":
                return new JSONArray().put(account.address != null ? account.address
                        : new JSONObject("{Address1:'', Address2:'', City:'', State:'', ZipCode:'', LocationType:1}"));
            case "UpdateDeliveryInfo":
                return new JSONArray().put(updateDeliveryInfo(known(request), account, request.optJSONObject("NewInfo")));
            case "GetMenu":
                return new JSONArray().put(getMenu(known(request)));
            case "GetMenuItemForRestaurant":
                return new JSONArray().put(getMenuItem(known(request), account, request.optInt("MenuItemID")));
            case "AcceptTOS":
                account.acceptedTerms.add(known(request).getInt("RestaurantID"));
                return new JSONArray().put(true);
            case "AddOrderItem":
                return addOrderItem(known(request), account, request.optJSONObject("Item"));
            case "GetUpsell":
                return getUpsell(known(request));
            case "GetOrder":
                return new JSONArray().put(orderReply(known(request), account.order(request.optInt("RestaurantID"))));
            case "DeleteOrderItem":
            case "UpdateQuantity":
                return changeLine(known(request), account.order(request.optInt("RestaurantID")), request);
            case "AddTip":
                return addTip(known(request), account.order(request.optInt("RestaurantID")), request.optString("TipAmount"));
            case "AddOrderCoupon":
                return addOrderCoupon(known(request), account.order(request.optInt("RestaurantID")), request.optString("CouponCode").trim());
            case "GetSubmitInfo":
                return new JSONArray().put(getSubmitInfo(known(request), account));
            case "SubmitOrderForResponse":
                return new JSONArray().put(submitOrder(known(request), account, request.optJSONObject("Order")));
            case "GetUsuals":
                return usuals(account, known(request).getInt("RestaurantID"));
            case "SetUsual":
            case "DeleteUsual":
                return changeUsual(method, account, known(request).getInt("RestaurantID"), request.optJSONObject("Usual"));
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
        feedback.computeIfAbsent(request.optInt("RestaurantID"), id -> new JSONArray()).put(new JSONObject().put("Comment", comment).put("Source", request.optString("Source")));
        return true;
    }

    private JSONObject getMenuOptions(JSONObject restaurant) throws JSONException {
        int types = restaurant.optInt("AcceptedTypes");
        return new JSONObject()
                .put("AcceptedTypes", types)
                .put("MinOrderTime", restaurant.optInt("MinOrderTime"))
                .put("MinDeliveryTime", restaurant.optInt("MinDeliveryTime"))
                .put("AvailableDays", new JSONObject()
                        .put("Carryout", days(restaurant, restaurant.optInt("MinOrderTime")))
                        .put("Delivery", (types & 1) == 1 ? days(restaurant, restaurant.optInt("MinDeliveryTime")) : new JSONObject()));
    }

    /**
     * The opening hours of today and the next six days, by "MM/dd/yyyy", each day's window as
     * window() gives it. Today's window is the ASAP one; a day with no time left is left out.
     */
    private JSONObject days(JSONObject restaurant, int minimumMinutes) throws JSONException {
        LocalDate today = LocalDate.now(clock.withZone(CHICAGO));
        JSONObject days = new JSONObject();
        for (int day = 0; day < 7; day++) {
            long[] window = window(restaurant, today.plusDays(day), earliest(minimumMinutes));
            if (window != null) {
                days.put(today.plusDays(day).format(DAY), new JSONArray().put(new JSONObject()
                        .put("StartTime", "/Date(" + window[0] + ")/")
                        .put("EndTime", "/Date(" + window[1] + ")/")
                        .put("ASAP", day == 0)));
            }
        }
        return days;
    }

    /** The first quarter hour after now plus the minimum time. */
    private long earliest(int minimumMinutes) {
        return (clock.millis() + minimumMinutes * 60000L + QUARTER_HOUR - 1) / QUARTER_HOUR * QUARTER_HOUR;
    }

    /**
     * A day's window {start, end}: from its opening or from the earliest time, whichever is later,
     * to its closing; null on a day it is closed or when the earliest time is past its closing.
     */
    private static long[] window(JSONObject restaurant, LocalDate date, long earliest) throws JSONException {
        JSONObject hours = restaurant.getJSONObject("Hours");
        if (hours.getJSONArray("ClosedOn").toString().contains(date.getDayOfWeek().name())) {
            return null;
        }
        long start = Math.max(at(date, hours.getString("Open")), earliest);
        long close = at(date, hours.getString("Close"));
        return start <= close ? new long[] {start, close} : null;
    }

    private static long at(LocalDate date, String time) {
        return date.atTime(LocalTime.parse(time)).atZone(CHICAGO).toInstant().toEpochMilli();
    }

    /** Sets the order's type and time: a time on a quarter hour inside one of the type's windows. */
    private JSONArray updateOrder(JSONObject restaurant, Order order, JSONObject update) throws JSONException {
        int type = update.optInt("Type");
        int bit = type == 1 ? 1 : type == 2 ? 2 : type == 4 ? 8 : 0;
        if (type != 0 && (bit == 0 || (restaurant.optInt("AcceptedTypes") & bit) == 0)) {
            throw new Refused("That order type is not available here.");
        }
        LocalDateTime selected;
        try {
            selected = LocalDateTime.parse(update.optString("SelectedTime"), TIME);
        } catch (DateTimeParseException e) {
            throw new Refused("Please choose a time.");
        }
        long time = selected.atZone(CHICAGO).toInstant().toEpochMilli();
        long days = LocalDate.now(clock.withZone(CHICAGO)).until(selected.toLocalDate(), ChronoUnit.DAYS);
        long[] window = days < 0 || days > 6 ? null : window(restaurant, selected.toLocalDate(),
                earliest(restaurant.optInt(type == 1 ? "MinDeliveryTime" : "MinOrderTime")));
        if (window == null || time < window[0] || time > window[1] || (time - window[0]) % QUARTER_HOUR != 0) {
            throw new Refused("That time is no longer available. Please choose another.");
        }
        order.type = type;
        order.time = update.optString("SelectedTime");
        order.asap = update.optBoolean("ASAP");
        return new JSONArray().put(true).put(restaurant.getJSONObject("Notices").optString(String.valueOf(type)));
    }

    /** Keeps the address when it is complete and the restaurant delivers to its zip code. */
    private boolean updateDeliveryInfo(JSONObject restaurant, Account account, JSONObject info) throws JSONException {
        for (String field : new String[] {"Address1", "City", "State", "ZipCode"}) {
            if (info == null || info.optString(field).trim().isEmpty()) {
                return false;
            }
        }
        if (!restaurant.getJSONArray("DeliveryZips").toString().contains("\"" + info.optString("ZipCode").trim() + "\"")) {
            return false;
        }
        account.address = new JSONObject(info, ADDRESS_FIELDS);
        return true;
    }

    private JSONObject getMenu(JSONObject restaurant) throws JSONException {
        JSONObject menu = restaurant.getJSONObject("Menu");
        JSONArray categories = new JSONArray();
        for (int i = 0; i < menu.getJSONArray("MenuCategories").length(); i++) {
            JSONObject category = menu.getJSONArray("MenuCategories").getJSONObject(i);
            categories.put(new JSONObject(category, new String[] {"CategoryID", "CategoryName", "Description"})
                    .put("Photo", category.opt("Photo"))
                    .put("ThumbnailUrl", photo(category)));
        }
        JSONArray items = new JSONArray();
        for (int i = 0; i < menu.getJSONArray("MenuItems").length(); i++) {
            if (!menu.getJSONArray("MenuItems").getJSONObject(i).has("SubItemOf")) {
                items.put(summary(restaurant, menu.getJSONArray("MenuItems").getJSONObject(i)));
            }
        }
        return new JSONObject().put("MenuCategories", categories).put("MenuItems", items);
    }

    private String photo(JSONObject entry) {
        return entry.isNull("Photo") ? "" : photos + entry.optString("Photo");
    }

    /** A menu item as the menu lists it, with its sub items. */
    private JSONObject summary(JSONObject restaurant, JSONObject item) throws JSONException {
        JSONArray subItems = new JSONArray();
        JSONArray items = restaurant.getJSONObject("Menu").getJSONArray("MenuItems");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optInt("SubItemOf") == item.getInt("MenuItemID")) {
                subItems.put(new JSONObject(items.getJSONObject(i), new String[] {"MenuItemID", "ItemName", "Price"}));
            }
        }
        return new JSONObject(item, new String[] {"MenuItemID", "CategoryID", "ItemName", "Description", "Price", "Pungency"})
                .put("HidePrice", item.optBoolean("HidePrice"))
                .put("Photo", item.opt("Photo"))
                .put("ThumbnailUrl", photo(item))
                .put("SubItems", subItems);
    }

    private JSONObject menuItem(JSONObject restaurant, int id) throws JSONException {
        JSONArray items = restaurant.getJSONObject("Menu").getJSONArray("MenuItems");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt("MenuItemID") == id) {
                return items.getJSONObject(i);
            }
        }
        throw new Refused("That menu item is not available.");
    }

    private static boolean restricted(JSONObject restaurant, JSONObject item, Account account) throws JSONException {
        return item.optBoolean("AgeRestricted") && (account == null || !account.acceptedTerms.contains(restaurant.getInt("RestaurantID")));
    }

    private JSONObject getMenuItem(JSONObject restaurant, Account account, int id) throws JSONException {
        JSONObject item = menuItem(restaurant, id);
        JSONObject reply = new JSONObject(item, new String[] {"MenuItemID", "ItemName", "Description", "Price", "OptionGroups"})
                .put("Photo", item.opt("Photo"))
                .put("ImageUrl", photo(item))
                .put("HideNameField", item.optBoolean("HideNameField"));
        if (restricted(restaurant, item, account)) {
            reply.put("AgeRestrictedTOSUrl", restaurant.getString("TermsUrl"));
        }
        return reply;
    }

    /** Adds a line priced from the menu: the item, and each option with its half for a pizza. */
    private JSONArray addOrderItem(JSONObject restaurant, Account account, JSONObject item) throws JSONException {
        JSONObject menuItem = menuItem(restaurant, item.optInt("ItemID"));
        if (restricted(restaurant, menuItem, account)) {
            throw new Refused("Please accept the terms for this item first.");
        }
        String name = menuItem.getString("ItemName");
        if (!item.optString("Name").trim().isEmpty()) {
            name += " for " + item.optString("Name").trim();
        }
        if (!item.optString("Note").trim().isEmpty()) {
            name += " (" + item.optString("Note").trim() + ")";
        }
        JSONArray options = new JSONArray();
        JSONArray chosen = item.optJSONArray("Options") != null ? item.optJSONArray("Options") : new JSONArray();
        for (int i = 0; i < chosen.length(); i++) {
            JSONObject option = option(menuItem, chosen.getJSONObject(i).optInt("ItemOption"));
            String displayName = option.getString("OptionName");
            if (option.optBoolean("Pizza")) {
                displayName += " (" + HALVES[Math.min(Math.max(chosen.getJSONObject(i).optInt("PizzaStatus"), 0), 3)] + ")";
            }
            options.put(new JSONObject().put("DisplayName", displayName)
                    .put("Quantity", Math.max(1, chosen.getJSONObject(i).optInt("Quantity")))
                    .put("UnitPrice", option.optDouble("Price")));
        }
        Order order = account.order(restaurant.getInt("RestaurantID"));
        order.items.put(new JSONObject().put("OrderItemID", ++lastId).put("ItemName", name)
                .put("Quantity", Math.max(1, item.optInt("Quantity"))).put("UnitPrice", menuItem.optDouble("Price"))
                .put("IsCoupon", false).put("Options", options));
        return new JSONArray().put(orderReply(restaurant, order));
    }

    private static JSONObject option(JSONObject menuItem, int id) throws JSONException {
        JSONArray groups = menuItem.getJSONArray("OptionGroups");
        for (int i = 0; i < groups.length(); i++) {
            JSONArray options = groups.getJSONObject(i).getJSONArray("ItemOptions");
            for (int n = 0; n < options.length(); n++) {
                if (options.getJSONObject(n).getInt("ItemOptionID") == id) {
                    return options.getJSONObject(n);
                }
            }
        }
        throw new Refused("That option is not available.");
    }

    /** The order with its totals: tax on the subtotal, the delivery charge for a delivery. */
    private static JSONObject orderReply(JSONObject restaurant, Order order) throws JSONException {
        double subTotal = subTotal(order, true);
        double minimum = restaurant.optDouble("MinimumOrder", 0);
        String error = count(order.items) == 0 ? "Your order is empty." : subTotal < minimum
                ? String.format(Locale.US, "The minimum order is $%.2f.", minimum) : "";
        return new JSONObject()
                .put("Items", order.items)
                .put("SubTotal", subTotal)
                .put("DeliveryCharge", order.type == 1 ? restaurant.optDouble("DeliveryCharge", 0) : 0)
                .put("Tax", cents(Math.max(0, subTotal) * restaurant.optDouble("TaxRate", 0)))
                .put("Tip", order.tip)
                .put("IsValid", error.isEmpty())
                .put("ValidationError", error)
                .put("CouponResultText", order.couponResult)
                .put("MenuSettings", new JSONObject().put("AcceptTip", restaurant.optBoolean("AcceptTip")));
    }

    /** Each line's quantity times its price with its options, with or without the coupon lines. */
    private static double subTotal(Order order, boolean withCoupons) throws JSONException {
        double subTotal = 0;
        for (int i = 0; i < order.items.length(); i++) {
            JSONObject line = order.items.getJSONObject(i);
            if (withCoupons || !line.getBoolean("IsCoupon")) {
                double unit = line.getDouble("UnitPrice");
                for (int n = 0; n < line.getJSONArray("Options").length(); n++) {
                    JSONObject option = line.getJSONArray("Options").getJSONObject(n);
                    unit += option.getInt("Quantity") * option.getDouble("UnitPrice");
                }
                subTotal += line.getInt("Quantity") * unit;
            }
        }
        return cents(subTotal);
    }

    /** How many items the lines hold, coupons aside. */
    private static int count(JSONArray items) throws JSONException {
        int count = 0;
        for (int i = 0; i < items.length(); i++) {
            count += items.getJSONObject(i).getBoolean("IsCoupon") ? 0 : items.getJSONObject(i).getInt("Quantity");
        }
        return count;
    }

    private static double total(JSONObject order) {
        return cents(order.optDouble("SubTotal") + order.optDouble("DeliveryCharge") + order.optDouble("Tax") + order.optDouble("Tip"));
    }

    private static double cents(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    private JSONArray getUpsell(JSONObject restaurant) throws JSONException {
        JSONArray reply = new JSONArray();
        for (int i = 0; i < restaurant.getJSONArray("Upsell").length(); i++) {
            reply.put(summary(restaurant, menuItem(restaurant, restaurant.getJSONArray("Upsell").getInt(i))));
        }
        return reply;
    }

    /** DeleteOrderItem removes a line, UpdateQuantity sets its quantity. */
    private static JSONArray changeLine(JSONObject restaurant, Order order, JSONObject request) throws JSONException {
        JSONObject update = request.optJSONObject("UpdateItem");
        int id = update != null ? update.optInt("OrderItemID") : request.optInt("OrderItemID");
        for (int i = 0; i < order.items.length(); i++) {
            if (order.items.getJSONObject(i).getInt("OrderItemID") == id) {
                if (update == null) {
                    order.items.remove(i);
                } else {
                    order.items.getJSONObject(i).put("Quantity", Math.max(1, update.optInt("Quantity")));
                }
                break;
            }
        }
        return new JSONArray().put(orderReply(restaurant, order));
    }

    private static JSONArray addTip(JSONObject restaurant, Order order, String amount) throws JSONException {
        if (!restaurant.optBoolean("AcceptTip")) {
            throw new Refused("This restaurant does not take tips.");
        }
        try {
            order.tip = Math.max(0, cents(Double.parseDouble(amount)));
        } catch (NumberFormatException e) {
            throw new Refused("Please enter the tip as an amount.");
        }
        return new JSONArray().put(orderReply(restaurant, order));
    }

    /** Adds one coupon line when the code is known, not on the order yet and its minimum is met. */
    private JSONArray addOrderCoupon(JSONObject restaurant, Order order, String code) throws JSONException {
        JSONObject coupon = null;
        for (int i = 0; i < data.getJSONArray("coupons").length(); i++) {
            if (data.getJSONArray("coupons").getJSONObject(i).getString("Code").equalsIgnoreCase(code)) {
                coupon = data.getJSONArray("coupons").getJSONObject(i);
            }
        }
        String name = coupon == null ? "" : "Coupon " + coupon.getString("Code");
        if (coupon == null) {
            order.couponResult = "That coupon code is unknown.";
        } else if (order.items.toString().contains("\"" + name + "\"")) {
            order.couponResult = "That coupon has already been used.";
        } else if (subTotal(order, false) < coupon.getDouble("Minimum")) {
            order.couponResult = String.format(Locale.US, "That coupon needs an order of $%.2f.", coupon.getDouble("Minimum"));
        } else {
            order.items.put(new JSONObject().put("OrderItemID", ++lastId).put("ItemName", name).put("Quantity", 1)
                    .put("UnitPrice", -coupon.getDouble("Amount")).put("IsCoupon", true).put("Options", new JSONArray()));
            order.couponResult = String.format(Locale.US, "Coupon applied: $%.2f off.", coupon.getDouble("Amount"));
        }
        return new JSONArray().put(orderReply(restaurant, order));
    }

    /** Whether the restaurant is closed at this moment: before its opening, after its closing or all day. */
    private boolean isClosed(JSONObject restaurant) throws JSONException {
        long[] today = window(restaurant, LocalDate.now(clock.withZone(CHICAGO)), clock.millis());
        return today == null || today[0] > clock.millis();
    }

    private JSONObject getSubmitInfo(JSONObject restaurant, Account account) throws JSONException {
        JSONObject info = new JSONObject(account.contact, CONTACT_FIELDS);
        for (String field : BILLING_FIELDS) {
            info.put(field, account.billing.optString(field));
        }
        boolean closed = isClosed(restaurant);
        return info.put("IsClosed", closed)
                .put("StatusMessage", closed ? "We are closed right now. Please order during our opening hours." : "")
                .put("MenuSettings", new JSONObject(restaurant, MENU_SETTINGS));
    }

    /**
     * Places the order: cash, a card (a new one that passes Luhn and has not expired, or a CCData
     * token this service issued to the user) or a gift card with enough balance. The placed order
     * can be kept as a usual, and the current order is emptied.
     */
    private JSONObject submitOrder(JSONObject restaurant, Account account, JSONObject submitted) throws JSONException {
        int restaurantId = restaurant.getInt("RestaurantID");
        Order order = account.order(restaurantId);
        JSONObject reply = new JSONObject().put("Success", false).put("IsClosed", false).put("IsCCDataInvalid", false);
        if (isClosed(restaurant)) {
            return reply.put("IsClosed", true);
        }
        JSONObject placed = orderReply(restaurant, order);
        int payment = submitted == null ? 0 : submitted.optInt("SelectedPayment");
        int bit = payment == 1 ? 1 : payment == 2 ? 2 : payment == 3 ? 4 : 0;
        if (!placed.getBoolean("IsValid") || bit == 0 || (restaurant.optInt("AcceptedPayment") & bit) == 0) {
            return reply;
        }
        double total = total(placed);
        if (payment == 2) {
            if (!submitted.optString("CCCVV").matches("\\d{3,4}")) {
                return reply;
            } else if (submitted.has("CCData")) {
                if (cards.get(submitted.optString("CCData")) != account) {
                    return reply.put("IsCCDataInvalid", true);
                }
            } else {
                String number = submitted.optString("CCNumber").replaceAll("\\s", "");
                YearMonth expiry;
                try {
                    expiry = YearMonth.from(LocalDateTime.parse(submitted.optString("CCExpDate"), TIME));
                } catch (DateTimeParseException e) {
                    return reply;
                }
                if (!number.matches("\\d{13,19}") || !luhn(number) || expiry.isBefore(YearMonth.now(clock.withZone(CHICAGO)))) {
                    return reply;
                }
                String token = UUID.randomUUID().toString();
                cards.put(token, account);
                reply.put("CCData", token);
                account.billing = new JSONObject(submitted, BILLING_FIELDS);
            }
        } else if (payment == 3) {
            Double balance = giftCards.get(submitted.optString("CCNumber").trim());
            if (balance == null || balance < total) {
                return reply;
            }
            giftCards.put(submitted.optString("CCNumber").trim(), cents(balance - total));
        }
        int number = ++lastOrderNumber;
        String usualName = submitted.optString("UsualName").trim();
        if (!usualName.isEmpty()) {
            account.usuals.computeIfAbsent(restaurantId, id -> new JSONArray()).put(new JSONObject().put("UsualID", ++lastId).put("Name", usualName).put("Items", order.items));
        }
        account.contact = new JSONObject(submitted, CONTACT_FIELDS);
        account.orders.remove(restaurantId);
        String type = order.type == 1 ? "Delivery" : order.type == 2 ? "Dine-in" : order.type == 4 ? "In-store" : "Carry-out";
        return reply.put("Success", true)
                .put("IsUsualAdded", !usualName.isEmpty())
                .put("SuccessMessage", "Thank you! Your order number is " + number + ".")
                .put("SuccessInfo", type + (order.asap ? ", as soon as possible" : " at " + order.time))
                .put("SecondarySuccessMessage", String.format(Locale.US, "Total: $%.2f", total));
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
        }
        return sum % 10 == 0;
    }

    /** The user's usuals at a restaurant, each with its item count. */
    private static JSONArray usuals(Account account, int restaurantId) throws JSONException {
        JSONArray reply = new JSONArray();
        JSONArray usuals = account.usuals.computeIfAbsent(restaurantId, id -> new JSONArray());
        for (int i = 0; i < usuals.length(); i++) {
            reply.put(new JSONObject(usuals.getJSONObject(i), new String[] {"UsualID", "Name"})
                    .put("ItemCount", count(usuals.getJSONObject(i).getJSONArray("Items"))));
        }
        return reply;
    }

    /** SetUsual makes a usual's items the current order; DeleteUsual removes it. */
    private JSONArray changeUsual(String method, Account account, int restaurantId, JSONObject usual) throws JSONException {
        JSONArray usuals = account.usuals.computeIfAbsent(restaurantId, id -> new JSONArray());
        for (int i = 0; i < usuals.length(); i++) {
            if (usual != null && usuals.getJSONObject(i).getInt("UsualID") == usual.optInt("UsualID")) {
                if (method.equals("DeleteUsual")) {
                    usuals.remove(i);
                    return usuals(account, restaurantId);
                }
                Order order = account.order(restaurantId);
                order.items = new JSONArray();
                JSONArray items = usuals.getJSONObject(i).getJSONArray("Items");
                for (int n = 0; n < items.length(); n++) {
                    if (!items.getJSONObject(n).getBoolean("IsCoupon")) {
                        order.items.put(new JSONObject(items.getJSONObject(n).toString()).put("OrderItemID", ++lastId));
                    }
                }
                return new JSONArray().put(true);
            }
        }
        throw new Refused("That usual is no longer available.");
    }

    /** The restaurant that the request names: a Message for one this service doesn't know. */
    private JSONObject known(JSONObject request) throws JSONException {
        JSONObject restaurant = restaurant(request);
        if (restaurant == null) {
            throw new Refused("That restaurant is not available.");
        }
        return restaurant;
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
