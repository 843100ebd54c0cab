/*
 * Lists the rooms as buttons and, once the user confirms, registers the start or end of a room's
 * cleaning for one shift item. The constructor builds a vertically scrolling panel and fills it
 * through loadPlaces. Each button's listener captures its room and calls register, which sends the
 * room, shift item, a start flag and the professional to the active service, then reports the
 * reply in a message box.
 */
package app.shift;

import static app.model.DialogOptions.OK;
import static app.model.DialogOptions.YES_NO;
import static app.model.MessageType.CONFIRMATION;
import static app.model.MessageType.ERROR;
import static app.model.MessageType.INFORMATION;

import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import app.admission.StatusPanel;
import app.model.MessageBox;
import app.model.ComponentFactory;
import app.pdf.StyledButton;
import com.iw.mobile.IwMobileApp;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.BoxLayout;
import ui.Panel;

import java.util.Map;

/**
 * Start or end of a room's cleaning in the professional's open shift (opened from the shift main
 * menu): one button per room; a tap, once confirmed, registers the start (or the end) of its
 * cleaning through ApiClient.updCleanEvent.
 */
public class CleanupScreen extends StatusPanel {

    /**
     * Used both for the room query and for the professional id sent with each registration.
     */
    Session2 session;
    private final Long shiftItemId;
    /**
     * True sends flag 1 and asks about "o início"; false sends 0 and asks about "o término".
     */
    private final boolean start;
    private Panel placesPanel;

    public CleanupScreen(Session2 session, String title, Long shiftItemId, boolean start) {
        setTitle(title);
        this.session = session;
        this.shiftItemId = shiftItemId;
        this.start = start;
        placesPanel = new Panel(BoxLayout.vertical());
        placesPanel.setScrollableY(true);
        setLayout(new BorderLayout());
        addAt("Center", placesPanel);
        // Runs last because it adds buttons to placesPanel, which must already exist.
        loadPlaces();
    }

    /** The rooms (GLBATTENDANCEPLACE), one button each. */
    private void loadPlaces() {
        try {
            RecordSet places = ComponentFactory.query(session, "GLBATTENDANCEPLACE", new RecordSet(), new RecordSet(), "NAME");
            for (final Record place : places.records) {
                StyledButton button = new StyledButton(place.getField("NAME").getString());
                button.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The captured place lets each listener read its own room's ID and NAME at
                        // tap time; ID must hold a Long.
                        register((Long) place.getField("ID").getValue(), place.getField("NAME").getString());
                    }
                });
                placesPanel.add(button);
            }
        } catch (ServiceException e) {
            MessageBox.show(ERROR, OK, "Erro ao obter quartos.\n\n" + e.getMessage());
        }
    }

    private void register(Long placeId, String placeName) {
        String what = start ? "o início" : "o término";
        // Answering no returns before any service call.
        if (!MessageBox.show(CONFIRMATION, YES_NO, "Esta operação irá registrar " + what + " da limpeza no quarto '" + placeName + "'.\n\nDeseja continuar (s/n) ?")) {
            return;
        }
        try {
            // getService gives the REST client while online, otherwise the offline caller.
            Map<String, RecordSet> result = IwMobileApp.getInstance().getService().updCleanEvent(placeId, shiftItemId,
                    start ? 1 : 0, session.getProfessionalId());
            RecordSet rs = result == null ? null : result.get("rsResult");
            // A null reply, a missing rsResult and an empty set all count as no cleaning in
            // progress.
            if (rs == null || rs.records.isEmpty()) {
                MessageBox.show(INFORMATION, OK, "Nenhuma limpeza em andamento no quarto '" + placeName + "'.");
                return;
            }
            MessageBox.show(INFORMATION, OK, (start ? "Início" : "Término") + " da limpeza registrado.");
        } catch (ServiceException e) {
            // Nothing is registered; only the service's message is shown.
            MessageBox.show(ERROR, OK, e.getMessage());
        }
    }
}
