/*
 * Builds a screen that lists the materials recorded for a set of selected prescription schedules.
 * The constructor stores the data callback and the selections, builds the layout (a scrolling list
 * plus a bottom bar with a back button), then calls loadData, which runs refresh and turns any
 * failure into a logged, empty list. refresh joins the schedules' IDPRESCRIPSCHED values into an
 * IN filter, queries the callback and passes the record set to populateItems. populateItems wraps
 * each record in a MaterialItem card inside a SelectableRow and registers two listeners built from
 * this screen, the row and the item. Each MaterialItem reads its record's fields to build a
 * summary, a details button and a details panel that executePrescription toggles with the screen's
 * shared expand and collapse icons.
 */
package app.prescription;

import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import java.util.ArrayList;
import java.util.Date;

// C L A S S E
//+++++++++++++++++++++++++++++++++++++++++++++
public class MaterialListScreen extends StatusPanel {

	// V A R I A V E I S
	// +++++++++++++++++++++++++++++++++++++++++

	// Controls
	private ui.Button2 editButton;
	private ui.Button2 backButton;
	/**
	 * Holds one SelectableRow per material; refresh clears it and populateItems appends to it, so
	 * buildLayout must create it before loadData runs.
	 */
	ui.Panel list;

	// layout
	private int okColor = 0x009900;
	private int warnColor = 0xff8c00;

	// Material List
	ArrayList<MaterialListScreen.MaterialItem> items;
	/**
	 * Field initializers run before the constructor body, so both icons already exist when
	 * buildLayout and populateItems run; executePrescription switches the details button between
	 * them.
	 */
	ui.Icon expandIcon = createIconButton('\ue315');
	ui.Icon collapseIcon = createIconButton('\ue313');

	Session2 dataService;
	/**
	 * Runs every query (refresh, getSupplierResponse) and receives reset and logError when loading
	 * fails.
	 */
	private Callback database;
	/**
	 * Source of the schedule ids for the query filter; refresh reads it on each reload.
	 */
	private ArrayList<PrescriptionMaterialPanel> selectedPrescriptions;

	// AUXILIARES
	// +++++++++++++++++++++++++
	private void populateItems(RecordSet rs) {
		
		// Replaced on every call, so items only ever holds the cards from the latest record set;
		// after an error it stays empty.
		items = new ArrayList<MaterialListScreen.MaterialItem>();
		if (rs != null && !rs.rows.isEmpty()){
			
			String err = null;
			
			// A non-null Error field on the first row marks the whole set as a failed query: the
			// message is shown and no rows are added.
			if (rs.rows.get(0).field("Error") != null) {
				err = rs.rows.get(0).field("Error").asString();
				
				// Exibe msg Erro                            
				MessageBox.show(MessageType.ERROR,
						app.model.DialogOptions.OK,
						"Erro na execução da pesquisa.\n[" + err + "]");
				
				return;
			}
			
			// Each record yields one MaterialItem, kept in items and wrapped in its own
			// SelectableRow that is appended to list.
			for (Record r : rs.rows) {
				MaterialItem h = new MaterialItem(r);
				items.add(h);

				widgets.SelectableRow sr = new widgets.SelectableRow();
				sr.X5(h);

				// Adjust UI
				sr.e7("Center", h);
				sr.z6("Label");
				sr.l1().I0(0);
				// The item starts with the I0 value 30, the same value handleRowAction reapplies
				// for an unselected row; a selected row gets 90.
				h.l1().I0(30);

				// Expands or collapses the details when the details button is hit
				sr.i0(ActionBinding.create(this, sr, h));
				// Updates the row style based on selection
				sr.t(BoundActionListener.create(this, sr, h));

				list.d7(sr);
			}

			list.h();
		}
	}

	/** A press on a row: a hit on its details button expands or collapses the details. */
	void executePrescription(final widgets.SelectableRow sr, final MaterialItem h, events.ActionEvent evt) {
		// A press before any card exists only reaches the final list.h().
		if (items != null && items.size() > 0) {
			// The component under the event's coordinates is compared by identity with this item's
			// details button to tell a details press from a plain row press.
			ui.Component target = sr.W7(evt.h(), evt.i());
			// Every press sends "select"; a hit on the details button follows with "details", the
			// command string handleRowAction checks.
			sr.x9(new ui.Action("select"));
			if (target == h.getDetailsButton()) {
				sr.x9(new ui.Action("details"));
				// The panel's flag is flipped first, so the icon picked below follows the new
				// state: collapseIcon when L3 now reports true, expandIcon otherwise.
				h.getDetailsPanel().C6(!h.getDetailsPanel().L3());
				h.getDetailsPanel().J5(!h.getDetailsPanel().L3(), false);
				if (h.getDetailsPanel().L3()) {
					h.getDetailsButton().i(collapseIcon);
				} else {
					h.getDetailsButton().i(expandIcon);
				}
				h.getDetailsButton().o();
			}
		}
		list.h();
	}

	/** The row's action: a "details" command keeps the row's selection, any other restyles it. */
	void handleRowAction(final widgets.SelectableRow sr, final MaterialItem h, events.ActionEvent evt) {
		// A "details" command inverts the row's u9 flag, copies it into the item's expanded field
		// and returns before any restyling; any other command sets the item's I0 to 90 when u9 is
		// true and 30 when false.
		if (sr.i9().c().equals("details")) {
			sr.P9(!sr.u9());
			h.setExpanded(sr.u9());
			return;
		}
		if (sr.u9()) {
			h.l1().I0(90);
		} else {
			h.l1().I0(30);
		}
		list.h();
	}

	/**
	 * Sets the outer expandIcon on the button, wraps it in a BorderLayout panel and passes that
	 * wrapper to the button's X5; MaterialItem places the returned wrapper between its summary and
	 * details panels.
	 */
	private ui.Panel createExpandPanel(final ui.Button2 button) {
		button.i(expandIcon);
		button.K7(1);
		button.l1().S0(ui.Font.B(64, 4, 8));
		button.l1().n1((byte) 2);
		button.l1().d1(0, 0, 0, 3);
		button.l1().l0(0);

		ui.Panel p = layouts.BorderLayout.n(null, button, null);
		p.l1().n1((byte) 2);
		p.l1().d1(0, 0, 5, 5);

		button.X5(p);
		return p;
	}

	/**
	 * Builds an icon from the given glyph with a fresh "Button" style recolored forest green; it
	 * is called from field initializers, so it must not depend on constructor state.
	 */
	private ui.Icon createIconButton(char icon) {
		// initialize the style
		styles.Style s = styles.StyleFactory.j().g("Button");
		s.C0(ColorPalette.colorForestGreen);
		s.Q0(ColorPalette.colorForestGreen);
		s.l0(4);

		ui.Icon ic = ui.IconFactory.m0(icon, s);
		return ic;
	}

	private ui.Button2 createBackButton() {

		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorForestGreen);
		style.Q0(ColorPalette.colorForestGreen);
		style.l0(4);

		// The back button's listener runs the same call chain as goBack.
		ui.Icon icon = ui.IconFactory.m0('\ue5c4', style)
				.c0(100);
		ui.Button2 b = new ui.Button2("Voltar", icon);
		b.l1().l0(4);
		b.K7(2);

		styles.Style s = b.A2();
		s.S0(ui.Font.B(64, 0, 8));
		s.Q0(ColorPalette.colorForestGreen);
		s.C0(graphics.Colors.d);

		s = b.f2();
		s.S0(ui.Font.B(64, 0, 8));
		s.Q0(graphics.Colors.a);
		s.C0(graphics.Colors.a);

		b.l1().n1((byte) 2);
		b.l1().d1(0, 0, 0, 1);
		b.l1().l0(4);
		b.i0(new events.ActionListener() {

			@Override
			public void actionPerformed(events.ActionEvent evt) {
				ui.Application.f0().Q().U9().g(null);

			}
		});

		return b;
	}

	/**
	 * Labelled "Edit", but its listener calls goBack, so a press does exactly what the back button
	 * does.
	 */
	private ui.Button2 createEditButton() {

		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorForestGreen);
		style.Q0(ColorPalette.colorForestGreen);
		style.l0(4);

		ui.Icon icon = ui.IconFactory.m0('\ue88a', style).c0(100);
		ui.Button2 b = new ui.Button2("Edit", icon);
		b.K7(2);

		styles.Style s = b.A2();
		s.S0(ui.Font.B(64, 0, 8));
		s.Q0(ColorPalette.colorForestGreen);
		s.C0(graphics.Colors.a);

		s = b.f2();
		s.S0(ui.Font.B(64, 0, 8));
		s.Q0(graphics.Colors.a);
		s.C0(graphics.Colors.a);

		b.l1().l0(4);

		b.i0(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent event) {
				goBack();
			}
		});
		return b;
	}

	private void goBack() {
		ui.Application.f0().Q().U9().g(null);
	}

	/**
	 * Reads SUPPLIERRESPONS for one schedule; for id 42 the filter is " IDPRESCRIPSCHED = 42".
	 * Returns 0 when there are no rows or the value is null; a non-Integer value throws on the
	 * cast, which reaches buildContent's catch.
	 */
	private int getSupplierResponse(Long idPrescriptionSchedule) {
		RecordSet rs = database
				.query("MCAPPRESCRIPSCHED",
						"SUPPLIERRESPONS",
						" IDPRESCRIPSCHED = "
										+
										idPrescriptionSchedule.longValue(), "");

		if (rs != null && !rs.rows.isEmpty()) {

			Integer val = (Integer) rs.rows.get(0).field("SUPPLIERRESPONS")
					.value();

			return (val == null ? 0 : val.intValue());
		}

		return 0;
	}

	private void buildLayout() {

		// Panel holding the material list
		this.list = new ui.Panel(layouts.BoxLayout.u());
		list.b9(true);
		list.a9(false);

		// Cria os botões
		editButton = createEditButton();

		backButton = createBackButton();

		// Bottom panel
		ui.Panel panel = new ui.Panel(new layouts.BorderLayout());
		styles.Border line = styles.Border.E(1, graphics.Colors.a);
		styles.Border margin = styles.Border.p();
		panel.l1().K0(styles.Border.i(line, margin, margin, margin));
		panel.l1().n1((byte) 2);
		panel.l1().d1(0, 0, 1, 1);

		// Three cells: two empty-label buttons and backButton.
		ui.Panel buttons = new ui.Panel(new layouts.GridLayout(1, 3));
		styles.Style s = buttons.l1();
		s.n1((byte) 2);
		s.d1(0, 1, 1, 1);
		buttons.d7(new ui.Button2(""));
		buttons.i7(backButton);
		buttons.d7(new ui.Button2(""));

		panel.j7("Center", buttons);

		// The screen itself is laid out with the list at Center and the bottom bar at South.
		V8(new layouts.BorderLayout());
		j7("Center", list);
		j7("South", panel);
	}

	private void initViews() {
	}

	// C O N S T R U T O R
	// ++++++++++++++++++++++++++++++++++++
	public MaterialListScreen(Session2 dataService, String title,
			final ArrayList<PrescriptionMaterialPanel> selectedPrescriptions, Callback database) {

		// Fields are assigned before buildLayout and loadData because refresh reads
		// selectedPrescriptions and database, and buildLayout must run before loadData because
		// refresh clears list.
		Bb(title);

		this.dataService = dataService;
		this.database = database;

		this.selectedPrescriptions = selectedPrescriptions;

		IwMobileApp.getInstance().showDebugMenu(this, 1);
		b9(false);

		initViews();
		// UI Components Design for this UI Screen
		buildLayout();
		// Retrieve the materials from the database
		loadData();
	}

	// C L A S S E S
	// ++++++++++++++++++++++++++++

	class MaterialItem extends ui.Panel {
		/**
		 * Built once by buildContent; the details panel and details button are read by
		 * executePrescription through the getters.
		 */
		private ui.Panel summaryPanel;
		private ui.Panel detailsPanel;
		private ui.Panel expandPanel;
		private ui.Button2 detailsButton;

		/**
		 * Written only by handleRowAction, mirroring the row's u9 flag after a "details" command.
		 */
		private boolean expanded = false;
		private Record hostRecord;

		ui.Icon expandIcon = createIconButton('\ue315');
		ui.Icon collapseIcon = createIconButton('\ue313');

		public MaterialItem(Record materialRecord) {
			V8(layouts.BoxLayout.u());

			// hostRecord must be set before buildContent, since every getValue call reads it.
			this.hostRecord = materialRecord;
			buildContent();
		}

		private void buildContent() {

			// Each field is read by name and cast; a missing field or a wrong type throws into the
			// catch, which shows the message and leaves the card only partly built.
			try {
				Long idPresSched = (Long) getValue("IDPRESCRIPSCHED");
				Long idMaterial = (Long) getValue("SCMATERIAL");
				String materialName = (String) getValue("MATERIALNAME");
				String producer = (String) getValue("PRODUCER");
				String producerName = (String) getValue("PRODUCERNAME");

				// Null quantities fall back to 0, so the realized line still shows "0.0".
				double realizedQty = 0;
				Double aux = (Double) getValue("REALIZEDQUANTITY");
				if (aux != null) {
					realizedQty = aux.doubleValue();
				}

				double labelQty = 0;
				aux = (Double) getValue("LABELQUANTITY");
				if (aux != null) {
					labelQty = aux.doubleValue();
				}

				// ================================================================================================================================================
				// Nome do centro de custo
				// ================================================================================================================================================
				String costCenterName = (String) getValue("COSTCENTERNAME");
				Long validityDateLong = (Long) getValue("VALIDITYDATE");

				// ================================================================================================================================================
				// Unidade de medida
				// ================================================================================================================================================
				String mu;
				// A unit such as "ml" becomes "(ml)", giving labels like "Qtde. Apontada(ml):
				// 2.0"; a null unit becomes an empty string so no "null" text appears.
				mu = (String) getValue("MU");

				// Unidade de Medida
				if (mu == null)
					mu = "";
				else
					mu = "(" + mu + ")";

				// Separadores
				styles.Border horizontalLine = styles.Border.p();

				ui.Panel store = new ui.Panel(layouts.BoxLayout.r());

				// Nome Material
				// ************
				summaryPanel = new ui.Panel(layouts.BoxLayout.u());
				detailsPanel = new ui.Panel(layouts.BoxLayout.u());

				String titulo = materialName;
				int cor = ColorPalette.colorForestGreen;

				// Material sem nome
				// -------------
				if ((titulo == null) || (titulo.length() == 0)) {
					int suppResponsePos = getSupplierResponse(idPresSched);

					if (suppResponsePos > 0) {
						// Fornecedor Externo
						titulo = "Material de fornecimento externo (não identificado)";
						cor = graphics.Colors.i;
					} else {
						// Material em vermelho
						titulo = "Material em não conformidade";
						cor = ColorPalette.colorRed;
					}
				}

				ui.Component hostLabel = ComponentFactory.createStatusLabel(true,
						titulo, cor, false);
				hostLabel.l1().K0(
						styles.Border.i(horizontalLine, horizontalLine,
								horizontalLine, horizontalLine));
				hostLabel.l1().n1((byte) 2);
				hostLabel.l1().d1(0, 0, 1, 1);
				summaryPanel.d7(hostLabel);

				// Código do Material
				// *****************
				if (idMaterial != null) {

					titulo = "Código IW " + idMaterial.toString();
					cor = ColorPalette.colorNavy; // Navy
					ui.Component hostCodeLabel = ComponentFactory
							.createCodeLabel(true, titulo, cor);
					// Alinhamnento vertical
					hostCodeLabel.l1().n1((byte) 2);
					hostCodeLabel.l1().d1(0, 2, 1, 1);
					hostCodeLabel.l1().l0(0);
					summaryPanel.d7(hostCodeLabel);

				}

				// Botões de Informação
				// ********************
				// Quantidade da etiqueta
				ui.Button2 materialStatus = null;
				// The label quantity is shown only when above 0; the realized quantity below is
				// always shown.
				if (labelQty > 0) {
					titulo = "Qtde. Etiqueta" + mu + ": " + labelQty;
					cor = ColorPalette.colorForestGreen;
					materialStatus = ComponentFactory.createInfoButton(true,
							titulo, cor);
				}

				// Apontamento (ref. uso do material)
				titulo = "Qtde. Apontada" + mu + ": " + realizedQty;
				cor = ColorPalette.colorForestGreen;

				// Alinhamnento vertical
				ui.Button2 materialRealizedStatus = ComponentFactory.createInfoButton(true, titulo, cor);
				materialRealizedStatus.l1().n1((byte) 2);
				materialRealizedStatus.l1().d1(0, 2, 0, 0);

				// Lote
				// ******
				widgets.SpanLabel lotLabel = null;
				// Lot, manufacturer and cost center labels are created only for non-null,
				// non-empty strings.
				if ((producer != null) && (producer.length() > 0)) {
					titulo = "Lote: " + producer;
					cor = ColorPalette.colorForestGreen;
					lotLabel = new widgets.SpanLabel(titulo);

					styles.Style stNetStatLabel = lotLabel.l9();
					stNetStatLabel.S0(ui.Font.B(64, 1, 0));
					stNetStatLabel.Q0(ColorPalette.colorForestGreen);
				}

				// Fabricante
				// **********
				// MENSAGEM Fabricante "Fabricante: ZZZ"
				widgets.SpanLabel manufacturerLabel = null;
				if ((producerName != null) && (producerName.length() > 0)) {
					titulo = "Fabricante: " + producerName;
					cor = ColorPalette.colorForestGreen;
					manufacturerLabel = new widgets.SpanLabel(titulo);

					styles.Style stNetStatLabel = manufacturerLabel.l9();
					stNetStatLabel.S0(ui.Font.B(64, 1, 0));
					stNetStatLabel.Q0(ColorPalette.colorForestGreen);
				}

				// Centro de Custo
				// ***************
				// MENSAGEM Centro de custo "Centro de Custo: ZZZ"
				widgets.SpanLabel costCenterLabel = null;
				if ((costCenterName != null) && (costCenterName.length() > 0)) {
					titulo = "Centro de Custo: " + costCenterName;
					cor = ColorPalette.colorForestGreen;
					costCenterLabel = new widgets.SpanLabel(titulo);

					styles.Style stNetStatLabel = costCenterLabel.l9();
					stNetStatLabel.S0(ui.Font.B(64, 1, 0));
					stNetStatLabel.Q0(ColorPalette.colorForestGreen);
				}

				// Data Validade do Material
				// ***************************
				// MENSAGEM Data Validade "Data Validade: DDMMAAAA"
				ui.Button2 materialValidadeStatus = null;
				// The validity is epoch milliseconds; a date earlier than the current time turns
				// the button red, e.g. yesterday's value is smaller than now.
				if (validityDateLong != null) {
					// Obtem long com data de validade
					// =================================
					long dataValidadeMat = validityDateLong.longValue();

					titulo = "Data Validade: "
							+ IwMobileApp.getInstance().formatDateBr(
									new Date(dataValidadeMat));
					cor = ColorPalette.colorForestGreen;

					// Se atual maior que validade --> Vermelho
					if (new Date().getTime() > dataValidadeMat) {
						cor = ColorPalette.colorRed;
					}

					// Cria botão informativo
					materialValidadeStatus = ComponentFactory.createInfoButton(true, titulo, cor);

				}

				// Montagem do painel
				// ******************

				// Material de Etiqueta
				if (materialStatus != null) {
					// Details order: label quantity, realized quantity, lot, validity,
					// manufacturer, cost center, then the loss warning.
					detailsPanel.d7(materialStatus);
				}

				// Quantidade de material apontada (QtdeAp)
				detailsPanel.d7(materialRealizedStatus);
				// Adiciona Lote ao painel de detalhes (DetailsPanel)
				if (lotLabel != null) {
					detailsPanel.d7(lotLabel);
				}

				// Adiciona Validade ao painel de detalhes do Material
				if (materialValidadeStatus != null) {

					detailsPanel.d7(materialValidadeStatus);
				}

				// Adiciona Fabricante ao painel de detalhes (DetailsPanel)
				if (manufacturerLabel != null) {
					detailsPanel.d7(manufacturerLabel);
				}

				// Adiciona Centro de custo ao painel de detalhes
				// (DetailsPanel)
				if (costCenterLabel != null) {
					detailsPanel.d7(costCenterLabel);
				}

				// Unlike the cost center label, this warning needs only a non-null name, so an
				// empty cost center name still adds it.
				if (costCenterName != null) {

					ui.Button2 materialPerderStatus = ComponentFactory
							.createInfoButton(
									true,
									"Atenção: Registro de perda !",
									ColorPalette.colorRed);

					detailsPanel.d7(materialPerderStatus);
				}

				detailsPanel.l1().n1((byte) 2);
				detailsPanel.l1().d1(1, 1, 1, 1);

				// Created after the details panel so createExpandPanel can give it the outer
				// expandIcon and wrap it.
				detailsButton = ComponentFactory.createInfoButton(true,
						"Ver detalhes", ColorPalette.colorTeal);

				expandPanel = createExpandPanel(detailsButton);

				detailsPanel.C6(true);
				detailsPanel.J5(false, true);

				// Card order is summary, then the expand wrapper, then details.
				i7(summaryPanel);
				i7(expandPanel);
				i7(detailsPanel);
				l1().I0(0);

				// Borda Grossa
				styles.Style sbp = l1();
				ui.Stroke bE = new ui.Stroke(2, 2, 0, (float) 1);
				sbp.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(bE));

				sbp.n1((byte) 2);

				sbp.d1(0, 1, 0, 0);

				sbp.C0(ColorPalette.colorSteelBlue);
				sbp.Q0(ColorPalette.colorTeal);

				l1().n1((byte) 2);
				l1().d1(1, 1, 1, 1);

			} catch (Exception e) {
				// Exception
				MessageBox.show(MessageType.ERROR, app.model.DialogOptions.OK, e
						.getMessage());
			}
		}

		/**
		 * Exceptions from the record lookup propagate to buildContent's catch.
		 */
		public Object getValue(String fieldName) throws Exception {
			return this.hostRecord.field(fieldName).value();
		}

		public ui.Panel getDetailsPanel() {
			return detailsPanel;
		}

		public ui.Button2 getDetailsButton() {
			return detailsButton;
		}

		public void setExpanded(boolean e) {
			this.expanded = e;
		}

	}

	/**
	 * Any failure in refresh (no selected schedules, a null record set, a query error) resets the
	 * callback, logs the message and leaves the list empty.
	 */
	public void loadData() {
		try {
			refresh();
		} catch (Exception e1) {
			database.reset();
			database.logError("Falha ao obter dados do cache para Lista Mat/Med: " + e1.getMessage());
			list.B8();
			list.o();
		}
	}

	/**
	 * Reloads the material list for the selected prescriptions.
	 */
	void refresh() {
		// Cleared here and again after the query, so rows from an earlier load never remain
		// whatever the query returns.
		list.B8();
		list.o();
		RecordSet rs	= null;
		
		String 	 idPrescSchedule = "";
		
		// Ids 10 and 12 give "10,12," and after trimming "10,12", so the filter reads "
		// A.IDPRESCRIPSCHED IN (10,12) AND B.IDPRESCSCHEDEX IS NOT NULL".
		for (PrescriptionMaterialPanel p : selectedPrescriptions) {
			idPrescSchedule += ((Long) p.getValue("IDPRESCRIPSCHED")).longValue() + ",";
		}
		
		// Needs at least one selected schedule: with none the string is empty, substring(0, -1)
		// throws and loadData catches it.
		idPrescSchedule = idPrescSchedule.substring(0, idPrescSchedule.length() - 1);
		
		String filter = " A.IDPRESCRIPSCHED IN ("+idPrescSchedule+") AND B.IDPRESCSCHEDEX IS NOT NULL";
		String table = "MCAPPRESCRIPMATMEDEX A INNER JOIN MCAPPRESCRIPSCHED B ON (B.IDPRESCRIPSCHED = A.IDPRESCRIPSCHED) ";
		String field = "A.*, B.SCMATERIAL SCMATERIALSCHED, B.SCMATERIALNAME SCMATERIALNAMESCHED";

		String order = "B.SCMATERIALNAME";
		rs = database.query(table, field, filter,
				order);

		list.B8();
		list.o();
		// A null record set throws here, which loadData catches.
		if (rs.rows.size() > 0) {
			populateItems(rs);
		}
		Y9().Q7();
	}
}
