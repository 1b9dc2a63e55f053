/*
 * Breaks a string into lines that fit a width in a BitmapFont, hyphenating words too long for a
 * line, then draws the lines aligned. wrap splits the text at spaces and newlines and feeds each
 * word to addWord, which builds the current line in currentLine and currentLineWidth. A second
 * pass strips highlight markers and records per-line widths and highlight flags. wrap must run
 * before getHeight or drawing, since it sets the font.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * This class used to store wrapped text information
 */
public final class WrappedText {
    private String text;
    /**
     * Until wrap runs, a single entry holding the whole text.
     */
    String lines[];
    private int padding = 2;
    private int width = 0;
    private BitmapFont font;
    private String currentLine = "";
    private int currentLineWidth = 0;
    private int[] lineWidths;
    private int maxLineWidth;

    // highlighting
    private static final String HIGHLIGHT_START = "#HL#";
    private static final String HIGHLIGHT_END = "#?HL#";
    private boolean[] highlighted;

    public WrappedText(String text, int padding) {
        this.text = text;
        this.lines = new String[1];
        this.lines[0] = text;
        this.padding = padding;
    }

    private void addWord(String word, int contentWidth, BitmapFont font, int charWidth, boolean newline, Vector strings) {
        int wordWidth = font.getStringWidth(word);
        // A word joins the current line if it fits with a space and no newline is forced.
        // Otherwise it starts a new line if it fits alone, and failing that it is hyphenated.
        if ((wordWidth + currentLineWidth + charWidth < contentWidth) && !newline) {
            currentLine += " " + word;
            currentLineWidth += wordWidth + charWidth + font.getCharSpacing();
        }
        else if (wordWidth < contentWidth || word.endsWith(HIGHLIGHT_END)) {
            String trimmedLine = currentLine.trim();
            if (!trimmedLine.equals(""))
                strings.addElement(trimmedLine);
            currentLine = word;
            currentLineWidth = wordWidth + font.getCharSpacing();
        }
        else {
            // word is wider than the line: hyphenate it
            int hyphenWidth = font.getCharWidth('-');
            int len = 1;
            // Stops at the first prefix that, with a hyphen, no longer fits after the current
            // line, so the part kept is one character shorter. The rest goes onto a fresh line and
            // may be split again.
            for ( ; len <= word.length(); len++) {
                String part = word.substring(0, len);
                int partLen = part.length() == 1? font.getCharWidth(part.charAt(0)) + font.getCharSpacing() : font.getStringWidth(part);
                if (currentLineWidth + charWidth + partLen + hyphenWidth >= contentWidth) {
                    break;
                }
            }
            String partA = word.substring(0, len - 1);
            if (!partA.equals("")) {
                partA += "-";
            }
            String partB = word.substring(len - 1, word.length());
            strings.addElement((currentLine + " " + partA).trim());
            currentLine = "";
            currentLineWidth = 0;
            addWord(partB, contentWidth, font, charWidth, false, strings);
        }
    }


    public final void wrap(int width, BitmapFont font, boolean highlight) {
        this.font = font;
        this.width = width;
        // charWidth is the cost of a joining space; the content width leaves padding on both
        // sides.
        int charWidth = font.getCharWidth(' ') + font.getCharSpacing();
        int contentWidth = width - (padding << 1);

        int startIndex = 0;
        int index = 0;
        char c;
        Vector strings = new Vector();
        // A '\n' makes the word after it start a new line.
        boolean newline = false;
        while (index < this.text.length()) {
            for (int i = index; i < this.text.length(); i++) {
                c = this.text.charAt(i);
                // Each space or newline ends a word, and a newline forces the word after it onto a
                // new line. The last word is taken when the scan reaches the end of the text.
                if (c == ' ' || c == '\n') {
                    String word = this.text.substring(startIndex, i);

                    addWord(word, contentWidth, font, charWidth, newline, strings);
                    newline = c == '\n';

                    index = startIndex = i + 1;
                    break;
                }
                else if (i + 1 == this.text.length()) {
                    addWord(this.text.substring(startIndex), contentWidth, font, charWidth, newline, strings);

                    index = this.text.length();
                    break;
                }
            }
        }

        // Flushes the last line, since addWord only emits a line when the next word does not fit.
        if (!currentLine.trim().equals("")) {
            strings.addElement(currentLine.trim());
        }
        this.lines = new String[strings.size()];
        for (int i = 0; i < lines.length; i++) {
            this.lines[i] = (String) strings.elementAt(i);
        }

        // Resets the line-building state so wrap can be called again.
        currentLine = "";
        currentLineWidth = 0;
        maxLineWidth = 0;
        this.lineWidths = new int[lines.length];

        this.highlighted = highlight? new boolean[lines.length] : null;

        // hl carries highlighting across lines. A line starting with the start marker turns it on,
        // and one ending with the end marker turns it off after itself; both markers are stripped.
        // Lines "#HL# Title", "more #?HL#" and "body" get true, true and false.
        boolean hl = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            boolean start = false;
            if (highlight) {
                start = line.startsWith(HIGHLIGHT_START);
                if (!hl && !start) {
                    this.highlighted[i] = false;
                }
                else {
                    if (start) {
                        hl = true;
                        line = line.substring(HIGHLIGHT_START.length()).trim();
                    }
                    if (line.endsWith(HIGHLIGHT_END)) {
                        hl = false;
                        line = line.substring(0, line.length() - HIGHLIGHT_END.length()).trim();
                    }

                    this.highlighted[i] = true;
                }
            }

            // Widths are measured after stripping, so they match what is drawn.
            int len = this.lineWidths[i] = font.getStringWidth(line);
            if (len > maxLineWidth) {
                maxLineWidth = len;
            }
            lines[i] = line;
        }
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        // Zero lines give 0.
        return this.lines.length * this.font.getFrameHeight();
    }

    public final int getMaxLineWidth() {
        return this.maxLineWidth;
    }

    public final void draw(Graphics g, int x, int y, int align, int color, int hlColor) {
        drawLines(g, x, y, align, color, hlColor, 0, lines.length - 1);
    }

    public final void drawLines(Graphics g, int x, int y, int align, int color, int hlColor, int startLine, int endLine) {
        for (int l = 0; l < this.lines.length; l++) {
            String line = this.lines[l];
            int lineWidth = this.lineWidths[l];

            if (l < startLine || l > endLine) {
                continue;
            }

            int yPos = y + (l * this.font.getFrameHeight());
            // Positions are relative to the width from wrap or applyPadding. An unknown align puts
            // the line at 0, ignoring x.
            int xPos = align == CENTER ? x + (this.width - lineWidth) / 2
                    : align == RIGHT ? x + this.width - lineWidth - this.padding
                            : align == LEFT ? x + this.padding
                                    : 0;

            int lineColor = (this.highlighted != null && this.highlighted[l]) ? hlColor : color;
            this.font.drawString(g, line, xPos, yPos, lineColor);
        }
    }

    public final void applyPadding() {
        // Shrinks the box to the longest line plus padding on both sides: 100 with padding 4 gives
        // 108.
        this.width = this.maxLineWidth + 2 * this.padding;
    }

    public static final int LEFT = 1, CENTER = 2, RIGHT = 3;
}
