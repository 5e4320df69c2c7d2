/*
 * Shows a four-page AWT startup dialog, switched from a menu, for choosing a terminal server,
 * logon, keyboard, display and options, and opens the socket when the user connects. The
 * constructor calls loadSettings to turn the shared settings table into emulation, ipAddress and
 * port, then builds and fills every widget; addNotify places them all with absolute bounds once
 * the window has native peers. saveSettings and searchServers write widget values back into the
 * same table, and a server search fills the list through onServerFound. Another thread blocks in
 * waitForSocket on this frame's monitor until closeDialog sets finished and calls notifyAll; it
 * then receives the connected socket, or null after Cancel, closing or a failed connect.
 */
package unnamed;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Acts as its own listener for every button, menu item, checkbox, list and window event, so all UI
 * behaviour is routed through actionPerformed, itemStateChanged and windowClosing.
 */
public class StartupSettingsFrame extends Frame
implements ServerListener, ActionListener, ItemListener, WindowListener {
    
    /**
     * String-to-String table shared with the caller. Keys read or written here are EMU, IPADDRESS,
     * IPPORT, SSL, USERID, PASSWORD, DOMAIN, KEYBOARD, WIDTH, HEIGHT, ALTSHELL, WORKINGDIR and
     * PRTFILE, and every value is cast to String.
     */
    public Hashtable settings;
    /**
     * Holds four pages, indexed 0 to 3 as Server, Logon, Display and Options. Only
     * pages[currentPage] is added to the frame at any time.
     */
    public Panel [] pages;
    /**
     * Set only by a successful connect in actionPerformed and returned by waitForSocket. It stays
     * null after Cancel, window closing or a connect that throws.
     */
    public Socket socket;
    /**
     * The most recent server search. It is stopped before a new search starts and when the dialog
     * closes.
     */
    public ConnectionTask connectionTask;
    /**
     * Set once by closeDialog. It lets a waitForSocket call made after closing return at once
     * instead of waiting for a notify that already happened.
     */
    public boolean finished;
    public int currentPage;
    /**
     * True while a preset resolution is in use. saveSettings then takes WIDTH and HEIGHT from
     * resolutionChoice; otherwise it reads the two text fields.
     */
    public boolean standardSize;
    public SocketConnector socketFactory;
    /**
     * Scratch string reused by searchServers to move the userid and domain between fields and
     * table.
     */
    public String pendingText;
    
    public MenuBar menuBar;
    public Menu advancedMenu;
    public MenuItem serverItem;
    public MenuItem logonItem;
    public MenuItem displayItem;
    public MenuItem optionsItem;
    public MenuItem exitItem;
    
    public SettingsPanel serverPage;
    public Label  protocolLabel;
    public CheckboxGroup protocolGroup;
    public Checkbox rdpCheckbox;
    public Checkbox icaCheckbox;
    public Label ipLabel;
    public TextField ipField;
    public Label portLabel;
    public TextField portField;
    public Checkbox sslCheckbox;
    public Label serversLabel;
    public List serverList;
    public Button searchButton;
    public Button connectButton;
    public Button cancelButton;
    
    public SettingsPanel logonPage;
    public Label useridLabel;
    public TextField useridField;
    public Label passwordLabel;
    public TextField passwordField;
    public Label domainLabel;
    public TextField domainField;
    
    public SettingsPanel keyboardPage;
    public Label keyboardLabel;
    public Choice keyboardChoice;
    
    public SettingsPanel displayPage;
    public CheckboxGroup sizeGroup;
    public Label desktopSizeLabel;
    public Checkbox standardSizeCheckbox;
    public Checkbox userSizeCheckbox;
    public Label widthLabel;
    public TextField widthField;
    public Label heightLabel;
    public TextField heightField;
    public Choice resolutionChoice;
    
    public SettingsPanel optionsPage;
    public Label initialProgramLabel;
    public TextField initialProgramField;
    public Label workingDirLabel;
    public TextField workingDirField;
    public Label printerLabel;
    public TextField printerField;
 
    // 1 = ICA, 2 = RDP
    public int emulation;
    /**
     * Loaded from IPADDRESS and replaced by a server list selection or by saveSettings.
     * actionPerformed connects to it.
     */
    public String ipAddress;
    /**
     * Port passed to the connector. It comes from IPPORT, and is then reset by protocol switches
     * and list selections or re-read from portField by saveSettings.
     */
    public int port;
    
    /**
     * Builds the whole dialog and shows it. loadSettings must run first because the protocol
     * selection, IP and port fields and printer widgets all read emulation, ipAddress and port.
     * Every widget is created here, including those on hidden pages, so addNotify and saveSettings
     * can rely on none being null.
     */
    public StartupSettingsFrame(Hashtable settings, SocketConnector socketFactory) {
        super("Terminal Client - Startup settings.");
        this.settings = settings;
        this.socketFactory = socketFactory;
        finished = false;
        loadSettings();
        setBackground(Color.lightGray);
        setLayout(null);
        menuBar = new MenuBar();
        advancedMenu = new Menu("Advanced Settings");
        serverItem = new MenuItem("Server");
        logonItem = new MenuItem("Logon information");
        displayItem = new MenuItem("Display");
        optionsItem = new MenuItem("Options");
        exitItem = new MenuItem("Exit");
        advancedMenu.add(serverItem);
        advancedMenu.add(logonItem);
        advancedMenu.add(displayItem);
        advancedMenu.add(optionsItem);
        advancedMenu.addSeparator();
        advancedMenu.add(exitItem);
        menuBar.add(advancedMenu);
        setMenuBar(menuBar);
        serverItem.setActionCommand("SERVER");
        serverItem.addActionListener(this);
        logonItem.setActionCommand("LOGON");
        logonItem.addActionListener(this);
        displayItem.setActionCommand("DISPLAY");
        displayItem.addActionListener(this);
        optionsItem.setActionCommand("OPTIONS");
        optionsItem.addActionListener(this);
        exitItem.setActionCommand("CANCEL");
        exitItem.addActionListener(this);
        // The menu commands SERVER, LOGON, DISPLAY and OPTIONS select indices 0 to 3 of this array
        // in actionPerformed.
        pages = new Panel[4];
        
        /**** Panel 0 : Server */
        pages[0] = new Panel();
        // With null layouts, nothing appears until addNotify sets explicit bounds for each page
        // and child.
        pages[0].setLayout(null);
        pages[0].setBackground(Color.lightGray);
        serverPage = new SettingsPanel("Server");
        pages[0].add(serverPage);
        
        protocolLabel = new Label("Protocol:");
        serverPage.add(protocolLabel);
        
        protocolGroup = new CheckboxGroup();
        rdpCheckbox = new Checkbox("RDP");
        rdpCheckbox.addItemListener(this);
        serverPage.add(rdpCheckbox);
        rdpCheckbox.setCheckboxGroup(protocolGroup);
        
        icaCheckbox = new Checkbox("ICA");
        icaCheckbox.addItemListener(this);
        serverPage.add(icaCheckbox);
        icaCheckbox.setCheckboxGroup(protocolGroup);
        
        // emulation is 1 only when EMU equals ICA ignoring case. Any other value, or a missing
        // key, selects RDP.
        if (emulation == 1)
            protocolGroup.setSelectedCheckbox(icaCheckbox);
        else
            protocolGroup.setSelectedCheckbox(rdpCheckbox);
        
        ipLabel = new Label("IP address:");
        serverPage.add(ipLabel);
        
        ipField = new TextField();
        if (ipAddress != null)
            ipField.setText(ipAddress);
        serverPage.add(ipField);
        
        portLabel = new Label("Port:");
        serverPage.add(portLabel);
        
        // Shows the port chosen by loadSettings; for example, a missing IPPORT with EMU=ica shows
        // 1494.
        portField = new TextField(Integer.toString(port));
        serverPage.add(portField);
        
        sslCheckbox = new Checkbox("SSL", false);
        // SSL starts checked only when the SSL value is YES in any letter case.
        String ssl = (String)settings.get("SSL");
        if(ssl!=null && ssl.equalsIgnoreCase("YES"))
        	sslCheckbox.setState(true);
        serverPage.add(sslCheckbox);
        
        serversLabel = new Label("Available Servers:");
        serverPage.add(serversLabel);
        
        searchButton = new Button("Search servers");
        searchButton.addActionListener(this);
        searchButton.setActionCommand("BROADCAST");
        serverPage.add(searchButton);
        
        serverList = new List();
        serverList.addItemListener(this);
        serverPage.add(serverList);
        
        connectButton = new Button("Connect");
        connectButton.addActionListener(this);
        connectButton.setActionCommand("CONNECT");
        // Connect and Cancel sit on the page panel rather than inside the SettingsPanel, so their
        // positions in addNotify are measured from the bottom of the page.
        pages[0].add(connectButton);
        
        cancelButton = new Button("Cancel");
        cancelButton.addActionListener(this);
        cancelButton.setActionCommand("CANCEL");
        pages[0].add(cancelButton);
        
        /**** Panel 1 : Logon */
        pages[1] = new Panel();
        pages[1].setLayout(null);
        pages[1].setBackground(Color.lightGray);
        logonPage = new SettingsPanel("Logon information");
        pages[1].add(logonPage);
        
        useridLabel = new Label("Userid:");
        logonPage.add(useridLabel);
        useridField = new TextField();
        String value = (String)settings.get("USERID");
        if (value!=null)
            useridField.setText(value);
        logonPage.add(useridField);
        
        passwordLabel = new Label("Password:");
        logonPage.add(passwordLabel);
        passwordField = new TextField();
        // Masks typed and preloaded password characters on screen; getText still returns the plain
        // text.
        passwordField.setEchoChar('*');
        value = (String)settings.get("PASSWORD");
        if (value!=null)
            passwordField.setText(value);
        logonPage.add(passwordField);
        
        domainLabel = new Label("Domain:");
        logonPage.add(domainLabel);
        domainField = new TextField();
        
        keyboardPage = new SettingsPanel("Keyboard");
        pages[1].add(keyboardPage);
        keyboardLabel = new Label("Keyboard Layout:");
        keyboardPage.add(keyboardLabel);

        // Starts with "default" selected and appends each name from DialogText.languages,
        // selecting one whose name matches KEYBOARD ignoring case. With no match, "default" stays
        // selected; saveSettings later stores whichever item is selected, in its list spelling.
        keyboardChoice = new Choice();
        String kbd = (String)settings.get("KEYBOARD");
        keyboardChoice.addItem("default");
        keyboardChoice.select("default");
        for (int i=0; i<DialogText.languages.length; i++) {
        	keyboardChoice.addItem(DialogText.languages[i]);
        	if(kbd!=null && kbd.equalsIgnoreCase(DialogText.languages[i]))
        		keyboardChoice.select(DialogText.languages[i]);
        }
        keyboardPage.add(keyboardChoice);

        
        // The domain field is filled and added only after the keyboard panel is built. Under a
        // null layout, this order changes only stacking, not position.
        value = (String)settings.get("DOMAIN");
        if (value!=null)
            domainField.setText(value);
        logonPage.add(domainField);
        
        /**** Panel 2 : Display */
        int width=800, height=600;
        
        
        // Width and height start at 800 by 600. A WIDTH or HEIGHT value that fails to parse is
        // ignored and leaves that default in place.
        value = (String)settings.get("WIDTH");
        if (value!=null)
            try {
                width = Integer.parseInt(value);
            } catch (NumberFormatException nfe){}
            
        value = (String)settings.get("HEIGHT");
        if (value!=null)
            try {
                height = Integer.parseInt(value);
            } catch (NumberFormatException nfe){}
            
        
        // Clamps the size to 300–1600 by 200–1200 before preset matching. For example, WIDTH=2000
        // and HEIGHT=100 become 1600 by 200, which matches no preset.
        if (width<300) width = 300;
        if (width>1600) width = 1600;
        if (height<200) height = 200;
        if (height>1200) height = 1200;
        // Page 2 holds the display size: a preset resolution choice or free width and height
        // fields, linked by sizeGroup.
        pages[2] = new Panel();
        pages[2].setLayout(null);
        pages[2].setBackground(Color.lightGray);
        displayPage = new SettingsPanel("Display");
        pages[2].add(displayPage);
        
        sizeGroup = new CheckboxGroup();
        desktopSizeLabel = new Label("Desktop Size");
        displayPage.add(desktopSizeLabel);
        
        standardSizeCheckbox = new Checkbox("Standard Size");
        standardSizeCheckbox.setCheckboxGroup(sizeGroup);
        standardSizeCheckbox.addItemListener(this);
        displayPage.add(standardSizeCheckbox);
        resolutionChoice = new Choice();
        resolutionChoice.add("640 * 480");
        resolutionChoice.add("800 * 600");
        resolutionChoice.add("1024 * 768");
        resolutionChoice.add("1280 * 1024");
        displayPage.add(resolutionChoice);
        
        userSizeCheckbox = new Checkbox("User defined size");
        userSizeCheckbox.setCheckboxGroup(sizeGroup);
        userSizeCheckbox.addItemListener(this);
        displayPage.add(userSizeCheckbox);
        widthLabel = new Label("Width:");
        displayPage.add(widthLabel);
        heightLabel = new Label("Height:");
        displayPage.add(heightLabel);
        widthField = new TextField();
        displayPage.add(widthField);
        heightField = new TextField();
        displayPage.add(heightField);
        
        // Only an exact pair selects a preset; for example, 1024 by 600 falls through to
        // user-defined mode with the numbers shown in the fields. In preset mode the fields stay
        // empty and grayed; in user mode the choice is disabled.
        standardSize = true;
        if ((width==640) &&(height==480))
            resolutionChoice.select(0);
        else if ((width==800) &&(height==600))
            resolutionChoice.select(1);
        else if ((width==1024) &&(height==768))
            resolutionChoice.select(2);
        else if ((width==1280) &&(height==1024))
            resolutionChoice.select(3);
        else
            standardSize = false;
        
        if (standardSize) {
            standardSizeCheckbox.setState(true);
            widthField.setEnabled(false);
            heightField.setEnabled(false);
            widthField.setBackground(Color.gray);
            heightField.setBackground(Color.gray);
        } else {
            userSizeCheckbox.setState(true);
            resolutionChoice.setEnabled(false);
            widthField.setText(Integer.toString(width));
            heightField.setText(Integer.toString(height));
        }
        
        /**** Panel 3 : Options */
        pages[3] = new Panel();
        pages[3].setLayout(null);
        pages[3].setBackground(Color.lightGray);
        optionsPage = new SettingsPanel("Options");
        pages[3].add(optionsPage);
        
        initialProgramLabel = new Label("Initial Program:");
        optionsPage.add(initialProgramLabel);
        initialProgramField = new TextField();
        // Each option field is filled only when its key (ALTSHELL, WORKINGDIR or PRTFILE) is
        // present.
        String option = (String)settings.get("ALTSHELL");
        if (option!=null)
            initialProgramField.setText(option);
        optionsPage.add(initialProgramField);
        
        workingDirLabel = new Label("Working Directory:");
        optionsPage.add(workingDirLabel);
        workingDirField = new TextField();
        option = (String)settings.get("WORKINGDIR");
        if (option!=null)
            workingDirField.setText(option);
        optionsPage.add(workingDirField);
        
        printerLabel = new Label("Printer Definitions File:");
        printerField = new TextField();
        option = (String)settings.get("PRTFILE");
        if (option!=null)
            printerField.setText(option);
        // the printer definitions are only shown for ICA
        if (emulation == 1) {
            // The printer widgets are always created but added only for ICA. itemStateChanged adds
            // or removes them when the protocol changes.
            optionsPage.add(printerField);
            optionsPage.add(printerLabel);
        }
        
        // Starts on the server page. pack creates the native peers, which runs addNotify and sets
        // every bound before show makes the frame visible.
        addWindowListener(this);
        currentPage = 0;
        add(pages[currentPage]);
        pack();
        
        show();
        
    }
    
    
    /**
     * Sizes and places everything after super.addNotify, because preferred sizes and insets are
     * only reliable once peers exist. Row height comes from ipField's preferred height. The margin
     * is the larger of the SettingsPanel's left and right insets.
     */
    public void addNotify() {
        super.addNotify();
        
        int lineHeight = ipField.getPreferredSize().height;
        Insets panelInsets = serverPage.getInsets();
        int lMargin = Math.max(panelInsets.left, panelInsets.right);
        
        // Uses one height for all four pages, so switching pages never resizes the frame. For
        // example, lineHeight 20 with insets of 10 gives 75 + 10*25 + 20 = 345 pixels tall and 370
        // + 20 = 390 wide.
        int frameHeight = 75+10*(lineHeight+5)+panelInsets.top+panelInsets.bottom;
        for (int i=0; i<4; i++)
            pages[i].setBounds(0, 0, 370 + 2*lMargin, frameHeight);
        
        Insets frameInsets = getInsets();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the page area on the screen, clamping to 0 when the screen is smaller. Frame
        // insets are added so the client area matches the page size.
        setBounds(Math.max((screenSize.width - (370 + 2 * lMargin))/2, 0),
        Math.max((screenSize.height - frameHeight)/2, 0),
        370 + 2 * lMargin + frameInsets.left + frameInsets.right,
        frameHeight + frameInsets.top + frameInsets.bottom);
        
        serverPage.setBounds(10, 40 + panelInsets.top, 350+2*lMargin
        +frameInsets.left+frameInsets.right, 25+9*(lineHeight+5));
        
        // Child coordinates are relative to serverPage. Each row moves down by lineHeight plus a
        // 5-pixel gap.
        int y = 0;
        protocolLabel.setBounds(15, y, 150, lineHeight);
        rdpCheckbox.setBounds(170, y, 80, lineHeight);
        icaCheckbox.setBounds(255, y, 80, lineHeight);
        
        y += 5+lineHeight;
        ipLabel.setBounds(15, y, 150, lineHeight);
        ipField.setBounds(170, y, 165, lineHeight);
        
        y += 5+lineHeight;
        portLabel.setBounds(15, y, 150, lineHeight);
        portField.setBounds(170, y, 80, lineHeight);
        
        sslCheckbox.setBounds(255, y, 80, lineHeight);
        
        y += 5+lineHeight;
        serversLabel.setBounds(15, y, 150, lineHeight);
        searchButton.setBounds(170, y, 165, lineHeight);
        
        y += 5+lineHeight;
        // The server list spans both columns and is five text lines plus 20 pixels tall.
        serverList.setBounds(15, y, 320, 5*lineHeight+20);

        // Places the buttons one row plus 10 pixels above the page bottom; with the example above,
        // y = 345 - 30 = 315.
        y = frameHeight - (10+lineHeight);
        connectButton.setBounds(15, y, 100, lineHeight);
        cancelButton.setBounds(120, y, 100, lineHeight);
        
        logonPage.setBounds(10, 50 + panelInsets.top, 350+2*lMargin+
        frameInsets.left+frameInsets.right, 5+7*(lineHeight+5));
        
        // On the logon page each label sits 1 pixel above its field, with a 5-pixel gap before the
        // next label.
        y = 0;
        useridLabel.setBounds(15, y, 100, lineHeight);
        
        y+=lineHeight+1;
        useridField.setBounds(15, y, 200, lineHeight);
        
        y+=lineHeight+5;
        passwordLabel.setBounds(15, y, 100, lineHeight);
        
        y+=lineHeight+1;
        passwordField.setBounds(15, y, 200, lineHeight);
        
        y+=lineHeight+5;
        domainLabel.setBounds(15, y, 100, lineHeight);
        
        y+=lineHeight+1;
        domainField.setBounds(15, y, 200, lineHeight);
        
        // Puts the keyboard panel 10 pixels below the logon panel. The logon panel ends at 55 +
        // top + 7 rows, and this panel starts at 65 + top + 7 rows.
        keyboardPage.setBounds(10, panelInsets.top + 65 + (lineHeight + 5) * 7, 
       		 350 + 2 * lMargin + frameInsets.left + frameInsets.right, (lineHeight + 5) * 2);
        
        y=5;
        keyboardLabel.setBounds(15, y, 200, lineHeight);
        keyboardChoice.setBounds(215, y, 75, lineHeight);

        
        displayPage.setBounds(10, 50 + panelInsets.top, 350+2*lMargin+
        frameInsets.left+frameInsets.right, 5+9*(lineHeight+5));
        
        // Width and height are indented under the user-defined checkbox, with labels at x=75 and
        // fields aligned with the resolution choice at x=175.
        y=0;
        desktopSizeLabel.setBounds(15, y, 200, lineHeight);
        
        y+=lineHeight+5;
        standardSizeCheckbox.setBounds(25, y, 149, lineHeight);
        resolutionChoice.setBounds(175, y, 150, lineHeight);
        
        y+=lineHeight+5;
        userSizeCheckbox.setBounds(25, y, 200, lineHeight);
        
        y+=lineHeight+5;
        widthLabel.setBounds(75, y, 99, lineHeight);
        widthField.setBounds(175, y, 150, lineHeight);
        
        y+=lineHeight+5;
        heightLabel.setBounds(75, y, 99, lineHeight);
        heightField.setBounds(175, y, 150, lineHeight);
        
        y+= 10+2*lineHeight;
        optionsPage.setBounds(10, 50 + panelInsets.top, 350+2*lMargin+
        frameInsets.left+frameInsets.right, 5+8*(lineHeight+5));
        
        y=0;
        initialProgramLabel.setBounds(15, y, 200, lineHeight);
        
        y+=lineHeight+1;
        initialProgramField.setBounds(15, y, 300, lineHeight);
        
        y+=lineHeight+5;
        workingDirLabel.setBounds(15, y, 200, lineHeight);
        
        y+=lineHeight+1;
        workingDirField.setBounds(15, y, 300, lineHeight);
        
        // Leaves two blank lines plus 10 pixels above the printer label. The printer widgets get
        // bounds even when they are not added, so they appear in place as soon as ICA is selected.
        y+= 10+2*lineHeight;
        printerLabel.setBounds(15, y, 200, lineHeight);
        
        y+= lineHeight+1;
        printerField.setBounds(15, y, 300, lineHeight);
        
    }
    
    
    /**
     * Derives emulation from EMU, then ipAddress and port, in that order because the port fallback
     * depends on emulation. The first else belongs to the inner if and the second to the outer if;
     * the statements after them run unconditionally despite their indentation.
     */
    public void loadSettings() {
        String emu = (String)settings.get("EMU");
        if (emu!=null)
            if (emu.equalsIgnoreCase("ICA"))
                emulation = 1;
            else
                emulation = 2;
            else
                emulation = 2;
            
            // A missing IPADDRESS leaves ipAddress unchanged, which is null on first use.
            String ipaddress = (String)settings.get("IPADDRESS");
            if (ipaddress!=null)
                ipAddress = ipaddress;
            
            // A missing or unparsable IPPORT falls back to 1494 for ICA or 3389 otherwise; for
            // example, IPPORT=abc with EMU=ICA gives 1494.
            String ipport = (String)settings.get("IPPORT");
            if (ipport!=null)
                try {
                    port = Integer.parseInt(ipport);
                } catch (NumberFormatException nfe) {
                    if (emulation == 1)
                        port = 1494;
                    else
                        port = 3389;
                }
            else if (emulation == 1)
                port = 1494;
            else
                port = 3389;
            
            
    }
    
    
    
    
    // returns false if no IP address was entered
    public boolean saveSettings() {
        // Copies every page's widgets into the table, even when it returns false. It returns false
        // only for an IP field that is blank or whitespace-only, and actionPerformed then shows an
        // error instead of connecting.
        boolean success = true;
        // read data from the pages into the hashtable
        // determine local variable values for further processing
        if (icaCheckbox.getState())
            emulation = 1;
        else
            emulation = 2;
        
        // The protocol is taken from the checkbox, not from emulation, and stored as ICA or RDP.
        if (settings.get("EMU")!=null)
            settings.remove("EMU");
        if (emulation == 1)
            settings.put("EMU", "ICA");
        else
            settings.put("EMU", "RDP");
        
        // The typed address is stored even when blank; the blank check only affects the return
        // value.
        ipAddress = ipField.getText();
        if (settings.get("IPADDRESS")!=null)
            settings.remove("IPADDRESS");
        settings.put("IPADDRESS", ipAddress);
        if (ipAddress==null || ipAddress.trim().length()==0)
            success = false;
        
        // If portField does not parse, port keeps its previous value, which is still written back.
        // For example, typing 33a9 after loading 3389 stores 3389.
        String sPort = portField.getText();
        try {
            port = Integer.parseInt(sPort);
        } catch (NumberFormatException nfe) {}
        if (settings.get("IPPORT")!=null)
            settings.remove("IPPORT");
        settings.put("IPPORT", Integer.toString(port));
        
        
        // Blank text fields leave existing entries untouched, so clearing a field here does not
        // remove its key. This rule holds for userid, password, domain, initial program, working
        // directory and printer file.
        String option = useridField.getText();
        if (option!=null && option.trim().length() != 0) {
            if (settings.get("USERID")!=null)
                settings.remove("USERID");
            settings.put("USERID", option);
        }
        
        option = passwordField.getText();
        if (option!=null && option.trim().length() != 0) {
            if (settings.get("PASSWORD")!=null)
                settings.remove("PASSWORDD");
            settings.put("PASSWORD", option);
        }
        
        option = domainField.getText();
        if (option!=null && option.trim().length() != 0) {
            if (settings.get("DOMAIN")!=null)
                settings.remove("DOMAIN");
            settings.put("DOMAIN", option);
        }
     
        // KEYBOARD is always written, including the literal "default".
        option = keyboardChoice.getSelectedItem();
        settings.put("KEYBOARD", option);

        
        
        option = initialProgramField.getText();
        if (option!=null && option.trim().length() != 0) {
            if (settings.get("ALTSHELL")!=null)
                settings.remove("ALTSHELL");
            settings.put("ALTSHELL", option);
        }
        
        option = workingDirField.getText();
        if (option!=null && option.trim().length() != 0) {
            if (settings.get("WORKINGDIR")!=null)
                settings.remove("WORKINGDIR");
            settings.put("WORKINGDIR", option);
        }
        
        // PRTFILE is saved only under ICA. With RDP, any earlier PRTFILE entry stays in the table.
        if (emulation == 1) {
            option = printerField.getText();
            if (option!=null && option.trim().length() != 0) {
                if (settings.get("PRTFILE")!=null)
                    settings.remove("PRTFILE");
                settings.put("PRTFILE", option);
            }
        }
        
        // In preset mode both keys are replaced from the choice index.
        if(standardSize) {
            if (settings.get("WIDTH")!=null)
                settings.remove("WIDTH");
            if (settings.get("HEIGHT")!=null)
                settings.remove("HEIGHT");
            switch (resolutionChoice.getSelectedIndex()) {
            case 0:
                settings.put("WIDTH", "640");
                settings.put("HEIGHT", "480");
                break;
            // default has no break and falls into case 1, so any unexpected index, such as -1,
            // stores 800 by 600.
            default:
                // in case of unknown choice selection, 800x600 standard resolution
                // will be assumed.
            case 1:
                settings.put("WIDTH", "800");
                settings.put("HEIGHT", "600");
                break;
            case 2:
                settings.put("WIDTH", "1024");
                settings.put("HEIGHT", "768");
                break;
            case 3:
                settings.put("WIDTH", "1280");
                settings.put("HEIGHT", "1024");
                break;
            }
            
        } else {
            // In user mode each dimension is stored as typed, but only if the whole text parses as
            // an int. Values are not clamped here, so 5000 is stored and becomes 1600 only when
            // the constructor reads it again.
            option = widthField.getText();
            if (option!=null && option.trim().length() != 0)
                try {
                Integer.parseInt(option);
                if (settings.get("WIDTH")!=null)
                    settings.remove("WIDTH");
                settings.put("WIDTH", option);
            } catch (NumberFormatException nfe) {}
            
            option = heightField.getText();
            if (option!=null && option.trim().length() != 0)
                try {
                Integer.parseInt(option);
                if (settings.get("HEIGHT")!=null)
                    settings.remove("HEIGHT");
                settings.put("HEIGHT", option);
            } catch (NumberFormatException nfe) {}
        }
        
        // values that fail to parse are silently ignored.
        // user is not warned.
        
		if (settings.get("SSL") != null)
			settings.remove("SSL");
		// SSL is removed first and written as YES only when checked, so an unchecked box leaves no
		// SSL key.
		if (sslCheckbox.getState())
			settings.put("SSL", "YES");

        
        return success;
    }
    
    /*************************** ServerListener Interface ************************/
    public void onServerFound(String name, String alias, String address, int clients, float load) {
        // A null name reports that the search found no server: no row.
        if (name == null)
            return;
        // Each row starts with the name and alias separated by " | ", which itemStateChanged
        // parses back as address and port. Servers reporting clients get a trailing " | disc."
        // marker.
        if (clients>0) {
            serverList.add(name + " | " + alias + " | " +
            "Load: " + load + "% " + " | disc.");
        } else {
            serverList.add(name + " | " + alias + " | " +
            "Load: " + load + "% ");
        }
    }	
        
    
    /*************************** Own functions ************************/
    public synchronized Socket waitForSocket() {
        // Blocks the calling thread on this frame's monitor until closeDialog notifies, returning
        // at once if the dialog already finished. An interrupt returns null. closeDialog is
        // reached from AWT event handlers, so the caller must be a thread other than the event
        // thread.
        if (!finished)
            try {
            wait();
        } catch (InterruptedException ie) {
            return null;
        }
        return socket;
    }
    
    /**
     * Ends any running search, marks the dialog finished and wakes every thread blocked in
     * waitForSocket. It does not hide or dispose the frame.
     */
    public synchronized void closeDialog() {
        if (connectionTask!=null)
            connectionTask.stop();
        finished = true;
        notifyAll();
    }
    
    /**
     * Restarts the server search from a cleared list, stopping any earlier task first. emulation,
     * USERID, DOMAIN and SSL are copied from the widgets before the task is created, because the
     * task receives the settings table.
     */
    public synchronized void searchServers() {
        if (connectionTask!=null)
            connectionTask.stop();
        if (serverList.getItemCount()!=0) {
            serverList.removeAll();
        }
        if (icaCheckbox.getState())
            emulation = 1;
        else
            emulation = 2;
        
        // Unlike saveSettings, an empty userid or domain field removes the key here.
        pendingText = useridField.getText();
        if (pendingText!=null && !pendingText.equals(""))
            settings.put("USERID", pendingText);
        else
            settings.remove("USERID");
        pendingText = domainField.getText();
        if (pendingText!=null && !pendingText.equals(""))
            settings.put("DOMAIN", pendingText);
        else
            settings.remove("DOMAIN");
        
		if (sslCheckbox.getState()) {
			settings.put("SSL", "YES");
			System.out.println("setHT yes");
		} else {
			settings.remove("SSL");
		}
        // The frame is passed to the task, and found servers come back through onServerFound.
        connectionTask = new ConnectionTask(emulation, settings, this, 2, this);    
        
        // After the task is created, the fields are refilled from the table, so any USERID or
        // DOMAIN now stored is shown.
        pendingText = (String) settings.get("USERID");
        if (pendingText != null)
            useridField.setText(pendingText);
        pendingText = (String) settings.get("DOMAIN");
        if (pendingText != null)
            domainField.setText(pendingText);
    }
    
    
    /*************************** ActionListener Interface ************************/
    public void actionPerformed(ActionEvent event) {
        // Cancel, from the button or the Exit menu item, only closes the dialog, so the waiter
        // receives a null socket.
        if (event.getActionCommand().equals("CANCEL")) {
            closeDialog();
        } else if (event.getActionCommand().equals("CONNECT")) {
            // An empty address shows an error and keeps the dialog open. Otherwise a connect is
            // tried, and closeDialog runs whether it succeeds or fails, handing the waiter either
            // the socket or null.
            if (!saveSettings())
                ErrorDialog.showError(this, DialogText.addressMessages, 1, false);
            else {
                try {
                	// SSL is read back from the table, which saveSettings has just set from the
                	// checkbox.
                	boolean ssl=false;
					String s = (String) settings.get("SSL");
					if (s != null && s.equalsIgnoreCase("YES"))
						ssl = true;
                    socket = socketFactory.connect(ssl,ipAddress, port);
                } catch (Exception e) {
                    ErrorDialog.showError(this, DialogText.connectionFailedMessages, 1, false);
                    e.printStackTrace();
                    socket=null;
                }
                
                closeDialog();
            }
            
        } else if (event.getActionCommand().equals("BROADCAST")) {
            searchServers();
        } else if (event.getActionCommand().equals("SERVER")) {
            // Each page command swaps the shown page and lays the frame out again. It does nothing
            // when that page is already shown.
            if (currentPage!=0) {
                remove(pages[currentPage]);
                currentPage = 0;
                add(pages[currentPage]);
                doLayout();
                validate();
                repaint();
            }
        } else if (event.getActionCommand().equals("LOGON")) {
            if (currentPage!=1) {
                remove(pages[currentPage]);
                currentPage = 1;
                add(pages[currentPage]);
                doLayout();
                validate();
                repaint();
            }
        } else if (event.getActionCommand().equals("DISPLAY")) {
            if (currentPage!=2) {
                remove(pages[currentPage]);
                currentPage = 2;
                add(pages[currentPage]);
                doLayout();
                validate();
                repaint();
            }
        } else if (event.getActionCommand().equals("OPTIONS")) {
            if (currentPage!=3) {
                remove(pages[currentPage]);
                currentPage = 3;
                add(pages[currentPage]);
                doLayout();
                validate();
                repaint();
            }
        }
    }
    
    /*************************** ItemListener Interface ************************/
    public void itemStateChanged(ItemEvent event)  {
        // A list selection copies the row's address and port into the fields. A protocol checkbox
        // resets the port and shows or hides the printer widgets. A size checkbox switches which
        // size controls are enabled.
        Object source = event.getSource();
        if (event.getID()==ItemEvent.ITEM_STATE_CHANGED) {
            if (source == serverList) {
                String selected = serverList.getSelectedItem();
                if (selected!=null && selected.length()>0) {
                    int index = selected.indexOf('|');
                    if (index>2 && (index<selected.length()-3)) {
                        ipAddress = selected.substring(0, index-1);
                        String sPort = selected.substring(index+2, selected.indexOf(" |", index));
                        ipAddress = ipAddress.trim();
                        sPort = sPort.trim();
                        // A port that does not parse falls back to the current protocol's default.
                        try {
                            port = Integer.parseInt(sPort);
                        } catch (NumberFormatException nfe) {
                            if (emulation == 1)
                                port = 1494;
                            else
                                port = 3389;
                        }
                        ipField.setText(ipAddress);
                        portField.setText(Integer.toString(port));
                    }
                }
            } else if (source == icaCheckbox) {
                // Selecting ICA always resets the port to 1494, even over a typed value. The
                // printer widgets are added only when coming from another protocol, so they are
                // never added twice.
                port = 1494;
                portField.setText("1494");
                if (emulation != 1) {
                    optionsPage.add(printerField);
                    optionsPage.add(printerLabel);
                    optionsPage.validate();
                    optionsPage.repaint();
                }
                emulation = 1;
            } else if (source == rdpCheckbox) {
                // Selecting RDP resets the port to 3389 and removes the printer widgets only if
                // ICA was active. emulation is updated after the check so the check sees the old
                // protocol.
                port = 3389;
                portField.setText("3389");
                if (emulation == 1) {
                    optionsPage.remove(printerField);
                    optionsPage.remove(printerLabel);
                    optionsPage.validate();
                    optionsPage.repaint();
                }
                emulation = 2;
            } else if (source == standardSizeCheckbox) {
                // The guard skips work when preset mode is already active. Enabling the choice and
                // graying the fields gives the state that saveSettings' preset branch expects.
                if (!standardSize) {
                    standardSize = true;
                    resolutionChoice.setEnabled(true);
                    widthField.setEnabled(false);
                    heightField.setEnabled(false);
                    widthField.setBackground(Color.gray);
                    heightField.setBackground(Color.gray);
                    displayPage.repaint();
                }
            } else if (source == userSizeCheckbox) {
                // Switching to user size enables white width and height fields and disables the
                // choice. saveSettings then reads the typed numbers.
                if (standardSize) {
                    standardSize = false;
                    resolutionChoice.setEnabled(false);
                    widthField.setEnabled(true);
                    heightField.setEnabled(true);
                    widthField.setBackground(Color.white);
                    heightField.setBackground(Color.white);
                    displayPage.repaint();
                }
            }
            
            
        }
    }
    
    /************************** WindowListener Interface *************************/
    public void windowActivated(WindowEvent event) {}
    
    public void windowClosed(WindowEvent event) {}
    
    /**
     * Closing the window behaves like Cancel and wakes the waiting thread with whatever socket is
     * set, normally null.
     */
    public void windowClosing(WindowEvent event) {
        closeDialog();
    }
    
    public void windowDeactivated(WindowEvent event) {}
    
    public void windowDeiconified(WindowEvent event) {}
    
    public void windowIconified(WindowEvent event) {}
    
    public void windowOpened(WindowEvent event) {}
    
}
