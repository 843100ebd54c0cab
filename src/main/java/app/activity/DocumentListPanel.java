/*
 * Lists the documents tied to the session's admission, filtered by a creation-date range, and
 * offers buttons to search, create a document, open a document's attachments, add a signed PDF and
 * read help. The constructor runs createComponents, buildLayout and initData in that order: the
 * layout places buttons and pickers that must already exist, and initData clears the list panel
 * the layout created. Document type names are fetched by blocking requests once, while the list
 * itself arrives later through a service callback that calls populateList. Each row is a
 * SelectableRow kept in rowDocuments beside its Record, and getSelectedDocument uses that map to
 * turn the selection into the document that attachments and signing work on.
 */
package app.activity;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.Session2;
import app.admission.AttachmentPanel;
import app.admission.StatusPanel;
import app.admission.TextEditPanel;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.CalendarField;
import app.pdf.SettingsHandler;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.ButtonGroup;
import ui.Component;
import ui.Dialogs;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import widgets.GifPanel;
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
import styles.StyleFactory;
import util.IOUtils;
import toast.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DocumentListPanel extends StatusPanel {   
    
    /**
     * Scrollable panel that holds either the loading animation or one SelectableRow per document;
     * getSelectedDocument and dimOtherRows both scan its children.
     */
    Panel listContainer;

    private Button2 searchButton;   
    private Button2 newButton;   
    private Button2 helpButton;   
    private Button2 attachmentsButton;   
    private Button2 signButton;   
    
    private Button2 settingsButton;
    


    /**
     * Created in createComponents; refreshList calls its load on every refresh and the settings
     * button forwards its click events to it.
     */
    private SettingsHandler dataLoader;
    /**
     * The start picker defaults to 180 days before now and the end picker to now; fetchDocuments
     * reads both on every search.
     */
    private CalendarField startDatePicker;
    private CalendarField endDatePicker;
    private Panel headerPanel;
    private Panel filterPanel;
    /**
     * Maps each SelectableRow instance to the Record it displays; populateList clears and refills
     * it on every successful load.
     */
    private HashMap rowDocuments;
    /**
     * Maps an int KeyIndex (boxed as Integer) to the translated document type name, filled once by
     * loadDocumentTypes.
     */
    private HashMap documentTypeNames;
    private Panel contentPanel;
    /**
     * Set to -1 by the constructor.
     */
    public final int initialValue;
    private int pendingIndex;
    /**
     * When true and parentAction is non-null, buildLayout stacks parentAction above the content in
     * a two-row grid instead of centring the content alone.
     */
    private boolean embedded;
    private Button2 parentAction;
    Session2 session;
    
    
    /**
     * Builds a standalone panel: not embedded and without a parent action.
     */
    public DocumentListPanel(Session2 session, String title) {
        this(session, title, false, null);
    }
    
    /**
     * Every create*Button method follows the same recipe: a material icon coloured through a
     * "Button" style, text placed by icon position 2, a forest-green default style with white
     * text, and a light-gray pressed style; only the label, icon and click action differ. This one
     * opens the help screen.
     */
    private Button2 createHelpButton() {
        Style s = StyleFactory.getInstance().createStyle("Button");
        s.setFgColor(ColorPalette.colorForestGreen);
        s.setBgColor(ColorPalette.colorForestGreen);
        s.setPadding(4);
        Icon icon = IconFactory.getMaterialIcon('\ue8fd', s).setSize(100);
        Button2 button = new Button2("Ajuda", icon);
        button.getStyle().setPadding(4);
        button.setIconPosition(2);
        Style st = button.getDefaultStyle();
        st.setBorder(Font.create(64, 0, 8));
        st.setBgColor(ColorPalette.colorForestGreen);
        st.setFgColor(Colors.white);
        st = button.getPressedStyle();
        st.setBorder(Font.create(64, 0, 8));
        st.setBgColor(Colors.lightGray);
        st.setFgColor(Colors.lightGray);
        button.addActionListener(new ActionListener() {
           @Override
           public void actionPerformed(ActionEvent evt) {
               showHelp();
           }
        });
        return button;
    }

    /**
     * Opens the form for a new document; the list reloads only if that form reports a save.
     */
    private Button2 createNewButton() {
        Style s = StyleFactory.getInstance().createStyle("Button");
        s.setFgColor(ColorPalette.colorForestGreen);
        s.setBgColor(ColorPalette.colorForestGreen);
        s.setPadding(4);
        Icon icon = IconFactory.getMaterialIcon('\ue89c', s).setSize(100);
        Button2 button = new Button2("Novo", icon);
        button.getStyle().setPadding(4);
        button.setIconPosition(2);
        Style st = button.getDefaultStyle();
        st.setBorder(Font.create(64, 0, 8));
        st.setBgColor(ColorPalette.colorForestGreen);
        st.setFgColor(Colors.white);
        st = button.getPressedStyle();
        st.setBorder(Font.create(64, 0, 8));
        st.setBgColor(Colors.lightGray);
        st.setFgColor(Colors.lightGray);
        button.getStyle().setPadding(4);
        button.addActionListener(new ActionListener() {
           @Override
           public void actionPerformed(ActionEvent evt) {
               openNewDocument();
           }
        });
        return button;
    }


    /**
     * Re-runs the query with the current date range, which first replaces the list with the
     * loading animation.
     */
    private Button2 createSearchButton() {
        Style s = StyleFactory.getInstance().createStyle("Button");
        s.setFgColor(ColorPalette.colorForestGreen);
        s.setBgColor(ColorPalette.colorForestGreen);
        s.setPadding(4);
        Icon icon = IconFactory.getMaterialIcon('\ue8b6', s).setSize(100);
        Button2 button = new Button2("Pesquisar", icon);
        button.setIconPosition(2);
        button.getStyle().setPadding(4);
        Style st = button.getDefaultStyle();
        st.setBorder(Font.create(64, 0, 8));
        st.setBgColor(ColorPalette.colorForestGreen);
        st.setFgColor(Colors.white);
        st = button.getPressedStyle();
        st.setBorder(Font.create(64, 0, 8));
        st.setBgColor(Colors.lightGray);
        st.setFgColor(Colors.lightGray);
        button.getStyle().setPadding(4);
        button.addActionListener(new ActionListener() {
           @Override
           public void actionPerformed(ActionEvent evt) {
               refreshList();
           }
        });
        return button;
    }

    /**
     * Unlike the other buttons, its default text colour is light gray and its click is handed to
     * the SettingsHandler's listener with the same event.
     */
    private Button2 createSettingsButton() {
        Style s = StyleFactory.getInstance().createStyle("Button");
        s.setFgColor(ColorPalette.colorForestGreen);
        s.setBgColor(ColorPalette.colorForestGreen);
        s.setPadding(4);
        Icon icon = IconFactory.getMaterialIcon('\ue8b8', s).setSize(100);
        Button2 button = new Button2("Ajustes", icon);
        button.setIconPosition(2);
        Style st = button.getDefaultStyle();
        st.setBorder(Font.create(64, 0, 8));
        st.setBgColor(ColorPalette.colorForestGreen);
        st.setFgColor(Colors.lightGray);
        st = button.getPressedStyle();
        st.setBorder(Font.create(64, 0, 8));
        st.setBgColor(Colors.lightGray);
        st.setFgColor(Colors.lightGray);
        button.getStyle().setPadding(4);
        button.addActionListener(new ActionListener() {
           @Override
           public void actionPerformed(ActionEvent evt) {
               dataLoader.getActionListener().actionPerformed(evt);
           }
        });
        return button;
    }

    /**
     * Lets the user add a signed PDF to the selected document; with no row selected it shows an
     * information message instead.
     */
    private Button2 createSignButton() {
        Style s = StyleFactory.getInstance().createStyle("Button");
        s.setFgColor(ColorPalette.colorForestGreen);
        s.setBgColor(ColorPalette.colorForestGreen);
        s.setPadding(4);
        Icon icon = IconFactory.getMaterialIcon('\ue415', s).setSize(100);
        Button2 button = new Button2("Assinatura", icon);
        button.getStyle().setPadding(4);
        button.setIconPosition(2);
        Style st = button.getDefaultStyle();
        st.setBorder(Font.create(64, 0, 8));
        st.setBgColor(ColorPalette.colorForestGreen);
        st.setFgColor(Colors.white);
        st = button.getPressedStyle();
        st.setBorder(Font.create(64, 0, 8));
        st.setBgColor(Colors.lightGray);
        st.setFgColor(Colors.lightGray);
        button.getStyle().setPadding(4);
        button.addActionListener(new ActionListener() {
           @Override
           public void actionPerformed(ActionEvent evt) {
               Record d = getSelectedDocument();
               if (d == null) {
                   MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um documento para adicionar PDF do documento assinado");
               } else {
                   SignDocumentWindow w = new SignDocumentWindow(session, d);
                   w.show();
                   // The list is reloaded only when the window reports an uploaded signed file
                   // after show returns, so the row's flag can switch from "P" to "A".
                   if (w.isSignedUploaded()) {
                       refreshList();
                   }
               }
           }
        });
        return button;
    }

    
    /**
     * Reads the selected document's ID, asks the online service for rows whose IDREFERENCE equals
     * that ID with REFERENCETYPE 12, and shows them in an AttachmentPanel created with the same ID
     * and type 12. Any exception, such as a missing ID field or a failed request, ends in an error
     * message box.
     */
    final void openAttachments() {        
        try {
            Record document = getSelectedDocument();
            if (document != null) {
                Long documentID = (Long) document.getField("ID").getValue();
                RecordSet rsFilter = new RecordSet();
                DataField f = null;
                f = new DataField("IDREFERENCE", "Long", documentID);
                DataField f2 = new DataField("REFERENCETYPE","Integer", 12);
                Record recordFilter = new Record();
                recordFilter.add(f);
                recordFilter.add(f2);
                rsFilter.add(recordFilter);
                IwMobileApp app = IwMobileApp.getInstance();
                Map item = new HashMap();
                item.put("rsFilter", rsFilter);
                item.put("rsInput", new RecordSet());
                item.put("ID", 0L);
                item.put("FormID", 172L);
                item.put("KeyIndex", -99);
                // Blocking request: the attachment screen is built only after the result map
                // returns, and rsResult may be null if the service sends none.
                Map result = app.getOnlineService().request("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", item);
                RecordSet rs = (RecordSet) result.get("rsResult");
                // Captured before the new screen is shown, so the back action returns to this list
                // and not to the attachment screen.
                Screen currentScreen = Application.getInstance()
                        .getCurrentScreen();
                Screen screen = new AttachmentPanel(this.session, "Anexos", rs, documentID, 12L);
                screen.show();
                String titleBack = IwMobileApp.getInstance().translate("TT_Back");
                screen.setBackAction(new Action(titleBack) {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        currentScreen.goBack();
                    }
                });

            } else {
                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um documento para ver os anexos.");
            }
        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter detalhes do impresso\n\n("
                    + e.getMessage() + ")");

        }
    }    
    /**
     * Resolves type names in two steps: find the IfrConstant row named K_GLB_DOCUMENT_TYPE and
     * take the ID of the first match, then ask for that constant's items in Portuguese and map
     * each KeyIndex to its Translation. Because the return sits in finally, the caller always gets
     * a map, empty when the first lookup finds nothing and partly filled when a later record
     * fails.
     */
    private HashMap loadDocumentTypes() {
        HashMap ret = new HashMap();
        
        try {
            // Obtem os valores possíveis para o tipo do documento
            DataField df = new DataField("NAME","String","K_GLB_DOCUMENT_TYPE");
            Record r = new Record();
            r.add(df);
            RecordSet rsFilter = new RecordSet();
            rsFilter.add(r);
            RecordSet rsInput = new RecordSet();
            
            HashMap request = new HashMap();
            request.put("rsInput", rsInput);
            request.put("rsFilter", rsFilter);
            request.put("TableName", "IfrConstant");
            request.put("OrderBy", "ID");
            request.put("Security", 0);

            Map response = session.request("BOGetDpcExec",
                    "MtsGetExeDpcTable", "GetRecord", request);
            RecordSet rsTypes = (RecordSet)response.get("rsResult");
            // With no matching constant the second request is skipped and the map stays empty, so
            // every row later shows an empty type.
            if(rsTypes != null && rsTypes.records.size() > 0) {
                Long constantID = (Long)rsTypes.records.get(0).getField("ID").getValue();
                r = new Record();
                r.add(new DataField("IDCONSTANT","Long", constantID));
                r.add(new DataField("IDLANGUAGE","String","Portugu\u00eas"));
                rsFilter = new RecordSet();
                rsFilter.add(r);
                request = new HashMap();
                request.put("rsInput", new RecordSet());
                request.put("rsFilter", rsFilter);
                request.put("Security", 0);
                response = session.request("BOGetIfrConfig","MtsGetCfgMessage",
                        "GetConstantItem", request);
                rsTypes = (RecordSet)response.get("rsResult");
                if(rsTypes != null && rsTypes.records.size() > 0) {
                    for(Iterator it = rsTypes.records.iterator(); it.hasNext(); ) {
                        Record rec = (Record)it.next();
                        Integer i = (Integer) rec.getField("KeyIndex").getValue();
                        String documentType = rec.getField("Translation").asString();
                        // Keys are stored through intValue, the same way populateList looks them
                        // up, so both sides box to Integer and match; a null KeyIndex throws here
                        // and stops the loop.
                        ret.put(i.intValue(), documentType);
                    }
                } 
            }
        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter tipos de impresso\n\n("
                    + e.getMessage() + ")");
        } finally {
            return ret;
        }
    }
    
    /**
     * Starts an asynchronous query of GlbDocument joined with GlbPerson, newest first, for the
     * session's admission and the picked date range; results and service errors go to the
     * callback. Only exceptions raised while building or issuing the request are caught here, and
     * in that case the callback is never invoked.
     */
    private void fetchDocuments(ServiceCallback callback) {

        try {
            RecordSet rsFilter = new RecordSet();
            Record r = new Record();

            DataField df = new DataField("IDAdmission", "Long", this.session.getAdmissionId());
            

            r.add(df);
            df = new DataField(">=A.CreationDate", "Date", startDatePicker.getDate());
            r.add(df);

            // The upper bound is one day after the end picker's value and is exclusive. If the end
            // picker holds midnight of the 10th, the bound is midnight of the 11th, so documents
            // from all of the 10th pass.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new java.util.Date(endDatePicker.getDate().getTime()));
            cal.add(Calendar.DAY_OF_MONTH, 1);

            df = new DataField("<A.CreationDate", "Date", cal.getTime());
            r.add(df);

            rsFilter.add(r);

            RecordSet rsInput = new RecordSet();
            // Column list: every document column plus the person's name aliased to PersonName,
            // which is the field populateList reads for the responsible person.
            DataField df1 = new DataField("NAME", "String", "A.*");
            DataField df2 = new DataField("NAME", "String", "B.Name PersonName");
            Record r1 = new Record();
            r1.add(df1);
            Record r2 = new Record();
            r2.add(df2);
            rsInput.add(r1);
            rsInput.add(r2);
            HashMap input = new HashMap();
            input.put("rsInput", rsInput);
            input.put("rsFilter", rsFilter);
            input.put("TableName", "GlbDocument");
            input.put("JoinTableName", "GlbPerson");
            input.put("Join", "B.ID = A.IDPerson");
            input.put("OrderBy", "A.CreationDate Desc");
            input.put("Security", 0);
            IwMobileApp app = IwMobileApp.getInstance();
            app.getActiveService().call("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordJoin",  input, callback);

        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter impressos\n\n(" + e.getMessage() + ")");

        }
    }

    /**
     * Returns the Record of the first selected SelectableRow, or null when none is selected or the
     * list holds only the loading animation, since that is not a SelectableRow.
     */
    private Record getSelectedDocument() {
        for (int x = 0; x < listContainer.getComponentCount(); x++) {
            Component comp = listContainer.getComponent(x);
            if (comp instanceof SelectableRow) {
                SelectableRow cl = (SelectableRow) comp;
                if (cl.isSelected()) {
                    return (Record) rowDocuments.get(cl);
                }
            }
        }
        return null;
    }

    /**
     * Places the date filter at the top (beside parentAction when embedded), the scrollable list
     * in the centre and a one-row grid of five buttons at the bottom. filterPanel and the buttons
     * must already be built by createComponents, or null would be added.
     */
    private void buildLayout() {
        Panel mainContainer = new Panel(new BorderLayout());
        Style cs = mainContainer.getStyle();
        cs.setAlignment((byte) 2);
        cs.setInsets(1, 1, 3, 3);
        Border cl = Border.ofLine(1, Colors.lightGray);
        Border none = Border.empty();
        cs.setDecoration(Border.combine(none, cl, none, none));

        this.contentPanel = new Panel(BoxLayout.createVerticalLayout());
        this.contentPanel.add(this.filterPanel);

        if (this.embedded && this.parentAction != null) {
            mainContainer.setLayout(new GridLayout(2, 1));
            mainContainer.addComponent(this.parentAction);
            mainContainer.addComponent(this.contentPanel);
        } else {
            mainContainer.addComponent("Center", this.contentPanel);
        }

        // Created here rather than in createComponents, so initData and showLoading may run only
        // after buildLayout.
        listContainer = new Panel(BoxLayout.createScrollLayout());
        listContainer.setScrollable(true);
        listContainer.setAutoHeight(false);
        Panel buttonContainer = new Panel(new BorderLayout());

        cl = Border.ofLine(1, Colors.lightGray);
        none = Border.empty();
        buttonContainer.getStyle().setDecoration(Border.combine(cl, none, none, none));
        buttonContainer.getStyle().setAlignment((byte) 2);
        buttonContainer.getStyle().setInsets(0, 0, 1, 1);
        Panel buttonPanel = new Panel(new GridLayout(1, 5));
        Style bs = buttonPanel.getStyle();
        bs.setAlignment((byte) 2);
        bs.setInsets(0, 1, 0, 0);
        buttonPanel.addComponent(this.searchButton);
        buttonPanel.addComponent(this.newButton);
        buttonPanel.addComponent(this.attachmentsButton);
        buttonPanel.addComponent(this.signButton);
        buttonPanel.addComponent(this.helpButton);
        buttonContainer.addComponent("Center", buttonPanel);
        setLayout(new BorderLayout());
        addComponent("North", mainContainer);
        addComponent("Center", listContainer);
        addComponent("South", buttonContainer);
    }    
    
     
    /**
     * Collapses every row except the selected one by setting the height of its Panel children,
     * meaning the description panel added by populateList, to 30; the click handlers then expand
     * the chosen row's panel to 90.
     */
    final void dimOtherRows(SelectableRow selected) {        
        for (int x = 0; x < listContainer.getComponentCount(); x++) {
            Component comp = listContainer.getComponent(x);
            if (comp instanceof SelectableRow) {
                if (comp != selected) {
                    Panel cl = (SelectableRow) comp;
                    for (int y = 0; y < cl.getComponentCount(); y++) {
                        Component subcomp = cl.getComponent(y);
                        if (subcomp instanceof Panel) {
                            ((Panel) subcomp).getStyle().setHeight(30);
                        }

                    }
                }

            }
        }
    }
    
    /**
     * Opens the new-document form and, on back, reloads the list only when getSaveResult() returns
     * 1, then returns to the screen captured before the form was shown.
     */
    private void openNewDocument() {
        try {
            final Screen currentScreen = Application.getInstance()
                    .getCurrentScreen();
            final DocumentAttachmentsForm form = new DocumentAttachmentsForm(this.session, "Novo Impresso");
            form.show();
            String titleBack = IwMobileApp.getInstance().translate("TT_Back");
            form.setBackAction(new Action(titleBack) {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    if (form.getSaveResult() == 1) {
                        refreshList();
                    }
                    currentScreen.goBack();
                }
            });
        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());

        }
    }

    /**
     * rowDocuments must exist before refreshList because populateList clears it, and type names
     * are loaded first so rows can show them. The type lookup blocks during construction.
     */
    private void initData() {
        this.rowDocuments = new HashMap();
        this.documentTypeNames = loadDocumentTypes();
        listContainer.removeAll();
        listContainer.repaint();
        refreshList();
    }

    /**
     * The pickers are created before createFilterPanel because the filter panel adds them, and
     * dataLoader before any refreshList because each refresh calls its load.
     */
    private void createComponents() {
        this.searchButton = createSearchButton();
        this.attachmentsButton = createAttachmentsButton();
        this.signButton = createSignButton();
        this.newButton = createNewButton();
        this.helpButton = createHelpButton();
        this.settingsButton = createSettingsButton();
        this.dataLoader = new SettingsHandler();
        createStartDatePicker();
        createEndDatePicker();
        headerPanel = createHeaderPanel();
        filterPanel = createFilterPanel();
    }

    /**
     * Replaces the list with the loading animation and starts the fetch; onSuccess rebuilds rows
     * from rsResult, and onError clears the list after showing the message. dataLoader.load runs
     * right after the fetch starts, without waiting for its result.
     */
    private void refreshList() {
        ServiceCallback<Map<String, RecordSet>> callback = new ServiceCallback<Map<String, RecordSet>>() {

            @Override
            public void onError(ServiceError error) {
                Dialogs.showMessage("Alert", error.getMessage(), "OK", null);
                listContainer.removeAll();
                listContainer.repaint();
            }

            @Override
            public void onSuccess(Map<String, RecordSet> response) {
                RecordSet rs = (RecordSet) response.get("rsResult");
                // A null rsResult is treated as an empty set, so the old rows are removed and the
                // no-records toast is shown.
                populateList(rs == null ? new RecordSet() : rs);
                searchButton.setEnabled(true);
                if (rs == null || rs.records.size() == 0) {
                    try {
                        Toast.makeText(IwMobileApp.getInstance().getPayload(), IwMobileApp.getInstance().translate("TT_Msg_No_Records"), 0).show();
                    } catch (Exception ex) {
                    }
                }
            }
        };
        searchButton.setEnabled(true);
        showLoading();
        try {
            // Toast failures are ignored so they can never stop the fetch from starting.
            Toast.makeText(IwMobileApp.getInstance().getPayload(), "Buscando Dados Servidor ...", 1).show();
        } catch (Exception e) {
        }
        this.fetchDocuments(callback);
        this.dataLoader.load();
        searchButton.setEnabled(true);
    }

    /**
     * Shows a text screen explaining the flags populateList draws: red "P", green "A" and gray
     * without a letter; back returns to the screen captured before it opened.
     */
    private void showHelp() {
        try {
            Screen currentScreen = Application.getInstance().getCurrentScreen();
            final TextEditPanel screen = new TextEditPanel(null, "Ajuda", false, false, 4000);
            screen.setText("Registros com um sinalizador \u201cP\u201d em cor \u201cvermelha\u201d são documentos que estão com pendência de assinatura"
                    + ".\nRegistros com um sinalizador \u201cA\u201d em cor \u201cverde\u201d são documentos enviados para você assinar e você já assinou."
                    + "\nRegistros com um sinalizador em cor \u201ccinza\u201d são documentos que não requerem assinatura.\n\nToque no "
                    + "botão \u201cPDF Assinatura\u201d para assinar ou ver documentos PDF assinados.\n\nToque no botão \u201cAnexos\u201d para "
                    + "visualizar e /ou anexar documentos PDF ou imagens. \n\nToque no botão \u201cNovo\u201d para criar um novo registro ao qual "
                    + "você poderá anexar documentos PDF ou imagens.\n\n");
            screen.show();
            String titleBack = this.translate("TT_Back");
            screen.setBackAction(new Action(titleBack) {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    currentScreen.goBack();
                }
            });
        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        }
    }

    /**
     * Clears the list and shows the /Running.gif animation centred beside a blank button, reading
     * at most 1177720 bytes of the resource. An IOException is only printed, leaving the list
     * empty, and the panel is revalidated either way.
     */
    private void showLoading() {
        try {
            listContainer.removeAll();
            this.getRootPanel().forceRevalidate();
            InputStream input = Application.getInstance().openResource(Screen.class, "/Running.gif");
            byte[] imgData = IOUtils.readBytes(input, 1177720);
            GifPanel file = new GifPanel(imgData);
            Button2 ph1 = new Button2(" ");
            Component x = BoxLayout.createCentered(ph1, file);
            listContainer.addComponent(x);

        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
        forceRevalidate();
    }
    
     
     /**
      * Rebuilds the list from rs: each record becomes a SelectableRow with a flag at West and a
      * four-line label (ID, creation date, type, responsible person) at Center. All rows of one
      * load share a single ButtonGroup, and rowDocuments is refilled so selections resolve to
      * records.
      */
     private void populateList(RecordSet rs) {

        this.listContainer.removeAll();
        rowDocuments.clear();
        ButtonGroup bgSkill = new ButtonGroup();

        for (Iterator e = rs.records.iterator(); e.hasNext();) {
            Record r = (Record) e.next();

            // ID must be present and non-null, since longValue is called on it and nothing here
            // catches the exception.
            Long id = (Long) r.getField("ID").getValue();
            Integer documentType = (Integer) r.getField("DocumentType").getValue();
            String sDocumentType = "";
            // A null DocumentType or an unknown key, for example 7 when the map holds only 1 to 5,
            // leaves the type text empty.
            if ((documentType != null)
                    && (documentTypeNames.containsKey(documentType.intValue()))) {
                sDocumentType = (String) this.documentTypeNames.get(documentType.intValue());
            }

            java.util.Date creationDate = (java.util.Date) r.getField("CreationDate").getValue();
            String author = r.getField("PersonName").asString();

            String line1 = "ID: " + id.longValue();
            String sCreationDate = "";
            // A null creation date leaves the text after "Criação: " empty instead of failing in
            // the formatter.
            if (creationDate != null) {
                sCreationDate = IwMobileApp.getInstance().formatDateTimeShort(creationDate);
            }
            String line2 = "Criação: " + sCreationDate;
            String line3 = "Tipo: " + sDocumentType;
            String line4 = "Responsável: " + author;
            Component desc = ComponentFactory.createLabel(true, line1 + '\n'
                    + line2 + '\n' + line3 + '\n' + line4,
                    ColorPalette.colorForestGreen, false);
            Border none = Border.empty();
            desc.getStyle().setDecoration(Border.combine(none, none, none, none));
            desc.getStyle().setAlignment((byte) 2);
            desc.getStyle().setInsets(0, 0, 0, 0);
            desc.getStyle().setHeight(0);
            Panel row = new Panel(BoxLayout.createVerticalLayout());
            row.add(desc);
            // Row border and colors
            Stroke b = new Stroke(2.0F, 2, 0, 1.0F);

            Style s = row.getStyle();
            s.setDecoration(RoundRectBorder.create().setShape(0).setRadius(10).setBorder(b));
            s.setAlignment((byte) 2);
            s.setInsets(0, 1, 0, 0);
            s.setFgColor(ColorPalette.colorSteelBlue);
            s.setBgColor(ColorPalette.colorTeal);
            

            // See if is pendent to be signed
            Long idPdfOrig = (Long) r.getField("IDPDFORIG").getValue();
            Long idPdfSigned = (Long) r.getField("IDPDFSIGNED").getValue();

            SelectableRow halfcell = new SelectableRow();
            halfcell.setSelectable(true);
            halfcell.setButtonGroup(bgSkill);

            halfcell.add("Center", row);
            // Flag rule: without IDPDFORIG the flag stays blank and gray; with IDPDFORIG but no
            // IDPDFSIGNED it reads "P" in red; with both it reads "A" in lime green.
            Button2 flag = new Button2(" ");
            flag.getStyle().setBgColor(Colors.white);
            flag.getStyle().setPadding(4);
            flag.getDefaultStyle().setDecoration(StyleFactory.getInstance().tint(Colors.lightGray));
            if (idPdfOrig != null) {
                if (idPdfSigned == null) {
                    flag.setText("P");
                } else {
                    flag.setText("A");
                }
                flag.getDefaultStyle().setDecoration(StyleFactory.getInstance().tint(idPdfSigned == null ? ColorPalette.colorRed : ColorPalette.colorLimeGreen));

                
            }
            halfcell.add("West", flag);
            halfcell.setName("Label");
            halfcell.getStyle().setHeight(0);
            // A tap collapses the other rows and expands this row's description panel to 90.
            halfcell.setClickListener(evt -> {
                dimOtherRows(halfcell);
                row.getStyle().setHeight(90);
                listContainer.revalidate();
            });
            // Long press selects the row and opens its attachments
            halfcell.setLongClickListener(evt -> {
                dimOtherRows(halfcell);
                halfcell.setSelected(true);
                row.getStyle().setHeight(90);
                listContainer.revalidate();
                openAttachments();
            });
            this.listContainer.add(halfcell);            
            // Keyed by the row instance, so getSelectedDocument can map the selected component
            // back to this record.
            this.rowDocuments.put(halfcell, r);
        }
        listContainer.revalidate();

    }    
    
    /**
     * Default end of the range is the current moment; fetchDocuments adds one day to it for the
     * exclusive upper bound.
     */
    private void createEndDatePicker() {
        java.util.Date date = new java.util.Date();
        this.endDatePicker = new CalendarField("Até:", date, 1, true, true);
        this.endDatePicker.getStyle().setAlignment((byte) 2);
        this.endDatePicker.getStyle().setInsets(1, 1, 1, 1);
    }

    
    /**
     * Default start is the current time minus 180 days; for example, day 181 of a non-leap year
     * gives day 1.
     */
    private void createStartDatePicker() {
        java.util.Date date = new java.util.Date();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, -180);
        date.setTime(c.getTime().getTime());
        this.startDatePicker = new CalendarField("De:", date, 1, true, true);
        this.startDatePicker.getStyle().setAlignment((byte) 2);
        this.startDatePicker.getStyle().setInsets(1, 1, 1, 1);
    }    
    
    /**
     * Builds a titled label inside a rounded, steel-blue-bordered panel fixed at height 30.
     */
    private Panel createHeaderPanel() {
        Component label = new Button2("Lista de Impressos");
        Style s = label.getStyle();
        s.setDecoration(Border.empty());
        s.setMarginAlignment((byte) 2);
        s.setMargin(0, 0, 1, 1);
        s.setPadding(4);
        s.setAlignment((byte) 2);
        s.setInsets(1, 0, 1, 1);
        s.setBorder(Font.create(64, 1, 0));
        s.setBgColor(ColorPalette.colorForestGreen);

        Panel row = new Panel(BoxLayout.createVerticalLayout());
        row.add(label);
        row.setName("Label");
        s = row.getStyle();
        Stroke b = new Stroke(2.0F, 2, 0, 1.0F);
        s.setDecoration(RoundRectBorder.create().setShape(0).setRadius(10).setBorder(b));
        s.setMarginAlignment((byte) 2);
        s.setMargin(0, 0, 0, 2);
        s.setAlignment((byte) 2);
        s.setInsets(1, 1, 1, 1);
        s.setFgColor(ColorPalette.colorSteelBlue);
        s.setBgColor(ColorPalette.colorTeal);
        s.setHeight(30);
        return row;
    }    
    
    
    /**
     * Puts the start and end pickers side by side; buildLayout adds this row to the top of the
     * content panel.
     */
    private Panel createFilterPanel() {
        Panel row = new Panel(BoxLayout.createHorizontalLayout());
        row.add(this.startDatePicker).add(this.endDatePicker);

        return row;
    }

    /**
     * Opens the attachments of the selected row through openAttachments, the same path a long
     * press on a row takes.
     */
    private Button2 createAttachmentsButton() {
        Style s = StyleFactory.getInstance().createStyle("Button");
        s.setFgColor(ColorPalette.colorForestGreen);
        s.setBgColor(ColorPalette.colorForestGreen);
        s.setPadding(4);
        Icon icon = IconFactory.getMaterialIcon('\ue2bc', s).setSize(100);
        Button2 button = new Button2("Anexos", icon);
        button.getStyle().setPadding(4);
        button.setIconPosition(2);
        Style st = button.getDefaultStyle();
        st.setBorder(Font.create(64, 0, 8));
        st.setBgColor(ColorPalette.colorForestGreen);
        st.setFgColor(Colors.white);
        st = button.getPressedStyle();
        st.setBorder(Font.create(64, 0, 8));
        st.setBgColor(Colors.lightGray);
        st.setFgColor(Colors.lightGray);
        button.getStyle().setPadding(4);
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                openAttachments();
            }
        });
        return button;

    }
    
     /**
      * embedded and parentAction get their real values before createComponents and buildLayout,
      * since buildLayout reads them. initData then runs the blocking type lookup and the first
      * asynchronous list load, so the screen shows the loading animation as soon as it is built.
      */
     public DocumentListPanel(Session2 session, String title, boolean embedded, Button2 parentAction) {
       
        this.initialValue = -1;
        this.pendingIndex = -1;

        this.embedded = false;
        this.parentAction = null;
        this.translateTitle(title);
        this.session = session;
        IwMobileApp app = IwMobileApp.getInstance();
        app.showDebugMenu(this, 1);
        this.embedded = embedded;
        this.parentAction = parentAction;
        this.createComponents();
        this.buildLayout();
        this.initData();

    }
    
}
