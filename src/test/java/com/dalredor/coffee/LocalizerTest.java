/*
 * Checks the NativeLocalize objects that getLocalizer returns for locale names, date and time
 * formatting, collation, case mapping and Unicode normalization. Formatting results are compared
 * with java.text.DateFormat for the same locale, so both sides use the JVM's default time zone.
 * Comparison is checked at every CompareStrength through both the localizer's compare and a
 * comparator taken from it, which must agree.
 */
package com.dalredor.coffee;

import static org.junit.Assert.assertEquals;

import java.text.DateFormat;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.galdevik.link.Launch;

/** The localizer that the engine takes from NativeApplication.getLocalizer. */
@RunWith(RobolectricTestRunner.class)
public class LocalizerTest {
    private static final long TIME = 1706789045000L; // 2024-02-01 12:04:05 UTC
    private NativeApplication app;

    @Before
    public void setUp() {
        Launch.start();
        app = Application.getNativeApplication();
    }

    @Test
    public void localeAndFormats() {
        // Setting the default to France makes the null argument below resolve to "fr_FR".
        Locale.setDefault(Locale.FRANCE);
        assertEquals("fr_FR", app.getLocalizer(null).getLocale());
        // A hyphenated tag is accepted and reported back in underscore form.
        assertEquals("sv_SE", app.getLocalizer("sv-SE").getLocale());
        NativeLocalize german = app.getLocalizer("de_DE");
        assertEquals("de_DE DE DE", german.getLocale() + " " + german.getLanguageCode() + " " + german.getCountryCode());

        // Indexed by FormatType ordinal, so this holds only while FormatType is ordered SHORT,
        // MEDIUM, LONG, FULL.
        int[] styles = {DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL};
        for (FormatType type : FormatType.values()) {
            int style = styles[type.ordinal()];
            // Each style must match the JDK's German formatter exactly; this only stays true while
            // the localizer maps the styles one to one.
            assertEquals(DateFormat.getDateInstance(style, Locale.GERMANY).format(TIME), german.formatDate(TIME, type));
            assertEquals(DateFormat.getTimeInstance(style, Locale.GERMANY).format(TIME), german.formatTime(TIME, type));
            // The second FormatType is the time style, held at SHORT here while the date style
            // varies.
            assertEquals(DateFormat.getDateTimeInstance(style, DateFormat.SHORT, Locale.GERMANY).format(TIME),
                    german.formatDateTime(TIME, type, FormatType.SHORT));
        }
        // Date style SHORT with time style FULL checks that the two arguments are not swapped.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.FULL, Locale.GERMANY).format(TIME),
                german.formatDateTime(TIME, FormatType.SHORT, FormatType.FULL));
        // A fixed literal that does not rest on the JDK formatter, for the LONG German date.
        assertEquals("1. Februar 2024", german.formatDate(TIME, FormatType.LONG));
    }

    @Test
    public void compareAndSearchAtEachStrength() {
        NativeLocalize english = app.getLocalizer("en_US");
        // Pairs that differ by accent, by case and by composition, and at which strengths they compare equal.
        String[][] pairs = {{"e", "\u00e9"}, {"e", "E"}, {"\u00e9", "e\u0301"}};
        // Rows are indexed by CompareStrength ordinal and columns by pair index.
        boolean[][] equalAt = {
                {true, true, true}, // PRIMARY
                {false, true, true}, // SECONDARY
                {false, false, true}, // TERTIARY
                {false, false, false}, // IDENTICAL
        };
        for (CompareStrength strength : CompareStrength.values()) {
            NativeComparator comparator = english.getComparator(strength);
            for (int i = 0; i < pairs.length; i++) {
                boolean equal = equalAt[strength.ordinal()][i];
                // The message names the strength and pair index, so a failure shows which cell of
                // the table broke.
                assertEquals(strength + " " + i, equal, english.compare(pairs[i][0], pairs[i][1], strength) == 0);
                assertEquals(strength + " " + i, equal, comparator.compare(pairs[i][0], pairs[i][1]) == 0);
            }
        }
        // Only the sign is fixed by a comparison, so it is normalized with signum.
        assertEquals(-1, Integer.signum(english.compare("a", "b", CompareStrength.PRIMARY)));

        // Offset 6 is where "Munchen" starts after "Gruss "; PRIMARY ignores both the umlaut and
        // the case.
        assertEquals(6, english.indexOf("Gruss Munchen", "m\u00fcnchen", CompareStrength.PRIMARY));
        // TERTIARY keeps the accent and case differences, so there is no match.
        assertEquals(-1, english.indexOf("Gruss Munchen", "m\u00fcnchen", CompareStrength.TERTIARY));
        // SECONDARY ignores case but not accents, and "MUNCHEN" has no accent, so it matches at 6.
        assertEquals(6, english.getComparator(CompareStrength.SECONDARY).indexOf("Gruss Munchen", "MUNCHEN"));
        assertEquals(-1, english.getComparator(CompareStrength.TERTIARY).indexOf("Gruss Munchen", "MUNCHEN"));
        // An empty pattern matches at offset 0.
        assertEquals(0, english.indexOf("abc", "", CompareStrength.IDENTICAL));
    }

    @Test
    public void caseAndNormalization() {
        NativeLocalize turkish = app.getLocalizer("tr_TR");
        // Turkish maps "i" to dotted capital U+0130 and "I" to dotless U+0131.
        assertEquals("\u0130STANBUL \u0131rmak", turkish.toUpper("istanbul") + " " + turkish.toLower("IRMAK"));
        // Under English the same letters map to plain "I".
        assertEquals("IRMAK", app.getLocalizer("en_US").toUpper("irmak"));

        String text = "\ufb01\u00e9"; // the "fi" ligature and a composed e-acute
        // NFC keeps the ligature and the composed e-acute as they are.
        assertEquals("\ufb01\u00e9", turkish.normalize(text, NormalizeForm.NFC));
        // NFD splits the e-acute into "e" plus a combining acute, but the ligature stays.
        assertEquals("\ufb01e\u0301", turkish.normalize(text, NormalizeForm.NFD));
        // Only the compatibility forms replace the ligature with the two letters "fi".
        assertEquals("fi\u00e9", turkish.normalize(text, NormalizeForm.NFKC));
        assertEquals("fie\u0301", turkish.normalize(text, NormalizeForm.NFKD));
    }
}
