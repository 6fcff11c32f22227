/*
 * Gift card payment form holding a single card number field inflated from its layout. isValid only
 * checks that the number is not empty; when it is, it shows a toast and returns false. getGCNumber
 * returns the raw text.
 */
package net.cytalia.android.mobileapp.order.payment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import net.cytalia.android.mobileapp.R;

public class GiftCard extends LinearLayout {

	protected LayoutInflater inflater;
	
	protected EditText txtGCNumber;

	public GiftCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.payment_giftcard, this);
		
		txtGCNumber = (EditText) findViewById(R.id.txtGCNumber);
	}
	
	public boolean isValid() {
		// Starts true and is cleared only when an error message was set.
		boolean isValid = true;
		
		int mErrorMessage = 0;

		// validate everything
		if (getGCNumber().length() == 0) {
			mErrorMessage = R.string.checkout_gcfieldsrequired;
		}

		if (mErrorMessage != 0)
		{
			isValid = false;
			Toast.makeText(getContext(), mErrorMessage, Toast.LENGTH_LONG).show();
		}
		
		return isValid;
	}

	public String getGCNumber() {
		return txtGCNumber.getText().toString();
	}

}
