/*
 * Minimal answer carrying only the ok flag and a message.
 */
package com.bridaro.flyfish.entity;

public class VpnInfo {
    public Boolean ok;
    public String msg;
}
