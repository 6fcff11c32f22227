/*
 * Pairs a label with a value; toString returns the label, so text must be set before display.
 */
package net.cytalia.android.mobileapp.data;

public class SpinnerItem<T> {

	public CharSequence text;
	public T value;
	
	public SpinnerItem() {
	}
	
	public SpinnerItem(CharSequence text, T value) {
		this.text = text;
		this.value = value;
	}
	
	@Override
    public String toString() {
        return text.toString();
    }
	
}
