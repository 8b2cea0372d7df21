package com.misarel.gsp.android.payment;

public class PaymentAgent {

    private static String paymentHost;

    /**
     * The payment server's base url, ending in '/'.
     */
    public static String getPaymentHost() {
        return paymentHost;
    }

    public static void setPaymentHost(String host) {
        paymentHost = host;
    }
}
