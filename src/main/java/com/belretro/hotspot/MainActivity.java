/*
 * Wires the screen to a Retrofit backend client, whose base URL comes from the application object,
 * and a thermal frame processor whose rendered images come back to onFrameProcessed, which only
 * logs each image's type and byte count.
 */
package com.belretro.hotspot;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.zentetor.flironesdk.FrameProcessor;
import com.zentetor.flironesdk.RenderedImage;

import java.util.EnumSet;

import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

public class MainActivity extends Activity implements FrameProcessor.Delegate {
    static final String TAG = "MainActivity";

    MyApiEndpointInterface apiService;
    FrameProcessor frameProcessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // MyApplication must hold the base URL before the activity is created.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(((MyApplication) getApplication()).getSomeVariable())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        apiService = retrofit.create(MyApiEndpointInterface.class);

        try {
            // Only IllegalStateException is caught; frameProcessor then stays null, while
            // apiService, built first, is still usable.
            frameProcessor = new FrameProcessor(this, this, EnumSet.of(RenderedImage.ImageType.ThermalRGBA8888Image));
        } catch (IllegalStateException e) {
            Log.e(TAG, "Thermal camera unavailable", e);
        }
    }

    @Override
    public void onFrameProcessed(RenderedImage renderedImage) {
        Log.i(TAG, "Frame processed: " + renderedImage.imageType() + ", " + renderedImage.pixelData().length + " bytes");
    }
}
