/*
 * Builds a patient menu screen whose buttons come from configuration rows rather than fixed code.
 * The constructor stores the session, factory and patient map, then loadAll fills configRows and
 * buildLayout turns each row into a button. That order is required, because createButtonPanel
 * iterates configRows, which is null until loadConfig assigns it. Each button's listener
 * dispatches on the row's NAME code. It either opens a sub-screen, hands a PARAMVALUE string to
 * ui.Application, shows a stored image, or downloads and opens a PDF report that is cached locally
 * for REPORTPERIOD minutes.
 */
package app.family;

import app.activity.DocumentListPanel;
import app.activity.PhoneRowActions;
import app.activity.VaccineListPanel;
import app.admission.StatusPanel;
import app.attachment.AttachmentListScreen;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class FamilyMenu extends StatusPanel {

	/**
	 * Static and shared by every instance: each new menu replaces it, and getPatientData and the
	 * sub-screens read whichever map was stored last.
	 */
	private static HashMap<String, Object> patientData;
	private ComponentFactory2 factory = new ComponentFactory2();
	/**
	 * One map per configuration row, keyed by field name; TEXT, NAME, PARAMVALUE and REPORTPERIOD
	 * are read when the buttons are built.
	 */
	private ArrayList<HashMap<String, Object>> configRows = null;
	public static String title = "IwFamily (Menu)";

	// Codigos de botao que geram relatorio
	private ArrayList<String> reportCodes = new ArrayList<String>(Arrays.asList("CARE_PLAN", "MED_CHECK",
	    "NURSE_CHECK", "BALANCE_MAT"));

	/**
	 * Used for every query here and passed on to each sub-screen.
	 */
	private Session2 connection = null;

	public FamilyMenu(Session2 aConnection, ComponentFactory2 aFactory, HashMap<String, Object> aPatientData) {
		Bb(title);

		connection = aConnection;
		factory = aFactory;
		patientData = aPatientData;

		IwMobileApp.getInstance().showDebugMenu(this, 1);

		b9(false);

		// Must precede buildLayout, since the button panel is built from the rows loaded here.
		loadAll();
		buildLayout();
		postInit();
	}

	private void loadAll() {
		loadConfig();

		FamilyPanel.clearCache();
	}

	// ============================================================================================
	// PRIVATE
	// ============================================================================================

	private void openDocumentList(final String label) {
		try {
			long vId = (Long) patientData.get("ID");
			long vIdContract = (Long) patientData.get("IDCONTRACT");
		} catch (Exception e) {
		}
		// The values read in the try block above are not passed on; the panel receives only the
		// session, a title such as "IwFamily (Documents)" and the logo icon.
		ui.Screen vFindPanel = new DocumentListPanel(connection, "IwFamily (" + label + ")", true, factory
		    .createIcon(Constants.getLogo()));

		vFindPanel.kb(new ui.Action(translate("TT_Back")) {
			@Override
			public void g(events.ActionEvent aEvent) {
				Kb();
			}
		});
		vFindPanel.Ib();
	}

	// ============================================================================================
	// PRIVATE
	// ============================================================================================

	private void openFamilyBook(String label, String buttonName) {
		try {
			// When IDCONTRACT is null nothing happens and no message is shown.
			Long vIdContract = (Long) patientData.get("IDCONTRACT");
			if (vIdContract != null) {
				RecordSet vWhere = new RecordSet();
				Record vCond1 = new Record();
				vCond1.addField(new DataField("A.IDREFERENCE", "Long", vIdContract));
				vCond1.addField(new DataField("A.REFERENCETYPE", "Integer", 24));
				vCond1.addField(new DataField("WHERE", "String", "(B.REMOVED IS NULL OR B.REMOVED = 0)"));
				vWhere.addRecord(vCond1);

				// A.* columns come from GLBIMAGEREF and B.* from GLBIMAGE, matching the aliases
				// given to queryJoined below.
				RecordSet vMaster = ComponentFactory.selectFields("A.ID", "A.IDIMAGE", "B.ID IDGLBIMAGE", "B.NAME",
				    "B.FILENAME", "B.CREATIONDATE", "B.IDUSER", "B.MIMETYPE", "B.MIMETYPE");
				// Ordered by A.IDIMAGE descending, so record 0 carries the highest image id among
				// non-removed images for this contract with reference type 24.
				RecordSet vRecordSet = ComponentFactory.queryJoined(connection, "GLBIMAGEREF", "GLBIMAGE",
				    "A.IDIMAGE DESC", "A.IDIMAGE = B.ID", vMaster, vWhere);

				if (vRecordSet.records.size() > 0) {
					Record vRecord = vRecordSet.records.get(0);
					DataField vField = vRecord.getField("IDIMAGE");
					Long vIdImage = (Long) vField.getValue();
					// The button code, not its label, is what showImage receives as its name
					// argument.
					ComponentFactory.showImage(connection, buttonName, vIdImage);
				} else {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Funcionalidade " + label
					    + " não está disponível no momento");
				}
			}
		} catch (ServiceException e) {
			// Service failures show the described error detail; any other exception is printed and
			// its message shown.
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Funcionalidade " + label + ": " + ComponentFactory
			    .describe(e.getDetail()));
		} catch (Exception e) {
			e.printStackTrace();
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Funcionalidade " + label + ": " + e.getMessage());
		}
	}

	private void generateReport(final String reportID, int reportPeriod) {
		try {
			// A missing ID throws on unboxing and lands in the catch at the end with an error
			// message.
			long pidPatient = (Long) patientData.get("ID");
			// A null or non-numeric PARAMVALUE makes parseLong throw, which is also reported by
			// the final catch.
			long vReportId = Long.parseLong(reportID);

			boolean vExists = true;
			long vTimeNow = new Date().getTime();
			storage.FileStore vFileStore = storage.FileStore.e();
			// The name joins the prefix from c() with report and patient ids, e.g. report 7 for
			// patient 1234 gives "IwReport_7_1234.pdf", so each report/patient pair reuses one
			// file.
			String vFileName = vFileStore.c() + "IwReport" + "_" + vReportId + "_" + pidPatient + ".pdf";

			// Se arquivo existe, analizar se atualizado
			if (vFileStore.b(vFileName)) {
				// vExists stays true only when a download must run: when b() rejects the name, or
				// when a periodic file is stale and has been passed to a().
				if (reportPeriod > 0) {
					// Periodo em minutos
					long vFileLastMod = vFileStore.f(vFileName);
					// The 60L makes the arithmetic long; with reportPeriod 30 the window is
					// 30*60*1000 = 1,800,000 ms added to the value from f().
					if ((vFileLastMod + (reportPeriod * 60L * 1000)) < vTimeNow) {
						// Arquivo local velho --> Excluir e criar novamente
						vFileStore.a(vFileName);
					} else {
						vExists = false;
					}
				} else {
					// Fixo --> Nao gerar arquivo de novo
					vExists = false;
				}
			}

			// Defaults to true so that a reused file is opened without a download.
			boolean vResult = true;

			if (vExists) {
				IwMobileApp vApp = IwMobileApp.getInstance();
				// A false return skips opening the file and reports the numeric report id instead.
				vResult = vApp.getActiveService().downloadReport(vReportId, pidPatient, vFileName);
			}
			if (!vResult) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha execução relatório (id=" + vReportId + ")");
				return;
			}
			// The file is opened only when the download step succeeded.
			ui.Application.f0().D(vFileName);
		} catch (Exception e) {
			// Covers parse failures, missing patient ids and download exceptions alike.
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha execução relatório" + "\n\n" + e.getMessage());
		}
	}

	private void openTests(final String label) {
		// Stays -1 when ID or IDCONTRACT is missing, because the unboxing exception is swallowed;
		// a missing ID fails first, so IDCONTRACT is then never read.
		long vIdContract = -1;
		try {
			long vId = (Long) patientData.get("ID");
			vIdContract = (Long) patientData.get("IDCONTRACT");
		} catch (Exception e) {
		}
		final AttachmentListScreen vFindPanel = new AttachmentListScreen(connection, "IwFamily (" + label + ")", true,
		    factory.createIcon(Constants.getLogo()), patientData);
		vFindPanel.setContractId(vIdContract);
		vFindPanel.kb(new ui.Action(translate("TT_Back")) {
			@Override
			public void g(events.ActionEvent aEvent) {
				Kb();
			}
		});
		vFindPanel.Ib();
	}

	// ============================================================================================
	// PRIVATE
	// ============================================================================================

	private ui.Button createButton(final String text, final String code, final String param, final int reportPeriod) {
		final ui.Button vTextButton = factory.createLabel(text);

		// Only the help and emergency buttons get a colour; every other code keeps the factory's
		// default style.
		if ("IWFAMILY_HELP".equals(code)) {
			styles.Style vStyle = vTextButton.l1();
			vStyle.C0(ColorPalette.colorSteelBlue);
			vStyle.Q0(graphics.Colors.d);
		}
		if ("EMERGENCYCALL".equals(code)) {
			try {
				RecordSet vRecordSet = null;

				RecordSet vFields = new RecordSet();
				Record vField = new Record();
				vField.addField(new DataField("NAME", "String", "EMERGENCYCALL"));
				vFields.addRecord(vField);
				// Looks up the row named EMERGENCYCALL ordered by ID and uses only the first one;
				// an empty result throws from get(0), which this ServiceException catch does not
				// handle.
				vRecordSet = ComponentFactory.queryRecords(connection, "GLBIWMOBFAMILYCFG", new RecordSet(), vFields,
				    "ID");

				Record vRecord = vRecordSet.records.get(0);
				DataField vDataField = vRecord.getField("ACTIVE");
				Integer vIntegerField = (Integer) vDataField.getValue();
				int vValue = vIntegerField.intValue();
				styles.Style vStyle = vTextButton.l1();

				// An ACTIVE value of 1 selects colorRed, any other value colorTeal.
				if (vValue == 1) {
					vStyle.C0(ColorPalette.colorRed);
					vStyle.Q0(graphics.Colors.d);
				} else {
					vStyle.C0(ColorPalette.colorTeal);
					vStyle.Q0(graphics.Colors.d);
				}
			} catch (ServiceException e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Buscar botão na tabela GLBIWMOBFAMILYCFG: "
				    + ComponentFactory.describe(e.getDetail()));
			}
		}

		vTextButton.t(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent aEvent) {
				// EXIT is the only case-insensitive match and is not part of the else-if chain,
				// but no later branch matches it, so nothing further runs.
				if ("EXIT".equalsIgnoreCase(code)) {
					U9().g(null);
				}

				// A PARAMVALUE here is handed to the same ui.Application call used to open report
				// files; a null value gives an "unavailable" message.
				if ("EDUC_CHANNEL".equals(code)) {
					if (param != null) {
						ui.Application.f0().D(param);
					} else {
						MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Funcionalidade " + text
						    + " não está disponível no momento");
					}
				} else if ("IWFAMILY_HELP".equals(code)) {
					if (param != null) {
						ui.Application.f0().D(param);
					} else {
						MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Funcionalidade " + text
						    + " não está disponível no momento");
					}
				} else if ("TESTS".equals(code)) {
					openTests(text);
				} else if ("DOC_LIST".equals(code)) {
					openDocumentList(text);
				} else if ("FAMILY_BOOK".equals(code)) {
					// Passes the code as well as the label, which openFamilyBook forwards to
					// showImage.
					openFamilyBook(text, code);
				} else if ("REG_EXCEP".equals(code)) {
					ui.Screen vPanel = new FamilyListScreen(connection, factory, patientData);
					vPanel.kb(new ui.Action(translate("TT_Back")) {
						@Override
						public void g(events.ActionEvent aEvent) {
							Kb();
						}
					});
					vPanel.Ib();
				} else if ("PAYMENT_LIST".equals(code)) {
					// The payment and protocol screens also receive the row's PARAMVALUE and
					// REPORTPERIOD.
					ui.Screen vPanel = new InvoiceListPage(connection, factory, patientData, param, reportPeriod);
					vPanel.kb(new ui.Action(translate("TT_Back")) {
						@Override
						public void g(events.ActionEvent aEvent) {
							Kb();
						}
					});
					vPanel.Ib();
				} else if ("MATMED_PROTOCOL".equals(code)) {
					ui.Screen vPanel = new ProtocolPanel(connection, factory, patientData, param, reportPeriod);
					vPanel.kb(new ui.Action(translate("TT_Back")) {
						@Override
						public void g(events.ActionEvent aEvent) {
							Kb();
						}
					});
					vPanel.Ib();

				} else if ("TELEPHONE".equals(code)) {
					// Construction failures of the phone screen are caught here so the menu stays
					// usable.
					try {
						ui.Screen vPanel = new TelephoneListScreen(connection, factory, patientData);
						vPanel.kb(new ui.Action(translate("TT_Back")) {
							@Override
							public void g(events.ActionEvent aEvent) {
								Kb();
							}
						});
						vPanel.Ib();
					} catch (Exception e) {
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Diálogo Lista Telefones: "
						    + e.getMessage());
					}
				} else if ("MED_RECIPE".equals(code)) {
					// Reads IDPATIENT, a different key from the ID used elsewhere, and VACCINECARD
					// reads PatientName.
					ui.Screen vPanel = new PhoneRowActions(connection, "Receita de Medicamentos", (Long) patientData
					    .get("IDPATIENT"));
					vPanel.kb(new ui.Action(translate("TT_Back")) {
						@Override
						public void g(events.ActionEvent aEvent) {
							Kb();
						}
					});
					vPanel.Ib();
				} else if ("VACCINECARD".equals(code)) {
					ui.Screen vPanel = new VaccineListPanel(connection, "Carteira de Vacinação", (String) patientData
					    .get("PatientName"));
					vPanel.kb(new ui.Action(translate("TT_Back")) {
						@Override
						public void g(events.ActionEvent aEvent) {
							Kb();
						}
					});
					vPanel.Ib();
				} else if ("EMERGENCYCALL".equals(code)) {
					try {
						ui.Screen vPanel = new PhoneListForm(connection, factory, patientData);
						vPanel.kb(new ui.Action(translate("TT_Back")) {
							@Override
							public void g(events.ActionEvent aEvent) {
								Kb();
							}
						});
						vPanel.Ib();
					} catch (Exception e) {
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Diálogo Lista Telefones: "
						    + e.getMessage());
					}
				} else if ("TELECONSULT".equals(code)) {
					ui.Screen vPanel = new TeleconsultList(connection, factory, patientData);
					vPanel.kb(new ui.Action(translate("TT_Back")) {
						@Override
						public void g(events.ActionEvent aEvent) {
							Kb();
						}
					});
					vPanel.Ib();
				} else if (reportCodes.contains(code)) {
					generateReport(param, reportPeriod);
				}
			}
		});
		return vTextButton;
	}

	// ============================================================================================
	// PRIVATE
	// ============================================================================================

	private ui.Panel createButtonPanel() {
		// An empty list means no filter, so every configured row gets a button.
		ArrayList<String> vActiveOptions = new ArrayList<String>();
		// Se configuração específica
		if (patientData.get("ACTIVEOPTIONS") != null) {
			String optionsWithoutSpaces = (String) patientData.get("ACTIVEOPTIONS");
			// Tokens are not trimmed, so "TESTS, DOC_LIST" yields " DOC_LIST", which matches no
			// code; empty tokens as in "A,,B" are skipped.
			java.util.StringTokenizer tokens = new java.util.StringTokenizer(optionsWithoutSpaces, ",");
			while (tokens.hasMoreTokens()) {
				vActiveOptions.add(tokens.nextToken());
			}
		}
		ui.Panel vButtonBarPanel = new ui.Panel(new layouts.BoxLayout(2));
		vButtonBarPanel.b9(true);
		for (HashMap<String, Object> vItem : configRows) {
			String text = (String) vItem.get("TEXT");
			String code = (String) vItem.get("NAME");
			if (vActiveOptions.size() > 0 && !vActiveOptions.contains(code)) {
				continue;
			}
			String param = (String) vItem.get("PARAMVALUE");
			Integer reportPeriod = (Integer) vItem.get("REPORTPERIOD");

			// A missing period becomes 0, which generateReport treats as "never refresh an
			// existing file".
			if (reportPeriod == null) {
				reportPeriod = 0;
			}

			ui.Panel vPanel = new ui.Panel(new layouts.BorderLayout());
			vPanel.e7("Center", createButton(text, code, param, reportPeriod));
			vButtonBarPanel.i7(vPanel);
		}

		// The fallback appears only when no rows were loaded, not when ACTIVEOPTIONS filters out
		// every row, which leaves the panel empty.
		if (configRows.size() == 0) {
			ui.Panel vPanel = new ui.Panel(new layouts.BorderLayout());
			// Uses the EXIT code, so clicking it calls U9().g(null).
			vPanel.e7("Center", createButton("Não há ações disponíveis no momento", "EXIT", null, 0));
			vButtonBarPanel.i7(vPanel);
		}
		return vButtonBarPanel;
	}

	// ============================================================================================
	// PUBLIC
	// ============================================================================================

	public static HashMap<String, Object> getPatientData() {
		// Returns the map stored by the most recently constructed menu, or null if none has been
		// built.
		return patientData;
	}

	// ============================================================================================
	// PRIVATE
	// ============================================================================================

	private void buildLayout() {
		ui.Panel mainPanel = Y9();
		mainPanel.V8(new layouts.BorderLayout());

		// Colocar logo
		mainPanel.j7("North", factory.createIcon(Constants.getLogo()));

		// Montar area de botoes principais
		mainPanel.j7("Center", createButtonPanel());
	}

	// ============================================================================================
	// PRIVATE - CARREGAR TODAS AS OPCOES ESCOLHIDAS
	// ============================================================================================

	private void loadConfig() {
		try {
			// Assigned before anything can fail, so after an error the list is empty rather than
			// null and the panel shows its fallback button.
			configRows = new ArrayList<HashMap<String, Object>>();

			Long vIdPatient = (Long) patientData.get("ID");
			Integer vAdmissionType = (Integer) patientData.get("ADMISSIONTYPE");

			RecordSet vConstraints = new RecordSet();
			Record vParams = new Record();
			vConstraints.addRecord(vParams);
			// The patient ID is sent as IDADMISSION together with the admission type to query 172
			// with -114.
			vParams.addField(new DataField("IDADMISSION", "Long", vIdPatient));
			vParams.addField(new DataField("ADMISSIONTYPE", "Integer", vAdmissionType));
			RecordSet records = ComponentFactory.queryRows(connection, 172L, -114, vConstraints);
			for (Record row : records.records) {
				HashMap<String, Object> vItem = new HashMap<String, Object>();
				// Fields with the same name overwrite earlier ones within a row's map.
				for (DataField field : row.fields) {
					vItem.put(field.getName(), field.getValue());
				}
				configRows.add(vItem);
			}
		} catch (ServiceException e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Carga configuração: "
			    + ComponentFactory.describe(e.getDetail()));
		} catch (Exception e) {
			e.printStackTrace();
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Carga configuração: " + e.getMessage());
		}
	}

	private void postInit() {
	}
}
