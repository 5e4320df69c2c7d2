/*
 * Modal dialog that asks for the certificate database password in a masked field. OK with an empty
 * field calls ErrorDialog.showError and leaves the dialog open. OK with text keeps the text and
 * disposes the dialog, and Cancel clears it and disposes. getPasswordBytes afterwards gives the
 * bytes, or null. The layout is absolute, set in addNotify from the field's preferred height.
 */
package unnamed;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class PasswordDialog extends Dialog implements ActionListener {

    public Frame owner;
    public Label 		promptLabel;
    public TextField 	passwordField;
    public Button        okButton;
    public Button        cancelButton;
    public String        password;

    public PasswordDialog(Frame owner) {
        // Modal, so a show call on it returns only after dispose.
        super(owner, true);

        this.owner = owner;
        setTitle("Terminal Client - Password required");

		promptLabel = new Label("Password for the certificate database:");
		add(promptLabel);
        passwordField = new TextField();
        passwordField.setEchoChar('*');
		add(passwordField);

		okButton = new Button("OK");
		okButton.setActionCommand("OK");
       	add(okButton);
		cancelButton = new Button("Cancel");
		cancelButton.setActionCommand("CANCEL");
        add(cancelButton);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);

    }

    public void addNotify() {
		super.addNotify();

		// With a row height of 22 the dialog is 22*4+65 = 153 pixels high, and it is centred on a
		// fixed width of 300.
		int textFieldHeight = passwordField.getPreferredSize().height;

		int dialogHeight = textFieldHeight * 4 + 25 + 40;
        Dimension desktopSize = Toolkit.getDefaultToolkit().getScreenSize();

        int dialogX = (desktopSize.width - 300) / 2;
        int dialogY = (desktopSize.height - dialogHeight) / 2;

        // From here on, the setBounds positions below decide where the components sit.
        setLayout(null);
        setBounds(dialogX, dialogY, 300, dialogHeight);

        int y = 30;

        promptLabel.setBounds(10, y, 280, textFieldHeight);
        y += textFieldHeight + 5;

        passwordField.setBounds(10, y, 280, textFieldHeight);
        y += textFieldHeight + 15;

        okButton.setBounds(10, y, 50, textFieldHeight);
        cancelButton.setBounds(70, y, 50, textFieldHeight);
    }


    // ActionListener

    public void actionPerformed(ActionEvent event) {

        if (event.getActionCommand().equals("OK")) {
            password = passwordField.getText();
            // An empty entry keeps the dialog open, so the user can retry or cancel.
            if (password == null || password.length() <= 0) {
                ErrorDialog.showError(owner,DialogText.passwordMessages, 0, false);
                return;
            }
            dispose();
        }

        if (event.getActionCommand().equals("CANCEL")) {
            // Cancel gives the same result from getPasswordBytes as an empty password: null.
            password = null;
            dispose();
        }
    }

    public byte[] getPasswordBytes() {

    	if (password == null || password.length() <= 0) return(null);

    	// Encoded with the platform default charset.
    	return(password.getBytes());
	}
}
