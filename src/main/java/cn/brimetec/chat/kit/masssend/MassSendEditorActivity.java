/*
 * Reads a serialized contact list from the launching intent and lets the user type one text. On
 * send, it posts that text as a separate single-chat message to each contact's uid through
 * ChatManager, then shows a toast and closes. Sends are issued with no callback, so the success
 * toast appears once every send has been issued, not after delivery is confirmed.
 */
package cn.brimetec.chat.kit.masssend;

import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.brimetec.chat.kit.BaseActivity;
import cn.brimetec.chat.kit.R;
import cn.brimetec.chat.kit.contact.model.ContactModel;
import cn.wildfirechat.message.TextMessageContent;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.remote.ChatManager;

import java.util.ArrayList;

public class MassSendEditorActivity extends BaseActivity {
    private ArrayList<ContactModel> contacts;

    @Override
    protected void initViews() {
        // The "contacts" extra must hold a serializable ArrayList of ContactModel; the cast is
        // unchecked, so another list type fails only when its elements are read in the loop.
        contacts = (ArrayList<ContactModel>) getIntent().getSerializableExtra("contacts");
        EditText etMessage = findViewById(R.id.etMessage);
        Button btnSend = findViewById(R.id.btnSend);

        btnSend.setOnClickListener(v -> {
            // 检查是否输入了内容
            String sendContent = etMessage.getText().toString().trim();
            // The text is trimmed first, so whitespace-only input counts as empty and nothing is
            // sent.
            if (sendContent.isEmpty()) {
                Toast.makeText(this, "请输入要发送的内容", Toast.LENGTH_SHORT).show();
                return;
            }
            for (ContactModel contact : contacts) {
                // Each contact gets its own Single conversation keyed by uid; three contacts yield
                // three independent private messages rather than one group message.
                Conversation conversation = new Conversation(
                        Conversation.ConversationType.Single,
                        contact.getUserInfo().uid,
                        0
                );
                ChatManager.Instance().sendMessage(conversation, new TextMessageContent(sendContent), null, 0, null);
            }
            Toast.makeText(this, "群发成功", Toast.LENGTH_SHORT).show();
            finish();
        });
    }
    @Override
    protected int getLayoutId() { return R.layout.activity_mass_send_editor; }
}
