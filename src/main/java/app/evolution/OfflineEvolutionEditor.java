/*
 * Screen for editing an evolution held in the offline cache, showing start and end date inputs,
 * the evolution's title with an edit button, and a save button. The constructor stores the
 * evolution, then creates the widgets, lays them out and fills them, in that order, because each
 * step reads fields the previous one set. The edit button switches to an EvolutionScreen whose
 * back action returns here. Saving copies the inputs and that screen's selection back into the
 * evolution and stores it in OfflineCache.
 */
package app.evolution;

import app.admission.StatusPanel;
import app.core.Notifier;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import app.model.Evolution;
import app.pdf.DateTimeInput;
import app.pdf.SelectionController;
import app.pdf.StyledButton;
import styles.Border;
import app.table.TableLayout;
import ui.Action;
import ui.Font;
import ui.Button;
import widgets.SpanLabel;
import ui.Panel;
import com.iw.mobile.IwMobileApp;
import com.iw.mobile.OfflineCache;

public class OfflineEvolutionEditor extends StatusPanel {

	DateTimeInput endDateField;

	protected SelectionController eventSelect;

	protected SpanLabel titleLabel;

	protected Button editButton;

	/**
	 * Screen opened by the edit button; createToolbar assigns it and also hands its form back as
	 * eventSelect.
	 */
	EvolutionScreen toolbar;

	protected Button saveButton;

	protected Panel datesPanel;

	protected Panel titlePanel;

	SpanLabel startLabel;

	SpanLabel endLabel;

	DateTimeInput startDateField;

	private Evolution evolution;

	/**
	 * Construtor.
	 */
	public OfflineEvolutionEditor(Evolution evolution) {

		this.setTitle(translate("TT_Edit_Evol_Offline"));

		// Must be set before createComponents, because the title label and the toolbar both read
		// from it.
		this.evolution = evolution;

		this.createComponents();

		this.buildLayout();

		// Runs last: it fills the date inputs and eventSelect, which createComponents has just
		// created.
		this.updateFields();
	}

	private Button createEditButton() {
		Button button = new Button(IwMobileApp.getInstance().getResourceFor("iw02-icone-editar-on.png"));

		button.setStyleId("IwButtonStyle");
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// toolbar is assigned after this button is built, but the handler only reads it on
				// click, once construction is done.
				toolbar.show();
			}
		});

		return button;
	}

	private Button createSaveButton() {
		StyledButton button = new StyledButton(IwMobileApp.getInstance().getResourceFor("iw02-icone-salvar-on.png"));

		button.setOffIcon(IwMobileApp.getInstance().getResourceFor("iw02-icone-salvar-off.png"));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {

				// The date fields are copied only when updateFields shows them, loaded from the
				// evolution. The evolution is then stored with whatever values the inputs hold.
				if (!evolution.getValues().containsKey("iwvar_eventdate")) {
					evolution.setStartTime(startDateField.getDateTime().getTime());
					evolution.setEndTime(endDateField.getDateTime().getTime());
				}
				// The selection comes from the EvolutionScreen form, so edits made there reach the
				// cache only when this button is pressed.
				evolution.setSelection(eventSelect.getSelection());

				OfflineCache.getInstance().storeEvolution(evolution);

				Notifier.display("Evol. Offline atualizada com sucesso.");
			}
		});

		button.setActive(true);

		return button;
	}

	private SpanLabel createEndLabel() {
		SpanLabel label = new SpanLabel("Fim:   ");

		label.getStyle().setAlignment(0);

		return label;
	}

	private SpanLabel createStartLabel() {
		SpanLabel label = new SpanLabel("In\u00edcio:");

		label.getStyle().setAlignment(0);

		return label;
	}

	private SpanLabel createTitleLabel() {
		// The title is read once here; later changes to the evolution's title do not update this
		// label.
		return new SpanLabel(evolution.getTitle());
	}

	private DateTimeInput createEndDateField() {
		return new DateTimeInput(Font.create(64, 0, 16), 0);
	}

	private DateTimeInput createStartDateField() {
		return new DateTimeInput(Font.create(64, 0, 16), 0);
	}

	private SelectionController createToolbar() {

		toolbar = new EvolutionScreen(evolution.getItems(), null);

		String title = translate("TT_Back");

		Action backAction = new Action(title) {
			@Override
			public void actionPerformed(ActionEvent event) {
				OfflineEvolutionEditor.this.show();
			}
		};

		// Going back from the toolbar screen re-shows this same editor instance, so its inputs
		// keep their current contents.
		toolbar.setBackAction(backAction);

		final SelectionController selection = toolbar.getForm();

		selection.addListener(new ActionListener<ActionEvent>() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Any event fired by the form reapplies the evolution's stored values to it.
				selection.setValues(evolution.getValues());
			}
		});

		// Becomes eventSelect, which updateFields populates and the save handler reads.
		return selection;
	}

	private void buildLayout() {

		Panel mainPanel = new Panel();

		mainPanel.setLayout(new TableLayout(8, 1));
		mainPanel.getStyle().setUnitTypes((byte) 2, (byte) 2, (byte) 2, (byte) 2);
		mainPanel.getStyle().setPadding(1, 2, true);

		Panel startRow = new Panel(new BorderLayout());

		// Each row puts its label on the West edge and lets the date input fill the rest.
		startRow.add("West", this.startLabel);
		startRow.add("Center", this.startDateField);

		Panel endRow = new Panel(new BorderLayout());

		endRow.add("West", this.endLabel);
		endRow.add("Center", this.endDateField);

		this.datesPanel = new Panel(new GridLayout(2, 1));

		this.datesPanel.getStyle().setBorder(Border.of(1));
		this.datesPanel.getStyle().setMargin(5, 5, 5, 5);

		this.datesPanel.addComponent(startRow);
		this.datesPanel.addComponent(endRow);

		mainPanel.addComponent(this.datesPanel);

		this.titlePanel = new Panel(new BorderLayout());

		this.titlePanel.getStyle().setBorder(Border.of(1));
		this.titlePanel.getStyle().setMargin(5, 5, 5, 5);

		this.titlePanel.add("Center", this.titleLabel);
		this.titlePanel.add("East", this.editButton);

		mainPanel.addComponent(this.titlePanel);

		// Only the save button is added to this grid.
		Panel footer = new Panel(new GridLayout(1, 5));

		footer.addComponent(this.saveButton);

		Panel root = getContentPane();

		root.setLayout(new BorderLayout());
		root.add("Center", mainPanel);
		root.add("South", footer);
	}

	private void updateFields() {

		// Evolutions bound to an event date keep their date fields hidden.
		if (evolution.getValues().containsKey("iwvar_eventdate")) {
			this.startLabel.setVisible(false);
			this.startLabel.setHidden(true);
			this.endLabel.setVisible(false);
			this.endLabel.setHidden(true);
			this.startDateField.setVisible(false);
			this.startDateField.setHidden(true);
			this.endDateField.setVisible(false);
			this.endDateField.setHidden(true);
		} else {
			// updateFields runs only from the constructor, so hidden was never set on these
			// widgets and restoring visibility is enough.
			this.startLabel.setVisible(true);
			this.endLabel.setVisible(true);
			this.startDateField.setVisible(true);
			this.endDateField.setVisible(true);
			// The inputs are filled only in this branch, matching the save handler, which reads
			// them back only when iwvar_eventdate is absent.
			this.startDateField.setDate(new java.util.Date(this.evolution.e()));
			this.endDateField.setDate(new java.util.Date(this.evolution.m()));
		}

		// Runs in both branches, filling the form from the evolution and the active service's
		// configuration.
		this.eventSelect.populate(this.evolution, IwMobileApp.getInstance().getActiveService().getConfig());
	}

	private void createComponents() {

		// Labels and date inputs come first; createToolbar sets the toolbar field before the save
		// button is built.
		this.startLabel = this.createStartLabel();
		this.endLabel = this.createEndLabel();
		this.startDateField = this.createStartDateField();
		this.endDateField = this.createEndDateField();
		this.titleLabel = this.createTitleLabel();
		this.editButton = this.createEditButton();
		this.eventSelect = this.createToolbar();
		this.saveButton = this.createSaveButton();
	}
}
