package app.prescription2;

import api.Record;
import api.RecordSet;
import api.Session2;
import app.model.CacheManager;
import com.iw.mobile.ColorPalette;
import graphics.Colors;
import java.util.StringTokenizer;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import ui.Font;
import ui.Button2;
import ui.TextArea;
import ui.Panel;

// Type-specific prescription body renderers. renderByType(session, type, recordSet)
// dispatches to the matching render method. Every page starts with the standard /
// access / category rows and ends with the optional instructions and control rows.
class PrescriptionRenderer {
    /**
     * Renders only the common header rows.
     */
    public static Panel renderBasicFirst(Session2 session, RecordSet recordSet) throws Exception {
        return renderHeaderOnly(session, recordSet);
    }

    /**
     * Renders only the common header rows.
     */
    public static Panel renderBasicSecond(Session2 session, RecordSet recordSet) throws Exception {
        return renderHeaderOnly(session, recordSet);
    }

    /**
     * Renders the header rows followed by the description of the first item.
     */
    public static Panel renderCompositionSingle(Session2 session, RecordSet recordSet) throws Exception {
        // All rows are built before any is placed, so every cache lookup runs even for the
        // optional rows that end up omitted.
        Panel page = createHeaderContainer();
        Panel standardRow = createStandardBlock(session, recordSet);
        Panel accessRow = createAccessBlock(session, recordSet);
        Panel categoryRow = createCategoryBlock(session, recordSet);
        Panel instructions = createInstructionsBlock(session, recordSet);
        Panel control = createControlBlock(session, recordSet);
        page.add(standardRow);
        page.add(accessRow);
        page.add(categoryRow);
        // fixed item header from the first record
        Record head = recordSet.records.get(0);
        String m1 = (String) head.field("SCMEDICAMENTNAME").value();
        String alt = (String) head.field("ALTERNATENAME").value();
        // A non-null ALTERNATENAME always replaces SCMEDICAMENTNAME, even when it is an empty
        // string.
        String sitem = alt != null ? alt : m1;
        String fmt = (String) head.field("FARMACO").value();
        String cat = (String) head.field("CATEGORY").value();
        String pharma = "";
        // The form in parentheses is appended unless the category equals GENERICO in any letter
        // case. A null category also gets the suffix.
        if (cat == null || !cat.toUpperCase().equals("GENERICO")) {
            pharma = " (" + fmt + ")";
        }
        // Create element with the item description.
        String description = sitem + pharma;
        page.add(createParagraph(description, Colors.blue, false));
        if (instructions != null) {
            page.add(instructions);
        }
        if (control != null) {
            page.add(control);
        }
        return page;
    }

    /**
     * Returns the K_CAP_APPLICATION_TYPE constant text for the APPLICTYPEGROUP of the first record.
     *
     * @param session the current session
     * @return the description, or an empty string when no group is set
     */
    private static String getApplicationTypeGroup(Session2 session, RecordSet recordSet) throws Exception {
        // The group id is the key into the K_CAP_APPLICATION_TYPE constant table. A null id yields
        // "", so the access row still renders with an empty value.
        Integer applicType = (Integer) recordSet.records.get(0).field("APPLICTYPEGROUP").value();
        if (applicType == null) {
            return "";
        } else {
            return CacheManager.getConstantValue(session, "K_CAP_APPLICATION_TYPE", applicType);
        }
    }

    /**
     * Returns the name of the application type referenced by the first record.
     *
     * @param session the current session
     * @return the name, or an empty string when no type is set
     */
    private static String getApplicationType(Session2 session, RecordSet recordSet) throws Exception {
        // Only the first record's IDAPPLICATIONTYPE is used. A null id yields "" instead of a
        // cache lookup.
        Long applicType = (Long) recordSet.records.get(0).field("IDAPPLICATIONTYPE").value();
        if (applicType == null) {
            return "";
        } else {
            return CacheManager.getApplicationTypeName(session, applicType);
        }
    }

    /**
     * Joins the non-blank categories of all records with "/".
     *
     * @return the joined categories
     */
    private static String joinCategories(RecordSet recordSet) throws Exception {
        String str = "";
        String strTemp;

        for (Record rec : recordSet.records) {
            strTemp = rec.field("CATEGORY").text();
            // Null or blank categories are skipped and the rest are trimmed, in record order and
            // with duplicates kept. For example, " A ", "" and "B" give "A/B".
            if (strTemp != null && !strTemp.trim().equals("")) {
                // The separator goes before every category except the first, so the result never
                // starts or ends with "/". When no record has a category, the result is "".
                if (str.length() > 0) {
                    str += "/";
                }
                str += strTemp.trim();
            }
        }

        return str;
    }

    /**
     * Creates the outer page container.
     *
     * @return the empty page
     */
    private static Panel createHeaderContainer() {
        Panel ret = new Panel(BoxLayout.createDefault());
        ret.getStyle().setSpacing(Border.create(1, Colors.black));
        return ret;
    }

    /**
     * Returns the name of the frequency referenced by the first record.
     *
     * @param session the current session
     * @return the name, or an empty string when no frequency is set
     */
    private static String getFrequency(Session2 session, RecordSet recordSet) throws Exception {
        // Only the first record's IDFREQUENCY is used. A null id yields "", so the frequency cell
        // renders empty.
        Long freq = (Long) recordSet.records.get(0).field("IDFREQUENCY").value();
        if (freq == null) {
            return "";
        } else {
            return CacheManager.getFrequencyName(session, null, freq);
        }
    }

    /**
     * Creates a single-line text element.
     *
     * @return the text element
     */
    private static Button2 createTextBlock(String value, int fg, boolean bDefined) {
        Button2 ret = new Button2(value);
        Style st = ret.getStyle();
        st.setForeground(fg);
        // bDefined chooses between 1 and 0 for the middle border argument. The other two arguments
        // are the same for every text element.
        st.setBorder(Font.createBorder(64, bDefined ? 1 : 0, 8));
        return ret;
    }

    /**
     * Creates the row with the standard flag and the frequency.
     *
     * @return the row
     */
    private static Panel createStandardBlock(Session2 session, RecordSet recordSet) throws Exception {
        String standard = isStandard(recordSet);
        String frequency = getFrequency(session, recordSet);
        // The lone Button2(" ") is a spacer cell between the two label/value pairs, so each row
        // has five cells.
        return FlowLayout.of(createTextBlock("Padronizado: ", Colors.black, true),
                createTextBlock(standard, ColorPalette.colorDarkBlue, true), new Button2(" "),
                createTextBlock("Frequência: ", Colors.black, true),
                createTextBlock(frequency, ColorPalette.colorDarkBlue, true));
    }

    /**
     * Creates the row with the access route and the material kit.
     *
     * @return the row
     */
    private static Panel createAccessBlock(Session2 session, RecordSet recordSet) throws Exception {
        String application = getApplicationTypeGroup(session, recordSet);
        String appTypes = getApplicationType(session, recordSet);
        // Same five-cell layout as the standard row: the group constant on the left, the
        // application type name on the right.
        return FlowLayout.of(createTextBlock("Via de Acesso: ", Colors.black, true),
                createTextBlock(application, ColorPalette.colorDarkBlue, true), new Button2(" "),
                createTextBlock("Kit Materiais: ", Colors.black, true),
                createTextBlock(appTypes, ColorPalette.colorDarkBlue, true));
    }

    /**
     * Creates the row with the joined categories.
     *
     * @return the row
     */
    private static Panel createCategoryBlock(Session2 session, RecordSet recordSet) throws Exception {
        String currCategories = joinCategories(recordSet);
        return FlowLayout.of(createTextBlock("Categoria: ", Colors.black, true),
                createTextBlock(currCategories, ColorPalette.colorDarkBlue, true));
    }

    /**
     * Creates the instructions row.
     *
     * @return the row, or null when there are no instructions
     */
    private static Panel createInstructionsBlock(Session2 session, RecordSet recordSet) throws Exception {
        if (recordSet != null) {
            // Only the first record's INSTRUCTIONS are shown. A null text omits the row, but an
            // empty string still produces a row with an empty paragraph.
            String instructions = recordSet.records.get(0).field("INSTRUCTIONS").text();
            if (instructions != null) {
                return FlowLayout.of(createTextBlock("Instruções: ", Colors.black, true),
                        createParagraph(instructions, ColorPalette.colorDarkBlue, true));
            }
        }
        return null;
    }

    /**
     * Creates the control type row, with the application count or days when applicable.
     *
     * @return the row, or null when the control type has no description
     */
    private static Panel createControlBlock(Session2 session, RecordSet recordSet) throws Exception {
        String controlDesc = null;
        String data = null;
        String label = null;
        Panel ret = null;
        if (recordSet != null) {
            Integer contType = (Integer) recordSet.records.get(0).field("CONTROLTYPE").value();
            // When this constant lookup yields null, no control row is built and the method
            // returns null. Every render method checks for that before adding the row.
            controlDesc = CacheManager.getConstantValue(session, "K_CAP_CONTROL_TYPE", contType);
            if (controlDesc != null) {
                // Only control types 0 and 2 carry an extra label/value pair. Type 0 shows the
                // APPLICATIONCOUNT text and type 2 the APPLICATIONDAYS text. Any other type with a
                // description shows the description alone.
                if (contType.intValue() == 0) {
                    data = recordSet.records.get(0).field("APPLICATIONCOUNT").text();
                    label = "Nro Aplic: ";
                } else if (contType.intValue() == 2) {
                    data = recordSet.records.get(0).field("APPLICATIONDAYS").text();
                    label = "Nro Dias: ";
                }
            }
            if (controlDesc != null) {
                // label stays null for types without a count, which selects the two-cell row
                // instead of the four-cell one.
                if (label == null) {
                    ret = FlowLayout.of(createTextBlock("Tipo Controle: ", Colors.black, true),
                            createTextBlock(controlDesc, ColorPalette.colorDarkBlue, true));
                } else {
                    ret = FlowLayout.of(createTextBlock("Tipo Controle: ", Colors.black, true),
                            createTextBlock(controlDesc, ColorPalette.colorDarkBlue, true),
                            createTextBlock(label, Colors.black, true), createTextBlock(data, ColorPalette.colorDarkBlue, true));
                }
            }
        }
        return ret;
    }

    /**
     * Returns "Sim" unless some record has STANDARD set to 0.
     *
     * @return "Sim" or "Não"
     */
    private static String isStandard(RecordSet recordSet) throws Exception {
        Integer standard = new Integer(1);
        // A single record with STANDARD 0 makes the whole prescription "Não", and the loop stops
        // there. A null STANDARD counts as standard, and an empty record set yields "Sim".
        for (Record rec : recordSet.records) {
            Integer currIst = (Integer) rec.field("STANDARD").value();
            if (currIst != null && currIst.intValue() == 0) {
                standard = new Integer(0);
                break;
            }
        }
        return "1".equals(standard.toString()) ? "Sim" : "Não";
    }

    /**
     * Creates a read-only multi-line text element.
     *
     * @return the text element
     */
    private static TextArea createParagraph(String val, int mediumBlue, boolean bDefined) {
        TextArea comp = new TextArea(val);
        comp.setEditable(false);
        Style st = comp.getStyle();
        st.setForeground(mediumBlue);
        // Uses the same border rule as createTextBlock, so paragraphs and text blocks line up when
        // both are defined.
        st.setBorder(Font.createBorder(64, bDefined ? 1 : 0, 8));
        return comp;
    }

    /**
     * Renders the prescription page for the given prescription type.
     *
     * @return the page, or null for an unknown type
     */
    public static Panel renderByType(Session2 session, int type, RecordSet recordSet) throws Exception {
        // Types 4, 5, 7, 8 and 10 all produce the same header-only page. Types 1, 3 and 13 share
        // the composition-list layout, and 0 and 14 the single-item administration layout. An
        // unknown type returns null rather than throwing, so callers must handle a missing page.
        switch(type) {
            case 0:
            return renderAdministration(session, recordSet);
            case 1:
            return renderComposition(session, recordSet);
            case 2:
            return renderSalineSchedule(session, recordSet);
            case 3:
            return renderCompositionOnly(session, recordSet);
            case 4:
            return renderHeaderOnly(session, recordSet);
            case 5:
            return renderBasicFourth(session, recordSet);
            case 6:
            return renderSystemInstructions(session, recordSet);
            case 7:
            return renderBasicFirst(session, recordSet);
            case 8:
            return renderBasicSecond(session, recordSet);
            case 9:
            return renderCompositionSingle(session, recordSet);
            case 10:
            return renderBasicThird(session, recordSet);
            case 11:
            return renderContinuousFlow(session, recordSet);
            case 12:
            return renderContinuousDiet(session, recordSet);
            case 13:
            return renderCompositionList(session, recordSet);
            case 14:
            return renderAdministrationSingle(session, recordSet);
            default:
            return null;
        }
    }

    /**
     * Renders the first item and its administered quantity, inserting them together with the header rows.
     */
    public static Panel renderAdministration(Session2 session, RecordSet recordSet) throws Exception {
        Panel page = createHeaderContainer();
        Panel standardRow = createStandardBlock(session, recordSet);
        Panel accessRow = createAccessBlock(session, recordSet);
        Panel categoryRow = createCategoryBlock(session, recordSet);
        Panel instructions = createInstructionsBlock(session, recordSet);
        Panel control = createControlBlock(session, recordSet);

        // Insert all the header lines into the page.
        page.insert(standardRow);
        // Header rows are placed with insert here, while renderAdministrationSingle uses add for
        // them. Both then insert the item rows and add the optional rows, so keep the two in step
        // when changing placement.
        page.insert(accessRow);
        page.insert(categoryRow);

        // fixed item header from the first record
        Record head = recordSet.records.get(0);
        String m1 = (String) head.field("SCMEDICAMENTNAME").value();
        String alt = (String) head.field("ALTERNATENAME").value();
        String sitem = alt != null ? alt : m1;
        String fmt = (String) head.field("FARMACO").value();
        String cat = (String) head.field("CATEGORY").value();
        String pharma = "";
        if (cat == null || !cat.toUpperCase().equals("GENERICO")) {
            pharma = " (" + fmt + ")";
        }

        // Determine whether to display the quantity with a decimal point.
        Double dblQuantity = (Double) head.field("QUANTITY").value();
        String unity = (String) head.field("MU").value();
        String strQty = dblQuantity.toString();
        // Whole quantities lose the decimal part: 2.0 is shown as "2" rather than
        // Double.toString's "2.0", while 2.5 stays "2.5". intValue() truncates and clamps to the
        // int range, so 3.0E9 leaves a non-zero difference and keeps the "3.0E9" form. QUANTITY
        // must be non-null, since it is unboxed here without a check.
        if ((double) dblQuantity - (double) dblQuantity.intValue() == 0) {
            strQty = Integer.toString(dblQuantity.intValue());
        }

        // Detail items follow the page header.
        page.insert(new Button2(" "));
        page.insert(createParagraph(sitem + pharma, Colors.blue, true));
        // The dose line reads, for example, "Administrar 2 ml" for a QUANTITY of 2.0 and an MU of
        // "ml".
        page.insert(createTextBlock("Administrar " + strQty + " " + unity, ColorPalette.colorDarkBlue, true));

        // Add optional lines to the page.
        if (instructions != null) {
            page.add(instructions);
        }
        if (control != null) {
            page.add(control);
        }

        return page;
    }

    /**
     * Renders the header rows and the composition list.
     */
    public static Panel renderComposition(Session2 session, RecordSet recordSet) throws Exception {
        Panel page = createHeaderContainer();
        Panel standardRow = createStandardBlock(session, recordSet);
        Panel accessRow = createAccessBlock(session, recordSet);
        Panel categoryRow = createCategoryBlock(session, recordSet);
        Panel instructions = createInstructionsBlock(session, recordSet);
        Panel control = createControlBlock(session, recordSet);

        page.add(standardRow);
        page.add(accessRow);
        page.add(categoryRow);

        // Add composition item heading after the page header.
        page.add(new Button2(" "));
        page.add(createTextBlock("Composição", Colors.blue, true));

        // Detail items follow the composition heading.
        for (Record item : recordSet.records) {
            // The SUBITEM text prefixes each item description, separated by a single space.
            String seq = item.field("SUBITEM").text();
            String m1 = (String) item.field("SCMEDICAMENTNAME").value();
            String alt = (String) item.field("ALTERNATENAME").value();
            String sitem = m1;
            if (alt != null) {
                sitem = alt;
            }
            String fmt = (String) item.field("FARMACO").value();
            String cat = (String) item.field("CATEGORY").value();
            String pharma = "";
            if (cat == null || !cat.toUpperCase().equals("GENERICO")) {
                pharma = " (" + fmt + ")";
            }

            // Determine whether to display the quantity with a decimal place.
            Double dblQuantity = (Double) item.field("QUANTITY").value();
            String unity = (String) item.field("MU").value();
            String strQty = dblQuantity.toString();
            // Same whole-number rule as in renderAdministration: 4.0 becomes "4", 0.5 stays "0.5".
            // Every record here needs a non-null QUANTITY.
            if ((double) dblQuantity - (double) dblQuantity.intValue() == 0) {
                strQty = Integer.toString(dblQuantity.intValue());
            }

            // Create element with the item description.
            String description = seq + " " + sitem + pharma;
            page.add(createParagraph(description, Colors.blue, false));
            // The quantity row is indented by two spaces under its description, for example "  5
            // mg".
            description = "  " + strQty + " " + unity;
            page.add(createTextBlock(description, ColorPalette.colorDarkBlue, true));
        }

        // Add optional lines to the page.
        if (instructions != null) {
            page.add(instructions);
        }
        if (control != null) {
            page.add(control);
        }

        return page;
    }

    /**
     * Renders only the common header rows.
     */
    public static Panel renderBasicThird(Session2 session, RecordSet recordSet) throws Exception {
        return renderHeaderOnly(session, recordSet);
    }

    /**
     * Renders a continuous saline flow with its composition grouped by sequence.
     */
    public static Panel renderContinuousFlow(Session2 session, RecordSet recordSet) throws Exception {
        Panel page = createHeaderContainer();
        Panel standardRow = createStandardBlock(session, recordSet);
        Panel accessRow = createAccessBlock(session, recordSet);
        Panel categoryRow = createCategoryBlock(session, recordSet);
        Panel instructions = createInstructionsBlock(session, recordSet);
        Panel control = createControlBlock(session, recordSet);

        // Insert all the header lines into the page.
        page.add(standardRow);
        page.add(accessRow);
        page.add(categoryRow);

        // Determine the flow unit, then display the page item description.
        Record item = recordSet.records.get(0);
        // The flow unit comes from the K_CAP_FLOWMU table keyed by the ITEM field. A null ITEM
        // gives an empty unit, and the flow line still renders.
        String mu = item.field("ITEM").value() != null ? CacheManager.getConstantValue(session, "K_CAP_FLOWMU", ((Integer) item.field("ITEM").value()).intValue()) : "";
        // The FLOWVALUE text is used only when its value is non-null; otherwise the rate prints as
        // "".
        String flowValue = item.field("FLOWVALUE").value() != null ? item.field("FLOWVALUE").text() : "";
        page.add(new Button2(" "));
        page.add(createTextBlock("Soroterapia contínua: correr a " + flowValue + " " + mu, Colors.blue, false));

        // Create item header for the composition list.
        page.add(new Button2(" "));
        page.add(createTextBlock("Composição", Colors.blue, true));

        // Detail items follow the page item header; items without a quantity are skipped.
        String lastGroupSequence = "";

        for (Record rec : recordSet.records) {
            String seq = rec.field("SUBITEM").text();
            String sequence = rec.field("REFERENCE").text();
            String m1 = (String) rec.field("SCMEDICAMENTNAME").value();
            String alt = (String) rec.field("ALTERNATENAME").value();
            String sitem = m1;
            if (alt != null) {
                sitem = alt;
            }
            String fmt = (String) rec.field("FARMACO").value();
            String cat = (String) rec.field("CATEGORY").value();
            String pharma = "";
            if (cat == null || !cat.toUpperCase().equals("GENERICO")) {
                pharma = " (" + fmt + ")";
            }

            // Determine whether to display the quantity with a decimal place.
            Double dblQuantity = (Double) rec.field("QUANTITY").value();
            // Records with a null or zero QUANTITY are dropped before the sequence check. A
            // sequence whose items all have zero quantity therefore gets no "Sequência" header.
            // The skip also keeps the unboxing in the whole-number test below from ever seeing
            // null.
            if (dblQuantity == null || dblQuantity.doubleValue() == 0) {
                continue;
            }
            String unity = (String) rec.field("MU").value();
            String strQty = dblQuantity.toString();
            if ((double) dblQuantity - (double) dblQuantity.intValue() == 0) {
                strQty = Integer.toString(dblQuantity.intValue());
            }

            // Print a sequence header when the sequence changes.
            if (!lastGroupSequence.equals(sequence)) {
                page.add(createTextBlock("Sequência " + sequence, Colors.blue, false));
                lastGroupSequence = sequence;
            }

            // Create element with the item description.
            page.add(createParagraph(seq + " " + sitem + pharma, Colors.blue, false));
            page.add(createTextBlock("  " + strQty + " " + unity, ColorPalette.colorDarkBlue, true));
        }

        // Add optional lines to the page.
        if (instructions != null) {
            page.add(instructions);
        }
        if (control != null) {
            page.add(control);
        }

        return page;
    }

    /**
     * Renders a continuous diet flow with its composition grouped by sequence.
     */
    public static Panel renderContinuousDiet(Session2 session, RecordSet recordSet) throws Exception {
        Panel page = createHeaderContainer();
        Panel standardRow = createStandardBlock(session, recordSet);
        Panel accessRow = createAccessBlock(session, recordSet);
        Panel categoryRow = createCategoryBlock(session, recordSet);
        Panel instructions = createInstructionsBlock(session, recordSet);
        Panel control = createControlBlock(session, recordSet);

        // Insert all the page header lines.
        page.add(standardRow);
        page.add(accessRow);
        page.add(categoryRow);

        // Determine the flow unit, then display the page item description.
        Record item = recordSet.records.get(0);
        // The diet unit uses the same K_CAP_FLOWMU table keyed by FLOWMU. A null FLOWMU gives an
        // empty unit.
        String mu = item.field("FLOWMU").value() != null ? CacheManager.getConstantValue(session, "K_CAP_FLOWMU", ((Integer) item.field("FLOWMU").value()).intValue()) : "";
        String flowValue = item.field("FLOWVALUE").value() != null ? item.field("FLOWVALUE").text() : "";
        page.add(new Button2(" "));
        page.add(createTextBlock("Dieta contínua: correr a " + flowValue + " " + mu, Colors.blue, false));

        // Create item header for the composition list.
        page.add(new Button2(" "));
        page.add(createTextBlock("Composição", Colors.blue, true));

        // Detail items follow the page item header; items without a quantity are skipped.
        String lastGroupSequence = "";

        for (Record rec : recordSet.records) {
            String seq = rec.field("SUBITEM").text();
            String sequence = rec.field("REFERENCE").text();
            String m1 = (String) rec.field("SCMEDICAMENTNAME").value();
            String alt = (String) rec.field("ALTERNATENAME").value();
            String sitem = m1;
            if (alt != null) {
                sitem = alt;
            }
            String fmt = (String) rec.field("FARMACO").value();
            String cat = (String) rec.field("CATEGORY").value();
            String pharma = "";
            if (cat == null || !cat.toUpperCase().equals("GENERICO")) {
                pharma = " (" + fmt + ")";
            }

            // Determine whether to display the quantity with a decimal place.
            Double dblQuantity = (Double) rec.field("QUANTITY").value();
            // As in the continuous flow, null or zero quantities are skipped before the sequence
            // check, so an all-zero sequence prints no header and the unboxing below never sees
            // null.
            if (dblQuantity == null || dblQuantity.doubleValue() == 0) {
                continue;
            }
            String unity = (String) rec.field("MU").value();
            String strQty = dblQuantity.toString();
            if ((double) dblQuantity - (double) dblQuantity.intValue() == 0) {
                strQty = Integer.toString(dblQuantity.intValue());
            }

            // Print a sequence header when the sequence changes.
            if (!lastGroupSequence.equals(sequence)) {
                page.add(createTextBlock("Sequência " + sequence, Colors.blue, false));
                lastGroupSequence = sequence;
            }

            // Create element with the item description.
            page.add(createParagraph(seq + " " + sitem + pharma, Colors.blue, false));
            page.add(createTextBlock("  " + strQty + " " + unity, ColorPalette.colorDarkBlue, true));
        }

        // Add optional lines to the page.
        if (instructions != null) {
            page.add(instructions);
        }
        if (control != null) {
            page.add(control);
        }

        return page;
    }

    /**
     * Renders the header rows and the composition list.
     */
    public static Panel renderCompositionList(Session2 session, RecordSet recordSet) throws Exception {
        Panel page = createHeaderContainer();
        Panel standardRow = createStandardBlock(session, recordSet);
        Panel accessRow = createAccessBlock(session, recordSet);
        Panel categoryRow = createCategoryBlock(session, recordSet);
        Panel instructions = createInstructionsBlock(session, recordSet);
        Panel control = createControlBlock(session, recordSet);

        // Insert all the header lines into the page.
        page.add(standardRow);
        page.add(accessRow);
        page.add(categoryRow);

        // Add composition item heading after the page header.
        page.add(new Button2(" "));
        page.add(createTextBlock("Composição", Colors.blue, true));

        // Detail items follow the composition heading.
        for (Record item : recordSet.records) {
            String seq = item.field("SUBITEM").text();
            String m1 = (String) item.field("SCMEDICAMENTNAME").value();
            String alt = (String) item.field("ALTERNATENAME").value();
            String sitem = m1;
            if (alt != null) {
                sitem = alt;
            }
            String fmt = (String) item.field("FARMACO").value();
            String cat = (String) item.field("CATEGORY").value();
            String pharma = "";
            if (cat == null || !cat.toUpperCase().equals("GENERICO")) {
                pharma = " (" + fmt + ")";
            }

            // Determine whether to display the quantity with a decimal place.
            Double dblQuantity = (Double) item.field("QUANTITY").value();
            String unity = (String) item.field("MU").value();
            String strQty = dblQuantity.toString();
            if ((double) dblQuantity - (double) dblQuantity.intValue() == 0) {
                strQty = Integer.toString(dblQuantity.intValue());
            }

            // Create element with the item description.
            String description = seq + " " + sitem + pharma;
            page.add(createParagraph(description, Colors.blue, false));
            description = "  " + strQty + " " + unity;
            page.add(createTextBlock(description, ColorPalette.colorDarkBlue, true));
        }

        // Add optional lines to the page.
        if (instructions != null) {
            page.add(instructions);
        }
        if (control != null) {
            page.add(control);
        }

        return page;
    }

    /**
     * Renders the header rows, then inserts the first item and its administered quantity.
     */
    public static Panel renderAdministrationSingle(Session2 session, RecordSet recordSet) throws Exception {
        Panel page = createHeaderContainer();
        Panel standardRow = createStandardBlock(session, recordSet);
        Panel accessRow = createAccessBlock(session, recordSet);
        Panel categoryRow = createCategoryBlock(session, recordSet);
        Panel instructions = createInstructionsBlock(session, recordSet);
        Panel control = createControlBlock(session, recordSet);

        // Insert all the header lines into the page.
        page.add(standardRow);
        page.add(accessRow);
        page.add(categoryRow);

        // fixed item header from the first record
        Record head = recordSet.records.get(0);
        String m1 = (String) head.field("SCMEDICAMENTNAME").value();
        String alt = (String) head.field("ALTERNATENAME").value();
        String sitem = alt != null ? alt : m1;
        String fmt = (String) head.field("FARMACO").value();
        String cat = (String) head.field("CATEGORY").value();
        String pharma = "";
        if (cat == null || !cat.toUpperCase().equals("GENERICO")) {
            pharma = " (" + fmt + ")";
        }

        // Determine whether to display the quantity with a decimal point.
        Double dblQuantity = (Double) head.field("QUANTITY").value();
        String unity = (String) head.field("MU").value();
        String strQty = dblQuantity.toString();
        if ((double) dblQuantity - (double) dblQuantity.intValue() == 0) {
            strQty = Integer.toString(dblQuantity.intValue());
        }

        // Detail items follow the page header.
        page.insert(new Button2(" "));
        page.insert(createParagraph(sitem + pharma, Colors.blue, true));
        page.insert(createTextBlock("Administrar " + strQty + " " + unity, ColorPalette.colorDarkBlue, true));

        // Add optional lines to the page.
        if (instructions != null) {
            page.add(instructions);
        }
        if (control != null) {
            page.add(control);
        }

        return page;
    }

    /**
     * Renders a saline schedule with its duration and its composition grouped by sequence.
     */
    public static Panel renderSalineSchedule(Session2 session, RecordSet recordSet) throws Exception {
        Panel page = createHeaderContainer();
        Panel standardRow = createStandardBlock(session, recordSet);
        Panel accessRow = createAccessBlock(session, recordSet);
        Panel categoryRow = createCategoryBlock(session, recordSet);
        Panel instructions = createInstructionsBlock(session, recordSet);
        Panel control = createControlBlock(session, recordSet);

        // Insert all the header lines into the page.
        page.add(standardRow);
        page.add(accessRow);
        page.add(categoryRow);

        // Determine the use type and the duration, shown without decimals when whole.
        Record item = recordSet.records.get(0);
        // Use type and duration come from the first record only. The USETYPE text is appended
        // after "horas" as given.
        String useType = item.field("USETYPE").text();
        Double dblDuration = (Double) item.field("DURATION").value();
        String strDuration = dblDuration.toString();
        // Same whole-number rule for DURATION: 6.0 is shown as "6". Otherwise strDuration keeps
        // the value taken from the field on the line above. DURATION must be non-null because it
        // is unboxed.
        if ((double) dblDuration - (double) dblDuration.intValue() == 0) {
            strDuration = Integer.toString(dblDuration.intValue());
        }

        // Schedule line with the duration and use type.
        Panel pane = new Panel(new BorderLayout());
        pane.add(createTextBlock("Esquema de soro: correr " + strDuration + " horas " + useType, Colors.green, true));
        page.add(pane);

        page.add(new Button2(" "));
        page.add(createTextBlock("Composição", Colors.blue, true));

        // Detail items follow the page item header.
        String lastGroupSequence = "";

        for (Record rec : recordSet.records) {
            String seq = rec.field("SUBITEM").text();
            String sequence = rec.field("REFERENCE").text();
            String m1 = (String) rec.field("SCMEDICAMENTNAME").value();
            String alt = (String) rec.field("ALTERNATENAME").value();
            String sitem = m1;
            if (alt != null) {
                sitem = alt;
            }
            String fmt = (String) rec.field("FARMACO").value();
            String cat = (String) rec.field("CATEGORY").value();
            String pharma = "";
            if (cat == null || !cat.toUpperCase().equals("GENERICO")) {
                pharma = " (" + fmt + ")";
            }

            // Determine whether to display the quantity with a decimal place.
            Double dblQuantity = (Double) rec.field("QUANTITY").value();
            String unity = (String) rec.field("MU").value();
            String strQty = dblQuantity.toString();
            if ((double) dblQuantity - (double) dblQuantity.intValue() == 0) {
                strQty = Integer.toString(dblQuantity.intValue());
            }

            // Print a sequence header when the sequence changes.
            if (!lastGroupSequence.equals(sequence)) {
                page.add(createTextBlock("Sequência " + sequence, Colors.blue, false));
                lastGroupSequence = sequence;
            }

            // Create element with the item description.
            page.add(createParagraph(seq + " " + sitem + pharma, Colors.blue, false));
            page.add(createTextBlock("  " + strQty + " " + unity, ColorPalette.colorDarkBlue, true));
        }

        // Add optional lines to the page.
        if (instructions != null) {
            page.add(instructions);
        }
        if (control != null) {
            page.add(control);
        }

        return page;
    }

    /**
     * Renders the header rows and the composition list.
     */
    public static Panel renderCompositionOnly(Session2 session, RecordSet recordSet) throws Exception {
        Panel page = createHeaderContainer();
        Panel standardRow = createStandardBlock(session, recordSet);
        Panel accessRow = createAccessBlock(session, recordSet);
        Panel categoryRow = createCategoryBlock(session, recordSet);
        Panel instructions = createInstructionsBlock(session, recordSet);
        Panel control = createControlBlock(session, recordSet);

        // Insert all the header lines into the page.
        page.add(standardRow);
        page.add(accessRow);
        page.add(categoryRow);

        // Create composition header after the page header lines.
        page.add(new Button2(" "));
        page.add(createTextBlock("Composição", Colors.blue, true));

        // Detail items follow the composition heading.
        for (Record item : recordSet.records) {
            String seq = item.field("SUBITEM").text();
            String m1 = (String) item.field("SCMEDICAMENTNAME").value();
            String alt = (String) item.field("ALTERNATENAME").value();
            String sitem = m1;
            if (alt != null) {
                sitem = alt;
            }
            String fmt = (String) item.field("FARMACO").value();
            String cat = (String) item.field("CATEGORY").value();
            String pharma = "";
            if (cat == null || !cat.toUpperCase().equals("GENERICO")) {
                pharma = " (" + fmt + ")";
            }

            // Determine whether to display the quantity with a decimal place.
            Double dblQuantity = (Double) item.field("QUANTITY").value();
            String unity = (String) item.field("MU").value();
            String strQty = dblQuantity.toString();
            if ((double) dblQuantity - (double) dblQuantity.intValue() == 0) {
                strQty = Integer.toString(dblQuantity.intValue());
            }

            // Create element with the item description.
            String description = seq + " " + sitem + pharma;
            page.add(createParagraph(description, Colors.blue, false));
            description = "  " + strQty + " " + unity;
            page.add(createTextBlock(description, ColorPalette.colorDarkBlue, true));
        }

        // Add optional lines to the page.
        if (instructions != null) {
            page.add(instructions);
        }
        if (control != null) {
            page.add(control);
        }

        return page;
    }

    /**
     * Renders the common header rows and the optional instructions and control rows.
     */
    public static Panel renderHeaderOnly(Session2 session, RecordSet recordSet) throws Exception {
        Panel page = createHeaderContainer();
        Panel standardRow = createStandardBlock(session, recordSet);
        Panel accessRow = createAccessBlock(session, recordSet);
        Panel categoryRow = createCategoryBlock(session, recordSet);
        Panel instructions = createInstructionsBlock(session, recordSet);
        Panel control = createControlBlock(session, recordSet);

        // Insert all the header lines into the page.
        page.add(standardRow);
        page.add(accessRow);
        page.add(categoryRow);

        // Add optional lines to the page.
        if (instructions != null) {
            page.add(instructions);
        }
        if (control != null) {
            page.add(control);
        }

        return page;
    }

    /**
     * Renders only the common header rows.
     */
    public static Panel renderBasicFourth(Session2 session, RecordSet recordSet) throws Exception {
        return renderHeaderOnly(session, recordSet);
    }

    /**
     * Renders the first item followed by its SYSTEMINSTRUCTIONS, one text element per line.
     */
    public static Panel renderSystemInstructions(Session2 session, RecordSet recordSet) throws Exception {
        Panel page = createHeaderContainer();
        Panel standardRow = createStandardBlock(session, recordSet);
        Panel accessRow = createAccessBlock(session, recordSet);
        Panel categoryRow = createCategoryBlock(session, recordSet);
        Panel instructions = createInstructionsBlock(session, recordSet);
        Panel control = createControlBlock(session, recordSet);

        // Insert all the header lines into the page.
        page.add(standardRow);
        page.add(accessRow);
        page.add(categoryRow);

        // Add item header with item name and pharmaceutical category when needed.
        Record item = recordSet.records.get(0);
        String m1 = (String) item.field("SCMEDICAMENTNAME").value();
        String alt = (String) item.field("ALTERNATENAME").value();
        String sitem = m1;
        if (alt != null) {
            sitem = alt;
        }
        String fmt = (String) item.field("FARMACO").value();
        String cat = (String) item.field("CATEGORY").value();
        String pharma = "";
        if (cat == null || !cat.toUpperCase().equals("GENERICO")) {
            pharma = " (" + fmt + ")";
        }
        // Only the first record's item and system instructions are shown; the other records affect
        // just the header rows.
        String systemInstructions = item.field("SYSTEMINSTRUCTIONS").text();

        String description = sitem + pharma;
        page.add(createParagraph(description, Colors.blue, false));

        // A null SYSTEMINSTRUCTIONS text adds no lines, leaving only the item description.
        if (systemInstructions != null) {
            // StringTokenizer treats consecutive newlines as one delimiter, so blank lines produce
            // no element: "a\n\nb" gives two rows. A carriage return before a newline stays on its
            // token.
            StringTokenizer st = new StringTokenizer(systemInstructions, "\n");
            while (st.hasMoreTokens()) {
                page.add(createTextBlock(st.nextToken(), Colors.blue, false));
            }
        }

        // Add optional lines to the page.
        if (instructions != null) {
            page.add(instructions);
        }
        if (control != null) {
            page.add(control);
        }

        return page;
    }

}
