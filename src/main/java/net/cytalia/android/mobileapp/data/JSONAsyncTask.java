/*
 * Runs one JSONRequest off the main thread while a progress dialog shows a message from a string
 * resource, then reports back on the main thread. A non-null response goes to the listener;
 * otherwise a non-empty error message is shown as a toast. The request must be set, by a
 * constructor or by setJSONRequest, before execute, since doInBackground calls it directly.
 */
package net.cytalia.android.mobileapp.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

public class JSONAsyncTask extends AsyncTask<String, Void, Void> {

	protected Context context;
	protected JSONRequest jsonRequest;
	protected ProgressDialog dialog;
	protected int messageResourceId;
	protected OnJSONAsyncTaskExecuted listener;

	public JSONAsyncTask(Context context, int messageResourceId, JSONRequest jsonRequest, OnJSONAsyncTaskExecuted listener) {
		this(context, messageResourceId, listener);
		this.jsonRequest = jsonRequest;
	}

	public JSONAsyncTask(Context context, int messageResourceId, String methodName, OnJSONAsyncTaskExecuted listener) {
		this(context, messageResourceId, listener);
		this.jsonRequest = new JSONRequest(context, methodName);
	}

	public JSONAsyncTask(Context context, int messageResourceId, OnJSONAsyncTaskExecuted listener) {
		this.context = context;
		this.listener = listener;
		this.messageResourceId = messageResourceId;
	}

	public JSONRequest getJSONRequest() {
		return this.jsonRequest;
	}

	public void setJSONRequest(JSONRequest jsonRequest) {
		this.jsonRequest = jsonRequest;
	}

	@Override
	protected void onPreExecute() {
		this.dialog = new ProgressDialog(this.context);
		this.dialog.setMessage(context.getString(this.messageResourceId));
		this.dialog.show();
	}

	@Override
	protected Void doInBackground(String... params) {
		// The string params are ignored; the request's own URL and parameters are used.
		this.jsonRequest.request(context);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// With no listener nothing is reported, not even the error toast; a null response with no
		// error, as after a 403 redirect to login, shows nothing.
		if (this.listener != null) {
			if (jsonRequest.getResponse() != null) {
				this.listener.onPostExecute(this, jsonRequest);
			} else {
				if (!TextUtils.isEmpty(jsonRequest.getError())) {
					Toast.makeText(context, jsonRequest.getError(), Toast.LENGTH_LONG).show();
				}
			}
		}
		this.dialog.dismiss();
	}

	public void setOnJSONAsyncTaskExecuteListener(OnJSONAsyncTaskExecuted listener) {
		this.listener = listener;
	}

	public static interface OnJSONAsyncTaskExecuted {
		public void onPostExecute(JSONAsyncTask task, JSONRequest jsonRequest);
	}

}
