/*
 * Fills the list with each object element of a JSON array after passing it through filterObject;
 * non-object elements and null filter results are dropped.
 */
package net.cytalia.android.mobileapp.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONArrayAdapter extends ArrayAdapter<JSONObject> {

	protected LayoutInflater inflater;
	protected int resourceId = 0;

	public JSONArrayAdapter(Context context, int resourceId, JSONArray objects) {
		super(context, 0);
		if (objects != null) {
			for (int i = 0; i < objects.length(); i++) {
				JSONObject mItem = filterObject(objects.optJSONObject(i));
				if (mItem != null) {
					super.add(mItem);
				}
			}
		}
		this.resourceId = resourceId;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Called from the constructor, so an override runs before subclass fields are set.
	 */
	public JSONObject filterObject(JSONObject object) {
		return object;
	}

}
