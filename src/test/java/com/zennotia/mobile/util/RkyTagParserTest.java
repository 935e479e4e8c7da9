/*
 * Checks RkyTagParser on strings like [RKY]S:3[/RKY]三房. A tag counts only when it has non-empty
 * content and text after it. The content splits from the text, and the content splits at its colon
 * into key and value.
 */
package com.zennotia.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RkyTagParserTest {

    @Test
    public void tagNeedsBothContentAndValue() {
        assertTrue(RkyTagParser.isRkyTag("[RKY]S:3[/RKY]三房"));
        assertFalse(RkyTagParser.isRkyTag("[RKY][/RKY]三房"));
        assertFalse(RkyTagParser.isRkyTag("[RKY]S:3[/RKY]"));
    }

    @Test
    public void splitsTagContentAndText() {
        String tagged = "[RKY]S:3[/RKY]三房";
        assertEquals("S:3", RkyTagParser.getTagContent(tagged));
        assertEquals("三房", RkyTagParser.getTextAfterTag(tagged));
        // Text without a tag gives empty content, not null.
        assertEquals("", RkyTagParser.getTagContent("三房"));
    }

    @Test
    public void keyAndValueOfContent() {
        assertEquals("S", RkyTagParser.getTagKey("S:3"));
        assertEquals("3", RkyTagParser.getTagValue("S:3"));
        // Content without a colon has an empty value.
        assertEquals("", RkyTagParser.getTagValue("S"));
        assertEquals("S", RkyTagParser.getTagKey(":::"));
    }
}
