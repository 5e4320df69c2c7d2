/*
 * Shows a modal notice with the first five lines of ConfigText.tryOutText and an OK button that
 * closes it. The layout is computed in addNotify from the labels' preferred sizes, so it follows
 * the current font.
 */
package unnamed;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class InfoDialog extends Dialog implements ActionListener {
    public Button okButton;
    public Label[] labels;
    /**
     * Needs at least five entries, since the constructor and addNotify index entries 0 to 4.
     */
    public String[] texts = ConfigText.tryOutText;

    public static void showInfo(Frame parent) {
        InfoDialog dialog = new InfoDialog(parent);
        dialog.show();
    }

    public InfoDialog(Frame parent) {
        super(parent, "HOBLink JWT", true);
        setLayout(null);
        labels = new Label[5];

        for (int i = 0; i < 5; i++) {
            labels[i] = new Label(texts[i], Label.LEFT);
            labels[i].setAlignment(Label.LEFT);
            add(labels[i]);
        }

        okButton = new Button("OK");
        okButton.setActionCommand("OK");
        okButton.addActionListener(this);
        add(okButton);
    }

    public void addNotify() {
        setResizable(true);
        super.addNotify();
        getFontMetrics(labels[0].getFont());
        // Preferred sizes are read after super.addNotify has created the peers. The dialog width
        // follows the fifth line alone, so a wider earlier line runs past the right edge of its
        // label.
        int lineHeight = labels[0].getPreferredSize().height - 5;
        int width = labels[4].getPreferredSize().width + 20;
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // With a preferred label height of 23, lineHeight is 18 and height is 5 * 23 + 85 = 200;
        // the labels stack without gaps from y 40, and the button lands at y 40 + 5 * 18 + 20 =
        // 150.
        int height = 5 * (lineHeight + 5) + 85;

        setBounds(Math.max(0, (screenSize.width - width) / 2),
                Math.max(0, (screenSize.height - height) / 2),
                width,
                height);

        int y = 40;

        labels[0].setBounds(20, y, width - 20, lineHeight);
        y += lineHeight;
        labels[1].setBounds(20, y, width - 20, lineHeight);
        y += lineHeight;
        labels[2].setBounds(20, y, width - 20, lineHeight);
        y += lineHeight;
        labels[3].setBounds(20, y, width - 20, lineHeight);
        y += lineHeight;
        labels[4].setBounds(20, y, width - 20, lineHeight);
        y += lineHeight + 20;
        okButton.setBounds((width - 100) / 2, y, 100, lineHeight + 5);
        // Resizing is allowed only while the peer is created and laid out, and the finished dialog
        // is fixed in size.
        setResizable(false);
    }

    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();

        if (cmd.equals("OK")) {
            dispose();
        }
    }
}
