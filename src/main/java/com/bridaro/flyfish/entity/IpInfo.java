package com.bridaro.flyfish.entity;

public class IpInfo {
    /** Carrier code: CTN, CUN or CMN. */
    public String ISP;
}
