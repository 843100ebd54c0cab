/*
 * Start screen with two toggle buttons that lead to one shared patient search page: the laundry
 * button opens it in mode 1 and the registry button in mode 0. The page is built on first use and
 * then reused. Its session, title, back command and back action are therefore fixed by that first
 * call, and later calls only change the mode and show it again.
 */
package app.laundry;

import config.CommonTransitions;
import api.Session2;
import app.admission.BaseScreen;
import app.pdf.ToggleButton;
import com.iw.mobile.ColorPalette;
import events.ActionEvent;
import layouts.GridLayout;
import layouts.BoxLayout;
import ui.Action;

public class ClothingRegistryScreen extends BaseScreen {

    private final Session2 session;
    private final ToggleButton registryButton;
    private final ToggleButton laundryButton;
    PatientSearchPanel page = null;
    private Action backAction;

    public ClothingRegistryScreen(String title) {
        this.setTitle( title );
        // This session is handed to the search page when that page is first built.
        this.session = new Session2( -1L, "" );

        this.registryButton = new ToggleButton( "Cadastro de Roupas", '\uF19E', ColorPalette.colorForestGreen, true, true );
        this.registryButton.addClickListener( CadastroButtonListener.of( this ) );
        this.registryButton.getAllStyles().setMarginUnit( (byte) 2 );
        this.registryButton.getAllStyles().setMargin( 1, 1, 1, 1 );

        this.laundryButton = new ToggleButton( "Lavanderia", '\uE54A', ColorPalette.colorForestGreen, true, true );
        this.laundryButton.addClickListener( LaundryButtonListener.of( this ) );
        this.laundryButton.getAllStyles().setMarginUnit( (byte) 2 );
        this.laundryButton.getAllStyles().setMargin( 1, 1, 1, 1 );

        setLayout( new GridLayout( 1, 1 ) );
        // Both buttons share the single grid cell, with the laundry button placed before the
        // registry button.
        addComponent( BoxLayout.enclose( this.laundryButton, this.registryButton ) );
    }

    final void showSelectPage(String title, int mode) {

        Action action = new Action( "Voltar" ) {

            @Override
            public void actionPerformed(ActionEvent event) {
                ClothingRegistryScreen.this.showBack();
            }
        };

        // Only the first call builds the page, so a title or backAction passed later is ignored.
        // setBackAction must run before the first showSelectPage to have any effect.
        if (page == null) {

            page = new PatientSearchPanel( session, title, null );
            page.setBackCommand( action );
            page.setBackAction( backAction );
            page.setTransitionIn( CommonTransitions.createEmpty() );
            page.setTransitionOut( CommonTransitions.createEmpty() );
        }
        page.setMode( mode );
        page.show();
    }

    public void setBackAction(Action backAction) {
        this.backAction = backAction;
    }

}
