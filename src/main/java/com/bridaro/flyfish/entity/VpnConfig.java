package com.bridaro.flyfish.entity;

import java.util.List;

/**
 * Answer of initConnection: the session, the cipher (tkey is Base64 of the key text), the routes
 * and DNS (comma separated) of the interface and the tunnel address per carrier.
 */
public class VpnConfig {
    public Boolean ok;
    public String msg;
    public String sessionid;
    public String session;
    public String algorithm;
    public String tkey;
    public String nonce;
    public List<String> routes;
    public String dns;
    public Dhcp dhcp;
    public Pop pop;
    public IpInfo ipinfo;

    public static class Dhcp {
        public String ip;
    }

    public static class Pop {
        public String CUN;
        public String CMN;
        public String CTN;
    }
}
