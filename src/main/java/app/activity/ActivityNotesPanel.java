/*
 * Builds a screen for one group-activity admission record: a header with the patient's
 * identifiers, a picture area, a description editor and a row of five action buttons. The
 * constructor creates the buttons first, then the layout, and only then loads the stored
 * description and image into components that must already exist. Image add, replace and remove go
 * through OriginSelectDialog, then saveImage or removeImage, then refreshImage; the description is
 * written by saveDescription. Each successful write also updates admissionRow in memory, so it
 * stays in step with the server. Callers read saveResult through getResult and ask
 * isDescriptionChanged whether the editor differs from the last loaded or saved text.
 */
package app.activity;

import api.DataField;
import api.ImageDownloader;
import api.Record;
import api.RecordSet;
import api.Session2;
import api.ServiceError;
import api.ServiceException;
import app.admission.OriginSelectDialog;
import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.SettingsHandler;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import widgets.SpanLabel;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import media.Camera;
import storage.LocalCache;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Component;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ActivityNotesPanel extends StatusPanel {
	/**
	 * Icon shown in imageButton whenever the row has no image or the cached image cannot be
	 * decoded. It is set by createCenterPanel, so that method must run before refreshImage.
	 */
	private Icon placeholderImage;
	/**
	 * imageButton and imagePanel take turns in the picture area: refreshImage shows one and hides
	 * the other, changing both visible and hidden flags together.
	 */
	private Button2 imageButton;
	private Panel imagePanel;
	/**
	 * These result codes are instance fields, not static constants, so they can only be reached
	 * through an instance.
	 */
	public final int RESULT_UNSET = -1;
	public final int RESULT_SAVED = 1;
	/**
	 * Starts unset and becomes RESULT_SAVED after any successful image or description write.
	 * Leaving the checklist overwrites it with that screen's selected index, so getResult can
	 * return values other than these two codes.
	 */
	private int saveResult = RESULT_UNSET;
	private DialogFactory fieldFactory = new DialogFactory();
	/**
	 * Read while the picture and save buttons are built, to set their enabled state. It is also
	 * handed on to ChecklistScreen.
	 */
	private boolean editable = false;
	/**
	 * Baseline for isDescriptionChanged. It stays empty when the row has no stored comments, and
	 * it only changes after a successful saveDescription.
	 */
	private String savedDescription = "";

	// /////////////////////////////////////////////////////////////////////////////
	// Instance Variables
	// /////////////////////////////////////////////////////////////////////////////
	Session2 connection;
	/**
	 * In-memory copy of the record. Its ID, IDImage and ActivComments fields are rewritten after
	 * each successful server update.
	 */
	private Record admissionRow;
	private final Button2 checkListButton;
	private final Button2 saveButton;
	private final Button2 backButton;
	private final Button2 pictureButton;
	private final SettingsHandler settingsHandler;
	private final Button2 settingsButton;
	private Panel mainPanel;
	private Panel centerPanel;
	private DialogFactory.EditDialog notesArea;

	// /////////////////////////////////////////////////////////////////////////////
	// Instance Initialization
	// /////////////////////////////////////////////////////////////////////////////

	public ActivityNotesPanel(Session2 connection, Record admissionRow, boolean editable) {

		super();
		setTitle("Apontamentos");
		this.connection = connection;
		this.admissionRow = admissionRow;
		// Must be assigned before the button factories below run, because createImageButton and
		// createSaveButton read it to enable or disable themselves.
		this.editable = editable;
		this.checkListButton = createCheckListButton();
		this.saveButton = createSaveButton();
		this.backButton = createBackButton();
		this.pictureButton = createImageButton();
		this.settingsHandler = new SettingsHandler();
		this.settingsButton = createSettingsButton();
		
		mainPanel = new Panel(new BorderLayout());
		mainPanel.setScrollableY(true);
		mainPanel.setScrollableX(false);

		// The margin set on the next two lines replaces the last margin that createHeaderPanel set
		// on the same style.
		Component header = createHeaderPanel();
		header.getAllStyles().setMarginUnit((byte) 2);
		header.getAllStyles().setMargin(1, 0, 1, 1);
		mainPanel.addAt("North", header);

		// Creates imageButton, imagePanel and placeholderImage. refreshImage at the end of the
		// constructor depends on all three.
		centerPanel = createCenterPanel();
		mainPanel.addAt("Center", centerPanel);
		
		notesArea = fieldFactory.createEditDialogWithOptions("Descrição", true, 500, 5,	1, false);
		notesArea.getAllStyles().setMarginUnit((byte) 2);
		notesArea.getAllStyles().setMargin(1, 0, 1, 1);
		mainPanel.addAt("South", notesArea);

		// The line border goes in the first slot of the compound border and empty borders fill the
		// other three, so only one edge of the button bar draws a separator.
		Border spacing1 = Border.createLine(2, Colors.lightGray);
		Border spacing2 = Border.createEmpty();
		Panel pF = new Panel(new BorderLayout());
		pF.getAllStyles().setBorder(Border.createCompound(spacing1, spacing2, spacing2, spacing2));
		pF.getAllStyles().setMarginUnit((byte) 2);
		pF.getAllStyles().setMargin(1, 0, 0, 0);
		// One row with five cells, matching the five buttons added below; adding a button means
		// changing the column count.
		Panel bottomButtonsPanel = new Panel(new GridLayout(1, 5));
		bottomButtonsPanel.getAllStyles().setMarginUnit((byte) 2);
		bottomButtonsPanel.getAllStyles().setMargin(1, 1, 0, 0);
		bottomButtonsPanel.addComponent(saveButton);
		bottomButtonsPanel.addComponent(pictureButton);
		bottomButtonsPanel.addComponent(checkListButton);
		bottomButtonsPanel.addComponent(backButton);
		bottomButtonsPanel.addComponent(settingsButton);

		pF.addComponentAt("Center", bottomButtonsPanel);

		setLayout(new BorderLayout());
		addComponentAt("Center", mainPanel);
		addComponentAt("South", pF);
		
		// Any exception here, including one from refreshImage, is only printed. The saved
		// description is loaded first, so an image failure does not leave the editor empty.
		try {
			// A null comment leaves the editor and the savedDescription baseline empty, so a
			// record with no text starts out as unchanged.
			if (this.admissionRow.getField("ActivComments").getString() != null) {
				notesArea.setText(this.admissionRow.getField("ActivComments").getString());
				savedDescription = this.admissionRow.getField("ActivComments").getString();
			} 
			refreshImage();
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
		
		
	}
	
	private Button2 createImageButton() {

		Style style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);

		int iconCode;
		// The icon code depends on the platform. The same code is used again at the end of this
		// method, where the icon is rebuilt from the button's own icon style and replaces the icon
		// made here.
		if (IwMobileApp.getInstance().isIosDevice()) {
			iconCode = 58287;
		} else {
			iconCode = 58386;
		}
		Icon photoIcon = IconFactory.createMaterial((char) iconCode, style);
		photoIcon = photoIcon.scaledWidth(100);

		// cria botao
		final Button2 picButton = new Button2("Imagem", photoIcon);
		picButton.setTextPosition(2);
		picButton.getAllStyles().setAlignment(4);

		// estilos do botao
		Style styleNormal = picButton.getNormalStyle();
		styleNormal.setFont(Font.createSystemFont(64, 0, 8));
		styleNormal.setFgColor(ColorPalette.colorForestGreen);
		styleNormal.setBgColor(Colors.white);
		Style styleFocused = picButton.getFocusedStyle();
		styleFocused.setFont(Font.createSystemFont(64, 0, 8));
		styleFocused.setFgColor(Colors.lightGray);
		styleFocused.setBgColor(Colors.lightGray);
		Style styleDisabled = picButton.getDisabledStyle();
		styleDisabled.setFont(Font.createSystemFont(64,0,8));
		styleDisabled.setFgColor(Colors.lightGray);
		styleDisabled.setBgColor(Colors.lightGray);

		picButton.getAllStyles().setMarginUnit((byte) 2);
		picButton.getAllStyles().setMargin(0, 0, 0, 0);
		picButton.getAllStyles().setAlignment(4);
		picButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {				
				// Tells OriginSelectDialog whether the row already holds an image.
				boolean hasPhoto = true;
				if (admissionRow.getField("IDImage").getValue() == null) {
					hasPhoto = false;
				}
				final OriginSelectDialog dialog = new OriginSelectDialog(hasPhoto);
				dialog.show();
				// Selection 0 picks a file, 1 takes a photo through a callback, and 2 removes the
				// image; any other value does nothing.
				int selection = dialog.getSelection();
				if (selection == 0) {
					//adicionar imagem 
					String filePath = Camera.pickFile(480, -1);						
					// A null path, or one that is only "." after trimming, is treated as no
					// choice, and nothing is uploaded.
					if (filePath != null && !".".equals(filePath.trim())) {
						// Enviar imagem para o servidor										
						try {
							// refreshImage runs only if saveImage finished, so a failed upload or
							// update shows an error and leaves the picture as it was.
							saveImage(filePath);
							refreshImage();
						} catch (Exception ex) {
							MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
						}
					}
				} else if (selection == 1) {
					// The camera path reports back asynchronously: the file path arrives as the
					// event source, and a null event is ignored.
					ActionListener listener = new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent event) {
							if (event != null) {
								String filePath = (String) event.getSource();									
								if (filePath != null && !".".equals(filePath.trim())) {
									// Enviar imagem para o servidor									
									try {
										saveImage(filePath);
										refreshImage();
									} catch (Exception ex) {
										MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
									}
								}									
							}
						}
					};
					Application.getInstance().capturePhoto(listener, 0);
				} else if (selection == 2) { // Remover imagem
					try {
						// If removeImage throws before it clears IDImage in memory, refreshImage
						// is skipped and the old picture stays on screen.
						removeImage();
						refreshImage();
					} catch (Exception ex) {
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
					}
					
				}
			}
		});

		// Read-only screens keep this button disabled. The settings, checklist and back buttons
		// are never disabled here.
		picButton.setEnabled(editable);
		picButton.setIcon(ComponentFactory.createFontIcon(picButton.getIconStyle(), (char) iconCode));

		return picButton;
	}
	
	private Button2 createSaveButton() {
		Style style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);

		Icon saveIcon = IconFactory.createMaterial('\ue161', style);
		saveIcon = saveIcon.scaledWidth(100);

		// cria botao
		final Button2 saveButton = new Button2("Salvar Desc.", saveIcon);
		saveButton.setTextPosition(2);
		saveButton.getAllStyles().setAlignment(4);
		// estilos do botao
		Style styleNormal = saveButton.getNormalStyle();
		styleNormal.setFont(Font.createSystemFont(64, 0, 8));
		styleNormal.setFgColor(ColorPalette.colorForestGreen);
		styleNormal.setBgColor(Colors.white);

		Style styleFocused = saveButton.getFocusedStyle();
		styleFocused.setFont(Font.createSystemFont(64, 0, 8));
		styleFocused.setFgColor(Colors.lightGray);
		styleFocused.setBgColor(Colors.lightGray);

		Style styleDisabled = saveButton.getDisabledStyle();
		styleDisabled.setFont(Font.createSystemFont(64,0,8));
		styleDisabled.setFgColor(Colors.lightGray);
		styleDisabled.setBgColor(Colors.lightGray);
		
		saveButton.getAllStyles().setMarginUnit((byte) 2);
		saveButton.getAllStyles().setMargin(0, 0, 0, 0);
		saveButton.getAllStyles().setAlignment(4);
		saveButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {					
				// saveDescription catches its own exceptions and reports them in a message box, so
				// nothing propagates out of this listener.
				saveDescription();
			}
		});
		
		saveButton.setEnabled(editable);		
		saveButton.setIcon(ComponentFactory.createFontIcon(saveButton.getIconStyle(), '\ue161'));
		return saveButton;
	}
	
	private Button2 createSettingsButton() {
		Style style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);

		Icon imgIcon = IconFactory.createMaterial('\ue8b8', style);
		imgIcon = imgIcon.scaledWidth(100);

		// cria botao
		final Button2 settingsButton = new Button2("Ajustes", imgIcon);
		settingsButton.setTextPosition(2);
		
		// estilos do botao
		Style styleNormal = settingsButton.getNormalStyle();
		styleNormal.setFont(Font.createSystemFont(64, 0, 8));
		styleNormal.setFgColor(ColorPalette.colorForestGreen);
		styleNormal.setBgColor(Colors.lightGray);

		Style styleFocused = settingsButton.getFocusedStyle();
		styleFocused.setFont(Font.createSystemFont(64, 0, 8));
		styleFocused.setFgColor(Colors.lightGray);
		styleFocused.setBgColor(Colors.lightGray);

		settingsButton.getAllStyles().setAlignment(4);
		settingsButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {	
				// The listener is fetched from settingsHandler on every click, not once at build
				// time, and the click event is passed through unchanged.
				ActionListener listener = settingsHandler.getAction();
				listener.actionPerformed(arg0); 				
			}
		});
		
		return settingsButton;
	}

	private Panel createCenterPanel() {

		// cria o painel da imagem
		Panel picPanel = new Panel(BoxLayout.createCentered());
		Border spacing1 = Border.createLine(5, Colors.lightGray);
		picPanel.getAllStyles().setBorder(Border.createCompound(spacing1, spacing1, spacing1, spacing1));
		picPanel.getAllStyles().setMarginUnit((byte) 2);
		picPanel.getAllStyles().setMargin(2, 2, 2, 2);

		// estilo da imagem de "sem imagem"
		Style noPicStyle = StyleFactory.getInstance().getComponentStyle("Button");
		noPicStyle.setBgColor(Colors.lightGray);
		noPicStyle.setFgColor(Colors.lightGray);
		noPicStyle.setAlignment(4);
		placeholderImage = IconFactory.createMaterial('\ue3ad', noPicStyle);
		
		// The placeholder is scaled to a width of 256, much larger than the 100 used for the
		// button icons.
		placeholderImage = placeholderImage.scaledWidth(256);
		imageButton = new Button2("", placeholderImage);
		picPanel.add(imageButton);
		
		imagePanel = new Panel(new BorderLayout());
		// The image panel starts hidden, so the placeholder button is what shows until
		// refreshImage finds an image.
		imagePanel.setVisible(false);
		imagePanel.setHidden(true);
		picPanel.add(imagePanel);
		
		return picPanel;
	}
	
	private Panel createHeaderPanel() {
		// IDAdmission is unboxed on the first header line, so the row must carry a non-null value
		// here. A null age, short name or gender simply becomes empty text.
		Long IDAdmission = (Long) admissionRow.getField("IDAdmission").getValue();
		String name = admissionRow.getField("NAME").getString();
		String SHORTNAME = admissionRow.getField("SHORTNAME").getString();
		String patientAge = admissionRow.getField("PATIENTAGE").getString();
		Integer gender = (Integer) admissionRow.getField("GENDER").getValue();
		String genderValue = "";
		if (gender != null) {
			// The gender code is turned into text through the K_GLB_GENDER lookup in CacheManager.
			genderValue = CacheManager.getDescription(connection, "K_GLB_GENDER",
					gender.intValue());
		}
		if (patientAge == null) {
			patientAge = "";
		}
		if (SHORTNAME == null) {
			SHORTNAME = "";
		}
		Panel header = new Panel(BoxLayout.createVertical());
		header.getAllStyles().setMarginUnit((byte) 2);
		header.getAllStyles().setMargin(1, 0, 1, 1);
		String idadmission = "[" + IDAdmission.longValue() + "]";		
		// For example, short name "ANA", admission 1234, age "34" and gender text "F" give
		// "ANA[1234]  34  F".
		String shortnameId = SHORTNAME + idadmission + "  " + patientAge + "  "
				+ genderValue;
		SpanLabel label = new SpanLabel(shortnameId);
		label.getAllStyles().setMarginUnit((byte) 2);
		label.getAllStyles().setMargin(1, 0, 1, 1);
		label.getTextAllStyles().setFont(Font.createSystemFont(64, 1, 16));
		label.getTextAllStyles().setFgColor(ColorPalette.colorForestGreen);
		label.getTextAllStyles().setBgColor(Colors.white);
		header.add(label);
		label = new SpanLabel(name);
		label.getAllStyles().setMarginUnit((byte) 2);
		label.getAllStyles().setMargin(1, 0, 1, 1);
		label.getTextAllStyles().setFont(Font.createSystemFont(64, 1, 8));
		label.getTextAllStyles().setFgColor(ColorPalette.colorNavy);
		label.getTextAllStyles().setBgColor(Colors.white);
		header.add(label);
		header.getAllStyles().setBgTransparency(30);
		Style st = header.getAllStyles();
		st.setBorder(RoundRectBorder.create()
				.cornerRadius(0)
				.shadowOpacity(10)
				.stroke(
						new Stroke(2.0F, 2, 0, 1.0F)));
		st.setMarginUnit((byte) 2);
		// This replaces the margin set near the top of the method; the constructor replaces it
		// once more after this method returns.
		st.setMargin(0, 1, 0, 0);
		st.setBgColor(ColorPalette.colorSteelBlue);
		st.setFgColor(ColorPalette.colorTeal);
		// cabecalho criado agora
		return header;
	}
	
	private Button2 createCheckListButton() {
		Style style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);
		
		Icon imgIcon = IconFactory.createMaterial('\ue6b1', style);
		imgIcon = imgIcon.scaledWidth(100);

		// cria botao
		final Button2 checkListButton = new Button2("Check-List", imgIcon);
		checkListButton.setTextPosition(2);
		checkListButton.getAllStyles().setAlignment(4);
		// estilos do botao
		Style styleNormal = checkListButton.getNormalStyle();
		styleNormal.setFont(Font.createSystemFont(64, 0, 8));
		styleNormal.setFgColor(ColorPalette.colorForestGreen);
		styleNormal.setBgColor(Colors.white);
		Style styleFocused = checkListButton.getFocusedStyle();
		styleFocused.setFont(Font.createSystemFont(64, 0, 8));
		styleFocused.setFgColor(Colors.lightGray);
		styleFocused.setBgColor(Colors.lightGray);
		Style styleDisabled = checkListButton.getDisabledStyle();
		styleDisabled.setFont(Font.createSystemFont(64,0,8));
		styleDisabled.setFgColor(Colors.lightGray);
		styleDisabled.setBgColor(Colors.lightGray);
		checkListButton.getAllStyles().setMarginUnit((byte) 2);
		checkListButton.getAllStyles().setMargin(0, 0, 0, 0);
		checkListButton.getAllStyles().setAlignment(4);
		// The checklist opens even on read-only screens; editable is passed on to ChecklistScreen
		// instead of disabling this button.
		checkListButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				openClinicVariables();
			}
		});
		
		return checkListButton;
	}
	
	private Button2 createBackButton() {
		Style style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);
		Icon imgIcon = IconFactory.createMaterial('\ue5c4', style);
		imgIcon = imgIcon.scaledWidth(100);

		// cria botao
		final Button2 backButton = new Button2("Voltar", imgIcon);
		backButton.setTextPosition(2);		
		
		// estilos do botao
		Style styleNormal = backButton.getNormalStyle();
		styleNormal.setFont(Font.createSystemFont(64, 0, 8));
		styleNormal.setFgColor(ColorPalette.colorForestGreen);
		styleNormal.setBgColor(Colors.lightGray);

		Style styleFocused = backButton.getFocusedStyle();
		styleFocused.setFont(Font.createSystemFont(64, 0, 8));
		styleFocused.setFgColor(Colors.lightGray);
		styleFocused.setBgColor(Colors.lightGray);

		backButton.getAllStyles().setAlignment(4);
		backButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {				
				// Runs the back command of whatever screen is current at click time, passing a
				// null event.
				Application.getInstance()
						.getCurrent().getBackCommand().actionPerformed(null);
			}
		});
		return backButton;
	}
	
	/**
	 * Joins CAPGRPACTIV (alias A) to GLBGRPACTIVTYPE (alias B) on A.IDGRPACTIVTYPE = B.ID,
	 * filtered to A.ID = activityTypeId. It reads IDCLINICVARGRP from the first result row and
	 * returns null when the join finds no rows.
	 */
	private Long findClinicVarGroupId(Long activityTypeId) throws Exception {
		RecordSet rsFilter = new RecordSet();
		Record rFilter = new Record();
		rFilter.add(new DataField("A.ID", "Long", activityTypeId));
		rsFilter.add(rFilter);
		
		
		RecordSet rsInput = ComponentFactory.createColumns("B.IDCLINICVARGRP");			
		RecordSet rsOutput = ComponentFactory.queryJoin(connection, "CAPGRPACTIV", "GLBGRPACTIVTYPE","", "A.IDGRPACTIVTYPE = B.ID", rsInput, rsFilter);

		if (rsOutput.rows.size() > 0) {
			// The column is requested as B.IDCLINICVARGRP but read back without the alias prefix.
			Long idGrpActiv = (Long) rsOutput.rows.get(0).getField("IDCLINICVARGRP").getValue();			
			return idGrpActiv;
		}
		
		return null;
	}
	
	
	/**
	 * Queries Max(ID) over GlbImage rows with ReferenceType = 27, the same reference type that
	 * saveImage passes to uploadFile. It returns 1 when there are no rows or the maximum is null.
	 */
	private Long findMaxImageId() throws Exception {
		
		RecordSet rsInput = ComponentFactory.createColumns("Max(ID) AS MAXID");
		
		DataField filterName = new DataField("WHERE", "String",	"ReferenceType = 27");
		Record rFilter = new Record();
		rFilter.add(filterName);
		RecordSet rsFilter = new RecordSet();
		rsFilter.add(rFilter);						

		Map<String,Object> lookupProps = new HashMap<String, Object>();
		lookupProps.put("TableName", "CapAdmission");
		lookupProps.put("rsFilter", rsFilter);
		lookupProps.put("rsInput", rsInput);

		lookupProps.put("OrderBy", "ID");
		lookupProps.put("Security", new Integer(0));
		
		RecordSet rsOutput = ComponentFactory.query(connection, "GlbImage", rsInput, rsFilter, "");
		
		Long maxImageId = 1l;
		if (rsOutput != null && rsOutput.rows.size() > 0) {
			// The maximum can come back as a Double or a Long. A Double is cut to int and then
			// widened, so 41.0 gives 41, and a null Double still gives 1.
			if(rsOutput.rows.get(0).getField("MAXID").getType().equals("Double")) {
				if(rsOutput.rows.get(0).getField("MAXID").getValue() != null) {
        			double result = (Double)rsOutput.rows.get(0).getField("MAXID").getValue();
        			int intResult = (int)result;
        			maxImageId = new Long(intResult);
        		}
				
				return maxImageId;
			}
			if (rsOutput.rows.get(0).getField("MAXID").getValue() != null) {
				Long maxId = (Long) rsOutput.rows.get(0).getField("MAXID").getValue();
				return maxId;
			}
		} 
		
		return 1L;		
	}

		
	//////////////////////////////////////////////////////////////////////////////
	// Instance Methods
	//////////////////////////////////////////////////////////////////////////////	
	private void openClinicVariables() {
		try {
			// IDGrpActiv is used as the A.ID filter in findClinicVarGroupId.
			Long activityTypeId = (Long) admissionRow.getField("IDGrpActiv").getValue();
			
			Long idClinicVarGrp = findClinicVarGroupId(activityTypeId);
			if (idClinicVarGrp == null) {
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
						"Não existe grupo de variáveis clínicas associado ao tipo de atividade de grupo.");
				return;
			}
			
			// The current screen is captured before the checklist is shown, so the checklist's
			// back command can return to this screen.
			final Screen current = Application.getInstance().getCurrent();
			
			final Screen dialog = new ChecklistScreen(connection, idClinicVarGrp,
					admissionRow, editable);
			final String backText = translate("TT_Back");
			dialog.setBackCommand(new Action(backText) {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					// The checklist's selected index goes into saveResult, replacing any earlier
					// RESULT_SAVED.
					saveResult = ((ChecklistScreen) dialog)
							.getSelectedIndex();
					current.showBack();
				}
			});
			dialog.show();
			
		} catch (Exception ex) {
			// Any failure, including the lookup query, is shown to the user; the screen does not
			// change.
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
		}

	}
	
	/**
	 * Writes a null IDIMAGE to the CapGrpActivAdm row with this record's ID, using the same
	 * _NEWROW and _KEYNAME markers as saveImage and saveDescription.
	 */
	private void removeImage() throws Exception {
		Record row = new Record();
		row.add(new DataField("ID", "Long", (Long) admissionRow.getField("ID")
				.getValue()));
		row.add(new DataField("IDIMAGE", "Long", null));
		row.add(new DataField("_NEWROW", "Integer", new Integer(0)));
		row.add(new DataField("_KEYNAME", "String", "ID"));
		// _SETNULL "|1|" goes with the null IDIMAGE, the second field added to the row.
		// saveDescription pairs the same value with its second field when that field is null.
		row.add(new DataField("_SETNULL", "String", "|1|"));
		RecordSet rsInput = new RecordSet();
		rsInput.add(row);				
		Map<String, Object> inputData = new HashMap<String, Object>();
		inputData.put("rsInput", rsInput);						
		ComponentFactory.update(connection, "CapGrpActivAdm", rsInput);
		MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Imagem removida !");
		// The in-memory IDImage is cleared only after the update call returns, so refreshImage
		// then shows the placeholder.
		admissionRow.getField("IDImage").setValue(null);
		saveResult = RESULT_SAVED;
	}
	
	private Long saveImage(String photoPath) throws Exception {
		// Uploads the file before the row is touched, so if the upload fails the row keeps its old
		// image id.
		Long idEntryX = uploadFile(photoPath, "", findMaxImageId(), 27l);
		Record row = new Record();
		row.add(new DataField("ID", "Long", (Long) admissionRow.getField("ID")
				.getValue()));
		row.add(new DataField("IDIMAGE", "Long", idEntryX));
		row.add(new DataField("_NEWROW", "Integer", new Integer(0)));
		row.add(new DataField("_KEYNAME", "String", "ID"));
		RecordSet rsInput = new RecordSet();
		rsInput.add(row);				
		Map<String, Object> inputData = new HashMap<String, Object>();
		inputData.put("rsInput", rsInput);						
		ComponentFactory.update(connection, "CapGrpActivAdm", rsInput);
		MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Imagem salva com sucesso.");
		// Mirrors the new id into admissionRow, which gives refreshImage a new cache key and makes
		// it download the new image.
		admissionRow.getField("IDImage").setValue(idEntryX);
		saveResult = RESULT_SAVED;
		return idEntryX;
	
	}
	
	private void refreshImage() throws Exception {
		Long IDGrpActivAdm = (Long) admissionRow.getField("ID").getValue();
		Long IDAdmission = (Long) admissionRow.getField("IDAdmission").getValue();
		final Long IDImage = (Long) admissionRow.getField("IDImage").getValue();
		if (IDImage == null) {
			imageButton.setIcon(placeholderImage);
			imageButton.setVisible(true);
			imageButton.setHidden(false);
			imagePanel.setVisible(false);
			imagePanel.setHidden(true);
			imagePanel.revalidate();
		} else {
			// For example, ID 7, admission 1234 and image 55 give
			// "IDGrpActivAdm_7_IDAdmission_1234_IDImage_55". The image id is part of the key, so a
			// replaced image never reuses an old cache entry.
			final String imgKeyName = "IDGrpActivAdm_" + IDGrpActivAdm.longValue() + "_IDAdmission_" + IDAdmission.toString() + "_IDImage_" + IDImage.toString();
			
			// Downloads only when the key is missing from LocalCache. Exceptions from this step
			// are outside the inner try, so they reach the caller.
			if (!LocalCache.getInstance().exists(imgKeyName)) {
				new ImageDownloader().download(
						IwMobileApp.getInstance().getActiveService()
								.getConnection().getEndpoint().getUrl(),
						IwMobileApp.getInstance().buildEvaluationUrl(
								IDImage), imgKeyName, true);
			}
			// Failing to read or decode the cached image falls back to the placeholder and does
			// not throw.
			try {
				final Icon icon = Icon.createImage(LocalCache.getInstance()
						.createInputStream(imgKeyName));
				// Component changes are made directly when already on the event thread; otherwise
				// they are queued through callSerially.
				if (Application.getInstance().isEdt()) {
					imageButton.setVisible(false);
					imageButton.setHidden(true);
					imagePanel.addImageAt("Center", icon);
					imagePanel.setVisible(true);
					imagePanel.setHidden(false);
					imagePanel.revalidate();
				} else {
					Runnable runnable = new Runnable() {

						@Override
						public void run() {
							imageButton.setVisible(false);
							imageButton.setHidden(true);
							imagePanel.addImageAt("Center", icon);
							imagePanel.setVisible(true);
							imagePanel.setHidden(false);
							imagePanel.revalidate();
						}
					};
					Application.getInstance().callSerially(runnable);	
				}
			} catch (Exception e) {
				imageButton.setIcon(placeholderImage);
				imageButton.setVisible(true);
				imageButton.setHidden(false);
				imagePanel.setVisible(false);
				imagePanel.setHidden(true);
				imagePanel.revalidate();
			}
		}
		
	}
	
	private void saveDescription() {
		try {
			Record row = new Record();
			row.add(new DataField("ID", "Long", (Long) admissionRow.getField("ID")
					.getValue()));
			// The editor text is sent even when it has not changed since the last save.
			DataField df = new DataField("ActivComments", "String", notesArea.getText());
			row.add(df);
			row.add(new DataField("_NEWROW", "Integer", new Integer(0)));
			row.add(new DataField("_KEYNAME", "String", "ID"));
			String setNull = "";
			// A null editor value is also sent with _SETNULL "|1|", which marks ActivComments, the
			// second field of the row.
			if (df.getValue() == null) {
				setNull = "|1|";
			}
			if (setNull.length() > 0) {
				row.add(new DataField("_SETNULL", "String", setNull));
			}
			RecordSet rsInput = new RecordSet();
			rsInput.add(row);				
			Map<String, Object> inputData = new HashMap<String, Object>();
			inputData.put("rsInput", rsInput);						
			ComponentFactory.update(connection, "CapGrpActivAdm", rsInput);
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Descrição salva com sucesso.");
			// Runs only after a successful update, so on failure the record, the baseline and
			// saveResult keep their old values.
			admissionRow.getField("ActivComments").setValue(notesArea.getText());
			savedDescription = notesArea.getText();
			saveResult = RESULT_SAVED;
		} catch (Exception ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
		}
		
	}
	
	/**
	 * Sends the file with the session token, the imageId and referenceType arguments and the user
	 * name, and returns the entry id that the service reports back.
	 */
	private Long uploadFile(String filePath, String user, Long imageId, Long referenceType)
			throws Exception {
		String token = IwMobileApp.getInstance().getActiveService()
				.getCredentials().getToken();
		try {
			Date start = new Date();
			Map<String, Long> entries = IwMobileApp
					.getInstance()
					.getActiveService()
					.uploadFiles(token, imageId,
							referenceType, user, filePath);
			Long idEntryX = null;
			// Keeps the value of the last map entry visited; with a single entry that is its id.
			for (Iterator<Map.Entry<String, Long>> i = entries.entrySet()
					.iterator(); i.hasNext();) {
				Map.Entry<String, Long> entry = i.next();
				idEntryX = entry.getValue();
			}
			if (idEntryX == null) {
				// This exception has a message, so the catch below throws it again unchanged.
				throw new Exception("Erro ao carregar o arquivo");
			}
			return idEntryX;
		} catch (Exception ex) {
			// A ServiceException is rethrown as a new one carrying the same error. Any other
			// exception with a null message becomes a ServiceException holding an empty
			// ServiceError, and the rest are thrown as they are.
			if (ex instanceof ServiceException) {
				throw new ServiceException(
						((ServiceException) ex).getError());
			} else if (ex.getMessage() == null) {
				throw new ServiceException(new ServiceError());
			} else {
				throw ex;
			}
		}
	}
		
    /**
     * This method returns the attribute value for {@link #saveResult}.
     */
    public int getResult() {
        // Returns -1 until a save succeeds, 1 after one, or the checklist's selected index after
        // returning from the checklist.
        return saveResult;
    }
    
    public boolean isDescriptionChanged() {
    	// For example, a loaded description "abc" edited to "abcd" reports a change; after
    	// saveDescription succeeds the baseline becomes "abcd" and it no longer does.
    	if (!savedDescription.equals(notesArea.getText())) {
    		return true;
    	}
    	
    	return false;
    }
    
}
