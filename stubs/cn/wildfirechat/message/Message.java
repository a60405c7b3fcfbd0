/* Stand-in for the IM client SDK (no IM server here): a stored message. */
package cn.wildfirechat.message;

import cn.wildfirechat.model.Conversation;

public class Message {
    public int messageId;
    public Conversation conversation;
    public String sender;
    public MessageContent content;
    public boolean played;
}
