/*
 * Shows the clothing items of one admission as selectable rows and runs one of four operations on
 * the selection, chosen by the mode (0 send to laundry, 1 return from laundry, 2 change location,
 * 3 view occurrences). The constructor builds the buttons, then the layout, then calls
 * loadRecords, which sends a filtered query through serverConnection; the callback passes the
 * result to showRecords, which builds one SelectableRow per record with createRows and
 * buildRowPanel. Each row maps back to its Record through rowRecords, and each selection change
 * runs refreshSelection, which counts the rows returned by getSelectedRecords to update the
 * buttons. In modes 0 to 2 the action button submits a batch through the active service and
 * reloads the list; in mode 3 it opens an occurrences screen for the single selected item.
 * rowRecords and rowPanels are rebuilt on every load, so records read from them belong to the
 * latest query.
 */
package app.laundry;

import app.pdf.SettingsHandler;
import app.pdf.StyledButton;

import api.DataField;
import api.ImageDownloader;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.ServiceException;
import api.Session2;

import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import graphics.Colors;

import ui.Application;
import ui.Stroke;
import ui.Button2;
import ui.ButtonGroup;
import ui.ComponentHost;
import ui.Component;
import ui.Icon;
import ui.Action;
import ui.Panel;
import ui.Font;
import ui.IconFactory;
import ui.Screen;

import widgets.GifPanel;
import widgets.SpanLabel;
import widgets.SelectableRow;

import events.ActionEvent;
import events.ActionListener;

import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;

import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;

import util.IOUtils;
import config.CommonTransitions;
import storage.LocalCache;
import toast.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.admission.StatusPanel;
import app.admission.TextEditPanel;

/**
 * Keeps the list, the selection and the four mode operations of one admission's clothing screen;
 * mode and admissionId are fixed at construction and steer the query filter, the action button and
 * the selection rules.
 */
public class LaundryScreen2 extends StatusPanel {

    private Button2 helpButton;
    private Button2 settingsButton;
    private SettingsHandler settingsPanel;
    private Panel topPanel;
    /**
     * Holds the loading placeholder while a query runs and then one SelectableRow per record;
     * getSelectedRecords and clearOtherSelections find the rows by walking its children.
     */
    Panel listPanel;

    /**
     * Result map of the last query callback, set to null when the query fails.
     */
    private Map<String, RecordSet> queryResult;
    private ComponentHost photoPanel;
    /**
     * Row panels from createRows, index-aligned with the records of the result they were built
     * from.
     */
    Panel[] listItems;
    /**
     * Per-row detail panels at the same indexes as listItems; showRecords sets it to null before
     * its loop, and the toggle listener acts only when it is non-empty.
     */
    Panel[] detailItems;

    private StyledButton actionButton;
    private Button2 backButton;
    private Button2 imagesButton;

    /**
     * Maps each SelectableRow to the Record it shows, in insertion order; showRecords fills it and
     * getSelectedRecords reads it back.
     */
    private java.util.LinkedHashMap rowRecords = new LinkedHashMap();
    /**
     * Last non-empty rsResult received from the query.
     */
    private RecordSet lastResult = null;
    /**
     * Maps a record ID to the second row panel createRows builds for that record; getSelectedRow
     * looks it up for the occurrences screen, and a repeated ID keeps only the later panel.
     */
    private final HashMap<Long, Panel> rowPanels = new HashMap<Long, Panel>();

    /**
     * Built by field initializers, which run before the constructor body, so the icons exist
     * before any row is built; wrapDetailButton and the detail toggle swap between these two.
     */
    Icon uncheckedIcon = createIconButton('\ue315');
    Icon checkedIcon = createIconButton('\ue313');

    Session2 serverConnection;
    private ComponentHost parentPanel;
    private final Long admissionId;
    /**
     * Operation selector, 0 to 3 as listed below; it is final, so the action button, the query
     * filter and the selection rules stay consistent for the life of the screen.
     */
    final int mode;

    // 0 for sending to laundry
    // 1 for return from laundry
    // 2 for change location
    // 3 for view occurrences

    public LaundryScreen2(Session2 serverInterface, String title, ComponentHost parentPanel, Long admissionId, int modeMenuAction) {
        super();
        Bb(title);
        Eb(CommonTransitions.n());
        Fb(CommonTransitions.n());

        // These fields must be set before buildLayout and initData, because buildLayout reads
        // parentPanel and loadRecords reads serverConnection, admissionId and mode.
        this.serverConnection = serverInterface;
        this.parentPanel = parentPanel;
        this.admissionId = admissionId;
        this.mode = modeMenuAction;

        IwMobileApp.getInstance().showDebugMenu(this, 1);
        b9(false);

        // Buttons come first because buildLayout places them in panels and loadRecords calls
        // refreshSelection, which reads actionButton and imagesButton; listPanel, which
        // loadRecords fills, exists only after buildLayout.
        createButtons();

        buildLayout();

        initData();
    }

    /**
     * Builds two panels from each record: the first goes into the returned array at the record's
     * index, and the second, with a different I0 value (30 instead of 0), is stored in rowPanels
     * under the record's ID. Any exception, such as an ID that is not a Long, shows an error and
     * returns an empty array. With three records where the second fails, the result has length 0
     * instead of 3, and showRecords stops on that mismatch.
     */
    private Panel[] createRows(RecordSet rsData) {
        listPanel.B8();
        listPanel.o();
        rowPanels.clear();
        try {
            // Sized to the record count so showRecords can pair listItems[i] with the i-th record.
            Panel[] listItems = new Panel[rsData.a.size()];
            int rowIndex = 0;

            for (Iterator iterator = rsData.a.iterator(); iterator.hasNext();) {
                Record record = (Record) iterator.next();
                Component row = buildRowPanel(record);

                Panel panel = new Panel(BoxLayout.u());
                listItems[rowIndex] = panel;
                panel.i7(row);
                panel.l1().I0(0);
                Style styleOfPanel = panel.l1();
                Stroke border1 = new Stroke(2.0F, 2, 0, 1.0F);
                styleOfPanel.K0(RoundRectBorder.J0().W0(0).X0(10).V0(border1));
                styleOfPanel.n1((byte) 2);
                styleOfPanel.d1(0, 1, 0, 0);
                styleOfPanel.C0(ColorPalette.colorSteelBlue);
                styleOfPanel.Q0(ColorPalette.colorTeal);
                rowIndex++;

                // A separate panel is built because a component sits in only one container; this
                // copy is the one handed to the occurrences screen through getSelectedRow.
                Panel rowDuplicate = buildRowPanel(record);

                Panel panelForDuplicatedRow = new Panel(BoxLayout.u());
                panelForDuplicatedRow.i7(rowDuplicate);
                panelForDuplicatedRow.l1().I0(30);
                Style styleOfPanelDuplicatedRow = panelForDuplicatedRow.l1();
                Stroke border2 = new Stroke(2.0F, 2, 0, 1.0F);
                styleOfPanelDuplicatedRow.K0(RoundRectBorder.J0().W0(0).X0(10).V0(border2));
                styleOfPanelDuplicatedRow.n1((byte) 2);
                styleOfPanelDuplicatedRow.d1(1, 1, 1, 0);
                styleOfPanelDuplicatedRow.C0(ColorPalette.colorSteelBlue);
                styleOfPanelDuplicatedRow.Q0(ColorPalette.colorTeal);

                // Keyed by ID, so a later record with the same ID replaces the earlier panel.
                rowPanels.put((Long) record.c("ID").q(), panelForDuplicatedRow);
            }
            return listItems;
        } catch (Exception e) {
            MessageBox.j(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        }
        return new Panel[0];
    }

    /**
     * Moves every selected item to the other location in one batch: LOCATION 0 becomes 1 and any
     * other value becomes 0, as the description text records ('Residente' to 'Lavanderia' or
     * back). Each entry also carries EXCEPTIONTYPE 8 and a description with the current date and
     * time and the session user name from serverConnection.e().
     */
    private void changeLocation() {
        try {
            RecordSet rsCheckedItems = getSelectedRecords();
            if (rsCheckedItems.a.isEmpty()) {
                MessageBox.j(MessageType.INFORMATION, DialogOptions.OK, "Selecione pelo menos um item para esta operação ...");
                return;
            }

            Date today = new Date();
            String strToday = IwMobileApp.getInstance().formatDateTimeShort(today);
            RecordSet rsReturn = new RecordSet();

            // The first selected item's location is the reference; the loop rejects the batch as
            // soon as any item differs, so mixed selections send nothing.
            Integer location = (Integer) rsCheckedItems.a.get(0).c("LOCATION").q();

            for (Record record : rsCheckedItems.a) {

                Integer itemLocation = (Integer) record.c("LOCATION").q();

                if (location.intValue() != itemLocation.intValue()) {
                    MessageBox.j(MessageType.INFORMATION, DialogOptions.OK, "Selecione apenas itens de mesma localização.");
                    return;
                }

                // Direction text for the description: location 0 gives "'Residente' para
                // 'Lavanderia'", any other value gives the reverse.
                String strLocation = ((location.intValue() == 0) ? "'Residente' para 'Lavanderia'" : "'Lavanderia' para 'Residente'");

                DataField fIdCloth = new DataField("ID", "Long", (Long) record.c("ID").q());
                DataField fLocation = new DataField("LOCATION", "Integer", Integer.valueOf((location.intValue() == 0) ? 1 : 0));
                DataField fExceptionType = new DataField("EXCEPTIONTYPE", "Integer", Integer.valueOf(8));
                String userName = serverConnection.e();
                DataField fDescription = new DataField("DESCRIPTION", "String", "Registro de correção de localização de " + strLocation + " em " + strToday + " por " + userName);

                Record theRec = new Record();

                theRec.a(fIdCloth);
                theRec.a(fLocation);
                theRec.a(fExceptionType);
                theRec.a(fDescription);

                rsReturn.a(theRec);

            }

            // The confirmation comes after the batch is built but before it is sent, so answering
            // no leaves the server untouched; the wording follows the same location test as the
            // records.
            if (location.intValue() == 0) {
                if (!MessageBox.j(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Os itens selecionados estão marcados como localização = 'Residente' e serão alterados para localização = 'Lavanderia'. Deseja prosseguir com a operação ?")) {
                    return;
                }
            } else {
                if (!MessageBox.j(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Os itens selecionados estão marcados como localização = 'Lavanderia' e serão alterados para localização = 'Residente'. Deseja prosseguir com a operação ?")) {
                    return;
                }
            }

            // The batch goes to the active service's F call, and the response is read from its
            // "rsResult" entry.
            RecordSet rsResult = (RecordSet) IwMobileApp.getInstance().getActiveService().F(rsReturn).get("rsResult");

            // Success needs three things in order: no ERROR or ERROR_ field, at least one record,
            // and a first record whose STATUS equals "OK" ignoring case. Anything else is thrown
            // and reported by the catch below.
            if (hasError((RecordSet) rsResult)) {
                throw new Exception("Erro no registro correção de localização.\n\n" + errorMessage(rsResult));
            } else if (rsResult.a.isEmpty()) {
                throw new Exception("{Erro desconhecido}");
            } else if (rsResult.a.get(0).c("STATUS") == null || !rsResult.a.get(0).c("STATUS").k().equalsIgnoreCase("OK")) {
                throw new Exception("{Erro desconhecido}");
            }

            MessageBox.j(MessageType.INFORMATION, DialogOptions.OK, "Operação concluida!");

            // Reloads so the moved items leave or change in the list and the selection resets.
            loadRecords();

        } catch (Exception e) {
            // Service errors are shown by their translated messages: one message is used as-is,
            // several are joined one per line without those containing "bad request" in any case,
            // and none gives a generic text. For example, ["Bad Request", "Item em uso"] becomes
            // "Item em uso\n".
            if (e instanceof ServiceException) {
                ArrayList<String> messages = getErrorMessages((ServiceException) e);
                String fullMessage = "";
                if (messages.size() == 1) {
                    fullMessage = messages.get(0);
                } else if (messages.size() > 1) {
                    StringBuilder message = new StringBuilder();
                    Iterator<String> iterator = messages.iterator();
                    while (iterator.hasNext()) {
                        String m = iterator.next();
                        if (!m.toLowerCase().contains("bad request")) {
                            message.append(m);
                            message.append("\n");
                        }
                    }
                    fullMessage = message.toString();
                } else {
                    fullMessage = "Erro no registro correção de localização. " + "{Erro desconhecido}";
                }
                MessageBox.j(MessageType.ERROR, DialogOptions.OK, "Erro no registro correção de localização.\n" + fullMessage);
            } else {
                MessageBox.j(MessageType.ERROR, DialogOptions.OK, "Erro no registro correção de localização.\n" + e.getMessage());
            }
        }
    }

    /**
     * Puts the detail button, set to the unchecked icon, in the center of a BorderLayout wrapper
     * and returns the wrapper, which showRecords appends to a row's label panel.
     */
    private Panel wrapDetailButton(Button2 detailBtn) {
        detailBtn.i(uncheckedIcon);
        detailBtn.K7(1);
        detailBtn.l1().S0(Font.B(64, 4, 8));
        detailBtn.l1().n1((byte) 2);
        detailBtn.l1().d1(0, 0, 0, 3);
        detailBtn.l1().l0(0);
        Panel detailBtnWrapper = BorderLayout.n(null, detailBtn, null);
        detailBtnWrapper.l1().n1((byte) 2);
        detailBtnWrapper.l1().d1(0, 0, 5, 5);
        detailBtn.X5(detailBtnWrapper);
        return detailBtnWrapper;
    }

    /**
     * Returns a BorderLayout panel that holds a thumbnail in its center only when the record has
     * IDIMAGEMAIN, and stays empty otherwise; the panel itself is returned in both cases, so
     * buildRowPanel gets a non-null cell unless a field read throws.
     */
    private Panel createImageCell(Record rowData) {
        Panel imagePanelWrapper = new Panel(new BorderLayout());

        Long idClothExceptionMain = ((Long) rowData.c("ID").q());
        Long idImageMain = ((Long) rowData.c("IDIMAGEMAIN").q());

        if (idImageMain != null) {
            Button2 genericImagePanel = createPhotoThumb(idClothExceptionMain, idImageMain);
            imagePanelWrapper.e7("Center", genericImagePanel);
        }

        return imagePanelWrapper;
    }

    /**
     * Builds a glyph icon in forest green on forest green using a copy of the "Button" style; the
     * field initializers use it for the checked and unchecked detail icons.
     */
    private Icon createIconButton(char iconChar) {
        Style sPrimary = StyleFactory.j().g("Button");
        sPrimary.C0(ColorPalette.colorForestGreen);
        sPrimary.Q0(ColorPalette.colorForestGreen);
        sPrimary.l0(4);
        return IconFactory.m0(iconChar, sPrimary);
    }

    /**
     * Picks glyph and caption from mode; a mode outside 0 to 3 keeps the default glyph and an
     * empty caption. The look set here is the no-selection look, which refreshSelection replaces
     * once rows are selected.
     */
    private StyledButton createActionButton() {
        char iconChar = '\ue887';
        String caption = "";
        switch (mode) {
            case 0: // 0 for sending to laundry
                iconChar = '\ue54a';
                caption = "Enviar à Lavanderia";
                break;
            case 1: // 1 for return from laundry
                iconChar = '\ue7ff';
                caption = "Enviar ao Residente";
                break;
            case 2: // 2 for change location
                iconChar = '\ue881';
                caption = "Alterar Localização";
                break;
            case 3: // 3 for view occurrences
                iconChar = '\ue001';
                caption = "Exibir Ocorrências";
                break;
        }

        Style sPrimary = StyleFactory.j().g("Button");
        sPrimary.Q0(Colors.white);
        sPrimary.C0(ColorPalette.colorTeal);
        sPrimary.l0(4);
        Icon iconTheme = IconFactory.m0(iconChar, sPrimary).c0(100);
        StyledButton btnPrimary = new StyledButton(caption, iconTheme);
        Style s = btnPrimary.l1();
        Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
        s.K0(RoundRectBorder.J0().W0(0).X0(10).V0(border));
        s.Q0(Colors.gray);
        s.C0(Colors.gray);
        s.I0(220);
        s.G1((byte) 2);
        s.w1(1, 1, 1, 1);
        s.n1((byte) 2);
        s.d1(0, 1, 1, 1);
        s.l0(4);
        s.S0(Font.B(64, 1, 0));
        // The click is routed by mode at click time to the matching operation; for a mode outside
        // 0 to 3 the click does nothing.
        btnPrimary.t(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                switch (mode) {
                    case 0: // 0 for sending to laundry
                        sendToLaundry();
                        break;
                    case 1: // 1 for return from laundry
                        returnFromLaundry();
                        break;
                    case 2: // 2 for change location
                        changeLocation();
                        break;
                    case 3: // 3 for view occurrences
                        showOccurrences();
                        break;
                }

            }
        });
        return btnPrimary;
    }

    /**
     * Builds the "Voltar" entry of the bottom menu, with the same glyph and style pattern as the
     * other menu buttons.
     */
    private Button2 createBackButton() {
        char iconChar = '\ue5c4';
        Style sPrimary = StyleFactory.j().g("Button");
        sPrimary.C0(ColorPalette.colorForestGreen);
        sPrimary.Q0(ColorPalette.colorForestGreen);
        sPrimary.l0(4);
        Icon iconTheme = IconFactory.m0(iconChar, sPrimary).c0(100);
        Button2 btnPrimary = new Button2("Voltar", iconTheme);
        btnPrimary.l1().l0(4);
        btnPrimary.K7(2);

        Style sicon = btnPrimary.A2();
        sicon.S0(Font.B(64, 0, 8));
        sicon.Q0(ColorPalette.colorForestGreen);
        sicon.C0(Colors.white);
        Style sicon2 = btnPrimary.f2();
        sicon2.S0(Font.B(64, 0, 8));
        sicon2.Q0(Colors.black);
        sicon2.C0(Colors.black);

        btnPrimary.l1().n1((byte) 2);
        btnPrimary.l1().d1(0, 0, 0, 1);
        btnPrimary.l1().l0(4);

        btnPrimary.i0(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Application.f0().Q().U9().g(null);
            }
        });
        return btnPrimary;
    }

    /**
     * Builds the "Ajuda" button, whose click opens the help screen through showHelp.
     */
    private Button2 createHelpButton() {
        char iconChar = '\ue8fd';
        Style sPrimary = StyleFactory.j().g("Button");
        sPrimary.C0(ColorPalette.colorForestGreen);
        sPrimary.Q0(ColorPalette.colorForestGreen);
        sPrimary.l0(4);
        Icon iconTheme = IconFactory.m0(iconChar, sPrimary).c0(100);
        Button2 btnPrimary = new Button2("Ajuda", iconTheme);
        btnPrimary.l1().l0(4);
        btnPrimary.K7(2);

        Style sicon = btnPrimary.A2();
        sicon.S0(Font.B(64, 0, 8));
        sicon.Q0(ColorPalette.colorForestGreen);
        sicon.C0(Colors.white);
        Style sicon2 = btnPrimary.f2();
        sicon2.S0(Font.B(64, 0, 8));
        sicon2.Q0(Colors.black);
        sicon2.C0(Colors.black);

        btnPrimary.i0(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showHelp();
            }
        });
        return btnPrimary;
    }

    /**
     * Builds the "Imagens" menu button, whose click opens showImages.
     */
    private Button2 createImagesButton() {
        char iconChar = '\ue413';
        Style sPrimary = StyleFactory.j().g("Button");
        sPrimary.C0(ColorPalette.colorForestGreen);
        sPrimary.Q0(ColorPalette.colorForestGreen);
        sPrimary.l0(4);
        Icon iconTheme = IconFactory.m0(iconChar, sPrimary).c0(100);
        Button2 btnPrimary = new Button2("Imagens", iconTheme);
        btnPrimary.K7(2);
        btnPrimary.l1().l0(4);

        Style sicon = btnPrimary.A2();
        sicon.S0(Font.B(64, 0, 8));
        sicon.Q0(ColorPalette.colorForestGreen);
        sicon.C0(Colors.white);
        Style sicon2 = btnPrimary.f2();
        sicon2.S0(Font.B(64, 0, 8));
        sicon2.Q0(Colors.black);
        sicon2.C0(Colors.black);

        Style sicon3 = btnPrimary.v1();
        sicon3.S0(Font.B(64, 0, 8));
        sicon3.Q0(Colors.black);
        sicon3.C0(Colors.black);

        btnPrimary.l1().n1((byte) 2);
        btnPrimary.l1().d1(1, 1, 1, 1);
        btnPrimary.l1().l0(4);

        btnPrimary.i0(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showImages();
            }
        });

        // Starts with B5(false), the value refreshSelection passes when the selected count is not
        // exactly one, and rebuilds the icon with the same ComponentFactory.w call used there
        // after each B5 change.
        btnPrimary.B5(false);
        btnPrimary.i(ComponentFactory.w(btnPrimary.n3(), iconChar));
        return btnPrimary;
    }

    /**
     * Builds the "Ajustes" menu button; its click forwards the event to settingsPanel.
     */
    private Button2 createSettingsButton() {
        char iconChar = '\ue8b8';
        Style sPrimary = StyleFactory.j().g("Button");
        sPrimary.C0(ColorPalette.colorForestGreen);
        sPrimary.Q0(ColorPalette.colorForestGreen);
        sPrimary.l0(4);
        Icon iconTheme = IconFactory.m0(iconChar, sPrimary).c0(100);
        Button2 btnPrimary = new Button2("Ajustes", iconTheme);

        btnPrimary.K7(2);

        Style sicon = btnPrimary.A2();
        sicon.S0(Font.B(64, 0, 8));
        sicon.Q0(ColorPalette.colorForestGreen);
        sicon.C0(Colors.black);
        Style sicon2 = btnPrimary.f2();
        sicon2.S0(Font.B(64, 0, 8));
        sicon2.Q0(Colors.black);
        sicon2.C0(Colors.black);

        btnPrimary.l1().l0(4);

        btnPrimary.i0(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // settingsPanel is read when the click happens, so its creation in createButtons
                // after this button is in place in time.
                settingsPanel.t8().g(e);
            }
        });
        return btnPrimary;
    }

    /**
     * Builds one row from a record: a name label, a description label and an info line with ID,
     * SCCloth code and status text, stacked on one side of a BorderLayout, with the image cell
     * returned by createImageCell on the other. A failure while building the image cell is
     * swallowed and leaves that slot null, so a missing photo does not drop the row; failures
     * reading the fields propagate to createRows.
     */
    private Panel buildRowPanel(Record rsData) throws Exception {

        Long idClothExceptionMain = (Long) rsData.c("ID").q();
        Long scCloth = (Long) rsData.c("SCCloth").q();
        Integer location = (Integer) rsData.c("LOCATION").q();
        Integer status = (Integer) rsData.c("STATUS").q();
        String scClothName = rsData.c("SCCLOTHNAME").k();
        String description = rsData.c("DESCRIPTION").k();

        String strStatus = "";

        // The status text comes from the cached K_CAP_CLOTH_STATUS constants and is wrapped in
        // parentheses; a null STATUS leaves it empty, so the info line ends in spaces.
        if (status != null) {
            strStatus = "(" + CacheManager.getConstantValue(serverConnection, "K_CAP_CLOTH_STATUS", status.intValue()) + ")";
        }

        Panel imagePanelWrapper = null;

        try {
            imagePanelWrapper = createImageCell(rsData);
        } catch (Exception e) {
        }

        Panel row = new Panel(BoxLayout.u());
        row.l1().n1((byte) 2);
        row.l1().d1(1, 0, 1, 1);

        SpanLabel scClothNameLabel = new SpanLabel(scClothName);
        scClothNameLabel.l1().n1((byte) 2);
        scClothNameLabel.l1().d1(0, 2, 1, 1);
        scClothNameLabel.l9().S0(Font.B(64, 1, 0));
        scClothNameLabel.l9().Q0(ColorPalette.colorForestGreen);
        scClothNameLabel.l9().C0(Colors.black);

        SpanLabel descriptionLabel = new SpanLabel(description);
        descriptionLabel.l1().n1((byte) 2);
        descriptionLabel.l1().d1(0, 0, 1, 1);
        descriptionLabel.l9().S0(Font.B(64, 1, 8));
        descriptionLabel.l9().Q0(ColorPalette.colorForestGreen);
        descriptionLabel.l9().C0(Colors.black);

        SpanLabel infoLabel = new SpanLabel("ID: " + idClothExceptionMain + "   Cód. IW: " + scCloth + "   " + strStatus);
        infoLabel.l1().n1((byte) 2);
        infoLabel.l1().d1(0, 0, 1, 1);
        infoLabel.l9().S0(Font.B(64, 1, 8));
        infoLabel.l9().Q0(ColorPalette.colorNavy);
        infoLabel.l9().C0(Colors.white);

        // This branch sets the final colors of all three labels, replacing those set above: a
        // status above 1 uses black, and null, 0 or 1 use forest green for the name and
        // description and navy for the info line. For example status 2 gives black for all three,
        // status 1 keeps the colors.
        if (status != null && status.intValue() > 1) {
            scClothNameLabel.l9().Q0(Colors.black);
            scClothNameLabel.l9().C0(Colors.white);
            infoLabel.l9().Q0(Colors.black);
            infoLabel.l9().C0(Colors.white);
            descriptionLabel.l9().Q0(Colors.black);
            descriptionLabel.l9().C0(Colors.white);
        } else {
            scClothNameLabel.l9().Q0(ColorPalette.colorForestGreen);
            scClothNameLabel.l9().C0(Colors.white);
            infoLabel.l9().Q0(ColorPalette.colorNavy);
            infoLabel.l9().C0(Colors.white);
            descriptionLabel.l9().Q0(ColorPalette.colorForestGreen);
            descriptionLabel.l9().C0(Colors.white);
        }

        Panel layout = new Panel(BoxLayout.u());
        layout.d7(scClothNameLabel);
        layout.d7(descriptionLabel);
        layout.d7(infoLabel);

        Panel page = BorderLayout.n(layout, null, imagePanelWrapper);
        row.d7(page);

        return row;
    }

    /**
     * Returns the text of ERROR from the first result record when ComponentFactory.R reports that
     * field, else the text of ERROR_ under the same test, else null; the operations call it only
     * after hasError returned true.
     */
    private String errorMessage(RecordSet rsResult) {
        if ((rsResult != null) && (ComponentFactory.R((RecordSet) rsResult, "ERROR") == true)) {
            return ((Record) rsResult.a.get(0)).c("ERROR").k();
        } else if ((ComponentFactory.R((RecordSet) rsResult, "ERROR_") == true)) {
            return ((Record) rsResult.a.get(0)).c("ERROR_").k();
        } else {
            return null;
        }
    }

    /**
     * Wraps the rowPanels panel of the first selected record's ID in a new ComponentHost for the
     * occurrences screen. It needs at least one selected row, which showOccurrences checks before
     * calling it.
     */
    private ComponentHost getSelectedRow() {
        ComponentHost row = null;
        RecordSet rsCheckedItems = getSelectedRecords();
        Long selectedId = (Long) rsCheckedItems.a.get(0).c("ID").q();
        Panel row2 = rowPanels.get(selectedId);
        row = new ComponentHost(row2);
        return row;
    }

    /**
     * Assembles the screen: the photo host and a separator at the top, the row list in the center,
     * and at the bottom the action button above a one-row grid holding the images, back and
     * settings buttons. It relies on createButtons having run, since it places the button fields
     * directly.
     */
    private void buildLayout() {
        // The photo area is built from parentPanel.V7(0), and showImages later builds its own host
        // from this host's V7(0).
        photoPanel = new ComponentHost(this.parentPanel.V7(0));
        Style s = photoPanel.l1();
        s.n1((byte) 2);
        s.d1(1, 0, 1, 1);

        topPanel = new Panel(new BorderLayout());
        topPanel.e7("Center", photoPanel);
        topPanel.e7("South", ComponentFactory.D());
        topPanel.a9(false);
        topPanel.b9(false);

        listPanel = new Panel(BoxLayout.u());
        listPanel.b9(true);
        listPanel.a9(false);
        listPanel.l1().n1((byte) 2);
        listPanel.l1().d1(0, 0, 0, 0);

        // The 2-pixel black border is used only on the top edge of the menu grid, so the menu is
        // separated from the action button.
        Border TABBAR_SPACING_ICONS = Border.E(2, Colors.black);
        Border EMPTY_SPACING = Border.p();

        Panel southFramePanel = new Panel(new BorderLayout());
        southFramePanel.l1().n1((byte) 2);
        southFramePanel.l1().d1(1, 0, 0, 0);

        Panel actionButtonWrapper = new Panel(new BorderLayout());
        actionButtonWrapper.l1().n1((byte) 2);
        actionButtonWrapper.l1().d1(0, 0, 0, 0);
        actionButtonWrapper.e7("North", ComponentFactory.D());
        actionButtonWrapper.e7("Center", actionButton);

        Panel menuPanel = new Panel(new GridLayout(1, 3));
        menuPanel.l1().K0(Border.i(TABBAR_SPACING_ICONS, EMPTY_SPACING, EMPTY_SPACING, EMPTY_SPACING));
        menuPanel.l1().n1((byte) 2);
        menuPanel.l1().d1(1, 1, 0, 0);

        menuPanel.i7(imagesButton);
        menuPanel.i7(backButton);
        menuPanel.i7(settingsButton);

        southFramePanel.j7("North", actionButtonWrapper);
        southFramePanel.j7("Center", menuPanel);

        V8(new BorderLayout());
        j7("North", topPanel);
        j7("Center", listPanel);
        j7("South", southFramePanel);

    }

    /**
     * True when the result is non-null and ComponentFactory.R reports an ERROR or ERROR_ field; a
     * null result counts as no error here and is caught by the emptiness check that follows in
     * each operation.
     */
    private boolean hasError(RecordSet rsResult) {
        if (rsResult != null && (ComponentFactory.R((RecordSet) rsResult, "ERROR") == true || ComponentFactory.R((RecordSet) rsResult, "ERROR_") == true)
        ) {
            return true;
        }
        return false;
    }

    /**
     * Used in mode 3 when a row is chosen: every other SelectableRow in the list gets I0(30) on
     * each of its Panel children, the value showRecords uses for unselected rows, so only the
     * chosen row keeps the 90 set by the caller.
     */
    final void clearOtherSelections(SelectableRow selectedRow) {
        int i = 0;
        for (i = 0; i < listPanel.X7(); i++) {
            Component c = listPanel.V7(i);
            if (c instanceof SelectableRow && c != selectedRow) {
                int j = 0;
                for (j = 0; j < ((Panel) c).X7(); j++) {
                    Component d = ((Panel) c).V7(j);
                    if (d instanceof Panel) {
                        Panel p = (Panel) d;
                        p.l1().I0(30);
                    }
                }
            }
        }
    }

    /**
     * Starts with a fresh rowRecords map and runs the first load; errors thrown while starting the
     * load are shown in a dialog.
     */
    private void initData() {
        try {
            rowRecords = new LinkedHashMap();
            loadRecords();
        } catch (Exception e) {
            MessageBox.j(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        }
    }

    /**
     * Creates all buttons before the layout that places them; settingsPanel is created last, which
     * its button's listener tolerates because it reads the field only on click.
     */
    private void createButtons() {
        actionButton = createActionButton();
        imagesButton = createImagesButton();
        backButton = createBackButton();
        helpButton = createHelpButton();
        settingsButton = createSettingsButton();
        settingsPanel = new SettingsHandler();
    }

    /**
     * Resets the row map and refreshes the buttons, then asks the server for the admission's items
     * with STATUS 1. Mode 0 adds LOCATION 0 and mode 1 adds LOCATION 1, so each shows only items
     * that can move in its direction; modes 2 and 3 leave location unfiltered. The list is filled
     * only from the callback, and a loading animation is shown until then.
     */
    private void loadRecords() {
        listPanel.B8();
        listPanel.o();
        rowRecords.clear();

        // Runs after rowRecords is emptied so the badge and button states are reset for the
        // reload.
        refreshSelection();

        Record record = new Record();
        DataField f1 = new DataField("IDADMISSION", "Long", admissionId);
        DataField f2 = new DataField("STATUS", "Integer", Integer.valueOf(1));
        record.a(f1);
        record.a(f2);

        switch (mode) {
            case 0: // 0 for sending to laundry
                DataField f3 = new DataField("LOCATION", "Integer", Integer.valueOf(0));
                record.a(f3);
                break;
            case 1: // 1 for return from laundry
                DataField f4 = new DataField("LOCATION", "Integer", Integer.valueOf(1));
                record.a(f4);
                break;
            case 2: // 2 for change location
                break;
            case 3: // 3 for view occurrences
                break;
        }

        RecordSet filter = new RecordSet();
        filter.a(record);

        Map<String, Object> params = new HashMap<String, Object>();
        // Fixed query identifiers passed unchanged to GetRecordSql; the filter record goes in
        // rsFilter and rsInput is empty.
        params.put("ID", 0L);
        params.put("FormID", 172L);
        params.put("KeyIndex", -1204);
        params.put("rsFilter", filter);
        params.put("rsInput", new RecordSet());

        // On error shows the service's two texts and drops the last result; on success shows the
        // rows only when rsResult exists and is non-empty. Both paths end with Y9().Q7().
        ServiceCallback callback = new ServiceCallback<Map<String, RecordSet>>() {
            @Override
            public void a(ServiceError error) {
                MessageBox.j(MessageType.ERROR, DialogOptions.OK, error.g() + "\n" + error.f());
                queryResult = null;
                listPanel.B8();
                Y9().Q7();
            }

            @Override
            public void onSuccess(Map<String, RecordSet> result) {
                queryResult = result;
                if (queryResult != null && queryResult.get("rsResult") != null && !((RecordSet) queryResult.get("rsResult")).a.isEmpty()) {
                    lastResult = (RecordSet) queryResult.get("rsResult");
                    showRecords(lastResult);
                } else {
                    listPanel.B8();
                }
                Y9().Q7();
            }
        };

        showLoading();

        // The toast text follows serverConnection.i(): the server message when it returns true,
        // the cache message otherwise; a failing toast is ignored so the query still runs.
        boolean isOnline = serverConnection.i();
        try {
            if (isOnline) {
                Toast.b(IwMobileApp.getInstance().getPayload(), "Buscando Dados Servidor ...", 0).c();
            } else {
                Toast.b(IwMobileApp.getInstance().getPayload(), "Dados buscados do Cache ...", 0).c();
            }
        } catch (Exception e) {
        }

        serverConnection.a("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", params, callback);
    }

    /**
     * Marks every selected item as sent to the laundry: each entry carries LOCATION 1,
     * EXCEPTIONTYPE 0 and a description with the current date and time and the session user name.
     * Unlike changeLocation, it confirms before building the batch; the checks on the result, the
     * reload and the error reporting work the same way.
     */
    private void sendToLaundry() {
        try {

            RecordSet rsCheckedItems = getSelectedRecords();
            if (rsCheckedItems.a.isEmpty()) {
                MessageBox.j(MessageType.INFORMATION, DialogOptions.OK, "Selecione pelo menos um item para esta operação ...");
                return;
            }

            if (!MessageBox.j(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Confirmar envio à lavanderia ?")) {
                return;
            }

            Date today = new Date();
            String strToday = IwMobileApp.getInstance().formatDateTimeShort(today);
            RecordSet rsReturn = new RecordSet();

            for (Record record : rsCheckedItems.a) {
                DataField fIdCloth = new DataField("ID", "Long", (Long) record.c("ID").q());
                DataField fLocation = new DataField("LOCATION", "Integer", Integer.valueOf(1));
                DataField fExceptionType = new DataField("EXCEPTIONTYPE", "Integer", Integer.valueOf(0));
                String userName = serverConnection.e();
                DataField fDescription = new DataField("DESCRIPTION", "String", "Registro de envio à lavanderia em " + strToday + " por " + userName);

                Record theRec = new Record();

                theRec.a(fIdCloth);
                theRec.a(fLocation);
                theRec.a(fExceptionType);
                theRec.a(fDescription);

                rsReturn.a(theRec);

            }
            // Same three checks in order as changeLocation: no ERROR or ERROR_ field, a non-empty
            // result, and STATUS "OK" on the first record, ignoring case.
            RecordSet rsResult = (RecordSet) IwMobileApp.getInstance().getActiveService().F(rsReturn).get("rsResult");

            if (hasError((RecordSet) rsResult)) {
                throw new Exception("Erro no registro de envio de roupas para a lavanderia.\n\n" + errorMessage(rsResult));
            } else if (rsResult.a.isEmpty()) {
                throw new Exception("{Erro desconhecido}");
            } else if (rsResult.a.get(0).c("STATUS") == null || !rsResult.a.get(0).c("STATUS").k().equalsIgnoreCase("OK")) {
                throw new Exception("{Erro desconhecido}");
            }

            MessageBox.j(MessageType.INFORMATION, DialogOptions.OK, "Operação concluida!");

            loadRecords();

        } catch (Exception e) {
            // Service errors are reported the same way as in changeLocation, with the
            // laundry-sending wording.
            if (e instanceof ServiceException) {
                ArrayList<String> messages = getErrorMessages((ServiceException) e);
                String fullMessage = "";
                if (messages.size() == 1) {
                    fullMessage = messages.get(0);
                } else if (messages.size() > 1) {
                    StringBuilder message = new StringBuilder();
                    Iterator<String> iterator = messages.iterator();
                    while (iterator.hasNext()) {
                        String m = iterator.next();
                        if (!m.toLowerCase().contains("bad request")) {
                            message.append(m);
                            message.append("\n");
                        }
                    }
                    fullMessage = message.toString();
                } else {
                    fullMessage = "Erro no registro de envio de roupas para a lavanderia. " + "{Erro desconhecido}";
                }
                MessageBox.j(MessageType.ERROR, DialogOptions.OK, "Erro no registro de envio de roupas para a lavanderia.\n" + fullMessage);
            } else {
                MessageBox.j(MessageType.ERROR, DialogOptions.OK, "Erro no registro de envio de roupas para a lavanderia.\n" + e.getMessage());
            }
        }
    }

    /**
     * Marks every selected item as returned to the resident: each entry carries LOCATION 0,
     * EXCEPTIONTYPE 1 and a description with the current date and time and the session user name,
     * then follows the same confirmation, checks, reload and error reporting as sendToLaundry.
     */
    private void returnFromLaundry() {
        try {

            RecordSet rsCheckedItems = getSelectedRecords();
            if (rsCheckedItems.a.isEmpty()) {
                MessageBox.j(MessageType.INFORMATION, DialogOptions.OK, "Selecione pelo menos um item para esta operação ...");
                return;
            }

            if (!MessageBox.j(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Confirmar retorno da lavanderia ?")) {
                return;
            }

            Date today = new Date();
            String strToday = IwMobileApp.getInstance().formatDateTimeShort(today);

            RecordSet rsReturn = new RecordSet();

            for (Record record : rsCheckedItems.a) {
                DataField fIdCloth = new DataField("ID", "Long", (Long) record.c("ID").q());
                DataField fLocation = new DataField("LOCATION", "Integer", Integer.valueOf(0));
                DataField fExceptionType = new DataField("EXCEPTIONTYPE", "Integer", Integer.valueOf(1));
                String userName = serverConnection.e();
                DataField fDescription = new DataField("DESCRIPTION", "String", "Registro de retorno da lavanderia em " + strToday + " por " + userName);

                Record theRec = new Record();

                theRec.a(fIdCloth);
                theRec.a(fLocation);
                theRec.a(fExceptionType);
                theRec.a(fDescription);

                rsReturn.a(theRec);

            }
            // Success needs no ERROR or ERROR_ field, a non-empty result and STATUS "OK" on the
            // first record, ignoring case.
            RecordSet rsResult = (RecordSet) IwMobileApp.getInstance().getActiveService().F(rsReturn).get("rsResult");

            if (hasError((RecordSet) rsResult)) {
                throw new Exception("Erro no registro de retorno de roupas da lavanderia.\n\n" + errorMessage(rsResult));
            } else if (rsResult.a.isEmpty()) {
                throw new Exception("{Erro desconhecido}");
            } else if (rsResult.a.get(0).c("STATUS") == null || !rsResult.a.get(0).c("STATUS").k().equalsIgnoreCase("OK")) {
                throw new Exception("{Erro desconhecido}");
            }

            MessageBox.j(MessageType.INFORMATION, DialogOptions.OK, "Operação concluida!");

            loadRecords();

        } catch (Exception e) {
            // Service errors are reported the same way as in changeLocation, with the return
            // wording.
            if (e instanceof ServiceException) {
                ArrayList<String> messages = getErrorMessages((ServiceException) e);
                String fullMessage = "";
                if (messages.size() == 1) {
                    fullMessage = messages.get(0);
                } else if (messages.size() > 1) {
                    StringBuilder message = new StringBuilder();
                    Iterator<String> iterator = messages.iterator();
                    while (iterator.hasNext()) {
                        String m = iterator.next();
                        if (!m.toLowerCase().contains("bad request")) {
                            message.append(m);
                            message.append("\n");
                        }
                    }
                    fullMessage = message.toString();
                } else {
                    fullMessage = "Erro no registro de retorno de roupas da lavanderia. " + "{Erro desconhecido}";
                }
                MessageBox.j(MessageType.ERROR, DialogOptions.OK, "Erro no registro de retorno de roupas da lavanderia.\n" + fullMessage);
            } else {
                MessageBox.j(MessageType.ERROR, DialogOptions.OK, "Erro no registro de retorno de roupas da lavanderia.\n" + e.getMessage());
            }
        }
    }

    /**
     * Collects, in list order, the records of the SelectableRows whose u9() is true, looking each
     * one up in rowRecords. Modes 0, 1, 2 and any other value take all such rows, while mode 3
     * stops at the first. For rows A, B and C with A and C set, modes 0 to 2 return [A, C] and
     * mode 3 returns [A].
     */
    public RecordSet getSelectedRecords() {
        RecordSet rsCheckedItems = new RecordSet();

        switch (mode) {
            case 0: // 0 for sending to laundry
                int i = 0;
                for (i = 0; i < listPanel.X7(); i++) {
                    Component c = listPanel.V7(i);
                    if (c instanceof SelectableRow && ((SelectableRow) c).u9()) {
                        rsCheckedItems.a((Record) rowRecords.get(c));
                    }
                }
                break;
            case 1: // 1 for return from laundry
                i = 0;
                for (i = 0; i < listPanel.X7(); i++) {
                    Component c = listPanel.V7(i);
                    if (c instanceof SelectableRow && ((SelectableRow) c).u9()) {
                        rsCheckedItems.a((Record) rowRecords.get(c));
                    }
                }
                break;
            case 2: // 2 for change location
            // default shares the mode 2 branch, so any other mode value also collects every
            // selected row.
            default:
                i = 0;
                for (i = 0; i < listPanel.X7(); i++) {
                    Component c = listPanel.V7(i);
                    if (c instanceof SelectableRow && ((SelectableRow) c).u9()) {
                        rsCheckedItems.a((Record) rowRecords.get(c));
                    }
                }
                break;
            case 3: // 3 for view occurrences
                i = 0;
                for (i = 0; i < listPanel.X7(); i++) {
                    Component c = listPanel.V7(i);
                    if (c instanceof SelectableRow) {
                        SelectableRow row = (SelectableRow) c;
                        if (row.u9()) {
                            rsCheckedItems.a((Record) rowRecords.get(c));
                            // This break only leaves the for loop, so mode 3 returns at most one
                            // record.
                            break;
                        }
                    }
                }
                break;
        }

        return rsCheckedItems;
    }

    /**
     * Rebuilds the action icon with the mode's glyph: white on teal when hasSelection is true,
     * black on black otherwise. refreshSelection calls it last, with actionButton.n3() as the
     * flag.
     */
    private void updateActionButton(boolean hasSelection) {

        char iconChar = '\ue887';
        switch (mode) {
            case 0: // 0 for sending to laundry
                iconChar = '\ue54a';
                break;
            case 1: // 1 for return from laundry
                iconChar = '\ue7ff';
                break;
            case 2: // 2 for change location
                iconChar = '\ue881';
                break;
            case 3: // 3 for view occurrences
                iconChar = '\ue001';
                break;
        }

        Style sPrimary = StyleFactory.j().g("Button");
        sPrimary.Q0(hasSelection ? Colors.white : Colors.black);
        sPrimary.C0(hasSelection ? ColorPalette.colorTeal : Colors.black);
        sPrimary.l0(4);
        Icon iconTheme = IconFactory.m0(iconChar, sPrimary).c0(100);
        actionButton.i(iconTheme);

        actionButton.o();
    }

    /**
     * Opens the occurrences screen for the one selected item, passing the photo host, the wrapped
     * rowPanels copy of its row and its record; with nothing selected it only shows a hint.
     */
    private void showOccurrences() {
        try {
            RecordSet rsCheckedItems = getSelectedRecords();
            if (rsCheckedItems.a.isEmpty()) {
                MessageBox.j(MessageType.INFORMATION, DialogOptions.OK, "Selecione um item para esta operação ...");
                return;
            }

            // Captured before the new screen's Ib() so the back action returns to the screen that
            // was current when the button was pressed.
            Screen currentScreen = Application.f0().Q();

            ComponentHost selectedRow = getSelectedRow();

            // Styles the wrapped row copy for the occurrences screen, not the row shown in this
            // list.
            Style styleOfPanelSelectedRow = selectedRow.l1();
            styleOfPanelSelectedRow.n1((byte) 2);
            styleOfPanelSelectedRow.d1(1, 2, 1, 0);

            Screen screen = new ClothExceptionPanel(serverConnection, "Lista de Ocorrências", photoPanel, selectedRow, getSelectedRecords().a.get(0));

            screen.Ib();

            String titleBtnBack = translate("TT_Back");
            screen.kb(new Action(titleBtnBack) {
                @Override
                public void g(ActionEvent e) {
                    currentScreen.Kb();
                }
            });
        } catch (Exception e) {
            MessageBox.j(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        }

    }

    /**
     * Opens a TextEditPanel titled "Ajuda" with a translated back action that returns to the
     * screen captured before the switch.
     */
    private void showHelp() {
        try {
            Screen currentScreen = Application.f0().Q();
            Screen screen = new TextEditPanel(serverConnection, "Ajuda");
            screen.Ib();

            String titleBtnBack = translate("TT_Back");
            screen.kb(new Action(titleBtnBack) {
                @Override
                public void g(ActionEvent e) {
                    currentScreen.Kb();
                }
            });
        } catch (Exception e) {
            MessageBox.j(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        }

    }

    /**
     * Puts a blank button next to the /Running.gif animation as the list content while a query
     * runs. A read failure is only printed, and the screen's o() call still runs.
     */
    private void showLoading() {
        try {

            listPanel.B8();
            Application app = Application.f0();
            InputStream is = app.m0(Screen.class, "/Running.gif");

            listPanel.i7(BoxLayout.n(new Button2(" "), new GifPanel(IOUtils.i0(is, 1177720))));

        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
        o();
    }

    /**
     * Turns a query result into selectable rows. A null or empty result changes nothing, and a
     * first record with an "Error" field shows that text instead of rows. In mode 3 all rows join
     * one ButtonGroup so a single item can be chosen; the other modes use w9(true). Each row is
     * stored in rowRecords with its record, in list order.
     */
    private void showRecords(RecordSet rsData) {
        if (rsData == null || rsData.a.isEmpty()) {
            return;
        }
        if (rsData.a.get(0).c("Error") != null) {
            listPanel.B8();
            MessageBox.j(MessageType.ERROR, DialogOptions.OK, "Erro na execução da pesquisa.\n" + "[" + rsData.a.get(0).c("Error").k() + "]");
            return;
        }

        listItems = createRows(rsData);
        // A length mismatch means createRows failed and has already shown its error, so no rows
        // are added.
        if (listItems.length != rsData.a.size()) {
            return;
        }
        detailItems = null;

        ButtonGroup group = (mode == 3 ? new ButtonGroup() : null);

        int i = 0;
        for (Record record : rsData.a) {
            Panel rowLabels = listItems[i];

            SelectableRow row = new SelectableRow();
            row.X5(rowLabels);
            if (mode == 3) {
                row.O9(true);
                row.C9(group);
            } else {
                row.w9(true);
            }
            row.e7("Center", rowLabels);

            row.z6("Label");
            // Starting values: the row itself gets I0(0) and its label panel I0(30), the value
            // used for unselected rows; the selection listener switches the label panel to 90.
            row.l1().I0(0);
            rowLabels.l1().I0(30);

            // Detail panels are paired only when detailItems has entries; otherwise rowDetail is
            // null and no detail button is added.
            Component rowDetail = (detailItems != null && detailItems.length != 0) ? ((Component) detailItems[i]) : null;

            Button2 detailsBtn = ComponentFactory.z(true, "Ver detalhes", ColorPalette.colorTeal);

            if (rowDetail != null) {
                rowDetail.C6(false);
                rowDetail.J5(true, false);
                rowLabels.d7(wrapDetailButton(detailsBtn));
            }

            // toggles the detail section when its button was hit
            row.i0(e -> {
                Panel[] details = detailItems;
                if (details != null && details.length > 0) {
                    Component pressed = row.W7(e.h(), e.i());
                    row.x9(new Action("select"));
                    if (pressed == detailsBtn) {
                        row.x9(new Action("details"));
                        rowDetail.C6(!rowDetail.L3());
                        rowDetail.J5(!rowDetail.L3(), false);
                        if (rowDetail.L3()) {
                            detailsBtn.i(checkedIcon);
                        } else {
                            detailsBtn.i(uncheckedIcon);
                        }
                        detailsBtn.o();
                    }
                }
                listPanel.h();
            });

            // highlights the selected row and updates the buttons
            row.t(e -> {
                if (mode == 3) {
                    clearOtherSelections(row);
                    rowLabels.l1().I0(90);
                } else if (row.u9()) {
                    rowLabels.l1().I0(90);
                } else {
                    rowLabels.l1().I0(30);
                }
                listPanel.h();
                refreshSelection();
            });

            listPanel.d7(row);

            rowRecords.put(row, record);
            i++;
        }

        listPanel.h();
    }

    /**
     * Reads the current selection and updates the buttons: the images button gets B5 with true
     * only for exactly one selected record. In mode 3 the action button is teal for exactly one
     * selection and gray otherwise. The other modes show the count as a red "Label" badge, empty
     * for zero, and make the button teal for one or more. For two selected rows in mode 0 the
     * badge reads "2", the button is teal and the images button receives false.
     */
    void refreshSelection() {

        RecordSet rsCheckedItems = getSelectedRecords();

        int selectedRows = rsCheckedItems.a.size();

        imagesButton.B5(selectedRows == 1);
        imagesButton.i(ComponentFactory.w(imagesButton.n3(), '\ue413'));
        imagesButton.o();

        switch (mode) {
            case 3: // 3 for view occurrences
                if (selectedRows == 1) {
                    actionButton.l1().Q0(Colors.white);
                    actionButton.l1().C0(ColorPalette.colorTeal);
                    actionButton.B5(true);
                } else {
                    actionButton.l1().Q0(Colors.black);
                    actionButton.l1().C0(Colors.gray);
                    actionButton.B5(false);
                }
                break;

            default:
                actionButton.t7(selectedRows > 0 ? new Integer(selectedRows).toString() : "");
                actionButton.u7("Label");
                Style sBack = StyleFactory.j().g("Label");
                sBack.C0(ColorPalette.colorRed);
                sBack.Q0(Colors.white);
                sBack.l0(4);
                actionButton.X6().B6(sBack);

                if (selectedRows > 0) {
                    actionButton.l1().Q0(Colors.white);
                    actionButton.l1().C0(ColorPalette.colorTeal);
                    actionButton.B5(true);
                } else {
                    actionButton.l1().Q0(Colors.black);
                    actionButton.l1().C0(Colors.gray);
                    actionButton.B5(false);
                }
                actionButton.o();
                break;
        }

        // Runs after the B5 calls above, so the icon colors follow the state that was just set.
        updateActionButton(actionButton.n3());
    }

    /**
     * Opens the image screen for the selected item, with a new host built from the photo host's
     * V7(0), the item's record and false; when more than one record is selected it shows a hint
     * asking for one item at a time and stops.
     */
    private void showImages() {
        RecordSet rsCheckedItems = getSelectedRecords();
        if (rsCheckedItems == null || rsCheckedItems.a.size() > 1) {
            MessageBox.j(MessageType.INFORMATION,
                    DialogOptions.OK,
                    "Selecione uma roupa " + (rsCheckedItems == null ? "" : "por vez ") + "para ver as imagens.");
            return;
        }

        // Captured before the switch so the back action returns to this screen.
        Screen currentScreen = Application.f0().Q();

        ComponentHost copyOfPhotoPanel = new ComponentHost(this.photoPanel.V7(0));

        Style s = copyOfPhotoPanel.l1();
        s.n1((byte) 2);
        s.d1(1, 0, 1, 1);

        Screen screen2 = new ClothImagePanel(serverConnection, "Imagens da roupa", copyOfPhotoPanel, rsCheckedItems.a.get(0), false);

        screen2.Ib();

        String titleBtnBack = translate("TT_Back");
        screen2.kb(new Action(titleBtnBack) {
            @Override
            public void g(ActionEvent e) {
                currentScreen.Kb();
            }
        });
    }

    /**
     * Collects the "translation" text of each record in the exception's result set, keeping the
     * first occurrence of each text in order; for example ["x", "y", "x"] gives ["x", "y"].
     */
    public ArrayList<String> getErrorMessages(ServiceException e) {
        ArrayList<String> result = new ArrayList<String>();

        for (Record record : e.a().a) {
            String message = record.c("translation").k();
            if (!result.contains(message)) {
                result.add(message);
            }
        }

        return result;
    }

    /**
     * Returns a button that shows a gray default glyph until a photo is available. With an image
     * ID it builds the cache name from both IDs and downloads the image first when the name is
     * null or LocalCache.h().e(name) is false, then loads the icon from the cache and scales it to
     * 250 by 250.
     */
    public Button2 createPhotoThumb(Long idClothExceptionMain, Long idImageMain) {

        char iconChar = '\ue3f4';
        Style sPrimary = StyleFactory.j().g("Button");
        sPrimary.C0(Colors.gray);
        sPrimary.Q0(Colors.gray);
        sPrimary.l0(4);

        Icon defaultIcon = IconFactory.m0(iconChar, sPrimary);

        Button2 resp = new Button2();

        resp.i(defaultIcon);
        resp.l1().l0(4);

        // Without an image ID there is nothing to load, so the default icon is returned.
        if (idImageMain == null) {
            return resp;
        }

        try {
            try {
                String mainImageId = IwMobileApp.getInstance().mainClothImageName(idClothExceptionMain.toString(), idImageMain.toString());
                if (mainImageId == null || !LocalCache.h().e(mainImageId)) {
                    ImageDownloader downloader = new ImageDownloader();
                    downloader.g(
                            IwMobileApp.getInstance().getActiveService().u().N().s(),
                            IwMobileApp.getInstance().buildEvaluationUrl(idImageMain),
                            mainImageId,
                            true);
                }
                // A failure while loading or scaling the cached image is rethrown so the outer
                // catch puts the default icon back.
                try {
                    Icon localURLIcon = Icon.h(LocalCache.h().a(mainImageId));
                    Icon photoThumbnail = localURLIcon.b0(250, 250);
                    resp.i(photoThumbnail);
                } catch (Exception ex) {
                    throw new Exception("");
                }
            } catch (Exception e) {
                resp.i(defaultIcon);
            }
        } catch (Throwable t) {
        }
        return resp;
    }

}
