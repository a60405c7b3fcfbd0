/* Stand-in for the IM client SDK (no IM server here): told when a message is stored as sent. */
package cn.wildfirechat.remote;

public interface SendMessageCallback {
    void onSuccess(int messageId);
}
