/*
 * Screen that collects a reason and a free-text justification for changing a clothing item's
 * status. The reason comes from a selector built from the given session and the key
 * K_CAP_CLOTH_EXCEPTION_CLASSIF. Confirm sets status to 1 and goes back, but only when the
 * selected reason index is not -1; otherwise an information box asks for a reason and the screen
 * stays open. Cancel sets status to 0 and goes back. Afterwards the caller reads getStatus to
 * learn which button closed the screen, then reads getReasonId and getJustification.
 */
package app.laundry;

import api.Session2;
import app.admission.BaseScreen;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Style;
import styles.StyleFactory;
import ui.Font;
import ui.Button2;
import ui.IconFactory;
import ui.Panel;

public class StatusChangeDialog extends BaseScreen {

    /**
     * The session passed in, used as the data source for the reason selector.
     */
    Session2 exception;
    private final Button2 confirmButton;
    private final Button2 cancelButton;
    private final DialogFactory form = new DialogFactory();
    private DialogFactory.InputDialog justificationField;
    private Panel formPanel;
    /**
     * The value 1 means confirmed and 0 means cancelled; it starts at 0, so a caller reading it
     * before either button is pressed sees 0.
     */
    private int status = 0;

    private DialogFactory.MapSelectDialog reasonField;

    public StatusChangeDialog(Session2 exception, String title) {
        this.setTitle( title );
        this.getTitleStyle().setFgColor( ColorPalette.colorForestGreen );

        this.exception = exception;

        justificationField = form.createInputDialogWithOptions( "Justificativa", true, false );
        reasonField = form.createDialog( exception, "Motivo", "K_CAP_CLOTH_EXCEPTION_CLASSIF", true );

        // The buttons are built after reasonField is assigned, because the confirm listener reads
        // that field. They must exist before buttonsPanel is filled below.
        this.confirmButton = this.createConfirmButton();
        this.cancelButton = this.createCancelButton();

        formPanel = new Panel( BoxLayout.createBoxLayout() );
        formPanel.setScrollableY( false );
        formPanel.setScrollableX( false );
        formPanel.getAllStyles().setMarginUnit( (byte) 2 );
        formPanel.getAllStyles().setMargin( 2, 5, 1, 1 );

        formPanel.addComponent( reasonField );
        formPanel.addComponent( justificationField );

        Panel buttonsPanel = new Panel( new GridLayout( 1, 2 ) );
        buttonsPanel.addComponent( confirmButton );
        buttonsPanel.addComponent( cancelButton );
        buttonsPanel.getAllStyles().setMarginUnit( (byte) 2 );
        buttonsPanel.getAllStyles().setMargin( 1, 1, 1, 1 );

        // The form fills the center region, and the two buttons sit side by side in the south
        // region.
        this.setLayout( new BorderLayout() );
        this.addComponentAt( "Center", formPanel );
        this.addComponentAt( "South", buttonsPanel );
    }

    private Button2 createCancelButton() {

        // This style is used only to render the icon; the button's text colours and borders are
        // set separately on its own styles below.
        Style btnStyle = StyleFactory.getInstance().getComponentStyle( "Button" );
        btnStyle.setBgColor( ColorPalette.colorForestGreen );
        btnStyle.setFgColor( ColorPalette.colorForestGreen );
        btnStyle.setAlignment( 4 );

        IconFactory icon = IconFactory.createIcon( '\uE5C9', btnStyle );

        Button2 cancel = new Button2( "Cancelar", icon );

        cancel.getAllStyles().setAlignment( 4 );
        cancel.setTextPosition( 2 );
        Style normal = cancel.getNormalStyle();
        normal.setBorder( Font.createBorder( 64, 0, 8 ) );
        normal.setFgColor( ColorPalette.colorForestGreen );
        normal.setBgColor( Colors.white );
        Style unselected = cancel.getUnselectedStyle();
        unselected.setBorder( Font.createBorder( 64, 0, 8 ) );
        unselected.setFgColor( Colors.lightGray );
        unselected.setBgColor( Colors.lightGray );
        cancel.getAllStyles().setMarginUnit( (byte) 2 );
        cancel.getAllStyles().setMargin( 0, 0, 1, 1 );
        cancel.getAllStyles().setAlignment( 4 );
        cancel.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {

                // Reset to 0 so that a value of 1 left by an earlier confirm on this same dialog
                // does not survive a cancel.
                status = 0;
                showBack();
            }
        } );

        return cancel;
    }

    private Button2 createConfirmButton() {

        Style btnStyle = StyleFactory.getInstance().getComponentStyle( "Button" );
        btnStyle.setBgColor( ColorPalette.colorForestGreen );
        btnStyle.setFgColor( ColorPalette.colorForestGreen );
        btnStyle.setAlignment( 4 );

        IconFactory icon = IconFactory.createIcon( '\uE2E6', btnStyle );

        Button2 confirm;
        confirm = new Button2( "Confirmar", icon );

        confirm.getAllStyles().setAlignment( 4 );
        confirm.setTextPosition( 2 );
        Style normal = confirm.getNormalStyle();
        normal.setBorder( Font.createBorder( 64, 0, 8 ) );
        normal.setFgColor( ColorPalette.colorForestGreen );
        normal.setBgColor( Colors.white );
        Style unselected = confirm.getUnselectedStyle();
        unselected.setBorder( Font.createBorder( 64, 0, 8 ) );
        unselected.setFgColor( Colors.lightGray );
        unselected.setBgColor( Colors.lightGray );
        confirm.getAllStyles().setMarginUnit( (byte) 2 );
        confirm.getAllStyles().setMargin( 0, 0, 1, 1 );
        confirm.getAllStyles().setAlignment( 4 );
        confirm.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // An index of -1 means nothing is selected, and the throw jumps to the catch,
                // which shows the prompt instead of closing. Any other exception takes the same
                // path, including a null index failing to unbox in the comparison.
                try {
                    //just to validate
                    Integer id = reasonField.getIndex();
                    if (id == -1) {
                        throw new Exception( "" );
                    }
                    // Status is set before showBack, so it already reads 1 when the caller regains
                    // control.
                    status = 1;
                    showBack();
                } catch (Exception e) {
                    MessageBox.show( MessageType.INFORMATION, DialogOptions.OK, "Selecione um motivo para a mudança de status da roupa." );
                }
            }
        } );

        return confirm;
    }

    /**
     * Returns the selector's index unchecked, which is -1 while no reason is chosen.
     */
    public Integer getReasonId() {
        return reasonField.getIndex();
    }

    /**
     * The justification is not validated on confirm, so this text may be empty.
     */
    public String getJustification() {
        return justificationField.getText();
    }

    public int getStatus() {
        return status;
    }
}
