// Stand-in for the Shengpay express-pay SDK (com.shengpay.express.smc): the order handed to the client.
package com.shengpay.express.smc.vo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class OrderInfo {
    /** Field name -> value, in the order the signature string lists them. */
    private final Map<String, String> fields = new LinkedHashMap<String, String>();
    private String signMsg = "";

    public void setMerchantNo(String v) { fields.put("merchantNo", v); }
    public void setCharset(String v) { fields.put("charset", v); }
    public void setMerchantOrderNo(String v) { fields.put("merchantOrderNo", v); }
    public void setProductName(String v) { fields.put("productName", v); }
    public void setProductDesc(String v) { fields.put("productDesc", v); }
    public void setCurrency(String v) { fields.put("currency", v); }
    public void setAmount(String v) { fields.put("amount", v); }
    public void setRequestTime(String v) { fields.put("requestTime", v); }
    public void setOutMemberId(String v) { fields.put("outMemberId", v); }
    public void setOutMemberRegistTime(String v) { fields.put("outMemberRegistTime", v); }
    public void setOutMemberRegistIP(String v) { fields.put("outMemberRegistIP", v); }
    public void setOutMemberVerifyStatus(String v) { fields.put("outMemberVerifyStatus", v); }
    public void setOutMemberName(String v) { fields.put("outMemberName", v); }
    public void setOutMemberMobile(String v) { fields.put("outMemberMobile", v); }
    public void setNotifyUrl(String v) { fields.put("notifyUrl", v); }
    public void setUserIP(String v) { fields.put("userIP", v); }
    public void setExts(String v) { fields.put("exts", v); }
    public void setSignType(String v) { fields.put("signType", v); }

    public void setSignMsg(String signMsg) { this.signMsg = signMsg; }

    public String getSignMsg() { return signMsg; }

    /** The string the merchant signs: the set fields joined as name=value with "&". */
    public String getSignOriginal() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
        }
        return sb.toString();
    }

    public JSONObject getOrderJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, String> e : fields.entrySet()) {
                json.put(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
            json.put("signMsg", signMsg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
