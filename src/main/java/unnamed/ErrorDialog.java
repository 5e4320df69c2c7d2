/*
 * Shows a modal error window with one message per line, an End button and, when reconnecting is
 * allowed, a Connect Again button, then reports which button closed it. Callers go through
 * showError, which stores the parent and the reconnect flag in static fields before building the
 * dialog. The constructor and addNotify both read that static flag to decide whether the second
 * button is added and how the buttons are placed. Because the dialog is modal, show blocks until a
 * button handler disposes it, so the flag read afterwards is the user's choice.
 */
package unnamed;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ErrorDialog extends Dialog implements ActionListener {
    /**
     * Both static fields are shared by all dialogs and overwritten by each showError call, so a
     * dialog built directly with the constructor uses whatever the last call left in
     * allowReconnect.
     */
    public static Frame parentFrame = null;
    public boolean connectAgain = false;
    public static boolean allowReconnect = false;

    public Button endButton;
    public Button connectButton;
    public Label[] messageLabels;
    public String[] messages;
    public int messageCount;

    /**
     * Returns true only when Connect Again was pressed; End gives false.
     */
    public static boolean showError(Frame parent, String[] messages, int style, boolean allowReconnect) {
        parentFrame = parent;
        ErrorDialog.allowReconnect = allowReconnect;
        ErrorDialog dialog = new ErrorDialog(parent, messages, style);

        // An EmulatorFrame parent is given a reference to the dialog before it is shown.
        if (parentFrame instanceof EmulatorFrame)
            ((EmulatorFrame) parentFrame).errorDialog = dialog;

        dialog.show();
        return dialog.getConnectAgain();
    }

    public ErrorDialog(Frame parent, String[] messages, int style) {
        super(parent, "HOBLink JWT - Error", true);
        this.messages = messages;
        setLayout(null);
        messageCount = messages.length;

        // With an empty array no label array is created, and every loop over messageCount then
        // runs zero times.
        if (messageCount > 0) {
            messageLabels = new Label[messageCount];
        }

        for (int i = 0; i < messageCount; i++) {
            messageLabels[i] = new Label(messages[i]);

            // style 1 centers every line, style 2 only the first one
            if (style == 1 || (style == 2 && i == 0)) {
                messageLabels[i].setAlignment(Label.CENTER);
            } else {
                messageLabels[i].setAlignment(Label.LEFT);
            }

            add(messageLabels[i]);
        }

        endButton = new Button("End");
        endButton.setActionCommand("End");
        endButton.addActionListener(this);
        add(endButton);

        connectButton = new Button("Connect Again");
        connectButton.setActionCommand("Connect Again");
        connectButton.addActionListener(this);

        if (allowReconnect)
            add(connectButton);
    }

    /**
     * Runs after super.addNotify so the peer exists when font metrics and insets are read. With
     * three lines whose widest is 200 px and a font height of 14, lineHeight is 21, height is 4 *
     * 26 + 75 = 179 and width is 230.
     */
    public void addNotify() {
        super.addNotify();
        FontMetrics fm = getFontMetrics(endButton.getFont());
        int lineHeight = (int) (fm.getHeight() * 1.5);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // The extra row beyond messageCount holds the buttons.
        int height = (messageCount + 1) * (lineHeight + 5) + 75;

        int width = 0;

        for (int i = 0; i < messageCount; i++) {
            if (fm.stringWidth(messages[i]) > width) {
                width = fm.stringWidth(messages[i]);
            }
        }

        width += 30;

        // The 150 px floor keeps room for the buttons even with no or very short messages; the
        // width is then capped at the screen width.
        if (width < 150) {
            width = 150;
        }

        if (width > screenSize.width) {
            width = screenSize.width;
        }

        // Math.max keeps the top-left corner on screen when the dialog is larger than the screen.
        setBounds(Math.max(0, (screenSize.width - width) / 2),
                Math.max(0, (screenSize.height - height) / 2),
                width,
                height);

        int y = 10 + getInsets().top;

        for (int i = 0; i < messageCount; i++) {
            messageLabels[i].setBounds(10, y, width - 30, lineHeight);
            y += lineHeight + 5;
        }

        y += 5;

        if (allowReconnect) {
            // With width 230, End is 40 wide at x 40 and Connect Again is 100 wide at x 95;
            // without reconnect, End is 80 wide at x 70.
            endButton.setBounds((width - 140) / 2 - 5, y, 40, lineHeight);
            connectButton.setBounds((width - 40) / 2, y, 100, lineHeight);
        } else {
            endButton.setBounds((width - 80) / 2 - 5, y, 80, lineHeight);
        }
    }

    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();

        if (cmd.equals("End")) {
            connectAgain = false;
            dispose();
        }

        if (cmd.equals("Connect Again")) {
            // The flag is set before dispose so the blocked show in showError returns with it
            // already in place.
            connectAgain = true;
            dispose();
        }
    }

    public boolean getConnectAgain() {
        return connectAgain;
    }
}
