/*
 * A LinearLayout row that carries a quantity, which is 1 until setQty changes it; nothing here
 * reads or checks the value.
 */
package net.cytalia.android.mobileapp.views;

import android.content.Context;
import android.widget.LinearLayout;

public class OptionGroupOption extends LinearLayout {
    private int mQty = 1;

    public OptionGroupOption(Context context) {
        super(context);
    }

    public  void setQty(int qty) {
        mQty = qty;
    }

    public int getQty() {
        return mQty;
    }
}
