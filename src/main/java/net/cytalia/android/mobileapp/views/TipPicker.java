/*
 * Lets the user enter a tip by hand, or fill it from buttons that apply 10, 15 or 20 percent to a
 * subtotal. setSubTotal must be called first, since the subtotal starts at 0 and the buttons would
 * then write ".00".
 */
package net.cytalia.android.mobileapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.cytalia.android.mobileapp.R;

public class TipPicker extends LinearLayout implements View.OnClickListener {

	protected double subTotal = 0;

	protected EditText txtTip;
	protected Context ctx;
	protected LayoutInflater inflater;
	/**
	 * "#.00" drops a leading zero, so 12.5 gives "12.50" and 0.5 gives ".50". Double.valueOf still
	 * parses ".50", and the point is a point in every locale.
	 */
	protected DecimalFormat decimalFormatter = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));

	public TipPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tippicker, this);
		txtTip = (EditText)findViewById(R.id.txtTip);

		Button btnAdd10 = ((Button)findViewById(R.id.btnAddTip10));
		btnAdd10.setOnClickListener(this);
		
        Button btnAdd15 = ((Button)findViewById(R.id.btnAddTip15));
        btnAdd15.setOnClickListener(this);
        
        Button btnAdd20 = ((Button)findViewById(R.id.btnAddTip20));
        btnAdd20.setOnClickListener(this);
	}
	
	public void setTip(double tip) {
		txtTip.setText(decimalFormatter.format(tip));
	}
	
	public double getTip() {
        // An empty field is first rewritten as "0.00", and text that fails to parse leaves the
        // result at 0.
        if(txtTip.getText().toString().equals("")) txtTip.setText("0.00");
		double tip = 0;
		try {
			tip =  Double.valueOf(txtTip.getText().toString());
		} catch(NumberFormatException ex) {
			
		}
		return tip;
	}
	
	/**
	 * The value is only stored; the tip field is not recalculated until a tip button is clicked.
	 */
	public void setSubTotal(double subTotal) {
		this.subTotal = subTotal;
	}

	@Override
	public void onClick(View v) {
		// Any click on a view other than the 10 and 15 percent buttons falls through to the 20
		// percent branch.
		if(v.getId()==R.id.btnAddTip10) {
			setTip(subTotal * .1);
		} else if(v.getId()==R.id.btnAddTip15) {
            // With a subtotal of 42, this gives 6.3, shown as "6.30".
            setTip(subTotal * .15);
        } else  
        {
            setTip(subTotal * .2);
        }
	}

}
