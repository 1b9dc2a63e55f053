/*
 * Keeps the game's input and resource settings as static state, filled in by init, which must run
 * before anything reads the canvas, MIDlet, fonts or key codes. init picks a font size and padding
 * from the canvas width and loads small and big bitmap fonts with fallbacks. It then probes the
 * device's getGameAction to choose the soft, arrow, select, alt and clear key codes, which the
 * is...Key predicates compare against. The resource helpers open JAR entries named by font size
 * and fall back to the default size. buildKeyboardMap reads little-endian UTF-16 keyboard config
 * files into per-key character lists for multi-tap text entry.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameUtil {

   /**
    * Key codes start at these negative defaults and are replaced by init's probes or by
    * setKeyScale; the is...Key methods compare against them.
    */
   private static int softLeftKey = -6;
   private static int softRightKey = -7;
   private static int leftKey = -3;
   private static int rightKey = -4;
   private static int upKey = -1;
   private static int downKey = -2;
   private static int selectKey = -5;
   private static int clearKey = -11;
   private static int altKey = -8;

   private static Canvas canvas;
   private static MIDlet midlet;
   private static BitmapFont smallFont;
   /**
    * Color array passed to every BitmapFont that loadFont constructs.
    */
   private static final int[] fontColors = 	new int[]{0x0A000000, 0x0ABBBBBB, 0x0ACC0000};
   private static BitmapFont bigFont;
   private static String platform;
   /**
    * Set in init, and only true when the display reports at least 256 alpha levels and the
    * platform class probe fails.
    */
   private static boolean antialiasedFonts = false;
   /**
    * Fallback size: fonts and sized resources are retried at this size when the requested size is
    * missing.
    */
   private static int defaultFontSize = 30;
   private static int fontSize = 30;
   private static int padding = 6;
   private static boolean nativeInputAvailable = false;
   /**
    * Key codes for the twelve phone keys, in the same order as digitChars, so index i here matches
    * row i of the array from buildKeyboardMap.
    */
   public static final int[] digitKeyCodes = new int[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#'};
   private static char[] digitChars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#'};
   /**
    * UTF-16 byte order mark; readLines skips it when it is the first character of a file.
    */
   private static int byteOrderMark = 0xFEFF;


   /**
    * This handles devices whose key codes are multiples of one base value. Scale 1 gives select
    * 20, left 2 and right 5.
    */
   private static void setKeyScale(int scale) {
      softLeftKey = 21 * scale;
      softRightKey = 22 * scale;
      selectKey = 20 * scale;
      leftKey = 2 * scale;
      rightKey = 5 * scale;
      upKey = scale;
      downKey = 6 * scale;
      // Alt and clear become 0, so after scaling a key code of 0 satisfies both isBackKey and
      // isClearKey.
      altKey = 0;
      clearKey = 0;
   }

   public static int getPadding() {
      return padding;
   }

   public static int getFontSize() {
      return fontSize;
   }

   /**
    * Builds a path such as /fonts/aa/20/big.spf for size 20, big and antialiased. When an
    * antialiased font fails to load, it retries the same size without aa/. It returns null only
    * when the plain font also fails.
    */
   private static BitmapFont loadFont(int size, boolean big, boolean antialias) {
      String path = "/fonts/" + (antialias ? "aa/" : "") + size + (big ? "/big.spf" : "/small.spf");

      try {
         return new BitmapFont(path, fontColors);
      } catch (Exception e) {
         if (antialias) {
            System.err.println("Warning: Can't load antialiased font " + path);
            return loadFont(size, big, false);
         } else {
            System.err.println("Error: Can't load font: " + path);
            e.printStackTrace();
            return null;
         }
      }
   }

   public static boolean isNativeInputAvailable() {
      return nativeInputAvailable;
   }

   /**
    * Sets the shared MIDlet and canvas that every other method reads. Throws IllegalStateException
    * when neither the chosen size nor the default size yields both fonts.
    */
   public static void init(MIDlet midlet, Canvas canvas) {
      GameUtil.midlet = midlet;
      GameUtil.canvas = canvas;
      fontSize = defaultFontSize;
      // With full alpha support, a loadable platform class selects native input and plain fonts,
      // and otherwise antialiased fonts are used. Below 256 alpha levels both flags keep their
      // earlier values.
      if (Display.getDisplay(GameUtil.midlet).numAlphaLevels() >= 256) {
         try {
            Class.forName("com.symbian.gcf.NativeInputStream");
            antialiasedFonts = false;
            nativeInputAvailable = true;
         } catch (Exception e) {
            antialiasedFonts = true;
         }
      }

      // Width picks the size tier: 240 gives size 30 and padding 6, 176 or 208 give 20 and 4, and
      // 128 gives 10 and 2.
      int w = GameUtil.canvas.getWidth();
      if (w > 208) {
         fontSize = 30;
         padding = 6;
      } else if (w < 176) {
         fontSize = 10;
         padding = 2;
      } else {
         fontSize = 20;
         padding = 4;
      }

      smallFont = loadFont(fontSize, false, antialiasedFonts);
      bigFont = loadFont(fontSize, true, antialiasedFonts);
      // A missing size falls back to the default size, separately for each font.
      if (smallFont == null) {
         smallFont = loadFont(defaultFontSize, false, antialiasedFonts);
      }

      if (bigFont == null) {
         bigFont = loadFont(defaultFontSize, true, antialiasedFonts);
      }

      if (smallFont != null && bigFont != null) {
         try {
            try {
               // getGameAction throws for key codes the device does not know, so each probe has
               // its own catch. Later probes override earlier ones.
               if (GameUtil.canvas.getGameAction(-62) == Canvas.RIGHT) {
                  leftKey = -61;
                  rightKey = -62;
                  upKey = -59;
                  downKey = -60;
                  selectKey = -26;
                  softLeftKey = -1;
                  softRightKey = -4;
                  altKey = 0;
                  clearKey = 0;
               }
            } catch (Exception e) {
            }

            try {
               if (GameUtil.canvas.getGameAction(20) == Canvas.FIRE) {
                  setKeyScale(1);
               }
            } catch (Exception e) {
            }

            try {
               if (GameUtil.canvas.getGameAction(-20) == Canvas.FIRE) {
                  setKeyScale(-1);
               }
            } catch (Exception e) {
            }

            // Runs after the probes, so it overrides them: a platform name containing the marker
            // swaps the two soft key codes.
            platform = System.getProperty("microedition.platform");
            if (platform != null && platform.toUpperCase().indexOf("SAGEM") != -1) {
               softLeftKey = -7;
               softRightKey = -6;
            }


         } catch (Exception e) {
         }
      } else {
         throw new IllegalStateException("Can't load fonts");
      }
   }

   public static BitmapFont getSmallFont() {
      return smallFont;
   }

   public static BitmapFont getBigFont() {
      return bigFont;
   }

   /**
    * These predicates compare against the codes chosen by init or setKeyScale and never consult
    * getGameAction.
    */
   public static boolean isLeftKey(int keyCode) {
      return keyCode == leftKey;
   }

   public static boolean isRightKey(int keyCode) {
      return keyCode == rightKey;
   }

   public static boolean isUpKey(int keyCode) {
      return keyCode == upKey;
   }

   public static boolean isDownKey(int keyCode) {
      return keyCode == downKey;
   }

   public static boolean isSelectKey(int keyCode) {
      return keyCode == selectKey;
   }

   /**
    * Unlike isSelectKey, this asks the canvas for the game action, so it relies on init having set
    * canvas.
    */
   public static boolean isFireKey(int keyCode) {
      // getGameAction throws for key codes the device does not know.
      try {
         return canvas.getGameAction(keyCode) == Canvas.FIRE;
      } catch (Exception e) {
         return false;
      }
   }

   public static boolean isClearKey(int keyCode) {
      return keyCode == clearKey;
   }

   public static boolean isSoftLeftKey(int keyCode) {
      // Besides the probed code, three fixed codes always count as soft left; isSoftRightKey does
      // the same with its own three.
      return (keyCode == softLeftKey || keyCode == 105 || keyCode == -202 || keyCode == 49);
   }

   public static boolean isSoftRightKey(int keyCode) {
      return (keyCode == softRightKey || keyCode == 106 || keyCode == -203 || keyCode == 51);
   }

   public static boolean isBackKey(int keyCode) {
      // The right soft key doubles as back. After setKeyScale altKey is 0, so code 0 also counts
      // as back.
      return (keyCode == altKey || keyCode == softRightKey);
   }

   public static MIDlet getMidlet() {
      return midlet;
   }

   /**
    * Divides by 1000, rounding halves away from zero. For example, 1500 gives 2 and 1499 gives 1.
    * For -1500 the remainder is -500, so the result moves from -1 to -2, while -1499 gives -1.
    */
   public static int divideRounded(int x) {
      int frac = x % 1000;
      int result = x / 1000;
      if (x > 0) {
         if (frac >= 500) {
            ++result;
         }
      } else if (frac <= -500) {
         --result;
      }

      return result;
   }

   /**
    * Opens /borders/group/size/zone.png from the JAR. If the entry is missing at a non-default
    * size, it retries once at the default size. The flag only controls whether the warning is
    * printed, and the result is null when both lookups fail.
    */
   public static InputStream openBorderStream(int fontSize, String group, String zone, boolean fallback) {
      String path = "/borders/" + group + "/" + fontSize + "/" + zone + ".png";
      InputStream in;
      if ((in = midlet.getClass().getResourceAsStream(path)) == null) {
         if (fallback) {
            System.err.println("WARNING: Can't read file: " + path);
         }

         if (fontSize != defaultFontSize) {
            return openBorderStream(defaultFontSize, group, zone, fallback);
         }
      }

      return in;
   }

   /**
    * Opens /folder/<size><extension>; for example, folder bg, size 20 and .png give /bg/20.png. A
    * missing entry is retried at the default size, and the result may still be null.
    */
   public static InputStream openResourceStream(int fontSize, String folder, String extension) {
      String path = "/" + folder + "/" + fontSize + extension;
      InputStream in;
      if ((in = midlet.getClass().getResourceAsStream(path)) == null) {
         System.err.println("WARNING: Can't read file: " + path);
         if (fontSize != defaultFontSize) {
            return openResourceStream(defaultFontSize, folder, extension);
         }
      }

      return in;
   }

   public static InputStream openPngStream(int fontSize, String name) {
      return openResourceStream(fontSize, name, ".png");
   }

   /**
    * Returns a new image holding the whole source area with the given MIDP transform applied.
    */
   public static Image transformImage(Image image, int transform) {
      return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
   }

   // Reads one little-endian UTF-16 character
   private static char readChar(InputStream in) throws IOException {
      return (char) (in.read() | in.read() << 8);
   }

   /**
    * Splits a JAR text resource into lines, reading two bytes per character while at least two
    * remain. A '\n' ends a line and is dropped, and a final line without '\n' is still kept.
    * Returns null when the entry is missing or yields no lines, and closes the stream in finally
    * either way.
    */
   private static String[] readLines(String path) {
      InputStream in = midlet.getClass().getResourceAsStream(path);

      try {
         if (in == null) {
            throw new IOException("Jar entry not found");
         } else {
            DataInputStream din = new DataInputStream(in);
            Vector buf = new Vector();
            boolean first = false;

            while (din.available() > 1) {
               char ch = readChar(din);
               // Only the first character is checked: a byte order mark is skipped, and anything
               // else is warned about and kept as the start of the first line.
               if (!first) {
                  first = true;
                  if (ch != byteOrderMark) {
                     System.err.println("WARNING: unicode expected, jar entry " + path);
                  } else {
                     continue;
                  }
               }

               StringBuffer line = new StringBuffer();

               // An empty line (ch already '\n') adds an empty string, and a '\r' before '\n'
               // stays in the line.
               while (ch != '\n') {
                  line.append(ch);
                  if (din.available() <= 1) {
                     break;
                  }

                  ch = readChar(in);
               }

               buf.addElement(line.toString());
            }

            if (buf.size() <= 0) {
               return null;
            } else {
               String[] lines = new String[buf.size()];
               buf.copyInto(lines);
               return lines;
            }
         }
      } catch (IOException e) {
         System.err.println("WARNING: jar entry not found (" + path + ")");
         e.printStackTrace();
         return null;
      } finally {
         try {
            if (in != null) {
               in.close();
            }
         } catch (IOException e) {
         }
      }
   }

   /**
    * Returns lines with the entries of path appended after them. A missing or empty file leaves
    * lines unchanged, and null lines yields just the new file's lines.
    */
   private static String[] readLinesAppend(String[] lines, String path) {
      String[] text;
      if ((text = readLines(path)) == null) {
         return lines;
      } else {
         if (lines != null) {
            String[] newText = new String[text.length + lines.length];
            System.arraycopy(lines, 0, newText, 0, lines.length);
            System.arraycopy(text, 0, newText, lines.length, text.length);
            text = newText;
         }

         return text;
      }
   }

   /**
    * Reads keyboard.conf, then the locale and digits files, as one sequence of lines. A line
    * [NAME] starts a section, and any other line gives a key character followed by the characters
    * that key produces. Result row i holds the characters for digitChars[i] in first-seen order
    * without duplicates.
    */
   public static char[][] buildKeyboardMap(int mask, String allowedChars) {
      String[] text;
      text = readLinesAppend(null, "/keyboard.conf");
      text = readLinesAppend(text, "/keyboard_locale.conf");
      text = readLinesAppend(text, "/keyboard_digits.conf");
      Hashtable table = new Hashtable(digitChars.length);
      int ln = 0;
      // Stays null until the first valid section header, so key lines before any header are
      // ignored.
      Object key = null;
      boolean enabled = false;

      while (ln < text.length) {
         String line = text[ln++];
         if (line.startsWith("[")) {
            if (line.length() <= 2) {
               System.err.println("WARNING: Ignore line \"" + line + "\" in keyboard config(s)");
            } else {
               String s = line.substring(1, line.length() - 1);
               key = s;
               // Sections not selected by the mask only contribute characters listed in allowedChars
               int m = s.equals("ENG") ? 1 : (s.equals("DIGITS") ? 2 : (s.equals("SPACE") ? 4 : (s.equals("OTHER") ? 8 : (s.equals("LOCALE") ? 16 : 0))));
               // Bits are ENG 1, DIGITS 2, SPACE 4, OTHER 8 and LOCALE 16, and any other name gets
               // 0. For example, mask 0x16 enables DIGITS, SPACE and LOCALE.
               enabled = (m & mask) != 0;
            }
         } else if (line.length() <= 1 || key == null) {
            System.err.println("WARNING: Ignore line " + ln + " (" + line + ") in keyboard config(s)");
         } else {
            Character digit = new Character(line.charAt(0));
            Vector v;
            if ((v = (Vector) table.get(digit)) == null) {
               v = new Vector();
               table.put(digit, v);
            }

            for (int i = 1; i < line.length(); ++i) {
               digit = new Character(line.charAt(i));
               // A character is added when its section is enabled or allowedChars lists it; a
               // repeat for the same key from another line or file is skipped.
               if ((enabled || allowedChars != null && allowedChars.indexOf(digit.charValue()) != -1) && !v.contains(digit)) {
                  v.addElement(digit);
               }
            }
         }
      }

      // Keys missing from the table, or whose list stayed empty, leave a null row.
      char[][] keyChars = new char[digitChars.length][];

      for (ln = 0; ln < keyChars.length; ++ln) {
         Vector v;
         Character digit;
         if ((v = (Vector) table.get(digit = new Character(digitChars[ln]))) != null && v.size() > 0) {
            char[] result = new char[v.size()];

            for (int i = 0; i < v.size(); ++i) {
               result[i] = ((Character) v.elementAt(i)).charValue();
            }

            keyChars[ln] = result;
         }
      }

      return keyChars;
   }
}
