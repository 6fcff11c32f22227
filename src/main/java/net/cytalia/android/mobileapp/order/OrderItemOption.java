/*
 * Mutable holder for one item option's quantity, pizza status and pizza flag. It is passed by
 * reference, so edits made in QtyPickerDialog land in the caller's object.
 */
package net.cytalia.android.mobileapp.order;

public class OrderItemOption {

	int pizzaStatus = 0;
	int itemOption = 0;
	int quantity = 1;

	boolean pizza = false;

    /**
     * Leaves the pizza flag false from its initialiser.
     */
    public OrderItemOption(int itemOption, int quantity, int pizzaStatus) {
    	this.itemOption = itemOption;
    	this.quantity = quantity;
    	this.pizzaStatus = pizzaStatus;
    }
    
    /**
     * Leaves quantity at 1 and pizza status at 0 from the field initialisers.
     */
    public OrderItemOption(int itemOption, boolean pizza) {
    	this.itemOption = itemOption;
    	this.pizza = pizza;
    }
    
	public int getPizzaStatus() {
		return pizzaStatus;
	}
	public void setPizzaStatus(int pizzaStatus) {
		this.pizzaStatus = pizzaStatus;
	}
	public int getItemOption() {
		return itemOption;
	}
	public void setItemOption(int itemOption) {
		this.itemOption = itemOption;
	}
	public int getQuantity() {
		return quantity;
	}
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	public boolean isPizza() {
		return pizza;
	}
	public void setPizza(boolean pizza) {
		this.pizza = pizza;
	}

    
}
