package net.cytalia.android.mobileapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import net.cytalia.android.mobileapp.R;

public class QtyPicker extends LinearLayout {

	protected Context ctx;
	protected LayoutInflater inflater;
	
	protected Spinner cmbQty;
	protected CheckBox chkDouble;
	protected Spinner cmbPizza;

	public QtyPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.qtypicker, this);
		cmbQty = (Spinner)findViewById(R.id.cmbQty);
		chkDouble = (CheckBox)findViewById(R.id.chkDouble);
		cmbPizza = (Spinner)findViewById(R.id.cmbPizza);		
	}
	
	/**
	 * Sets the display of the control to one of two display modes:
	 * - topping selection
	 * - item quantity
	 */
	public void setToppingMode(Boolean mode) {
		if(mode) {
			cmbQty.setVisibility(View.GONE);
			chkDouble.setVisibility(View.VISIBLE);
			cmbPizza.setVisibility(View.VISIBLE);
		} else {
			cmbQty.setVisibility(View.VISIBLE);
			chkDouble.setVisibility(View.GONE);
			cmbPizza.setVisibility(View.GONE);			
		}
		setVisibility(View.VISIBLE);
	}

    /**
     * Before setToppingMode is called, the result depends on the visibility cmbQty has in the
     * layout.
     */
    public boolean isToppingMode() {
        return cmbQty.getVisibility() != View.VISIBLE;
    }

	/**
	 * Sets the quantity to the passed value
	 * @param quantity
	 */
	public void setQuantity(int quantity) {
		if(isToppingMode()) {
			chkDouble.setChecked((quantity == 2));
		} else {
			cmbQty.setSelection(quantity - 1);
		}
	}
	
	/**
	 * Parses the value of the quantity selected.
	 */
	public int getQuantity() {
        int quantity = 1;
		try {
			if(isToppingMode() && chkDouble.isChecked()) {
				quantity = 2;
			} else if(isToppingMode() == false) {
				quantity = Integer.parseInt(cmbQty.getSelectedItem().toString()); 
			}
		} catch(NumberFormatException ex) {
			
		}
		return quantity;
	}
	
	/**
	 * Shows the passed pizza status, the value getPizzaStatus gives: its position plus one. The 0
	 * of a new option shows the first position.
	 * @param pizzaStatus
	 */
	public void setPizzaStatus(int pizzaStatus) {
		if(isToppingMode()) {
			cmbPizza.setSelection(Math.max(pizzaStatus - 1, 0));
		}
	}
	
	/**
	 * Parses the value of the pizza status selected
	 */
	public int getPizzaStatus() {
		// 0 means the picker isn't in topping mode. Otherwise the value starts at 1.
		return isToppingMode() ? cmbPizza.getSelectedItemPosition() + 1 : 0;
	}
}
