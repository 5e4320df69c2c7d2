/*
 * Draws an etched two-tone frame with a label set into its top edge, and places an inner content
 * panel inside that frame. The constructor creates the content panel and registers the panel as a
 * listener on itself. addNotify and every resize then call updateLayout, which recomputes the
 * frame corners (origin, endPoint) from the current size and font height, sets the content panel's
 * bounds inside them and replaces the insets to match. paint draws the lines from those corners
 * and fills in the highlight and shadow colours from the background the first time it runs. All
 * children added through add land in the content panel; only the content panel itself goes to this
 * container.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

// Panel used to group related custom settings on a panel.
// The panel is bordered and labeled.

public class SettingsPanel extends Panel implements ComponentListener {

    /**
     * Must not be null, because paint calls equals and stringWidth on it.
     */
    public String label;
    public Panel  contentPanel;

    /**
     * Has no initializer, so it is still null when the constructor passes it on; the content panel
     * therefore has no layout manager, and its children need explicit bounds.
     */
    public LayoutManager layout;

    /**
     * Stored by setBackground but applied to the panels only in updateLayout; if it is null, paint
     * falls back to getBackground().
     */
    public Color  background = Color.lightGray;
    /**
     * Both stay null until the first paint derives them from background; after that they are never
     * recomputed.
     */
    public Color  shadowColor;
    public Color  highlightColor;
    public Color  textColor = Color.black;

    public Font   font  = new Font("Dialog", Font.PLAIN, 12);

    /**
     * Extra space between the frame and the content panel, zero by default; bottomMargin also
     * selects the placement branch in updateLayout.
     */
    public int    bottomMargin;
    public int    leftMargin;

    public Insets insets = new Insets(2,2,2,2);

    public boolean laidOut = false;

    /**
     * origin.y is half the font height, so the top edge runs through the middle of the label text;
     * endPoint is the bottom-right corner.
     */
    public Point origin = new Point(0,10);
    public Point endPoint = new Point(100,100);

    // Ctor(label)

    public SettingsPanel(String label) {

        int fontHeight = getFontMetrics(font).getHeight();

        this.label = label;

        contentPanel = new Panel();

        textColor = Color.black;

        addComponentListener(this);

        // Starts empty; the resize event that follows when a parent sizes it triggers
        // updateLayout.
        setSize(0,0);

        origin = new Point(0,fontHeight/2);

        // Provisional corner: the label width plus 35 pixels, and two lines high. updateLayout
        // replaces it with the real size.
        endPoint = new Point(getFontMetrics(font).stringWidth(label) + 35 , fontHeight*2);

        contentPanel.setLayout(layout);

        // Goes through the overridden add, whose identity check hands the content panel to the
        // container itself.
        add(contentPanel);
    }


    // Paint the border and the label

    public void paint(Graphics g) {

        // Quarter of the font height: a font height of 16 gives origin.y 8 and midPoint 4, so the
        // top edge is drawn at y 7 and 8.
        int midPoint = origin.y / 2;

        if (background == null) background = getBackground();
        if (highlightColor == null) highlightColor = background.brighter();
        if (shadowColor == null) shadowColor = background.darker();

        // The label is measured in font below, so it is drawn in it too.
        g.setFont(font);

        g.setColor(shadowColor);

        // Each edge is a shadow line with a highlight line one pixel beside it. This left stub
        // ends at x+10, before the label starts at x+17.
        g.drawLine(origin.x, midPoint + 3, origin.x + 10, midPoint + 3);
        g.setColor(highlightColor);
        g.drawLine(origin.x + 1, midPoint + 4, origin.x + 10, midPoint + 4);

        if (!label.equals("")) {

            g.setColor(textColor);

            // The clip cuts a long label 10 pixels short of the right corner instead of letting it
            // cross that edge, and the next step restores it to the whole panel.
            g.setClip(origin.x + 17, 0, (endPoint.x - 10) - (origin.x + 17),
                       getFontMetrics(font).getHeight() + 1);

            g.drawString(label, origin.x + 17, origin.y + 4);

            g.setClip(0, 0, getSize().width, getSize().height);
        }

        g.setColor(shadowColor);

        // The top-right segment starts 24 pixels past the origin plus the label width, and is
        // drawn only when that fits before the right corner. On both paths the colour is highlight
        // when the right edge is drawn.
        if ((getFontMetrics(font).stringWidth(label) + 24) < ((endPoint.x - 10) - (origin.x + 17))) {

            g.drawLine(origin.x + getFontMetrics(font).stringWidth(label) + 24, midPoint + 3, endPoint.x - 1, midPoint + 3);
            g.setColor(highlightColor);
            g.drawLine(origin.x + getFontMetrics(font).stringWidth(label) + 24, midPoint + 4, endPoint.x - 1, midPoint + 4);
        }
        else {
        	g.setColor(highlightColor);
        }
        g.drawLine(endPoint.x, midPoint + 3, endPoint.x, endPoint.y + 3);
        g.setColor(shadowColor);
        g.drawLine(endPoint.x - 1, midPoint + 4, endPoint.x - 1, endPoint.y + 4);
        g.drawLine(endPoint.x - 1, endPoint.y - 1, origin.x, endPoint.y - 1);
        g.setColor(highlightColor);
        g.drawLine(endPoint.x, endPoint.y, origin.x, endPoint.y);
        g.drawLine(origin.x + 1, endPoint.y - 2, origin.x + 1, midPoint + 4);
        g.setColor(shadowColor);
        g.drawLine(origin.x, endPoint.y - 1, origin.x, midPoint + 3);
    }

    /**
     * Only records the colour; it takes effect on the next updateLayout, and the already derived
     * border shades keep their old values.
     */
    public void setBackground(Color background) {
        this.background = background;
    }

    public Insets getInsets() {
        return(insets);
    }

    /**
     * Returns its argument. Any component other than the content panel goes into the content
     * panel, in the coordinate space of the content panel.
     */
    public Component add(Component c) {

        if (c == contentPanel) super.add(c);
        else contentPanel.add(c);

        return(c);
    }

    public void remove(Component c) {
        if (c == contentPanel) super.remove(c);
        else contentPanel.remove(c);
    }

    /**
     * Lays out as soon as the native peer exists, without waiting for a resize event.
     */
    public void addNotify() {
        super.addNotify();
        updateLayout();
    }

    // ComponentListener

    public void componentHidden(ComponentEvent e) {}
    public void componentMoved(ComponentEvent e) {}
    public void componentShown(ComponentEvent e) {}

    public void componentResized(ComponentEvent e) {
        updateLayout();
    }

    // Position the content panel to fit all its space within our border

    public void updateLayout() {

        int fontHeight = getFontMetrics(font).getHeight();

        // No layout manager here, so the explicit bounds set below on the content panel are not
        // overridden.
        setLayout(null);

        origin = new Point(0,fontHeight/2);

        endPoint = new Point(getSize().width - 1, getSize().height - 1);

        // With size 200x100, font height 16 and no margins, the else branch gives bounds (2, 16,
        // 195, 82). With bottomMargin 10, the first branch gives y 16 and height 72.
        if (fontHeight / 2 < bottomMargin) {

            contentPanel.setBounds(leftMargin + 2,bottomMargin + origin.y / 2 + 2,
                                   endPoint.x - 2 * (leftMargin  + 2),
                                   endPoint.y - 2 * bottomMargin - (origin.y / 2) - 3);
        }
        else {
            contentPanel.setBounds(leftMargin + 2, fontHeight,
                                   endPoint.x - 2 * (leftMargin  + 2),
                                   endPoint.y - fontHeight - bottomMargin - 1);
        }

        // The top inset equals the content panel's y, so the insets describe the same area the
        // content panel occupies.
        insets = new Insets(contentPanel.getBounds().y, leftMargin + 2, bottomMargin + 2, leftMargin + 2);

        contentPanel.setBackground(background);
        super.setBackground(background);

        laidOut = true;
    }
}
