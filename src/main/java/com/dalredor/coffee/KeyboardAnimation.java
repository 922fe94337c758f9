/*
 * Enumerates four easing choices: ease-in-out, ease-in, ease-out and linear.
 */
package com.dalredor.coffee;

public enum KeyboardAnimation {
  EASE_IN_OUT, EASE_IN, EASE_OUT, LINEAR
}
