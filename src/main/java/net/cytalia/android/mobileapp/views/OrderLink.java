/*
 * Binds the activity's lblOrder button to the stored order total and, on click, opens
 * OrderActivity once the upsell step is marked complete, and UpsellListActivity otherwise.
 */
package net.cytalia.android.mobileapp.views;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import java.text.NumberFormat;

import net.cytalia.android.mobileapp.OrderActivity;
import net.cytalia.android.mobileapp.R;
import net.cytalia.android.mobileapp.UpsellListActivity;
import net.cytalia.android.mobileapp.preferences.PreferenceHelper;

/**
 * View Link that proceeds to an order
 *
 */

public class OrderLink implements View.OnClickListener {

	private Button mButton;
	private Activity mActivity;
	private PreferenceHelper mPrefs;
	static final NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();

	public OrderLink(Activity activity) {
		mActivity = activity;
		// The activity's content view must already hold lblOrder when this runs, or findViewById
		// returns null.
		mButton = (Button)mActivity.findViewById(R.id.lblOrder);
		mPrefs = new PreferenceHelper(activity);
        mButton.setVisibility(View.VISIBLE);
		mButton.setOnClickListener(this);
		updateTotal();
	}

	//go to the order, or to the upsell list if it hasn't been completed yet
	@Override
	public void onClick(View v) {
        final Intent i = new Intent();
        if(mPrefs.isUpsellCompleted()) {
            i.setClass(mActivity, OrderActivity.class);
        } else {
            i.setClass(mActivity, UpsellListActivity.class);
        }

        mActivity.startActivity(i);

	}
	
	public void updateTotal() {
		// Shows the committed total in the default-locale currency format; a total put through
		// setCurrentTotal shows here only after savePreferences commits it.
		mButton.setText(currencyFormatter.format(mPrefs.getCurrentTotal()));		
	}
}
