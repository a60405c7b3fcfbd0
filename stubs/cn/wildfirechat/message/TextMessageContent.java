/* Stand-in for the IM client SDK (no IM server here): a text message. */
package cn.wildfirechat.message;

public class TextMessageContent extends MessageContent {
    private final String content;

    public TextMessageContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
