/*
 * Runs the image upload service against a local UploadServer and checks what reaches the server
 * and which notification ticker results. Before each test the server starts with one registered
 * token pair, and its address is handed over through the scrapbook.uploadUrl system property,
 * which is cleared afterwards. upload writes an image to the cache folder if asked and runs the
 * service synchronously, and ticker reads the text of notification 0. The single test relies on
 * its order: token preferences are set, then changed, between uploads.
 */
package jp.co.velbemex.android.scrapbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import upload.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class ImageUploadServiceTest {
    private UploadServer server;
    private CoDiaryApplication app;
    /**
     * Counter for distinct image file names, so a deleted file from one upload does not affect the
     * next.
     */
    private int files;

    @Before
    public void startServer() throws Exception {
        server = new UploadServer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET", 1);
        // The only token pair the server accepts; the test later changes the secret to get a
        // rejection.
        server.addToken("token", "secret");
        System.setProperty("scrapbook.uploadUrl", server.start());
        app = (CoDiaryApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so no other test picks up an address whose server has stopped.
        System.clearProperty("scrapbook.uploadUrl");
    }

    private File upload(boolean withFile) throws Exception {
        File image = new File(app.getCacheDir(), "upload" + (files++) + ".png");
        if (withFile) {
            // Without a file, the intent names a path that does not exist, which drives the error
            // case.
            Files.write(image.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2 });
        }
        Intent intent = new Intent(app, ImageUploadService.class)
                .putExtra("image_filepath", image).putExtra("tweetmessage", "#scrapbook");
        // handleIntent runs the service's work on the test thread, so its results can be checked
        // as soon as it returns.
        Robolectric.buildIntentService(ImageUploadService.class, intent).create().handleIntent();
        return image;
    }

    private String ticker() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        // null when no notification 0 has been posted.
        return notification == null ? null : String.valueOf(notification.tickerText);
    }

    @Test
    public void aSignedPostIsTakenThenTheLimitAndAnUnknownTokenAreReported() throws Exception {
        // Without stored token preferences nothing is posted and no notification appears.
        upload(true);
        assertTrue(server.posts.isEmpty());
        assertEquals(null, ticker());

        app.putPreference("PrefKey_TwitterToken", "token");
        app.putPreference("PrefKey_TwitterTokenSecret", "secret");
        File first = upload(true);
        assertEquals(1, server.posts.size());
        assertEquals("#scrapbook", server.posts.get(0).status);
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2 }, server.posts.get(0).media);
        assertEquals(null, ticker());
        // After a successful post the uploaded image file is deleted.
        assertTrue(!first.exists());

        // A second upload with the same token is reported with the limit ticker.
        upload(true);
        assertEquals(app.getString(R.string.sExceedLimitTickerText), ticker());

        app.putPreference("PrefKey_TwitterTokenSecret", "wrong");
        upload(true);
        assertEquals(app.getString(R.string.sNotAuthorizedTickerText), ticker());

        // A missing file gives the general error ticker; the post count stays at 1 throughout.
        upload(false);
        assertEquals(app.getString(R.string.sErrorTickerText), ticker());
        assertEquals(1, server.posts.size());
    }
}
