/*
 * Shows a scrollable list of code records as pickable rows above a confirm/cancel bar, and reports
 * which row, if any, was chosen. The caller passes a RecordSet to setCodes or setRecords, which
 * rebuilds the rows along with a map from each row to the fields taken from its record. Each row's
 * CodeSelectListener highlights that row and dims the rest. Either button stores a result and
 * fires the current form's back command, after which the caller reads getResult and
 * getSelectedData.
 */
package app.allergy;

import api.RecordSet;
import app.admission.StatusPanel;
import widgets.SpanLabel;
import events.ActionEvent;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;

import java.util.HashMap;

public class CodeSelectDialog
extends StatusPanel
{
	/**
	 * After buildRows this holds one SelectableRow per record; it is package-visible so
	 * CodeSelectListener can repaint it.
	 */
	ui.Panel listPanel;
	private RecordSet codeList;
	public final int noneValue;
	private int result;
	/**
	 * Maps each SelectableRow instance to the HashMap built for it; buildRows replaces it, so maps
	 * from an earlier list are dropped.
	 */
	private HashMap rowData;
	private final ui.Button2 confirmButton;
	private final ui.Button2 cancelButton;
	private api.Session2 parent;

	public CodeSelectDialog(api.Session2 parent, String title)
	{
		// noneValue, the starting result and the value cancel stores are all -1, so a dialog
		// closed without pressing confirm reads as not confirmed.
		noneValue = -1;
		result = -1;
		rowData = null;

		this.parent = parent;
		setTitle(title);

		confirmButton = createConfirmButton();
		cancelButton = createCancelButton();

		listPanel = new ui.Panel(BoxLayout.vertical());
		listPanel.setScrollableY(true);
		listPanel.setScrollableX(false);

		// spacing1 is passed first to the compound border and spacing2 fills the other three
		// places, so only one edge of the bar gets the 2-unit gray line.
		Border spacing1 = Border.createLine(2, Colors.lightGray);
		Border spacing2 = Border.createEmpty();

		// The 1x2 grid gives confirm and cancel equal halves of the bar.
		ui.Panel p1 = new ui.Panel(new GridLayout(1, 2));
		p1.getAllStyles().setBorder(Border.createCompound(spacing1, spacing2, spacing2, spacing2));

		ui.Panel p2 = new ui.Panel(new BorderLayout());
		p2.getAllStyles().setBackgroundType((byte) 2);
		p2.getAllStyles().setMargin(2, 1, 1, 1);

		p1.add(confirmButton);
		p1.add(cancelButton);
		p2.addConstrained("Center", p1);

		setLayout(new BorderLayout());
		addConstrained("Center", listPanel);
		addConstrained("South", p2);
	}

	private Button2 createCancelButton()
	{
		// The style from StyleFactory is recolored in place before the icon is built from it, so
		// the icon takes those colors.
		styles.Style st = styles.StyleFactory.getInstance().getComponentStyle("Button");
		st.setBgColor(com.iw.mobile.ColorPalette.colorForestGreen);
		st.setFgColor(com.iw.mobile.ColorPalette.colorForestGreen);
		st.setAlignment(4);
		Icon ic = IconFactory.createIcon((char)'\ue5c9', st).scaled(100);

		Button2 ret = new Button2("Cancelar", ic);
		ret.getAllStyles().setAlignment(4);
		ret.setTextPosition(2);

		styles.Style st3 = ret.getPressedStyle();
		st3.setFont(Font.create(64, 0, 8));
		st3.setFgColor(com.iw.mobile.ColorPalette.colorForestGreen);
		st3.setBgColor(Colors.white);

		styles.Style st2 = ret.getDisabledStyle();
		st2.setFont(Font.create(64, 0, 8));
		st2.setFgColor(Colors.lightGray);
		st2.setBgColor(Colors.lightGray);
		ret.getAllStyles().setAlignment(4);

		ret.addPressListener(new events.ActionListener()
			   {
				   @Override
				   public void actionPerformed(ActionEvent w)
				   {
					   // Storing -1 here keeps getResult at the same value as noneValue and
					   // ST_CANCEL.
					   result = -1;
					   // Closing goes through the current form's back command rather than this
					   // panel, with null passed as the event.
					   ui.Application.getInstance().getCurrent().getBackCommand().actionPerformed(null);
				   }
			   }
		);

		return ret;
	}

	private Button2 createConfirmButton()
	{
		styles.Style st = styles.StyleFactory.getInstance().getComponentStyle("Button");
		st.setBgColor(com.iw.mobile.ColorPalette.colorForestGreen);
		st.setFgColor(com.iw.mobile.ColorPalette.colorForestGreen);
		st.setAlignment(4);
		Icon ic = IconFactory.createIcon((char)'\ue2e6', st).scaled(100);

		Button2 ret = new Button2("Confirmar", ic);
		ret.getAllStyles().setAlignment(4);
		ret.setTextPosition(2);

		styles.Style st3 = ret.getPressedStyle();
		st3.setFont(Font.create(64, 0, 8));
		st3.setFgColor(com.iw.mobile.ColorPalette.colorForestGreen);
		st3.setBgColor(Colors.white);

		styles.Style st2 = ret.getDisabledStyle();
		st2.setFont(Font.create(64, 0, 8));
		st2.setFgColor(Colors.lightGray);
		st2.setBgColor(Colors.lightGray);
		ret.getAllStyles().setAlignment(4);

		ret.addPressListener(new events.ActionListener()
			   {
				   @Override
				   public void actionPerformed(ActionEvent w)
				   {
					   // Confirm sets 1 without checking for a selected row, so callers still have
					   // to handle getSelectedData returning null.
					   result = 1;
					   ui.Application.getInstance().getCurrent().getBackCommand().actionPerformed(null);
				   }
			   }
		);

		return ret;
	}

	/**
	 * Puts transparency 30 back on the Panel children of every row except toggle; it only changes
	 * styles and never touches any row's selected flag.
	 */
	final void deselectOthers(widgets.SelectableRow toggle)
	{
		// deseleciona todos os outros
		for (int r = 0; r < this.listPanel.getComponentCount(); ++r) {
			final ui.Component comp = this.listPanel.getComponentAt(r);
			if (comp instanceof widgets.SelectableRow) {
				if (comp == toggle) {
					continue;
				}
				final widgets.SelectableRow row = (widgets.SelectableRow) comp;
				for (int i = 0; i < row.getComponentCount(); ++i) {
					final ui.Component comp2 = row.getComponentAt(i);
					// In rows from buildRows the only direct Panel child is the content panel p2,
					// so that is what gets dimmed.
					if (comp2 instanceof ui.Panel) {
						((ui.Panel) comp2).getAllStyles().setBgTransparency(30);
					}
				}
			}
		}
	}

	private void buildRows() {
		// Clearing both the panel and rowData first means a second setCodes shows only the second
		// list.
		this.listPanel.removeAll();
		this.rowData = new HashMap();
		// A new group is made for each build, and every row joins it through setGroup.
		ui.ButtonGroup bg = new ui.ButtonGroup();

		// An empty RecordSet leaves the list blank, and getSelectedData then returns null.
		if (this.codeList.rows.size() > 0) {
			for (api.Record codeRecord : codeList.rows) {
				// ID must hold a Long; its toString forms the "Código:" line.
				Long id = (Long)codeRecord.getField("ID").getValue();
				String scCodename = null;

				if (codeRecord.getField("CODENAME") == null) {
					scCodename = codeRecord.getField("SCCODENAME").getText();
				}
				else {
					scCodename = codeRecord.getField("CODENAME").getText();

					// só números: usa SCCODENAME quando existir
					try { Long.parseLong(scCodename);
						  // Reached only when CODENAME parsed as a long: "0042" or "-7" are
						  // replaced by SCCODENAME's text if that field exists, while "A12"
						  // throws, the empty catch keeps it, and the row shows "A12".
						  if (codeRecord.getField("SCCODENAME") != null) {
							  scCodename = codeRecord.getField("SCCODENAME").getText();
						  }
					}
					catch (Exception e) {
						;
					 }
				}

				// The ALTERNATENAME field is read for every record; its text may be null, which is
				// tested before the label is added.
				String alternateName = codeRecord.getField("ALTERNATENAME").getText();
				// IDALTERNATE is optional and becomes null when the record lacks it; it is stored
				// for the caller but never shown.
				Long   idAlternate = codeRecord.getField("IDALTERNATE") != null ? (Long)codeRecord.getField("IDALTERNATE").getValue() : null;

				SpanLabel labCodename = new SpanLabel("C\u00f3digo: " + id.toString());
				labCodename.getTextStyle().setFont(Font.create(64, 1, 16));
				labCodename.getTextStyle().setFgColor(com.iw.mobile.ColorPalette.colorForestGreen);
				SpanLabel labname = new SpanLabel(scCodename);
				labname.getTextStyle().setFont(Font.create(64, 1, 0));
				labname.getTextStyle().setFgColor(com.iw.mobile.ColorPalette.colorForestGreen);
				SpanLabel alternateLabel = new SpanLabel(alternateName);
				alternateLabel.getTextStyle().setFont(Font.create(64, 1, 0));
				alternateLabel.getTextStyle().setFgColor(com.iw.mobile.ColorPalette.colorNavy);

				ui.Panel p2 = new ui.Panel(BoxLayout.verticalCentered());
				p2.addComponent(labCodename);
				p2.addComponent(labname);
				// The alternate label is always built but added only when its text is non-null.
				if (alternateName != null) {
					p2.addComponent(alternateLabel);
				}
				styles.Style st1 = p2.getAllStyles();
				Stroke bord1 = new Stroke(2.0F, 2, 0, 1.0F);
				st1.setBorder((styles.RoundRectBorder.create()).strokeColor(0).strokeOpacity(10).stroke(bord1));
				st1.setBackgroundType((byte) 2);
				st1.setMargin(0, 1, 1, 0);
				st1.setBgColor(com.iw.mobile.ColorPalette.colorSteelBlue);
				st1.setFgColor(com.iw.mobile.ColorPalette.colorTeal);
				st1.setBackgroundAlignment((byte) 2);
				st1.setPadding(1, 1, 1, 1);
				// 30 is the unselected level; CodeSelectListener raises it to 90 and
				// deselectOthers sets it back.
				p2.getAllStyles().setBgTransparency(30);

				widgets.SelectableRow p1 = new widgets.SelectableRow();
				p1.setToggle(true);
				p1.setGroup(bg);
				p1.addComponentConstrained("Center", p2);
				p1.setStyleName("Label");
				// The row itself stays fully transparent, so only p2's transparency shows whether
				// the row is selected.
				p1.getAllStyles().setBgTransparency(0);

				// The listener gets both the row and p2 so it can skip this row while dimming the
				// others and then brighten this panel.
				p1.addSelectListener(CodeSelectListener.create(this, p1, p2));

				this.listPanel.addComponent(p1);
				final HashMap data = new HashMap();
				data.put("ID", id);
				// This holds the text actually shown, which may have come from CODENAME rather
				// than the SCCODENAME field.
				data.put("SCCODENAME", scCodename);
				data.put("ALTERNATENAME", alternateName);
				data.put("IDALTERNATE", idAlternate);

				// The row object is the key, and getSelectedData looks it up again by that key.
				this.rowData.put(p1, data);
			}
		}
	}

	// retorna null se nenhum foi selecionado
	public HashMap getSelectedData() {
		// Scans in display order and returns the map stored for the first selected row, not a copy
		// of it.
		for (int c = 0; c < this.listPanel.getComponentCount(); c++) {
			final ui.Component comp = this.listPanel.getComponentAt(c);
			if (comp instanceof widgets.SelectableRow) {
				final widgets.SelectableRow sRow =  (widgets.SelectableRow)comp;
				if (sRow.isSelected()) {
					return (HashMap) this.rowData.get(sRow);
				}
			}
		}
		return null;
	}

	/**
	 * -1 until confirm sets it to 1; cancel sets it back to -1.
	 */
	public int getResult() {
		return this.result;
	}

	/**
	 * buildRows reads codeList, which starts null, so this has to be called before the dialog can
	 * show any rows.
	 */
	public void setCodes(RecordSet codes) {
		this.codeList = codes;
		this.buildRows();
	}

	/** The result of a cancelled dialog, under the name MedicationPanel reads. */
	public final int ST_CANCEL = -1;

	/** The codes to choose from, under the name MedicationPanel gives them. */
	public void setRecords(RecordSet codes) {
		// Delegates, so either name rebuilds the rows and resets rowData.
		setCodes(codes);
	}
}
