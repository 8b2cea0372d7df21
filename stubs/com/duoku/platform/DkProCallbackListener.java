package com.duoku.platform;

/**
 * Stand-in for the Duoku SDK's callback types (a billing service, not part of this project).
 */
public class DkProCallbackListener {

    public interface OnExitChargeCenterListener {
        void doOrderCheck(boolean needcheck, String orderid);
    }
}
