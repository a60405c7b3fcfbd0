/*
 * Hosts the mass-send fragment and turns a chosen list of contacts into a conversation launch.
 * startMassSend collects one uid per contact and opens the conversation screen on a fixed
 * chat-room target, with the uids and their count as extras, then closes this screen.
 */
package cn.brimetec.chat.kit.masssend;

import android.content.Intent;

import cn.brimetec.chat.kit.BaseActivity;
import cn.brimetec.chat.kit.R;
import cn.brimetec.chat.kit.contact.model.ContactModel;
import cn.brimetec.chat.kit.conversation.ConversationActivity;
import cn.wildfirechat.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class MassSendActivity extends BaseActivity {

    @Override
    protected void initViews() {
        // The fragment is only added when the container is empty, so a recreated activity keeps
        // its restored fragment instead of stacking a second one.
        if (getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) == null) {
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, new MassSendFragment())
                .commit();
        }
    }



    @Override
    protected int getLayoutId() { return R.layout.activity_mass_send; }

    public void startMassSend(List<ContactModel> selectedContacts) {
        // A null or empty selection returns without opening anything, so this screen stays open.
        if (selectedContacts == null || selectedContacts.isEmpty()) return;

        ArrayList<String> targetUids = new ArrayList<>();
        for (ContactModel contact : selectedContacts) {
            // Each contact must have non-null user info, and uids are kept in selection order.
            targetUids.add(contact.getUserInfo().uid);
        }


        Intent intent = ConversationActivity.buildConversationIntent(
                this,
                Conversation.ConversationType.ChatRoom,
                "mass_send_assistant",  // 固定的群发助手会话目标
                0
        );
        // 添加群发相关参数
        intent.putStringArrayListExtra("massSendUids", targetUids);
        // massSendCount always equals the list size; for example, three contacts give three uids
        // and a count of 3.
        intent.putExtra("massSendCount", targetUids.size());
        startActivity(intent);
        // Finishing after the launch removes this screen, so going back from the conversation
        // skips it.
        finish();

    }
}
