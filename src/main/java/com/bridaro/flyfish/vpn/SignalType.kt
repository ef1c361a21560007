/*
 * Pairs each signal kind with the integer code SignalHandle sends and matches on receipt.
 */
package com.bridaro.flyfish.vpn

enum class SignalType(val code:Int) {
    ReqRegister(100),
    RegisterSuccess(101),
    ReqKeepalive(102),
    KeepaliveSuccess(103),
    Reconnect(104),
    ReqDisconnect(105),
    DisconnectSuccess(106),
    ReqExpired(107),
    RespExpired(108),
    Unkown(109);
}
