package com.dalredor.coffee;

/**
 * Cross-platform comparator that can compares two strings according to the requested alphabetic
 * ordering. The String ordering may be language and region dependent. The platform abstraction
 * exists in order to leverage the same semantics provided by the platform SDK. See
 * `Localize::getComparator().
 */
public abstract class NativeComparator {
  /**
   * Sign follows the usual compare rule: negative, zero or positive.
   */
  public abstract int compare(String str1, String str2);

  /**
   * LocalizerImpl returns -1 when there is no match and 0 for an empty match.
   */
  public abstract int indexOf(String str, String match);
}
