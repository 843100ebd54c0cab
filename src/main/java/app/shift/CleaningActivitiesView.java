/*
 * Lists the cleaning activities assigned to the session's professional and lets the user record
 * each one as done or not done, or read its instructions. The constructor builds the buttons, then
 * the layout, then calls loadActivities, which empties the list, queries the remote service and
 * adds one ActivityItem card per row. Periodic rows are hidden until their period has passed since
 * the last realization at the same attendance place, which a second query per place fetches. Each
 * card's save methods send an update record to the service and, on success, call the outer
 * loadActivities so every card is rebuilt from fresh data.
 */
package app.shift;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;

import app.admission.BaseScreen;
import app.admission.TextEditPanel;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.SettingsHandler;
import app.pdf.StyledButton;
import app.table.TableLayout;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import graphics.Colors;

import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button;
import ui.Button2;
import ui.Component;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;

import cards.CardContainer;
import events.ActionEvent;
import events.ActionListener;

import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;

import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Screen that owns the scrolling list and the bottom button bar; the inner ActivityItem cards
 * reach back into it for the session and for loadActivities.
 */
public class CleaningActivitiesView extends BaseScreen
{
    /**
     * Supplies the professional id used as the query filter in loadActivities and as
     * IDProfessional in every save; package-private, and read by the inner cards.
     */
    Session2 session;
    
    /**
     * Created in buildLayout and emptied and refilled by every loadActivities call, so
     * loadActivities must not run before buildLayout.
     */
    private Panel activityPanel;
    /**
     * Replaced by a new panel on each load that returns rows; when a load returns no rows, the old
     * instance is no longer attached because activityPanel was already emptied.
     */
    private Panel rowsPanel;
    
    private Button2 searchButton;
    /**
     * Created in initComponents; the settings button looks up its listener at click time, not when
     * the button is built.
     */
    private SettingsHandler settingsHandler;
    private Button2 settingsButton;
    
    public CleaningActivitiesView(Session2 session, String title) 
    {
        setTitle(title);

        this.session = session;
        IwMobileApp.getInstance().showDebugMenu(this, 1);
        // The screen itself does not scroll vertically; activityPanel scrolls instead, so the
        // bottom bar stays in place.
        setScrollableY(false);

        // The order matters: initComponents must create the two buttons before buildLayout adds
        // them to the bar, and buildLayout must create activityPanel before loadInitialData fills
        // it.
        setupEvents();
        initComponents();
        buildLayout();
        loadInitialData();
    }
    
    /**
     * Builds the bar button whose click reruns loadActivities; its icon is drawn with a style
     * whose foreground and background are both forest green.
     */
    private Button2 createSearchButton()
    {
        Style searchShadowStyle = StyleFactory.getInstance().getStyle("Button");
        searchShadowStyle.setBgColor(ColorPalette.colorForestGreen);
        searchShadowStyle.setFgColor(ColorPalette.colorForestGreen);
        searchShadowStyle.setAlignment(4);        
        Icon searchImg = IconFactory.createMaterial('\ue8b6', searchShadowStyle).scaled(100);
                
        Button2 btnSearch = new Button2("Pesquisar", searchImg);
        btnSearch.setTextPosition(2);
        
        // Selected state shows forest-green text on light gray; the pressed state below uses light
        // gray for both text and background.
        Style btnSearchStyle = btnSearch.getSelectedStyle();
        btnSearchStyle.setFont(Font.create(64, 0, 8));
        btnSearchStyle.setFgColor(ColorPalette.colorForestGreen);
        btnSearchStyle.setBgColor(Colors.lightGray);
        
        Style btnSearchStyle2 = btnSearch.getPressedStyle();
        btnSearchStyle2.setFont(Font.create(64, 0, 8));
        btnSearchStyle2.setFgColor(Colors.lightGray);
        btnSearchStyle2.setBgColor(Colors.lightGray);
        
        btnSearch.getAllStyles().setAlignment(4);
                
        
        // No try block is needed here, because loadActivities catches its own exceptions and shows
        // them in an error box.
        btnSearch.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                loadActivities();
            }
        });
        
        return btnSearch;
    }
    
    /**
     * Same styling pattern as the search button, with a different icon and label; its click is
     * forwarded to settingsHandler.
     */
    private Button2 createSettingsButton()
    {
        Style settingsShadowStyle = StyleFactory.getInstance().getStyle("Button");
        settingsShadowStyle.setBgColor(ColorPalette.colorForestGreen);
        settingsShadowStyle.setFgColor(ColorPalette.colorForestGreen);
        settingsShadowStyle.setAlignment(4);
        Icon settingsImg = IconFactory.createMaterial('\ue8b8', settingsShadowStyle).scaled(100);
                
        Button2 btnSettings = new Button2("Ajustes", settingsImg);
        btnSettings.setTextPosition(2);
        
        Style btnSearchStyle = btnSettings.getSelectedStyle();
        btnSearchStyle.setFont(Font.create(64, 0, 8));
        btnSearchStyle.setFgColor(ColorPalette.colorForestGreen);
        btnSearchStyle.setBgColor(Colors.lightGray);
        
        Style btnSearchStyle2 = btnSettings.getPressedStyle();
        btnSearchStyle2.setFont(Font.create(64, 0, 8));
        btnSearchStyle2.setFgColor(Colors.lightGray);
        btnSearchStyle2.setBgColor(Colors.lightGray);
        
        btnSettings.getAllStyles().setAlignment(4);

        
        btnSettings.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) 
            {
                // Fetches the handler's listener on every click and passes it the same event, so
                // the handler decides what the settings action does.
                settingsHandler.getActionListener().actionPerformed(evt);
            }
        });
        
        return btnSettings;
    }
    
    /**
     * Returns the RealizedDate of the first record that the service returns for one attendance
     * place, or null when the result is missing or empty. It uses the same form and service call
     * as loadActivities but a different key index. Exceptions from the service propagate to
     * loadActivities, which reports them.
     */
    private Date loadRealizedDate(Long IDAttendancePlace) throws Exception
    {
        RecordSet rsFilter = new RecordSet();
        
        Record r2 = new Record();
        // The filter field name is upper case here and typed "Long", unlike the
        // "IDProfessional"/"Integer" filter in loadActivities; the service receives it exactly as
        // written.
        r2.addField(new DataField("IDATTENDANCEPLACE", "Long", IDAttendancePlace));
        rsFilter.addRecord(r2);

        Map<String,Object> request = new HashMap<>();
        request.put("ID", 0L);
        request.put("FormID", 172L);
        request.put("KeyIndex", -102);
        request.put("rsFilter", rsFilter);
        request.put("rsInput", new RecordSet());

        Map<String,RecordSet> response = IwMobileApp.getInstance().getActiveService().execute("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", request);
        RecordSet result = (RecordSet)response.get("rsResult");
        
        // Only the first record is read; any further records are ignored.
        if(result != null && result.records.size() > 0)
        {
            Record activityRec = result.records.get(0);
            // The cast assumes the service returns RealizedDate as a Date; any other type throws
            // ClassCastException into the caller's catch.
            return (Date)activityRec.getField("RealizedDate").getValue();
        }
        
        return null;
    }

    /**
     * Puts the scrolling list in the center and the button bar in the south of a BorderLayout, so
     * the bar stays below the list.
     */
    private void buildLayout() 
    {
        activityPanel = new Panel(BoxLayout.vertical());
        activityPanel.setScrollableY(true);
        activityPanel.setScrollableX(false);
        
        // A 1x4 grid: search, two empty buttons as spacers, then settings, which puts the two real
        // buttons at the outer ends of the bar.
        Panel bottomPanel = new Panel(new GridLayout(1, 4));
        Style bottomStyle = bottomPanel.getAllStyles();
        bottomStyle.setMarginUnit((byte) 2);
        bottomStyle.setMargin(0, 1, 3, 3);
        
        Panel panSearch = new Panel(new BorderLayout());
        Border columnSpacing = Border.createLine(1, Colors.lightGray);
        Border cellSpacing = Border.createEmpty();
        // Compound border whose first part is a 1-wide light gray line and whose other three parts
        // are empty.
        Border spacing = Border.createCompound(columnSpacing, cellSpacing, cellSpacing, cellSpacing);
        panSearch.getAllStyles().setBorder(spacing);
        panSearch.getAllStyles().setMarginUnit((byte) 2);
        panSearch.getAllStyles().setMargin(0, 0, 3, 3);
                
        bottomPanel.add(searchButton);
        bottomPanel.add(new Button2(""));        
        bottomPanel.add(new Button2(""));        
        bottomPanel.add(settingsButton);
        
        panSearch.addWithConstraint("Center", bottomPanel);

        setLayout(new BorderLayout());
        addWithConstraint("Center", activityPanel);
        addWithConstraint("South", panSearch);
    }

    /**
     * Reports, with the raw exception message, any failure thrown outside loadActivities' own try
     * block; failures inside it are already shown there with a prefixed message.
     */
    private void loadInitialData() 
    {
        try 
        {
            loadActivities();
        }
        catch (Exception ex) 
        {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
        }
    }
    
    /**
     * settingsHandler is assigned before createSettingsButton runs, although the button only reads
     * the field when clicked.
     */
    private void initComponents() 
    {
        searchButton = createSearchButton();
        settingsHandler = new SettingsHandler();
        settingsButton = createSettingsButton();
    }
    
    private void setupEvents() 
    {
       
    }
    
    /**
     * Rebuilds the whole list. It clears the panel, queries the activities of the current
     * professional, resolves each row's place realization date (from a per-call cache or
     * loadRealizedDate), filters periodic rows, adds cards and revalidates. Any failure shows an
     * error box and leaves whatever was added so far.
     */
    private void loadActivities() 
    {
        
        // Clearing happens before the query, so a failed or empty query leaves an empty list
        // rather than the previous cards.
        activityPanel.removeAll();
        activityPanel.repaint();

        try
        {
            RecordSet rsFilter = new RecordSet();
            
            Record r2 = new Record();
            r2.addField(new DataField("IDProfessional", "Integer", session.getProfessionalId()));
            rsFilter.addRecord(r2);

            Map<String,Object> request = new HashMap<>();
            request.put("ID", 0L);
            request.put("FormID", 172L);
            // Same form and service call as loadRealizedDate but a different key index, so the
            // service returns the activity rows instead of one place's realization date.
            request.put("KeyIndex", -100);
            request.put("rsFilter", rsFilter);
            request.put("rsInput", new RecordSet());

            Map<String,RecordSet> response = IwMobileApp.getInstance().getActiveService().execute("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", request);
            RecordSet result = (RecordSet)response.get("rsResult");

            // With a null or empty result no panel is added, but the screen is still revalidated
            // below, so the cleared list is shown.
            if(result != null && result.records.size() > 0)
            {
                // last realization date per attendance place
                HashMap<Long, Date> hshRealizedDate = new HashMap<>();
                
                rowsPanel = new Panel(new BoxLayout(2));
                
                // Taken once, so every row is compared against the same instant even if the loop
                // spans midnight.
                Date currentDate = new Date();
                
                for(Record activityRec : result.records)
                {
                    // The casts assume the field types the service returns; a mismatch throws and
                    // is shown by the catch below, stopping the loop.
                    Long attendancePlace = (Long)activityRec.getField("IDAttendancePlace").getValue();                    
                    
                    Integer cleaningPeriod = (Integer)activityRec.getField("Period").getValue();
                    Date cleaningDate = (Date)activityRec.getField("RealizedDate").getValue();
                    Date lastRealizedDate = null;
                    
                    // The (long) cast unboxes the Long, and the map reboxes it, so lookups use the
                    // same key values that are put.
                    if(hshRealizedDate.containsKey((long)attendancePlace))
                    {
                        lastRealizedDate = hshRealizedDate.get((long)attendancePlace);
                    }
                    else
                    {
                        lastRealizedDate = loadRealizedDate(attendancePlace);
                        
                        if(lastRealizedDate != null)
                        {
                            hshRealizedDate.put((long)attendancePlace, lastRealizedDate);
                        }
                    }

                    // periodic activities are listed only once their period has elapsed
                    if(cleaningPeriod != null && cleaningPeriod > 0 && cleaningDate != null && lastRealizedDate != null)
                    {                                                        
                        // Both calendars are cut to local midnight, so only whole days count and
                        // the time of day of either date has no effect.
                        Calendar cldToday = Calendar.getInstance();
                        Calendar cldCleaning = Calendar.getInstance();
                        
                        cldToday.setTime(currentDate);
                        cldToday.set(Calendar.HOUR_OF_DAY, 0);
                        cldToday.set(Calendar.MINUTE, 0);
                        cldToday.set(Calendar.SECOND, 0);
                        cldToday.set(Calendar.MILLISECOND, 0);
                        
                        cldCleaning.setTime(lastRealizedDate);
                        cldCleaning.set(Calendar.HOUR_OF_DAY, 0);
                        cldCleaning.set(Calendar.MINUTE, 0);
                        cldCleaning.set(Calendar.SECOND, 0);
                        cldCleaning.set(Calendar.MILLISECOND, 0);
                        // Due day is the place's last realization day plus the period in days,
                        // with month and year rollover handled by Calendar.
                        cldCleaning.add(Calendar.DAY_OF_MONTH, cleaningPeriod);
                        
                        // after() is strict. For example, with a last realization on the 10th and
                        // a period of 3, the due point is midnight on the 13th. Today the 13th is
                        // not after it, so the row is hidden; on the 14th it is listed.
                        if(cldToday.after(cldCleaning))
                        {
                            rowsPanel.addComponent(new ActivityItem(activityRec));
                        }
                    }
                    else
                    {
                        rowsPanel.addComponent(new ActivityItem(activityRec));
                    }
                }                                              
                
                rowsPanel.setScrollableX(false);
                // rowsPanel is attached only in the branch where rows were returned, even if the
                // filter hid every one of them.
                activityPanel.addComponent(rowsPanel);
            }
            
            // Revalidates the parent screen so the removed and added cards are laid out again;
            // this runs for both empty and filled results.
            getParentScreen().revalidate();
        }
        catch (Exception ex) 
        {
            // Prefixes the service or cast message with a fixed heading before showing it.
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter atividades.\n\n" + ex.getMessage());
        }
    }
    
    /**
     * One card for one activity row. The getters read named fields from the row on every call. The
     * action buttons shown depend on Checked, and the save methods call back into the outer
     * screen's session and loadActivities.
     */
    class ActivityItem extends Panel
    {
        private Record row;
        
        public ActivityItem (Record row) 
        {
           // The record is kept and read lazily by the getters, so the card reflects whatever the
           // record holds when each getter runs.
           this.row = row;
           
           setLayout(BoxLayout.vertical());
           add(buildCard());
        }
        
        public String getActivityName()
        {
            return row.getField("Name").getString();
        }
        
        public String getPlaceName()
        {
            return row.getField("AttendPlaceName").getString();
        }
        
        /**
         * buildCard compares this with 0 and 1 through unboxing, so the service is expected to
         * return Checked as an Integer.
         */
        public Integer getChecked()
        {
            return (Integer)row.getField("Checked").getValue();
        }
        
        public Date getEndDate()
        {
            return (Date)row.getField("EndDate").getValue();
        }
        
        /**
         * Sent as the ID field of both save requests, so it selects which event detail row the
         * update applies to.
         */
        public Long getCleanEventId()
        {
            return (Long)row.getField("IdCleanEventDet").getValue();
        }
        
        public String getInstructions()
        {
            return row.getField("Instructions").getString();
        }
        
        public Date getStartDate()
        {
            return (Date)row.getField("StartDate").getValue();
        }
        
        /**
         * Flow of the click: confirm with a yes/no box, then open a comment editor. When the user
         * leaves the editor through its back action, a result other than -1 copies the text into a
         * Comments field and calls saveDone. Either way, the screen captured before the editor was
         * shown comes back.
         */
        private Button createDoneButton()
        {
            StyledButton doneButton = new StyledButton("Registrar Realização");
            
            doneButton.setName("Registrar Realização");
            Style btnStyle1 = doneButton.getAllStyles();
                    
            btnStyle1.setBorder(RoundRectBorder.create().strokeColor(0).cornerRadius(0).stroke(null));
            btnStyle1.setBgColor(ColorPalette.colorTeal);
            btnStyle1.setFgColor(Colors.white);

            btnStyle1.setBgTransparency(200);
            btnStyle1.setPaddingUnit((byte) 2);
            btnStyle1.setPadding(2, 2, 2, 2);

            btnStyle1.setMarginUnit((byte) 2);
            btnStyle1.setMargin(1, 1, 5 , 5);

            btnStyle1.setAlignment(4);
            btnStyle1.setFont(Font.create(64, 1, 0));        

            doneButton.addClickListener(new ActionListener() 
            {
                private void promptDone()
                {
                    try
                    {
                        // The confirmation names the place from getPlaceName, read at click time.
                        final String msg = "Esta operação irá registrar a realização da atividade de limpeza no quarto '" + getPlaceName() + "'.\n\n" + "Deseja continuar (s/n) ?";

                        // Starts with a null value; saveDone adds this field to the update only
                        // once setValue has given it a non-null string.
                        final DataField evtComment = new DataField("Comments", "String", null);
                        
                        if(MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, msg))
                        {
                            // Captured before editPanel.show so that the back action returns to
                            // this list screen rather than to the editor.
                            final Screen screen = Application.getInstance().getCurrent();
                            final TextEditPanel editPanel = new TextEditPanel(null, "Comentários", true, false, 500);

                            editPanel.show();

                            final String backText = IwMobileApp.getInstance().translate("TT_Back");
                            Action doneAction = new Action(backText) 
                            {
                                @Override
                                public void actionPerformed(final ActionEvent evt) 
                                {
                                    int screenResult = editPanel.getResult();

                                    // A result of -1 skips saving, but showBack still runs below.
                                    if(screenResult != -1) 
                                    {
                                        evtComment.setValue(editPanel.getText());
                                        saveDone(evtComment);
                                    }

                                    screen.showBack();
                                }
                            };            

                            // The editor's back command is the only path in this code to saveDone,
                            // so saving happens when the user leaves the editor.
                            editPanel.setBackCommand(doneAction);
                        }
                    }
                    catch (Exception e) 
                    {
                        MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
                    }
                }
                @Override
                public void actionPerformed(final ActionEvent evt) { promptDone(); }
            });
            
            return doneButton;
        }
        
        /**
         * Mirrors createDoneButton, but opens a JustificationDialog built with the session. On a
         * result other than -1 it passes the dialog's justification text and selected index to
         * saveNotDone as comments and reason.
         */
        private Button createNotDoneButton()
        {
            StyledButton notDoneButton = new StyledButton("Registrar Não Realização");
            
            notDoneButton.setName("Registrar Não Realização");
            Style btnStyle1 = notDoneButton.getAllStyles();
                    
            btnStyle1.setBorder(RoundRectBorder.create().strokeColor(0).cornerRadius(0).stroke(null));
            btnStyle1.setBgColor(ColorPalette.colorTeal);
            btnStyle1.setFgColor(Colors.white);

            btnStyle1.setBgTransparency(200);
            btnStyle1.setPaddingUnit((byte) 2);
            btnStyle1.setPadding(2, 2, 2, 2);

            btnStyle1.setMarginUnit((byte) 2);
            btnStyle1.setMargin(1, 1, 5 , 5);

            btnStyle1.setAlignment(4);
            btnStyle1.setFont(Font.create(64, 1, 0));        

            notDoneButton.addClickListener(new ActionListener() 
            {
                private void promptNotDone()
                {
                    try
                    {
                        final String msg = "Esta operação irá registrar a NÃO realização da atividade de limpeza no quarto '" + getPlaceName() + "'.\n\n" + "Deseja continuar (s/n) ?";

                        if(MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, msg))
                        {
                            final Screen screen = Application.getInstance().getCurrent();
                            final JustificationDialog editPanel = new JustificationDialog(session, "Comentários", true, false, 500);

                            editPanel.show();

                            final String backText = IwMobileApp.getInstance().translate("TT_Back");
                            Action doneAction = new Action(backText) 
                            {
                                @Override
                                public void actionPerformed(final ActionEvent evt) 
                                {
                                    int screenResult = editPanel.getResult();

                                    if(screenResult != -1) 
                                    {
                                        // The selected index is sent as NotRealizClassif without
                                        // any mapping, so the dialog's list order must match the
                                        // values the service expects.
                                        saveNotDone(editPanel.getJustificationText(),editPanel.getSelectedIndex());
                                    }

                                    screen.showBack();
                                }
                            };            

                            editPanel.setBackCommand(doneAction);
                        }
                    }
                    catch (Exception e) 
                    {
                        MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
                    }
                }
                @Override
                public void actionPerformed(final ActionEvent evt) { promptNotDone(); }
            });
            
            return notDoneButton;
        }
        
        /**
         * Opens the row's instructions in a text panel whose back action only returns to the list;
         * nothing is saved from here.
         */
        private Button createInstructionsButton()
        {
            StyledButton instructionsButton = new StyledButton("Instruções");
        
            Style btnStyle1 = instructionsButton.getAllStyles();
                    
            btnStyle1.setBorder(RoundRectBorder.create().strokeColor(0).cornerRadius(0).stroke(null));
            btnStyle1.setBgColor(ColorPalette.colorTeal);
            btnStyle1.setFgColor(Colors.white);

            btnStyle1.setBgTransparency(200);
            btnStyle1.setPaddingUnit((byte) 2);
            btnStyle1.setPadding(2, 2, 2, 2);

            btnStyle1.setMarginUnit((byte) 2);
            btnStyle1.setMargin(1, 1, 5 , 5);

            btnStyle1.setAlignment(4);
            btnStyle1.setFont(Font.create(64, 1, 0));        

            instructionsButton.addClickListener(new ActionListener() 
            {
                private void showInstructions()
                {
                    try                        
                    {
                        // Null instructions are shown as empty text instead of passing null to
                        // setText.
                        final String text = (getInstructions() != null ? getInstructions() : "");
                        final Screen screen = Application.getInstance().getCurrent();
                        // Built with its first boolean false, unlike the true used by the done
                        // comment editor, and the text is set before show.
                        final TextEditPanel editPanel = new TextEditPanel(null, "Instruções", false, false, 500);

                        editPanel.setText(text);
                        editPanel.show();

                        final String menuTitle = IwMobileApp.getInstance().translate("TT_Back");
                        Action backAction = new Action(menuTitle) 
                        {
                            @Override
                            public void actionPerformed(final ActionEvent evt) 
                            {
                                screen.showBack();
                            }
                        };            
                        
                        editPanel.setBackCommand(backAction);                        
                    }
                    catch(Exception ex){ MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage()); }
                }
                @Override
                public void actionPerformed(final ActionEvent evt) { showInstructions(); }
            });
            
            return instructionsButton;
        }
        
        /**
         * Builds the card: a vertical column of title and labels (place, activity, status, start,
         * end) plus a one-column table of buttons. Checked 0 gives done, not done and
         * instructions; Checked 1 gives not done and instructions; any other value gives
         * instructions only.
         */
        private CardContainer buildCard()
        {
            // Missing start or end dates become empty strings, so the labels read "Início : " with
            // nothing after.
            String strStartDate = (getStartDate() != null ? IwMobileApp.getInstance().formatDateTimeShort(getStartDate()) : "");
            String strEndDate = (getEndDate() != null ? IwMobileApp.getInstance().formatDateTimeShort(getEndDate()) : "");

            String attendPlace = getPlaceName();
            String textActivity = "Atividade : " + getActivityName();
            // Only 0 shows the not-done status text; every other Checked value, including values
            // other than 1, shows the done text.
            String textStatus = "Status : " + (getChecked() == 0 ? "Não Realizado" : "Realizado");
            String textStartDate = "Início : " + strStartDate;
            String textEndDate = "Término : " + strEndDate;
            
            final CardContainer viewData = new CardContainer();
            
            Panel panAttendPlace = new Panel(BoxLayout.vertical());
            
            Button2 btnAttendPlace = ComponentFactory.createTitleLabel(true, attendPlace, ColorPalette.colorForestGreen);
            Button2 btnActivity = ComponentFactory.createTitleLabel(true, textActivity, ColorPalette.colorTeal);
            Button2 btnStatus = ComponentFactory.createLabel(true, textStatus, ColorPalette.colorTeal);
            Button2 btnStartDate = ComponentFactory.createLabel(true, textStartDate, ColorPalette.colorTeal);
            Button2 btnEndDate = ComponentFactory.createLabel(true, textEndDate, ColorPalette.colorTeal);
            
            panAttendPlace.addComponent(btnAttendPlace);
            panAttendPlace.addComponent(btnActivity);
            panAttendPlace.addComponent(btnStatus);
            panAttendPlace.addComponent(btnStartDate);
            panAttendPlace.addComponent(btnEndDate);
                        
            // A raw list collects the buttons in display order; it is copied into a Component
            // array because TableLayout.enclose takes an array.
            ArrayList btnComponents = new ArrayList();
            if(getChecked() == 0)
            {
                btnComponents.add(createDoneButton());
                btnComponents.add(createNotDoneButton());
            }
            else if(getChecked() == 1)
            {
                btnComponents.add(createNotDoneButton());
            }
            
            btnComponents.add(createInstructionsButton());
            
            Component[] comps = new Component[btnComponents.size()];
            comps = (Component[])btnComponents.toArray(comps);

            // The label column becomes the card content and the buttons are enclosed in a
            // single-column table, one button per row.
            viewData.setContent(panAttendPlace, TableLayout.enclose(1, comps));

            Style cardViewStyle = viewData.getAllStyles();
            Stroke border = new Stroke(2.0F, 2, 0, 1.0F);            
            // This rounded steel-blue border is set on all styles, and the setBorder on all styles
            // further down is the one left in effect.
            cardViewStyle.setBorder(RoundRectBorder.create().strokeColor(ColorPalette.colorSteelBlue).cornerRadius(10).stroke(border));
            cardViewStyle.setMarginUnit((byte) 2);
            cardViewStyle.setMargin(1, 1, 1, 1);
            cardViewStyle.setBgColor(ColorPalette.colorSteelBlue);
            cardViewStyle.setFgColor(ColorPalette.colorTeal);
            
            // Selected-state background transparency is 30 for rows with Checked 0 and 90 for all
            // others.
            if(this.getChecked() == 0)
            {
                viewData.getSelectedStyle().setBgTransparency(30);
            }
            else
            {
                viewData.getSelectedStyle().setBgTransparency(90);
            }
            
            // Compound of four 1-wide teal lines, applied to all styles.
            Border sp1 = Border.createCompound(Border.createLine(1, ColorPalette.colorTeal), Border.createLine(1, ColorPalette.colorTeal), Border.createLine(1, ColorPalette.colorTeal), Border.createLine(1, ColorPalette.colorTeal));
            viewData.getAllStyles().setBorder(sp1);

            return viewData;
        }
        
        /**
         * Sends one record to UpdRecord on GlbCleanEventDet: existing row (_NewRow 0), the event
         * id, the professional, Checked 0, a null RealizedDate, the reason index and the comments,
         * plus a _SETNULL field sent as given. On success it shows a message and reloads the list.
         */
        private void saveNotDone(String comments, Integer reason)
        {
            try
            {
                RecordSet rsInput = new RecordSet();
            
                DataField setNull = new DataField("_SETNULL", "String", "|5|");
                DataField fldNewRow = new DataField("_NewRow", "Integer", 0);
                DataField fldEventID = new DataField("ID", "Long", getCleanEventId());
                DataField fldIDProfessional = new DataField("IDProfessional", "Integer", session.getProfessionalId());
                DataField fldChecked = new DataField("Checked", "Integer", 0);
                DataField fldRealizedDate = new DataField("RealizedDate", "Date", null);
                DataField fldNotRealizClassif = new DataField("NotRealizClassif", "Integer", reason);
                DataField fldComments = new DataField("Comments", "String", comments);

                Record r2 = new Record();                            
                r2.addField(setNull);                
                r2.addField(fldNewRow);
                r2.addField(fldEventID);
                r2.addField(fldIDProfessional);
                r2.addField(fldChecked);
                r2.addField(fldRealizedDate);
                r2.addField(fldNotRealizClassif);
                r2.addField(fldComments);

                rsInput.addRecord(r2);

                Map<String,Object> request = new HashMap<>();
                request.put("rsInput", rsInput);
                request.put("TableName", "GlbCleanEventDet");

                Map<String,RecordSet> response = IwMobileApp.getInstance().getActiveService().execute("BOSetGlbConfig", "MtsSetCfgGlobal", "UpdRecord", request);

                // A null response is reported as a connection problem through the catch below.
                if(response == null)
                {
                    throw new Exception("Verifique sua conexão com a internet e tente novamente."); 
                }

                // The ERROR check, success message and reload all run only when the response has
                // an rsResult key; a response without it ends with no message and no reload.
                if(response.containsKey("rsResult"))
                {
                    RecordSet rsResult = response.get("rsResult");

                    // An ERROR field on the first result record is turned into an exception whose
                    // text the catch below shows.
                    if(rsResult != null && rsResult.records.size() > 0 && rsResult.records.get(0).getField("ERROR") != null)
                    {
                        String versionError = rsResult.records.get(0).getField("ERROR").getString();
                        throw new Exception(versionError);
                    }
                    
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Foi registrada a 'não realização' da atividade com sucesso.");
                    // Calls the outer screen's loadActivities, which discards every card, this one
                    // included, and rebuilds the list from the service.
                    loadActivities();
                }
            }
            catch(Exception ex)
            {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
            }
        }
        
        /**
         * Same request and response handling as saveNotDone, but it marks the event done: Checked
         * 1 and RealizedDate set to the device's current time, with no reason or _SETNULL field.
         */
        private void saveDone(DataField field)
        {
            try
            {
                RecordSet rsInput = new RecordSet();
            
                DataField fldNewRow = new DataField("_NewRow", "Integer", 0);
                DataField fldEventID = new DataField("ID", "Long", getCleanEventId());
                DataField fldIDProfessional = new DataField("IDProfessional", "Integer", session.getProfessionalId());
                DataField fldChecked = new DataField("Checked", "Integer", 1);
                // The realization time comes from the device clock at save time, not from the
                // moment the confirmation was answered.
                DataField fldRealizedDate = new DataField("RealizedDate", "Date", new Date());
                
                Record r2 = new Record();                            
                r2.addField(fldNewRow);
                r2.addField(fldEventID);
                r2.addField(fldIDProfessional);
                r2.addField(fldChecked);
                r2.addField(fldRealizedDate);
                
                // The Comments field is added only when it holds a non-null string, so an editor
                // closed with result -1 never reaches here, and a null text sends no Comments at
                // all.
                if(field != null && field.getString() != null)
                {
                    r2.addField(field);
                }

                rsInput.addRecord(r2);

                Map<String,Object> request = new HashMap<>();
                request.put("rsInput", rsInput);
                request.put("TableName", "GlbCleanEventDet");

                Map<String,RecordSet> response = IwMobileApp.getInstance().getActiveService().execute("BOSetGlbConfig", "MtsSetCfgGlobal", "UpdRecord", request);

                if(response == null)
                {
                    throw new Exception("Verifique sua conexão com a internet e tente novamente."); 
                }

                if(response.containsKey("rsResult"))
                {
                    RecordSet rsResult = response.get("rsResult");

                    if(rsResult != null && rsResult.records.size() > 0 && rsResult.records.get(0).getField("ERROR") != null)
                    {
                        String versionError = rsResult.records.get(0).getField("ERROR").getString();
                        throw new Exception(versionError);
                    }
                    
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Realização da atividade registrada.");
                    loadActivities();
                }
            }
            catch(Exception ex)
            {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
            }
        }
    }
}
