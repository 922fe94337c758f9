package se.galdevik.link;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalredor.camera.*;
import com.dalredor.coffee.ExternalTextureSource;
import com.dalredor.coffee.NativeMatrix;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CamXFlowProbeTest {
    final List<String> log = Collections.synchronizedList(new ArrayList<>());

    void idle(long ms) throws Exception {
        for (int i = 0; i < ms / 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    @Test
    public void flow() throws Exception {
        ActivityController<Galdevik> controller = Robolectric.buildActivity(Galdevik.class).create().start();
        idle(50);
        CameraLink link = Camera.getInstance();
        PlatformCaptureStream stream = link.createCaptureStream();
        stream.setCaptureDelegate(new CaptureStreamDelegate() {
            public void onStart() { log.add("onStart"); }
            public void onStop() { log.add("onStop"); }
            public void onError(CameraError e, String d) { log.add("onError " + e + " " + d); }
            public void onNewTexture(ExternalTextureSource s, NativeMatrix t) { log.add("onNewTexture " + s.getWidth() + "x" + s.getHeight()); }
            public void onNewTransform(int w, int h, NativeMatrix t) { log.add("onNewTransform " + w + "x" + h); }
        });
        stream.setAnalyseDelegate(new AnalyseStreamDelegate() {
            public void onAnalyze(CameraFrame f) { log.add("analyze " + f.getMetadata()); f.destroy(); }
        });
        stream.start(EnumSet.noneOf(CameraFeature.class), EnumSet.noneOf(CameraPreset.class), null);
        idle(200);
        System.out.println("torch " + stream.isTorchAvailable());
        stream.setAutoFocusEnabled(true, false, 0.5f, 0.5f, new FocusStreamDelegate() {
            public void completed(boolean ok, FocusData d) { log.add("focus1 " + ok); }
        });
        idle(20);
        stream.setFocusPoint(0.2f, 0.2f, new FocusStreamDelegate() {
            public void completed(boolean ok, FocusData d) { log.add("focus2 " + ok); }
        });
        idle(300);
        stream.takePicture(new CaptureCallback() {
            public void completed(boolean ok, CameraFrame f) { log.add("picmem " + ok + " " + f.getMetadata()); f.destroy(); }
        }, null, false, false);
        idle(50);
        File file = new File(controller.get().getFilesDir(), "shot.jpg");
        stream.takePicture(new CaptureCallback() {
            public void completed(boolean ok, CameraFrame f) { log.add("picfile " + ok + " " + f.getMetadata()); }
        }, file.getPath(), false, false);
        idle(50);
        System.out.println("file len " + file.length());
        stream.stop();
        idle(100);
        int n = log.size();
        idle(300);
        stream.destroy();
        controller.stop();
        idle(100);
        synchronized (log) {
            String prev = null; int rep = 0;
            for (String s : log) {
                if (s.startsWith("analyze") && prev != null && prev.startsWith("analyze")) { rep++; continue; }
                if (rep > 0) System.out.println("   (+" + rep + " analyze)");
                rep = 0; prev = s;
                System.out.println("LOG " + s);
            }
            if (rep > 0) System.out.println("   (+" + rep + " analyze)");
        }
        assertEquals(n, log.size());
    }
}
