// Stand-in for the Shengpay express-pay SDK (com.shengpay.express.smc): the trade states the client returns.
package com.shengpay.express.smc.enums;

public enum TransStatus {
    SUCCESS, FAILED, UNFINISHED;

    public static boolean isSuccess(String returnValue) {
        return SUCCESS.name().equalsIgnoreCase(returnValue);
    }

    public static boolean isFailed(String returnValue) {
        return FAILED.name().equalsIgnoreCase(returnValue);
    }
}
