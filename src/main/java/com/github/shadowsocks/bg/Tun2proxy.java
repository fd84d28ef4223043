/*
 * Exposes one shared handle to the native tun2proxy library, which is loaded when the class
 * initializes, with run and stop entry points.
 */
package com.github.shadowsocks.bg;

public final class Tun2proxy {
    public static final Tun2proxy INSTANCE = new Tun2proxy();
    public final native int run(String url, int tunFd, boolean closeFd, char tunMtu,
                                int dnsStrategy, int verbosity);
    public final native int stop();
    static { System.loadLibrary("tun2proxy"); }
}
