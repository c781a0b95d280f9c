/*
 * Checks that DeviceStorage downloads a URL into a folder named by the app_brand string under the
 * public Movies directory, and hands the written file to onFileDownloaded. The test starts a
 * StandInCamera on a free port and marks external storage as mounted. It then waits on a future
 * that the overridden callback completes, and checks the file's location and contents.
 */
package com.jalbebex;

import android.app.Activity;
import android.os.Environment;

import com.google.common.util.concurrent.SettableFuture;
import com.vtech.vtechconnect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import standin.StandInCamera;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DeviceStorageTest {

    @Test
    public void fileIsDownloadedIntoTheGalleryFolder() throws Exception {
        // Port 0 lets the system choose a free port, which getPort then reports for building the
        // URL.
        StandInCamera camera = new StandInCamera(0).start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final SettableFuture<File> handedOn = SettableFuture.create();
        DeviceStorage storage = new DeviceStorage(activity) {
            @Override
            public void onFileDownloaded(File file) {
                // Completing the future releases the bounded wait below; if this callback is never
                // called, that wait times out.
                handedOn.set(file);
            }
        };

        storage.getFile("http://127.0.0.1:" + camera.getPort() + "/?action=command&command=get_version", "version.txt");

        // Throws a TimeoutException and fails the test if no file arrives within ten seconds.
        File file = handedOn.get(10, TimeUnit.SECONDS);
        camera.stop();
        File gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), activity.getString(R.string.app_brand));
        assertEquals(new File(gallery, "version.txt"), file);
        // The body must match, byte for byte in UTF-8, what the camera answered to the get_version
        // command.
        assertEquals("get_version: 01.19.30", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
