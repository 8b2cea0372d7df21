package com.misarel.gsp.android.payment;

/**
 * A product on sale in a payment channel.
 */
public class Sku {
}
