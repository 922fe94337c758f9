package camxprobe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import androidx.camera.core.*;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CamXProbeTest {
    static class Owner implements LifecycleOwner {
        final LifecycleRegistry reg = new LifecycleRegistry(this);
        @Override public Lifecycle getLifecycle() { return reg; }
    }

    void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test
    public void direct() throws Exception {
        ListenableFuture<ProcessCameraProvider> pf = ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication());
        assertFalse(pf.isDone());
        List<String> log = new ArrayList<>();
        pf.addListener(() -> log.add("provider"), Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pf.isDone());
        assertEquals("[provider]", log.toString());
        ProcessCameraProvider p = pf.get();
        assertTrue(p.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA));

        Owner owner = new Owner();
        owner.reg.handleLifecycleEvent(Lifecycle.Event.ON_START);

        Preview preview = new Preview.Builder().setTargetRotation(0).setTargetAspectRatio(0).build();
        List<SurfaceRequest> requests = new ArrayList<>();
        preview.setSurfaceProvider(requests::add);
        List<ImageProxy> frames = new ArrayList<>();
        ImageAnalysis ia = new ImageAnalysis.Builder().setTargetRotation(0).setBackpressureStrategy(0).build();
        // no target resolution -> 640x480; use one
        ia = new ImageAnalysis.Builder().setTargetRotation(0).setBackpressureStrategy(0).build();
        ImageAnalysis.Builder ab = new ImageAnalysis.Builder();
        ab.setTargetResolution(new Size(1440, 1920));
        ia = ab.build();
        final boolean[] closeFrames = {true};
        ia.setAnalyzer(Runnable::run, img -> { frames.add(img); if (closeFrames[0]) img.close(); });
        ImageCapture ic = new ImageCapture.Builder().setTargetRotation(0).setCaptureMode(0).build();

        p.unbindAll();
        Camera cam = p.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, ia, ic);
        assertEquals(90, cam.getCameraInfo().getSensorRotationDegrees());
        assertEquals(90, cam.getCameraInfo().getSensorRotationDegrees(Surface.ROTATION_0));
        assertEquals(0, cam.getCameraInfo().getSensorRotationDegrees(Surface.ROTATION_90));
        assertEquals(270, cam.getCameraInfo().getSensorRotationDegrees(Surface.ROTATION_180));
        assertTrue(cam.getCameraInfo().hasFlashUnit());
        assertTrue(requests.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, requests.size());
        assertEquals(new Size(1440, 1080), requests.get(0).getResolution());
        Surface surface = new Surface(new SurfaceTexture(0));
        List<SurfaceRequest.Result> results = new ArrayList<>();
        requests.get(0).provideSurface(surface, Runnable::run, results::add);

        assertTrue(frames.isEmpty());
        idle(100);
        System.out.println("frames after 100ms: " + frames.size());
        assertTrue(frames.size() >= 2);
        assertEquals(1440, frames.get(0).getWidth());
        assertEquals(1920, frames.get(0).getHeight());

        // backpressure
        closeFrames[0] = false;
        frames.clear();
        idle(200);
        assertEquals(1, frames.size());
        ImageProxy open = frames.get(0);
        open.close();
        idle(100);
        assertTrue(frames.size() >= 2);
        closeFrames[0] = true;
        for (ImageProxy f : frames) f.close();

        // stop stops frames
        owner.reg.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        frames.clear();
        idle(200);
        assertEquals(0, frames.size());
        owner.reg.handleLifecycleEvent(Lifecycle.Event.ON_START);
        idle(100);
        assertTrue(frames.size() >= 2);

        // torch
        ListenableFuture<Void> torch = cam.getCameraControl().enableTorch(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(torch.isDone());
        torch.get();

        // capture to memory
        List<Object> caps = new ArrayList<>();
        ic.takePicture(Runnable::run, new ImageCapture.OnImageCapturedCallback() {
            @Override public void onCaptureSuccess(ImageProxy image) { caps.add(image.getWidth() + "x" + image.getHeight()); image.close(); }
            @Override public void onError(ImageCaptureException e) { caps.add(e); }
        });
        assertTrue(caps.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[640x480]", caps.toString());

        // capture to file
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pic.jpg");
        caps.clear();
        ic.takePicture(new ImageCapture.OutputFileOptions.Builder(f).build(), Runnable::run, new ImageCapture.OnImageSavedCallback() {
            @Override public void onImageSaved(ImageCapture.OutputFileResults r) { caps.add(r.getSavedUri()); }
            @Override public void onError(ImageCaptureException e) { caps.add(e); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("file: " + caps + " len " + f.length());
        assertEquals(android.net.Uri.fromFile(f), caps.get(0));
        byte[] bytes = Files.readAllBytes(f.toPath());
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        android.graphics.Bitmap decoded = android.graphics.BitmapFactory.decodeFile(f.getPath());
        System.out.println("decoded: " + (decoded == null ? null : decoded.getWidth() + "x" + decoded.getHeight()));

        // file error
        caps.clear();
        ic.takePicture(new ImageCapture.OutputFileOptions.Builder(new File("/nonexistent/dir/x.jpg")).build(), Runnable::run, new ImageCapture.OnImageSavedCallback() {
            @Override public void onImageSaved(ImageCapture.OutputFileResults r) { caps.add(r.getSavedUri()); }
            @Override public void onError(ImageCaptureException e) { caps.add(e.getImageCaptureError()); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[1]", caps.toString());

        // focus
        MeteringPoint pt = new SurfaceOrientedMeteringPointFactory(1f, 1f).createPoint(0.5f, 0.5f);
        FocusMeteringAction action = new FocusMeteringAction.Builder(pt).disableAutoCancel().build();
        ListenableFuture<FocusMeteringResult> ff = cam.getCameraControl().startFocusAndMetering(action);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ff.isDone());
        idle(100);
        assertTrue(ff.isDone());
        assertTrue(ff.get().isFocusSuccessful());

        action = new FocusMeteringAction.Builder(pt).setAutoCancelDuration(5, TimeUnit.SECONDS).build();
        ff = cam.getCameraControl().startFocusAndMetering(action);
        ListenableFuture<Void> cf = cam.getCameraControl().cancelFocusAndMetering();
        List<String> order = new ArrayList<>();
        ff.addListener(() -> order.add("focus"), Runnable::run);
        cf.addListener(() -> order.add("cancel"), Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[focus, cancel]", order.toString());
        assertTrue(ff.isCancelled());
        try { ff.get(); fail(); } catch (CancellationException expected) { }
        cf.get();

        // unbind
        ff = cam.getCameraControl().startFocusAndMetering(action);
        shadowOf(Looper.getMainLooper()).idle();
        p.unbindAll();
        assertTrue(ff.isDone());
        try { ff.get(); fail(); } catch (ExecutionException expected) { System.out.println("focus after unbind: " + expected.getCause()); }
        assertEquals(1, results.size());
        assertEquals(SurfaceRequest.Result.RESULT_SURFACE_USED_SUCCESSFULLY, results.get(0).getResultCode());
        assertSame(surface, results.get(0).getSurface());
        frames.clear();
        idle(500);
        assertEquals(0, frames.size());
        caps.clear();
        ic.takePicture(Runnable::run, new ImageCapture.OnImageCapturedCallback() {
            @Override public void onError(ImageCaptureException e) { caps.add(e.getImageCaptureError()); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[4]", caps.toString());
        // late provideSurface
        results.clear();
        requests.get(0).provideSurface(surface, Runnable::run, results::add);
        assertEquals(SurfaceRequest.Result.RESULT_SURFACE_ALREADY_PROVIDED, results.get(0).getResultCode());

        // rebind with another owner after unbindAll; destroy unbinds
        Owner o2 = new Owner();
        o2.reg.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        p.bindToLifecycle(o2, CameraSelector.DEFAULT_BACK_CAMERA, preview, ia);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, requests.size());
        try { p.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, ic); fail(); } catch (IllegalStateException expected) { }
        o2.reg.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        frames.clear();
        idle(500);
        assertEquals(0, frames.size());
        // no task left pending
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        System.out.println("next task: " + shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
