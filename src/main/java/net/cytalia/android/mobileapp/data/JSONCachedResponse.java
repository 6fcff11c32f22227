/*
 * Pairs a JSON reply with the moment it stops being valid.
 */
package net.cytalia.android.mobileapp.data;

import java.util.Date;

import org.json.JSONArray;

public class JSONCachedResponse {

	protected JSONArray mResponse;
	protected Date mExpires;

	/**
	 * duration is in seconds; with 3600 the entry expires one hour after construction.
	 */
	public JSONCachedResponse(JSONArray response, long duration) {
		this.mResponse = response;
		this.mExpires = new Date(new Date().getTime() + 1000 * duration);
	}

	public Date getExpires() {
		return mExpires;
	}

	public void setExpires(Date expires) {
		this.mExpires = expires;
	}

	public JSONArray getResponse() {
		return mResponse;
	}

	public void setResponse(JSONArray response) {
		this.mResponse = response;
	}

	/**
	 * Valid only strictly before the expiry instant.
	 */
	public boolean isValid() {
		return (new Date().getTime() < this.getExpires().getTime());
	}

}
