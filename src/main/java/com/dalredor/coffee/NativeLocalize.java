/*
 * Abstract localisation API for one locale: date and time formatting in FormatType styles,
 * collation-based compare and indexOf at a CompareStrength, reusable comparators, case mapping,
 * Unicode normalisation, and language and country codes. LocalizerImpl is its Java implementation.
 */
package com.dalredor.coffee;

/** Interface for platform specific localization handling. */
public abstract class NativeLocalize {
  public abstract String getLocale();

  public abstract String formatDate(long timestamp, FormatType format);

  public abstract String formatTime(long timestamp, FormatType format);

  public abstract String formatDateTime(long timestamp, FormatType date_format, FormatType time_format);

  public abstract int compare(String str1, String str2, CompareStrength strength);

  public abstract int indexOf(String str, String match, CompareStrength strength);

  public abstract NativeComparator getComparator(CompareStrength strength);

  public abstract String toUpper(String str);

  public abstract String toLower(String str);

  public abstract String normalize(String str, NormalizeForm form);

  public abstract String getLanguageCode();

  public abstract String getCountryCode();

  public abstract TemperatureUnit getSystemTemperatureUnit();
}
