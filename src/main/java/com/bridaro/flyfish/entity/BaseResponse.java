package com.bridaro.flyfish.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Common answer of the API: login (user, ipinfo), invite list, bill (trade and WeChat prepay
 * fields) and order queries.
 */
public class BaseResponse {
    public Boolean ok;
    public String msg;
    public UserInfo user;
    public IpInfo ipinfo;
    public List<InviteInfo> invites;
    public String trade;
    public Order order;
    public String partnerid;
    @SerializedName("prepayid")
    public String prepayId;
    @SerializedName("package")
    public String packageS;
    public String noncestr;
    public Long timestamp;
    public String sign;
}
