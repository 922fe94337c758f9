package se.galdevik.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/** Motion detection, as the engine asks for it through LinkManager. */
@RunWith(RobolectricTestRunner.class)
public class MotionDetectionTest {

    /** The engine's listener: each state it hears, in order. */
    static class Heard extends MotionListener {
        final List<String> states = new ArrayList<>();

        @Override
        public void onDeviceIsMoving() {
            states.add("moving");
        }

        @Override
        public void onDeviceIsStill() {
            states.add("still");
        }
    }

    private ShadowSensorManager sensors;
    private Sensor sensor;
    private ActivityController<Galdevik> controller;

    private LinkInterface start() {
        // A new process: no motion listeners yet.
        ReflectionHelpers.setStaticField(Galdevik.class, "mMotionDetection",
                ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(Galdevik.class.getClassLoader(),
                        "se.galdevik.link.Galdevik$MotionDetection")));
        controller = Launch.start();
        Galdevik activity = controller.get();
        Launch.run(1000); // a device has been up for a while
        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        sensors.addSensor(sensor);
        return LinkManager.getInstance();
    }

    /** One linear-acceleration event of the given magnitude, then the clock moves on. */
    private void accelerate(float magnitude, long thenMillis) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {0f, 0f, magnitude}).build());
        Launch.run(thenMillis);
    }

    @Test
    public void listenersHearMovingAndStill() {
        LinkInterface link = start();
        Heard heard = new Heard();

        assertTrue(link.addMotionListener(heard));
        assertEquals(1, sensors.getListeners().size());
        accelerate(1f, 600);
        accelerate(1f, 600);
        accelerate(1f, 600);
        assertEquals(List.of("moving", "still"), heard.states);

        assertTrue(link.removeMotionListener(heard));
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void stateIsJudgedOnChangeAtMostEvery500Ms() {
        LinkInterface link = start();
        Heard heard = new Heard();
        link.addMotionListener(heard);

        accelerate(0.1f, 100); // the first event is judged at once: still
        accelerate(1.0f, 500); // a change of 0.9 within the window: not judged yet
        accelerate(1.0f, 600); // the window's peak 0.9 is over 0.3: moving
        accelerate(1.0f, 600); // peak 0, but 0.9 below the last peak: moving, not heard again
        accelerate(1.0f, 600); // no change: still
        accelerate(1.1f, 600); // peak 0.1: still, not heard again
        assertEquals(List.of("still", "moving", "still"), heard.states);

        // 0.1 then 0.28: each below 0.3, but the peaks differ by more than 0.15.
        accelerate(1.38f, 600);
        assertEquals(List.of("still", "moving", "still", "moving"), heard.states);

        // A second listener makes the state heard again, by both.
        Heard second = new Heard();
        assertTrue(link.addMotionListener(second));
        assertEquals(1, sensors.getListeners().size());
        accelerate(1.38f, 600);
        assertEquals(List.of("still", "moving", "still", "moving", "moving"), heard.states);
        assertEquals(List.of("moving"), second.states);
    }

    @Test
    public void listenerAddedBeforeARecreateIsRemovedAfterIt() {
        Heard heard = new Heard();
        assertTrue(start().addMotionListener(heard));
        controller.pause().stop().destroy(); // the activity ends, and a new one starts in the process
        Robolectric.buildActivity(Galdevik.class).setup();
        assertTrue(LinkManager.getInstance().removeMotionListener(heard));
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void addAndRemoveAnswerFalseWhenTheyCannot() {
        LinkInterface link = start();
        Heard heard = new Heard();
        assertFalse(link.removeMotionListener(heard));
        assertTrue(link.addMotionListener(heard));
        assertFalse(link.addMotionListener(heard));
        Heard second = new Heard();
        assertTrue(link.addMotionListener(second));
        assertTrue(link.removeMotionListener(heard));
        assertEquals(1, sensors.getListeners().size());
        assertFalse(link.removeMotionListener(heard));
        assertTrue(link.removeMotionListener(second));
        assertTrue(sensors.getListeners().isEmpty());

        sensors.removeSensor(sensor);
        assertFalse(link.addMotionListener(heard));
        assertTrue(sensors.getListeners().isEmpty());
    }
}
