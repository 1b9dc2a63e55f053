/*
 * Builds a resizable frame from one corner image, one edge tile and an optional center image, and
 * draws it at any size. The constructor loads the parts. rebuild, or resize with the stored fill
 * color, bakes the edge strips and the four corner variants for a size and registers the instance
 * in a static cache under name and size. draw then places the interior fill, corners, strips and
 * center image. Callers look up a ready instance through find and cacheKey before loading a new
 * one, so users of the same name and size share one instance.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BorderImage {
    private int width, height;

    // border parts
    private Image cornerImage;
    /**
     * The tile's height is the thickness of the horizontal strips and, once rotated, the width of
     * the vertical ones.
     */
    private Image edgeTile;
    /**
     * Baked for the current size, and null when the corners leave no room between them. The bottom
     * and right strips are these images flipped at draw time.
     */
    private Image horizontalFill;
    private Image verticalFill;
    private Image topLeft, topRight, bottomLeft, bottomRight;

    // optional image drawn in the center of the rectangle
    private Image centerImage;

    /**
     * The largest of edge height, corner height and corner width; Button uses it as the lower
     * bound for a checkbox side.
     */
    private int minSize;
    /**
     * Interior color used by draw. After each rebuild it holds the corner image's last pixel, and
     * resize feeds it back into rebuild.
     */
    private int fillColor;

    private String name;

    /**
     * Maps cacheKey strings to instances. It is shared by all borders and emptied only by
     * clearCache.
     */
    private static Hashtable cache = new Hashtable();

    public BorderImage(String name) {
        this.name = name;

        try {
            // The corner and edge parts are required: any failure loading them ends in an
            // IllegalArgumentException naming the border.
            InputStream is = GameUtil.openBorderStream(GameUtil.getFontSize(), name, "corn", true);

            try {
                this.cornerImage = Image.createImage(is);
            }
            finally {
                if (is != null) {
                    is.close();
                    is = null;
                }
            }

            is = GameUtil.openBorderStream(GameUtil.getFontSize(), name, "repeated", true);
            try {
                this.edgeTile = Image.createImage(is);
            }
            finally {
                if (is != null) {
                    is.close();
                    is = null;
                }
            }

            // Any exception while opening or decoding the center part just leaves centerImage
            // null.
            try {
                is = GameUtil.openBorderStream(GameUtil.getFontSize(), name, "center", false);
                try {
                    this.centerImage = Image.createImage(is);
                }
                finally {
                    if (is != null) {
                        is.close();
                        is = null;
                    }
                }
            }
            catch(Exception err) {
                // not each border has a center
            }
            this.minSize = Math.max(Math.max(edgeTile.getHeight(), cornerImage.getHeight()), cornerImage.getWidth());
        } catch (Exception err) {
            err.printStackTrace();
            throw new IllegalArgumentException("Can't load border: " + name);
        }
    }

    public final int getMinSize() {
        return minSize;
    }

    public final void resize(int width, int height) {
        rebuild(width, height, this.fillColor);
    }

    public final void rebuild(int width, int height, int fillColor) {
        // A resized instance no longer answers for its old size.
        String oldKey = cacheKey(name, this.width, this.height);
        if (find(oldKey) == this) {
            cache.remove(oldKey);
        }
        this.width = width;
        this.height = height;

        // prepare border images
        int cornerWidth = this.cornerImage.getWidth();
        int cornerHeight = this.cornerImage.getHeight();
        int edgeWidth = this.edgeTile.getWidth();
        int edgeHeight = this.edgeTile.getHeight();
        // Strip lengths are what remains between two corners: width 100 with 10-pixel corners
        // gives an 80-pixel top strip.
        int hfillWidth = width - (cornerWidth << 1);
        int vfillHeight = height - (cornerHeight << 1);

        // build horizontal fill
        if (hfillWidth > 0) {
            this.horizontalFill = Image.createImage(hfillWidth, edgeHeight);
        } else {
            // no room between the corners: drop the strip of an earlier, larger size
            this.horizontalFill = null;
        }

        if (vfillHeight > 0) {
            // The vertical strip is edgeHeight wide because it holds the edge tile rotated a
            // quarter turn.
            this.verticalFill = Image.createImage(edgeHeight, vfillHeight);
        } else {
            this.verticalFill = null;
        }

        if (this.horizontalFill != null) {
            Graphics g = this.horizontalFill.getGraphics();
            g.setColor(fillColor);
            // The background is painted first so transparent parts of the tile show the fill
            // color; the last tile is clipped at the strip's end.
            g.fillRect(0, 0, this.horizontalFill.getWidth(), this.horizontalFill.getHeight());
            // horizontal fill -- top
            int x = 0;
            while (x < hfillWidth) {
                g.drawImage(this.edgeTile, x, 0, Graphics.LEFT | Graphics.TOP);
                x += edgeWidth;
            }

            // Replaced by an immutable copy of the baked strip.
            this.horizontalFill = Image.createImage(this.horizontalFill);
        }

        if (this.verticalFill != null) {
            Graphics g = this.verticalFill.getGraphics();
            g.setColor(fillColor);
            g.fillRect(0, 0, this.verticalFill.getWidth(), this.verticalFill.getHeight());
            // vertical fill
            Image rotatedEdge = GameUtil.transformImage(edgeTile, Sprite.TRANS_ROT270);
            int y = 0;
            while (y < vfillHeight) {
                g.drawImage(rotatedEdge, 0, y, Graphics.LEFT | Graphics.TOP);
                // The rotated tile is edgeWidth tall, so that is the step down the strip.
                y += edgeWidth;
            }

            this.verticalFill = Image.createImage(this.verticalFill);
        }

        // put 'em all together
        this.topLeft = this.cornerImage;
        this.topRight = GameUtil.transformImage(this.cornerImage, Sprite.TRANS_MIRROR);
        this.bottomLeft = GameUtil.transformImage(this.cornerImage, Sprite.TRANS_MIRROR_ROT180);
        this.bottomRight = GameUtil.transformImage(this.cornerImage, Sprite.TRANS_ROT180);

        int[] rawPix = new int[cornerWidth * cornerHeight];
        this.cornerImage.getRGB(rawPix, 0, cornerWidth, 0, 0, cornerWidth, cornerHeight);
        // The corner's bottom-right pixel becomes the fill color; the fillColor argument only
        // colored the strips' background.
        this.fillColor = rawPix[cornerWidth * cornerHeight - 1];

        // Later lookups with the same name and size return this instance, until it is resized.
        cache.put(cacheKey(name, width, height), this);
    }

    /**
     * Needs a prior rebuild or resize, which sets the size and corner variants. With fill, the
     * interior is painted before the frame: 100x40 with 10x10 corners and a 4-pixel edge fills an
     * 80x32 column at (x+10, y+4) and two 6x20 bands at x+4 and x+90.
     */
    public final void draw(Graphics g, int x, int y, boolean fill) {
        if (fill) {
            int hfillHeight = this.horizontalFill != null? this.horizontalFill.getHeight() : 0;
            int vfillWidth = this.verticalFill != null? this.verticalFill.getWidth() : 0;
            int cornerWidth = this.cornerImage.getWidth();
            int cornerHeight = this.cornerImage.getHeight();
            int hfillWidth = width - (cornerWidth << 1);
            int vfillHeight = height - (hfillHeight << 1);
            g.setColor(this.fillColor);
            g.fillRect(x + cornerWidth, y + hfillHeight, hfillWidth, vfillHeight);

            int widthLeft = cornerWidth - vfillWidth;
            int heightLeft = height - (cornerHeight << 1);
            g.fillRect(x + vfillWidth, y + cornerHeight, widthLeft, heightLeft);
            g.fillRect(x + width - cornerWidth, y + cornerHeight, widthLeft, heightLeft);
        }
        g.drawImage(this.topLeft, x, y, Graphics.LEFT | Graphics.TOP);
        g.drawImage(this.bottomLeft, x, y + height - bottomLeft.getHeight(), Graphics.LEFT | Graphics.TOP);
        g.drawImage(this.topRight, x + width - this.topRight.getWidth(), y, Graphics.LEFT | Graphics.TOP);
        g.drawImage(this.bottomRight, x + width - this.topRight.getWidth(), y + height - this.bottomLeft.getHeight(), Graphics.LEFT | Graphics.TOP);

        if (this.horizontalFill != null) {
            int xx = x + this.topLeft.getWidth();
            g.drawImage(this.horizontalFill, xx, y, Graphics.LEFT | Graphics.TOP);
            // The bottom strip reuses the top one with a vertical flip, and the right strip below
            // uses a horizontal mirror of the left one.
            g.drawRegion(this.horizontalFill, 0, 0, this.horizontalFill.getWidth(), this.horizontalFill.getHeight(),
                            Sprite.TRANS_MIRROR_ROT180, xx, y + height - horizontalFill.getHeight(), Graphics.LEFT | Graphics.TOP);
        }

        if (this.verticalFill != null) {
            int yy = y + this.topLeft.getHeight();
            g.drawImage(this.verticalFill, x, yy, Graphics.LEFT | Graphics.TOP);
            g.drawRegion(this.verticalFill, 0, 0, this.verticalFill.getWidth(), this.verticalFill.getHeight(),
                            Sprite.TRANS_MIRROR, x + width - this.verticalFill.getWidth(), yy, Graphics.LEFT | Graphics.TOP);
        }

        if (this.centerImage != null) {
            int xx = x + (width - this.centerImage.getWidth()) / 2;
            int yy = y + (height - this.centerImage.getHeight()) / 2;
            g.drawImage(this.centerImage, xx, yy, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Gives keys such as menu_btn_pressed-120x40.
     */
    static String cacheKey(String name, int width, int height) {
        return name + "-" + width + "x" + height;
    }

    static BorderImage find(String key) {
        return (BorderImage) cache.get(key);
    }

    public static void clearCache() {
        cache.clear();
    }
}
