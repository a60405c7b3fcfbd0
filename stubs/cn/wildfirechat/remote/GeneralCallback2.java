/* Stand-in for the IM client SDK (no IM server here): a string result callback, or the failure's error code. */
package cn.wildfirechat.remote;

public interface GeneralCallback2 {
    void onFail(int errorCode);

    void onSuccess(String result);
}
