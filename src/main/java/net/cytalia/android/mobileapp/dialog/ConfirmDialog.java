/*
 * Shows a Yes/No confirmation dialog as soon as it is constructed, with the message taken from a
 * string resource. Only Yes calls back. It passes the optional id given at construction, so one
 * listener can tell which item was confirmed. No just cancels the dialog.
 */
package net.cytalia.android.mobileapp.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.cytalia.android.mobileapp.R;

public class ConfirmDialog extends AlertDialog implements DialogInterface.OnClickListener{

	private OnConfirmListener confirmFunction;

    public interface OnConfirmListener {
        void onClick(DialogInterface dialog, int which, long id);
    }
    
    long mId = 0;
    
    public ConfirmDialog(Context context, int message, OnConfirmListener confirmFunction) {
        super(context);
        
		this.confirmFunction = confirmFunction;
        setMessage(context.getApplicationContext().getResources().getText(message));
        // Not cancelable, so the back key cannot close it; the user must pick Yes or No.
        setCancelable(false);
        setButton(AlertDialog.BUTTON_POSITIVE, context.getApplicationContext().getResources().getText(R.string.yes), this);
        setButton(AlertDialog.BUTTON_NEGATIVE, context.getApplicationContext().getResources().getText(R.string.no), this);

        show();
    }

    public ConfirmDialog(Context context, long id, int message, OnConfirmListener confirmFunction) {
    	this(context, message, confirmFunction);
    	// This runs after the delegated constructor has already shown the dialog, which works
    	// because mId is only read when a button is clicked.
    	mId = id;
    }
    
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		switch (which)
		{
		case BUTTON_NEGATIVE:
			dialog.cancel();
			break;
		case BUTTON_POSITIVE:
			confirmFunction.onClick(dialog, which, mId);
			break;
		}
		
	}
	
	public long getItemId()
	{
		return mId;
	}
	
}
