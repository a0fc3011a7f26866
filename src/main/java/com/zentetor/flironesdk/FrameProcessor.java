/*
 * Renders thermal camera frames through a native library, after unpacking bundled camera files
 * from a zip resource into the app's files directory and pointing the native core at them. Frames
 * are rendered either asynchronously, by one background thread that is created on first use and
 * woken for each new frame, or synchronously into a map returned to the caller. The image-type
 * bitmask, emissivity and MSX distance are stored in fields and passed to the native calls each
 * time. Every native render holds the class-wide lock, so renders from different processors never
 * overlap.
 */
package com.zentetor.flironesdk;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The core processing class for FLIR ONE image processing.
 * <p/>
 * Instances of this class are used to produce the processed images types for the FLIR ONE. This
 * processor uses an asynchronous operation model. When a Frame is supplied to the processFrame
 * method, the processor renders the computed image types on a background thread,
 * allowing the receiving thread to continue execution.
 * <p/>
 * Additionally, one synchronous instance method is supplied for immediately generating a collection
 * of RenderedImages.
 */
public final class FrameProcessor {

    /**
     * The default value used for image emissivity.
     */
    static final float EMISSIVITY_DEFAULT = 0.95f;

    /**
     * The emissivity value for a glossy surface.
     */
    public static final float EMISSIVITY_GLOSSY = 0.30f;
    /**
     * The emissivity value for a semi-glossy surface.
     */
    public static final float EMISSIVITY_SEMI_GLOSSY = 0.60f;
    /**
     * The emissivity value for a surface with a semi-matte finish.
     */
    public static final float EMISSIVITY_SEMI_MATTE = 0.80f;
    /**
     * The emissivity value for a matte finished surface.
     */
    public static final float EMISSIVITY_MATTE = 0.95f;

    static {
        // Runs once when the class is loaded, before any native method here can be called; if the
        // library cannot be found, class initialization fails.
        System.loadLibrary("jnidevicewrapper");
    }

    /**
     * Static, so every constructed processor overwrites it with the same path built from its
     * context.
     */
    private static String cameraFilesPath;
    // Thermal and blended MSX RGBA images may not be requested together
    private static final byte ILLEGAL_BIT_MASK = (byte) (RenderedImage.ImageType.ThermalRGBA8888Image.getValue() | RenderedImage.ImageType.BlendedMSXRGBA8888Image.getValue());

    /**
     * Kept only to answer getImageTypes; rendering uses typesBitMask instead.
     */
    private Set<RenderedImage.ImageType> imageTypes;
    private RenderedImage.Palette framePalette;
    private Delegate renderDelegate;
    private Thread renderThread;
    /**
     * Only the most recent frame is kept; the render thread reads it each time it wakes.
     */
    private volatile Frame currentFrame;

    // These are updated on setting, then used by the background thread.
    private volatile byte typesBitMask;
    /**
     * Default distance until setMSXDistance is called.
     */
    private float msxDistance = 1.0f;
    private float emissivity = EMISSIVITY_DEFAULT;

    /**
     * Instantiate a new FrameProcessor with a specific delegate and image types
     *
     * @param context    The context used to perform this operation
     * @param delegate   The delegate that receives rendered images.
     * @param imageTypes The image types to render for the delegate. If the image type set is empty
     *                   then an IllegalArgumentException is thrown by this method.
     *
     * @throws IllegalArgumentException for an empty or disallowed imageTypes input
     * @throws IllegalStateException when the default camera files can't be extracted
     */
    public FrameProcessor(final Context context, final Delegate delegate, final Set<RenderedImage.ImageType> imageTypes) throws IllegalArgumentException {
        // Extraction and native setup run first, so an invalid type set is rejected only after the
        // files have already been unpacked.
        this(context);
        setImageTypes(imageTypes);

        // Set up some default values
        framePalette = RenderedImage.Palette.Iron;

        // Set the receiver
        renderDelegate = delegate;
    }

    /**
     * Create a new FrameProcessor, extracting the default camera files and setting up the native core.
     *
     * @param context The context to create this processor in.
     */
    private FrameProcessor(final Context context) {
        // Yields the files directory plus a CameraFiles subfolder; the zip itself is unpacked into
        // the files directory one level up.
        cameraFilesPath = context.getFilesDir().getAbsolutePath() + File.separator;
        cameraFilesPath += "CameraFiles";

        // Prepare streams
        final InputStream defaultCameraFilesInput = context.getApplicationContext().getResources().openRawResource(R.raw.default_camera_files);
        // The stream is closed by updateCameraFiles' try-with-resources, on success or on failure.
        final ZipInputStream zis = new ZipInputStream(new BufferedInputStream(defaultCameraFilesInput));
        updateCameraFiles(zis, context.getFilesDir().getAbsolutePath() + File.separator);

        // Runs after extraction so the files exist when the native core is pointed at them.
        setupAppCore(cameraFilesPath);
    }

    /**
     * Deletes depth first because File.delete fails on a non-empty directory; the first failure
     * throws and leaves the rest in place.
     */
    private static void deleteDir(File f) throws IOException {
        if (f.isDirectory()) {
            for (File c : f.listFiles()) {
                deleteDir(c);
            }
        }

        if (!f.delete()) {
            throw new FileNotFoundException("Failed to delete file: " + f);
        }
    }

    /**
     * targetPath must end with a separator, since entry names are appended to it directly.
     */
    static void updateCameraFiles(ZipInputStream zis, String targetPath) {
        // Each entry is written in turn; a read or write error stops extraction and leaves earlier
        // entries on disk.
        try (zis) {
            // Unzip the camera files to the target path. Overwrite any of the same name. Do not
            // delete files that are already there

            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.isDirectory()) {

                    File f = new File(targetPath + ze.getName());
                    if (!f.isDirectory()) {
                        f.mkdirs();
                    }
                } else {

                    File f = new File(targetPath + ze.getName());

                    //Takes the directory from the zip entry and creates the tree if needed
                    File directory = f.getParentFile();
                    // Needed because an archive may list a file without a separate entry for its
                    // folder.
                    if (directory != null && !directory.isDirectory()) {
                        directory.mkdirs();
                    }

                    // FileOutputStream truncates an existing file, which is how same-named files
                    // get overwritten.
                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(targetPath + ze.getName()))) {
                        byte[] bytesIn = new byte[4096];
                        int read;
                        // read returns -1 at the end of the current entry, not the whole archive,
                        // so this loop copies one file.
                        while ((read = zis.read(bytesIn)) != -1) {
                            bos.write(bytesIn, 0, read);
                        }
                        zis.closeEntry();
                        bos.flush();
                    }
                }

            }
        } catch (IOException e) {
            // Wrapped as unchecked so the failure leaves the constructor without a throws clause.
            throw new IllegalStateException("Failed to extract the camera files to " + targetPath, e);
        }
    }

    /**
     * Set the RenderedImage image types to be produced with frames
     * <p/>
     * The processor will disregard any previous image type settings upon a set of this property.
     *
     * @param types The new set of image types to be rendered for an image.
     * @throws IllegalArgumentException for an empty type set input or a disallowed combination of types
     */
    public synchronized void setImageTypes(Set<RenderedImage.ImageType> types) {
        byte bitMask = 0;
        for (RenderedImage.ImageType type : types) {
            // ORs each type's bit into one byte; for example, a set with only the thermal type
            // yields just that bit, and an empty set yields 0.
            bitMask = (byte) (bitMask | type.getValue());
        }

        // Reject an empty set or a disallowed combination of types
        if (bitMask == 0 || ILLEGAL_BIT_MASK == (ILLEGAL_BIT_MASK & bitMask)) {
            throw new IllegalArgumentException();
        }

        // Set the bitmask and image types
        typesBitMask = bitMask;
        // Stores the caller's set by reference, so later changes to it show in getImageTypes but
        // not in typesBitMask.
        imageTypes = types;
    }

    /**
     * Obtain a reference to the image types this FrameProcessor is currently using
     *
     * @return The image types this frame processor is currently set to produce
     */
    public synchronized Set<RenderedImage.ImageType> getImageTypes() {
        // A read-only view, but it still reflects changes the caller makes to the original set.
        return Collections.unmodifiableSet(imageTypes);
    }

    /**
     * Lock the palettes in the FLIR SDK.
     */
    public static native void lockPalettes();

    public static native boolean palettesLocked();

    public static native void unlockPalettes();

    /**
     * Assign a new image palette to use for an image frame
     *
     * @param framePalette The new palette to assign to this frame processor.
     */
    public synchronized void setImagePalette(RenderedImage.Palette framePalette) {
        this.framePalette = framePalette;
    }

    public RenderedImage.Palette getImagePalette() {
        return this.framePalette;
    }

    /**
     * Set the objects' emissivity value for use when rendering frames
     *
     * @param emissivity The new emissivity value of the object the IR sensors are detecting.
     */
    public void setEmissivity(final float emissivity) {
        // No range check; the value is read by the next processFrame or getProcessedFrames call.
        this.emissivity = emissivity;
    }

    /**
     * Get the emissivity that will be used for all IR frames this frame processor subsequently receives
     *
     * @return The emissivity value the IR frames received will use.
     */
    public float getEmissivity() {
        return emissivity;
    }

    /**
     * Set the MSX overlay distance for rendered MSX frames
     *
     * @param msxDistance The new MSX distance.
     */
    public void setMSXDistance(final float msxDistance) {
        this.msxDistance = msxDistance;
    }

    /**
     * Obtain the MSX distance set in this processor for use with blended MSX images.
     *
     * @return The MSX distance used to process blended MSX thermal images.
     */
    public double getMSXDistance() {
        // The float field is widened to double on return.
        return msxDistance;
    }

    /**
     * Process all set image types for a FLIR ONE frame
     *
     * @param lastFrame The frame to process with the FLIR SDK image processor
     */
    public synchronized void processFrame(final Frame lastFrame) {
        // The thread is created only once; renderThread is never cleared, even if the thread ends.
        if (renderThread == null) {
            final FrameProcessor processor = this;
            renderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Set up the frame for processing
                    synchronized (processor) {
                        // Tells the waiting caller that this thread holds the lock; the caller can
                        // resume only after the wait below releases it.
                        processor.notify();
                        try {
                            //noinspection InfiniteLoopStatement
                            while (true) {
                                // Releases the lock until processFrame notifies; each wakeup
                                // renders currentFrame once.
                                processor.wait();

                                // We must have already received a frame to process
                                synchronized (FrameProcessor.class) {
                                    FrameProcessor.this.processFrame(currentFrame, typesBitMask, emissivity, msxDistance);
                                }
                            }
                        } catch (InterruptedException ex) {
                            // An interrupt ends the loop and the thread; later notify calls then
                            // reach no waiting thread.
                            ex.printStackTrace();
                        }
                    }
                }
            });
            renderThread.setPriority(Thread.MAX_PRIORITY);

            // Wait for rendering thread notification to begin processing with lock awareness
            synchronized (this) {
                // The new thread cannot enter its synchronized block until wait releases this
                // monitor, so its notify always arrives after this wait has begun.
                renderThread.start();
                try {
                    // Returns only once the render thread is inside its own wait, so the first
                    // frame's notify is not lost.
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Set the current frame and then call through to the rendering thread.
        currentFrame = lastFrame;
        synchronized (this) {
            // notify needs this monitor held; because processFrame is synchronized and the render
            // thread keeps the lock while rendering, a caller blocks here until the previous
            // render finishes.
            notify();
        }
    }

    /**
     * Render all the frame types set on this FrameProcessor; called from the render thread.
     *
     * @param frame         The IR frame to process into all set image types.
     * @param types         A bitmask of types to generate.
     * @param emissivity    The emissivity to use when generating the frame
     * @param MSXDistance   The MSX distance to use to overlay the visual and IR images
     */
    private native void processFrame(Frame frame, byte types, float emissivity, float MSXDistance);

    /**
     * The synchronous natives put their results into outputMap instead of going through the
     * delegate.
     */
    private native void processFrameSynchronous(
            Map<RenderedImage.ImageType, RenderedImage> outputMap, Frame frame, byte types, float emissivity, float MSXDistance);

    private native void processFrameFromFileSynchronous(
            Map<RenderedImage.ImageType, RenderedImage> outputMap, String loadFile, Frame frame, byte types, float emissivity, float MSXDistance);

    /**
     * Process an IR frame into the renders that are set on this frame processor
     * <p/>
     * Unlike the asynchronous processFrame method, this method ignores the delegate and instead
     * returns the results in an image map.
     * <p/>
     * If this method is used from multiple threads, it'll lock until the current processing
     * finishes.
     *
     * @param frame The frame to be processed in all image types.
     * @return A map of rendered images keyed by image type, generated from the processor's
     * emissivity and MSX distance settings.
     */
    public Map<RenderedImage.ImageType, RenderedImage> getProcessedFrames(Frame frame) {
        // An EnumMap keyed by image type, filled by the native call.
        Map<RenderedImage.ImageType, RenderedImage> outputMap = new EnumMap<RenderedImage.ImageType, RenderedImage>(RenderedImage.ImageType.class);

        // This must synchronize on all frame processors and not just this one.
        synchronized (FrameProcessor.class) {
            // A LoadedFrame is rendered through the native variant that also receives its backing
            // file's absolute path.
            if (frame instanceof LoadedFrame) {
                processFrameFromFileSynchronous(outputMap, ((LoadedFrame) frame).backingFile.getAbsolutePath(), frame, typesBitMask, emissivity, msxDistance);
            } else {
                processFrameSynchronous(outputMap, frame, typesBitMask, emissivity, msxDistance);
            }
        }

        // A new map is returned on every call, so callers do not share results.
        return outputMap;
    }

    /**
     * Called with the CameraFiles path each time a processor is constructed.
     */
    private static native void setupAppCore(String resourcePath);

    /**
     * A delegate interface to receive processed frames
     */
    public interface Delegate {
        /**
         * Delegate callback method executed when the render completes.
         *
         * @param renderedImage The image resulting from the rendering operation performed by the processor.
         */
        void onFrameProcessed(RenderedImage renderedImage);
    }
}
