/*
 * Unit tests for ConversionUtils covering stream reading, the password round trip and the three
 * HTML escaping modes, each checked against exact expected strings.
 */
package com.quamelia;

import com.quamelia.utils.ConversionUtils;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class ConversionUtilsTest {

    @Test
    public void streamToStringEndsEachLineWithNewlineAndNoStreamIsEmpty() throws Exception {
        // A CRLF input comes back with plain newlines, and the last line gains a newline it did
        // not have. A null stream gives an empty string instead of an exception.
        assertEquals("a\nb\n", ConversionUtils.convertStreamToString(
                new ByteArrayInputStream("a\r\nb".getBytes(StandardCharsets.UTF_8))));
        assertEquals("", ConversionUtils.convertStreamToString(null));
    }

    @Test
    public void encryptedPasswordDecryptsBack() {
        String encrypted = ConversionUtils.encryptPassword("secret");
        assertNotEquals("secret", encrypted);
        assertEquals("secret", ConversionUtils.decryptPassword(encrypted));
        // The second text is longer than the key, so the round trip also covers characters past
        // the key length.
        String longer = "a passphrase longer than the key";
        assertEquals(longer, ConversionUtils.decryptPassword(ConversionUtils.encryptPassword(longer)));
    }

    @Test
    public void escapedHtmlCases() {
        // Mode 0 escapes ampersands and turns the numeric space entity into an escaped nbsp, mode
        // 1 wraps the text in CDATA, and mode 2 returns the text unchanged.
        assertEquals("a&amp;nbsp;b &amp; c", ConversionUtils.escapedHTML("a&#160;b & c", 0));
        assertEquals("<![CDATA[<p>x</p>]]>", ConversionUtils.escapedHTML("<p>x</p>", 1));
        assertEquals("a & b", ConversionUtils.escapedHTML("a & b", 2));
    }
}
