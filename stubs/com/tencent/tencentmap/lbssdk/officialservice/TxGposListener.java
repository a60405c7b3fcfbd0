/* Stand-in for the native RTK engine (a native engine is not rebuilt here): its position listener. */
package com.tencent.tencentmap.lbssdk.officialservice;

public interface TxGposListener {
}
