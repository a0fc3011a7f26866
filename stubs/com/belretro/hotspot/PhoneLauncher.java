/*
 * Stand-in for the phone's launcher: starts the backend stand-in, points the app at it and
 * launches MainActivity under Robolectric. README's start command runs it; it checks nothing.
 */
package com.belretro.hotspot;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneLauncher {
    @Test
    public void start() throws Exception {
        BackendServer server = new BackendServer();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.setSomeVariable(server.url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File cameraFiles = new File(activity.getFilesDir(), "CameraFiles");
        System.out.println("App server address: " + app.getSomeVariable());
        System.out.println("Camera files: " + cameraFiles + (cameraFiles.isDirectory() ? " (exists)" : " (missing)"));
        server.stop();
    }
}
