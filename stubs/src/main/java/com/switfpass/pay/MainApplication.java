// Stand-in for the SwiftPass pay SDK (com.switfpass.pay): the trade type names.
package com.switfpass.pay;

public class MainApplication {
    public static final String PAY_WX_WAP = "pay.weixin.wappay";
}
