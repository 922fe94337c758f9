/*
 * Kinds of external texture: none, a 2D texture or an external 2D texture.
 */
package com.dalredor.coffee;

public enum ExternalTextureType {
    NONE,
    TEXTURE2D,
    TEXTURE2DEXTERNAL ;
}
