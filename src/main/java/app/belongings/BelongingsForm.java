package app.belongings;

import api.DataField;
import api.Record;
import api.RecordSet;

import app.pdf.CalendarField;

import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;

import com.iw.mobile.IwMobileApp;

import events.ActionEvent;

import graphics.Colors;

import layouts.GridLayout;
import layouts.BoxLayout;

import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;

import ui.Icon;
import ui.Button2;
import ui.Stroke;
import ui.IconFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import app.admission.OriginSelectDialog;
import app.admission.SingleSelectPanel;
import app.admission.StatusPanel;

/**
 * Form for one belonging of an admission. The user picks the belonging by code or by name, then
 * sets its status, description and main image. Once the form has closed, callers read
 * getResultState and getBelongings.
 */
public class BelongingsForm extends StatusPanel{
    private ui.Panel picture;
    private Icon semImagemIcon;
    private Button2 semImagemButton;
    public final int defaultState = -1;
    /**
     * Result codes: -1 untouched, 0 cancelled, 1 confirmed, 2 only the main image was removed.
     */
    private int resultState = defaultState;
    private app.model.DialogFactory factory = new app.model.DialogFactory();
    private BelongingsForm.BelongingsData belongingsData = new BelongingsForm.BelongingsData();
    private final int defaultSynonymId = 80;
    private String path = null;
    private boolean ignoreChanges = false;

    public BelongingsForm(api.Session2 session, String title, api.Record admissionRecord, boolean local) {
        super();
        setTitle(title);
        setEnterConfig(config.CommonTransitions.create());
        setExitConfig(config.CommonTransitions.create());

        server = session;
        this.admissionRecord = admissionRecord;
        frmCadastro = new ui.Panel(BoxLayout.vertical());
        frmCadastro.setScrollableY(true);
        frmCadastro.setScrollableX(false);

        sccBelongings = factory.createInputDialogWithAction("Cód. do Pertence", true, true, false, searchByCodeCmd);
        sccBelongings.getInput().setConstraint(2);

        sccBelongingsName = factory.createInputDialogWithAction("Nome do Pertence", true, true, false,searchByNameCmd);

        idStatus = factory.createDialog(session, "Status","K_CAP_BELONGINGS_STATUS",true);
        sDescription = factory.createEditDialogWithOptions("Descrição", true, 1000, 2, 1, false);
        picture = buildPicturePanel();

        sccBelongings.getInput().addChangeListener(new events.ChangeListener(){
            @Override
            public void a(int oldValue, int newValue) {

                // The other field is cleared only while ignoreChanges is true. It starts false, so
                // user edits clear nothing until a search selection or fillFromRecord has set it
                // true.
                if(ignoreChanges == false) return;

                sccBelongingsName.clear();
            }
        });

        sccBelongingsName.getInput().addChangeListener(new events.ChangeListener(){
            @Override
            public void a(int oldValue, int newValue) {

                // Same rule as the code field: this clears the code only while ignoreChanges is
                // true.
                if(ignoreChanges == false) return;

                sccBelongings.clear();
            }
        });

        sccBelongings.getStyle().setMarginUnit((byte)2);
        sccBelongings.getStyle().setMargin(1,1,1,1);

        sccBelongingsName.getStyle().setMarginUnit((byte) 2);
        sccBelongingsName.getStyle().setMargin(1,1,1,1);

        idStatus.getStyle().setMarginUnit((byte) 2);
        idStatus.getStyle().setMargin(1,1,1,1);

        sDescription.getStyle().setMarginUnit((byte) 2);
        sDescription.getStyle().setMargin(1,1,1,1);

        cancelButton = buildCancelButton();
        confirmButton = buildConfirmButton();
        mainImageButton = buildMainImageButton();


        frmCadastro.add(sccBelongings);
        frmCadastro.add(sccBelongingsName);
        frmCadastro.add(idStatus);
        frmCadastro.add(sDescription);
        frmCadastro.add(picture);

        Border lineSpace = Border.createLine(2, Colors.lightGray);
        Border outsideSpace = Border.createEmpty();
        final ui.Panel panel = new ui.Panel(new layouts.BorderLayout());
        panel.getStyle().setBorder(Border.createCompound(lineSpace,  outsideSpace,  outsideSpace,  outsideSpace));
        panel.getStyle().setMarginUnit((byte)2);
        panel.getStyle().setMargin(1,0,0,0);

        // One row of three cells, in order: confirm, main image, cancel.
        final ui.Panel buttonPanel = new ui.Panel(new GridLayout(1,3));
        buttonPanel.getStyle().setMarginUnit((byte) 2);
        buttonPanel.getStyle().setMargin(1,1,0,0);
        buttonPanel.addChild(confirmButton);
        buttonPanel.addChild(mainImageButton);
        buttonPanel.addChild(cancelButton);

        panel.addAt("Center", buttonPanel);

        setLayout(new layouts.BorderLayout());
        addAt("Center",frmCadastro);
        addAt("South", panel);
    }

    private ui.Panel[] buildItemPanels(api.RecordSet fRecSet){
        int recCount = fRecSet.rows.size();
        ui.Panel[] itemPanels = new ui.Panel[recCount];
        int i = 0;
        int labelBg = com.iw.mobile.ColorPalette.colorForestGreen;
        int iconBg = com.iw.mobile.ColorPalette.colorSteelBlue;
        int itemBg = com.iw.mobile.ColorPalette.colorTeal;
        // One panel per row, in row order, so index i of the result matches row i. The ID field
        // must hold a Long or the cast fails.
        for(api.Record rec: fRecSet.rows){
            Long idPertence = (Long) rec.getField("ID").getValue();
            String label =  rec.getField("CodeName").getString();
            Border space = Border.createEmpty();


            ui.Component cLabel = ComponentFactory.createLabel(true, label, labelBg, false);
            cLabel.getStyle().setBorder(Border.createCompound(space, space, space, space));
            cLabel.getStyle().setMarginUnit((byte)2);
            cLabel.getStyle().setMargin(1,0,1,1);

            ui.Component cId = ComponentFactory.createTextLabel(true, idPertence.toString(), labelBg);
            cId.getStyle().setMarginUnit((byte) 2);
            cId.getStyle().setMargin(0,0,1,1);
            cId.getStyle().setAlignment(0);

            ui.Panel labels = new ui.Panel(BoxLayout.vertical());
            labels.add(cLabel).add(cId);

            ui.Panel itemPanel = new ui.Panel(layouts.BoxLayout.vertical());
            itemPanels[i] = itemPanel;
            itemPanel.addChild(labels);

            // Set layout properties
            itemPanel.getStyle().setPadding(0);
            Style s = itemPanel.getStyle();
            s.setBorder(RoundRectBorder.create().opacity(0).radius(10).border(new Stroke(2.0F, 2, 0, 1.0F)));
            s.setMarginUnit((byte) 2);
            s.setMargin(0, 1, 0, 0);


            s.setFgColor(iconBg);
            s.setBgColor(itemBg);

            i++;
        }
        return itemPanels;
    }

    /**
     * Only direct children of the panel are cleared. The picture panel and belongingsData are left
     * as they are.
     */
    private void clearFields(ui.Panel panel){
        for(ui.Component c : panel) {
            if(c instanceof app.model.DialogFactory.InputDialog){
                ((app.model.DialogFactory.InputDialog) c).setText("");
            }
            if(c instanceof app.model.DialogFactory.EditDialog){
                ((app.model.DialogFactory.EditDialog) c).setText("");
            } else if(c instanceof app.model.DialogFactory.TextDialog){
                ((app.model.DialogFactory.TextDialog) c).setText("");
            }
            else if(c instanceof CalendarField){
                ((CalendarField) c).setValue(null);
            }
            else if(c instanceof app.model.DialogFactory.ListDialog){
                ((app.model.DialogFactory.ListDialog) c).clearItems();
            }
            else if(c instanceof app.model.DialogFactory.MapSelectDialog){
                ((app.model.DialogFactory.MapSelectDialog) c).clearSelection();
            }

        }
    }

    /**
     * The picture area stacks the placeholder button and the image panel, and showImage toggles
     * which one is visible. This sets semImagemIcon, semImagemButton and imagePanel, which
     * showImage relies on.
     */
    private ui.Panel buildPicturePanel(){
        int grayColor = Colors.lightGray;
        ui.Panel picPanel = new ui.Panel(BoxLayout.stacked());
        Border s = Border.createLine(5, grayColor);
        picPanel.getStyle().setBorder(Border.createCompound(s, s, s, s));
        picPanel.getStyle().setMarginUnit((byte)2);
        picPanel.getStyle().setMargin(2,2,2,2);
        Style style = StyleFactory.getInstance().getStyle("Button");
        style.setFgColor(grayColor);
        style.setBgColor(grayColor);
        style.setAlignment(4);
        semImagemIcon = IconFactory.create('\ue3ad', style);
        semImagemIcon = semImagemIcon.scaled(256);

        semImagemButton = new Button2("Sem Imagem", semImagemIcon);
        semImagemButton.setTextPosition(2);
        semImagemButton.getStyle().setFgColor(grayColor);
        semImagemButton.getStyle().setBgColor(grayColor);
        semImagemButton.getStyle().setMarginUnit((byte)2);
        semImagemButton.getStyle().setMargin(2,2,0,0);
        picPanel.add(semImagemButton);

            this.imagePanel = new ui.Panel(new layouts.BorderLayout());
            this.imagePanel.setVisible(true);
            this.imagePanel.setHidden(false);
            picPanel.add(this.imagePanel);

        return picPanel;
    }

    private Button2 buildCancelButton(){
        int w = com.iw.mobile.ColorPalette.colorForestGreen;
        int bw = graphics.Colors.white;
        Style s = StyleFactory.getInstance().getStyle("Button");
        s.setFgColor(w);
        s.setBgColor(w);
        s.setAlignment(4);

        Icon loadingIcon = IconFactory.create('\ue5c9', s);
        loadingIcon = loadingIcon.scaled(100);
        final Button2 cancelButton = new Button2("Cancelar", loadingIcon);
        cancelButton.setTextPosition(2);
        cancelButton.getStyle().setAlignment(4);
        Style normalStyle = cancelButton.getNormalStyle();
        normalStyle.setBackgroundBorder(ui.Font.create(64, 0, 8));
        normalStyle.setBgColor(w);
        normalStyle.setFgColor(bw);
        Style focusStyle = cancelButton.getFocusStyle();
        focusStyle.setBackgroundBorder(ui.Font.create(64, 0, 8));
        focusStyle.setBgColor(graphics.Colors.lightGray);
        focusStyle.setFgColor(graphics.Colors.lightGray);
        Style pressedStyle = cancelButton.getPressedStyle();
        pressedStyle.setBackgroundBorder(ui.Font.create(64, 0, 8));
        pressedStyle.setBgColor(graphics.Colors.lightGray);
        pressedStyle.setFgColor(graphics.Colors.lightGray);
        cancelButton.getStyle().setMarginUnit((byte) 2);
        cancelButton.getStyle().setMargin(0,0,0,0);
        cancelButton.getStyle().setAlignment(4);



        cancelButton.addActionListener(new events.ActionListener() {
            public void actionPerformed(events.ActionEvent event) {

                // Set to 0 even after an image removal; the back command is then fired with a null
                // event to close the form.
                resultState = 0; //Cancelado

                ui.Application.getInstance().getCurrentScreen().getBackCommand().actionPerformed(null);
            }
        });

        return cancelButton;
    }

    private Button2 buildMainImageButton(){
        int w = com.iw.mobile.ColorPalette.colorForestGreen;
        int bw = graphics.Colors.white;
        Style s = StyleFactory.getInstance().getStyle("Button");
        s.setFgColor(w);
        s.setBgColor(w);
        s.setAlignment(4);

        // The icon glyph depends on the device platform
        int fa_info;
        if(com.iw.mobile.IwMobileApp.getInstance().isIosDevice())
            fa_info = '\ue3af';
        else
            fa_info = '\ue412';

        final Icon loadingIcon = IconFactory.create((char)fa_info, s).scaled(100);
        Button2 btnMainImage = new Button2("Imagem Principal", loadingIcon);
        btnMainImage.setTextPosition(2);
        btnMainImage.getStyle().setAlignment(4);
        Style normalStyle = btnMainImage.getNormalStyle();
        normalStyle.setBackgroundBorder(ui.Font.create(64, 0, 8));
        normalStyle.setBgColor(w);
        normalStyle.setFgColor(bw);
        Style focusStyle = btnMainImage.getFocusStyle();
        focusStyle.setBackgroundBorder(ui.Font.create(64, 0, 8));
        focusStyle.setBgColor(graphics.Colors.lightGray);
        focusStyle.setFgColor(graphics.Colors.lightGray);
        Style pressedStyle = btnMainImage.getPressedStyle();
        pressedStyle.setBackgroundBorder(ui.Font.create(64, 0, 8));
        pressedStyle.setBgColor(graphics.Colors.lightGray);
        pressedStyle.setFgColor(graphics.Colors.lightGray);
        btnMainImage.getStyle().setMarginUnit((byte) 2);
        btnMainImage.getStyle().setMargin(0,0,0,0);
        btnMainImage.getStyle().setAlignment(4);



        btnMainImage.addActionListener(new events.ActionListener() {
            public void actionPerformed(events.ActionEvent event) {

                Long imageId = null;

                if(belongingsData != null){
                    imageId = belongingsData.getImageId();
                }

                boolean bMainImage = false;

                // Tells the origin dialog whether a main image already exists.
                if(imageId != null){
                    bMainImage = true;
                }

                OriginSelectDialog options = new OriginSelectDialog(bMainImage);
                options.show();

                if (options.getSelection() == 0) {

                    // Selection 0 takes a picture with the camera, 1 opens the gallery and 2
                    // removes the main image. A null path or "." counts as nothing chosen, and a
                    // chosen image is scaled down before it is shown.
                    path = media.Camera.takePicture(480, -1);

                    try {
                        if (path != null && !".".equals(path.trim())) {
                            path = com.iw.mobile.IwMobileApp.getInstance().scaleDownImage(path);
                            showImage(path, null);
                        }
                    } catch (Exception e) {
                        app.model.MessageBox.show(app.model.MessageType.ERROR, app.model.DialogOptions.OK, "Erro ao formatar imagem.\n[" + e.getMessage() + "]");
                    }
                } else if (options.getSelection() == 1) {

                    int imFiles = 0;
                    events.ActionListener exit = new events.ActionListener() {
                        @Override
                        public void actionPerformed(events.ActionEvent event) {
                            // A null event gets no handling; otherwise the event source carries
                            // the chosen file path.
                            if (event != null) {
                                path = (String) event.getSource();
                                try {
                                    if (path != null && !".".equals(path.trim())) {
                                        path = com.iw.mobile.IwMobileApp.getInstance().scaleDownImage(path);
                                        showImage(path, null);
                                    }

                                } catch (Exception e) {
                                    app.model.MessageBox.show(app.model.MessageType.ERROR, app.model.DialogOptions.OK, "Erro ao formatar imagem.\n[" + e.getMessage() + "]");
                                }

                            }
                        }
                    };

                    ui.Application.getInstance().openGallery(exit, imFiles);

                } else if (options.getSelection() == 2) {

                    try {
                        removeMainImage();
                        // Showing with no path and no data resets the preview to the placeholder.
                        showImage(null, null);
                    } catch (Exception e) {
                        app.model.MessageBox.show(app.model.MessageType.ERROR, app.model.DialogOptions.OK, e.getMessage());
                    }

                }

            }
        });

        btnMainImage.setAutoSizeMode(true);

        // Replaces the icon given to the constructor with one built from the button's own icon
        // style, using the same glyph.
        btnMainImage.setIcon(ComponentFactory.createIcon(btnMainImage.getIconStyle(), (char)fa_info));



        return btnMainImage;
    }

    private Button2 buildConfirmButton(){
        int w = com.iw.mobile.ColorPalette.colorForestGreen;
        int bw = graphics.Colors.white;
        Style s = StyleFactory.getInstance().getStyle("Button");
        s.setFgColor(w);
        s.setBgColor(w);
        s.setAlignment(4);

        final Icon loadingIcon = IconFactory.create('\ue2e6', s).scaled(100);
        Button2 confirmButton = new Button2("Confirmar", loadingIcon);
        confirmButton.setTextPosition(2);
        confirmButton.getStyle().setAlignment(4);
        Style normalStyle = confirmButton.getNormalStyle();
        normalStyle.setBackgroundBorder(ui.Font.create(64, 0, 8));
        normalStyle.setBgColor(w);
        normalStyle.setFgColor(bw);
        Style focusStyle = confirmButton.getFocusStyle();
        focusStyle.setBackgroundBorder(ui.Font.create(64, 0, 8));
        focusStyle.setBgColor(graphics.Colors.lightGray);
        focusStyle.setFgColor(graphics.Colors.lightGray);
        Style pressedStyle = confirmButton.getPressedStyle();
        pressedStyle.setBackgroundBorder(ui.Font.create(64, 0, 8));
        pressedStyle.setBgColor(graphics.Colors.lightGray);
        pressedStyle.setFgColor(graphics.Colors.lightGray);
        confirmButton.getStyle().setMarginUnit((byte) 2);
        confirmButton.getStyle().setMargin(0,0,0,0);
        confirmButton.getStyle().setAlignment(4);



        confirmButton.addActionListener(new events.ActionListener() {
            public void actionPerformed(events.ActionEvent event) {

                if(sccBelongings.getText().trim().isEmpty() || sccBelongingsName.getText().trim().isEmpty()) {
                    app.model.MessageBox.show(app.model.MessageType.INFORMATION, app.model.DialogOptions.OK, "Selecione um pertence para continuar ...");
                    return;
                }

                if(idStatus.getIndex() ==  -1){
                    app.model.MessageBox.show(app.model.MessageType.INFORMATION, app.model.DialogOptions.OK, "Selecione o Status para continuar ...");
                    return;
                }

                Record justificative = null;

                // A change from stored status 1 to an index above 1 needs a reason from the user.
                // getStatus() is compared to getIndex() by numeric value because the Integer is
                // unboxed.
                if (idStatus.getIndex() > 1 && belongingsData != null && belongingsData.getStatus() != null && belongingsData.getStatus() == 1 && belongingsData.getStatus() != idStatus.getIndex()) {
                    //Dá baixa no pertence solicitando motivo da baixa...
                    app.model.MessageBox.show(app.model.MessageType.INFORMATION, app.model.DialogOptions.OK, "Houve alteração de status do pertence. Informe a seguir o motivo da alteração ...");

                    BelongingsExceptionForm bef = new BelongingsExceptionForm(server, "Justificar Baixa");
                    bef.show();
                    // Cancelling the justification aborts the whole confirm. Nothing is stored,
                    // resultState is unchanged and the form stays open.
                    if(bef.getResult() == 0) return; //ação cancelada

                    DataField exceptionClassification = new DataField("Classification", "Integer", bef.getMotivoId());
                    DataField exceptionType = new DataField("ExceptionType", "Integer", 6); //Baixa
                    DataField exceptionDescr = new DataField("Description", "String", bef.getJustificativaText());

                    justificative = new Record();
                    justificative.add(exceptionClassification);
                    justificative.add(exceptionType);
                    justificative.add(exceptionDescr);


                }
                else if(idStatus.getIndex() == 1  && belongingsData != null && belongingsData.getStatus() != null
                        && belongingsData.getStatus() > 1){ //Baixa estornada automaticamente

                    // Going from a status above 1 back to 1 records an automatic reversal with a
                    // null classification, without asking the user.
                    DataField exceptionType = new DataField("ExceptionType", "Integer", 7); //Estorno
                    DataField exceptionDescr = new DataField("Description", "String", "Estorno de baixa automático.");
                    DataField exceptionClassification = new DataField("Classification", "Integer", null);

                    justificative = new Record();
                    justificative.add(exceptionType);
                    justificative.add(exceptionDescr);
                    justificative.add(exceptionClassification);
                }

                // Every other transition reaches this point with justification null, which clears
                // any justification left from an earlier confirm. The admission id always comes
                // from the record given to the constructor.
                belongingsData.setAdmissionId((Long) admissionRecord.getField("ID").getValue());
                // Long.parseLong throws NumberFormatException for text that is not a plain
                // integer, e.g. " 12". The check above trims only for the emptiness test.
                belongingsData.setBelongingsId(Long.parseLong(sccBelongings.getText()));
                belongingsData.setStatus(idStatus.getIndex());
                belongingsData.setName(sccBelongingsName.getText());
                belongingsData.setDescription(sDescription.getText());

                // The image path is overwritten only when a picture was chosen in this form;
                // otherwise the value already held is kept.
                if(path != null) belongingsData.setImagePath(path);

                belongingsData.setJustification(justificative);

                //confirmar

                resultState = 1; //confirmava



                ui.Application.getInstance().getCurrentScreen().getBackCommand().actionPerformed(null);
            }
        });



        return confirmButton;
    }

    private Long obterMaxIdImagem() throws Exception
    {
        final api.RecordSet rsOutputValues = ComponentFactory.createFieldList("Max(ID) AS MAXID");

        final api.DataField filtroImagem1 = new api.DataField("WHERE","String", "ReferenceType = 30");
        final api.Record rFiltro = new api.Record();
        rFiltro.add(filtroImagem1);
        final api.RecordSet rsInputFilter = new api.RecordSet();
        rsInputFilter.add(rFiltro);

        Map params = new HashMap();
        params.put("TableName","CapAdmission");
        params.put("rsFilter",rsInputFilter);
        params.put("rsInput", rsOutputValues);
        params.put("OrderBy","ID");
        params.put("Security",0);

        api.RecordSet rsPostImage = ComponentFactory.selectRecords(server, "GlbImage", rsOutputValues, rsInputFilter, "");

        // Returns 1 when the query gives no row or a null maximum.
        Long idImagemFicha = 1L;
        if ( rsPostImage != null )
        {
            if(rsPostImage == null || rsPostImage.rows.size()<=0)
            {
                return idImagemFicha;
            }
            // MAXID may come back as Double and is then truncated by intValue, e.g. 1234.0 gives
            // 1234. Values above Integer.MAX_VALUE become Integer.MAX_VALUE.
            if(rsPostImage.rows.get(0).getField("MAXID").getType().equals("Double"))
            {

                if(rsPostImage.rows.get(0).getField("MAXID").getValue() != null)
                {
                    int i = ((Double) rsPostImage.rows.get(0).getField("MAXID").getValue()).intValue() ;
                    idImagemFicha = new Long(i);
                }
                return idImagemFicha;
            }
            else
            {
                if(rsPostImage.rows.get(0).getField("MAXID").getValue() != null)
                {
                    return (Long) rsPostImage.rows.get(0).getField("MAXID").getValue();
                }
                return idImagemFicha;
            }
        }
        return idImagemFicha;
    }

    private void removeMainImage() throws Exception{

        // A belonging with no saved id has no row to update, so removal does nothing and shows no
        // message.
        if(belongingsData == null || belongingsData.getId() == null) {
            return;
        }

        api.Record rTcduri = new api.Record();
        DataField dtImageAdmissionId = new DataField("ID", "Long", belongingsData.getId());
        DataField dtImageId = new DataField("IDIMAGEMAIN", "Long", null);
        DataField dtNewRow = new DataField("_NEWROW", "Integer", 0);
        DataField dtFieldName = new DataField("_KEYNAME", "String", "ID");
        DataField dtSetNull = new DataField("_SETNULL", "String", "|1|");

        rTcduri.add(dtImageAdmissionId);
        rTcduri.add(dtImageId);
        rTcduri.add(dtNewRow);
        rTcduri.add(dtFieldName);
        rTcduri.add(dtSetNull);

        api.RecordSet rsUpdate = new api.RecordSet();
        rsUpdate.add(rTcduri);


        Map mapCapAdmission = new HashMap();
        mapCapAdmission.put("rsInput",rsUpdate);
        // The link on the CapBelongings row (key ID) is cleared first; the image row itself is
        // marked removed afterwards.
        ComponentFactory.updateRecords(server, "CapBelongings", rsUpdate);

        // The image row is touched only when an image id is known.
        if(belongingsData.getImageId() != null) {

            rTcduri = new api.Record();
            dtImageId = new DataField("ID", "Long", belongingsData.getImageId());
            DataField dtImageRemoved = new DataField("REMOVED", "Integer", 1);
            dtNewRow = new DataField("_NEWROW", "Integer", 0);
            dtFieldName = new DataField("_KEYNAME", "String", "ID");

            rTcduri.add(dtImageId);
            rTcduri.add(dtImageRemoved);
            rTcduri.add(dtNewRow);
            rTcduri.add(dtFieldName);

            rsUpdate = new api.RecordSet();
            rsUpdate.add(rTcduri);


            mapCapAdmission = new HashMap();
            mapCapAdmission.put("rsInput", rsUpdate);
            ComponentFactory.updateRecords(server, "GlbImage", rsUpdate);
        }

        app.model.MessageBox.show(app.model.MessageType.INFORMATION, app.model.DialogOptions.OK, "Imagem principal removida !");
        // The local image id and path are cleared only after both updates succeeded. An exception
        // leaves them as they were and skips the message.
        belongingsData.setImageId(null);
        belongingsData.setImagePath(null);

        // This only replaces the untouched state. A removal followed by confirm or cancel ends as
        // 1 or 0.
        if(resultState == defaultState) resultState = 2; //apenas imagem removida;



    }

    private void showImage(String path, BelongingsForm.BelongingsData belongingsData) throws Exception
    {
        // Existing image of a saved belonging: it is downloaded only on a cache miss. Both getId()
        // and getImageId() must be non-null, since both are turned into strings.
        if(path == null && belongingsData != null) {

            String iconName = com.iw.mobile.IwMobileApp.getInstance().mainBelongingsImageName(belongingsData.getId().toString(), belongingsData.getImageId().toString());

            if(storage.LocalCache.getInstance().contains(iconName) == false) {

                new api.ImageDownloader().download(com.iw.mobile.IwMobileApp.getInstance().getActiveService().getConnection().getServer().getAddress(), com.iw.mobile.IwMobileApp.getInstance().getImageUrl(belongingsData.getImageId()), iconName, true);
            }

            loadedImage = Icon.Image(storage.LocalCache.getInstance().open(iconName));

        }
        else if(path != null) {
            // The max image id is only a starting value; fetchFileId replaces it with the id
            // returned by the upload.
            Long nextImageAdmId = this.obterMaxIdImagem();


            Long folderId = 30L;
            String sFileName = "";
            nextImageAdmId = fetchFileId(path, sFileName, nextImageAdmId, folderId);



            // The item part of the cache name is fixed at "-1" here. A newly picked image is
            // therefore cached under a name that depends only on the uploaded image id.
            String iconName = com.iw.mobile.IwMobileApp.getInstance().mainBelongingsImageName("-1", nextImageAdmId.toString());

            // Any cached entry under this name is dropped first, so the download below stores the
            // newly uploaded image.
            if(storage.LocalCache.getInstance().contains(iconName)){
                //Remove imagem anterior, se houver e carrega nova imagem.

                storage.LocalCache.getInstance().remove(iconName);
            }

            new api.ImageDownloader().download(com.iw.mobile.IwMobileApp.getInstance().getActiveService().getConnection().getServer().getAddress(),   com.iw.mobile.IwMobileApp.getInstance().getImageUrl(nextImageAdmId), iconName, true);

            loadedImage = Icon.Image(storage.LocalCache.getInstance().open(iconName));
        }
        else {
            loadedImage = null;
        }

        // Reached with null after a removal, or when neither a path nor data was given; the
        // placeholder is shown instead of the image panel.
        if(loadedImage == null){
            semImagemButton.setIcon(semImagemIcon);
            semImagemButton.setVisible(true);
            semImagemButton.setHidden(false);
            this.imagePanel.setVisible(false);
            this.imagePanel.setHidden(true);
            this.imagePanel.refresh();
        }else {
            try {
                if (ui.Application.getInstance().isUiThread()) {
                    semImagemButton.setVisible(false);
                    semImagemButton.setHidden(true);
                    this.imagePanel.addImageAt("Center", loadedImage);
                    this.imagePanel.setVisible(true);
                    this.imagePanel.setHidden(false);
                    this.imagePanel.refresh();
                } else {
                    // The runnable reads the loadedImage field when it runs, not when it is
                    // posted. A later showImage call that lands first changes which image gets
                    // added.
                    Runnable run = new Runnable() {
                        public void run() {
                            semImagemButton.setVisible(false);
                            semImagemButton.setHidden(true);
                            imagePanel.addImageAt("Center", loadedImage);
                            imagePanel.setVisible(true);
                            imagePanel.setHidden(false);
                            imagePanel.refresh();
                        }
                    };
                    ui.Application.getInstance().runOnUiThread(run);
                }
            } catch (Exception e) {
                semImagemButton.setIcon(semImagemIcon);
                semImagemButton.setVisible(true);
                semImagemButton.setHidden(false);
                this.imagePanel.setVisible(false);
                this.imagePanel.setHidden(true);
                this.imagePanel.refresh();
            }
        }

    }

    private RecordSet sortRowsBy(RecordSet rs, String fieldName) throws Exception{

        // Null or empty input is returned as the same instance, without copying.
        if(rs == null || rs.rows.isEmpty()) return rs;

        api.RecordSet result = new api.RecordSet();

        //sort rows
        LinkedHashMap<String, Record> sortedRecords = new LinkedHashMap<String, Record>();

        for (api.Record r : rs.rows) {
            // Rows are keyed by the field text plus their position, so rows sharing a value are
            // all kept. For example "Bolsa", "Anel", "Bolsa" gives three results. The TreeSet orders by
            // case-sensitive String order, so "anel" sorts after "Bolsa".
            sortedRecords.put(r.getField(fieldName).getString() + "\u0000" + sortedRecords.size(), r);
        }

        TreeSet<String> sortedValues = new TreeSet<String>(sortedRecords.keySet());

        for (String key: sortedValues) {
            result.add(sortedRecords.get(key));
        }

        return result;
    }

    /**
     * This field initializer, like searchByCodeCmd below, runs before the constructor body even
     * though it is written after it. Both actions therefore already exist when the constructor
     * hands them to the dialog factory.
     */
    ui.Action searchByNameCmd = new ui.Action("searchCmd_SCBelongingsName") {

        public void actionPerformed(ActionEvent arg0) {

            try{
                // A name search needs at least 2 characters; null or shorter text only shows a
                // warning.
                if(sccBelongingsName.getText() == null || sccBelongingsName.getText().length() < 2){
                    MessageBox.show(app.model.MessageType.ATTENTION, DialogOptions.OK, "Para pesquisa de pertences é necessário que o argumento de pesquisa tenha pelo menos 2 caracteres.");
                }
                else {

                    RecordSet rsFilter = new RecordSet();

                    Record recFilterSynonym = new Record();
                    recFilterSynonym.add(new DataField("IDSYNONYM", "Integer", defaultSynonymId));
                    recFilterSynonym.add(new DataField("CODENAME", "String", sccBelongingsName.getText()));

                    rsFilter.add(recFilterSynonym);


                    Long loginId = 0L;

                    Map<String, Object> retorno = null;
                    Map<String, Object> getDpcSqlInput = new HashMap<String, Object>();
                    getDpcSqlInput.put("ID", loginId);
                    getDpcSqlInput.put("FormID", 172L);
                    getDpcSqlInput.put("KeyIndex", -1205);
                    getDpcSqlInput.put("rsFilter", rsFilter);
                    getDpcSqlInput.put("rsInput", new RecordSet());

                    // A failed remote call is reported by the outer handler.
                    retorno = (Map<String, Object>) server.invoke("BOGetDpcExec",
                            "MtsGetExeDpcTable", "GetRecordSql", getDpcSqlInput);

                    RecordSet rsResultSearch = (RecordSet) retorno.get("rsResult");

                    if(rsResultSearch == null  || rsResultSearch.rows.isEmpty() ){

                        MessageBox.show(app.model.MessageType.ERROR, DialogOptions.OK, "Nenhum pertence encontrado.");
                        clearFields(frmCadastro);

                    }else{

                        // The item panels are built from the sorted rows, so panel i matches row i
                        // of the set passed to SingleSelectPanel.
                        RecordSet sortedRS = sortRowsBy(rsResultSearch, "CodeName");

                        if(sortedRS.rows.isEmpty()){
                            MessageBox.show(app.model.MessageType.ERROR, DialogOptions.OK, "Nenhuma pertence encontrado.");
                            clearFields(frmCadastro);
                            return;
                        }

                        final ui.Screen screen = ui.Application.getInstance().getCurrentScreen();
                        ui.Panel[] itemPanels = buildItemPanels(sortedRS);

                        final SingleSelectPanel singleSelect = new SingleSelectPanel(server, "Seleção de Pertence", sortedRS, itemPanels , null); // Show the selection list on a new dialog box
                        singleSelect.show();

                        String backTitle = IwMobileApp.getInstance().translate("TT_Back");
                        // The selection is read when the user leaves the list. Only action 1
                        // copies the choice, and a null record clears the form. Either way the
                        // screen captured before the list opened is shown again.
                        singleSelect.setBackCommand(new ui.Action(backTitle) {
                            public void actionPerformed(events.ActionEvent ev) {
                                int selectedaction = singleSelect.getSelectedAction();
                                if (selectedaction == 1)
                                {
                                    api.Record selectedRecord = singleSelect.getSelectedRecord();
                                    if(selectedRecord != null){
                                        try {
                                            // Suppresses the cross-clearing listeners while the
                                            // chosen ID and name are written into both fields.
                                            ignoreChanges = false;

                                            sccBelongings.setText( ((Long) selectedRecord.getField("ID").getValue()).toString() );

                                            sccBelongingsName.setText(selectedRecord.getField("CodeName").getString());

                                            ignoreChanges = true;
                                        }catch (Exception e){
                                            MessageBox.show(app.model.MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar o pertence.\n["+e.getMessage()+"]");
                                            clearFields(frmCadastro);
                                        }
                                    }else{
                                        clearFields(frmCadastro);
                                    }
                                }

                                screen.show();
                            }
                        });

                    }
                }

            }
            catch(Exception e){
                MessageBox.show(app.model.MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar o pertence.\n["+e.getMessage()+"]");
            }

        }
    };

    ui.Action searchByCodeCmd = new ui.Action("searchCmd_SCBelongings") {


        public void actionPerformed(ActionEvent arg0) {

            try{
                if(sccBelongings.getText() == null || sccBelongings.getText().isEmpty()){
                    MessageBox.show(app.model.MessageType.ATTENTION, DialogOptions.OK, "Informe um código de pertence para pesquisar.");
                }
                else {

                    RecordSet rsFilter = new RecordSet();

                    Record recFilterSynonym = new Record();
                    recFilterSynonym.add(new DataField("IDSYNONYM", "Integer", defaultSynonymId));
                    // The code text is parsed as a Long. Non-numeric text throws, and the outer
                    // handler reports it as a search failure.
                    recFilterSynonym.add(new DataField("ID", "Long", Long.parseLong(sccBelongings.getText())));

                    rsFilter.add(recFilterSynonym);


                    Long loginId = 0L;

                    Map<String, Object> retorno = null;
                    Map<String, Object> getDpcSqlInput = new HashMap<String, Object>();
                    getDpcSqlInput.put("ID", loginId);
                    getDpcSqlInput.put("FormID", 172L);
                    getDpcSqlInput.put("KeyIndex", -1206);
                    getDpcSqlInput.put("rsFilter", rsFilter);
                    getDpcSqlInput.put("rsInput", new RecordSet());

                    retorno = (Map<String, Object>) server.invoke("BOGetDpcExec",
                            "MtsGetExeDpcTable", "GetRecordSql", getDpcSqlInput);

                    RecordSet rsResultSearch = (RecordSet) retorno.get("rsResult");

                    if(rsResultSearch == null  || rsResultSearch.rows.isEmpty() ){

                        MessageBox.show(app.model.MessageType.ERROR, DialogOptions.OK, "Nenhum pertence encontrado.");
                        clearFields(frmCadastro);

                    }else{

                        RecordSet sortedRS = sortRowsBy(rsResultSearch, "CodeName");

                        if(sortedRS.rows.isEmpty()){
                            MessageBox.show(app.model.MessageType.ERROR, DialogOptions.OK, "Nenhum pertence encontrado.");
                            clearFields(frmCadastro);
                            return;
                        }

                        final ui.Screen screen = ui.Application.getInstance().getCurrentScreen();
                        ui.Panel[] itemPanels = buildItemPanels(sortedRS);

                        final SingleSelectPanel singleSelect = new SingleSelectPanel(server, "Seleção de Pertence", sortedRS, itemPanels, null); // Show the selection list on a new dialog box
                        singleSelect.show();

                        String backTitle = IwMobileApp.getInstance().translate("TT_Back");
                        // Same selection handling as the name search: only action 1 copies ID and
                        // CodeName, a null record clears the form.
                        singleSelect.setBackCommand(new ui.Action(backTitle) {
                            public void actionPerformed(events.ActionEvent ev) {
                                int selectedaction = singleSelect.getSelectedAction();
                                if (selectedaction == 1)
                                {
                                    api.Record selectedRecord = singleSelect.getSelectedRecord();
                                    if(selectedRecord != null){
                                        try {
                                            ignoreChanges = false;

                                            sccBelongings.setText( ((Long) selectedRecord.getField("ID").getValue()).toString() );

                                            sccBelongingsName.setText(selectedRecord.getField("CodeName").getString());

                                            ignoreChanges = true;
                                        }catch (Exception e){
                                            MessageBox.show(app.model.MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar o pertence.\n["+e.getMessage()+"]");
                                            clearFields(frmCadastro);
                                        }
                                    }else{
                                        clearFields(frmCadastro);
                                    }
                                }

                                screen.show();
                            }
                        });

                    }
                }

            }
            catch(Exception e){
                MessageBox.show(app.model.MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar o pertence.\n["+e.getMessage()+"]");
            }

        }
    };

    /**
     * Holds the values of one belonging. As an inner class, each instance is tied to a form. It is
     * filled by fillFromRecord and by the confirm button.
     */
    public class BelongingsData {

        private Long id;
        private Long admissionId;
        private Long belongingsId;
        private Long imageId;
        private String name;
        private Integer status;
        private Integer kind;
        private String description;
        private String imagePath;
        private api.Record justification;

        public String getDescription() {
            return description;
        }

        public api.Record getJustification() {
            return justification;
        }

        public Long getId() {
            return id;
        }

        public Long getAdmissionId() {
            return admissionId;
        }

        public Long getImageId() {
            return imageId;
        }

        public String getImagePath() {
            return imagePath;
        }

        public Integer getKind() {
            return kind;
        }

        public Long getBelongingsId() {
            return belongingsId;
        }

        public String getName() {
            return name;
        }

        public Integer getStatus() {
            return status;
        }

        public final void setDescription(String description) {
            this.description = description;
        }

        public final void setJustification(api.Record justification) {
            this.justification = justification;
        }

        public final void setId(Long id) {
            this.id = id;
        }

        public final void setAdmissionId(Long admissionId) {
            this.admissionId = admissionId;
        }


        public final void setImageId(Long imageId) {
            this.imageId = imageId;
        }

        public final void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public final void setBelongingsId(Long belongingsId) {
            this.belongingsId = belongingsId;
        }

        public final void setName(String name) {
            this.name = name;
        }

        public final void setStatus(Integer status) {
            this.status = status;
        }
    }
    /**
     * Returns the same instance the form writes into, so later changes by the form are visible to
     * the caller.
     */
    public BelongingsForm.BelongingsData getBelongings()
    {
        return belongingsData;
    }

    public int getResultState() {
        return resultState;
    }

    /**
     * Expects the fields IDAdmission and SCBelongings, and SCBelongings must be non-null since it
     * is turned into text. ID is copied only when present.
     */
    public void fillFromRecord(api.Record rec){

        if(rec.getField("ID").getValue() != null )belongingsData.setId( (Long)rec.getField("ID").getValue() );
        belongingsData.setAdmissionId((Long) rec.getField("IDAdmission").getValue() );


        belongingsData.setBelongingsId( (Long) rec.getField("SCBelongings").getValue());

        // Held false while both text fields are filled, so their change listeners do not clear
        // each other. It is set true afterwards, and from then on a user edit in either field
        // clears the other.
        ignoreChanges = false;
        sccBelongings.setText(belongingsData.getBelongingsId().toString());

        if(rec.getField("SCBelongingsName").getValue() != null) {
            belongingsData.setName( rec.getField("SCBelongingsName").getString() );

            sccBelongingsName.setText(belongingsData.getName());
        }

        ignoreChanges = true;

        // Status, description and image are applied only when present; absent values leave what
        // the form already shows.
        if(rec.getField("Status").getValue() != null ) {
            belongingsData.setStatus((Integer) rec.getField("Status").getValue());

            idStatus.setIndexOrClear(belongingsData.getStatus());
        }

        if(rec.getField("Description").getValue() != null) {
            belongingsData.setDescription(rec.getField("Description").getString());
            sDescription.setText(belongingsData.getDescription());
        }
        if(rec.getField("IDImageMain").getValue() != null ) {
            belongingsData.setImageId((Long) rec.getField("IDImageMain").getValue());

            try{

                // Image errors are reported to the user, not thrown, so the rest of the fill
                // stands.
                showImage(null, belongingsData);

            }catch (Exception e){
                MessageBox.show(app.model.MessageType.ERROR, DialogOptions.OK, "Erro ao exibir imagem do pertence.\n["+e.getMessage()+"]");
            }
        }

    }

    private app.model.DialogFactory.InputDialog sccBelongings;
    private app.model.DialogFactory.InputDialog sccBelongingsName;
    private app.model.DialogFactory.MapSelectDialog idStatus;
    private app.model.DialogFactory.EditDialog sDescription;

    Icon loadedImage = null;
    api.Session2 server;
    private final api.Record admissionRecord;

    private ui.Panel frmCadastro;
    private ui.Panel imagePanel;
    private final Button2 cancelButton;
    private final Button2 confirmButton;
    private final Button2 mainImageButton;

    // Uploads the file and returns the id the service assigned to it
    private Long fetchFileId(String filePath, String fileName, Long folderId, Long referenceType) throws Exception
    {
        Long imageTableId = null;

        String sSessionKey = com.iw.mobile.IwMobileApp.getInstance().getActiveService().getSession().getKey();

        Date dt=new Date();

        try
        {

            Map tableIdMap = com.iw.mobile.IwMobileApp.getInstance().getActiveService().uploadFile(sSessionKey, folderId, referenceType, fileName, filePath);
            // Keeps the value of the last entry the iterator yields. An empty map leaves null,
            // which raises the error below.
            Iterator it = tableIdMap.entrySet().iterator();

            while(it.hasNext())
            {
                Map.Entry pairs = (Map.Entry)it.next();
                imageTableId=(Long)pairs.getValue();
            }

            if(imageTableId==null)
            {
                throw new Exception("Erro ao carregar o arquivo");
            }

            return imageTableId;

        }
        catch(Exception e)
        {
            // Every failure leaves as a ServiceException. A ServiceException keeps its error. Any
            // other exception, including the empty-map case, becomes one with a fresh
            // ServiceError that carries its message, if it has one.
            if(e instanceof api.ServiceException) {
                throw new api.ServiceException(((api.ServiceException) e).getError());
            }
            else {
                String errorMessage = e.getMessage();
                if(errorMessage!=null){
                    throw new api.ServiceException(new api.ServiceError(-10, 0, errorMessage, errorMessage));
                }
                else
                {
                    throw new api.ServiceException(new api.ServiceError());
                }
            }
        }

    }
}
