/*
 * Builds a screen of action buttons for one prescription picked from a list: edit, view, release,
 * sign, versions, delete, CCID and close. The constructor takes the prescription from the item,
 * works out whether the release and delete buttons may be shown, and adds each button in a fixed
 * order. Each create method gives its button a styled icon and a click listener. Most listeners
 * open another screen with parentFrame or change the prescription and then close this one. Editing
 * goes through openEditor, whose back action may release the prescription lock and always asks
 * listScreen to refresh its list.
 */
package app.prescription2;

import api.Session2;
import app.admission.BaseScreen;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.model.ComponentFactory;
import app.pdf.StyledButton;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import com.iw.mobile.SecurityCache;
import events.ActionEvent;
import graphics.Colors;
import java.util.Calendar;
import java.util.Date;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.StyleFactory;
import ui.Action;
import ui.Button;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;

public class PrescriptionWindow extends BaseScreen
{
    private ComponentFactory2 closeButtonFactory = new ComponentFactory2();
    private final int buttonWidth = 80;
    private final int buttonHeight = 80;
    private final int buttonMarginX = 5;
    private final int buttonMarginY = 5;
    private final int buttonLabelWidth = 110;

    /**
     * Set from the item in the constructor. The CCID button's listener and CcidViewButton.refresh
     * read this field, while the other create methods take the prescription from the item again.
     */
    FormConfig prescription = null;
    Session2 parentFrame;
    /**
     * Only openEditor's back action uses this, to call refreshList after an edit session ends.
     */
    private PrescriptionPanel listScreen;
    
    public PrescriptionWindow(
        Session2 parentFrame, 
        PrescriptionPanel listScreen,
        PrescriptionPanel.PrescriptionItemPanel item,
        Button2 labelReleased)
    {
        super("Prescrição: " + item.getPrescription().getNumber());
        this.parentFrame = parentFrame;
        this.listScreen = listScreen;
        
        this.prescription = item.getPrescription();

        this.setLayout(new GridLayout(1, 1));

        // Stays false if any call in the chain below throws, for example when there is no active
        // service. Button visibility then rests on the security levels alone.
        boolean isAdmin = false;

        try
        {
        	isAdmin = IwMobileApp.getInstance().getActiveService().getSession().getUser().isAdmin();
        }
        catch(Exception ex){}

        // Only a level of exactly 1 shows the button to a non-admin user; any other value hides
        // it.
        boolean showReleaseButton = isAdmin || SecurityCache.getSecLevel("IWMobile_Block_Presc_Liberate") == 1;
        boolean showDeleteButton = isAdmin || SecurityCache.getSecLevel("IWMobile_Block_Presc_Delete") == 1;

        Panel panel = new Panel(BoxLayout.defaultLayout());

        // The order of these calls is the order in which the buttons appear in the box layout.
        panel.add(createEditButton(item));
        panel.add(createViewButton(item));
        if(showReleaseButton) panel.add(createReleaseButton(item, labelReleased));
        panel.add(createSignButton(item));
        panel.add(createVersionsButton(item));
        if(showDeleteButton) panel.add(createDeleteButton(item));
        panel.add(createCcidViewButton());
        // A label of blank spaces, placed to keep the close button apart from the action buttons.
        panel.add(new Button2("    "));
        panel.add(createCloseButton());

        this.add(panel);
    }

    private ActionButton createCcidViewButton()
    {
        Style style;
        style = StyleFactory.getInstance().getStyle("Button");
        style.setBackgroundColor(ColorPalette.colorDarkGreenAlt);
        style.setForegroundColor(ColorPalette.colorDarkGreenAlt);

        // Clicking loads the CCID screen with the admission id, the prescription id, the previous
        // prescription id and the code, all read from the field at click time. The casts assume
        // these values are stored as Long.
        CcidViewButton button = new CcidViewButton("Visualizar", IconFactory.createIcon('\ue896', style));
        button.setText("CCID");
        button.addActionListener(evt -> {
            AntimicrobialControl ccidScreen = new AntimicrobialControl(parentFrame);
            String backActionLabel = translate("TT_Back");
            // The back action is built here but never attached to the screen.
            new Action(backActionLabel)
            {
                public void perform(ActionEvent backEvt)
                {
                    closeScreen();
                }
            };
            Long admissionId = (Long) prescription.getValue("IDADMISSION");
            Long previousPrescriptionId = (Long) prescription.getValue("IDPRESCRIPTIONPREV");
            ccidScreen.load(admissionId, (Long) prescription.getValue("ID"), previousPrescriptionId,
                prescription.getCode(), true);
            ccidScreen.show();
        });
        // refresh is not called here, so the button stays enabled even when the number is null;
        // only the grey foreground marks that case.
        button.getStyle().setForegroundColor(prescription.getNumber() != null ? Colors.black : Colors.lightGray);
        button.setEnabled(true);

        return button;
    }

    private ActionButton createDeleteButton(PrescriptionPanel.PrescriptionItemPanel item)
    {
        FormConfig prescription = item.getPrescription();
        Style style;
        style = StyleFactory.getInstance().getStyle("Button");
        style.setBackgroundColor(ColorPalette.colorDarkGreenAlt);
        style.setForegroundColor(ColorPalette.colorDarkGreenAlt);
        DeleteButton cmd = new DeleteButton("Excluir", IconFactory.createIcon('\ue872', style));
        cmd.setText("Excluir");
        // When the prescription is not saved, delete() is never called. When it is saved, the list
        // is updated only if delete() returns true.
        cmd.addActionListener(evt -> {
            // Unsaved prescriptions are only removed from the list
            if (!prescription.isSaved() || prescription.delete())
            {
                try
                {
                    // The item panel is removed from its parent first. Then the ancestors are
                    // walked until a PrescriptionPanel is found. If none is found, the handler
                    // returns with only the visual removal done.
                    Panel parent = item.getParent();
                    parent.removeComponent(item);
                    parent.revalidate();
                    do
                    {
                        parent = parent.getParent();
                        if (parent == null)
                            return;
                    }
                    while (!(parent instanceof PrescriptionPanel));
                    ((PrescriptionPanel) parent).removePrescription(prescription);
                }
                catch (Exception ex)
                {
                    MessageBox.showMessage(MessageType.ERROR, DialogOptions.OK,
                        "Falha na atualização da lista de prescrições refaça a pesquisa.");
                }
            }
        });
        cmd.refresh();

        return cmd;

    }

    private ActionButton createEditButton(PrescriptionPanel.PrescriptionItemPanel item)
    {
        FormConfig prescription = item.getPrescription();
        
        Style style;
        style = StyleFactory.getInstance().getStyle("Button");
        style.setBackgroundColor(ColorPalette.colorDarkGreenAlt);
        style.setForegroundColor(ColorPalette.colorDarkGreenAlt);
        EditButton cmd = new EditButton("Editar", IconFactory.createIcon('\ue3c9', style));
        cmd.setText("Editar");
        cmd.addActionListener(evt -> {
            System.gc();
            // A prescription with no number is not reloaded.
            if (prescription.getNumber() != null)
                prescription.reload();

            // A prescription that needs no lock, or has no number, goes straight to
            // openEditor(false, false). The editor then opens unblocked, and its back action does
            // not unlock.
            if (prescription.requiresLock() && prescription.getNumber() != null)
            {
                // A missing PharmDelivered or Blocked value counts as 0. A stored value of any
                // type other than Integer would fail on the cast.
                int pharmDelivered = (Integer) prescription.getValueOrDefault("PharmDelivered", new Integer(0));
                int blocked = (Integer) prescription.getValueOrDefault("Blocked", new Integer(0));
                boolean audited = prescription.isAudited();
                Calendar endDate = ComponentFactory.toCalendar((Date) prescription.getValue("ENDDATE"));
                // The message arguments are: blocked, delivered, a fixed "Sim", and audited. For
                // example, pharmDelivered 5, blocked 0 and not audited give Não, Não, Sim, Não.
                // Those values fail the test below and reach the plain edit path.
                String[] messageArgs = {blocked == 0 ? "Não" : "Sim",
                    pharmDelivered != 0 && pharmDelivered != 5 ? "Sim" : "Não",
                    "Sim", audited ? "Sim" : "Não"};

                // && binds tighter than ||, so a PharmDelivered of 0 or 5 counts as not delivered.
                // With pharmDelivered 2, the confirmation path is taken even when blocked is 0 and
                // audited is false.
                if (pharmDelivered != 0 && pharmDelivered != 5 || blocked != 0 || audited)
                {
                    // Once the current time has reached ENDDATE, and canEditAfterEnd() is false,
                    // message 6700 is only shown and nothing is opened.
                    if (!ComponentFactory.now().before(endDate) && !prescription.canEditAfterEnd())
                    {
                        MessageBox.showMessageCode(MessageType.INFORMATION, DialogOptions.OK, 6700, messageArgs);
                    }
                    else
                    {
                        // The user must answer yes to message 6699, which uses the same four
                        // arguments, before any lock is attempted.
                        if (!MessageBox.showMessageCode(MessageType.CONFIRMATION, DialogOptions.YES_NO, 6699, messageArgs))
                            return;
                        // A true result from isLocked(true) ends the handler without opening the
                        // editor.
                        if (prescription.isLocked(true))
                            return;
                        // This check runs after isLocked(true). A missing NURSINGLIBERATION stops
                        // the edit and gives back the lock that call took.
                        if (prescription.getValue("NURSINGLIBERATION") == null)
                        {
                            MessageBox.showMessageCode(MessageType.INFORMATION, DialogOptions.OK, 6892, null);
                            try
                            {
                                prescription.setLocked(false);
                            }
                            catch (Exception ex)
                            {
                                MessageBox.showMessageDetailed(MessageType.ERROR, DialogOptions.OK,
                                    "Falha no desbloqueio da prescrição: " + ex.getMessage(), null);
                            }
                            return;
                        }
                        try
                        {
                            // Opened blocked, with unlock on back, so leaving the editor calls
                            // setLocked(false).
                            prescription.setReadOnly(false);
                            openEditor(prescription, true, true);
                        }
                        catch (Exception ex)
                        {
                            MessageBox.showMessageDetailed(MessageType.ERROR, DialogOptions.OK,
                                "Falha no bloqueio da prescrição: " + ex.getMessage(), null);
                        }
                    }
                }
                else
                {
                    // Plain path: there is no confirmation and no NURSINGLIBERATION check. The
                    // editor opens unblocked, with unlock on back.
                    if (prescription.isLocked(true))
                        return;
                    try
                    {
                        prescription.setReadOnly(false);
                        openEditor(prescription, false, true);
                    }
                    catch (Exception ex)
                    {
                        MessageBox.showMessageDetailed(MessageType.ERROR, DialogOptions.OK,
                            "Falha no bloqueio da prescrição: " + ex.getMessage(), null);
                    }
                }
            }
            else
            {
                openEditor(prescription, false, false);
            }
        });
        cmd.refresh();

        return cmd;
    }

    private ActionButton createReleaseButton(PrescriptionPanel.PrescriptionItemPanel item, Button2 labelReleased)
    {
        FormConfig prescription = item.getPrescription();

        Style style;
        style = StyleFactory.getInstance().getStyle("Button");
        style.setBackgroundColor(ColorPalette.colorDarkGreenAlt);
        style.setForegroundColor(ColorPalette.colorDarkGreenAlt);
        // The release button also gets the status label passed in by the caller. Its refresh
        // rewrites that label as well as its own text.
        ReleaseButton cmd = new ReleaseButton("Liberar", IconFactory.createIcon('\ue5ca', style), labelReleased, prescription);
        cmd.addActionListener(evt -> {
            // Only a true result from toggleRelease refreshes the button and label and closes this
            // screen. On false, both stay as they were.
            if (prescription.toggleRelease())
            {
                ((ActionButton) evt.getSource()).refresh();
                closeScreen();
            }
        });
        cmd.refresh();

        return cmd;
    }
    /**
     * Base for every action button. It pads the label with two spaces on each side and scales the
     * icon to 110. refresh is a no-op hook that the subclasses override to match their state.
     */
    class ActionButton extends StyledButton
    {
        public ActionButton(String label, Icon icon)
        {
            super("  " + label + "  ", icon.scale(110));
            this.getStyle().setAlignment(1);
            this.getStyle().setMargin(5, 5, 80, 80);
            this.getStyle().setPadding(Border.of(1, 0));
        }
        @Override
        public void setText(String text)
        {
            // Padding is applied here as well, so setText("Editar") shows "  Editar  ". This
            // matches the text set by the constructor.
            super.setText("  " + text + "  ");
        }
        public void refresh()
        {
        }
    }

    class DeleteButton extends ActionButton
    {
        DeleteButton(String text, Icon icon)
        {
            super(text, icon);
        }
        @Override
        public void refresh()
        {
        }
    }

    class VersionsButton extends ActionButton
    {
        VersionsButton(String text, Icon icon)
        {
            super(text, icon);
        }
        @Override
        public void refresh()
        {
        }
    }

    class SignButton extends ActionButton
    {
        private final FormConfig prescription;
        SignButton(String text, Icon icon, FormConfig prescription)
        {
            super(text, icon);
            this.prescription = prescription;
        }
        @Override
        public void refresh()
        {
            // Greys the button unless the prescription is saved, unsigned and has a professional.
            // It never sets the green colours back.
            if(!(prescription.isSaved() && !prescription.isSigned() && prescription.hasProfessional()))
            {
                this.getStyle().setBackgroundColor(Colors.lightGray);
                this.getStyle().setForegroundColor(Colors.lightGray);
            }
        }
    }

    class ReleaseButton extends ActionButton
    {
        private final Button2 statusLabel;
        private final FormConfig prescription;

        ReleaseButton(String text, Icon icon, Button2 statusLabel, FormConfig prescription)
        {
            super(text, icon);
            this.statusLabel = statusLabel;
            this.prescription = prescription;
        }
        @Override
        public void refresh()
        {
            // The text is "não liberada" when not released. When released it becomes " liberada",
            // with a leading space, because the prefix is empty.
            statusLabel.setText((prescription.isReleased() ? "" : "não") + " liberada");
            // A released prescription with its release locked is always disabled. Otherwise the
            // button is enabled only for a saved prescription.
            if(prescription.isReleased() && prescription.isReleaseLocked())
                setEnabled(false);
            else
                setEnabled(prescription.isSaved());
            if(prescription.isReleased())
                setText("Estornar Liberação");
            else
                setText("Liberar");
        }
    }

    class EditButton extends ActionButton
    {
        EditButton(String label, Icon icon)
        {
            super(label, icon);
        }
        @Override
        public void refresh()
        {
        }
    }

    class ViewButton extends ActionButton
    {
        private final FormConfig prescription;
        ViewButton(String label, Icon icon, FormConfig prescription)
        {
            super(label, icon);
            this.prescription = prescription;
        }
        @Override
        public void refresh()
        {
            // Not reached when the button is built, because createViewButton never calls refresh
            // and enables the button directly.
            setEnabled(prescription.getNumber() != null);
        }
    }

    class CcidViewButton extends ActionButton
    {
        CcidViewButton(String label, Icon icon)
        {
            super(label, icon);
        }
        @Override
        public void refresh()
        {
            // Reads the window's prescription field, not a copy held by the button.
            setEnabled(prescription.getNumber() != null);
        }
    }

    private ActionButton createSignButton(PrescriptionPanel.PrescriptionItemPanel item)
    {
        FormConfig prescription = item.getPrescription();

        Style style;
        style = StyleFactory.getInstance().getStyle("Button");
        // Uses the same test as SignButton.refresh, so the icon colour and any later refresh
        // agree.
        if (prescription.isSaved() && !prescription.isSigned() && prescription.hasProfessional())
        {
            style.setBackgroundColor(ColorPalette.colorDarkGreenAlt);
            style.setForegroundColor(ColorPalette.colorDarkGreenAlt);
        }
        else
        {
            style.setBackgroundColor(Colors.lightGray);
            style.setForegroundColor(Colors.lightGray);
        }
        SignButton cmd = new SignButton("Assinar", IconFactory.createIcon('\ue90d', style), prescription);
        cmd.setText("Assinar");
        // The checks run in this order: saved, professional, not signed. Each failure shows its
        // own message and stops. The screen closes only when sign() returns true.
        cmd.addActionListener(evt -> {
            if (!prescription.isSaved())
            {
                MessageBox.showMessage(MessageType.INFORMATION, DialogOptions.OK, "Prescrição ainda não foi salva.");
                return;
            }
            if (!prescription.hasProfessional())
            {
                MessageBox.showMessage(MessageType.INFORMATION, DialogOptions.OK, "Prescrição não tem profissional associado.");
                return;
            }
            if (prescription.isSigned())
            {
                MessageBox.showMessage(MessageType.INFORMATION, DialogOptions.OK, "Prescrição já está assinada.");
                return;
            }
            if (prescription.sign())
                closeScreen();
        });
        cmd.refresh();

        return cmd;
    }

    private ActionButton createVersionsButton(PrescriptionPanel.PrescriptionItemPanel item)
    {
        FormConfig prescription = item.getPrescription();

        Style style;
        style = StyleFactory.getInstance().getStyle("Button");
        style.setBackgroundColor(ColorPalette.colorDarkGreenAlt);
        style.setForegroundColor(ColorPalette.colorDarkGreenAlt);

        VersionsButton cmd = new VersionsButton("Versões", IconFactory.createIcon('\ue896', style));
        cmd.setText("Versões");
        cmd.addActionListener(evt -> {
            String title = "Versões (Prescrição " + prescription.getNumber() + ")";
            // The title is built when the button is clicked, so a null number shows as "null". In
            // practice the button is disabled in that case.
            Screen versionsScreen = new PrescriptionFrame(parentFrame, title, prescription);
            String backActionLabel = translate("TT_Back");
            versionsScreen.setBackAction(new Action(backActionLabel)
            {
                public void perform(ActionEvent backEvt)
                {
                    closeScreen();
                }
            });
            versionsScreen.show();
        });
        // setEnabled runs after refresh, so availability depends only on whether the prescription
        // has a number.
        cmd.refresh();
        cmd.setEnabled(prescription.getNumber() != null);

        return cmd;
    }

    private ActionButton createViewButton(PrescriptionPanel.PrescriptionItemPanel item)
    {
        FormConfig prescription = item.getPrescription();

        Style style;
        style = StyleFactory.getInstance().getStyle("Button");
        style.setBackgroundColor(ColorPalette.colorDarkGreenAlt);
        style.setForegroundColor(ColorPalette.colorDarkGreenAlt);

        ViewButton cmd = new ViewButton("Visualizar", IconFactory.createIcon('\ue8a0', style), prescription);
        cmd.setText("Visualizar");
        cmd.addActionListener(evt -> {
            // The number is read from the item at click time, not when the button was built.
            Screen viewScreen = new PrescriptionHtmlView(parentFrame, "Visualização Prescrição",
                item.getPrescription().getNumber(), null);
            String backActionLabel = translate("TT_Back");
            viewScreen.setBackAction(new Action(backActionLabel)
            {
                public void perform(ActionEvent backEvt)
                {
                    closeScreen();
                }
            });
            viewScreen.show();
        });
        cmd.getStyle().setForegroundColor(prescription.getNumber() != null ? Colors.black : Colors.lightGray);
        cmd.setEnabled(true);

        return cmd;
    }

    private Button createCloseButton()
    {
        // Unlike the other buttons, this one is a plain label from closeButtonFactory, with no
        // icon and no refresh.
        Button button = closeButtonFactory.createLabel(translate("TT_Close"));
        button.addActionListener(evt -> closeScreen());
        return button;
    }

    /**
     * The editable argument is passed straight to setBlocked. The edit flow calls it as (true,
     * true) after confirmation, (false, true) on the plain locked path, and (false, false) when no
     * lock is taken.
     */
    public void openEditor(final FormConfig prescription, boolean editable, final boolean unlock)
    {
        try
        {
            prescription.setBlocked(editable);

            Screen editorScreen = new PrescriptionPanel3(parentFrame, "Edição Prescrição", prescription);
            String backActionLabel = translate("TT_Back");

            editorScreen.setBackAction(new Action(backActionLabel)
            {
                // Unlocking and the list refresh run first. A failure in either only shows a
                // message, and closeScreen still runs afterwards.
                public void perform(ActionEvent evt)
                {
                    try
                    {
                        System.gc();

                        if(unlock)
                            prescription.setLocked(false);

                        // Runs even when unlock is false, so the list picks up any change made in
                        // the editor.
                        listScreen.refreshList();
                    }
                    catch (Exception e)
                    {
                        MessageBox.showMessageDetailed(MessageType.ERROR,
                            DialogOptions.OK, "Falha no desbloqueio da prescrição: " +
                            e.getMessage(), null);
                    }

                    closeScreen();
                }
            });

            editorScreen.show();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
