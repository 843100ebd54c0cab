/*
 * Lists the schedules one patient has at one exact time as selectable cards, and runs nursing
 * actions on them. The constructor passes the schedule id to the callback and builds a four-button
 * bottom bar, plus a patient header when enabled. It then loads the cards for the same shift,
 * admission and SCHEDULEDATE. The Actions dialog maps the chosen name to an index, and runAction
 * builds that index's screen for the selection. Every action screen except Instructions gets a
 * back command that returns here and reloads the cards, so results show at once. Instructions sets
 * its own back command, which may save an acknowledgement first.
 */
package app.prescription;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import java.util.ArrayList;

/**
 * The schedules of one patient at one time of the activity list, as item cards to select, and
 * what the nurse does with the selected ones (all when none is selected): check / realize, not
 * performed, material consumption, reschedule, preparation / realization / finish times,
 * instructions, check list, item detail, the admission's notes hub and the prescription print.
 */
public class ScheduleDetailScreen extends StatusPanel {
	private final Session2 profShift;
	private final Record schedule;
	private final Callback callback;
	private final ui.Action menuCommand;
	private final ui.Action activitiesCommand;
	private final ui.Action patientCommand;
	private final ui.Panel cardList;
	/**
	 * Runs parallel to cardList's children and is read by getSelection. loadCards clears both
	 * together.
	 */
	private final ArrayList<PrescriptionItemPanel> cards = new ArrayList<PrescriptionItemPanel>();

	public ScheduleDetailScreen(Session2 profShift, String title, Record schedule, Callback callback,
			ui.Action menuCommand, ui.Action activitiesCommand, ui.Action patientCommand) {
		setTitle(title);
		this.profShift = profShift;
		this.schedule = schedule;
		this.callback = callback;
		this.menuCommand = menuCommand;
		this.activitiesCommand = activitiesCommand;
		this.patientCommand = patientCommand;
		callback.select((Long) schedule.getField("IDPRESCRIPSCHED").getValue());
		cardList = new ui.Panel(layouts.BoxLayout.vertical());
		cardList.setScrollableY(true);
		ui.Panel bar = new ui.Panel(new layouts.GridLayout(1, 4));
		bar.add(createButton("Menu", '\ue88a', menuCommand));
		bar.add(createButton("Atividades", '\ue896', activitiesCommand));
		bar.add(createButton("Pacientes", '\ue7ef', patientCommand));
		bar.add(createButton("A\u00e7\u00f5es", '\ue5d4', new ui.Action("A\u00e7\u00f5es") {
			@Override
			public void actionPerformed(events.ActionEvent event) {
				showActions();
			}
		}));
		setLayout(new layouts.BorderLayout());
		if (callback.isPatientHeaderEnabled()) {
			add("North", callback.createPatientHeader(getAdmissionId()));
		}
		add("Center", cardList);
		add("South", bar);
		loadCards();
	}

	private ui.Button2 createButton(String text, char glyph, final ui.Action action) {
		styles.Style style = styles.StyleFactory.getInstance().getComponentStyle("Button");
		style.setFgColor(ColorPalette.colorForestGreen);
		ui.Button2 button = new ui.Button2(text, ui.IconFactory.createIcon(glyph, style).scaled(100));
		button.setTextPosition(2);
		button.getAllStyles().setAlignment(4);
		button.addActionListener(new events.ActionListener() {
			public void actionPerformed(events.ActionEvent event) {
				// The wrapped action is called with a null event.
				action.actionPerformed(null);
			}
		});
		return button;
	}

	private Long getAdmissionId() {
		return (Long) schedule.getField("IDADMISSION").getValue();
	}

	/** The cards of the patient's schedules at this time (pending only when the list shows pending only). */
	public void loadCards() {
		cardList.removeAll();
		cards.clear();
		// SCHEDULEDATE is in milliseconds, so dividing by 1000 gives seconds for strftime, which
		// formats the local date and hour labels. Rows with IDPRESCRIPMAT are left out. A row is
		// kept when it has no owner, is its own owner, or has PROGRAMMEDREALIZ 1. The pending-only
		// filter also tests REALIZEDDATE and SIGN.
		RecordSet items = callback.query("MCAPPRESCRIPSCHED",
				"strftime('%d/%m/%Y', SCHEDULEDATE / 1000, 'unixepoch', 'localtime') AS LABELDATE,"
						+ " strftime('%H:%M', SCHEDULEDATE / 1000, 'unixepoch', 'localtime') AS LABELDATEHOUR, *",
				"IDPROFSHIFT = " + profShift.getId().longValue() + " AND IDADMISSION = " + getAdmissionId().longValue()
						+ " AND SCHEDULEDATE = " + ((Long) schedule.getField("SCHEDULEDATE").getValue()).longValue()
						+ " AND IDPRESCRIPMAT IS NULL AND ((IDPRESCHEDOWNERMAT IS NULL OR IDPRESCHEDOWNERMAT = IDPRESCRIPSCHED) OR PROGRAMMEDREALIZ = 1)"
						+ (callback.isOnlyPending() ? " AND (REALIZEDDATE IS NULL AND SIGN <> 6)" : ""),
				"USETYPE, TIMEDUSETYPE DESC, MEDITEM");
		for (Record item : items.records) {
			PrescriptionItemPanel card = new PrescriptionItemPanel(profShift, this, item, callback);
			cards.add(card);
			cardList.add(card);
		}
		revalidate();
	}

	/** The selected cards' schedules, or all of them when none is selected. */
	private RecordSet getSelection() {
		RecordSet picked = new RecordSet();
		for (PrescriptionItemPanel card : cards) {
			if (card.isSelected()) {
				picked.add(card.getItem());
			}
		}
		// When nothing is selected, all cards are used. showActions refuses when there are no
		// cards, so runAction always receives at least one record.
		if (picked.records.isEmpty()) {
			for (PrescriptionItemPanel card : cards) {
				picked.add(card.getItem());
			}
		}
		return picked;
	}

	private ArrayList<Long> scheduleIds(RecordSet rs) {
		ArrayList<Long> ids = new ArrayList<Long>();
		for (Record r : rs.records) {
			ids.add((Long) r.getField("IDPRESCRIPSCHED").getValue());
		}
		return ids;
	}

	private void showActions() {
		// This guard is what lets runAction use selection.records.get(0) without checking.
		if (cards.isEmpty()) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "N\u00e3o h\u00e1 atividades pendentes neste hor\u00e1rio.");
			return;
		}
		String[] names = {"Checar / Realizar", "N\u00e3o Realiza\u00e7\u00e3o", "Consumo de Mat/Med", "Aprazamento",
				"Preparo", "Realiza\u00e7\u00e3o", "Finaliza\u00e7\u00e3o", "Instru\u00e7\u00f5es", "Check List",
				"Detalhe do Item", "Apontamentos", "Imprimir Prescri\u00e7\u00e3o"};
		// One extra slot holds "Fechar". It matches no name, so like a dismissed dialog (null) it
		// runs nothing.
		ui.Action[] actions = new ui.Action[names.length + 1];
		for (int i = 0; i < names.length; i++) {
			actions[i] = new ui.Action(names[i]);
		}
		actions[names.length] = new ui.Action("Fechar");
		ui.Action chosen = ui.Dialogs.show("A\u00e7\u00f5es", new ui.Button2(getTitle()), actions);
		for (int i = 0; i < names.length; i++) {
			// The match is by command name, so index i here must line up with the case numbers in
			// runAction.
			if (chosen != null && chosen.getCommandName().equals(names[i])) {
				try {
					runAction(i);
				} catch (Exception e) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
				}
			}
		}
	}

	/** Opens the screen of an action for the selection; coming back reloads the cards. */
	private void runAction(int which) {
		final ui.Screen current = this;
		// Taken once when the action starts; changing the card selection later does not affect the
		// open screen.
		final RecordSet selection = getSelection();
		final String title = getTitle();
		ui.Screen screen;
		switch (which) {
			case 0:
				screen = new PrescriptionCheckScreen2(profShift, title, selection, callback, menuCommand, activitiesCommand);
				break;
			case 1:
				// Only the first record decides: a non-null IDPRESCRIPNURSE opens
				// PrescriptionCheckScreen, otherwise MedicationLossPanel.
				Record first = selection.records.get(0);
				screen = first.getField("IDPRESCRIPNURSE").getValue() != null
						? new PrescriptionCheckScreen(profShift, title, selection, callback)
						: new MedicationLossPanel(profShift, title, selection, callback);
				break;
			case 2:
				screen = new MedicationListScreen(profShift, "Consumo", getAdmissionId(), scheduleIds(selection), callback, this,
						menuCommand, activitiesCommand);
				break;
			case 3:
				screen = new RescheduleScreen(profShift, title, selection, callback);
				break;
			case 4:
			case 5:
			case 6:
				// which - 4 passes 0, 1 or 2 for Preparo, Realização and Finalização.
				screen = new PrescSchedulePanel(profShift, title, selection, which - 4, callback);
				break;
			case 7:
				final PrescriptionPanel instructions = new PrescriptionPanel(callback, title, selection, 0, criticalDose(selection));
				instructions.setBackCommand(new ui.Action("Voltar") {
					@Override
					public void actionPerformed(events.ActionEvent event) {
						// The acknowledgement is saved with the panel's mode, and only when its
						// save state is ENABLED. The cards reload either way.
						if (instructions.getSaveState() == instructions.ENABLED) {
							saveAwareness(selection, instructions.getMode());
						}
						current.showBack();
						loadCards();
					}
				});
				instructions.show();
				// Returning here skips the shared back command below, which would otherwise
				// replace this one.
				return;
			case 8:
				// Only schedules that have a clinical-variable group go to the check list.
				RecordSet groups = new RecordSet();
				for (Record r : selection.records) {
					if (r.getField("IDCLINICVARGRP").getValue() != null) {
						groups.add(r);
					}
				}
				if (groups.records.isEmpty()) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "N\u00e3o h\u00e1 vari\u00e1veis cl\u00ednicas para as atividades selecionadas.");
					return;
				}
				// values already recorded for them are shown first
				screen = callback.query("MCAPCLINICVAR", "ID", "IDPRESCRIPSCHED IN (" + scheduleIds(groups).toString().replaceAll("[\\[\\] ]", "") + ")", null).records.isEmpty()
						? new ChecklistPanel(profShift, groups, callback, true) : new ScreenPresenter(profShift, callback, groups, true);
				break;
			case 9:
				ui.Panel header = new ui.Panel(new layouts.BorderLayout());
				header.add("Center", new ui.Button2(title));
				ui.Panel bar = new ui.Panel(new layouts.BorderLayout());
				// The detail shows only the first selected schedule, as a fresh card.
				PrescriptionItemPanel card = new PrescriptionItemPanel(profShift, this, selection.records.get(0), callback);
				bar.add("Center", card);
				PrescriptionScreen detail = new PrescriptionScreen(title, header, bar);
				card.addActionListener(ForwardingListener.create(detail, card));
				screen = detail;
				break;
			case 10:
				// A minimal admission record with just the id and patient name, enough for
				// AdmissionPanel here.
				Record admission = new Record();
				admission.add(new DataField("IDADMISSION", "Long", getAdmissionId()));
				admission.add(new DataField("PATIENTNAME", "String", selection.records.get(0).getField("PATIENTNAME").getString()));
				AdmissionPanel hub = new AdmissionPanel(profShift, "Apontamentos", admission, callback);
				hub.setMenuAction(menuCommand);
				screen = hub;
				break;
			default:
				// Index 11, "Imprimir Prescrição".
				screen = new PrescriptionPreviewPanel(profShift, title, selection, callback);
				break;
		}
		// Returning reloads the cards, so a realized schedule drops out when only pending ones are
		// shown.
		screen.setBackCommand(new ui.Action("Voltar") {
			@Override
			public void actionPerformed(events.ActionEvent event) {
				current.showBack();
				loadCards();
			}
		});
		screen.show();
	}

	/** 1 (the critical-dose warning) when a selected schedule has CRITICALDOSE 1. */
	private int criticalDose(RecordSet selection) {
		for (Record r : selection.records) {
			DataField f = r.getField("CRITICALDOSE");
			// Only an Integer 1 matches; a missing field, or a value of another type, counts as no
			// warning.
			if (f != null && Integer.valueOf(1).equals(f.getValue())) {
				return 1;
			}
		}
		return 0;
	}

	/** The instructions acknowledgement (INSTRUCAWARE) of the selected schedules. */
	private void saveAwareness(RecordSet selection, int aware) {
		try {
			RecordSet updates = new RecordSet();
			for (Record r : selection.records) {
				Record u = new Record();
				// Each update row carries its own WHERE condition keyed by the schedule id,
				// alongside the new INSTRUCAWARE value.
				u.add(new DataField("WHERE", "String", "IDPRESCRIPSCHED = " + ((Long) r.getField("IDPRESCRIPSCHED").getValue()).longValue()));
				u.add(new DataField("INSTRUCAWARE", "Integer", Integer.valueOf(aware)));
				updates.add(u);
			}
			// All rows go in one call. On failure the message is shown, and the back navigation
			// that called this still goes ahead.
			callback.updateSchedules(updates);
		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		}
	}
}
