package com.weltenix.imnotme;

/**
 * One credit pack offered in the buy dialog: its Google Play price and sku, and the PayPal price
 * the back end lists for the same sku (null when it lists none).
 */
public class Product {
    public String price;
    public String title;
    public String sku;
    public int imageResId;
    public int imagePaddingPx;
    public String paypalPrice;
}
