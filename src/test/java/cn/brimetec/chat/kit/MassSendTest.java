/*
 * Tests the mass-send flow with "me" signed in and Ann, Bob and Cid as contacts. Picking contacts
 * in MassSendActivity opens the mass-send assistant conversation with their uids. That
 * conversation sends one text to each listed user. MassSendEditorActivity sends a trimmed text to
 * each contact it was given. assertTexts reads one conversation's stored messages to check what
 * was sent.
 */
package cn.brimetec.chat.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import cn.brimetec.chat.kit.contact.model.ContactModel;
import cn.brimetec.chat.kit.conversation.ConversationActivity;
import cn.brimetec.chat.kit.masssend.MassSendActivity;
import cn.brimetec.chat.kit.masssend.MassSendEditorActivity;
import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.TextMessageContent;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.remote.ChatManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MassSendTest {
    private final UserInfo ann = new UserInfo("u1", "ann", "Ann");
    private final UserInfo bob = new UserInfo("u2", "bob", "Bob");
    private final UserInfo cid = new UserInfo("u3", "cid", "Cid");

    @Before
    public void signIn() {
        ChatManager.Instance().connect(RuntimeEnvironment.getApplication(), "me",
                Arrays.asList(new UserInfo("me", "me", "Me"), ann, bob, cid));
    }

    @Test
    public void pickedContactsOpenTheMassSendConversation() {
        MassSendActivity activity = Robolectric.buildActivity(MassSendActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.contactList);
        // Three rows: the signed-in user is not listed among the four connected users.
        assertEquals(3, list.getCount());
        activity.findViewById(R.id.btnNext).performClick();
        // Next with no selection starts nothing and keeps the screen open.
        assertNull("nothing picked: nothing opens", shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // Rows 0 and 2 are Ann and Cid, giving uids u1 and u3 and a count of 2.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        activity.findViewById(R.id.btnNext).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), intent.getComponent().getClassName());
        Conversation conversation = intent.getParcelableExtra("conversation");
        assertEquals(new Conversation(Conversation.ConversationType.ChatRoom, "mass_send_assistant", 0), conversation);
        assertEquals(Arrays.asList("u1", "u3"), intent.getStringArrayListExtra("massSendUids"));
        assertEquals(2, intent.getIntExtra("massSendCount", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void conversationSendsToEachMassSendUser() {
        Intent intent = ConversationActivity.buildConversationIntent(RuntimeEnvironment.getApplication(),
                Conversation.ConversationType.ChatRoom, "mass_send_assistant", 0);
        intent.putStringArrayListExtra("massSendUids", new ArrayList<>(Arrays.asList("u1", "u2")));
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
        this.<EditText>find(activity, R.id.etMessage).setText("hello all");
        // The typed text goes to each uid as a single chat, and nothing is stored in the assistant
        // room itself.
        activity.findViewById(R.id.btnSend).performClick();
        assertTexts("hello all", "u1");
        assertTexts("hello all", "u2");
        assertTexts(null, "mass_send_assistant");
    }

    @Test
    public void editorSendsOneMessageToEachContact() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MassSendEditorActivity.class);
        intent.putExtra("contacts", new ArrayList<>(Arrays.asList(new ContactModel(ann), new ContactModel(bob))));
        MassSendEditorActivity activity = Robolectric.buildActivity(MassSendEditorActivity.class, intent).setup().get();
        // Sending with an empty field shows the prompt toast and sends nothing.
        activity.findViewById(R.id.btnSend).performClick();
        assertEquals("请输入要发送的内容", ShadowToast.getTextOfLatestToast());
        assertTexts(null, "u1");

        // Surrounding spaces are trimmed, so " hi " is stored as "hi".
        this.<EditText>find(activity, R.id.etMessage).setText(" hi ");
        activity.findViewById(R.id.btnSend).performClick();
        // Idling lets the sends complete before the success toast and finish are checked.
        ShadowLooper.idleMainLooper();
        assertEquals("群发成功", ShadowToast.getTextOfLatestToast());
        assertTexts("hi", "u1");
        assertTexts("hi", "u2");
        assertTrue(activity.isFinishing());
    }

    private void assertTexts(String text, String uid) {
        // Uids starting with "u" map to single chats and others to the chat room, so
        // "mass_send_assistant" is looked up as a ChatRoom.
        Conversation.ConversationType type = uid.startsWith("u") ? Conversation.ConversationType.Single
                : Conversation.ConversationType.ChatRoom;
        List<Message> messages = ChatManager.Instance().getMessages(new Conversation(type, uid, 0));
        // A null text expects no messages. Any other text expects exactly one message, with that
        // content, sent by "me".
        assertEquals(text == null ? 0 : 1, messages.size());
        if (text != null) {
            assertEquals(text, ((TextMessageContent) messages.get(0).content).getContent());
            assertEquals("me", messages.get(0).sender);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T find(android.app.Activity activity, int id) {
        return (T) activity.findViewById(id);
    }
}
