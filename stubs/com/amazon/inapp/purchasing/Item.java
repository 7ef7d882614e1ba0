/* Stand-in for the Amazon in-app purchasing SDK (see PurchasingManager): an item of the catalogue. */
package com.amazon.inapp.purchasing;

/**
 * Holds only SKU and price; the SDK's Item also has a title, description and item type.
 */
public final class Item
{
	final String sku;
	final String price;

	public Item(String sku, String price)
	{
		this.sku = sku;
		this.price = price;
	}

	public String toString()
	{
		return "Item(" + sku + ", " + price + ")";
	}
}
