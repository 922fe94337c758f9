package se.galdevik.link.util;

import android.content.Context;
import android.hardware.SensorManager;

public class SensorUtil {
	
	// Checks if a sensor type is supported on this device
	public static boolean isSupported(Context context, int sensorType) {
		SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// True only if at least one sensor of the type is listed.
		return manager.getSensorList(sensorType).size() > 0;
	}
}
