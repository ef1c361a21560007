/*
 * A fixed set of action names; each constant's name is spelled exactly as written here.
 */
package com.bridaro.flyfish.service

enum class ApiAction {
    sendcode,
    signin,
    simsignin,
    getinvitelist,
    getpays,
    genbill,
    getorder,
    initConnection,
    checkConnection
}
