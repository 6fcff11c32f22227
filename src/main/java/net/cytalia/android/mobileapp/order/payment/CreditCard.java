/*
 * Credit card payment form that either picks a saved card or takes a new card's number, CVV,
 * expiry and billing details. Saved cards are text files under scd in the app's files directory.
 * Each file is named from card type, last four digits and MMyy expiry; that name without .txt is
 * the spinner label and the file text is the value getCCData returns. The card spinner always ends
 * with New Card, and whether it is selected decides the visible layout, the CVV field read and the
 * checks isValid runs.
 */
package net.cytalia.android.mobileapp.order.payment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.cytalia.android.mobileapp.R;
import net.cytalia.android.mobileapp.data.SpinnerItem;
import net.cytalia.android.mobileapp.utility.FileUtility;

public class CreditCard extends LinearLayout {

	protected LayoutInflater inflater;

	/**
	 * Gives the two-digit month then two-digit year used in saved card file names.
	 */
	SimpleDateFormat expDateFormat = new SimpleDateFormat("MMyy", Locale.US);

	protected ViewGroup savedCardLayout;
	protected LinearLayout newCardLayout;
	protected EditText txtCCNumber;
	protected Spinner cmbCards;
	protected Spinner cmbMonth;
	protected Spinner cmbYear;
	protected EditText txtCCCVV;
	protected EditText txtCVV;
	protected EditText txtBillingName;
	protected EditText txtBillingAddress;
	protected EditText txtBillingZip;
	protected CheckBox chkSave;
	protected ImageView btnDelete;


	public CreditCard(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.payment_cc, this);

		savedCardLayout = (ViewGroup) findViewById(R.id.savedCardlayout);
		newCardLayout = (LinearLayout) findViewById(R.id.newCardlayout);
		txtCCNumber = (EditText) findViewById(R.id.txtCCNumber);
		cmbCards = (Spinner) findViewById(R.id.cmbCards);
		cmbMonth = (Spinner) findViewById(R.id.cmbMonth);
		cmbYear = (Spinner) findViewById(R.id.cmbYear);
		txtCCCVV = (EditText) findViewById(R.id.txtCCCVV);
		txtCVV = (EditText) findViewById(R.id.txtCVV);
		txtBillingName = (EditText) findViewById(R.id.txtBillingName);
		txtBillingAddress = (EditText) findViewById(R.id.txtBillingAddress);
		txtBillingZip = (EditText) findViewById(R.id.txtBillingZip);
		chkSave = (CheckBox) findViewById(R.id.chkSave);

		btnDelete = (ImageView) findViewById(R.id.btnDelete);

		loadCreditCardData();
		
		InitSpinners();
	}

	private void InitSpinners() {

		DateFormatSymbols dfs = new DateFormatSymbols();
		Date d = new Date();

		ArrayAdapter<SpinnerItem<Integer>> monthAdapter = new ArrayAdapter<SpinnerItem<Integer>>(getContext(), android.R.layout.simple_spinner_item);
		monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ArrayAdapter<SpinnerItem<Integer>> yearAdapter = new ArrayAdapter<SpinnerItem<Integer>>(getContext(), android.R.layout.simple_spinner_item);
		yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// The placeholder sits at position 0 with value -1; isValid rejects position 0 before
		// getExp would hand that -1 to Calendar as a month.
		monthAdapter.add(new SpinnerItem<Integer>("Select Month", -1));
		int x = 0;
		// Build our month & year lists...
		for (x = 0; x <= 11; x++) {
			// Values are zero-based to match Calendar months while labels show x+1, e.g. x=0 gives
			// " 1 - " followed by the locale's first month name.
			monthAdapter.add(new SpinnerItem<Integer>(String.format("%2d - %s", x+1, dfs.getMonths()[x]), x));
		}

		// Date.getYear counts from 1900, so this lists the current year and the next 20, 21
		// entries. There is no year placeholder, so the first entry, the current year, starts
		// selected.
		for (x = (d.getYear() + 1900); x <= (d.getYear() + 1920); x++)
			yearAdapter.add(new SpinnerItem<Integer>(String.valueOf(x), x));

		cmbMonth.setAdapter(monthAdapter);
		cmbYear.setAdapter(yearAdapter);
	}

	public boolean isValid() {
		int mErrorMessage = 0;

		// A saved card needs only its CVV, read through getCVV from txtCVV; the billing fields are
		// ignored.
		if (hasCCData())
		{
			if (getCVV().length() == 0) 
			{
				Toast.makeText(getContext(), "Please enter CVV", Toast.LENGTH_LONG).show();				
			}
			else return true;
		}
		else 
		{
			// validate everything
			if (getCCNumber().length() == 0 || getCVV().length() == 0
					|| getName().length() == 0 || getAddress().length() == 0 || getZip().length() == 0) {
				// Any empty field is reported ahead of the expiry and number checks, so a single
				// message is shown.
				mErrorMessage = R.string.checkout_ccfieldsrequired;
			}
			else
			{
				// The month's placeholder has no month to check
				if (cmbMonth.getSelectedItemPosition() == 0 || !isValidExp(getExp()))
					mErrorMessage = R.string.checkout_ccexpinvalid;
				else if (!isValidCC(getCCNumber()))
					mErrorMessage = R.string.checkout_ccnumberinvalid;
			}

			// Each failure shows one toast and falls through to return false.
			if (mErrorMessage != 0)
			{
				Toast.makeText(getContext(), mErrorMessage, Toast.LENGTH_LONG).show();
			}
			else return true;
		}
		return false;
	}


	public void saveCreditCardData(String data) {

		// Only a new card with Save checked is written; choosing a saved card never rewrites its
		// file.
		if (newCardLayout.getVisibility() == View.VISIBLE &&
				chkSave.isChecked()) {
			
			// mkdirs creates the scd folder on the first save.
			File directory = new File(getCCDataPath());
			directory.mkdirs();

			// The name is built from the current number and expiry with append off. A later card
			// with the same type, last four digits and expiry replaces the earlier file.
			File file = new File(getCCDataFileName());
			// A write failure is only printed; the caller gets no signal.
			try {
				FileOutputStream outputStream = new FileOutputStream(file, false);			
				outputStream.write(data.getBytes());
				outputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
	}

	protected void loadCreditCardData() {
		final ArrayAdapter<SpinnerItem<String>> cardAdapter = new ArrayAdapter<SpinnerItem<String>>(getContext(), android.R.layout.simple_spinner_item);
		cardAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		File directory = new File(getCCDataPath());

		// listFiles returns null when the folder does not exist yet, in which case the list holds
		// only New Card.
		if (directory.listFiles() != null) {
			for (File file : directory.listFiles()) {
				try {
					// The substring drops the four-character .txt suffix to get the label. A file
					// that fails to read is left out of the list.
					cardAdapter.add(new SpinnerItem<String>(file.getName().substring(0, file.getName().length() - 4), FileUtility.getStringFromFile(file.getAbsolutePath())));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// New Card is always last. Its empty value is never read as card data, because hasCCData
		// excludes the last position.
		cardAdapter.add(new SpinnerItem<String>("New Card", ""));

		cmbCards.setAdapter(cardAdapter);

		cmbCards.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// The last position is New Card, which shows the full form and hides the
				// saved-card CVV and delete button. Any other position is a saved card.
				if (position == cardAdapter.getCount() -1) {
					newCardLayout.setVisibility(View.VISIBLE);
					txtCVV.setVisibility(View.GONE);
					btnDelete.setVisibility(View.GONE);
				}
				else {
					newCardLayout.setVisibility(View.GONE);
					txtCVV.setVisibility(View.VISIBLE);
					btnDelete.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

		// More than one entry means saved cards exist, so the chooser is shown. After that, its
		// selection listener decides whether the new card form appears.
		if (cardAdapter.getCount() > 1) {
			newCardLayout.setVisibility(View.GONE);
			savedCardLayout.setVisibility(View.VISIBLE);
		}
		else {
			newCardLayout.setVisibility(View.VISIBLE);
			savedCardLayout.setVisibility(View.GONE);
		}


		btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
				adb.setTitle("Confirm Delete");
				adb.setMessage("Are you sure you wish to delete the card:\n\n" + ((SpinnerItem<?>) cmbCards.getSelectedItem()).text);
				adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deleting reloads the list, which rebuilds the adapter and re-registers
						// both listeners.
						deleteCreditCardData();
					}
				});
				adb.setNegativeButton("No", null);
				adb.show();
			}
		});

	}

	public void deleteCreditCardData() {
		// The file is found from the selected label plus .txt, the reverse of how
		// loadCreditCardData builds the label.
		File file = new File(getCCDataPath() + "/" + ((SpinnerItem<?>) cmbCards.getSelectedItem()).text + ".txt");

		file.delete();

		loadCreditCardData();
	}




	protected String getCCDataFileName() {
		return getCCDataFileName(getCCNumber(), getExp());
	}

	protected String getCCDataPath() {
		return String.format("%s/scd", getContext().getFilesDir());
	}

	protected String getCCDataFileName(String cardNumber, Date expDate) {
		return String.format("%s/%s.txt", getCCDataPath(), getCCName(cardNumber, expDate));
	}


	protected String getCCName(String cardNumber, Date expDate) {
		String cardType = "";
		// The first digit picks the type label, e.g. a number starting with 4 gives VISA. Any
		// other first digit leaves the type empty.
		switch (cardNumber.charAt(0)) {
		case '3':
			cardType="AMEX"; 
			break;
		case '4':
			cardType="VISA";
			break;
		case '5': 
			cardType="MC";
			break;
		case '6':
			cardType="DISC";
			break;
		}

		// Math.max keeps numbers shorter than four digits whole. E.g. 4111111111111111 gives "VISA
		// 1111 Exp " followed by the MMyy expiry.
		return String.format("%s %s Exp %s", cardType, cardNumber.substring(Math.max(0, cardNumber.length() - 4)), expDateFormat.format(expDate));
	}

	public boolean hasCCData() {
		// True only when saved cards exist and one of them is selected, not the trailing New Card.
		return (cmbCards.getCount() > 1) && cmbCards.getSelectedItemPosition() != cmbCards.getCount() -1;
	}

	@SuppressWarnings("unchecked")
	public String getCCData() {
		return ((SpinnerItem<String>) cmbCards.getSelectedItem()).value;
	}

	public String getCCNumber() {
		return txtCCNumber.getText().toString();
	}

	@SuppressWarnings("unchecked")
	public Date getExp() {
		Calendar cal = Calendar.getInstance();
		// The day is fixed to the 1st and the month value is already zero-based as Calendar
		// expects. The time of day keeps the current clock value.
		cal.set(((SpinnerItem<Integer>) cmbYear.getSelectedItem()).value, ((SpinnerItem<Integer>) cmbMonth.getSelectedItem()).value, 1);
		return cal.getTime();
	}



	public String getCVV() {
		// Saved cards use the short CVV field; a new card uses the one inside the new card form.
		return hasCCData() ? txtCVV.getText().toString() : txtCCCVV.getText().toString();
	}

	public String getName() {
		return txtBillingName.getText().toString();
	}

	public void setName(String name) {
		txtBillingName.setText(name);
	}

	public String getAddress() {
		return txtBillingAddress.getText().toString();
	}

	public void setAddress(String address) {
		txtBillingAddress.setText(address);
	}

	public String getZip() {
		return txtBillingZip.getText().toString();
	}

	public void setZip(String zip) {
		txtBillingZip.setText(zip);
	}		


	// Luhn checksum
	public static boolean isValidCC(String number) {

		// The second row holds each digit doubled with 9 taken off results above 9, e.g. 7 doubles
		// to 14 and gives 5.
		final int[][] sumTable = {{0,1,2,3,4,5,6,7,8,9},{0,2,4,6,8,1,3,5,7,9}}; 
		int sum = 0, flip = 0;

		// Walks from the rightmost digit with flip alternating rows, so every second digit from
		// the right is doubled. E.g. 79927398713 sums to 70 and passes.
		for (int i = number.length() - 1; i >= 0; i--) 
			sum += sumTable[flip++ & 0x1][Character.digit(number.charAt(i), 10)];

		return sum % 10 == 0;
	}

	public static boolean isValidExp(Date exp)
	{
		Calendar cal = Calendar.getInstance();
		// Compares against the first of the current month at midnight. A card expiring this month
		// still passes, since getExp also uses day 1 with a later time of day.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0 ,0 ,0);
		return exp.getTime() >= cal.getTime().getTime();
	}






}
