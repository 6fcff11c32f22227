package net.cytalia.android.mobileapp.preferences;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class CacheHelper {
		
	public static void SaveString(String data,String fileName) {
		try (BufferedWriter bWriter = new BufferedWriter(new FileWriter(fileName),1024)) {
			bWriter.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public static String LoadString(String fileName) {
		String mRet = null;
		try (BufferedReader bReader = new BufferedReader(new FileReader(fileName),1024)) {
			// Only the first line is returned, and null for an empty file; JSONArray.toString
			// escapes line breaks, so a saved array comes back whole.
			mRet = bReader.readLine();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return mRet;
	}
	
	public static void SaveJSONArray(JSONArray array,Context context,String file) {
        SaveString(array.toString(),context.getCacheDir() + "/" + file + ".cache");
	}

	public static JSONArray LoadJSONArray(Context context,String file) {
		JSONArray mRet = null;				
			try {
				mRet = new JSONArray(LoadString(context.getCacheDir() + "/" + file + ".cache"));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
                e.printStackTrace();
            }
		
		return mRet;
	}
}
