/*
 * Holds recent replies in memory, keyed by a request's hashCode, for at most 3600 seconds each and
 * at most 20 entries by default. One shared instance is created on the first getInstance call.
 */
package net.cytalia.android.mobileapp.data;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public final class JSONRequestCache {

	private HashMap<Integer, JSONCachedResponse> mResponseCache;
	private int mCacheSize = 20;
	private int mCacheDuration = 3600;

	private static JSONRequestCache instance = null;

	private JSONRequestCache() {
		mResponseCache = new HashMap<Integer, JSONCachedResponse>(28);
	}

	public int getCacheSize() {
		return mCacheSize;
	}

	public void setCacheSize(int cacheSize) {
		this.mCacheSize = cacheSize;
	}

	public int getCacheDuration() {
		return mCacheDuration;
	}

	public void setCacheDuration(int cacheDuration) {
		this.mCacheDuration = cacheDuration;
	}

	public static JSONRequestCache getInstance() {
		if (instance == null) {
			instance = new JSONRequestCache();
		}
		return instance;
	}

	public JSONArray get(JSONRequest request) {
		JSONArray ret = null;
		// An expired entry is removed as soon as it is read and reported as a miss.
		JSONCachedResponse response = mResponseCache.get(request.hashCode());
		if (response != null) {
			if (response.isValid()) {
				ret = response.getResponse();
			} else {
				mResponseCache.remove(request.hashCode());
			}
		}
		return ret;
	}

	public void put(JSONRequest request, JSONArray response) {
		JSONCachedResponse item = new JSONCachedResponse(response, getCacheDuration());
		// A request with the same hash replaces its entry without growing the map.
		mResponseCache.put(request.hashCode(), item);
		// Over capacity: evict the entry that expires first
		if (mResponseCache.size() > getCacheSize()) {
			// With one duration for all entries this drops the oldest put, e.g. the 21st distinct
			// put drops the first. One entry leaves per put, so lowering the size later does not
			// shrink a fuller map.
			Map.Entry<Integer, JSONCachedResponse> oldResponse = null;
			for (Map.Entry<Integer, JSONCachedResponse> entry : mResponseCache.entrySet()) {
				if (oldResponse != null) {
					if (entry.getValue().getExpires().before(oldResponse.getValue().getExpires())) {
						oldResponse = entry;
					}
				} else {
					oldResponse = entry;
				}
			}
			mResponseCache.remove(oldResponse.getKey());
		}
	}

}
