/*
 * Builds an on-screen choice for one option group described by a JSON object, then reads the
 * user's choices back and checks them against the group's bounds. update fills the inflated
 * layout: an exclusive group becomes a spinner of option names, and any other group becomes a
 * column of checkboxes, each tagged with an OrderItemOption. Rows flagged QtyEnabled open a
 * QtyPickerDialog with the row's tag when checked. validate, getSelectedQty and getSelectedOptions
 * all read mOptionGroup, so update must run before them.
 */
package net.cytalia.android.mobileapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;

import net.cytalia.android.mobileapp.R;
import net.cytalia.android.mobileapp.dialog.QtyPickerDialog;
import net.cytalia.android.mobileapp.order.OrderItemOption;

import org.json.JSONObject;

public class OptionGroupView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

	protected Context ctx;
	protected LayoutInflater inflater;
	/**
	 * One static formatter for the device's default locale, used for the price suffix on option
	 * names.
	 */
	static final NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
    protected QtyPickerDialog mQtyPickerDialog;
	protected JSONObject mOptionGroup;
	
	//show from an XML tag
	public OptionGroupView(Context context, AttributeSet attrs) {
		// This constructor never calls update, so mOptionGroup stays null until update is called
		// by hand.
		super(context, attrs);
		ctx = context;
        mQtyPickerDialog =new QtyPickerDialog(ctx);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.optiongroup, this);

	}
	
	//show from a JSON object
	public OptionGroupView(Context context,JSONObject optionGroup) {
		super(context,null);
		ctx = context;
        mQtyPickerDialog = new QtyPickerDialog(ctx);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.optiongroup, this);
		update(optionGroup);
	}
	
	/**
	 * Make sure that all of the item options are within the limit and minimums.
	 * 
	 */

    /**
     * returns true if the selection is validated: sets an error message if not.
     * @return
     */
	public Boolean validate() {
        // optInt gives 0 for a missing key, and 0 means there is no bound on that side.
        final int limit = mOptionGroup.optInt("Limit");
        final int minimum = mOptionGroup.optInt("Minimum");
        Boolean valid;

        final int selected = getSelectedQty();
        final TextView lblError = (TextView)findViewById(R.id.lblError);
        lblError.setVisibility(View.GONE);

        // Limit is checked before Minimum: with Limit 3 and Minimum 1, a selection of 4 shows the
        // limit error, 0 shows the minimum error, and 2 passes.
        if(!((selected <= limit) | (limit == 0))) {
            lblError.setText(String.format(getResources().getString(R.string.error_limit_exceeded),limit));
            lblError.setVisibility(View.VISIBLE);
            valid = false;
        } else if(!((selected >= minimum) | (minimum == 0))) {
            lblError.setText(String.format(getResources().getString(R.string.error_below_minimum),minimum));
            lblError.setVisibility(View.VISIBLE);
            valid = false;
        } else
        {
            valid = true;
        }
        return valid;
    }

    /**
     * Change what initial view to use based on the group selection settings and JSON options
     * @param optionGroup
     */
	public void update(JSONObject optionGroup) {
		mOptionGroup = optionGroup;
		
		//set the title.
		TextView lblGroupName = (TextView)findViewById(R.id.lblGroupName);
		lblGroupName.setText(mOptionGroup.optString("GroupName"));
		
		Spinner cmbOption = (Spinner)findViewById(R.id.cmbOption);
		LinearLayout llOption = (LinearLayout)findViewById(R.id.llOptions);
		
		//if this is an exclusive selection, show a combo box. Otherwise, it's a list of checkboxes.
		if(optionGroup.optBoolean("Exclusive")) {
            // Options go into the adapter in ItemOptions order, so a spinner position is also the
            // index into ItemOptions that getSelectedOptions uses.
            final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(ctx, android.R.layout.simple_spinner_item);
           
			for (int i = 0; i < mOptionGroup.optJSONArray("ItemOptions").length(); i++) {
                String itemName = mOptionGroup.optJSONArray("ItemOptions").optJSONObject(i).optString("OptionName");
                // optDouble gives NaN for a missing Price, which fails the > 0 test, so only
                // priced options get a suffix such as " (add $1.50)" in a US locale.
                if(mOptionGroup.optJSONArray("ItemOptions").optJSONObject(i).optDouble("Price") > 0) itemName += " (add " + currencyFormatter.format(mOptionGroup.optJSONArray("ItemOptions").optJSONObject(i).optDouble("Price")) + ")";
				adapter.add(itemName);
			}
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			cmbOption.setAdapter(adapter);
			
			llOption.setVisibility(View.GONE);
		} else  {
			// Each call adds rows to llOptions without removing earlier ones.
			for (int i = 0; i < mOptionGroup.optJSONArray("ItemOptions").length(); i++) {
				LinearLayout itemRow = new LinearLayout(ctx);
				inflater.inflate(R.layout.optiongroup_option, itemRow);
				
				String itemName = mOptionGroup.optJSONArray("ItemOptions").optJSONObject(i).optString("OptionName");
                if(mOptionGroup.optJSONArray("ItemOptions").optJSONObject(i).optDouble("Price") > 0) itemName += " (add " + currencyFormatter.format(mOptionGroup.optJSONArray("ItemOptions").optJSONObject(i).optDouble("Price")) + ")";
	            
		        final CheckBox mCheckbox =  ((CheckBox)itemRow.findViewById(R.id.chkOption));
		        mCheckbox.setText(itemName);
                // The tag holds the option's id and Pizza flag; getSelectedOptions returns this
                // same object, so anything later set on it carries into the selection.
                mCheckbox.setTag(new OrderItemOption(mOptionGroup.optJSONArray("ItemOptions").optJSONObject(i).optInt("ItemOptionID"),mOptionGroup.optJSONArray("ItemOptions").optJSONObject(i).optBoolean("Pizza")));
                // Only QtyEnabled rows get the listener; other rows keep the tag's own quantity.
                if(mOptionGroup.optJSONArray("ItemOptions").optJSONObject(i).optBoolean("QtyEnabled")) mCheckbox.setOnCheckedChangeListener(this);

		        llOption.addView(itemRow);

			}
			cmbOption.setVisibility(View.GONE);
		}
		
	}

    /**
     * Returns the quantity of how many options are ordered.
     * @return
     */
    public int getSelectedQty() {
        int ret;
        if(mOptionGroup.optBoolean("Exclusive"))
        {
            // An exclusive group counts as exactly one selection, whatever the spinner shows.
            ret = 1;
        }
        else
        {
            ret = 0;
            final LinearLayout llOption = (LinearLayout)findViewById(R.id.llOptions);
            for(int i=0;i<llOption.getChildCount();i++)
            {
                final CheckBox mCheck = (((CheckBox)llOption.getChildAt(i).findViewById(R.id.chkOption)));
                if(mCheck.isChecked())
                {
                    // Adds each checked tag's quantity rather than 1 per box.
                    ret += ((OrderItemOption)mCheck.getTag()).getQuantity();
                }
            }
        }
        return ret;
    }
	
	/**
	 * Return an array of OrderItemOptions representing the items currently checked.
	 * 
	 * 
	 */
	public ArrayList<OrderItemOption> getSelectedOptions() {
		ArrayList<OrderItemOption> ret = new ArrayList<OrderItemOption>();

        final LinearLayout llOption = (LinearLayout)findViewById(R.id.llOptions);
        final Spinner cmbOption = (Spinner)findViewById(R.id.cmbOption);
        OrderItemOption mItem;

        // Spinner visibility stands in for the Exclusive flag, since update hides the spinner only
        // for non-exclusive groups.
        if(cmbOption.getVisibility() == View.VISIBLE) {
            // A fresh OrderItemOption is made for the picked position on each call, unlike the
            // checkbox case, which returns the stored tags.
            mItem = new OrderItemOption(mOptionGroup.optJSONArray("ItemOptions").optJSONObject(cmbOption.getSelectedItemPosition()).optInt("ItemOptionID"),1 ,0);
            ret.add(mItem);
        } else {
            for(int i=0;i<llOption.getChildCount();i++) {
                final CheckBox chkOption = (CheckBox)llOption.getChildAt(i).findViewById(R.id.chkOption);
                if(chkOption.isChecked()) {
                    mItem = (OrderItemOption)chkOption.getTag();
                    ret.add(mItem);
                }
            }
        }
		return ret;
	}

    @Override
    public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
        // Unchecking does nothing, so the dialog opens only when a row is turned on.
        if(isChecked) {
            mQtyPickerDialog.show((OrderItemOption)buttonView.getTag());
        }
    }
}
