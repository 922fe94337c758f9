/*
 * Three kinds of sound item, held in the type field of SoundItem.
 */
package com.dalredor.coffee;

public enum SoundItemType {
    CLIP,
    WAIT,
    LOOP,
}
