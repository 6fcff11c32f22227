/*
 * Wraps a TipPicker in an OK/Cancel dialog for choosing a tip on a given subtotal. Callers use
 * show(subTotal) so the picker has the amount before it appears. OK reports the picker's tip to
 * the optional listener, while Cancel closes without a callback.
 */
package net.cytalia.android.mobileapp.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.cytalia.android.mobileapp.views.TipPicker;

public class TipPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface OnTipChangedListener {
		void onTipChanged(double tip);
	}

	protected OnTipChangedListener mListener;

	protected TipPicker mTipPicker; 
	protected Context mContext;

	public TipPickerDialog(Context context, OnTipChangedListener callback) {
		super(context);
		mTipPicker = new TipPicker(context, null);
		mListener = callback;
		mContext = context;

		setTitle("Add Tip");
		setButton(AlertDialog.BUTTON_POSITIVE, mContext.getApplicationContext().getResources().getText(android.R.string.ok), this);
		setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getApplicationContext().getResources().getText(android.R.string.cancel), this);

		setView(mTipPicker);
	}

	public TipPickerDialog(Context context) {
		this(context, null);
	}

	public void show(double subTotal) {
		mTipPicker.setSubTotal(subTotal);

		super.show();
	}

	public TipPicker getTipPicker() {
		return mTipPicker;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The listener is null when the one-argument constructor was used. Both buttons end by
		// dismissing.
		if (which == AlertDialog.BUTTON_POSITIVE && mListener != null) {
			mListener.onTipChanged(mTipPicker.getTip());
		}
		
		dismiss();
	}
}
