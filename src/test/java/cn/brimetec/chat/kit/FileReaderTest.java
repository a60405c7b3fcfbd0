/*
 * Tests TbsFileReaderActivity the way a conversation opens it. A message sent to Ann is passed to
 * start from a plain caller activity, and the recorded intent builds the reader. shownName reports
 * the text of the first view the reader put in tbsContainer, or null if there is none. setUp
 * serves report.pdf from a temporary folder and marks the document engine loaded; some tests
 * switch it off to exercise the retry path. Failure cases are checked through the latest toast and
 * isFinishing.
 */
package cn.brimetec.chat.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.brimetec.chat.kit.conversation.file.TbsFileReaderActivity;
import cn.wildfirechat.message.FileMessageContent;
import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.TextMessageContent;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.remote.ChatManager;

import com.tencent.tbs.reader.TbsFileInterfaceImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import loopback.FileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FileServer server;

    @Before
    public void setUp() throws Exception {
        ChatManager.Instance().connect(RuntimeEnvironment.getApplication(), "me",
                Collections.singletonList(new UserInfo("u1", "ann", "Ann")));
        File served = folder.newFolder("served");
        // The content is 15 bytes, the size used for the report.pdf messages below.
        Files.write(new File(served, "report.pdf").toPath(), "%PDF-1.4 report".getBytes());
        server = new FileServer(served);
        TbsFileInterfaceImpl.setEngineLoadedForTest(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void localFileIsShownAndMarkedPlayed() throws Exception {
        Message message = notes();
        TbsFileReaderActivity activity = open(message);
        assertEquals("notes.txt", shownName(activity));
        // Opening a local file marks the stored message as played.
        assertTrue(ChatManager.Instance().getMessages(message.conversation).get(0).played);
    }

    @Test
    public void remoteFileIsDownloadedThenShown() {
        TbsFileReaderActivity activity = open(send(new FileMessageContent("report.pdf", 15, null, server.url("report.pdf"))));
        VipTest.await(() -> shownName(activity) != null);
        assertEquals("report.pdf", shownName(activity));
        // The downloaded copy is kept under AppConstants.downloadDir with its file name.
        assertTrue(new File(AppConstants.downloadDir, "report.pdf").exists());
    }

    @Test
    public void downloadAndMessageFailuresCloseTheScreen() {
        // gone.pdf is not in the served folder, so the download fails and the screen closes after
        // its toast.
        TbsFileReaderActivity activity = open(send(new FileMessageContent("gone.pdf", 1, null, server.url("gone.pdf"))));
        VipTest.await(activity::isFinishing);
        assertEquals("文件下载失败", ShadowToast.getTextOfLatestToast());

        // An empty URL with no local path, a non-file message and a null message each finish the
        // screen during setup, with no wait needed.
        assertTrue(open(send(new FileMessageContent("a.pdf", 1, null, ""))).isFinishing());
        assertEquals("文件下载地址无效", ShadowToast.getTextOfLatestToast());
        assertTrue(open(send(new TextMessageContent("hi"))).isFinishing());
        assertTrue(open(null).isFinishing());
    }

    @Test
    public void rotationKeepsTheSameReader() throws Exception {
        Message message = notes();
        ActivityController<TbsFileReaderActivity> reader = reader(message);
        TbsFileReaderActivity activity = reader.get();
        // With a landscape qualifier, configurationChange would recreate the activity unless it
        // handles the change itself. assertSame checks that the activity was kept and that the
        // reader still shows the file.
        RuntimeEnvironment.setQualifiers("+land");
        reader.configurationChange();
        assertSame(activity, reader.get());
        assertEquals("notes.txt", shownName(activity));
    }

    @Test
    public void unsupportedExtensionIsRefused() throws Exception {
        File local = folder.newFile("archive.zip");
        Files.write(local.toPath(), "zip".getBytes());
        TbsFileReaderActivity activity = open(send(new FileMessageContent("archive.zip", 3, local.getPath(), null)));
        // The refusal toast names the file and its extension, and nothing is placed in the
        // container.
        assertEquals("不支持的文件格式: archive.zip (.zip)", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shownName(activity));
    }

    @Test
    public void engineThatNeverLoadsEndsAfterThreeRetries() {
        TbsFileInterfaceImpl.setEngineLoadedForTest(false);
        TbsFileReaderActivity activity = open(send(new FileMessageContent("report.pdf", 15, null, server.url("report.pdf"))));
        // After 4 s the second of three load attempts is reported and the screen stays open. 2 s
        // later the third attempt has failed and the screen finishes.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals("文档服务初始化中(2/3)...", ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("文档服务初始化失败，请重启应用", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingWhileTheEngineLoadsDropsTheRetry() throws Exception {
        TbsFileInterfaceImpl.setEngineLoadedForTest(false);
        ActivityController<TbsFileReaderActivity> reader = reader(notes());
        // The screen is destroyed before the engine loads and the engine is then allowed to load;
        // no reader may open for the closed screen.
        reader.pause().stop().destroy();
        TbsFileInterfaceImpl.setEngineLoadedForTest(true);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("no reader opened for the closed screen", null, shownName(reader.get()));
    }

    private Message notes() throws Exception {
        File local = folder.newFile("notes.txt");
        Files.write(local.toPath(), "notes".getBytes());
        return send(new FileMessageContent("notes.txt", 5, local.getPath(), null));
    }

    private static Message send(MessageContent content) {
        return ChatManager.Instance().sendMessage(new Conversation(Conversation.ConversationType.Single, "u1", 0), content, null, 0, null);
    }

    private static TbsFileReaderActivity open(Message message) {
        return reader(message).get();
    }

    /**
     * Returns the controller after setup so tests can rotate or destroy the screen. open just
     * takes its activity.
     */
    private static ActivityController<TbsFileReaderActivity> reader(Message message) {
        android.app.Activity conversationScreen = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        TbsFileReaderActivity.start(conversationScreen, message);
        Intent intent = shadowOf(conversationScreen).getNextStartedActivity();
        return Robolectric.buildActivity(TbsFileReaderActivity.class, intent).setup();
    }

    /**
     * Idles first so queued work can add the reader view. The first child is read as a TextView.
     */
    private static String shownName(TbsFileReaderActivity activity) {
        ShadowLooper.idleMainLooper();
        ViewGroup container = activity.findViewById(R.id.tbsContainer);
        return container.getChildCount() == 0 ? null : ((TextView) container.getChildAt(0)).getText().toString();
    }
}
