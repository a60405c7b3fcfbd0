/*
 * Connects the chat manager as "me" with USERS before each test. Each test then builds one screen,
 * some with extras or a loopback app or file server, and hands it to show. show idles the main
 * looper, prints the activity title and every visible text depth-first, then draws the decor view
 * into an ARGB bitmap saved as a PNG named by the test. Nothing is asserted: the output is the
 * printed text and the saved images.
 */
package cn.brimetec.chat.kit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.brimetec.chat.kit.contact.model.ContactModel;
import cn.brimetec.chat.kit.conversation.ConversationActivity;
import cn.brimetec.chat.kit.conversation.file.TbsFileReaderActivity;
import cn.brimetec.chat.kit.masssend.MassSendActivity;
import cn.brimetec.chat.kit.masssend.MassSendEditorActivity;
import cn.brimetec.chat.kit.vip.BatchVipActivity;
import cn.brimetec.chat.kit.vip.TestActivity;
import cn.brimetec.chat.kit.vip.VipActivity;
import cn.brimetec.chat.kit.voip.conference.MicImageView;
import cn.wildfirechat.message.FileMessageContent;
import cn.wildfirechat.message.Message;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.remote.ChatManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import loopback.AppServer;
import loopback.FileServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: each method launches one screen in the Robolectric host with the intent its caller sends,
 * prints the texts it shows and saves a PNG of it under target/screens (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatKitStart {
    /**
     * The first user is the signed-in "me", and indexes 1 to 3 are the contacts Ann, Bob and Cid.
     * appServer turns each user into a uid, name and display name triple.
     */
    static final List<UserInfo> USERS = Arrays.asList(new UserInfo("me", "me", "Me"),
            new UserInfo("u1", "ann", "Ann"), new UserInfo("u2", "bob", "Bob"), new UserInfo("u3", "cid", "Cid"));

    @Before
    public void signIn() {
        // as the app does when its user has signed in
        ChatManager.Instance().connect(RuntimeEnvironment.getApplication(), "me", USERS);
    }

    @Test
    public void massSend() throws Exception {
        show(Robolectric.buildActivity(MassSendActivity.class).setup().get(), "mass_send");
    }

    @Test
    public void massSendEditor() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MassSendEditorActivity.class);
        // The editor receives Ann and Bob as ContactModel objects in an ArrayList extra under
        // "contacts".
        intent.putExtra("contacts", new ArrayList<>(Arrays.asList(new ContactModel(USERS.get(1)), new ContactModel(USERS.get(2)))));
        show(Robolectric.buildActivity(MassSendEditorActivity.class, intent).setup().get(), "mass_send_editor");
    }

    @Test
    public void conversation() throws Exception {
        // Opens the mass-send assistant chat room with the uids and count that MassSendActivity
        // puts in its intent, as MassSendTest checks.
        Intent intent = ConversationActivity.buildConversationIntent(RuntimeEnvironment.getApplication(),
                Conversation.ConversationType.ChatRoom, "mass_send_assistant", 0);
        intent.putStringArrayListExtra("massSendUids", new ArrayList<>(Arrays.asList("u1", "u2")));
        intent.putExtra("massSendCount", 2);
        show(Robolectric.buildActivity(ConversationActivity.class, intent).setup().get(), "conversation");
    }

    @Test
    public void testScreen() throws Exception {
        show(Robolectric.buildActivity(TestActivity.class).setup().get(), "test");
    }

    @Test
    public void vip() throws Exception {
        // The server is created before the screen, so AppConstants.appServer already names it
        // while the activity sets up.
        AppServer server = appServer();
        show(Robolectric.buildActivity(VipActivity.class).setup().get(), "vip");
        server.stop();
    }

    @Test
    public void batchVip() throws Exception {
        AppServer server = appServer();
        show(Robolectric.buildActivity(BatchVipActivity.class).setup().get(), "batch_vip");
        server.stop();
    }

    @Test
    public void fileReader() throws Exception {
        // a file message from Ann whose file lies on the file server replacement
        File served = new File("target/served");
        served.mkdirs();
        // 22 is the byte length of "Minutes of the meeting". The message has no local path, only
        // the server URL, so the reader must download the file.
        java.nio.file.Files.write(new File(served, "minutes.txt").toPath(), "Minutes of the meeting".getBytes());
        FileServer server = new FileServer(served);
        Message message = ChatManager.Instance().sendMessage(new Conversation(Conversation.ConversationType.Single, "u1", 0),
                new FileMessageContent("minutes.txt", 22, null, server.url("minutes.txt")), null, 0, null);
        // A plain activity acts as the caller. start launches from it, and the intent it recorded
        // is used to build the reader.
        Activity conversation = Robolectric.buildActivity(Activity.class).setup().get();
        TbsFileReaderActivity.start(conversation, message);
        Intent intent = org.robolectric.Shadows.shadowOf(conversation).getNextStartedActivity();
        TbsFileReaderActivity reader = Robolectric.buildActivity(TbsFileReaderActivity.class, intent).setup().get();
        ViewGroup container = reader.findViewById(R.id.tbsContainer);
        // Idles until the reader adds a view to the container or 10 s pass. A timeout is not a
        // failure: show still captures whatever is there.
        for (long end = System.currentTimeMillis() + 10_000; container.getChildCount() == 0 && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
        }
        show(reader, "file_reader");
        server.stop();
    }

    @Test
    public void mic() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MicImageView mic = new MicImageView(activity);
        activity.setContentView(mic);
        System.out.println("shown first: " + icon(mic));
        // Prints the icon after each volume step, then when muted, then after a volume set while
        // muted, so the level thresholds can be read from the output.
        for (int volume : new int[]{2500, 6000, 12000}) {
            mic.setVolume(volume);
            System.out.println("volume " + volume + ": " + icon(mic));
        }
        mic.setMuted(true);
        System.out.println("muted: " + icon(mic));
        mic.setVolume(8000);
        System.out.println("muted, volume 8000: " + icon(mic));
        show(activity, "mic");
    }

    /**
     * Maps the drawable's source resource id back to its entry name, such as mic_volume_0, so the
     * output is readable.
     */
    private static String icon(MicImageView mic) {
        return mic.getResources().getResourceEntryName(org.robolectric.Shadows.shadowOf(mic.getDrawable()).getCreatedFromResId());
    }

    /** The app server replacement on a free loopback port, knowing the signed-in user and contacts. */
    private static AppServer appServer() throws Exception {
        List<String[]> users = new ArrayList<>();
        for (UserInfo user : USERS) users.add(new String[]{user.uid, user.name, user.displayName});
        AppServer server = new AppServer(users);
        AppConstants.appServer = server.url();
        return server;
    }

    static void show(Activity activity, String name) throws Exception {
        // Idling first lets posted layout and loading work finish before the texts are read and
        // the view is drawn.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, and createBitmap throws if either
        // dimension is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + name + ".png");
        // Creates target/screens on first use.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("saved " + out.getAbsolutePath());
    }

    /**
     * Walks the whole tree depth-first. EditText and Button are TextViews too, so they are printed
     * as well. An empty text with a hint prints the hint in brackets.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println(view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getText().length() == 0 && text.getHint() != null ? "(hint: " + text.getHint() + ")" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
