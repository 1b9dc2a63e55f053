/*
 * Tests the text code against the shipped resources in the running emulator: word wrapping with
 * hyphens and highlight markers, bitmap font widths and its glyph cache, tinting and fading of
 * sheet frames, rounding, size fallback of resources and the keyboard map. The font is the small
 * font fetched after Phone.launch. Drawing that touches sheets runs on the event thread, where the
 * splash draws.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import torneza.Phone;

/** Text, font, sheet and resource rules, with the shipped resources in the running MicroEmulator. */
public class TextRulesTest {
    private static BitmapFont font;

    @BeforeClass
    public static void start() {
        Phone.launch();
        font = GameUtil.getSmallFont();
    }

    private static String[] wrap(String text, int width, boolean highlight) {
        // The padding of 4 leaves width - 8 for the text.
        WrappedText block = new WrappedText(text, 4);
        block.wrap(width, font, highlight);
        return block.lines;
    }

    @Test
    public void wrappedTextBreaksAtTheContentWidth() {
        // A second word stays on the line only while the line, with the space it was added after,
        // is narrower than width - 2 * padding.
        int both = font.getStringWidth(" мир дом");
        // Strictly narrower: if " мир дом" were 40 wide, width 49 gives a limit of 41 and one
        // line, while width 48 gives 40 and a break.
        assertArrayEquals(new String[] { "мир дом" }, wrap("мир дом", both + 8 + 1, false));
        assertArrayEquals(new String[] { "мир", "дом" }, wrap("мир дом", both + 8, false));
        // A newline forces a break even when the text would fit.
        assertArrayEquals(new String[] { "мир", "дом сад" }, wrap("мир\nдом сад", 200, false));

        String word = "электростанция";
        // A word wider than 42 pixels is split. Every piece but the last ends in a hyphen, each
        // piece is narrower than the limit, and the pieces without hyphens join back into the
        // word.
        String[] lines = wrap(word, 50, false);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(font.getStringWidth(lines[i]) < 50 - 8);
            assertTrue(lines[i], i == lines.length - 1 || lines[i].endsWith("-"));
            joined.append(i == lines.length - 1 ? lines[i] : lines[i].substring(0, lines[i].length() - 1));
        }
        assertTrue(lines.length > 2);
        assertEquals(word, joined.toString());
    }

    @Test
    public void wrappedTextMarksHighlightedLinesAndMeasuresThemWithoutMarkers() {
        // The markers flag the line between them and are stripped from its text.
        WrappedText block = new WrappedText("до\n#HL#самая длинная строка#?HL#\nпосле", 4);
        block.wrap(300, font, true);
        assertArrayEquals(new String[] { "до", "самая длинная строка", "после" }, block.lines);
        assertTrue(Arrays.equals(new boolean[] { false, true, false }, (boolean[]) Phone.field(block, "highlighted")));
        // The widest line is measured without its markers.
        assertEquals(font.getStringWidth("самая длинная строка"), block.getMaxLineWidth());
    }

    @Test
    public void bitmapFontWidthsAndMissingCharacters() {
        // A string's width is its character widths plus one spacing between neighbours, none after
        // the last; an empty string is 0.
        assertEquals(font.getCharWidth('А') + font.getCharSpacing() + font.getCharWidth('Б'), font.getStringWidth("АБ"));
        assertEquals(0, font.getStringWidth(""));
        try {
            // A character the font lacks throws, and the message names its code point.
            font.getStringWidth("А中");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("U+4e2d") >= 0);
        }
    }

    @Test
    public void bitmapFontCacheEvictsTheLeastRecentlyUsedGlyph() throws Exception {
        // A separate font, so this test's cache starts empty and is not shared with the small
        // font.
        BitmapFont own = new BitmapFont("/fonts/20/small.spf", new int[] { 0x0A000000 });
        javax.microedition.lcdui.Graphics g = Image.createImage(20, 20).getGraphics();
        // glyphs 0..99: '!'..'~', then the next six characters of the font
        StringBuffer hundred = new StringBuffer();
        for (char c = '!'; c <= '~'; c++) {
            hundred.append(c);
        }
        // 94 printable ASCII characters plus these six make 100 glyphs, so drawing a 101st must
        // evict one.
        hundred.append("«»ЁАБВ");
        // Sheets share one CRC register: draw where the splash draws too.
        Phone.onEventThread(() -> {
            own.drawString(g, hundred.toString(), 0, 0, 0);
            // Drawing "!" again makes glyph 0 recent, so "Г" evicts glyph 1, the least recently
            // used.
            own.drawString(g, "!", 0, 0, 0);
            own.drawString(g, "Г", 0, 0, 0);
        });
        // cacheSlot[0] is indexed by glyph, and -1 means not cached; glyph 100 is "Г".
        byte[] slots = ((byte[][]) Phone.field(own, "cacheSlot"))[0];
        assertEquals(-1, slots[1]);
        assertTrue(slots[0] >= 0 && slots[2] >= 0 && slots[100] >= 0);
    }

    @Test
    public void sppSheetTintsAndFadesIntoDecodableFrames() {
        SppSheet sheet = new SppSheet("/fonts/20/small.spf");
        // Frames start at '!', so 'A' is frame 32.
        int a = 'A' - '!';
        // A decoder refuses a frame whose rewritten CRC is wrong. Sheets share one CRC register, so
        // this runs where the splash draws too.
        Phone.onEventThread(() -> {
            // A tint gives its colour to the ink, while an untinted frame keeps the sheet's own
            // ink. Fade level 500 lowers the alpha to 0x7f.
            assertEquals(0xff00fe00, inkOf(sheet.getFrame(a, 0x0A00FF00, true, 0)));
            assertEquals(0xfffe0000, inkOf(sheet.getFrame(a, 0x0AFF0000, true, 0)));
            assertEquals(0xffff00ff, inkOf(sheet.getFrame(a, 0, false, 0)));
            assertEquals(0x7ffe0000, inkOf(sheet.getFrame(a, 0x0AFF0000, true, 500)));
            // fade level 0 is no fade again
            assertEquals(0xfffe0000, inkOf(sheet.getFrame(a, 0x0AFF0000, true, 0)));
        });
    }

    @Test
    public void sppSheetReadsAStreamThatGivesOneByteAtATime() {
        // A stream that yields at most one byte per read; the frame built from it must match the
        // one from a normal stream.
        InputStream trickle = new FilterInputStream(SppSheet.class.getResourceAsStream("/fonts/20/small.spf")) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        SppSheet sheet = new SppSheet(trickle);
        SppSheet whole = new SppSheet("/fonts/20/small.spf");
        int a = 'A' - '!';
        Phone.onEventThread(() -> assertArrayEquals(pixelsOf(whole.getFrame(a, 0, false, 0)), pixelsOf(sheet.getFrame(a, 0, false, 0))));
    }

    private static int[] pixelsOf(Image image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    /** The first opaque-ish pixel of the frame. */
    private static int inkOf(Image image) {
        // The first pixel with any alpha, or 0 if the frame is fully clear.
        int[] pixels = pixelsOf(image);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] >>> 24) != 0) {
                return pixels[i];
            }
        }
        return 0;
    }

    @Test
    public void divideRoundedRoundsHalfAwayFromZero() {
        // Divides by 1000 and rounds half away from zero: 1499 gives 1, 1500 gives 2 and -1500
        // gives -2.
        assertArrayEquals(new int[] { 1, 2, -1, -2, 0 }, new int[] { GameUtil.divideRounded(1499), GameUtil.divideRounded(1500),
                GameUtil.divideRounded(-1499), GameUtil.divideRounded(-1500), GameUtil.divideRounded(0) });
    }

    @Test
    public void resourcesOfSize20FallBackToSize30() {
        // Size 20 is the font size here. These resources are found for size 20, and a name missing
        // at every size yields null.
        assertEquals(20, GameUtil.getFontSize());
        assertNotNull(GameUtil.openResourceStream(20, "gs-logo", ".spp"));
        assertNotNull(GameUtil.openBorderStream(20, "menu_btn", "corn", true));
        assertNull(GameUtil.openResourceStream(20, "no-logo", ".spp"));
    }

    @Test
    public void keyboardMapFromTheShippedFiles() {
        // Each key lists its letters and then its digit; key 0 has a space, key 1 has only its
        // digit and index 10 has nothing.
        char[][] keys = GameUtil.buildKeyboardMap(0x16, null);
        assertEquals("АБВГ2", new String(keys[2]));
        assertEquals(" 0", new String(keys[0]));
        assertEquals("1", new String(keys[1]));
        assertNull(keys[10]);
    }
}
