package com.bridaro.flyfish.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UserInfo {
    public String user;
    public String secret;
    /** "Normal" unless the account is banned. */
    public String status;
    /** "yyyy-MM-dd HH:mm:ss" */
    public String created;
    /** "yyyy-MM-dd HH:mm:ss" */
    public String expire;
    public String invitecode;

    /** True when expire is empty or before now. */
    public boolean isVipExpire() throws ParseException {
        if (expire == null || expire.isEmpty()) {
            return true;
        }
        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(expire);
        return date.before(new Date());
    }
}
