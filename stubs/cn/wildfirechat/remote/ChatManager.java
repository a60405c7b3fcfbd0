/*
 * Stand-in for the IM client SDK's ChatManager: the signed-in user, the users it knows and the messages
 * sent, all in memory; there is no IM server.
 */
package cn.wildfirechat.remote;

import android.content.Context;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.UserInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChatManager {
    private static final ChatManager INSTANCE = new ChatManager();

    private Context context;
    private String userId;
    private final Map<String, UserInfo> users = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();

    public static ChatManager Instance() {
        return INSTANCE;
    }

    /** Signs the user in on this device with what it knows of its contacts, as the app does at start. */
    public synchronized void connect(Context context, String userId, List<UserInfo> knownUsers) {
        this.context = context.getApplicationContext();
        this.userId = userId;
        users.clear();
        messages.clear();
        for (UserInfo user : knownUsers) {
            users.put(user.uid, user);
        }
    }

    public String getUserId() {
        return userId;
    }

    public Context getApplicationContext() {
        return context;
    }

    public synchronized List<UserInfo> getMyFriendListInfo(boolean refresh) {
        List<UserInfo> friends = new ArrayList<>(users.values());
        friends.removeIf(user -> user.uid.equals(userId));
        return friends;
    }

    public synchronized Message sendMessage(Conversation conversation, MessageContent content, String[] toUsers,
                                            int expireDuration, SendMessageCallback callback) {
        Message message = new Message();
        message.messageId = messages.size() + 1;
        message.conversation = conversation;
        message.sender = userId;
        message.content = content;
        messages.add(message);
        // The callback runs at once on the caller's thread, before sendMessage returns, whereas
        // the SDK reports success later, once the IM server has taken the message.
        if (callback != null) {
            callback.onSuccess(message.messageId);
        }
        return message;
    }

    public synchronized List<Message> getMessages(Conversation conversation) {
        List<Message> found = new ArrayList<>();
        for (Message message : messages) {
            if (message.conversation.equals(conversation)) {
                found.add(message);
            }
        }
        return found;
    }

    public synchronized void setMediaMessagePlayed(int messageId) {
        for (Message message : messages) {
            if (message.messageId == messageId) {
                message.played = true;
            }
        }
    }
}
