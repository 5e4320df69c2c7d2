/*
 * Modal AWT dialog that shows the disconnect message lines above OK and Cancel buttons and reports
 * the choice through the owning EmulatorFrame's shutdownPending flag. showDialog stores that frame
 * in a static field and then shows the dialog, which blocks the caller until a button disposes it.
 * The constructor only creates components under a null layout, and addNotify sizes, centres and
 * places them by hand.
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

public class DisconnectDialog extends Dialog implements ActionListener {

    /**
     * Shared by every instance; actionPerformed writes through it, so showDialog must set it
     * before any button can be pressed.
     */
    public static EmulatorFrame owner;

    public static String defaultMessages[] = DialogText.disconnectMessages;

    public String messages[] = defaultMessages;
    public Label messageLabels[];
    public int messageCount;

    public Button okButton;
    public Button cancelButton;

    public static void showDialog(Frame frame) {
        owner = (EmulatorFrame) frame;
        new DisconnectDialog(frame).show();
    }

    public DisconnectDialog(Frame frame) {
        super(frame, "Remote Desktop Client - disconnect", true);

        setLayout(null);

        messageCount = messages.length;
        // With no messages the label array stays null; every loop over it is bounded by
        // messageCount, so it is never indexed.
        if (messageCount > 0) {
            messageLabels = new Label[messageCount];
        }

        for (int i = 0; i < messageCount; i++) {
            messageLabels[i] = new Label(messages[i]);
            messageLabels[i].setAlignment(Label.LEFT);
            add(messageLabels[i]);
        }

        okButton = new Button("OK");
        okButton.setActionCommand("OK");
        okButton.addActionListener(this);
        add(okButton);

        cancelButton = new Button("Cancel");
        cancelButton.setActionCommand("Cancel");
        cancelButton.addActionListener(this);
        add(cancelButton);
    }

    public void addNotify() {
        setResizable(true);
        super.addNotify();

        // Measured once the peer exists, so the insets used below are real. Example: a 12-pixel
        // font height gives 18-pixel rows, and two messages make the height 23 * 3 + 50 = 119.
        FontMetrics fm = getFontMetrics(okButton.getFont());
        int textCellHeight = (int) (1.5 * fm.getHeight());

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        int width = 0;
        int height = (textCellHeight + 5) * (1 + messageCount) + 50;

        for (int i = 0; i < messageCount; i++) {
            if (fm.stringWidth(messages[i]) > width) {
                width = fm.stringWidth(messages[i]);
            }
        }
        // Widest line plus 60, clamped to 150 and then to the screen width; a widest line of 200
        // pixels gives 260.
        width += 60;
        if (width < 150) {
            width = 150;
        }
        if (width > screenSize.width) {
            width = screenSize.width;
        }

        int x = Math.max(0, (screenSize.width - width) / 2);
        int y = Math.max(0, (screenSize.height - height) / 2);

        setBounds(x, y, width, height);

        int currentY = 10;

        // position dialog label(s)
        currentY = currentY + getInsets().top;
        for (int i = 0; i < messageCount; i++) {
            messageLabels[i].setBounds(25, currentY, width - 30,
                    textCellHeight);
            currentY += textCellHeight;
        }

        // position OK & Cancel buttons
        currentY += 10;
        // Both positions derive from the dialog width: at 260, OK spans 75 to 115 and Cancel
        // starts at 120.
        okButton.setBounds((width - 100) / 2 - 5, currentY, 40, textCellHeight);
        cancelButton.setBounds((width - 40 + 20) / 2, currentY, 70,
                textCellHeight);

        setResizable(false);
    }

    /**
     * Each button sets the flag before disposing, and disposing ends the blocked show call in
     * showDialog.
     */
    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        if (command.equals("OK")) {
            owner.shutdownPending = true;
            dispose();
        }
        if (command.equals("Cancel")) {
            owner.shutdownPending = false;
            dispose();
        }
    }

}
