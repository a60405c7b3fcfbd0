/*
 * Stand-in for the IM client SDK (no IM server here): a string result callback, under the names its
 * callers use (a(int) is the failure with its error code).
 */
package cn.wildfirechat.remote;

public interface q3_2 {
    void a(int errorCode);

    void onSuccess(String result);
}
