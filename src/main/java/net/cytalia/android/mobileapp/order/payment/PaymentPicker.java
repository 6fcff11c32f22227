/*
 * Payment method chooser that stays hidden until Initialize fills its spinner from the menu
 * settings JSON. Each accepted method adds an entry whose value is also the index of its
 * ViewFlipper child. Selecting an entry therefore flips between the in-person, credit card and
 * gift card panels. Callers read the choice with getSelectedPaymentMethod and take details from
 * the nested CreditCard and GiftCard views.
 */
package net.cytalia.android.mobileapp.order.payment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import net.cytalia.android.mobileapp.R;
import net.cytalia.android.mobileapp.data.SpinnerItem;

import org.json.JSONObject;

public class PaymentPicker extends LinearLayout implements AdapterView.OnItemSelectedListener {

	private TextView txtPayment;
	private Spinner cmbPaymentType;

	private CreditCard mCreditCard;
	private GiftCard mGiftCard;

	private ViewFlipper vfType;

    public PaymentPicker(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       	inflater.inflate(R.layout.payment, this);
       	// Hidden by default; Initialize shows it only when at least one method is accepted.
       	setVisibility(View.GONE);
       	
       	txtPayment = (TextView) findViewById(R.id.txtPayment);
       	cmbPaymentType = (Spinner) findViewById(R.id.cmbPaymentType);
    	mCreditCard = (CreditCard) findViewById(R.id.pCC);
    	mGiftCard = (GiftCard) findViewById(R.id.pGC);
    	vfType = (ViewFlipper) findViewById(R.id.vfType);

    	cmbPaymentType.setOnItemSelectedListener(this);
    }

	public void Initialize(JSONObject menuSettings) {

		txtPayment.setText(menuSettings.optString("PaymentMethodString", "Payment"));
		
		ArrayAdapter<SpinnerItem<Integer>> paymentAdapter = new ArrayAdapter<SpinnerItem<Integer>>(getContext(), android.R.layout.simple_spinner_item);
		paymentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// AcceptedPayment is a bit mask with 1 for in person, 2 for credit card and 4 for gift
		// card. E.g. 6 lists only Credit Card and Gift Card. A missing key gives 0, so nothing is
		// listed and the view stays hidden.
		if ((menuSettings.optInt("AcceptedPayment") & 1) == 1) paymentAdapter.add(new SpinnerItem<Integer>("In Person / Cash", 0));
		if ((menuSettings.optInt("AcceptedPayment") & 2) == 2) paymentAdapter.add(new SpinnerItem<Integer>("Credit Card", 1));
		if ((menuSettings.optInt("AcceptedPayment") & 4) == 4) paymentAdapter.add(new SpinnerItem<Integer>("Gift Card", 2));
		
		cmbPaymentType.setAdapter(paymentAdapter);
		
		if (!paymentAdapter.isEmpty()) setVisibility(View.VISIBLE); // Show if we have at least 1 payment option
	}

	/**
	 * Adds 1 to the flipper index, e.g. Gift Card with value 2 gives 3. An empty list returns 0.
	 */
	@SuppressWarnings("unchecked")
	public int getSelectedPaymentMethod() {
		// Returns 1 = InPerson, 2 = CreditCard, 3 = GiftCard
		return cmbPaymentType.getCount() > 0 ? ((SpinnerItem<Integer>) cmbPaymentType.getSelectedItem()).value + 1 : 0 ;
	}

	public CreditCard getCreditCard() {
		return mCreditCard;
	}

	public GiftCard getGiftCard() {
		return mGiftCard;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Uses the item's value rather than its position, because skipped methods shift positions.
		// E.g. with mask 6, position 0 is Credit Card and shows child 1.
		vfType.setDisplayedChild(((SpinnerItem<Integer>)parent.getSelectedItem()).value);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Hides the whole picker when the spinner reports no selection.
		setVisibility(View.GONE);
	}

}
