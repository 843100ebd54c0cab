/*
 * Shows a read-only summary of a prescription form's header. It has a title with the session's
 * code and description, the form ID tinted with its status colours, the validity period, the
 * MEDICALNAME and MEDICALREGNUMBER values, and an ITENS banner. The constructor clears the panel
 * and adds the summary, which is built once from the FormConfig, so a later header change shows
 * only in a newly built panel.
 */
package app.prescription2;

import api.Session2;
import app.model.ComponentFactory;
import app.table.TableLayout;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import java.util.ArrayList;
import java.util.Date;
import layouts.DefaultLayout;
import layouts.BoxLayout;
import styles.Border;
import ui.Font;
import ui.Button2;
import ui.Component;
import ui.Panel;

public class PrescriptionSummaryPanel extends Panel {
    Session2 context;
    FormConfig form;

    public PrescriptionSummaryPanel(Session2 context, FormConfig form) {
        this.context = context;
        this.form = form;
        this.setLayout(new DefaultLayout());

        this.removeAll();
        Panel content = this.buildSummary();
        this.addComponent(content);
    }

    private Panel buildSummary() {
        Panel panel = new Panel(BoxLayout.vertical());
        // When present, STARTDATE and ENDDATE must be Date values and MEDICALNAME and
        // MEDICALREGNUMBER must be Strings, or the casts below throw.
        Object VIGSTDate = this.form.getHeaderValue("STARTDATE");
        Object VIGEndDate = this.form.getHeaderValue("ENDDATE");
        Object formNumber = this.form.getHeaderValue("ID");
        // A missing ID shows as an empty string rather than "null".
        String formNumberStr = formNumber != null ? this.form.getHeaderValue("ID").toString() : "";
        String patientNameSrt = (String)this.form.getHeaderValue("MEDICALNAME");
        String patientSex = (String)this.form.getHeaderValue("MEDICALREGNUMBER");
        String startVIG = "";
        // Dates are formatted by the application only when present; otherwise the period texts
        // stay empty.
        if (VIGSTDate != null) {
            startVIG = IwMobileApp.getInstance().formatDate((Date)VIGSTDate);
        }

        String endVIG = "";
        if (VIGEndDate != null) {
            endVIG = IwMobileApp.getInstance().formatDate((Date)VIGEndDate);
        }

        String title = this.context.getDescription();
        // For example, code ABC and description Ward give the title "[ABC] Ward" in white on dark
        // green.
        Button2 titleText = ComponentFactory.createColoredLabel(true, "[" + this.context.getCode() + "] " + title, Colors.white, ColorPalette.colorDarkGreenAlt);

        panel.addComponent(titleText);
        Component formNumberText = ComponentFactory.createTextComponent(true, "ID: " + formNumberStr, Colors.black);
        // Status colours apply only when a status foreground is set; the status background is then
        // applied as given.
        if (this.form.getStatusForeground() != null) {
            formNumberText.getAllStyles().setBgTransparency(255);
            formNumberText.getAllStyles().setBgColor(this.form.getStatusBackground());
            formNumberText.getAllStyles().setFgColor(this.form.getStatusForeground());
        }

        panel.addComponent(formNumberText);
        // The period reads "Vigência de: <start> até: <end>", and each caption and each value is a
        // separate inline label.
        Panel line2 = new Panel(BoxLayout.horizontal());
        Button2 vigLabel = ComponentFactory.createInlineLabel(true, "Vigência de: ", Colors.black);
        Button2 vigText = ComponentFactory.createInlineLabel(false, startVIG, Colors.black);
        Button2 endVigLabel = ComponentFactory.createInlineLabel(true, " até: ", Colors.black);
        Button2 endVigText = ComponentFactory.createInlineLabel(false, endVIG, Colors.black);
        line2.append(vigLabel);
        line2.append(vigText);
        line2.append(endVigLabel);
        line2.append(endVigText);
        panel.addComponent(line2);
        // Shows the MEDICALNAME and MEDICALREGNUMBER header values after the Médico and CRM
        // captions.
        Panel line3 = new Panel(BoxLayout.horizontal());
        Button2 doctorLabel = ComponentFactory.createInlineLabel(true, "Médico: ", Colors.black);
        Button2 doctorText = ComponentFactory.createInlineLabel(false, patientNameSrt, Colors.black);
        Button2 crmLabel = ComponentFactory.createInlineLabel(true, " CRM: ", Colors.black);
        Button2 crmText = ComponentFactory.createInlineLabel(false, patientSex, Colors.black);
        line3.append(doctorLabel);
        line3.append(doctorText);
        line3.append(crmLabel);
        line3.append(crmText);
        panel.addComponent(line3);
        // The ITENS banner is opaque blue with white text, which sets it apart as a section
        // heading.
        Button2 itemsText = new Button2("ITENS");
        itemsText.getAllStyles().setBgColor(Colors.blue);
        itemsText.getAllStyles().setFgColor(Colors.white);
        itemsText.getAllStyles().setBgTransparency(255);
        itemsText.getAllStyles().setAlignment(4);
        itemsText.getAllStyles().setFont(Font.createSystem(64, 1, 8));
        panel.addComponent(itemsText);
        ArrayList<Component> items = new ArrayList<>();
        Panel titles = TableLayout.encloseIn(1, items.toArray(new Component[items.size()]));
        titles.getAllStyles().setBorder(Border.createLine(1, Colors.black));
        return panel;
    }
}
