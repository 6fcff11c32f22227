package net.cytalia.android.mobileapp.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Scanner;

import net.cytalia.android.mobileapp.LoginActivity;
import net.cytalia.android.mobileapp.preferences.PreferenceHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpClient {

	private static final String TAG = "HttpClient";

	/**
	 * Posts json to URL and returns the reply as a JSON array. The reply may be a bare array or an
	 * object whose "d" member is the array. Returns null after a 403 redirect; any other failure
	 * throws.
	 */
	public static JSONArray SendHttpPost(Context ctx, String URL, JSONObject json) throws ApiHttpRequestException {
		String resultString = null;
		int statusCode = 0;
		JSONArray jsonObjRecv = null;
		try {
			Log.d(TAG, json.toString(2));
			URL url = new URL(URL);
			PreferenceHelper prefs = new PreferenceHelper(ctx);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Accept", "application/json");
			urlConnection.setRequestProperty("Content-type", "application/json; charset=utf-8");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			// The stored token goes out with every request. An "x-RenewToken" header in the reply
			// replaces it.
			urlConnection.setRequestProperty("x-UserToken", prefs.getUserToken());
			urlConnection.setRequestProperty("User-Agent", getUserAgent(null, ctx));
			urlConnection.setDoOutput(true);
			OutputStream os = urlConnection.getOutputStream();
			try {
				String jsonInputString = json.toString();
				byte[] input = jsonInputString.getBytes("utf-8");
				os.write(input, 0, input.length);
			} finally {
				os.close();
			}
			long t = System.currentTimeMillis();
			BufferedReader br = null;
			try {
				// HttpURLConnection throws FileNotFoundException here for error statuses, whose
				// body is read from the error stream below.
				br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
				StringBuilder response = new StringBuilder();
				String responseLine = null;
				while ((responseLine = br.readLine()) != null) {
					// Lines are trimmed and joined with no separator, so line breaks in the body
					// are lost.
					response.append(responseLine.trim());
				}
				resultString = response.toString();
				br.close();
			} catch (FileNotFoundException fnfex) {
				// A 403 sends the user back to the login screen
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
					Intent i = new Intent(ctx, LoginActivity.class);
					ctx.startActivity(i);
					return null;
				}
				// Any other error status carries its reason in the body, read as it is.
				InputStream error = urlConnection.getErrorStream();
				if (error != null) {
					resultString = new Scanner(error, "utf-8").useDelimiter("\\A").next();
				}
			} finally {
				if (br != null) {
					br.close();
				}
				urlConnection.disconnect();
			}
			Log.i(TAG, "HTTPResponse received in [" + (System.currentTimeMillis() - t) + "ms]");
			// Kept for the 409 check on the JSON error path.
			statusCode = urlConnection.getResponseCode();
			// The server may hand out a renewed user token
			String ticket = urlConnection.getHeaderField("x-RenewToken");
			if (ticket != null && ticket != prefs.getUserToken()) {
				prefs.setUserToken(ticket);
				prefs.savePreferences();
			}
			String total = urlConnection.getHeaderField("x-Total");
			if (total != null) {
				// A non-numeric header makes Float.valueOf throw, which ends in the generic
				// handler.
				prefs.setCurrentTotal(Float.valueOf(total));
				prefs.savePreferences();
			}
			// Any object without "d", and any value that is not an array, is treated as an error reply.
			Object jsonElement = new JSONTokener(resultString).nextValue();
			if (jsonElement instanceof JSONObject) {
				JSONObject obj = (JSONObject) jsonElement;
				if (obj.has("d")) {
					jsonObjRecv = obj.optJSONArray("d");
				} else {
					throw new JSONException("Result not an array");
				}
			} else if (jsonElement instanceof JSONArray) {
				jsonObjRecv = (JSONArray) jsonElement;
			} else {
				throw new JSONException("Result not an array");
			}
			Log.d(TAG, "<jsonobject>\n" + jsonObjRecv.toString() + "\n</jsonobject>");
		} catch (JSONException e) {
			try {
				// An error body carrying "Message" becomes the exception text. That exception is
				// not a JSONException, so it escapes the inner catch and leaves the method.
				JSONObject jsonError = new JSONObject(resultString);
				Log.e(TAG, jsonError.toString(2));
				throw new ApiHttpRequestException(jsonError.getString("Message"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// A 409 reply is plain text. Its message is the body with "null\n" and remaining
			// newlines removed.
			if (statusCode == HttpURLConnection.HTTP_CONFLICT) {
				throw new ApiHttpRequestException(resultString.replace("null\n", "").replace("\n", ""));
			}
			throw new ApiHttpRequestException("Error during request");
		} catch (Exception e) {
			e.printStackTrace();
			// Any other failure, such as no reply body, still reaches the user.
			throw new ApiHttpRequestException("Error during request");
		}
		return jsonObjRecv;
	}

	/**
	 * Builds "package/version (Linux; U; Android release; locale; product)". A non-null default
	 * agent is appended after a space.
	 */
	private static String getUserAgent(String defaultHttpClientUserAgent, Context ctx) {
		String versionName;
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// The running app's own package is looked up; a miss is rethrown unchecked.
			throw new RuntimeException(e);
		}

		StringBuilder ret = new StringBuilder();
		ret.append(ctx.getPackageName());
		ret.append("/");
		ret.append(versionName);
		ret.append(" (");

		ret.append("Linux; U; Android " + android.os.Build.VERSION.RELEASE);
		ret.append("; ");
		ret.append(Locale.getDefault());
		ret.append("; ");
		ret.append(android.os.Build.PRODUCT);

		ret.append(")");

		if (defaultHttpClientUserAgent != null) {
			ret.append(" ");
			ret.append(defaultHttpClientUserAgent);
		}

		return ret.toString();
	}

	/**
	 * Its message ends up in JSONRequest.getError and is shown to the user.
	 */
	public static class ApiHttpRequestException extends Exception {
		private static final long serialVersionUID = 8064141943017848505L;

		public ApiHttpRequestException(String message) {
			super(message);
		}

	}

}
