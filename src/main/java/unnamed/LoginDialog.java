/*
 * Modal dialog that asks for a user ID and an optional domain and writes them into the shared
 * settings table. promptCredentials builds the dialog and blocks in show until OK, Cancel or
 * closing the window disposes it. It then copies the field text into settings and returns whether
 * OK was pressed. The fields sit inside a SettingsPanel, with absolute bounds computed in
 * addNotify from the text font height. OK is enabled only while the user field is non-empty.
 */
package unnamed;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Hashtable;

// Ask for login information.

public class LoginDialog extends Dialog implements ActionListener, TextListener, WindowListener {

    public Hashtable    settings;

    public SettingsPanel groupPanel;

    public Button         okButton;
    public Button         cancelButton;

    public Label          promptLabel;
    public Label          userLabel;
    public Label         domainLabel;

    public TextField      userField;
    public TextField     domainField;

    /**
     * Only the OK button sets this to true; Cancel and closing the window leave it false.
     */
    public boolean        confirmed = false;

    /**
     * Taken from settings in the constructor to pre-fill the domain field.
     */
    public String	   defaultDomain;

    public static boolean promptCredentials(Frame owner, Hashtable settings)
    {
        LoginDialog loginDialog = new LoginDialog(owner,settings);
        // show on this modal dialog returns only after dispose, so the reads below see the final
        // field text.
        loginDialog.show();
        // Written even after a cancel, so callers must check the return value before using it.
        settings.put("USERID",loginDialog.userField.getText());

        if (loginDialog.domainField.getText() != null ||
            loginDialog.domainField.getText().equals("")) {
                settings.put("DOMAIN",loginDialog.domainField.getText());
        }

        return(loginDialog.confirmed);
    }

    public LoginDialog(Frame owner, Hashtable settings) {
        super(owner,"Terminal Client - LoadBalancing",true);

        this.settings = settings;

        // Set layout.

        setLayout(null);

        // Add window listener to track window closing events.

        addWindowListener(this);

        setBackground(Color.lightGray);

        // Create components.

        groupPanel = new SettingsPanel("User Information");
        // Labels and fields added through groupPanel go into its content panel, so their bounds
        // are relative to that panel.
        add(groupPanel);

        promptLabel = new Label("Enter your User ID (and optionally your Domain name)");
        groupPanel.add(promptLabel);

        userLabel = new Label("User ID:");
        groupPanel.add(userLabel);
        userField = new TextField();
        groupPanel.add(userField);
        userField.addTextListener(this);

       	domainLabel = new Label("Domain:");
        groupPanel.add(domainLabel);
        domainField = new TextField();
        groupPanel.add(domainField);
	
	defaultDomain = (String)settings.get("DOMAIN");

	if (defaultDomain != null) domainField.setText(defaultDomain);

        okButton = new Button("OK");
        okButton.setActionCommand("OK");
        okButton.addActionListener(this);
        // Starts disabled; a pre-filled domain does not enable it, only text typed into the user
        // field does.
        okButton.setEnabled(false);
        add(okButton);

        cancelButton = new Button("Cancel");
        cancelButton.setActionCommand("Cancel");
        cancelButton.addActionListener(this);
        add(cancelButton);
    }
    public void addNotify() {
        int h;

        setResizable(false);

        super.addNotify();

        // h is the row height. With font height 16: h = 24, dialog height = 6*29+110 = 284, width
        // = 284*2-130 = 438, group height = 174.
        h = (int)(getFontMetrics(userField.getFont()).getHeight() * 1.5);

        Dimension res = Toolkit.getDefaultToolkit().getScreenSize();

        int cpHeight = 6 * (h+5) + 110;
        int cpWidth = cpHeight * 2 - 130;

        // The width is kept between 150 and the screen width. The dialog is then centred, and
        // pinned to 0 on any axis where it is larger than the screen.
        if (cpWidth < 150) cpWidth = 150;
        if (cpWidth > res.width) cpWidth = res.width;

        int cpX = (res.width - cpWidth);
        int cpY = (res.height - cpHeight);

        if (cpX < 0) cpX = 0; else cpX = cpX / 2;
        if (cpY < 0) cpY = 0; else cpY = cpY / 2;

        setBounds(cpX, cpY, cpWidth, cpHeight);

        int groupHeight = cpHeight - 110;

        // The group spans y 50 to cpHeight-60, leaving space for the buttons at cpHeight-40.
        groupPanel.setBounds(20, 50, cpWidth - 40, groupHeight);

        int x = 30;
        int y = 20;

        promptLabel.setBounds(x,y,cpWidth-40,h);

	y += h + 25;

        userLabel.setBounds(x,y,130,h);
        userField.setBounds(x + 130,y,160,h);

        y += h + 5;

       	domainLabel.setBounds(x,y,130,h);
        domainField.setBounds(x + 130,y,160,h);

        y += h + 5;

        y = cpHeight - 40;

        // Two 70-pixel buttons with a 10-pixel gap make 150 pixels, centred across the dialog.
        okButton.setBounds((cpWidth-150)/2, y, 70, h);
        cancelButton.setBounds((cpWidth-150)/2 + 80, y, 70, h);

        setResizable(false);
    }

    // ActionListener

    public void actionPerformed(ActionEvent actionEvent) {

        String cmd = actionEvent.getActionCommand();

        // Either command disposes the dialog, which lets the show call in promptCredentials
        // return.
        if (cmd.equals("OK")) {
            confirmed = true;
            dispose();
        }

        if (cmd.equals("Cancel")) {
            confirmed = false;
            dispose();
        }
    }

    // TextListener.

    public void textValueChanged(TextEvent te) {

        if (userField.getText() == null || userField.getText().equals(""))
            okButton.setEnabled(false);
        else
            okButton.setEnabled(true);
    }

    public void windowActivated(WindowEvent we) {
    }

    public void windowClosed(WindowEvent we) {
    }

    /**
     * Closing the window counts as a cancel.
     */
    public void windowClosing(WindowEvent we) {
        confirmed = false;
        dispose();
    }

    public void windowDeactivated(WindowEvent we) {
    }

    public void windowDeiconified(WindowEvent we) {
    }

    public void windowIconified(WindowEvent we) {
    }

    public void windowOpened(WindowEvent we) {
    }
}
