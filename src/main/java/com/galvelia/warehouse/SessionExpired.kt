/*
 * Unchecked exception whose fixed message tells the user their sign-in has expired and asks them
 * to sign in again.
 */
package com.galvelia.warehouse

class SessionExpired : RuntimeException("登录已过期，请重新登录")
