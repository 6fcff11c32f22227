/*
 * Edits an OrderItemOption's quantity and pizza status in a QtyPicker dialog. Use show(option)
 * rather than the plain show(), because it loads the picker from the option and keeps the option
 * for onClick. The OK button writes both values back into that same object and then dismisses.
 */
package net.cytalia.android.mobileapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import net.cytalia.android.mobileapp.R;
import net.cytalia.android.mobileapp.order.OrderItemOption;
import net.cytalia.android.mobileapp.views.QtyPicker;

public class QtyPickerDialog extends Dialog implements View.OnClickListener {

	public interface OnQuantityChangedListener {
		void onQuantityChanged(OrderItemOption orderItemOption);
	}
	
	// The callback
	private OnQuantityChangedListener mListener;
	private QtyPicker mQtyPicker;
	private OrderItemOption mOrderItemOption;
	
	public QtyPickerDialog(Context context, OnQuantityChangedListener callback) {
		super(context);
		
		mQtyPicker = new QtyPicker(context, null);
		mListener = callback;
		
		setContentView(mQtyPicker);
		
		setTitle("Options");
		setCancelable(false);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		mQtyPicker.findViewById(R.id.btnOk).setOnClickListener(this);
	}
	
	public QtyPickerDialog(Context context) {
		this(context, null);
	}
	
	public void show(OrderItemOption orderItemOption) {
		
		mOrderItemOption = orderItemOption;
		mQtyPicker.setToppingMode(mOrderItemOption.isPizza());
		mQtyPicker.setQuantity(mOrderItemOption.getQuantity());
		mQtyPicker.setPizzaStatus(mOrderItemOption.getPizzaStatus());
		super.show();
	}
	
	public OrderItemOption getValues() {
		return mOrderItemOption;
	}

	@Override
	public void onClick(View v) {
		// A change is judged on quantity alone and must be worked out before the write-back below.
		// A pizza status change by itself updates the option but fires no callback, and a null
		// listener never fires.
		boolean changed = (mListener != null && mQtyPicker.getQuantity() != mOrderItemOption.getQuantity());
		mOrderItemOption.setQuantity(mQtyPicker.getQuantity());
		mOrderItemOption.setPizzaStatus(mQtyPicker.getPizzaStatus());
		
		if (changed) {
			mListener.onQuantityChanged(mOrderItemOption);
		}
		
		dismiss();
	}
}
