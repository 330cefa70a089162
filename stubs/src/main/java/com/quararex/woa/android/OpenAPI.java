// Stand-in for the carrier SDK class OpenAPI: status texts for the codes the login task reports.
package com.quararex.woa.android;

public class OpenAPI {

    public static String getStatusText(int code) {
        switch (code) {
            case -10801102:
                return "登录成功";
            case -10801101:
                return "需要输入手机号码";
            case -10801032:
                return "没有体验账号";
            case -10801019:
                return "正在登录中，请稍候";
            case -10801207:
                return "手机号码不能包含\"+\"";
            case -10801204:
                return "手机号码格式错误";
            case -10801205:
                return "手机号码长度应为9到25位";
            case -10801002:
                return "登录异常";
            default:
                return "未知错误(" + code + ")";
        }
    }
}
