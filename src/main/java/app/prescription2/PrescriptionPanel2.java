/*
 * Builds a bordered card for one prescription linked to an infection event record. The card has a
 * header with the prescription id and a state icon, then the medicament, the site and the start
 * date. initLayout creates three icons, builds the card and places it in the centre of the
 * selectable row. The icon and the header colour depend on the record's infection event link, its
 * cursor's editable flag and whether its prescription id matches selectedId.
 */
package app.prescription2;

import api.Record;
import api.Session2;
import app.format.DateFormatter2;
import app.model.CacheManager;
import app.model.ComponentFactory;
import com.iw.mobile.ColorPalette;
import widgets.SelectableRow;
import graphics.Colors;
import java.util.Date;
import layouts.BorderLayout;
import layouts.BoxLayout;
import styles.Border;
import ui.Font;
import ui.Button2;
import ui.TextArea;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;

class PrescriptionPanel2 extends SelectableRow {
    private Session2 owner;
    private InfectionEventRecord record;
    private Long selectedId;
    private Long recordId = null;
    private Record rowData = null;
    private Icon editIcon = null;
    private Icon removeIcon = null;
    private Icon viewIcon = null;
    private Panel headerPanel = null;

    public PrescriptionPanel2(Session2 owner, Long selectedId, InfectionEventRecord record) {
        this.owner = owner;
        this.record = record;
        this.selectedId = selectedId;
        this.recordId = record.getCursor().getId();
        initLayout();
    }

    private Panel buildPanel() {
        Panel panel = new Panel();
        Long id = record.getMedicamentId();
        String descricaoMedicament = record.getMedicamentName();
        // A card is selected when selectedId equals the cursor's prescription id, and a null
        // selectedId selects nothing. Selected cards get a cyan header, the others yellow.
        boolean isSelectedCard = selectedId != null && selectedId.equals(record.getCursor().getPrescriptionId());

        panel = new Panel(BoxLayout.vertical());
        panel.getAllStyles().setBorder(Border.createLine(1, Colors.black));
        String descPrescricao = "";

        Long idPrescricao = record.getCursor().getPrescriptionId();

        if (idPrescricao != null){
            descPrescricao = record.getCursor().getPrescriptionId().toString();
        }

        Button2 btnPrescricaoText = ComponentFactory.createColoredLabel(true, "Prescrição: " + descPrescricao, Colors.black, isSelectedCard ? Colors.cyan : Colors.yellow);
        Icon iconInsert = this.viewIcon;

        // Icon choice: no infection event id gives the edit icon; an event id with an editable
        // cursor gives the remove icon; an event id with a non-editable cursor keeps the view
        // icon.
        if (isLocked()) {
            if (record.getInfectEventId() == null) {
                iconInsert = this.editIcon;
            } else {
                iconInsert = this.removeIcon;
            }
        }
        Panel topPanel = new Panel(new BorderLayout());
        topPanel.add("Center", btnPrescricaoText);
        topPanel.addImage("East", iconInsert);

        TextArea empty = ComponentFactory.createTextArea(false, "" + id + " - " + descricaoMedicament, Colors.black, false);

        Integer siteAntimicr = record.getCursor().getSiteId();
        String descricaoSiteAntimicr = "";

        if (siteAntimicr != null){
            // The site text comes from the cached constant K_CAP_ANTIMICR_SITIO and is looked up
            // only when a site id is set; a null result shows as empty.
            descricaoSiteAntimicr = CacheManager.getConstantValue(this.owner, "K_CAP_ANTIMICR_SITIO", siteAntimicr);
        }

        Button2 btnSiteAntimrText = ComponentFactory.createLabel(false,  "Sitio: " + (descricaoSiteAntimicr != null ? descricaoSiteAntimicr : ""), Colors.black);

        Date startDate = record.getCursor().getStartDate();
        String dateStart = "";

        if (startDate != null){
            // The date shows day/month/year with 24-hour time; with no start date, the text after
            // the caption stays empty.
            DateFormatter2 df = new DateFormatter2("dd/MM/yyyy HH:mm");
            dateStart = df.format(record.getCursor().getStartDate());
        }

        Button2 btnDataInicioText = ComponentFactory.createLabel(false,  "Data início: " + (dateStart != null ? dateStart : ""), Colors.black);

        panel.append(topPanel)
             .append(empty)
             .append(btnSiteAntimrText)
             .append(btnDataInicioText);
        return panel;
    }

    private void initLayout() {

        Font bf = IconFactory.getIconFont();
        String iconContent = String.valueOf('\ue000');
        // The icons must exist before buildPanel runs, because it reads them.
        editIcon = IconFactory.createIcon(iconContent, bf, ColorPalette.colorRed, 6, 6).scaled(100);
        iconContent = String.valueOf('\ue86c');
        viewIcon = IconFactory.createIcon(iconContent, bf, Colors.green, 6, 6).scaled(100);
        iconContent = String.valueOf('\ue002');
        removeIcon = IconFactory.createIcon(iconContent, bf, ColorPalette.colorOrange, 6, 6).scaled(100);

        headerPanel = buildPanel();
        add("Center", headerPanel);
        getAllStyles().setBorder(Border.createEmpty());
    }

    public boolean hasAlternate() {
        // True when the record is linked to an infection event.
        return record.getInfectEventId() != null;
    }

    public boolean isLocked() {
        // A record without an infection event is always treated as locked; otherwise its cursor's
        // editable flag decides.
        return record.getInfectEventId() == null ? true : record.getCursor().isEditable();
    }
}
