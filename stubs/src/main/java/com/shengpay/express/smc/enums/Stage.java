// Stand-in for the Shengpay express-pay SDK (com.shengpay.express.smc): the environment the client runs against.
package com.shengpay.express.smc.enums;

public enum Stage {
    TEST, PROD
}
