/*
 * Lazily created singleton around the native engine. The first `getInstance` call loads three
 * native libraries and runs `nativeInit`; after that, every detection and processing method is a
 * native call on that instance.
 */
package se.galdevik.link.engine;

import java.nio.ByteBuffer;

public class NativeEngine {

    private NativeEngine()
    {

    }

    /**
     * `volatile` lets the unlocked first null check safely see an instance that another thread has
     * fully built.
     */
    private volatile static NativeEngine instance;
    public static NativeEngine getInstance()
    {
        if (instance==null) {
            synchronized (NativeEngine.class) {
                if (instance==null) {

                    System.loadLibrary("c++_shared");
                    System.loadLibrary("opencv_java4");
                    System.loadLibrary("Galdevik");

                    // Any result other than 0 throws and leaves `instance` null, so a later call
                    // tries the load and `nativeInit` again.
                    if (nativeInit() == 0) {
                        instance = new NativeEngine();
                    } else {
                        throw new RuntimeException("WLLinkEngine could not be initialized.");
                    }
                }
            }
        }
        return instance;
    }

    private static native int nativeInit();
    public native void detectPageArray(byte[] inputArray, int width, int height, int format, DetectionParameters params, PageDetectResult result);
    public native void detectPageBuffer(ByteBuffer buffer, int width, int height, int format, DetectionParameters params, PageDetectResult result);

    public native PaperInfo getPaperFromCode(int code);
    public native void process(long framePtr);
    public native void prepareProcessing(long framePtr);
    public native void highResDetectPage(int rectLeft, int rectRight, PageAnalyzeResult analyzeResult);
    public native void prepareHighResDetection(long framePtr);

}
