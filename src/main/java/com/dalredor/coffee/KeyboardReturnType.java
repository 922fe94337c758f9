/*
 * Enumerates the return-key kinds accepted by NativeTextInput.setReturnType.
 */
package com.dalredor.coffee;

public enum KeyboardReturnType {
  DEFAULT, DONE, SEND, SEARCH, GO, NEXT
}
