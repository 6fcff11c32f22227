/*
 * Describes one call to the web service: the method name is appended to the base address from
 * resources, parameters collect in a JSON object, and request posts them through HttpClient,
 * keeping either the reply array or an error message. Replies can be kept in JSONRequestCache,
 * keyed by hashCode.
 */
package net.cytalia.android.mobileapp.data;

import android.content.Context;

import net.cytalia.android.mobileapp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONRequest {

	private String mURL;
	private String mMethod;
	private JSONObject mJSONSend;
	private JSONArray mJSONResponse;
	private String mError;
	private boolean mUseCaching = false;

	private JSONRequest(Context ctx, String methodName, Boolean secure, Boolean useCaching) {
		this.mJSONSend = new JSONObject();
		this.mMethod = methodName;
		this.mUseCaching = useCaching;
		String baseUrl = ctx.getString(R.string.webservice_baseurl);
		String scheme = "http";
		if (secure && !baseUrl.startsWith("localhost")) {
			scheme = "https";
		}
		this.mURL = String.format("%s://%s/%s", scheme, baseUrl, methodName);
	}

	public JSONRequest(Context ctx, String methodName) {
		this(ctx, methodName, true, false);
	}

	public String getMethodName() {
		return this.mMethod;
	}

	public JSONObject getJSONSendObject() {
		return this.mJSONSend;
	}

	public JSONArray getResponse() {
		return this.mJSONResponse;
	}

	public String getError() {
		return this.mError;
	}

	public void setUseCaching(boolean value) {
		this.mUseCaching = value;
	}

	/**
	 * putOpt stores nothing when value is null, so an existing key keeps its old value. The
	 * numeric overloads send strings too, e.g. 1.5 becomes "1.5".
	 */
	public void addParameter(String name, String value) {
		try {
			mJSONSend.putOpt(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addParameter(String name, double value) {
		addParameter(name, String.valueOf(value));
	}

	public void addParameter(String name, int value) {
		addParameter(name, String.valueOf(value));
	}

	public void addParameter(String name, long value) {
		addParameter(name, String.valueOf(value));
	}

	/**
	 * Cleared first so a result or error from an earlier call is never returned. A cache hit skips the
	 * network. A cached null reads back as a miss and is fetched again.
	 */
	public JSONArray request(Context ctx) {
		this.mJSONResponse = null;
		this.mError = null;
		if (mUseCaching) {
			mJSONResponse = JSONRequestCache.getInstance().get(this);
		}
		if (this.mJSONResponse == null) {
			try {
				this.mJSONResponse = HttpClient.SendHttpPost(ctx, this.mURL, this.mJSONSend);
				if (mUseCaching) {
					JSONRequestCache.getInstance().put(this, mJSONResponse);
				}
			} catch (HttpClient.ApiHttpRequestException e) {
				// On failure the response stays null, the message is kept for getError, and
				// nothing is cached.
				this.mError = e.getMessage();
			}
		}
		return this.mJSONResponse;
	}

	/**
	 * Built from the URL and the serialized parameters, so adding a parameter after a request
	 * changes the cache key.
	 */
	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + this.mURL.hashCode();
		result = 31 * result + this.mJSONSend.toString().hashCode();
		return result;
	}

}
