package app.location.reflow;

import common.RemoteConfig;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import loopback.UploadServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's example: the core log reflow of a host app, uploaded to the upload server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ReflowExample {
    @Test
    public void coreLog() throws Exception {
        UploadServer server = new UploadServer();
        HttpClient.baseUrl = server.url(); // the SDK's hosts, reached on this machine
        RemoteConfig.getInstance().update("{\"start_core_log\":1}"); // as the location server would answer
        ReflowManager manager = ReflowManager.getInstance();
        manager.init2(new ExampleHost(RuntimeEnvironment.getApplication()));
        System.out.println("register CoreLog: " + manager.registerReflow(new CoreLogReflowConfig()));
        for (String line : new String[]{"fix,39.9,116.3", "fix,39.91,116.31", "fix,39.92,116.32"}) {
            manager.writeData("CoreLog", line);
        }
        manager.forceUpload("CoreLog", Reflow.UploadTrigger.BUFFER, 0);
        while (server.uploads.isEmpty()) {
            Thread.sleep(50);
        }
        UploadServer.Upload upload = server.uploads.get(0);
        DataInputStream framed = new DataInputStream(new ByteArrayInputStream(upload.body));
        byte[] encoded = new byte[framed.readInt()];
        framed.readFully(encoded);
        String text = new String(new GZIPInputStream(new ByteArrayInputStream(encoded)).readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("upload server got " + upload.body.length + " bytes at " + upload.target + ", decoded:\n" + text);
        manager.unregisterReflow2("All");
        server.stop();
    }
}
