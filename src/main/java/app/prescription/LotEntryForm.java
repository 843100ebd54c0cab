/*
 * Collects a manufacturer lot, producer name, quantity and validity date for one material, with a
 * search that prefills fields from a repository lookup. The search button queries by the typed lot
 * and materialId; a match fills the fields through fillFromRecord and locks name and date, while
 * no match clears and unlocks them for typing. Continue checks the required fields, copies their
 * text into result, sets status to 1 and navigates back; Cancel sets status to -1 and navigates
 * back. The public getters read result, so they are only usable after getStatus returns 1.
 * parseBarcode and the EAN helpers turn a record's label into a quantity for the prefill.
 */
package app.prescription;

import app.admission.StatusPanel;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.CalendarField;
import app.pdf.StyledButton;
import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import ui.Application;
import ui.Font;
import ui.Button;
import ui.IconFactory;
import ui.Panel;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import layouts.LayoutManager;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import util.StringUtils;
import java.util.Calendar;
import java.util.Date;

public class LotEntryForm extends StatusPanel
{
	private Button cancelButton;
	private Button searchButton;
	private DialogFactory.InputDialog lotField;
	private DialogFactory.InputDialog producerNameField;
	private CalendarField validityDateField;
	private DialogFactory.InputDialog quantityField;
	/**
	 * Null until Continue passes validation; every public getter except getStatus dereferences it.
	 */
	private LotEntryResult result;
	/**
	 * Holds the last search outcome; the no-match branch resets it to null.
	 */
	private RecordSet lookupResult;
	private Button continueButton;
	/**
	 * The same value that status starts with and that Cancel sets.
	 */
	public final int initialStatus = -1;
	/**
	 * -1 while the form is open or after Cancel; 1 only after Continue has stored a result.
	 */
	private int status = -1;
    private DialogFactory dialogFactory = new DialogFactory();
	/**
	 * Used as the SCMATERIAL filter of the lookup; it is unboxed there, so a search with a null
	 * value throws.
	 */
	private Long materialId = null;
	/**
	 * Written only by fillFromRecord, from the matched record's IDMATERIAL, and copied into the
	 * result on Continue.
	 */
	private Long idMaterial = null;
	Session2 dataSource;
	private Callback repository;
	private PrescriptionMaterialPanel inputPanel;
	private String labelSuffix;
	/**
	 * Upper bound for a prefilled quantity; when null, fillFromRecord never prefills the quantity.
	 */
	private Double maxQuantity;
	
	/**
	 * Snapshot of the form's texts and date taken when Continue succeeds; the outer getters read
	 * from it.
	 */
	private class LotEntryResult
	{
		private Long idMaterial;
		private String producerId;
		private String producerName;
		private Date validityDate;
		private String quantity;
	
		public LotEntryResult(Long idMaterial, String producerId, String producerName, Date validityDate, String quantity)
		{
			this.idMaterial = idMaterial;
			this.producerId = producerId;
			this.producerName = producerName;
			this.validityDate = validityDate;
			this.quantity = quantity;
		}
		
		public String getProducerName()
		{
			return this.producerName;
		}
		
		public String getProducerId()
		{
			return this.producerId;
		}

		public String getQuantity()
		{
			return this.quantity;
		}
		
		public Date getValidityDate(){
			return this.validityDate;
		}

	}	

	/**
	 * Passes a null maxQuantity, so a lookup never prefills the quantity field.
	 */
	public LotEntryForm(Session2 dataSource, Callback repository, String title, PrescriptionMaterialPanel masterForm, String labelExplain, Long materialId)
	{
		this(dataSource,repository, title, masterForm, labelExplain,null,materialId);
	}
	
		
	/**
	 * The fields must be assigned before createFields, which reads labelSuffix, and createFields
	 * must come before buildLayout, which adds the created controls and inputPanel to the layout.
	 */
	public 	LotEntryForm(
				Session2 dataSource, 
				Callback repository, 
				String title,
					PrescriptionMaterialPanel masterForm, 
					String labelExplain,
					Double maxQuantity, Long materialId
			)
	{
		setLayout(new BorderLayout(1));
		setTitle(title);
		this.dataSource = dataSource;
		this.repository = repository;
		this.inputPanel = masterForm;
		// For example, labelExplain "un" gives " (un)", so the quantity label reads "Qtde.
		// Apontada (un)"; null gives no suffix.
		this.labelSuffix = labelExplain == null ? "" : " (" + labelExplain + ")";
		this.maxQuantity = maxQuantity;
		this.materialId = materialId;
		
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		setVisible(false);
		createFields();
		buildLayout();
		afterLayout();
	}

	/**
	 * Icon-only button whose listener runs the lookup for the typed lot and then either fills the
	 * fields or unlocks them.
	 */
	private Button createSearchButton()
	{
		StyledButton sb = new StyledButton("");
		Style s1 = StyleFactory.getDefault().createStyle("Button");
		s1.setBackground(ColorPalette.colorTeal);
		s1.setForeground(Colors.white);
		s1.setFontSize(4);
		sb.setIcon(IconFactory.createIcon('\ue8b6', s1));

		RoundRectBorder sb1 = RoundRectBorder.newBuilder()
				.withLeft(0)
				.withTop(0)
				.withImage(null);
		Style s = sb.getStyle();
		s.setFormat(sb1);
		s.setBackground(ColorPalette.colorTeal);
		s.setForeground(Colors.white);
		s.setWidth(200);
		s.setBorderStyle((byte) 2);
		s.setPadding(0,0,1,1);
		s.setAlignment((byte) 2);
		s.setMargin(1,1,1,1);
		s.setFontSize(4);
		s.setBorder(Font.createEmptyBorder(64, 1, 0));

		sb.setFocusable(true);
		sb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				
				lookupResult = queryProducers(lotField.getText());
				
				// Only the first matching record is used when several come back.
				if (lookupResult != null && lookupResult.records.size() > 0)
				{
					fillFromRecord(lookupResult.records.get(0));
				}
				else
				{
					MessageBox.show(MessageType.INFORMATION, 
						DialogOptions.OK, 
							"Lote / Fabricante não encontrado. Você pode digitar os dados manualmente."
					);
					// With no match, name and date are cleared and made editable so they can be
					// typed by hand; the quantity field is left unchanged.
					producerNameField.setText(null);
					validityDateField.setValue(null);
					producerNameField.setEditable(true);
					validityDateField.setEditable(true);
					lookupResult = null;
				}
			}
        });
		return sb;
	}

	/**
	 * Checks that the input has 17 characters whose first 13 and last 5 parse as longs, then
	 * returns the first 12 characters, a freshly computed check digit and the last 5 characters,
	 * 18 characters in all. The two checked ranges overlap at character 12, which is kept as the
	 * first of the last 5. Example: "40063813339300250" gives "400638133393" + "1" + "00250". Any
	 * failed check, including a null input, returns the fixed string of zeros.
	 */
	public static String rebuildEan17(
		String original
	){
		try
		{
			if (original.length() !=17)
				throw new Exception("IW EAN13/5 must be 17 digits");
			//check syntax
			Long.parseLong(original.substring(0,13));
			Long.parseLong(original.substring(original.length() - 5));
		}			
		catch (Exception e)
		{
			return "000000000000000000";
		}
		
		String chkDigit = computeEanCheckDigit(original.substring(0,12));
		
		original = 
			original.substring(0,12) + chkDigit + original.substring(original.length() - 5);
		return original;
	}

	// Moves the calendar to the last day of its month and returns the requested field.
	private int getEndOfMonthField(Calendar dt, int fld) 
	{
		// Setting the day to 1 before moving the month keeps a day such as 31 from rolling past a
		// shorter month; the passed calendar is changed in place.
		int m = dt.get(Calendar.MONTH);
		dt.set(Calendar.DATE, 1);
		if (m == Calendar.DECEMBER)
		{
			// December wraps into January of the following year.
			dt.set(Calendar.YEAR, dt.get(Calendar.YEAR) + 1);
			dt.set(Calendar.MONTH, Calendar.JANUARY);
		}
		else
		{
			dt.set(Calendar.MONTH, m+1);
		}
		// Stepping back one day from the first of the next month lands on the last day; for April
		// that is May 1 minus 24 hours, giving April 30.
		dt.setTime(new Date(dt.getTime().getTime() - 24 * 60 * 60 * 1000));
		return dt.get(fld);
	}


	/**
	 * Returns the EAN-13 check digit for exactly 12 characters, or an empty string for any other
	 * length.
	 */
	public static String computeEanCheckDigit(
		String original
	)
	{
        int len = original.length();
        if (len != 12) return "";

        int g3 = 0, g1 = 0, i;
        for (i = 0; i < len; i++)
        {
            char ch = original.charAt(i);
            // Digits at even indexes weigh 1 and those at odd indexes weigh 3.
            if (i % 2 == 0)
                g1 += Character.digit(ch, 10);
            else
                g3 += Character.digit(ch, 10);
        }

        // Example for "400638133393": the weight-1 sum is 20 and the weight-3 sum is 23, so 20 +
        // 69 = 89, 89 % 10 = 9, and the digit is 10 - 9 = 1; a remainder of 0 stays 0.
        int d = (g1 + 3 * g3) % 10;
        if (d != 0) d = 10 - d;
        return new Integer(d).toString();
	}

	/**
	 * Decodes a scanned label into a Record, or returns null when the text fits none of the
	 * handled formats: a "]d2"-prefixed payload with '~'-separated fields, a 17- or 18-character
	 * code, or a 12- or 13-character code starting with "8". Substring and number-parsing errors
	 * are thrown to the caller. It first clears the active service's repository.
	 */
	private Record parseBarcode(
		String original
	) throws Exception
	{
		IwMobileApp.getInstance().getActiveService().getRepository().
			clear();

		if (original.indexOf("¨") > -1)
		{
			original = StringUtils.replace(original, "¨", "\\]d2");
		}
		else if (original.indexOf("[d2") > -1)
		{
			original = StringUtils.replace(original, "\\[d2", "\\]d2");
		}
		
		String metaInform = "]d2";
			
		if (!original.startsWith("]d2")) metaInform = null;
		
		// "]d2" prefixed payload with '~' separated fields
		if 	(metaInform != null && original.startsWith(metaInform))
		{
			// Literal "<GS>" tokens become '~' so both separator spellings parse the same way.
			if (original.indexOf("<GS>") > -1)
			{
				original = StringUtils.replace(original, "<GS>", "~");
			}
		
			String 		sCSMATERIAL 	= null,
						sIDMATERIAL 	= null,
						sQUANTITY 		= null,
						sIDPATIENT 		= null,
						sVALIDITYDATE 	= null,
						sSEQUENCE 		= null;
					
			// The end index is fixed at 19, so with "01" directly after "]d2" this takes the 14
			// characters at indexes 5 to 18.
			sCSMATERIAL  = original.substring(
							original.indexOf("01") + 2, 
							19
						);
						
			// Kept unstripped so the next step can find the end of the code within the payload.
			String sMATERIALCODE = original.substring(
							original.indexOf("01") + 2, 
							19
						);
						
			// The nine-character prefix is dropped so only the remaining characters form
			// SCMATERIAL.
			if (sCSMATERIAL.startsWith("000000009"))
			{
				sCSMATERIAL = sCSMATERIAL.substring(9, sCSMATERIAL.length());
			}
						
			// Drops everything up to and including the 14-character code.
			original = original.substring(
							original.indexOf(sMATERIALCODE) + 14, 
							original.length()
						);

			// Each field after the code begins with a two-character prefix that is skipped;
			// IDMATERIAL runs up to the first '~'.
			sIDMATERIAL = original.substring(
							2, 
							original.indexOf("~")
						);
						
			original = original.substring(
							original.indexOf("~") + 1, 
							original.length()
						);
			
			// Six characters after the prefix: a four-digit year followed by a two-digit month,
			// e.g. "202612" for December 2026.
			sVALIDITYDATE = original.substring(2, 8);
			original = original.substring(
							original.indexOf(sVALIDITYDATE) + 6, 
							original.length()
						);
			
			sSEQUENCE = original.substring(2, original.indexOf("~"));
			original = original.substring(
							original.indexOf("~") + 1, 
							original.length()
						);
			// Without a further '~' the rest is the quantity; with one, the quantity ends there
			// and the patient id follows after the '~' and a two-character prefix, hence the + 3.
			sQUANTITY = original.substring(2, original.length());
				
			if (sQUANTITY.indexOf("~") > -1)
			{
				sQUANTITY = original.substring(2, original.indexOf("~"));		
				sIDPATIENT = original.substring(
								original.indexOf("~") + 3, 
								original.length()
							);
			}
			
			// The quantity is carried in hundredths: "250" becomes 2.5.
			sQUANTITY = Double.toString(Double.parseDouble(sQUANTITY)/100d);
	
			DataField dSCMATERIAL =
				new DataField(
					"SCMATERIAL", 
					"Long",
					Long.valueOf(Long.parseLong(sCSMATERIAL))
				);
			DataField dIDMATERIAL =
				new DataField(
					"IDMATERIAL", 
					"Long",
					Long.valueOf(Long.parseLong(sIDMATERIAL))
				);
			DataField dQUANTITY = 
				new DataField(
					"QUANTITY", 
					"Double",
					Double.valueOf(Double.parseDouble(sQUANTITY))
				);
			DataField dSEQUENCE = 
				new DataField(
					"SEQUENCE", 
					"Integer",
					Integer.valueOf(Integer.parseInt(sSEQUENCE))
				);
			DataField dIDPATIENT = 
				new DataField(
					"IDPATIENT", 
					"Long",
					null
				); 
			if (sIDPATIENT != null) 
				dIDPATIENT = 
				new DataField(
					"IDPATIENT", 
					"Long",
					Long.valueOf(Long.parseLong(sIDPATIENT))
				);
			DataField dVALIDITYDATE = 
				new DataField(
					"VALIDITYDATE", 
					"Date",
					null
				);
			// A validity string starting with '0' leaves VALIDITYDATE null.
			if (!sVALIDITYDATE.startsWith("0"))
			{
				// Day 1 is set first so today's day of month cannot overflow the target month; the
				// field ends up holding this Calendar on the last day of that month, with the
				// current time of day.
				Calendar c = Calendar.getInstance();
				c.set(Calendar.DATE, 1);
				c.set(Calendar.YEAR, 
					Integer.parseInt(sVALIDITYDATE.substring(0, 4)));
				c.set(Calendar.MONTH, 
					Integer.valueOf(
						Integer.parseInt(sVALIDITYDATE.substring(4, sVALIDITYDATE.length()))
							).intValue() -1
				);
				c.set(Calendar.DATE, getEndOfMonthField(c,Calendar.DATE));
				dVALIDITYDATE = 
				new DataField(
					"VALIDITYDATE", 
					"Date",
					c
				);
			}
			
			Record r = new Record();
			r.add(dSCMATERIAL);
			r.add(dIDMATERIAL);
			r.add(dQUANTITY);
			r.add(dVALIDITYDATE);
			r.add(dSEQUENCE);
			r.add(dIDPATIENT);
			return r;
		}
		
		// Spaces are removed before the length tests below, so a code scanned with spaces is still
		// recognised.
		original = removeSpaces(original);
		
		// A 17-character code is taken as it is; an 18-character code passes only when its
		// character 12 equals the check digit of its first 12; any longer code fails the length
		// check in rebuildEan17 and returns null.
		if (original.length() >= 17)
		{
			// longer codes carry a check digit at position 12
			if (!(original.length() == 17 ? original :
					rebuildEan17(original.substring(0, 12) + original.substring(13))).equals(original))
				return null;
			// A leading '9' becomes '0' before the first six characters are read as SCMATERIAL.
			if (original.startsWith("9")) original = "0" + original.substring(1);
			DataField dSCMATERIAL =
				new DataField(
					"SCMATERIAL", 
					"Long",
					Long.valueOf(Long.parseLong(original.substring(0, 6)))
				);
			Long lIDMATERIAL;
			Double dQUANTITY;
			// For 17 characters, IDMATERIAL is characters 6 to 12 and QUANTITY the last four;
			// "12345670000120050" gives 123456, 7000012 and 50.0. For 18 characters the check
			// digit at 12 is skipped, so IDMATERIAL joins characters 6 to 11 with character 13.
			// Unlike the '~' format, the quantity is not divided by 100.
			if (original.length() == 17)
			{
				lIDMATERIAL = 
					new Long(
						Long.parseLong(
							original.substring(6, 13)
						)
					);
				dQUANTITY =
					new Double(
						Double.parseDouble(
							original.substring(13)
						)
					);
			}
			else
			{
				lIDMATERIAL = 
					new Long(
						Long.parseLong(
							original.substring(6, 12) + original.substring(13, 14)
						)
					);
				dQUANTITY =
					new Double(
						Double.parseDouble(
							original.substring(14)
						)
					);
			}
			DataField dIDMATERIAL =
				new DataField(
					"IDMATERIAL", 
					"Long",
					lIDMATERIAL
				);
			DataField dQUANTITY1 = 
				new DataField(
					"QUANTITY", 
					"Double",
					dQUANTITY
				);
			Record r = new Record();
			r.add(dSCMATERIAL);
			r.add(dIDMATERIAL);
			r.add(dQUANTITY1);
			return r;
		}
		
		// A 13-character code needs a leading "8" and a matching final check digit; IDMATERIAL is
		// characters 1 to 7, QUANTITY characters 8 to 11, and SCMATERIAL stays null.
		if (original.length() == 13)
		{
			if (!original.startsWith("8")) 
				return null;
			if (!original.substring(12).equals(
					computeEanCheckDigit(original.substring(0, 12))
			))
				return null;
			Long lIDMATERIAL = 
				new Long(
					Long.parseLong(
						original.substring(1, 8)
					)
				);
			Double dQUANTITY =
				new Double(
					Double.parseDouble(
						original.substring(8, 12)
					)
				);
			DataField dSCMATERIAL =
				new DataField(
					"SCMATERIAL", 
					"Long",
					null
				); 
			DataField dIDMATERIAL =
				new DataField(
					"IDMATERIAL", 
					"Long",
					lIDMATERIAL
				);
			DataField dQUANTITY1 = 
				new DataField(
					"QUANTITY", 
					"Double",
					dQUANTITY
				);
			Record r = new Record();
			r.add(dSCMATERIAL);
			r.add(dIDMATERIAL);
			r.add(dQUANTITY1);
			return r;
		}
		
		// Same layout as the 13-character case, but there is no check digit to verify.
		if (original.length() == 12)
		{
			if (!original.startsWith("8")) 
				return null;
			Long lIDMATERIAL = 
				new Long(
					Long.parseLong(
						original.substring(1, 8)
					)
				);
			Double dQUANTITY =
				new Double(
					Double.parseDouble(
						original.substring(8)
					)
				);
			DataField dSCMATERIAL  =
				new DataField(
					"SCMATERIAL", 
					"Long",
					null
				); 
			DataField dIDMATERIAL =
				new DataField(
					"IDMATERIAL", 
					"Long",
					lIDMATERIAL
				);
			DataField dQUANTITY1 = 
				new DataField(
					"QUANTITY", 
					"Double",
					dQUANTITY
				);
			Record r = new Record();
			r.add(dSCMATERIAL);
			r.add(dIDMATERIAL);
			r.add(dQUANTITY1);
			return r;
		}
		// Any other length, such as 14 to 16 characters or fewer than 12, is not recognised.
		return null;
	}

	private RecordSet queryProducers(String idProductor)
	{
		// quotes are doubled so the typed lot cannot break out of the literal
		String safeProductor = idProductor == null ? null : idProductor.replace("'", "''");
        // LIKE makes '%' and '_' in the typed lot act as wildcards, and COLLATE NOCASE ignores
        // letter case.
        String spareCriteria = 
			"PRODUCERID LIKE '" + safeProductor + "' COLLATE NOCASE" +
				" AND SCMATERIAL = " + materialId.longValue(); 
		RecordSet fabInfo = repository.query(
			"MCAPPRESCRIPMATMED",
			null, spareCriteria, "IDMATERIAL");

        return fabInfo;
	}

	private Double quantityFromLabel(String anyBarCode) throws Exception
	{
		// falls back to a quantity of 1 when the label is not a recognised barcode
		Record r = parseBarcode(anyBarCode);
		
		// A quantity from a "]d2" label has already been divided by 100; parse errors propagate to
		// the catch in fillFromRecord.
		if (r != null)
			return (Double) r.getField("QUANTITY").getValue();
		
		return new Double(1);
	
	}
	
	/**
	 * Stacks inputPanel, the lot row with the search button on its right, then the producer name,
	 * quantity and validity rows, with Continue and Cancel side by side at the bottom. Must run
	 * after createFields.
	 */
	private void buildLayout()
	{
		Panel p = new Panel(BoxLayout.create());
		p.setVisible(true);

		p.add(inputPanel);
		
		Panel l1 = wrapInRow(new BorderLayout());
		l1.addAt("Center", lotField);
		l1.addAt("East", searchButton);
		p.add(l1);

		Panel l2 = wrapInRow(BoxLayout.create());
		l2.add(producerNameField);
		p.add(l2);

		Panel l3 = wrapInRow(BoxLayout.create());
		l3.add(quantityField);
		p.add(l3);

		Panel l4 = wrapInRow(BoxLayout.create());
		l4.add(validityDateField);
		p.add(l4);

		Panel p1 = new Panel(new BorderLayout());
		Panel p2 = new Panel(new GridLayout(1,2));
		p2.add(continueButton);
		p2.add(cancelButton);
		p1.addAt("Center", p2);
		p1.getStyle().setAlignment((byte) 2);
		p1.getStyle().setMargin(0,2,1,1);
		// inputPanel is shown inside the form but disabled.
		inputPanel.setEnabled(false);

		getContentPanel().setLayout(new BorderLayout());
		addAt("Center", p);
		addAt("South", p1);
		getContentPanel().setVisible(true);
	}
	
	
	private void afterLayout()
	{
	
	}
	
	/**
	 * Creates every control that buildLayout later places; the quantity label uses labelSuffix.
	 */
	private void createFields()
	{
		continueButton = createContinueButton();
		cancelButton = createCancelButton();
		searchButton = createSearchButton();
		lotField = dialogFactory.createInputDialog("Lote Fabricante", true);
		producerNameField = dialogFactory.createInputDialog("Nome do Fabricante", true);
		validityDateField = new CalendarField("Data de Validade",null, 1,true);
		quantityField = dialogFactory.createInputDialog("Qtde. Apontada" + labelSuffix, true);
	}
	
	
	/**
	 * Removes only the space character; tabs and other whitespace stay, and null is returned
	 * unchanged. "123 456" becomes "123456".
	 */
	private static String removeSpaces(String original)
	{
		if (original != null)
		{
			String exits = "";
			for (int i = 0; i < original.length(); i++)
			{
				if (original.charAt(i) != ' ')
					exits += original.substring(i, i+1);
			}
			return exits;
		}
		return original;
	}
		
	/**
	 * Copies one lookup record into the form fields, then locks name and date.
	 */
	private void fillFromRecord(Record match)
	{
		String producerId = "";
		String producerName = "";
		
		try
		{		
			if (match.getField("PRODUCERID").getValue() != null)
			{
				producerId = match.getField("PRODUCERID").getString();
				lotField.setText(producerId);
			}
			
			if (match.getField("PRODUCERNAME").getValue() != null)
			{
				producerName = match.getField("PRODUCERNAME").getString();
				// The producer name is only shown when a non-empty producer id was found.
				if (producerId.length() > 0)
					producerNameField.setText(producerName);
			}
			
			if (match.getField("IDMATERIAL").getValue() != null)
			{
				idMaterial = (Long) match.getField("IDMATERIAL").getValue();
			}
			else
			{
				// Cleared so a record without IDMATERIAL does not keep the id of an earlier match.
				idMaterial = null;
			}
			
			Double quantity = null;

			if (match.getField("LABEL").getValue() != null)
			{
				quantity = quantityFromLabel(match.getField("LABEL").getString());
			}
			
			if (match.getField("VALIDITYDATE") != null	&&
				match.getField("VALIDITYDATE").getValue() != null
			)
			{
				// VALIDITYDATE is read as epoch milliseconds held in a Long.
				Date dt = new Date(((Long) match.getField("VALIDITYDATE").getValue()).longValue());
				validityDateField.setValue(dt);
			}
			else
			{
				validityDateField.setValue(null);
			}

			// The quantity is prefilled only when a label gave one, maxQuantity is set, and the
			// label quantity times MUFACTOR (1 when absent) does not exceed maxQuantity. Example:
			// label 2.0, MUFACTOR 5.0 and maxQuantity 20 give "10.0"; with maxQuantity 8 the field
			// is cleared.
			if (quantity == null || maxQuantity == null)
			{
				quantityField.setText("");
			}
			else if (quantity.doubleValue() * 
					(match.getField("MUFACTOR").getValue() != null ? 
							((Double)match.getField(
									"MUFACTOR").getValue()).doubleValue() : 
									1) > maxQuantity)
			{
				quantityField.setText("");
			}
			else
			{
				quantityField.setText(Double.toString(
					quantity.doubleValue() * 
					(match.getField("MUFACTOR").getValue() != null ?
						((Double)match.getField("MUFACTOR").getValue()).doubleValue() : 1))
				);
			}
			
			// The refresh calls are queued with invokeLater, so they run after this method has
			// returned.
			Application.getInstance().invokeLater(
				new Runnable()
				{
					public void run() {
						lotField.refresh();
						producerNameField.refresh();
						quantityField.refresh();
						validityDateField.refresh();
					}
				}
			);

			this.getContentPanel().revalidate();
			// Fields filled from the lookup are locked; a later search with no match unlocks them.
			producerNameField.setEditable(false);
			validityDateField.setEditable(false);
		}
		catch (Exception e)
		{
			// Any failure, such as a missing field, a failed cast or a label parse error, resets
			// lot, name and date and unlocks them; the quantity field keeps its text.
			MessageBox.show(
				MessageType.ERROR, 
					DialogOptions.OK,
					"Erro ao obter dados do fabricante: " + e.getMessage()
			);
			lotField.setText("");
			producerNameField.setText(null);
			validityDateField.setValue(null);
			producerNameField.setEditable(true);
			validityDateField.setEditable(true);
		}
	}
	
	/**
	 * Builds the gray bordered container used for each input row.
	 */
	private Panel wrapInRow(LayoutManager layoutManager)
	{
		Panel mergePanel = 
				new Panel(layoutManager);
			Style mpStyle = mergePanel.getStyle();
			mpStyle.setFormat(RoundRectBorder.newBuilder()
					.withLeft(0).withTop(0).withImage(null)
				);
			mpStyle.setBackground(Colors.gray);
			mpStyle.setForeground(Colors.gray);
			mpStyle.setWidth(30);
			mpStyle.setBorderStyle((byte) 2);
			mpStyle.setPadding(1, 1, 1, 1);
			mpStyle.setAlignment((byte) 2);
			mpStyle.setMargin(1, 1, 1, 1);
		return mergePanel;
	}

	/**
	 * Styled the same as the search and cancel buttons; its listener validates the fields and
	 * submits them.
	 */
	private Button createContinueButton()
	{
		StyledButton sb = new StyledButton("Continuar");

		Style s1 = StyleFactory.getDefault().createStyle("Button");
		s1.setBackground(ColorPalette.colorTeal);
		s1.setForeground(Colors.white);
		s1.setFontSize(4);

		RoundRectBorder sb1 = RoundRectBorder.newBuilder()
				.withLeft(0)
				.withTop(0)
				.withImage(null);
		Style s = sb.getStyle();
		s.setFormat(sb1);
		s.setBackground(ColorPalette.colorTeal);
		s.setForeground(Colors.white);
		s.setWidth(200);
		s.setBorderStyle((byte) 2);
		s.setPadding(0,0,1,1);
		s.setAlignment((byte) 2);
		s.setMargin(1,1,1,1);
		s.setFontSize(4);
		s.setBorder(Font.createEmptyBorder(64, 1, 0));

		sb.setFocusable(true);
		sb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				
				// Empty texts count as missing.
				String producerId = lotField.getText() != null && lotField.getText().length() > 0 ?
					lotField.getText() : null;
				String producerName = producerNameField.getText() != null && producerNameField.getText().length() > 0 ?
						producerNameField.getText() : null;
				String quantity = quantityField.getText() != null && quantityField.getText().length() > 0 ? 
						quantityField.getText() : null;
				
				// Either the lot or the producer name is enough, but the quantity and the validity
				// date are both required.
				if ((producerId == null && producerName == null) || quantity == null	
						|| validityDateField.getDate() == null)
				{
					MessageBox.show(MessageType.ATTENTION,
						DialogOptions.OK, 
						"Campos 'fabricante', 'quantidade' e 'data de validade' são campos obrigatórios"
					);
				}
				else
				{
					// Stores the raw field texts; the quantity is not parsed or checked against
					// maxQuantity here.
					result = new LotEntryResult(
						idMaterial, 
						lotField.getText(), 
						producerNameField.getText(),
						validityDateField.getDate(),
						quantityField.getText()
					);
					// Marks success before leaving the form; Cancel is the only other place that
					// writes status.
					status = 1;				
					Application.getInstance().getScreen().getNavigator().navigateBack(null);
				}
			}
        });
		return sb;
	}

	private Button createCancelButton()
	{
		StyledButton sb = new StyledButton("Cancelar");
		Style s1 = StyleFactory.getDefault().createStyle("Button");
		s1.setBackground(ColorPalette.colorTeal);
		s1.setForeground(Colors.white);
		s1.setFontSize(4);

		RoundRectBorder sb1 = RoundRectBorder.newBuilder()
				.withLeft(0)
				.withTop(0)
				.withImage(null);
		Style s = sb.getStyle();
		s.setFormat(sb1);
		s.setBackground(ColorPalette.colorTeal);
		s.setForeground(Colors.white);
		s.setWidth(200);
		s.setBorderStyle((byte) 2);
		s.setPadding(0,0,1,1);
		s.setAlignment((byte) 2);
		s.setMargin(1,1,1,1);
		s.setFontSize(4);
		s.setBorder(Font.createEmptyBorder(64, 1, 0));

		sb.setFocusable(true);
		sb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Cancel leaves result as it was.
				status = -1;				
				Application.getInstance().getScreen().getNavigator().navigateBack(null);
			}
        });
		return sb;
	}
	
	
	
	
	/**
	 * Throws a NullPointerException unless Continue has stored a result; check that getStatus
	 * returns 1 first.
	 */
	public String getProducerId()
	{
		return result.getProducerId();
	}
	
	public String getProducerName()
	{
		return result.getProducerName();
	}
	
	public String getQuantity()
	{
		return result.getQuantity();
	}
	
	public int getStatus()
	{
		return status;
	}
	
	/**
	 * Returns the validity date as epoch milliseconds; after a successful Continue it is non-null
	 * because the date was required.
	 */
	public Long getValidityMillis()
	{
		if (result.getValidityDate() != null)
			return new Long(result.getValidityDate().getTime());
		return null;
	}
}
