/*
 * Abstract texture source: allocate and free report success, update returns an int, and width and
 * height are read separately.
 */
package com.dalredor.coffee;

public abstract class ExternalTextureSource {
    public abstract boolean allocate();

    public abstract boolean free();

    public abstract int update();

    public abstract int getWidth();

    public abstract int getHeight();
}
