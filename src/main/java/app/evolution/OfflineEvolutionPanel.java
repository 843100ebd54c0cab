/*
 * Shows the evolutions held in the offline cache as selectable cards, with footer buttons that act
 * on the selected card. The constructor builds the buttons, lays them out, and then fills the
 * list. reloadCards rebuilds both the rows and the itemByCard map from the cache, and
 * getSelectedItem uses that map to turn the selected row back into its Evolution. Edit, summary
 * and sync open another screen whose back action returns here and reloads. Delete hands the key to
 * the cache and reloads. Share zips the evolution file with the cached reference files, shares the
 * zip, and deletes it.
 */
package app.evolution;

import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.Evolution;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.StyledButton;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import com.iw.mobile.OfflineCache;
import graphics.Colors;
import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button;
import ui.Button2;
import ui.ButtonGroup;
import ui.Component;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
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
import zip.ZipEntry;
import zip.ZipWriter;
import storage.BufferedInput;
import storage.FileStore;
import storage.LocalCache;
import app.admission.StatusPanel;
import app.admission.SummaryRecordScreen;
import toast.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class OfflineEvolutionPanel extends StatusPanel {
    /**
     * Holds one SelectableRow per cached evolution. It is package-private because
     * RefreshViewListener refreshes it after a row is clicked.
     */
    Panel cardList;
    /**
     * Maps each SelectableRow to the Evolution it shows. It is a raw map, so reads must cast. It
     * is rebuilt together with the rows, so a row from an older build is no longer a key.
     */
    private HashMap itemByCard;
    private Button2 searchButton;
    private Button2 summaryButton;
    private Button2 syncButton;
    private Button editButton;
    private Button2 shareButton;
    private Button2 deleteButton;

    public OfflineEvolutionPanel(){
        // The title reflects the online state only at construction time and does not change if
        // connectivity changes later.
        String s = IwMobileApp.getInstance().isOnline() ? this.translate("TT_Sync_Evol_Offline") : this.translate("TT_Edit_Evol_Offline");
        this.setTitle(s);

        this.setOpaque(false);

        // createControls must run first, because buildLayout adds the buttons it creates and
        // reloadCards uses cardList and searchButton. With the order reversed, those fields would
        // still be null.
        this.createControls();
        this.buildLayout();
        this.reloadCards();
    }

    // Dims the panels of every row except the given one
    final void deselectOthers(SelectableRow item){
        for(int i1 = 0; i1 < this.cardList.getComponentCount(); ++i1) {
            Component c = this.cardList.getComponent(i1);
            // The clicked row is skipped. Only direct Panel children of the other rows are dimmed,
            // and 30 is the same opacity populateCards gives every card, so those rows return to
            // the unselected look.
            if (c instanceof SelectableRow && c != item) {
                for(int j1 = 0; j1 < ((SelectableRow)c).getComponentCount(); ++j1){
                    Component component = ((SelectableRow)c).getComponent(j1);

                    if (component instanceof Panel) {
                        Panel panel = (Panel)component;
                        panel.getStyle().setOpacity(30);
                    }
                }
            }
        }
    }

    private void reloadCards(){
        // A new map replaces the old one, so evolutions from an earlier build cannot be returned
        // by getSelectedItem after a reload.
        this.itemByCard = new HashMap();
        this.cardList.removeAll();
        this.cardList.revalidate();
        this.populateCards();
        // Reloading always leaves the search button enabled.
        this.searchButton.setEnabled(true);
    }

    private void createControls() {
        this.cardList = new Panel(BoxLayout.defaultLayout());
        this.cardList.setOpaque(true);
        this.cardList.setScrollable(false);

        this.searchButton = createSearchButton();
        this.summaryButton = createSummaryButton();
        this.syncButton = createSyncButton();
        this.editButton = createEditButton();
        this.shareButton = createShareButton();
        this.deleteButton = createDeleteButton();
    }

    private void populateCards(){
        IwMobileApp app = IwMobileApp.getInstance();

        this.cardList.removeAll();
        this.itemByCard.clear();

        // All rows of one build are put in this single group, and a new group is created on each
        // rebuild.
        ButtonGroup group = new ButtonGroup();

        Icon icon = IwMobileApp.getInstance().getResourceFor("iw02-icone-ficha_tecnica-on.png");

        if (icon != null) {
            icon.setSize(50);
        }

        // Cards appear in the iteration order of the cache's evolution collection. An empty cache
        // leaves the list with no rows.
        Iterator itEvolutions = OfflineCache.getInstance().getEvolutions().iterator();

        while(itEvolutions.hasNext()) {
            Evolution evolution = (Evolution)itEvolutions.next();

            // For example, title "Curativo" with record id 42 gives "Curativo [42]".
            String title = evolution.getTitle() + " [" + evolution.getRecordId() + "]";
            String templateName = "Template: " + evolution.getTemplateName();
            // getSavedAt is treated as epoch milliseconds and converted twice: once for the date
            // part and once for the time in parentheses.
            String savedAt = "Salva em: " + app.formatDateBr(new Date(evolution.getSavedAt())) + " (" + app.formatTime(new Date(evolution.getSavedAt())) + ")";

            Border emptySpacing = Border.zero();
            // Each of the three labels gets zero padding, a border on only one side, and opacity
            // 0, so the card panel behind them sets the visible background.
            Component titleLabel = ComponentFactory.createTitledLabel(true, title, ColorPalette.colorForestGreen, false);
            titleLabel.getStyle().setPadding(Border.of(emptySpacing, emptySpacing, emptySpacing, emptySpacing));
            titleLabel.getStyle().setBorderStyle((byte)2);
            titleLabel.getStyle().setBorderSides(0, 0, 1, 0);
            titleLabel.getStyle().setOpacity(0);

            Component templateLabel = ComponentFactory.createLabel(true, templateName, Colors.gray, false);
            templateLabel.getStyle().setPadding(Border.of(emptySpacing, emptySpacing, emptySpacing, emptySpacing));
            templateLabel.getStyle().setBorderStyle((byte)2);
            templateLabel.getStyle().setBorderSides(0, 0, 1, 0);
            templateLabel.getStyle().setOpacity(0);

            Component savedLabel = ComponentFactory.createLabel(true, savedAt, Colors.gray, false);
            savedLabel.getStyle().setPadding(Border.of(emptySpacing, emptySpacing, emptySpacing, emptySpacing));
            savedLabel.getStyle().setBorderStyle((byte)2);
            savedLabel.getStyle().setBorderSides(0, 0, 1, 0);
            savedLabel.getStyle().setOpacity(0);

            Panel panel = new Panel(BoxLayout.flowLayout());
            panel.add(titleLabel);
            panel.add(templateLabel);
            panel.add(savedLabel);
            Style style = panel.getStyle();

            // The card panel gets a rounded stroke border with margin 10. Its opacity of 30 is the
            // unselected state that deselectOthers restores and RefreshViewListener raises to 90.
            Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
            style.setPadding(RoundRectBorder.builder().withPadding(0).withMargin(10).withBorder(border));
            style.setBorderStyle((byte)2);
            style.setBorderSides(0, 1, 0, 0);
            style.setForeground(ColorPalette.colorSteelBlue);
            style.setBackground(ColorPalette.colorTeal);
            panel.getStyle().setOpacity(30);

            SelectableRow item = new SelectableRow();
            item.setSelectable(true);
            item.setGroup(group);
            item.addComponent("Center", panel);
            item.setLabel("Label");
            item.getStyle().setOpacity(0);
            // The listener receives both the row and its inner card panel, so a click can
            // highlight this card and dim all the others.
            item.addActionListener(RefreshViewListener.create(this, item, panel));
            this.cardList.add(item);
            // The row object is the key, which is what getSelectedItem looks up after scanning
            // cardList.
            this.itemByCard.put(item, evolution);
        }

        this.cardList.refresh();
    }

    /**
     * Writes every named LocalCache file into a zip at targetFileName, one entry per file. Any
     * IOException reaches createShareZip, which then deletes the partial zip.
     */
    private void writeZip(String[] fileNames, String targetFileName) throws IOException {
        OutputStream cacheFS = FileStore.getInstance().openForWrite(targetFileName);
        ZipWriter zw = new ZipWriter(cacheFS);

        try {
            // A single 6144-byte buffer is reused for every file, and each read asks for at most
            // that many bytes.
            byte[] buffer = new byte[6144];

            for(int i = 0; i < fileNames.length; ++i) {
                InputStream is = LocalCache.getInstance().openStream(fileNames[i]);
                BufferedInput reader = new BufferedInput(is, 6144);

                try {
                    // The entry name is the text after the last '/'. For example, "a/b/c.json"
                    // becomes "c.json". A name without '/' gives lastIndexOf -1, plus one is 0, so
                    // the whole name is kept.
                    ZipEntry ze = new ZipEntry(fileNames[i].substring(fileNames[i].lastIndexOf("/") + 1));
                    zw.putNextEntry(ze);

                    int l;
                    // read returns -1 at end of stream. Only the l bytes actually read are
                    // written, so a short final chunk is copied exactly.
                    while((l = reader.read(buffer, 0, 6144)) != -1) {
                        zw.write(buffer, 0, l);
                    }
                } finally {
                    reader.close();
                }
            }
        } finally {
            // The zip writer is closed even when a file fails partway through. Each file's reader
            // is closed in its own inner finally.
            zw.close();
        }
    }

    private Button createEditButton(){
        Icon icon = IwMobileApp.getInstance().getResourceFor("iw02-icone-editar-on.png");

        StyledButton button = new StyledButton();
        button.setIcon(icon);
        button.setPrimary(true);

        // Opens the editor only when a row is selected. Otherwise it shows an information box
        // asking the user to pick a line.
        button.addActionListener(new ActionListener(){
            private void openEditor(Evolution selectedEvolution){
                Screen offlineEvolutionEditorScreen = (Screen)(new OfflineEvolutionEditor(selectedEvolution));
                String translation = OfflineEvolutionPanel.this.translate("TT_Back");
                // The back action returns to this panel and then reloads the cards, so changes
                // made in the editor appear in the list.
                offlineEvolutionEditorScreen.setBackAction(new Action(translation) {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        OfflineEvolutionPanel.this.goBack();
                        OfflineEvolutionPanel.this.reloadCards();
                    }
                });
                offlineEvolutionEditorScreen.show();
            }

            @Override
            public void actionPerformed(ActionEvent e){
                if(OfflineEvolutionPanel.this.getSelectedItem() != null){
                    openEditor(OfflineEvolutionPanel.this.getSelectedItem());
                }
                else{
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione uma linha.");
                }
            }
        });

        return button;
    }

    private String createShareZip(String offlineEvolutionDir){
        // The zip is created in the file store directory and named after the evolution. For
        // example, directory "/data/" and file "evo1" give "/data/evo1.zip".
        String zipFile = FileStore.getInstance().getDirectory() + offlineEvolutionDir + ".zip";
        // Every name in the local cache is listed. collectZipFiles keeps only the reference files,
        // plus the evolution's own file.
        String[] cacheFolders = LocalCache.getInstance().listNames();
        String[] fileNames = this.collectZipFiles(offlineEvolutionDir, cacheFolders);

        try {
            this.writeZip(fileNames, zipFile);
        }
        catch (IOException ex) {
            System.out.println(ex.getMessage());
            FileStore.getInstance().delete(zipFile);
            return null;
        }

        return zipFile;
    }

    private Button2 createDeleteButton(){
        // The shared "Button" style is used only to render the glyph icon. The button's own normal
        // and hover styles are set separately below.
        Style style = StyleFactory.getInstance().getStyle("Button");
        style.setForeground(ColorPalette.colorForestGreen);
        style.setBackground(ColorPalette.colorForestGreen);
        style.setRadius(4);
        Icon trashIcon = IconFactory.createIcon('\ue92e', style).resized(100);

        Button2 button = new Button2("Excluir", trashIcon);
        button.getStyle().setRadius(4);
        button.setIconPosition(2);

        Style normalStyle = button.getNormalStyle();
        // The normal and hover states use the same border and the same light gray foreground. They
        // differ only in background, which is forest green normally and light gray on hover.
        normalStyle.setBorder(Font.createBorder(64, 0, 8));
        normalStyle.setBackground(ColorPalette.colorForestGreen);
        normalStyle.setForeground(Colors.lightGray);

        Style hoverStyle = button.getHoverStyle();
        hoverStyle.setBorder(Font.createBorder(64, 0, 8));
        hoverStyle.setBackground(Colors.lightGray);
        hoverStyle.setForeground(Colors.lightGray);

        button.addClickListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(OfflineEvolutionPanel.this.getSelectedItem() != null){
                    // Nothing is touched unless the user answers yes in the confirmation dialog.
                    boolean response = MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Confirmar a remoção da evolução off-line selecionada ? (s/n)");

                    if(response){
                        // The selected evolution's key is passed to takeCached, and then the cards
                        // are rebuilt from the cache so the list matches its new contents.
                        OfflineCache.getInstance().takeCached(OfflineEvolutionPanel.this.getSelectedItem().getKey());
                        OfflineEvolutionPanel.this.reloadCards();
                    }
                }
                else{
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione uma linha.");
                }
            }
        });

        return button;
    }

    private Button2 createSearchButton(){
        Style style = StyleFactory.getInstance().getStyle("Button");
        style.setForeground(ColorPalette.colorForestGreen);
        style.setBackground(ColorPalette.colorForestGreen);
        style.setRadius(4);
        Icon searchIcon = IconFactory.createIcon('\ue8b6', style).resized(100);

        Button2 button = new Button2("Pesquisar", searchIcon);
        button.getStyle().setRadius(4);
        button.setIconPosition(2);

        Style normalStyle = button.getNormalStyle();
        normalStyle.setBorder(Font.createBorder(64, 0, 8));
        normalStyle.setBackground(ColorPalette.colorForestGreen);
        normalStyle.setForeground(Colors.lightGray);

        Style hoverStyle = button.getHoverStyle();
        hoverStyle.setBorder(Font.createBorder(64, 0, 8));
        hoverStyle.setBackground(Colors.lightGray);
        hoverStyle.setForeground(Colors.lightGray);

        button.addClickListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               // Searching does no filtering. It simply rebuilds the card list from the current
               // cache contents.
               OfflineEvolutionPanel.this.reloadCards();
            }
        });

        return button;
    }

    private Button2 createShareButton(){
        Style style = StyleFactory.getInstance().getStyle("Button");
        style.setForeground(ColorPalette.colorForestGreen);
        style.setBackground(ColorPalette.colorForestGreen);
        style.setRadius(4);
        Icon searchIcon = IconFactory.createIcon('\ue80d', style).resized(100);

        Button2 button = new Button2("Compart.", searchIcon);
        button.getStyle().setRadius(4);
        button.setIconPosition(2);

        Style normalStyle = button.getNormalStyle();
        normalStyle.setBorder(Font.createBorder(64, 0, 8));
        normalStyle.setBackground(ColorPalette.colorForestGreen);
        normalStyle.setForeground(Colors.lightGray);

        Style hoverStyle = button.getHoverStyle();
        hoverStyle.setBorder(Font.createBorder(64, 0, 8));
        hoverStyle.setBackground(Colors.lightGray);
        hoverStyle.setForeground(Colors.lightGray);

        button.addClickListener(new ActionListener() {
            // Builds the zip, hands it to the platform share call with a generic binary MIME type,
            // shows a toast, and then deletes the zip.
            private void shareEvolution(Evolution selectedEvolution){
                //Create local zip file
                String zipFileName = createShareZip(selectedEvolution.getFileName());
                // A null name means createShareZip failed and already removed the partial file, so
                // the method stops without sharing.
                if (zipFileName == null) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Não foi possível gerar o arquivo para compartilhar.");
                    return;
                }
                //Share the zip file
                Application.getInstance().shareFile("teste", zipFileName, "application/octet-stream");

                // The toast's exceptions are swallowed so that a toast failure cannot prevent the
                // temporary zip from being deleted on the next step, right after shareFile
                // returns.
                try {
                    Toast.makeText(IwMobileApp.getInstance().getPayload(), zipFileName + " foi compartilhado.", 1).show();
                } catch (Exception e) {

                }

                //Delete temp file
                FileStore.getInstance().delete(zipFileName);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                if(OfflineEvolutionPanel.this.getSelectedItem() != null){
                    shareEvolution(OfflineEvolutionPanel.this.getSelectedItem());
                }
                else{
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione uma linha.");
                }
            }
        });

        return button;
    }

    private Button2 createSummaryButton(){
        Style style = StyleFactory.getInstance().getStyle("Button");
        style.setForeground(ColorPalette.colorForestGreen);
        style.setBackground(ColorPalette.colorForestGreen);
        style.setRadius(4);
        Icon searchIcon = IconFactory.createIcon('\ue873', style).resized(100);

        Button2 button = new Button2("Síntese", searchIcon);
        button.getStyle().setRadius(4);
        button.setIconPosition(2);

        Style normalStyle = button.getNormalStyle();
        normalStyle.setBorder(Font.createBorder(64, 0, 8));
        normalStyle.setBackground(ColorPalette.colorForestGreen);
        normalStyle.setForeground(Colors.lightGray);

        Style hoverStyle = button.getHoverStyle();
        hoverStyle.setBorder(Font.createBorder(64, 0, 8));
        hoverStyle.setBackground(Colors.lightGray);
        hoverStyle.setForeground(Colors.lightGray);

        button.addClickListener(new ActionListener() {
            private void openSummary(){
                // The record id is read from the current selection. actionPerformed calls this
                // method only after checking that a selection exists, so the lookup does not
                // return null here.
                final long recordId = OfflineEvolutionPanel.this.getSelectedItem().getRecordId();
                Screen summaryRecordScreen = (Screen)(new SummaryRecordScreen(recordId, false));
                String translation = OfflineEvolutionPanel.this.translate("TT_Back");
                // As with the editor, going back returns here and reloads the cards.
                summaryRecordScreen.setBackAction(new Action(translation) {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        OfflineEvolutionPanel.this.goBack();
                        OfflineEvolutionPanel.this.reloadCards();
                    }
                });
                summaryRecordScreen.show();

            }

            @Override
            public void actionPerformed(ActionEvent e) {
                if(OfflineEvolutionPanel.this.getSelectedItem() != null) {
                    openSummary();
                }
                else{
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione uma linha.");
                }
            }
        });

        return button;
    }

    private Button2 createSyncButton(){
        Style style = StyleFactory.getInstance().getStyle("Button");
        style.setForeground(ColorPalette.colorForestGreen);
        style.setBackground(ColorPalette.colorForestGreen);
        style.setRadius(4);
        Icon syncIcon = IconFactory.createIcon('\ue627', style).resized(100);

        Button2 button = new Button2("Sincronizar", syncIcon);
        button.getStyle().setRadius(4);
        button.setIconPosition(2);

        Style normalStyle = button.getNormalStyle();
        normalStyle.setBorder(Font.createBorder(64, 0, 8));
        normalStyle.setBackground(ColorPalette.colorForestGreen);
        normalStyle.setForeground(Colors.lightGray);

        Style hoverStyle = button.getHoverStyle();
        hoverStyle.setBorder(Font.createBorder(64, 0, 8));
        hoverStyle.setBackground(Colors.lightGray);
        hoverStyle.setForeground(Colors.lightGray);

        button.addClickListener(new ActionListener() {
        private Screen openSync(Evolution selectedEvolution){
            // Opens the evolution form for the selected evolution, with a back action that returns
            // and reloads. The form is returned so the caller can register it as the previous
            // screen.
            Screen evolutionForm = (Screen)(new EvolutionForm(selectedEvolution));
            String translation = OfflineEvolutionPanel.this.translate("TT_Back");
            evolutionForm.setBackAction(new Action(translation) {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    OfflineEvolutionPanel.this.goBack();
                    OfflineEvolutionPanel.this.reloadCards();
                }
            });
            evolutionForm.show();
            return evolutionForm;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // When offline, a click does nothing and shows no message.
            if(IwMobileApp.getInstance().isOnline()) {
                if (OfflineEvolutionPanel.this.getSelectedItem() != null) {
                    // The app's main screen is set to this panel before the form opens, and the
                    // form is recorded as the previous screen after show returns.
                    IwMobileApp.getInstance().setMainScreen(OfflineEvolutionPanel.this);
                    Screen evolutionForm = openSync(OfflineEvolutionPanel.this.getSelectedItem());

                    IwMobileApp.getInstance().setPreviousScreen(evolutionForm);

                }
                else {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione uma linha.");
                }
            }
        }});

        return button;
    }

    // The evolution's own file plus every cached offline reference file
    private String[] collectZipFiles(String selectedEvolutionDir, String[] cacheFolders){
        ArrayList fileNamesArrayList = new ArrayList<String>();
        // The evolution's own file always comes first. After it come cache names with the
        // reference prefix, in listing order. For example, "evo1" with cache names ["evo1",
        // "StringTDaddEvolutionOfflineRef_7", "misc"] gives ["evo1",
        // "StringTDaddEvolutionOfflineRef_7"].
        fileNamesArrayList.add(selectedEvolutionDir);

        for(String strTDaddEvolution : cacheFolders){
            if(strTDaddEvolution.startsWith("StringTDaddEvolutionOfflineRef_")){
                fileNamesArrayList.add(strTDaddEvolution);
            }
        }

        // Copies the list into an array of exactly its size, keeping insertion order.
        String[] fileNames = new String[fileNamesArrayList.size()];
        int i = 0;
        for(Iterator it = fileNamesArrayList.iterator(); it.hasNext();){
                fileNames[i] = (String)it.next();
                ++i;
            }
        return fileNames;
    }

    private Evolution getSelectedItem(){
        // Scans rows in display order and returns the Evolution of the first selected row. It
        // returns null when no row is selected or when the selected row is not a key in
        // itemByCard.
        for(int i1 = 0; i1 < this.cardList.getComponentCount(); ++i1) {
            Component c = this.cardList.getComponent(i1);
            if (c instanceof SelectableRow) {
                SelectableRow item = (SelectableRow)c;

                if(item.isSelected()){
                    return (Evolution)this.itemByCard.get(item);
                }
            }
        }
        return null;
    }

    private void buildLayout(){
        // The footer gets a 1-pixel light gray line on one side, set through its padding border,
        // and holds a one-row grid of five columns.
        Panel pnlFooter = new Panel(new BorderLayout());
        Border spacing = Border.withBorder(1, Colors.lightGray);
        Border spacingZero = Border.zero();
        Border border = Border.of(spacing, spacingZero, spacingZero, spacingZero);
        pnlFooter.getStyle().setPadding(border);
        Panel pnlFooter2 = new Panel(new GridLayout(1, 5));
        Style style = pnlFooter2.getStyle();
        style.setBorderStyle((byte)2);
        style.setBorderSides(0, 1, 1, 1);

        // The grid takes search, summary, sync, share and delete, in that order, one button per
        // column.
        pnlFooter2.add(searchButton);
        pnlFooter2.add(summaryButton);
        pnlFooter2.add(syncButton);
        pnlFooter2.add(shareButton);
        pnlFooter2.add(deleteButton);
        pnlFooter.add("Center", pnlFooter2);
        setLayout(new BorderLayout());
        // The card list fills the center and the footer is docked at the bottom.
        this.add("Center", this.cardList);
        this.add("South", pnlFooter);
    }
}
