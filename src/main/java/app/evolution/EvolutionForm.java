/*
 * Builds a screen for entering a clinical evolution for an admission, rearranging the inherited
 * header and wiring the template selector, the evolution field editor and a sync button that
 * saves. On first show, and again whenever the template selection changes, the template is fetched
 * asynchronously; the reply decides whether the date and time fields are shown and fills the field
 * editor. The sync button runs SaveEvolutionAction synchronously and leaves the screen only if it
 * reports saved. Saving checks the mode-specific selections, asks for a signature, runs the
 * consistency check, validates the dates and posts the evolution, optionally signing it
 * afterwards. Every early exit re-enables the sync button that saving first disabled.
 */
package app.evolution;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import com.iw.mobile.OfflineCache;
import app.admission.PinEntryScreen;
import app.admission.SignatureDialog;
import app.format.DateFormatter2;
import app.format.DateParseException;
import app.model.DialogOptions;
import app.model.Evolution;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.SelectionController;
import api.ApiClient;
import api.DataField;
import api.DataSetBuilder;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.ServiceException;
import graphics.Colors;
import ui.Action;
import ui.Application;
import ui.Font;
import ui.Button;
import ui.Button2;
import ui.Component;
import ui.Icon;
import ui.IconFactory;
import config.CommonTransitions;
import events.ActionEvent;
import events.ActionListener;
import layouts.GridLayout;
import styles.Style;
import styles.StyleFactory;
import toast.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class EvolutionForm extends EvolutionBaseScreen {

	/**
	 * Guards the onShow listener so the initial template load runs only on the first display of
	 * the screen.
	 */
	boolean firstLoad = true;
	private final String undefinedType = "Undefined";
	private final String comboIwModePositional = "ComboBox_IwMode_Positional";
	private final String comboIwModeValue = "Combobox_IwMode_Value";
	private final String comboMultiSelection = "Combobox_multi_Selection";
	private final String checkboxType = "Checkbox";
	private final String radioType = "Radio";
	private final String textType = "Text";
	private final String textareaType = "Textarea";
	private final String iwTextAreaType = "IwTextArea";
	private final String iwImageIdType = "IwImageId";
	private final String positionalMode = "positional";
	private final String valueMode = "value";
	/**
	 * Supplies the admission, source, template and professional ids, the description, initial
	 * values and cache key used throughout the screen.
	 */
	Evolution context;

	Button2 syncButton;

	Button editButton;

	Button2 infoLabel;

	public EvolutionForm(Evolution context) {
		super(context.getAdmissionId(), context.getSourceId());
		this.context = context;
		// Built before the top panel is rebuilt because the panel's second cell holds this button.
		syncButton = createSyncButton();

		topPanel.clear();
		// One row of four cells: blank spacer, sync button, title, blank spacer.
		topPanel.setLayout(new GridLayout(1, 4));

		topPanel.add(new Button2(""));
		topPanel.add(syncButton);
		topPanel.add(titleLabel);
		topPanel.add(new Button2(""));

		editButton = createEditButton();
		infoLabel = createInfoLabel();

		// The header label's place is taken by the edit button, and the template selector's by a
		// label with the context description; the selector is still read through getSelected when
		// saving and fetching.
		mainPanel.removeComponent(headerLabel);
		mainPanel.add("East", editButton);

		mainPanel.removeComponent(templateSelector);
		mainPanel.add("Center", infoLabel);

		// Runs on each template selection change: disables the edit button, then fetches the
		// selected template for the selected professional and this admission.
		Runnable authAction = new Runnable() {

			// Same reply handling as loadTemplate, except that success re-enables the edit button
			// and a template id of -1 resets the editor without a fetch, leaving the edit button
			// disabled.
			private void fetchTemplate(long templateId, long idRoleSelected, long idAdmission) {
				ApiClient apiClient = IwMobileApp.getInstance().getActiveService();
				ServiceCallback<Map<String, RecordSet>> listener = new ServiceCallback<Map<String, RecordSet>>() {
					@Override
					public void onError(ServiceError error) {

						MessageBox.show(MessageType.ERROR, DialogOptions.OK, error.getMessage());
					}

					@Override
					public void onSuccess(Map<String, RecordSet> result) {

						// Only the first row of rsTemplateInfo is read; its VAR_NAMES_LIST decides
						// the date fields.
						RecordSet rs = result.get("rsTemplateInfo");
						Record evolution = rs.rows.get(0);
						String asString = evolution.getField("VAR_NAMES_LIST").asString();
						// When the template's variable list does not mention iwvar_eventdate, the
						// schedule and start/end date fields are shown and enabled; otherwise they
						// are hidden and disabled.
						if (asString.indexOf("iwvar_eventdate") == -1) {
							scheduleDayField.setVisible(true);
							scheduleTimeField.setVisible(true);

							startDateField.setVisible(true);
							endDateField.setVisible(true);

							startDateField.setEnabled(true);
							endDateField.setEnabled(true);

						} else {
							scheduleDayField.setVisible(false);
							scheduleTimeField.setVisible(false);

							startDateField.setVisible(false);
							endDateField.setVisible(false);

							startDateField.setEnabled(false);
							endDateField.setEnabled(false);

						}

						// Revalidation lays the scroll panel out again after the visibility
						// changes.
						getScrollPanel().revalidate();
						String refreshToken = IwMobileApp.getInstance().getActiveService().getRefreshToken();
						evolutionSelector.fillFromTemplate(result, refreshToken);

						editButton.setEnabled(true);
					}
				};

				// This local shadows the form's Evolution context and is the selector's current
				// item.
				EvolutionData context = (EvolutionData) templateSelector.getSelected();
				if (context.templateId == -1) {
					evolutionSelector.resetTemplate("", null);
				} else {
					apiClient.fetchWindowAsync(templateId, idRoleSelected, idAdmission, listener);
					// Any exception from showing the toast is swallowed so the fetch already
					// started is unaffected.
					try {
						Toast.show(IwMobileApp.getInstance().getPayload(), "Buscando Template ...", 0);

					} catch (Exception e) {

					}
				}
			}

			@Override
			public void run() {
				editButton.setEnabled(false);
				EvolutionData context = (EvolutionData) templateSelector.getSelected();
				long templateId = context.templateId;
				long idRoleSelected = context.professionalId;
				fetchTemplate(templateId, idRoleSelected, admissionId);

			}
		};

		// Template changes trigger authAction.
		templateSelector.setChangeListener(authAction);

		evolutionSelector.addSelectionListener(new ActionListener<ActionEvent>() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// pickSecondMap returns its second argument, so each selection applies the
				// context's initial values to the editor.
				evolutionSelector.applyValues(pickSecondMap(evolutionSelector.getValues(),
						context.getInitialValues(), context.getDefaultValues()));
			}
		});

		setOnShow(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// The first display loads the template from the context ids rather than from the
				// selector.
				if (firstLoad) {
					loadTemplate(context.getTemplateId(), context.getProfessionalId(), context.getAdmissionId());
				}
				firstLoad = false;
			}
		});
	}

	/**
	 * Returns map2 unchanged; map and map3 are ignored.
	 */
	private HashMap pickSecondMap(HashMap<String, String> map, HashMap<String, String> map2,
			HashMap<String, String> map3) {
		return map2;
	}

	/**
	 * Opens the owner screen created in createContent, but only once the field editor has loaded.
	 */
	private Button createEditButton() {
		Button squareButton = new Button(IwMobileApp.getInstance().getResourceFor("iw02-icone-editar-on.png"));
		squareButton.setRolloverIcon(IwMobileApp.getInstance().getResourceFor("iw02-icone-editar-off.png"));
		squareButton.setStyleName("IwButtonStyle");
		squareButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {

				if (!evolutionSelector.isLoaded()) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Carregando conteúdo...");
					return;
				}
				ownerScreen.show();
			}
		});
		return squareButton;
	}

	private Button2 createInfoLabel() {
		Button2 l = new Button2(context.getDescription());
		return l;
	}

	/**
	 * Styles the button for both normal and focused states and attaches the save handler.
	 */
	private Button2 createSyncButton() {
		Style s = StyleFactory.getInstance().getStyle("Button");
		s.setBackground(ColorPalette.colorForestGreen);
		s.setForeground(ColorPalette.colorForestGreen);
		s.setPadding(4);
		Icon buttonIcon = IconFactory.createIcon('\ue627', s).withSize(100);

		Button2 mButton = new Button2("Sincronizar", buttonIcon);
		mButton.setAnchor(2);
		Style style = mButton.getStyle();
		style.setBorder(Font.createEmptyBorder(64, 0, 8));
		style.setForeground(ColorPalette.colorForestGreen);
		style.setBackground(Colors.lightGray);

		Style styleFocused = mButton.getFocusedStyle();
		styleFocused.setBorder(Font.createEmptyBorder(64, 0, 8));
		styleFocused.setForeground(Colors.lightGray);
		styleFocused.setBackground(Colors.lightGray);

		mButton.getLayout().setAlignment((byte) 2);
		mButton.getLayout().setGridBounds(0, 0, 1, 1);

		mButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Saving needs the editor loaded; otherwise an informational message is shown and
				// nothing changes.
				if (!evolutionSelector.isLoaded()) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Carregando conteúdo...");
					return;
				}
				// The action runs synchronously here, so isSaved is known right after the call.
				SaveEvolutionAction okAction = new SaveEvolutionAction();

				okAction.actionPerformed(null);

				// On success the screen shows itself, runs its own back action, backs out of the
				// previous screen if any, and clears the app's previous and main screens.
				if (okAction.isSaved()) {
					showScreen(CommonTransitions.getDefault());
					getBackAction().actionPerformed(null);
					if (IwMobileApp.getInstance().getPreviousScreen() != null)
						IwMobileApp.getInstance().getPreviousScreen().getBackAction()
								.actionPerformed(new ActionEvent(new Button()));
					IwMobileApp.getInstance().setPreviousScreen(null);
					IwMobileApp.getInstance().setMainScreen(null);
				}

			}
		});
		mButton.setEnabled(true);
		return mButton;
	}

	/**
	 * Loads a template for the given ids; unlike fetchTemplate it never touches the edit button
	 * and always fetches.
	 */
	private void loadTemplate(long templateId, long idRoleSelected, long idAdmission) {
		ApiClient apiClient = IwMobileApp.getInstance().getActiveService();
		ServiceCallback<Map<String, RecordSet>> listener = new ServiceCallback<Map<String, RecordSet>>() {
			@Override
			public void onError(ServiceError error) {

				MessageBox.show(MessageType.ERROR, DialogOptions.OK, error.getMessage());
			}

			@Override
			public void onSuccess(Map<String, RecordSet> result) {

				RecordSet rs = result.get("rsTemplateInfo");
				Record evolution = rs.rows.get(0);
				String asString = evolution.getField("VAR_NAMES_LIST").asString();
				if (asString.indexOf("iwvar_eventdate") == -1) {
					scheduleDayField.setVisible(true);
					scheduleTimeField.setVisible(true);

					startDateField.setVisible(true);
					endDateField.setVisible(true);

					startDateField.setEnabled(true);
					endDateField.setEnabled(true);

				} else {

					scheduleDayField.setVisible(false);
					scheduleTimeField.setVisible(false);

					startDateField.setVisible(false);
					endDateField.setVisible(false);

					startDateField.setEnabled(false);
					endDateField.setEnabled(false);

				}

				getScrollPanel().revalidate();
				String refreshToken = IwMobileApp.getInstance().getActiveService().getRefreshToken();
				evolutionSelector.fillFromTemplate(result, refreshToken);
			}
		};

		// The request is asynchronous; the toast is shown after it starts and any failure to show
		// it is ignored.
		apiClient.fetchWindowAsync(templateId, idRoleSelected, idAdmission, listener);
		try {
			Toast.show(IwMobileApp.getInstance().getPayload(), "Buscando Template ...", 0);
		} catch (Exception e) {

		}
	}

	@Override
	protected SelectionController createContent() {
		// The owner screen gets its own SaveEvolutionAction, separate from the one the sync button
		// creates.
		ownerScreen = new EvolutionScreen(admissionId, new SaveEvolutionAction());

		String backTitle = translate("TT_Back");
		Action backAction = new Action(backTitle) {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Back returns to this screen's parent.
				getParentScreen().show();
			}
		};
		ownerScreen.addAction(backAction);
		return ownerScreen.getContent();

	}

	/**
	 * Performs the save flow and records whether it got far enough to count as saved.
	 */
	class SaveEvolutionAction implements SaveListener {
		/**
		 * Becomes true after a successful consistency-only check or after the evolution is stored,
		 * even if signing later fails.
		 */
		boolean saved = false;

		/**
		 * Posts the evolution id, professional id and PIN as a one-row record set under rsInput;
		 * service errors propagate as ServiceException to saveEvolution's handler.
		 */
		private void signEvolution(final long id, final long requesterId, final String signaturePin)
				throws ServiceException {
			final RecordSet rs = DataSetBuilder
					.build(new DataField[] { new DataField("IDEVOLUTION", "Long", Long.valueOf(id)),
							new DataField("IDPROFESSIONAL", "Long", Long.valueOf(requesterId)),
							new DataField("PIN", "String", signaturePin) });
			final Map<String, Object> data = new HashMap<String, Object>();
			data.put("rsInput", rs);
			String service = "BOSetJavaExec";
			String namespace = "BOSetDigitalSign";
			String hidroName = "SignEvolutionMobile";
			IwMobileApp.getInstance().getOnlineService().postRequest(service, namespace, hidroName, data)
					.get("rsResult");

		}

		/**
		 * Used for templates in mode 1: signature dialog, then the consistency check, with no
		 * evolution posted to the server.
		 */
		void validateConsistency() {
			Component saveBtn = syncButton;

			IwMobileApp iv8iwApp = IwMobileApp.getInstance();
			// Professionals who skip confirmation bypass the signature dialog entirely.
			if (iv8iwApp.getActiveService().getSession().getProfessional().skipsConfirmation() == false) {
				SignatureDialog dlg = new SignatureDialog();
				dlg.show();
				int result = dlg.getResult();
				// Result 0 aborts; result 1 aborts if the signature is empty or invalid; any other
				// result continues.
				if (result == 0) {
					saveBtn.setEnabled(true);
					return;
				} else if (result == 1) {
					if (dlg.isSignatureEmpty()) {
						saveBtn.setEnabled(true);
						return;
					} else if (!dlg.isValid()) {
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, dlg.getMessage());
						saveBtn.setEnabled(true);
						return;
					}
				}
			}

			Map map;
			try {
				int consistenciaResult = 0;
				// A ConsistResult of null or "true" counts as passing; any other value fails and
				// shows displayError or a generic message.
				map = evolutionSelector.readValues();

				if (map != null) {

					String consistValue = (String) map.get("ConsistResult");
					if (consistValue == null || "true".equals(consistValue)) {
						consistenciaResult = 1;
					}
					evolutionSelector.applyValues(map);
				}
				if (consistenciaResult == 0) {
					String dispErr = (String) map.get("displayError");
					if (dispErr != null) {
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, dispErr);
					} else {
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Consistência acusou erro");

					}
					saveBtn.setEnabled(true);
					return;
				}

			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha de Comunicação.");
				saveBtn.setEnabled(true);
				return;
			}

			// Reached only when every check passed.
			saved = true;

		}

		public boolean isSaved() {
			return saved;
		}

		/**
		 * Checks and saves in a fixed order: mode selections, signature, consistency, dates, then
		 * the server call; each failed check shows a message, re-enables the sync button and
		 * returns.
		 */
		void saveEvolution() {

			final Component saveBtn = syncButton;
			EvolutionForm.this.statusLabel.setText("");

			// Disabled to block a second save while this one runs.
			saveBtn.setEnabled(false);
			EvolutionData templateData = (EvolutionData) templateSelector.getSelected();
			// Mode 1 templates only run the consistency check and return.
			if (templateData.modeType == 1) {

				validateConsistency();
				return;
			}
			// Scheduled and planned modes need at least one selected appointment; the avulsa mode
			// needs a reason.
			if (modeSelector.getSelected().id == scheduledOption.id) {
				if (scheduledList.getSelected().isEmpty()) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
							"Selecione ao menos uma consulta programada");
					saveBtn.setEnabled(true);
					return;
				}
			}
			if (modeSelector.getSelected().id == plannedOption.id) {
				if (plannedList.getSelected().isEmpty()) {

					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
							"Selecione ao menos uma consulta planejada");
					saveBtn.setEnabled(true);
					return;
				}
			}

			if (modeSelector.getSelected().id == avulsaOption.id) {
				if (reasonSelector.getSelected() == null) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
							"Selecione o motivo da consulta avulsa");
					saveBtn.setEnabled(true);
					return;
				}

			}

			IwMobileApp iv8iwApp = IwMobileApp.getInstance();
			// Same signature gate as validateConsistency.
			if (iv8iwApp.getActiveService().getSession().getProfessional().skipsConfirmation() == false) {
				SignatureDialog dlg = new SignatureDialog();
				dlg.show();
				int result = dlg.getResult();
				if (result == 0) {
					saveBtn.setEnabled(true);
					return;
				} else if (result == 1) {
					if (dlg.isSignatureEmpty()) {
						saveBtn.setEnabled(true);
						return;
					} else if (!dlg.isValid()) {
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, dlg.getMessage());
						saveBtn.setEnabled(true);
						return;
					}
				}
			}
			Map copy;
			// Without validation the editor's current values are used directly; with it,
			// readValues supplies the map and the consistency result.
			if (!evolutionSelector.hasValidation()) {
				copy = evolutionSelector.getValues();
			} else {
				try {
					int consistenciaResult = 0;
					copy = evolutionSelector.readValues();

					if (copy != null) {

						String consistValue = (String) copy.get("ConsistResult");
						if (consistValue == null || "true".equals(consistValue)) {
							consistenciaResult = 1;
						}
						evolutionSelector.applyValues(copy);
					}
					if (consistenciaResult == 0) {
						String dispErr = (String) copy.get("displayError");
						if (dispErr != null) {
							MessageBox.show(MessageType.ERROR, DialogOptions.OK, dispErr);
						} else {
							MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Consistência acusou erro");

						}
						saveBtn.setEnabled(true);
						return;
					}

				} catch (Exception e) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, "A chamada da função de consistência falhou.");
					saveBtn.setEnabled(true);
					return;
				}
			}

			String day;
			String timeInit;
			String timeEnd;
			DateFormatter2 df;
			Date d1;
			Date d2;
			Date agora;
			try {
				// When the start field is not in date mode, the event date and times come from the
				// template variables instead of the date fields.
				if (startDateField.isDateMode() == false) {
					day = (String) copy.get("iwvar_eventdate");
					timeInit = (String) copy.get("iwvar_eventtime_ini");
					timeEnd = (String) copy.get("iwvar_eventtime_end");

					// Missing end time copies the start time; if both are missing, both become
					// "01:00", giving a zero-length event.
					if (timeEnd == null && timeInit != null) {
						timeEnd = timeInit;
					}
					if (timeEnd == null && timeInit == null) {
						timeEnd = timeInit = "01:00";
					}
					// For example day "05/03/2024" and start "14:30" parse as "05/03/2024 14:30".
					df = new DateFormatter2("dd/MM/yyyy HH:mm");

					d1 = df.parse(day + " " + timeInit);
					d2 = df.parse(day + " " + timeEnd);
					agora = new Date();
				} else {
					d1 = startDateField.getDate();
					d2 = endDateField.getDate();
					agora = new Date();
				}
				// at most one hour and five minutes in the future
				if (d1.getTime() > agora.getTime() + 1000 * 60 * 60 + 1000 * 60 * 5) {
					// Example: at 10:00 a start of 11:05 passes (equal is allowed) but 11:06
					// fails.
					throw new Exception("Data futura");
				}

				// An end before the start is rejected; equal times pass.
				if (d1.getTime() > d2.getTime()) {
					throw new Exception("Data Fim anterior ao inicio");
				}
			} catch (DateParseException e) {
				String failErr = e.getMessage();
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, failErr);
				saveBtn.setEnabled(true);
				return;
			} catch (Exception e) {
				String failErr = e.getMessage();
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, failErr);
				saveBtn.setEnabled(true);
				return;
			}

			final String resultMessage;

			ApiClient apiClient = IwMobileApp.getInstance().getActiveService();

			// set once the evolution is stored and the signature step begins
			boolean signatureAttempted = false;
			try {

				int modeId = modeSelector.getSelected().id;

				Date startDate = startDateField.getDate();
				Date endDate = endDateField.getDate();
				long idTemplate = context.getTemplateId();
				long idProfessional = context.getProfessionalId();
				String idScheduleEventDay = context.getScheduleEventDay();
				int scheduleType = context.getScheduleType();
				// Checkbox states are sent as 1 or 0.
				int eventUrgency = urgentCheckbox.isChecked() ? 1 : 0;

				long idSpecialty = professionalSelector.getSelected().id;
				String specialtyDescription = professionalSelector.getSelected().label;

				int idReason;
				String reasonDescription;
				// No reason selected is sent as id -1 with an empty description.
				if (reasonSelector.getSelected() == null) {
					idReason = -1;
					reasonDescription = "";
				} else {
					idReason = reasonSelector.getSelected().id;
					reasonDescription = reasonSelector.getSelected().label;
				}

				int repeat = repeatCheckbox.isChecked() ? 1 : 0;
				int agent = notifyCheckbox.isChecked() ? 1 : 0;
				HashMap fieldValues = evolutionSelector.getValues();
				HashMap extraValues = evolutionSelector.getExtraValues();

				// For each editor key the current value is kept in previousValues and replaced in
				// fieldValues by the extra value, so the extra values are what is sent.
				HashMap previousValues = new HashMap();
				Iterator iterator = evolutionSelector.getKeys().iterator();
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					previousValues.put(key, fieldValues.get(key));
					fieldValues.put(key, extraValues.get(key));
				}

				// The delivery id depends on the selected mode.
				long idFliedAdmission = resolveDeliveryId(modeId);
				Date eventPeriodIni = EvolutionForm.this.getNow();
				ArrayList fieldMtps = EvolutionForm.this.getAdditionalItems();
				ArrayList dsFieldMtps = EvolutionForm.this.getOtherItems();

				ArrayList relatedDomains = evolutionSelector.getKeys();

				ArrayList relatedDomainsMtps = evolutionSelector.getAdditionalKeys();

				Map result = apiClient.searchAdvanced(modeId, startDate, endDate, EvolutionForm.this.admissionId,
						idTemplate, idProfessional, idScheduleEventDay, scheduleType, eventUrgency, idSpecialty,
						specialtyDescription, idReason, reasonDescription, repeat, agent, fieldMtps, eventPeriodIni,
						dsFieldMtps, idFliedAdmission, secondaryId, fieldValues, relatedDomains, relatedDomainsMtps,
						null);

				// The new evolution id is the first field of the first row of rsAddedEvolution.
				RecordSet xmlDoc = (RecordSet) result.get("rsAddedEvolution");
				Record record = xmlDoc.rows.get(0);
				String idEvolution = record.fields.get(0).asString();
				resultMessage = "Evol:" + idEvolution + " inserida.";

				try {
					Toast.show(IwMobileApp.getInstance().getPayload(), resultMessage, 1).display();
				} catch (Exception e) {

				}
				final HashMap values = previousValues;

				// Status text and the loading button are updated on the UI thread.
				Application.getApplication().invokeLater(new Runnable() {
					@Override
					public void run() {
						EvolutionForm.this.statusLabel.setText(resultMessage);
						EvolutionForm.this.loadingButton.setEnabled(false);
						EvolutionForm.this.loadingButton.setVisible(false);
					}
				});

				// The context's cache entry is taken out of the offline cache once the evolution
				// is stored.
				OfflineCache.getInstance().takeCached(EvolutionForm.this.context.getCacheKey());

				// Keys recorded in previousValues are removed from the editor after saving.
				for (Object value : values.keySet()) {
					String key = (String) value;
					evolutionSelector.removeKey(key);

				}
				saved = true;
				// Signing happens only when the session requires it; from here a ServiceException
				// is reported as a signing failure on an already saved evolution.
				if (IwMobileApp.getInstance().getActiveService().getSession().requiresSignature()) {
					signatureAttempted = true;

					boolean hasInputKeys = IwMobileApp.getInstance().getActiveService().getSession()
							.getProfessional().requiresPin();

					String signaturePin;
					int pinMode;
					// With a PIN required, the entry screen supplies both the PIN and the mode;
					// otherwise signing proceeds with a null PIN.
					if (hasInputKeys) {
						PinEntryScreen pinEntryScreen = new PinEntryScreen();
						pinEntryScreen.show();
						pinMode = pinEntryScreen.getPinMode();
						signaturePin = pinEntryScreen.readPin();
					} else {
						signaturePin = null;
						pinMode = 1;
					}

					// Only pin mode 1 signs; other modes skip signing.
					if (pinMode == 1) {
						long idEventParsed = Long.parseLong(idEvolution);
						signEvolution(idEventParsed,
								IwMobileApp.getInstance().getActiveService().getSession().getProfessional().getId(),
								signaturePin);
					}

				}

				// A completed save, signed or not, leaves through the form's back action.
				EvolutionForm.this.getBackAction().actionPerformed((ActionEvent) null);

				return;

			} catch (ServiceException e) {
				saveBtn.setEnabled(true);

				String errMessage = "";
				// Error messages that start with "HTTP" are dropped; the rest are joined one per
				// line.
				for (Record record : e.getError().rows) {
					String msg = record.getField("message").asString();
					if (msg.startsWith("HTTP") == false)
						errMessage += record.getField("message").asString() + "\n";
				}
				if (signatureAttempted) {
					errMessage = "Evolução salva com sucesso,\n mas assinatura eletronica falhou.\nVocê poderá realizar a assinatura posteriormente.\n\nDetalhe do erro:\n\n"
							+ errMessage;
				}

				final String finalErrMessage = errMessage;
				Application.getApplication().invokeLater(new Runnable() {
					@Override
					public void run() {
						EvolutionForm.this.statusLabel.setText(finalErrMessage);
						MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, finalErrMessage);
					}
				});
				return;
			} catch (IOException e) {
				// I/O failures show the exception message in the status label and a dialog.
				saveBtn.setEnabled(true);
				final String message = e.getMessage();
				Application.getApplication().invokeLater(new Runnable() {
					@Override
					public void run() {
						EvolutionForm.this.statusLabel.setText(message);
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, message);
					}
				});
				return;

			}
		}

		@Override
		public void actionPerformed(ActionEvent ev) {
			// Both the owner screen and the sync button reach the save flow through this method.
			saveEvolution();

		}

	}

}
