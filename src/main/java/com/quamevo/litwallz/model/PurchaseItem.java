/*
 * Product model of the subscription screen, built from fixed defaults and then updated in place:
 * the SKU and price text can be replaced, and purchasable can be turned off.
 */
package com.quamevo.litwallz.model;

import java.util.ArrayList;

/**
 * A product of the subscription screen: its SKU, whether it is a subscription, its price text
 * and whether it can be bought. The price text is a default until billing reports the real one.
 */
public class PurchaseItem {
    private String sku;
    private boolean subscription;
    private String price;
    /**
     * True until set otherwise, so every default product starts out buyable.
     */
    private boolean purchasable = true;

    public PurchaseItem(String sku, boolean subscription, String price) {
        this.sku = sku;
        this.subscription = subscription;
        this.price = price;
    }

    /** In the order of the subscription screen: month, three months, year, lifetime. */
    public static ArrayList<PurchaseItem> defaultItems() {
        // Builds a fresh list of fresh objects on each call, so changes to the items of one list
        // never show in another.
        ArrayList<PurchaseItem> items = new ArrayList<>();
        items.add(new PurchaseItem("litwallzpro1", true, "$1.99"));
        items.add(new PurchaseItem("litwallzpro3", true, "$4.99"));
        items.add(new PurchaseItem("litwallzpro12", true, "$14.99"));
        items.add(new PurchaseItem("litwallzlifetime", false, "$29.99"));
        return items;
    }

    /** A new list of the products, for billing to fill in. */
    public static ArrayList<PurchaseItem> getList() {
        // Same as defaultItems, so each call returns new objects.
        return defaultItems();
    }

    public String getId() {
        // The SKU serves as the item's id.
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public boolean isSubscription() {
        return subscription;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setPurchasable(boolean purchasable) {
        this.purchasable = purchasable;
    }
}
