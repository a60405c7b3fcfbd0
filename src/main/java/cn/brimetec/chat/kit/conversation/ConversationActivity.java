/*
 * A chat screen that reads its conversation from the intent, shows the target as the title and
 * sends typed text through ChatManager. When the intent also carries a list of user ids, each text
 * goes to a separate single conversation for each of those users, and the named conversation gets
 * nothing.
 */
package cn.brimetec.chat.kit.conversation;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import cn.brimetec.chat.kit.BaseActivity;
import cn.brimetec.chat.kit.R;
import cn.wildfirechat.message.TextMessageContent;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.remote.ChatManager;

import java.util.ArrayList;

/**
 * A conversation screen; opened with "massSendUids" it sends each text to every one of those users
 * in their single conversation.
 */
public class ConversationActivity extends BaseActivity {

    public static Intent buildConversationIntent(Context context, Conversation.ConversationType type, String target, int line) {
        Intent intent = new Intent(context, ConversationActivity.class);
        // The conversation travels as a Parcelable extra under "conversation", which initViews
        // reads back. No "massSendUids" extra is set here, so this intent opens a normal chat.
        intent.putExtra("conversation", new Conversation(type, target, line));
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_conversation;
    }

    @Override
    protected void initViews() {
        // Every intent that opens this screen must carry the "conversation" extra, because it is
        // used without a null check.
        Conversation conversation = getIntent().getParcelableExtra("conversation");
        ArrayList<String> massSendUids = getIntent().getStringArrayListExtra("massSendUids");
        setTitle(conversation.target);
        EditText etMessage = findViewById(R.id.etMessage);
        findViewById(R.id.btnSend).setOnClickListener(v -> {
            String text = etMessage.getText().toString().trim();
            // The text is trimmed first, so a message of only spaces sends nothing and the field
            // keeps what was typed.
            if (text.isEmpty()) {
                return;
            }
            if (massSendUids == null) {
                ChatManager.Instance().sendMessage(conversation, new TextMessageContent(text), null, 0, null);
            } else {
                // Each uid gets its own Single conversation, built with a line argument of 0, and
                // its own message content. For example, three uids send three separate messages.
                for (String uid : massSendUids) {
                    Conversation single = new Conversation(Conversation.ConversationType.Single, uid, 0);
                    ChatManager.Instance().sendMessage(single, new TextMessageContent(text), null, 0, null);
                }
            }
            // The field is cleared right after the send calls, without waiting for their results.
            etMessage.setText("");
        });
    }
}
