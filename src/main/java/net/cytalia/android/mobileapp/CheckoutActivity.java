/*
 * Collects customer contact details and a payment method, then submits an order to the server and
 * opens the confirmation screen. Each time the screen resumes it asks the server for GetSubmitInfo
 * for the current restaurant, and the reply fills the form, configures the PaymentPicker from its
 * MenuSettings and may show a status notice. Pressing submit validates the form, builds an Order
 * object and sends SubmitOrderForResponse. onPostExecute receives both replies and tells them
 * apart by method name. The menu settings kept from the first reply are handed to
 * CheckoutCompleteActivity after a successful submit.
 */
package net.cytalia.android.mobileapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import net.cytalia.android.mobileapp.data.JSONAsyncTask;
import net.cytalia.android.mobileapp.data.JSONRequest;
import net.cytalia.android.mobileapp.order.payment.PaymentPicker;
import net.cytalia.android.mobileapp.preferences.PreferenceHelper;
import net.cytalia.android.mobileapp.utility.JSONUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutActivity extends Activity implements JSONAsyncTask.OnJSONAsyncTaskExecuted {
	
	protected EditText txtName, txtPhone, txtEmail, txtNotes, txtUsual;
	protected PaymentPicker cmbPicker;
	protected PreferenceHelper mPrefs;
	/**
	 * MenuSettings from the GetSubmitInfo reply, later passed to the completion screen as a string
	 * extra; it stays null until that reply arrives.
	 */
	protected JSONObject mMenuSettings;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkout);
        txtName = (EditText)findViewById(R.id.txtName);
        txtPhone = (EditText)findViewById(R.id.txtPhone);
        txtEmail = (EditText)findViewById(R.id.txtEmail);
        txtNotes = (EditText)findViewById(R.id.txtNotes);
        txtUsual = (EditText)findViewById(R.id.txtUsual);
        cmbPicker = (PaymentPicker)findViewById(R.id.cmbPicker);

    	mPrefs = new PreferenceHelper(this);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        // Runs on every resume rather than once in onCreate, so returning to this screen reloads
        // the server values and overwrites whatever the user had typed; the reply is delivered to
        // onPostExecute below.
        JSONAsyncTask getTask = new JSONAsyncTask(this, R.string.load_progress, "GetSubmitInfo", this);
        getTask.getJSONRequest().addParameter("RestaurantID", mPrefs.getCurrentRestaurant());
        getTask.execute();
    }
    
    public void btnSubmit_onClick(View sender) {
    	String msg = "";
    	// Required fields are checked in the order name, phone, email, and only the first missing
    	// one is reported; for example, a blank name and a blank phone show just the name message.
    	if(TextUtils.isEmpty(txtName.getText().toString())) msg = "You must enter your name";
    	else if(TextUtils.isEmpty(txtPhone.getText().toString())) msg = "You must enter your phone number";
    	else if(TextUtils.isEmpty(txtEmail.getText().toString())) msg = "You must enter your email address";

    	// Payment method 2 is a credit card, 3 is a gift card
    	if(!TextUtils.isEmpty(msg))
    		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    	else if((cmbPicker.getSelectedPaymentMethod() == 2 && !cmbPicker.getCreditCard().isValid()) || (cmbPicker.getSelectedPaymentMethod() == 3 && !cmbPicker.getGiftCard().isValid()))
    		return;
    	else {
    		// Reached only when all three required fields are filled and the chosen card, if any,
    		// passed isValid; an invalid card returns above without a message from this method.
    		JSONRequest jsonRequest = new JSONRequest(this, "SubmitOrderForResponse");
        	jsonRequest.addParameter("RestaurantID", mPrefs.getCurrentRestaurant());

    		JSONObject updateInfo = new JSONObject();
    		try {
                updateInfo.put("Name", txtName.getText().toString());
                updateInfo.put("Phone", txtPhone.getText().toString());
                updateInfo.put("EmailAddress", txtEmail.getText().toString());
                updateInfo.put("Notes", txtNotes.getText().toString());
                if(!txtUsual.getText().toString().equals(""))
					updateInfo.put("UsualName", txtUsual.getText().toString());
                updateInfo.put("SelectedPayment", cmbPicker.getSelectedPaymentMethod());
				updateInfo.put("Source", "2");
                // With stored card data (hasCCData), only that saved value is sent in place of the
                // number, expiry and billing details; the CVV at the end of this block is sent in
                // both cases.
                if(cmbPicker.getSelectedPaymentMethod() == 2) {
                	if(cmbPicker.getCreditCard().hasCCData())
    					updateInfo.put("CCData", cmbPicker.getCreditCard().getCCData());
                	else {
    					updateInfo.put("CCNumber", cmbPicker.getCreditCard().getCCNumber());
    					updateInfo.put("CCExpDate", JSONUtility.dateToJsonString(cmbPicker.getCreditCard().getExp()));
						updateInfo.put("BillingName", cmbPicker.getCreditCard().getName());
						updateInfo.put("BillingAddress", cmbPicker.getCreditCard().getAddress());
						updateInfo.put("BillingZip", cmbPicker.getCreditCard().getZip());
                	}
					updateInfo.put("CCCVV", cmbPicker.getCreditCard().getCVV());
                }
                if(cmbPicker.getSelectedPaymentMethod() == 3) {
					// A gift card number travels under the same CCNumber key as a card number, and
					// SelectedPayment tells the server which kind it is.
					updateInfo.put("CCNumber", cmbPicker.getGiftCard().getGCNumber());
                }
                // If any put throws, the stack trace is printed and the request below is still
                // sent with whatever was added before the failure.
                jsonRequest.getJSONSendObject().put("Order", updateInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}

    		new JSONAsyncTask(this, R.string.load_progress, jsonRequest, this).execute();
    	}
    }

	@Override
	public void onPostExecute(JSONAsyncTask sender, JSONRequest request) {
		// Any reply whose method name is not GetSubmitInfo is treated as the reply to the order
		// submission.
		if(request.getMethodName() == "GetSubmitInfo") {
			// Both calls return an array whose first element holds the result object.
			final JSONObject mItem = request.getResponse().optJSONObject(0);

			mMenuSettings = mItem.optJSONObject("MenuSettings");
			txtName.setText(mItem.optString("Name"));
        	txtPhone.setText(mItem.optString("Phone"));
        	txtEmail.setText(mItem.optString("EmailAddress"));
        	txtNotes.setText(mItem.optString("Notes"));
        	// The picker is initialized from the menu settings before the saved billing name,
        	// address and zip are written into its credit card fields.
        	cmbPicker.Initialize(mMenuSettings);
        	cmbPicker.getCreditCard().setName(mItem.optString("BillingName"));
        	cmbPicker.getCreditCard().setAddress(mItem.optString("BillingAddress"));
        	cmbPicker.getCreditCard().setZip(mItem.optString("BillingZip"));

        	// An empty or missing StatusMessage shows nothing. Otherwise OK dismisses the notice
        	// and closes checkout only when IsClosed is true, so a notice alone still lets the
        	// user order.
        	if(!mItem.optString("StatusMessage").equals("")) {
        		new AlertDialog.Builder(this)
        		.setTitle("Notice")
        		.setMessage(mItem.optString("StatusMessage"))
        		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        		    public void onClick(DialogInterface dialog, int whichButton) {
         		        // User clicked OK button
        		    	if(mItem.optBoolean("IsClosed", false))
        		    		finish();
        		    }
        		}).show();
        	}
		} else {
			JSONObject response = request.getResponse().optJSONObject(0);
			if(response.optBoolean("Success")) {
				// Card data returned by the server is handed to the picker's credit card to save.
				if(response.has("CCData"))
					cmbPicker.getCreditCard().saveCreditCardData(response.optString("CCData"));

				Intent i = new Intent(this, CheckoutCompleteActivity.class);
				// Extras carry the JSON as strings, which CheckoutCompleteActivity parses back.
				// This activity is not finished, so it stays under the completion screen.
				i.putExtra("menuSettings", mMenuSettings.toString());
				i.putExtra("response", response.toString());
				startActivity(i);

				if(response.optBoolean("IsUsualAdded"))
					Toast.makeText(this, R.string.checkout_usualadded, Toast.LENGTH_LONG).show();
			} else if(response.optBoolean("IsClosed", false) == true) {
				new AlertDialog.Builder(this)
        		.setTitle("Notice")
        		.setMessage("We can not place your order at this time.  The restuarant may be closed or not accepting orders.  Please try again later.")
        		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        		    public void onClick(DialogInterface dialog, int whichButton) {
         		        // User clicked OK button
        		        finish();
        		    }
        		}).show();
			} else if(response.optBoolean("IsCCDataInvalid", false) == true) {
				new AlertDialog.Builder(this)
        		.setTitle("Notice")
        		.setMessage("The credit card information you supplied is invalid, would you like to remove it?")
        		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        		    // Yes deletes the stored card data; No just dismisses the dialog and keeps it.
        		    public void onClick(DialogInterface dialog, int whichButton) {
         		        // User clicked Yes button
        		        cmbPicker.getCreditCard().deleteCreditCardData();
        		    }
        		})
        		.setNegativeButton("No", null).show();
			} else
				Toast.makeText(this, R.string.checkout_failed, Toast.LENGTH_LONG).show();
		}
	}
}
