/*
 * One entry of BaseResponse.invites; the invite list shows user as-is.
 */
package com.bridaro.flyfish.entity;

public class InviteInfo {
    public String user;
}
