package net.cytalia.android.mobileapp.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceHelper {

	//singleton shared preferences and editor, shared by all instances
	private static SharedPreferences mPreferences;
	private static SharedPreferences.Editor mEditor;

    /**
     * Creates a new PreferenceHelper. This just inits mPreferences and mEditor if they haven't been already.
     *
     * @param context
     */
	public PreferenceHelper(Context context) {
		//if we haven't created preferences yet, get them from the manager.
		if(mPreferences == null) {
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if(mEditor == null) {
			mEditor = mPreferences.edit();
		}
	}

    /**
     * Saves all of our changes out of memory
     */
    public void savePreferences() {
        // commit() writes synchronously and flushes every pending put from all instances, not only
        // this one's.
        mEditor.commit();
    }


    /**
     * The stored login token.
     * @return the user token
     */
	public String getUserToken()	{
		// Returns "" when no token has been stored.
		return mPreferences.getString("userToken", "");
	}
	public void setUserToken(String userToken) {
		mEditor.putString("userToken", userToken);
	}

    /**
     * The stored login name.
     * @return the user name
     */
    public String getUserName()	{
        return mPreferences.getString("userName", "");
    }
    public void setUserName(String userName) {
        mEditor.putString("userName", userName);
    }

    /**
     * the id of the current restaurant: 0 if none is stored.
     */
	public int getCurrentRestaurant() {
		return mPreferences.getInt("currentRestaurant", 0);
	}
	public void setCurrentRestaurant(int restaurantId) {
		mEditor.putInt("currentRestaurant", restaurantId);
	}

    /**
     * the stored app id: -1 if none is stored.
     */
	public int getAppId() {
		return mPreferences.getInt("appId", -1);
	}
	public void setAppId(int appId) {
		mEditor.putInt("appId", appId);
	}

    /**
     * the current order total: 0 if none is stored.
     */
    public float getCurrentTotal() {
        return mPreferences.getFloat("currentTotal", 0);
    }
    public void setCurrentTotal(float currentTotal) {
        mEditor.putFloat("currentTotal", currentTotal);
    }

    /**
     * Whether the user should never be asked about the location again. Committed immediately.
     */
    public void setNeverAskLocation(boolean neverAsk)	{mEditor.putBoolean("neverAskLocation", neverAsk).commit();}
    public boolean isNeverAskLocation() {
        return mPreferences.getBoolean("neverAskLocation", false);
    }

    /**
     * Whether the upsell step has been completed. Committed immediately.
     */
    public void setUpsellCompleted(boolean completed) {mEditor.putBoolean("upsellCompleted", completed).commit();}
    public boolean isUpsellCompleted() {
        return mPreferences.getBoolean("upsellCompleted", false);
    }
}
