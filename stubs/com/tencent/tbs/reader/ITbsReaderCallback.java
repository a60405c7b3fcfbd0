/* Stand-in for the document reader engine (a renderer is not rebuilt here): its callback. */
package com.tencent.tbs.reader;

public interface ITbsReaderCallback {
    void onCallBackAction(Integer actionType, Object args, Object result);
}
