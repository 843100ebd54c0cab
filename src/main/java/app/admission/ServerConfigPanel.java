/*
 * Edits a stored server entry and saves it as a new `ServerAddress`. `populateFields` creates the
 * labelled inputs from `DialogFactory`, fills them from `server` and builds the save button.
 * `buildForm` then stacks the fields in a panel with the button in a footer, so it depends on that
 * earlier step. When `server.isPasswordEnabled()` is true, every field except ID, the HTTPS toggle
 * and the save button get `false` as their flag. Saving reads the fields, checks them and passes
 * the result to `IwMobileApp.updateServerEntry`.
 */
package app.admission;

import app.model.DialogFactory.InputDialog;
import app.model.DialogFactory.ToggleDialog;
import app.model.ServerAddress;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;

/**
 * Panel for editing an existing ServerAddress: fields, save button, and callbacks.
 */
public class ServerConfigPanel extends BaseScreen {

    /**
     * A single factory builds every input and toggle on the form.
     */
    private final app.model.DialogFactory formBuilder = new app.model.DialogFactory();

    private InputDialog idField;
    private InputDialog nameField;
    private InputDialog hostField;
    private InputDialog portField;
    private InputDialog profileField;
    private InputDialog userField;
    private ToggleDialog httpsCheck;

    private ui.Button2 saveButton;

    /**
     * Supplies the initial field values, and the timestamp and password that are carried into the
     * saved copy.
     */
    ServerAddress server;

    public ServerConfigPanel(ServerAddress server) {
        Bb(translate("TT_EDIT_SERVER"));
        this.server = server;
        // Order matters: `buildForm` adds the field objects and `saveButton`, and those exist only
        // after `populateFields` has run.
        populateFields();
        buildForm();
        initLayout();
    }

    private ui.Button2 createSaveButton() 
    {
        styles.Style stl = styles.StyleFactory.j().g("Button");
        stl.C0(ColorPalette.colorForestGreen);
        stl.Q0(ColorPalette.colorForestGreen);
        stl.l0(4);
        ui.Icon i = ui.IconFactory.m0('\uE161', stl).c0(100);
        ui.Button2 result = new ui.Button2(
                "Salvar",
                i
                );

        result.K7(2);
        result.l1().l0(
        		4);
        
        styles.Style st = result.A2();
		st.S0(ui.Font.B(64, 0, 8));
		st.Q0(ColorPalette.colorForestGreen);
		st.C0(Colors.white);
		st = result.f2();
		st.S0(ui.Font.B(64, 0, 8));
		st.Q0(Colors.lightGray);
		st.C0(Colors.lightGray);
		st = result.v1();
		st.S0(ui.Font.B(64, 0, 8));
		st.Q0(Colors.lightGray);
		st.C0(Colors.lightGray);
		
		result.l1().n1((byte)2);
        result.l1().d1(0,0,0,0);
        result.l1().l0(
        		4);
        
        result.i0(
            new events.ActionListener() {
                public void actionPerformed( events.ActionEvent evt ) 
                {
                	String name = nameField.getText().trim();
                	String host = hostField.getText().trim();
                	String profile = profileField.getText().trim();
                	String user = userField.getText().trim();
                	String port = portField.getText().trim().trim();
                	boolean https = httpsCheck.isChecked();
                	
                	if(	
                			host != null &&
                			host.toLowerCase().startsWith("http://")
                	)
                	{
                		host = host.substring("http://".length());
                	}
                	
                	// Name, host and port are required, while profile and user may be empty. If
                	// any required value is blank, the handler does nothing: it shows no message
                	// and leaves the panel open.
                	if(
                    		name != null &&
                    		!name.trim().equals("") &&
                			host != null &&
                			!host.trim().equals("") &&
                			port != null &&
                			!port.trim().equals(""))
                    {
                		// Reuses the original timestamp, which is also the value shown read-only
                		// as the ID, along with the edited values and the toggle state.
                		ServerAddress newServer =
								new ServerAddress(
										server.getTimestamp(),
										name,
										host, 
										profile,
										user,
										Integer.parseInt(port),
										https
									);
						
						// The form has no password field and the constructor takes none, so the
						// old entry's password is copied across explicitly.
						newServer.setPassword(server.getPassword());
                		
						IwMobileApp.getInstance().updateServerEntry(newServer);
                    	
                    	// Reached only after a valid save; an invalid form skips both the update
                    	// and this call.
                    	U9().g(null);
                    }

                }
            }
        );
		
        return result;
    }

    private void buildForm() {
        ui.Panel fields = new ui.Panel(new layouts.BoxLayout(2));
        fields.b9(true);
        fields.l1().n1((byte)2);
        fields.l1().d1(1,1,1,1);
        
        fields.i7(idField);
        fields.i7(nameField);
        fields.i7(hostField);
        fields.i7(portField);
        fields.i7(profileField);
        fields.i7(userField);
        fields.i7(httpsCheck);
        
        ui.Panel buttons = new ui.Panel(new layouts.FlowLayout(4));
        
        styles.Style buttonPanel_style = buttons.l1();
        buttonPanel_style.n1((byte)2);
        buttonPanel_style.d1(0, 1, 1, 1);
        
        styles.Border spUp = styles.Border.E(1,
        		Colors.lightGray);
        
        styles.Border none = styles.Border.p();
        
        ui.Panel footerPanel = new ui.Panel(new layouts.BorderLayout());
        // Frames the footer with a light gray one-pixel `Border.E` in the first position of
        // `Border.i` and empty borders in the other three.
        footerPanel.l1().K0(styles.Border.i(spUp, none, none, none));

        footerPanel.l1().n1((byte)2);
        footerPanel.l1().d1(1, 0, 0, 0);
        
        buttons.i7(saveButton);

        footerPanel.j7("Center", buttons);
        
        V8(new layouts.BorderLayout());
        j7("Center", fields);
        j7("South", footerPanel);
    }

    private void initLayout() {
    }

    private void populateFields() {
        // The ID field always gets `false`, unlike the other fields, which follow
        // `!server.isPasswordEnabled()`.
        idField = formBuilder.createInputDialog("ID", false);
        nameField = formBuilder.createInputDialog("Nome", !server.isPasswordEnabled());
        hostField = formBuilder.createInputDialog("Host (IP ou DNS do Servidor)", !server.isPasswordEnabled());
        portField = formBuilder.createInputDialog("Porta", !server.isPasswordEnabled());
        portField.getInput().c8(2);
        profileField = formBuilder.createInputDialog("Profile (Nome do Banco de Dados)", !server.isPasswordEnabled());
        userField = formBuilder.createInputDialog("Nome de Usuário", !server.isPasswordEnabled());
        httpsCheck =
        		formBuilder.createToggleDialog(
        				"HTTPS",
        				!server.isPasswordEnabled(),
        				false
        				);
        // The ID shown is the entry's timestamp rendered as decimal text.
        idField.setText(Long.valueOf(server.getTimestamp()).toString());
        nameField.setText(server.getDisplayName());
        hostField.setText(server.getHost());
        // Concatenating with "" turns the int port into text; the save handler parses it back with
        // `Integer.parseInt`.
        portField.setText(server.getPort() + "");
        profileField.setText(server.getDomain());
        userField.setText(server.getUser());
        
        // The toggle is created with `false` as its last argument and switched on only for a
        // secure server.
        if(server.isSecure())
        {
        	httpsCheck.turnOn();
        }
        
        saveButton = createSaveButton();
        // The save button gets the same flag as the editable fields.
        saveButton.B5(!server.isPasswordEnabled());
    }
}
