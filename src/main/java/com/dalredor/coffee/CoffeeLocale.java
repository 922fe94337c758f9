package com.dalredor.coffee;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Locales are used to get culture specific strings for specific languages.
 *
 * In order to get a locale, use getLocalizer(String locale).
 */
public abstract class CoffeeLocale {
    public abstract TemperatureUnit getTemperatureUnit();

    /**
     * Format value in degrees Celsius to formatted string representation with given unit and precision
     * also see convertAndFormatTemperature
     */
    public abstract String formatTemperature(float value_celsiusOfTemperatureUnit, TemperatureUnit temperatureUnit, int precision);

    /**
     * Lookup and formatting are done entirely in native code.
     */
    public static CoffeeLocale getLocalizer(String locale)
    {
        return CppProxy.getLocalizer(locale);
    }

    public static String tr(String key, Integer count)
    {
        return CppProxy.tr(key, count);
    }
    
    /**
     * Convert from one temperature format to another and return as string
     * \param value_celsiusOfTemperatureUnit value of given temperatureUnit, which is degrees in celsius when fromUnit is Celsius, or degrees in Fahrenheit when fromUnit is Fahrenheit
     */
    public static String convertAndFormatTemperature(float value_celsiusOfTemperatureUnit, TemperatureUnit fromUnit, TemperatureUnit toUnit, int precision)
    {
        return CppProxy.convertAndFormatTemperature(value_celsiusOfTemperatureUnit, fromUnit, toUnit, precision);
    }

    /**
     * Java handle to a native object; only native code creates one, and a zero reference is
     * rejected.
     */
    private static final class CppProxy extends CoffeeLocale
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // getAndSet makes sure nativeDestroy runs at most once, whether the object is freed
            // explicitly, by finalize, or both, even from several threads.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            // Frees the native object if it was not destroyed explicitly.
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public TemperatureUnit getTemperatureUnit()
        {
            return native_getTemperatureUnit(this.nativeRef);
        }
        private native TemperatureUnit native_getTemperatureUnit(long _nativeRef);

        @Override
        public String formatTemperature(float value_celsiusOfTemperatureUnit, TemperatureUnit temperatureUnit, int precision)
        {
            return native_formatTemperature(this.nativeRef, value_celsiusOfTemperatureUnit, temperatureUnit, precision);
        }
        private native String native_formatTemperature(long _nativeRef, float value_celsiusOfTemperatureUnit, TemperatureUnit temperatureUnit, int precision);

        public static native CoffeeLocale getLocalizer(String locale);

        public static native String tr(String key, Integer count);

        public static native String convertAndFormatTemperature(float value_celsiusOfTemperatureUnit, TemperatureUnit fromUnit, TemperatureUnit toUnit, int precision);
    }
}
