package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import units.SizeFormat;

/**
 * The rules the storage screens rest on: name order, the stored form of key/value maps and
 * file name templates, and the size units of the save and resize dialogs.
 */
public class StorageRulesTest {

    @Test
    public void namesSortByTheValueOfTheirNumbers() {
        assertTrue(NaturalOrder.compare("img2.jpg", "img10.jpg") < 0);
        assertTrue(NaturalOrder.compare("img10.jpg", "img2.jpg") > 0);
        assertTrue(NaturalOrder.compare("a", "b") < 0);
        assertEquals(0, NaturalOrder.compare("x1", "x1"));
        assertTrue(NaturalOrder.compare("x", "x1") < 0);
    }

    @Test
    public void keyValueMapsSurviveTheirTextForm() {
        Map<String, String> map = new HashMap<>();
        map.put("b", "1");
        map.put("a", "x=y&z%");
        String text = KeyValueCodec.encode(map);
        assertEquals("a=x%3dy%26z%25&b=1", text);
        assertEquals(map, KeyValueCodec.decode(text));
        // Tokens without a key are skipped.
        assertEquals(1, KeyValueCodec.decode("=v&k=w").size());
    }

    @Test
    public void templatesFillTheirPlaceholders() {
        Template template = new Template("IMG_{#date#}_{#name[1,3]#}{#missing#}");
        template.putValue("date", "20250101");
        template.putValue("name", "abcdef");
        assertEquals("IMG_20250101_bcd", template.render());
    }

    @Test
    public void sizesConvertBetweenPixelsAndLengths() {
        // 300 px at 300 px/in are one inch, 2.54 cm.
        assertEquals(1f, SizeFormat.convertSize(300, 0, 300, 1, 1), 0.001f);
        assertEquals(2.54f, SizeFormat.convertSize(300, 0, 300, 1, 4), 0.001f);
        assertEquals(300f, SizeFormat.convertSize(1, 1, 300, 1, 0), 0.001f);
        // A density per inch given per centimetre.
        assertEquals(118.11f, SizeFormat.roundDensity(SizeFormat.convertDensity(300, 1, 4), 4), 0.001f);
        assertEquals(8.5f, SizeFormat.roundSize(8.4999f, 1), 0.0001f);
        assertEquals(1235f, SizeFormat.roundSize(1234.6f, 0), 0f);
        assertEquals("8.5", SizeFormat.formatSize(8.5f, 1));
        assertEquals("300", SizeFormat.formatSize(300f, 0));
        assertEquals(4, SizeFormat.parseUnit(SizeFormat.unitToString(4), 0));
        assertEquals(1, SizeFormat.parseUnit("unknown", 1));
    }
}
