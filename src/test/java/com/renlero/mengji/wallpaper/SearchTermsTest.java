/*
 * Feeds single queries to the nested SearchTerms parser and checks which filter values and
 * leftover text it keeps. terms() builds an instance through the static from(String), and field()
 * reads one field off it, so renaming that class, method or any field breaks these tests only at
 * run time.
 */
package com.renlero.mengji.wallpaper;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/** MainActivity's private SearchTerms rules, reached through reflection. */
public class SearchTermsTest {

    private static Object terms(String query) throws Exception {
        // The "$" form is the binary name of a nested class; a wrong name shows up as
        // ClassNotFoundException, not a compile error.
        Method from = Class.forName(MainActivity.class.getName() + "$SearchTerms")
                .getDeclaredMethod("from", String.class);
        from.setAccessible(true);
        // The null receiver works because from is static.
        return from.invoke(null, query);
    }

    private static Object field(Object terms, String name) throws Exception {
        Field field = terms.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(terms);
    }

    @Test
    public void firstTestedOptionWinsForEachFilter() throws Exception {
        // Each filter gets two conflicting words here, and mobile beats PC although PC comes
        // first, so the win follows the parser's test order, not the query order.
        Object terms = terms("PC 手機 橫式 直式 AI 真人");
        assertEquals("mobile", field(terms, "device"));
        assertEquals("portrait", field(terms, "orientation"));
        assertEquals("real", field(terms, "contentType"));
        assertEquals("", field(terms, "text"));
    }

    @Test
    public void coloursAreCollectedAndNoiseLeavesFreeText() throws Exception {
        // "紅色系" and "Blue" both map to colour keys, case aside, and the wallpaper word "桌布" is
        // dropped, leaving "星空".
        Object terms = terms("紅色系 Blue 星空桌布");
        assertEquals(new HashSet<>(Arrays.asList("red", "blue")), field(terms, "colors"));
        assertEquals("", field(terms, "device"));
        assertEquals("星空", field(terms, "text"));
    }

    @Test
    public void keywordLettersInsideWordsStayText() throws Exception {
        // "Mountain" holds "ai" and "Hundred" holds "red", so keywords must match whole words; the
        // leftover text comes back lower-cased.
        Object terms = terms("Mountain Hundred");
        assertEquals("", field(terms, "contentType"));
        assertEquals(new HashSet<>(), field(terms, "colors"));
        assertEquals("mountain hundred", field(terms, "text"));
    }
}
