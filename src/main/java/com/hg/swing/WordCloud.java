package com.hg.swing;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.doc.IdUtil;
import com.hg.doc.DocGraphics;
import com.hg.doc.XFont;
import com.hg.util.NumberUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Word Cloud.
 */
public class WordCloud {

    public static class Word {
        private String fontName = null;

        public Word(final String text, final int weight) {
            super();
            this.text = text;
            this.weight = weight;
        }

        private int weight;
        private String text = "";
        private Shape shape;
        private Rectangle2D bounds;
        private Paint fillPaint = null;
        private Paint outlinePaint = null;
        private float strokeWidth = 1;
        private String tag = null;
        private String extraText = null;

        /**
         * The word text.
         *
         * @return the word text.
         */
        public String getText() {
            return text;
        }

        /**
         * The weight of the word.
         *
         * @return the word weight.
         */
        public int getWeight() {
            return weight;
        }

        /**
         * Sets the fill paint for the word.
         *
         * @param paint the fill paint.
         */
        public void setFillPaint(final Paint paint) {
            fillPaint = paint;
        }

        public String getFontName() {
            return fontName;
        }

        public void setFontName(final String name) {
            fontName = name;
        }

        public Paint getFillPaint() {
            return fillPaint;
        }

        /**
         * Sets the paint to use to outline text characters.
         *
         * @param paint the paint to be used to stroke glyph outlines.
         */
        public void setOutlinePaint(final Paint paint) {
            outlinePaint = paint;
        }

        public Paint getOutlinePaint() {
            return outlinePaint;
        }

        public float getStrokeWidth() {
            return strokeWidth;
        }

        public void setStrokeWidth(final float width) {
            strokeWidth = width;
        }

        /**
         * Gets the tag. This is the internal identifier for a word that
         * typically differs from the word shape text representation.
         * 
         * @return the tag.
         */
        public String getTag() {
            return tag;
        }

        /**
         * Sets the tag. This is the internal identifier for a word that
         * typically differs from the word shape text representation.
         * 
         * @param value the tag.
         */
        public void setTag(final String value) {
            tag = value;
        }

        public void setExtraText(final String extraText) {
            this.extraText = extraText;
        }

        public String getExtraText() {
            return extraText;
        }
    }

    private int maxFontSize = 72;
    private int minFontSize = 8;
    private List words = new ArrayList();

    private String fontName = XFont.defaultFontName;
    private Random random = new Random();
    private Rectangle2D bounds = null;
    private Paint fillPaint = Color.BLACK;
    private Paint outlinePaint = Color.BLACK;
    /**
     * Distance the search circle grows after a full turn finds no free spot.
     */
    private double radiusStep = 10.0;
    /**
     * Step between tried angles on each circle. Repeated integer positions are skipped.
     */
    private int angleStep = 10;
    private boolean useArea = false;
    /**
     * Any value other than 1, 2 or 3, including this default, shuffles the words.
     */
    private int sortOrder = -1;
    private boolean rotate = false;

    /**
     * Lays-out the word cloud. The words are sorted or shuffled, sized by weight and then placed one by one on
     * circles of growing radius around the weighted centroid of the words already placed, at the first spot that
     * does not overlap them. Overlap is tested with bounding rectangles, or with outline areas when area mode is on.
     *
     */
    public void layout() {
        // Reset first, so an empty list leaves an empty bounds rather than null.
        bounds = new Rectangle2D.Double(0, 0, 0, 0);
        if (words.isEmpty())
            return;

        // Sort and shuffle
        switch (sortOrder) {
        case 1:
            Collections.sort(words, new Comparator() {
                public int compare(Object arg0, Object arg1) {
                    if (arg0 instanceof Word && arg1 instanceof Word) {
                        Word a = (Word) arg0;
                        Word b = (Word) arg1;
                        return b.getWeight() - a.getWeight(); // descending order
                    }
                    return 0;
                }
            });
            break;
        case 2:
            Collections.sort(words, new Comparator() {
                public int compare(Object arg0, Object arg1) {
                    if (arg0 instanceof Word && arg1 instanceof Word) {
                        Word a = (Word) arg0;
                        Word b = (Word) arg1;
                        return a.getWeight() - b.getWeight(); // ascending order
                    }
                    return 0;
                }
            });
            break;
        case 3:
            Collections.sort(words, new Comparator() {
                public int compare(Object arg0, Object arg1) {
                    if (arg0 instanceof Word && arg1 instanceof Word) {
                        Word a = (Word) arg0;
                        Word b = (Word) arg1;
                        return a.getText().compareToIgnoreCase(b.getText());
                    }
                    return 0;
                }
            });
            break;
        default:
            Collections.shuffle(words, random);
            break;
        }

        // Get max and min weight
        Word center = (Word) words.get(0);
        double max = -Double.MAX_VALUE;
        double min = Double.MAX_VALUE;
        for (int i = 0; i < words.size(); ++i) {
            Word w = (Word) words.get(i);
            max = Math.max(max, w.getWeight());
            min = Math.min(min, w.getWeight());
        }
        // Size words
        for (int i = 0; i < words.size(); ++i) {
            Word w = (Word) words.get(i);
            String fn = w.getFontName();
            if (fn == null)
                fn = fontName;
            Font f = XFont.createFont(fn, Font.PLAIN,
                    (int) (((w.getWeight() - min) / (max - min)) * (maxFontSize - minFontSize)) + minFontSize,
                    w.getText());
            Shape s = DocGraphics.getTextOutline(w.getText(), f);
            if (rotate && random.nextBoolean()) {
                // A quarter turn, applied to about half the words when rotate is on.
                s = AffineTransform.getRotateInstance(Math.PI / 2).createTransformedShape(s);
            }
            Rectangle2D b = s.getBounds2D();
            // Centres each shape on the origin, so a later translation by (cx, cy) puts the word's
            // centre at that point.
            w.shape = AffineTransform.getTranslateInstance(-b.getCenterX(), -b.getCenterY()).createTransformedShape(s);
            w.bounds = w.shape.getBounds2D();
        }
        // Draw words
        Point2D.Double centroid = new Point2D.Double(0, 0);
        // Starts at 1 because word 0 keeps its centred position. Each later word is placed
        // relative only to the words before it.
        for (int ci = 1; ci < words.size(); ++ci) {
            Word word = (Word) words.get(ci);
            // Reset the centroid
            centroid.x = 0;
            centroid.y = 0;
            // Compute the weighted centroid
            double totalWeight = 0;
            for (int i = 0; i < ci; ++i) {
                Word w = (Word) words.get(i);
                // Weight the positions
                centroid.x += w.bounds.getCenterX() * w.getWeight();
                centroid.y += w.bounds.getCenterY() * w.getWeight();
                totalWeight += w.getWeight();
            }
            // Heavier placed words pull the centre of the search toward them. This needs a nonzero
            // weight total, which create ensures by dropping weights of 0 and below.
            centroid.x /= totalWeight;
            centroid.y /= totalWeight;

            // Find first position with no overlaps
            boolean done = false;
            // Starts the search at half the smaller side of the first word, so early tries are not
            // deep inside it.
            double i = 0.5 * Math.min(center.bounds.getWidth(), center.bounds.getHeight());
            while (!done) {
                // A random starting angle spreads words around the centroid instead of always
                // trying one side first.
                int cAngle = random.nextInt(360);
                int dx = -1;
                int dy = -1;
                for (int j = cAngle; j < cAngle + 360; j += angleStep) {
                    double radians = (j * Math.PI) / 180;
                    int cx = (int) (centroid.x + i * Math.cos(radians));
                    int cy = (int) (centroid.y + i * Math.sin(radians));
                    // Integer rounding can give the same point for nearby angles. A point already
                    // tested is skipped.
                    if (dx == cx && dy == cy) {
                        continue;
                    }
                    dx = cx;
                    dy = cy;
                    AffineTransform at = AffineTransform.getTranslateInstance(cx, cy);
                    Shape t = at.createTransformedShape(word.shape);
                    Area ta = null;
                    Rectangle2D tr = null;
                    if (useArea) {
                        ta = new Area(t);
                    }
                    else {
                        tr = new Rectangle2D.Double(word.bounds.getX() + cx, word.bounds.getY() + cy,
                                word.bounds.getWidth(), word.bounds.getHeight());
                    }
                    int k;
                    for (k = 0; k < ci; ++k) {
                        if (useArea) {
                            // Area mode tests exact glyph outlines, so words may sit inside each
                            // other's empty box corners. It is much slower than the rectangle
                            // test.
                            Area na = new Area(((Word) words.get(k)).shape);
                            na.intersect(ta);
                            if (!na.isEmpty()) {
                                break;
                            }
                        }
                        else {
                            if (tr.intersects(((Word) words.get(k)).bounds)) {
                                break;
                            }
                        }
                    }
                    // k reaches ci only if no placed word overlapped. The first such spot is kept.
                    if (k == ci) {
                        word.shape = t;
                        word.bounds = t.getBounds2D();
                        done = true;
                        break;
                    }
                }
                // Only after a whole circle fails does the radius grow. The loop ends only when a
                // spot is found.
                i += radiusStep;
            }
        }

        // Translate words to the top left of the bounding box
        double dx = Integer.MAX_VALUE;
        double dy = Integer.MAX_VALUE;
        double tx = -Integer.MAX_VALUE;
        double ty = -Integer.MAX_VALUE;
        for (int ci = 0; ci < words.size(); ++ci) {
            Word word = (Word) words.get(ci);
            dx = Math.min(dx, word.bounds.getMinX() + 1);
            dy = Math.min(dy, word.bounds.getMinY() + 1);
            tx = Math.max(tx, word.bounds.getMaxX() + 1);
            ty = Math.max(ty, word.bounds.getMaxY() + 1);
        }
        AffineTransform move = AffineTransform.getTranslateInstance(-dx, -dy);
        for (int ci = 0; ci < words.size(); ++ci) {
            Word word = (Word) words.get(ci);
            word.shape = move.createTransformedShape(word.shape);
            word.bounds = word.shape.getBounds2D();
        }
        // paint scales by these sizes, so layout must run before paint.
        bounds = new Rectangle2D.Double(0, 0, tx - dx, ty - dy);
    }

    /**
     * Adds a word to the cloud.
     *
     * @param word the word.
     */
    public void addWord(final Word word) {
        words.add(word);
    }

    /**
     * Paints the word cloud to the given graphics target.
     *
     * @param g2 the graphics target.
     * @param width the width to which to scale the visualization.
     * @param height the height to which to scale the visualization.
     */
    public void paint(final Graphics2D g2, final int width, final int height) {
        // Scale to specified space
        g2.scale((width) / bounds.getWidth(), (height) / bounds.getHeight());
        // Draw words
        g2.translate(1, 1);
        for (int i = 0; i < words.size(); ++i) {
            Word w = (Word) words.get(i);
            Paint op = w.getOutlinePaint();
            if (op == null) {
                op = outlinePaint;
            }
            // The outline is drawn before the fill, so the fill covers the inner half of the
            // stroke. A null word paint falls back to the cloud default.
            if (op != null) {
                Stroke os = g2.getStroke();
                g2.setStroke(new BasicStroke(w.getStrokeWidth(), BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND));
                g2.setPaint(op);
                g2.draw(w.shape);
                g2.setStroke(os);
            }
            Paint fp = w.getFillPaint();
            if (fp == null) {
                fp = fillPaint;
            }
            if (fp != null) {
                g2.setPaint(fp);
                g2.fill(w.shape);
            }
        }
    }

    /** 
     * Whether words should get a chance to rotate when placed.
     * @param value the rotate flag.
     */
    public void setRotate(final boolean value) {
        rotate = value;
    }

    public void setMaxFontSize(final int size) {
        maxFontSize = size;
    }

    public int getMaxFontSize() {
        return maxFontSize;
    }

    public int getMinFontSize() {
        return minFontSize;
    }

    public void setMinFontSize(final int size) {
        minFontSize = size;
    }

    /**
     * Sets the sort order of the word list; 1 - decreasing weight
     * 2 - increasing weight 3 - text; any other value shuffles.
     * 
     * @param order the sorting order.
     */
    public void setSortOrder(final int order) {
        sortOrder = order;
    }

    public void setUseArea(final boolean value) {
        useArea = value;
    }

    public List getWords() {
        return words;
    }

    /**
     * Sets the list of words.
     *
     * @param list list of words.
     */
    public void setWords(final List list) {
        words = list;
    }

    public Paint getFillPaint() {
        return fillPaint;
    }

    /**
     * Sets the default fill paint.
     *
     * @param paint the fill paint.
     */
    public void setFillPaint(final Paint paint) {
        fillPaint = paint;
    }

    /**
     * Set the color to use to outline text characters.
     * 
     * @param paint the paint to be used to stroke glyph outlines.
     */
    public void setOutlinePaint(final Paint paint) {
        outlinePaint = paint;
    }

    public Paint getOutlinePaint() {
        return outlinePaint;
    }

    public boolean isRotate() {
        return rotate;
    }

    public static WordCloud create(final RowSet rowSet, final String fontName, final int baseFontSize,
            Paint[] fillPaints, final String extraPattern, final String tagPattern) {

        // Any failure while building or laying out returns null instead of throwing.
        try {
            WordCloud wc = new WordCloud();
            wc.fontName = fontName;
            wc.rotate = true;
            // Cloud words get no outline by default. Only a per-word outline paint draws one.
            wc.outlinePaint = null;
            // Shifts both font size bounds by the same offset. A base size two above the default
            // turns 8..72 into 10..74.
            wc.setMaxFontSize(wc.getMaxFontSize() + baseFontSize - XFont.defaultFontSize);
            wc.setMinFontSize(wc.getMinFontSize() + baseFontSize - XFont.defaultFontSize);

            if (fillPaints == null)
                fillPaints = PaintDefaults.DEFAULT_PAINTS;
            int colorIndex = 0;
            List words = new ArrayList();
    
            if (rowSet.fieldSize() > 0) {
                String[] fontNames = XFont.getFontNames();
                for (int i = 0; i < rowSet.size(); ++i) {
                    Row r = rowSet.get(i);
                    String text = NumberUtil.asString(r.get(0));
                    int freq;
                    if (rowSet.fieldSize() > 1) {
                        freq = NumberUtil.toInt(r.get(1), 1);
                    }
                    else {
                        freq = 1;
                    }
                    // Rows with a frequency of zero or less, or with empty text, are dropped. This
                    // keeps every weight positive for the centroid division in layout.
                    if (freq <= 0 || text.length() == 0)
                        continue;
                    Word word = new Word(text, freq);
    
                    if (fontName.length() == 0) {
                        // An empty font name picks a random font for each word. abs of the
                        // remainder keeps the index in 0..length-1.
                        word.setFontName(fontNames[Math.abs(wc.random.nextInt() % fontNames.length)]);
                    }
                    // Colours cycle through the palette in row order. Skipped rows do not use up a
                    // colour.
                    word.setFillPaint(fillPaints[colorIndex++ % fillPaints.length]);
                    if (extraPattern.length() > 0) {
                        word.setExtraText(PaintDefaults.format(extraPattern, rowValues(r)));
                    }
                    if (tagPattern.length() > 0) {
                        word.setTag(PaintDefaults.format(tagPattern, rowValues(r)));
                    }
                    words.add(word);
                }
            }
            // The new list replaces any previously added words.
            wc.words = words;
            wc.layout();
            return wc;
        }
        catch (Throwable e) {
            return null;
        }
    }

    private static String[] rowValues(final Row r) {
        String[] values = new String[r.fieldSize()];
        for (int j = 0; j < r.fieldSize(); j++) {
            values[j] = NumberUtil.asString(r.get(j));
        }
        return values;
    }

    /**
     * Gets cloud items. Creates a list of bounded items built from the extra
     * text of each word and its transformed bounds.
     *
     * @param g2 graphics target.
     * @param reference value combined with the extra text of each word.
     * @return the list of words in the cloud.
     */
    public List getShapes(final Graphics2D g2, final String reference) {
        List out = new ArrayList();
        for (int i = 0; i < words.size(); ++i) {
            Word u = (Word) words.get(i);
            // Bounds are mapped through g2's transform at call time, so the result depends on the
            // scale and translation set on g2 then.
            out.add(new BoundedItem(IdUtil.qualify(u.getExtraText(), reference), 
                    g2.getTransform().createTransformedShape(u.bounds)));
        }
        return out;
    }

    /**
     * Gets shapes. Returns a list of bounded items built from the tag of
     * each word and its transformed bounds.
     *
     * @param g2 graphics target.
     * @return the list of shapes in this cloud.
     */
    public List getShapes(final Graphics2D g2) {
        List out = new ArrayList();
        for (int i = 0; i < words.size(); ++i) {
            Word u = (Word) words.get(i);
            out.add(new BoundedItem(u.getTag(), g2.getTransform().createTransformedShape(u.bounds)));
        }
        return out;
    }

}
