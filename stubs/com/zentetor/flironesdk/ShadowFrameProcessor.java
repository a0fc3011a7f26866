/*
 * Stand-in for the native core (library jnidevicewrapper), a renderer that can't be had here:
 * a Robolectric shadow of FrameProcessor's native methods. It renders each byte of a frame as
 * one grey RGBA pixel, for each image type whose bit is set.
 */
package com.zentetor.flironesdk;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EnumMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(FrameProcessor.class)
public class ShadowFrameProcessor {
    private static boolean palettesLocked;

    @RealObject
    private FrameProcessor processor;

    @Implementation
    protected static void setupAppCore(String resourcePath) {
        // The grey render reads no camera files.
    }

    @Implementation
    protected static void lockPalettes() {
        palettesLocked = true;
    }

    @Implementation
    protected static boolean palettesLocked() {
        return palettesLocked;
    }

    @Implementation
    protected static void unlockPalettes() {
        palettesLocked = false;
    }

    @Implementation
    protected void processFrame(Frame frame, byte types, float emissivity, float msxDistance) {
        Map<RenderedImage.ImageType, RenderedImage> images = new EnumMap<>(RenderedImage.ImageType.class);
        renderInto(images, frame.data, types);
        FrameProcessor.Delegate delegate = ReflectionHelpers.getField(processor, "renderDelegate");
        for (RenderedImage image : images.values()) {
            delegate.onFrameProcessed(image);
        }
    }

    @Implementation
    protected void processFrameSynchronous(Map<RenderedImage.ImageType, RenderedImage> outputMap, Frame frame,
            byte types, float emissivity, float msxDistance) {
        renderInto(outputMap, frame.data, types);
    }

    @Implementation
    protected void processFrameFromFileSynchronous(Map<RenderedImage.ImageType, RenderedImage> outputMap,
            String loadFile, Frame frame, byte types, float emissivity, float msxDistance) {
        try {
            renderInto(outputMap, Files.readAllBytes(Paths.get(loadFile)), types);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void renderInto(Map<RenderedImage.ImageType, RenderedImage> outputMap, byte[] data, byte types) {
        for (RenderedImage.ImageType type : RenderedImage.ImageType.values()) {
            if ((types & type.getValue()) != 0) {
                outputMap.put(type, render(type, data));
            }
        }
    }

    private static RenderedImage render(RenderedImage.ImageType type, byte[] data) {
        byte[] pixels = new byte[data.length * 4];
        for (int i = 0; i < data.length; i++) {
            pixels[4 * i] = pixels[4 * i + 1] = pixels[4 * i + 2] = data[i];
            pixels[4 * i + 3] = (byte) 0xFF;
        }
        return new RenderedImage(type, pixels);
    }
}
