/*
 * Shows a professional's shifts as cards and lets them register entry into or exit from a shift.
 * The constructor stores the session, creates the buttons, builds the layout and then loads the
 * shifts, in that order. refreshShifts empties the central panel, asks the app service for the
 * professional's shifts and adds one ShiftCard per returned row. Each card queries CAPSHIFTITEM by
 * its shift ID to choose an exit button (started, not ended) or an entry button (neither time
 * set). A successful entry or exit calls refreshShifts, which rebuilds every card from fresh data.
 */
package app.shift;

import static app.model.DialogOptions.OK;
import static app.model.DialogOptions.YES_NO;
import static app.model.MessageType.CONFIRMATION;
import static app.model.MessageType.ERROR;
import static app.model.MessageType.INFORMATION;

import app.admission.StatusPanel;

import cards.CardContainer;

import com.iw.mobile.IwMobileApp;
import com.iw.mobile.ColorPalette;

import app.table.TableLayout;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;

import events.ActionEvent;
import events.ActionListener;

import layouts.BoxLayout;
import layouts.GridLayout;
import layouts.DefaultLayout;
import layouts.BorderLayout;

import graphics.Colors;

import styles.Border;
import styles.RoundRectBorder;
import styles.Style;
import styles.StyleFactory;

import ui.Component;
import ui.IconFactory;
import ui.Button;
import ui.Panel;
import ui.Icon;
import ui.Stroke;
import ui.Font;
import ui.Component;

import app.model.MessageBox;
import app.model.ComponentFactory;

import ui.Button;
import app.pdf.SettingsHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Screen built on StatusPanel, with a scrollable card list in the center and a bottom bar that
 * holds the search and settings buttons.
 */
public class ShiftPanel extends StatusPanel {

    /**
     * Vertical scrolling container in the center of the screen; each refreshShifts empties it and
     * refills it.
     */
    private Panel shiftsPanel;
    /**
     * Replaced by a new panel on every refresh that returns rows; the previous one leaves with the
     * removeAll on shiftsPanel.
     */
    private Panel shiftCardsPanel;
    private Button searchButton;
    private Button settingsButton;
    /**
     * The settings button forwards its clicks to this handler's click listener, so the handler
     * must exist before that button can be clicked.
     */
    private SettingsHandler settingsMenu;

    /**
     * Column names used by the ShiftCard getters and the status checks to read fields from shift
     * records.
     */
    private final String colName = "Name";
    private final String colShortName = "ShortName";
    private final String colIdShiftItem = "IDShiftItem";
    private final String colProgrammedStart = "ProgrammedStart";
    private final String colProgrammedEnd = "ProgrammedEnd";
    private final String colProfRealizedStart = "ProfRealizedStart";
    private final String colProfRealizedEnd = "ProfRealizedEnd";
    /**
     * Profissional
     */
    Session2 professional;

    /**
     * Construtor
     *
     * @param professional profissional
     * @param title titulo da tela
     */
    public ShiftPanel(final Session2 professional, String title) {

        setTitle(title);

        this.professional = professional;

        // Inicializa o controle de acesso antes de recuperar os dados.
        IwMobileApp.getInstance().initAccess(this, 1);

        // The outer panel does not scroll vertically because shiftsPanel scrolls on its own.
        setScrollableY(false);
        prepare();
        // createButtons must run before buildLayout, which adds searchButton and settingsButton to
        // the bottom bar; reversing them would add null components.
        createButtons();
        buildLayout();
        // Runs last because refreshShifts clears and fills shiftsPanel, which only exists once
        // buildLayout has run.
        loadShifts();
    }

    /**
     * Builds the icon button whose click reloads the whole card list from the service through
     * refreshShifts, so a search here simply means a fresh fetch.
     */
    private Button createSearchButton() {

        // cria botao de pesquisa
        Style ltb = StyleFactory.getInstance().getComponentStyle("Button");
        // This factory style only renders the icon picture; the button's own styles are set below.
        ltb.setBackgroundColor(ColorPalette.PRIMARY);
        ltb.setForegroundColor(ColorPalette.PRIMARY);
        ltb.setAlignment(4);
        Icon ibtn = IconFactory.create('\ue8b6', ltb).toPicture(100);
        Button dxBtn = new Button("Pesquisar", ibtn);
        dxBtn.setTextPosition(2);

        // monta o layout responsavel por desenhar o botao
        Style bs = dxBtn.getSelectedStyle();
        bs.setFont(Font.create(64, 0, 8));
        bs.setForegroundColor(ColorPalette.PRIMARY);
        bs.setBackgroundColor(Colors.NEUTRAL);
        // The pressed style gets the same font as the selected style, with neutral colors for both
        // foreground and background.
        bs = dxBtn.getPressedStyle();
        bs.setFont(Font.create(64, 0, 8));
        bs.setForegroundColor(Colors.NEUTRAL);
        bs.setBackgroundColor(Colors.NEUTRAL);
        dxBtn.getStyle().setAlignment(4);
        dxBtn.addClickListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evento) {
                refreshShifts();
            }
        });
        return dxBtn;
    }

    /**
     * Built the same way as the search button, but a click forwards the event to settingsMenu's
     * click listener.
     */
    private Button createSettingsButton() {

        // cria botao de ajustes
        Style ltb = StyleFactory.getInstance().getComponentStyle("Button");
        ltb.setBackgroundColor(ColorPalette.PRIMARY);
        ltb.setForegroundColor(ColorPalette.PRIMARY);
        ltb.setAlignment(4);
        Icon ibtn = IconFactory.create('\ue8b8', ltb).toPicture(100);
        Button dxBtn = new Button("Ajustes", ibtn);
        dxBtn.setTextPosition(2);

        // monta o layout responsavel por desenhar o botao
        Style bs = dxBtn.getSelectedStyle();
        bs.setFont(Font.create(64, 0, 8));
        bs.setForegroundColor(ColorPalette.PRIMARY);
        bs.setBackgroundColor(Colors.NEUTRAL);
        bs = dxBtn.getPressedStyle();
        bs.setFont(Font.create(64, 0, 8));
        bs.setForegroundColor(Colors.NEUTRAL);
        bs.setBackgroundColor(Colors.NEUTRAL);
        dxBtn.getStyle().setAlignment(4);
        dxBtn.addClickListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evento) {
                // settingsMenu is assigned in createButtons before this button is made, so the
                // reference is set by the time a click arrives.
                settingsMenu.getClickListener().onClick(evento);
            }
        });
        return dxBtn;
    }

    /**
     * Cria as opcoes do menu
     */
    private void buildLayout() {

        shiftsPanel = new Panel(BoxLayout.vertical());
        shiftsPanel.setScrollableY(true);
        shiftsPanel.setScrollableX(false);

        // One row with four cells: search on the left, two empty buttons as spacers, and settings
        // on the right.
        Panel dxMiddle = new Panel(new GridLayout(1, 4));
        Style ld = dxMiddle.getStyle();
        ld.setPaddingUnit((byte) 2);
        ld.setPadding(0, 1, 3, 3);

        Panel dxSouth = new Panel(new BorderLayout());
        Border brdBtn = Border.line(1, Colors.NEUTRAL);
        Border brdNone = Border.empty();
        // Only the first side of the compound border gets a neutral line; the other three sides
        // are empty.
        dxSouth.getStyle().setBorder(Border.compound(brdBtn, brdNone, brdNone, brdNone));
        dxSouth.getStyle().setPaddingUnit((byte) 2);
        dxSouth.getStyle().setPadding(0, 0, 3, 3);

        dxMiddle.addComponent(searchButton);
        dxMiddle.addComponent(new Button(""));
        dxMiddle.addComponent(new Button(""));
        dxMiddle.addComponent(settingsButton);

        dxSouth.addAt("Center", dxMiddle);

        // BorderLayout puts the card list in the center and the button bar at the south edge.
        setLayout(new BorderLayout());

        addAt("Center", shiftsPanel); //GRADE COM CARDS DOS PLANTOES
        addAt("South", dxSouth); //GRADE APENAS COM BOTAO DE PESQUISA E AJUSTES

    }

    /**
     * Chama o metodo que recupera os plantoes do profissional
     *
     */
    private void loadShifts() {
        try {
            refreshShifts();
        } catch (Exception e) {
            MessageBox.show(ERROR, OK, e.getMessage());
        }
    }

    /**
     * settingsMenu is created before settingsButton because that button's listener delegates to
     * it.
     */
    private void createButtons() {
        this.searchButton = createSearchButton();
        this.settingsMenu = new SettingsHandler();
        this.settingsButton = createSettingsButton();
    }

    private void prepare() {
    }

    /**
     * Monta os card dos plantoes
     */
    private void refreshShifts() {

        // Old cards are removed before the fetch, so a failed or empty fetch leaves an empty list
        // instead of stale cards.
        shiftsPanel.removeAll();
        shiftsPanel.refreshLayout();

        try {

            // The service returns a map and the shift rows sit under the "rsResult" key; a null or
            // empty result adds no cards.
            RecordSet profShiftService = (RecordSet) IwMobileApp.getInstance().getService()
                    .getProfessionalShifts(professional.getProfessionalId()).get("rsResult");
            if (profShiftService != null && profShiftService.rows.size() > 0) {

                shiftCardsPanel = new Panel(new BoxLayout(2));

                // One card per row, in row order. Each card constructor runs one or two
                // CAPSHIFTITEM queries, so three rows cost three to six extra queries.
                for (Record profShift : profShiftService.rows) {
                    shiftCardsPanel.add(new ShiftCard(profShift));
                }

                shiftCardsPanel.setScrollableX(false);
                shiftsPanel.add(shiftCardsPanel);
            }
            // Revalidates the whole form so the new cards are laid out; this also runs when no
            // rows came back.
            getComponentForm().revalidateAll();
            return;
        } catch (Exception e) {
            // On failure the message carries the exception text, and the panel stays empty because
            // it was cleared above.
            MessageBox.show(ERROR, OK, "Erro ao obter plantões.\n\n" + e.getMessage());
            return;
        }
    }

    /**
     * Montar os layouts para exibicao
     */
    class ShiftCard extends Panel {

        private Record shiftRecord;

        /**
         * The card is built at once, so the status queries run during construction.
         */
        public ShiftCard(Record pm) {
            this.shiftRecord = pm;
            setLayout(new DefaultLayout());
            addComponent(buildCard());
        }

        /**
         * Cria o botao de registro de entrada
         *
         * @return botao de registro de entrada
         */
        private Component createEntryButton() {

            Button iconButtonIn = new Button("Registrar Entrada");
            iconButtonIn.setCaption("Registrar Entrada");
            Style mainLbIn = iconButtonIn.getStyle();
            // Square corners with no stroke; the accent background fills the button.
            mainLbIn.setBorder(RoundRectBorder.create().color(0).radius(0).stroke(null));
            mainLbIn.setBackgroundColor(ColorPalette.ACCENT);
            mainLbIn.setForegroundColor(Colors.ON_ACCENT);
            mainLbIn.setTransparency(200);
            mainLbIn.setMarginUnit((byte) 2);
            mainLbIn.setMargin(2, 2, 2, 2);
            mainLbIn.setPaddingUnit((byte) 2);
            mainLbIn.setPadding(1, 1, 5, 5);
            mainLbIn.setAlignment(4);
            mainLbIn.setFont(Font.create(64, 1, 0));
            iconButtonIn.setClickListener(new ActionListener() {

                // pede a confirmacao dos dados antes de registrar a entrada
                private void askConfirmation() {

                    Date programmedStart = getProgrammedStart();
                    Date programmedEnd = getProgrammedEnd();

                    String programmedIn = "";
                    String programmedOut = "";

                    if (programmedStart != null) {
                        programmedIn = "Data do Plantão: " + IwMobileApp.getInstance().formatDate(getProgrammedStart());
                        programmedOut = "Início: " + IwMobileApp.getInstance().formatTime(getProgrammedStart());
                    }
                    String programmedEndText = programmedEnd != null
                            ? "Término: " + IwMobileApp.getInstance().formatTime(getProgrammedEnd()) + " hrs" : "";
                    String strButtonTxt = "Paciente: " + getPatientName();
                    strButtonTxt += "\n" + programmedIn + "\n" + programmedOut + "  " + programmedEndText;

                    String strMsg = "Essa operação não poderá ser estornada por você. Confirme os dados :\n"
                            + strButtonTxt
                            + "\nEm caso de registro indevido, entre em contato com a sua base.\n\nDeseja continuar ? (s/n)";
                    // Answering no returns here, and nothing is registered.
                    if (!MessageBox.show(CONFIRMATION, YES_NO, strMsg)) {
                        return;
                    }

                    processEntry();
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    askConfirmation();
                }
            });
            return iconButtonIn;
        }

        /**
         * Exit button; its listener has no confirmation of its own because processExit asks one.
         */
        private Component createExitButton() {

            Button iconButtonOut = new Button("Registrar Saída");
            iconButtonOut.setCaption("Registrar Saída");
            Style mainLbOut = iconButtonOut.getStyle();
            mainLbOut.setBorder(RoundRectBorder.create().color(0).radius(0).stroke(null));
            mainLbOut.setBackgroundColor(ColorPalette.ACCENT);
            mainLbOut.setForegroundColor(Colors.ON_ACCENT);
            mainLbOut.setTransparency(200);
            mainLbOut.setMarginUnit((byte) 2);
            mainLbOut.setMargin(2, 2, 2, 2);
            mainLbOut.setPaddingUnit((byte) 2);
            mainLbOut.setPadding(1, 1, 5, 5);
            mainLbOut.setAlignment(4);
            mainLbOut.setFont(Font.create(64, 1, 0));
            iconButtonOut.setClickListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evento) {
                    // chama processo de saida
                    processExit();
                }
            });
            return iconButtonOut;
        }

        /**
         * Monta o card com os dados do plantao
         *
         * @return card do plantao
         */
        private CardContainer buildCard() {

            Date programmedStart = getProgrammedStart();
            Date programmedEnd = getProgrammedEnd();
            Date profStart = getRealizedStart();
            Date profEnd = getRealizedEnd();

            String programmedIn = "";
            String programmedOut = "";
            String profIn = "";
            String profOut = "";
            String strProgr = "";

            if (programmedStart != null) {
                programmedIn = IwMobileApp.getInstance().formatDateTime(getProgrammedStart());
            }
            if (programmedEnd != null) {
                programmedOut = IwMobileApp.getInstance().formatDateTime(getProgrammedEnd());
            }

            if (profStart != null) {
                profIn = IwMobileApp.getInstance().formatDateTime(getRealizedStart());
            }
            if (profEnd != null) {
                profOut = IwMobileApp.getInstance().formatDateTime(getRealizedEnd());
            }

            // programmedIn is never null here, so only its length matters. Shift 42 with a
            // programmed start gives "ID Plantão: 42" followed by four spaces and the formatted
            // date; without one it gives just "ID Plantão: 42".
            String occurrencesText = "ID Plantão: " + getShiftItemId().toString() + ((programmedIn == null || programmedIn.length() <= 0)
                    ? "" : "    " + programmedIn);

            // The labels stay even when times are empty, so an unscheduled shift shows "Prog:
            // Início:   Fim: ".
            strProgr = "Prog: Início: " + programmedIn + "  Fim: " + programmedOut;

            String strReal = "Realiz: Início: " + profIn + "  Fim: " + profOut;

            CardContainer tabPanel = new CardContainer();

            Panel dxLbTAB0 = new Panel(BoxLayout.vertical());

            Button lb1 = ComponentFactory.createTitleLabel(true, getPatientName(), ColorPalette.PRIMARY);
            Button lb2 = ComponentFactory.createTitleLabel(true, occurrencesText, ColorPalette.ACCENT);
            Button lb3 = ComponentFactory.createTextLabel(true, strProgr, ColorPalette.ACCENT);
            Button lb4 = ComponentFactory.createTextLabel(true, strReal, ColorPalette.ACCENT);

            dxLbTAB0.add(lb1);
            dxLbTAB0.add(lb2);
            dxLbTAB0.add(lb3);
            dxLbTAB0.add(lb4);
            boolean isEntrada = false;

            // A started, unfinished shift gets the exit button. Otherwise a shift with neither
            // time set gets the entry button. A finished shift, a shift with only an end time, or
            // a missing row gets no button, and isShiftPending runs only when the first check is
            // false.
            ArrayList newObj = new ArrayList();
            if (isShiftInProgress(getShiftItemId())) {
                //PLANTAO COMECOU
                newObj.add(createExitButton());
                // Marks an in-progress card, which gets selected transparency 90 instead of 30
                // below.
                isEntrada = true;
            } else if (isShiftPending(getShiftItemId())) {
                newObj.add(createEntryButton());
            }

            // TableLayout.enclose receives the button array, which can have zero or one component.
            tabPanel.setContent(dxLbTAB0, TableLayout.enclose(1, (Component[]) newObj.toArray(new Component[newObj.size()])));
            Style ld = tabPanel.getStyle();
            Stroke ld1 = new Stroke(2.0F, 2, 0, 1.0F);
            ld.setBorder(RoundRectBorder.create().color(ColorPalette.SURFACE).radius(10).stroke(ld1));
            ld.setPaddingUnit((byte) 2);
            ld.setPadding(1, 1, 1, 1);
            ld.setBackgroundColor(ColorPalette.SURFACE);
            ld.setForegroundColor(ColorPalette.ACCENT);
            tabPanel.getSelectedStyle().setTransparency(30);
            if (isEntrada) {
                tabPanel.getSelectedStyle().setTransparency(90);
            }
            Border brdBtn = Border.compound(Border.line(1, ColorPalette.ACCENT), Border.line(1, ColorPalette.ACCENT),
                    Border.line(1, ColorPalette.ACCENT), Border.line(1, ColorPalette.ACCENT));
            // This replaces the rounded border set earlier on the same style, so the card ends
            // with four accent lines.
            tabPanel.getStyle().setBorder(brdBtn);
            return tabPanel;

        }

        /**
         * Checks run in order: look for another open shift and confirm its automatic exit, refuse
         * once the programmed end has passed, refuse early entry on long shifts, refuse shifts
         * starting from tomorrow onward, then close the other shift, register the entry and
         * rebuild the list.
         */
        private void processEntry() {
            try {
                Record liberarPlant = findOpenShift();
                boolean canProceed = true;
                // When another shift is still open, the user must agree to close it. Answering no
                // leaves both shifts untouched.
                if (liberarPlant != null) {
                    Date start = (Date) liberarPlant.getField("PROGRAMMEDSTART").getValue();
                    String dateFormated = IwMobileApp.getInstance().formatDateTime(start);
                    long id = (Long) liberarPlant.getField("ID").getValue();
                    canProceed = MessageBox.show(CONFIRMATION, YES_NO, "Este usuário já está registrado no plantão :\nID["
                            + id + "] [" + dateFormated + "].\n"
                            + "Esta operação irá registrar a saída automática do plantão anterior e registrar entrada no novo plantão."
                            + "\n\nDeseja continuar ? (s/n) ");
                }
                if (!canProceed) {
                    return;
                }

                Date today = new Date();
                Date programmedStart = getProgrammedStart();
                Date programmedEnd = getProgrammedEnd();
                if (null != programmedEnd) {
                    // The check includes equality: with the end at 18:00, an attempt at exactly
                    // 18:00 is refused.
                    if (today.getTime() >= programmedEnd.getTime()) {
                        String dateForm = IwMobileApp.getInstance().formatTime(programmedEnd);
                        MessageBox.show(INFORMATION, OK, "O horário limite ( " + dateForm + " ) para registrar a entrada neste plantão foi atingido. Operação não realizada.");
                        return;
                    }
                }

                if (programmedStart != null && programmedEnd != null) {
                    // Integer division truncates to whole hours: 08:00 to 13:59 gives 5 and skips
                    // the early-entry rule, while 08:00 to 14:00 gives 6 and applies it.
                    long diffHours = (programmedEnd.getTime() - programmedStart.getTime()) / (60 * 60 * 1000);
                    if (diffHours >= 6) {
                        Calendar c = Calendar.getInstance();
                        c.setTime(new Date(programmedStart.getTime()));

                        Calendar cNow = Calendar.getInstance();
                        cNow.setTime(new Date(today.getTime()));
                        // The allowed window opens 15 minutes before the programmed start: for a
                        // 08:00 start the limit is 07:45, so 07:40 is refused and 07:45 passes.
                        c.add(Calendar.MINUTE, -15);
                        Date diff = c.getTime();
                        if (diff.getTime() > cNow.getTime().getTime()) {
                            MessageBox.show(INFORMATION, OK, "O horário máximo de antecedência para registrar a entrada neste plantão é de 15 minutos. Operação não realizada.");
                            return;
                        }
                    }
                }

                // Reads the start again from the record field named PROGRAMMEDSTART for the
                // future-shift check below.
                programmedStart = (Date) shiftRecord.getField("PROGRAMMEDSTART").getValue();
                Date current = new Date();
                // Midnight at the start of tomorrow in the default calendar. At 23:30 on one day,
                // a shift starting at 00:00 the next day is refused, and one starting at 23:59 the
                // same day passes.
                Calendar cNextDay = Calendar.getInstance();
                cNextDay.setTime(current);
                cNextDay.add(Calendar.DAY_OF_MONTH, 1);
                cNextDay.set(Calendar.HOUR_OF_DAY, 0);
                cNextDay.set(Calendar.MINUTE, 0);
                cNextDay.set(Calendar.SECOND, 0);
                cNextDay.set(Calendar.MILLISECOND, 0);
                Date currentPlusOne = cNextDay.getTime();

                if (programmedStart != null && programmedStart.getTime() >= currentPlusOne.getTime()) {
                    MessageBox.show(ERROR, OK, "Não é permitida a realização do registro de entrada em plantões futuros.");
                    return;
                }
                // The other open shift is closed before the new entry, so an exception thrown here
                // stops the entry from being attempted.
                if (null != liberarPlant) {
                    boolean b = IwMobileApp.getInstance().registerExit((Long) liberarPlant.getField("ID").getValue(), new Date(), false);
                    if (b) {
                        throw new Exception("Erro ao registrar a saída do plantão");
                    }
                }
                // Registers the entry with the professional ID as a string, this card's shift item
                // ID and the current time. A false result becomes an exception shown by the catch
                // below.
                boolean v = IwMobileApp.getInstance().registerEntry(new Long(professional.getProfessionalId()).toString(), (Long) shiftRecord.getField("IDSHIFTITEM")
                        .getValue(), new Date(), false);
                if (!v) {
                    throw new Exception("Erro ao registrar a entrada no plantão");
                }
                MessageBox.show(INFORMATION, OK, "Entrada registrada com sucesso.");
                // Rebuilding the list replaces this card, so after a success its entry button
                // becomes an exit button.
                refreshShifts();
            } catch (ServiceException e) {
                MessageBox.show(ERROR, OK, e.getError().getDescription());
            } catch (Exception e) {
                MessageBox.show(ERROR, OK, e.getMessage());
            }
        }

        /**
         * Asks for confirmation, registers the exit for this card's shift item ID at the current
         * time, then rebuilds the list.
         */
        private void processExit() {

            try {
                {
                    boolean canProceed = MessageBox.show(CONFIRMATION, YES_NO, "Deseja prosseguir com o registro de saída ?");
                    if (!canProceed) {
                        return;
                    }
                }

                boolean u = IwMobileApp.getInstance().registerExit((Long) shiftRecord.getField("IDSHIFTITEM").getValue(), new Date(), false);
                if (u) {
                    throw new Exception("Erro ao registrar a saída do plantão");
                }
                MessageBox.show(INFORMATION, OK, "Saída registrada com sucesso.");
                refreshShifts();
            } catch (ServiceException e) {

                MessageBox.show(ERROR, OK, e.getError().getDescription());
            } catch (Exception e) {
                MessageBox.show(ERROR, OK, e.getMessage());
            }
        }

        /**
         * Returns another open shift of this professional, or null when there is none. A failed
         * lookup is thrown to the caller.
         */
        private Record findOpenShift() throws Exception {
            try {

                Record res = null;
                try {

                    // For professional 7 and shift 42 this gives "IDProfessional = 7 and ID <> 42
                    // and ProfRealizedStart is not null and ProfRealizedEnd is null", which
                    // excludes the current shift.
                    String filter = "IDProfessional = " + professional.getProfessionalId()
                            + " and ID <> " + getShiftItemId().longValue()
                            + " and ProfRealizedStart is not null and ProfRealizedEnd is null";
                    RecordSet resultado = new RecordSet();
                    Record rFilter = new Record();
                    // The filter goes to the query as a String field named "Where", in a one-row
                    // RecordSet.
                    rFilter.addField(new DataField("Where", "String", filter));
                    resultado.addRow(rFilter);

                    // busca outro plantao do profissional com entrada registrada e sem saida
                    resultado = ComponentFactory.query(professional, "CAPSHIFTITEM", new RecordSet(),
                            resultado, null);
                    if (resultado != null) {
                        if (resultado.rows.size() > 0) {
                            // Only the first matching row is used, even if several shifts are
                            // open.
                            return resultado.rows.get(0);
                        }
                    }
                    return res;
                } catch (Exception e) {
                    throw e;
                }
            } catch (Exception ex) {
                throw ex;
            } catch (Throwable erro) {
            }
            return null;
        }

        /**
         * Each getter reads a named column from the card's own record, as it was fetched in the
         * last refresh.
         */
        public Long getShiftItemId() {
            return (Long) shiftRecord.getField(colIdShiftItem).getValue();
        }

        public String getPatientName() {
            return shiftRecord.getField(colName).getText();
        }

        public Date getRealizedEnd() {
            return (Date) shiftRecord.getField(colProfRealizedEnd).getValue();
        }

        public Date getRealizedStart() {
            return (Date) shiftRecord.getField(colProfRealizedStart).getValue();
        }

        public Date getProgrammedEnd() {
            return (Date) shiftRecord.getField(colProgrammedEnd).getValue();
        }

        public Date getProgrammedStart() {
            return (Date) shiftRecord.getField(colProgrammedStart).getValue();
        }

        /**
         * Queries CAPSHIFTITEM by ID rather than using the card's record. The result is true only
         * when a row exists and both realized start and end are null. Query errors are shown to
         * the user and give false.
         */
        public boolean isShiftPending(Long idShiftItem) {
            try {

                boolean res = false;
                try {

                    RecordSet resultado = new RecordSet();
                    Record rFilter = new Record();
                    rFilter.addField(new DataField("ID", "Long", idShiftItem));
                    resultado.addRow(rFilter);

                    resultado = ComponentFactory.query(professional, "CAPSHIFTITEM", new RecordSet(),
                            resultado, null);
                    if (resultado != null) {
                        if (resultado.rows.size() > 0) {
                            Date profRealStart = (Date) resultado.rows.get(0).getField(colProfRealizedStart).getValue();
                            Date profRealEnd = (Date) resultado.rows.get(0).getField(colProfRealizedEnd).getValue();
                            if (profRealStart == null && profRealEnd == null) {
                                res = true;
                            }
                        }
                    }
                    return res;
                } catch (Exception e) {
                    MessageBox.show(ERROR, OK, e.getMessage());
                    return false;
                }
            } catch (Throwable erro) {
            }
            return false;
        }

        /**
         * Same query as isShiftPending, but true when the realized start is set and the realized
         * end is null. A shift with both times set therefore fails both checks.
         */
        public boolean isShiftInProgress(Long idShiftItem) {
            try {

                boolean res = false;
                try {

                    RecordSet resultado = new RecordSet();
                    Record rFilter = new Record();
                    rFilter.addField(new DataField("ID", "Long", idShiftItem));
                    resultado.addRow(rFilter);

                    resultado = ComponentFactory.query(professional, "CAPSHIFTITEM", new RecordSet(),
                            resultado, null);
                    if (resultado != null) {
                        if (resultado.rows.size() > 0) {
                            Date profRealStart = (Date) resultado.rows.get(0).getField(colProfRealizedStart).getValue();
                            Date profRealEnd = (Date) resultado.rows.get(0).getField(colProfRealizedEnd).getValue();
                            if (profRealStart != null && profRealEnd == null) {
                                res = true;
                            }
                        }
                    }
                    return res;
                } catch (Exception e) {
                    MessageBox.show(ERROR, OK, e.getMessage());
                    return false;
                }
            } catch (Throwable erro) {
            }
            return false;
        }
    }
}
