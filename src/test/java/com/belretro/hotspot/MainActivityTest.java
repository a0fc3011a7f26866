/*
 * Runs MainActivity under Robolectric against a fresh local backend per test, checking the REST
 * calls made through apiService and the frame processor's defaults, settings and rendering.
 * Expected pixels follow one rule: each frame byte becomes four RGBA bytes, the byte in red, green
 * and blue and 0xFF as alpha.
 */
package com.belretro.hotspot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zentetor.flironesdk.Frame;
import com.zentetor.flironesdk.LoadedFrame;
import com.zentetor.flironesdk.RenderedImage;
import com.zentetor.flironesdk.RenderedImage.ImageType;

import java.io.File;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import retrofit.Response;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private BackendServer server;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        server = new BackendServer();
        ((MyApplication) RuntimeEnvironment.getApplication()).setSomeVariable(server.url());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    private static User user(String name, String password) {
        User user = new User();
        user.setName(name);
        user.setPassword(password);
        return user;
    }

    @Test
    public void createdUserLogsInAndWrongPasswordIsRefused() throws Exception {
        // The later logins depend on this call having stored the user on the server.
        User created = activity.apiService.createUser(user("ann", "secret")).execute().body();
        assertEquals("ann", created.getName());

        Response<User> login = activity.apiService.login(user("ann", "secret")).execute();
        assertTrue(login.isSuccess());
        assertEquals("ann", login.body().getName());

        assertFalse(activity.apiService.login(user("ann", "wrong")).execute().isSuccess());
        // An unknown name fails too, and the status is pinned to 401.
        assertEquals(401, activity.apiService.login(user("bob", "secret")).execute().code());
    }

    @Test
    public void heatRatesComeBackAsStored() throws Exception {
        heatRate rate = new heatRate();
        rate.setDeviceId("device-7");
        // Readings run from 20.0 in quarter steps: i = 5 gives 21.25, i = 63 gives 35.75.
        for (int i = 0; i < 64; i++) {
            rate.getHeatRate()[i] = 20 + i / 4.0;
        }
        heatRate stored = activity.apiService.heatRate(rate).execute().body();
        assertEquals("device-7", stored.getDeviceId());
        // Delta 0 demands exact equality; quarter steps are exact as doubles.
        assertArrayEquals(rate.getHeatRate(), stored.getHeatRate(), 0);
    }

    @Test
    public void processorUnpacksCameraFilesWithDefaults() {
        // Building the processor in onCreate is expected to have unpacked CameraFiles, with the
        // Iron palette and the constructor's type set as defaults.
        assertTrue(new File(activity.getFilesDir(), "CameraFiles/README.txt").isFile());
        assertEquals(RenderedImage.Palette.Iron, activity.frameProcessor.getImagePalette());
        assertEquals(EnumSet.of(ImageType.ThermalRGBA8888Image), activity.frameProcessor.getImageTypes());
    }

    @Test
    public void cameraFilesThatCannotBeUnpackedLeaveNoProcessor() throws Exception {
        File cameraFiles = new File(activity.getFilesDir(), "CameraFiles");
        // Swaps the CameraFiles directory for a plain file of that name so unpacking fails on the
        // next creation; the && chain stops at the first failed step.
        assertTrue(new File(cameraFiles, "README.txt").delete() && cameraFiles.delete() && cameraFiles.createNewFile());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The failure leaves frameProcessor null, yet apiService, built before it, still answers.
        assertNull(again.frameProcessor);
        assertEquals(401, again.apiService.login(user("bob", "secret")).execute().code());
    }

    @Test
    public void imageTypesRejectEmptyAndThermalWithBlendedMsx() {
        // Both an empty set and the set of both types must throw IllegalArgumentException; fail
        // runs only if one is accepted.
        for (EnumSet<ImageType> types : List.of(EnumSet.noneOf(ImageType.class), EnumSet.allOf(ImageType.class))) {
            try {
                activity.frameProcessor.setImageTypes(types);
                fail("accepted " + types);
            } catch (IllegalArgumentException expected) {
            }
        }
        activity.frameProcessor.setImageTypes(EnumSet.of(ImageType.BlendedMSXRGBA8888Image));
        assertEquals(EnumSet.of(ImageType.BlendedMSXRGBA8888Image), activity.frameProcessor.getImageTypes());
    }

    @Test
    public void processFrameEndsInTheActivity() throws Exception {
        activity.frameProcessor.processFrame(new Frame(new byte[] {1, 2, 3}));
        // Polls up to 100 × 50 ms = 5 s for the delegate's log line instead of assuming it exists
        // when processFrame returns.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag(MainActivity.TAG).isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Three bytes give 3 × 4 = 12, and only the default thermal type is rendered.
        assertEquals("Frame processed: ThermalRGBA8888Image, 12 bytes",
                ShadowLog.getLogsForTag(MainActivity.TAG).get(0).msg);
    }

    @Test
    public void processedFramesRenderFramesAndLoadedFrames() throws Exception {
        Map<ImageType, RenderedImage> images = activity.frameProcessor.getProcessedFrames(new Frame(new byte[] {7}));
        assertArrayEquals(new byte[] {7, 7, 7, (byte) 0xFF}, images.get(ImageType.ThermalRGBA8888Image).pixelData());

        File saved = new File(activity.getFilesDir(), "frame.bin");
        Files.write(saved.toPath(), new byte[] {9, 8});
        // A LoadedFrame renders from its file: bytes 9 and 8 give two pixels, eight bytes, thermal
        // type only.
        images = activity.frameProcessor.getProcessedFrames(new LoadedFrame(saved));
        assertEquals(EnumSet.of(ImageType.ThermalRGBA8888Image), images.keySet());
        assertArrayEquals(new byte[] {9, 9, 9, (byte) 0xFF, 8, 8, 8, (byte) 0xFF},
                images.get(ImageType.ThermalRGBA8888Image).pixelData());
    }
}
