/*
 * Implements NativeLocalize with java.text and java.util for one Locale fixed at construction. The
 * static helpers turn the cross-platform enums into DateFormat styles, Normalizer forms and
 * Collator settings; unrecognised values are logged and fall back to FULL, NFC or identical
 * comparison. The date and time methods build a new DateFormat on every call, and compare and
 * indexOf build a new Collator on every call. getComparator instead returns a ComparatorImpl that
 * configures one Collator once and reuses it.
 */
package com.dalredor.coffee;

import android.util.Log;

import java.text.Collator;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.Normalizer.Form;
import java.util.Date;
import java.util.Locale;

public class LocalizerImpl extends NativeLocalize {
  static final String TAG = LocalizerImpl.class.getSimpleName();

  private final Locale mLocale;

  static int mapFormat(FormatType type) {
    int format;
    switch (type) {
      case FULL:
        format = DateFormat.FULL;
        break;
      case LONG:
        format = DateFormat.LONG;
        break;
      case MEDIUM:
        format = DateFormat.MEDIUM;
        break;
      case SHORT:
        format = DateFormat.SHORT;
        break;
      default:
        Log.w(TAG, "Unknown FormatType: " + type);
        format = DateFormat.FULL; // Default to FULL for unknown formats
    }
    return format;
  }

  static Form mapForm(NormalizeForm form) {
    Form normalizeForm;
    switch (form) {
      case NFC:
        normalizeForm = Form.NFC;
        break;
      case NFD:
        normalizeForm = Form.NFD;
        break;
      case NFKC:
        normalizeForm = Form.NFKC;
        break;
      case NFKD:
        normalizeForm = Form.NFKD;
        break;
      default:
        Log.w(TAG, "Unknown NormalizeForm: " + form);
        normalizeForm = Form.NFC; // Default to NFC for unknown forms
    }
    return normalizeForm;
  }

  /**
   * IDENTICAL turns decomposition off, so canonically equivalent forms are not unified first; the
   * other strengths use canonical decomposition before comparing. A null strength throws in the
   * switch.
   */
  static void setStrength(Collator collator, CompareStrength strength) {
    switch (strength) {
      case IDENTICAL:
        collator.setDecomposition(Collator.NO_DECOMPOSITION);
        collator.setStrength(Collator.IDENTICAL);
        break;
      case PRIMARY:
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        collator.setStrength(Collator.PRIMARY);
        break;
      case SECONDARY:
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        collator.setStrength(Collator.SECONDARY);
        break;
      case TERTIARY:
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        collator.setStrength(Collator.TERTIARY);
        break;
      default:
        Log.w(TAG, "Unknown CompareStrength: " + strength);
        collator.setDecomposition(Collator.NO_DECOMPOSITION);
        collator.setStrength(Collator.IDENTICAL);
    }
  }

  /**
   * Slides a window of match.length() chars across text and returns the first start where the
   * collator judges the window equal to match, so equality follows the chosen strength. Near the
   * end the window is clipped to the chars that remain. An empty match gives 0, and no hit gives
   * -1. Example: text "Crème" and match "creme" at PRIMARY return 0, while text "xcreme" returns
   * 1.
   */
  static int indexOf(Collator collator, String text, String match) {
    if (match.length() == 0) return 0;

    for (int i = 0; i < text.length(); i++) {
      int end = Math.min(text.length(), i + match.length());
      if (collator.equals(text.substring(i, end), match)) return i;
    }
    return -1;
  }

  LocalizerImpl(String localeName) {
    // A null name selects the device default locale; otherwise underscores become hyphens, so
    // en_US parses as the tag en-US.
    if (localeName == null) {
      mLocale = Locale.getDefault();
      Log.d(TAG, "Default locale: " + getLocale());
    } else {
      mLocale = Locale.forLanguageTag(localeName.replace('_', '-'));
    }
  }

  @Override
  public String getLocale() {
    // Example: locale en-US gives en_US, and a locale with no country gives the language plus a
    // bare underscore, e.g. en_.
    return mLocale.getLanguage() + '_' + mLocale.getCountry().toUpperCase();
  }

  @Override
  public String formatDate(long timestamp, FormatType formatType) {
    return DateFormat.getDateInstance(mapFormat(formatType), mLocale).format(new Date(timestamp));
  }

  @Override
  public String formatTime(long timestamp, FormatType formatType) {
    return DateFormat.getTimeInstance(mapFormat(formatType), mLocale).format(new Date(timestamp));
  }

  @Override
  public String formatDateTime(long timestamp, FormatType date_format, FormatType time_format) {
    int dateFormat = mapFormat(date_format);
    int timeFormat = mapFormat(time_format);
    return DateFormat.getDateTimeInstance(dateFormat, timeFormat, mLocale).format(new Date(timestamp));
  }

  @Override
  public int compare(String s1, String s2, CompareStrength strength) {
    Collator collator = Collator.getInstance(mLocale);
    setStrength(collator, strength);
    return collator.compare(s1, s2);
  }

  @Override
  public int indexOf(String text, String match, CompareStrength strength) {
    Collator collator = Collator.getInstance(mLocale);
    setStrength(collator, strength);
    return indexOf(collator, text, match);
  }

  @Override
  public NativeComparator getComparator(CompareStrength strength) {
    return new ComparatorImpl(mLocale, strength);
  }

  @Override
  public String toUpper(String str) {
    // Uses the locale's casing rules, so results can differ by language, as with Turkish dotted
    // and dotless i.
    return str.toUpperCase(mLocale);
  }

  @Override
  public String toLower(String str) {
    return str.toLowerCase(mLocale);
  }

  @Override
  public String normalize(String str, NormalizeForm form) {
    return Normalizer.normalize(str, mapForm(form));
  }

  @Override
  public String getLanguageCode() {
    // Language codes come back upper-cased, e.g. EN.
    return mLocale.getLanguage().toUpperCase();
  }

  @Override
  public String getCountryCode() {
    return mLocale.getCountry().toUpperCase();
  }

  @Override
  public TemperatureUnit getSystemTemperatureUnit() {
    return null;
  }

  /**
   * Shares the static indexOf search with LocalizerImpl, so both give the same result for a given
   * locale and strength.
   */
  static class ComparatorImpl extends NativeComparator {
    private final Collator mCollator;

    ComparatorImpl(Locale locale, CompareStrength strength) {
      mCollator = Collator.getInstance(locale);
      setStrength(mCollator, strength);
    }

    @Override
    public int compare(String s1, String s2) {
      return mCollator.compare(s1, s2);
    }

    @Override
    public int indexOf(String text, String match) {
      return LocalizerImpl.indexOf(mCollator, text, match);
    }
  }
}
