/* Stand-in for the native RTK engine (a native engine is not rebuilt here): keeps the registered listener. */
package com.tencent.tencentmap.lbssdk.officialservice;

public class RegTxGposListener {
    public static volatile TxGposListener listener;

    public static void registTxGposListener(TxGposListener txGposListener) {
        listener = txGposListener;
    }
}
