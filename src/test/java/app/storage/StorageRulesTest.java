/*
 * Checks that a file-name template fills known placeholders, cuts a substring by index, and leaves
 * an unknown placeholder empty.
 */
package app.storage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rule the save dialog's file names rest on: templates fill their placeholders.
 */
public class StorageRulesTest {

    @Test
    public void templatesFillTheirPlaceholders() {
        Template template = new Template("IMG_{#date#}_{#name[1,3]#}{#missing#}");
        template.putValue("date", "20250101");
        template.putValue("name", "abcdef");
        // "abcdef" with [1,3] yields "bcd", the characters at indexes 1 to 3. The unknown
        // "missing" placeholder adds nothing.
        assertEquals("IMG_20250101_bcd", template.render());
    }
}
