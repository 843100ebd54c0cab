package app.pdf;

import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.ComponentFactory;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.ButtonGroup;
import ui.Component;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Painel de seleção de itens de prescrição.
 *
 * <p>Exibe uma lista de registros como linhas selecionáveis, seja no modo de
 * itens de prescrição expansíveis, seja no modo de etiquetas montadas a partir
 * dos campos configurados.</p>
 *
 * <p>Pode ser atualizado com um novo {@link RecordSet} por meio de {@link #reload(RecordSet)}.</p>
 */

public class PrescriptionPanel extends StatusPanel {

    /** Grupo de itens selecionáveis, utilizado para cada linha. */
    private ButtonGroup itemGroup;

    /** Linhas de prescrição com expansão. */
    Panel[] rowPanels;

    /** Detalhes expansíveis da prescrição. */
    Panel[] detailPanels;

    /** Lista visual que será atualizada na tela. */
    Panel listPanel;

    /** Mapeamento entre cada linha de item e o registro correspondente. */
    private LinkedHashMap<SelectableRow, Record> itemRecords;

    /** Último índice registrado; inicia em -1. */
    private int lastIndex = -1;

    /** Modo de seleção: 0 = nenhum, 1 = simples, 2 = múltipla. */
    private int selectionMode = 0;

    /** Ícone exibido para indicar linha recolhida. */
    Icon iconClosed = buildIcon('\ue315');

    /** Ícone exibido para indicar linha expandida. */
    Icon iconOpen = buildIcon('\ue313');

    /** Sessão atual para consulta de catálogos auxiliares. */
    private Session2 context;

    /**
     * Botões extras exibidos no rodapé da tela.
     */
    private final Button2[] extraButtons;

    // Modo de exibição: 0 = itens de prescrição, outro valor = etiquetas montadas pelos campos
    private final int displayMode;

    /**
     * Rótulos por nome de campo. Chaves iniciadas por "breakline"
     * inserem uma quebra de linha no texto da etiqueta.
     */
    private LinkedHashMap fieldLabels;

    /**
     * Campos de data que são formatados com o formato alternativo.
     */
    private LinkedHashMap dateFormatKeys;

    /**
     * Tipo de constante por campo inteiro, usado para converter
     * o valor do campo no texto da constante.
     */
    private LinkedHashMap codeTypes;

    /** Botão padrão de retorno exibido ao usuário. */
    private final Button2 backButton;

    /**
     * Construtor principal.
     *
     * @param context sessão atual utilizada para consultar catálogos auxiliares
     * @param title título exibido no cabeçalho
     * @param records registros a serem exibidos
     * @param fieldLabels mapeamento de rótulos para campos
     * @param dateFormatKeys configuração de formatação de data para campos específicos
     * @param codeTypes configuração de códigos constantes para campos específicos
     * @param type indica o modo de seleção (0=none, 1=single, 2=multiple)
     * @param isList modo de exibição (0 = itens de prescrição, outro valor = etiquetas)
     * @param extraButtons botões extras exibidos no rodapé do painel
     */
    public PrescriptionPanel(Session2 context, String title, RecordSet records, LinkedHashMap fieldLabels,
                             LinkedHashMap dateFormatKeys, LinkedHashMap codeTypes, int type, int isList, Button2[] extraButtons) {
        // Order matters: fields are stored first, backButton is built before buildLayout puts it
        // in the footer, and buildLayout creates listPanel before populate fills it.
        setTitle(title);
        this.context = context;
        // selectionMode governs label rows and the selection getters. Item rows always use single
        // selection.
        this.selectionMode = type;
        this.extraButtons = extraButtons;
        this.displayMode = isList;
        this.fieldLabels = fieldLabels;
        this.dateFormatKeys = dateFormatKeys;
        this.codeTypes = codeTypes;

        if (extraButtons != null && extraButtons.length > 0) {
            for (int btni = 0; btni < extraButtons.length; btni++)
                attachButton(extraButtons[btni]);
        }

        // Cria botão padrão de voltar da tela
        backButton = createBackButton();

        IwMobileApp.getInstance().showDebugMenu(this, 1);

        initHook();

        // Lista itens em formato de linhas selecionáveis/expansíveis
        buildLayout();
        populate(records);
    }

    // Ajusta os painéis das demais linhas, exceto a linha informada
    final void resetOtherGroups(SelectableRow selected) {
        // Dims every other row to 30 by walking its Panel children. Non-row components and the
        // given row are skipped, so the caller can raise that one afterwards.
        for (int index = 0; index < listPanel.getComponentCount(); index++) {
            Component c = listPanel.getComponent(index);
            if (!(c instanceof SelectableRow) || c == selected) {
                continue;
            }
            SelectableRow row = (SelectableRow)c;
            for (int j = 0; j < row.getComponentCount(); j++) {
                Component rowChild = row.getComponent(j);
                if (!(rowChild instanceof Panel)) {
                    continue;
                }
                Panel panelChild = (Panel)rowChild;
                panelChild.getStyle().setTransparency(30);
            }
        }
    }

    /**
     * Carrega os registros na lista conforme o modo de exibição.
     * @param records Lista de registros que serão carregados.
     */
    private void populate(RecordSet records) {
        // A new map on every load drops the row-to-record links of earlier rows. displayMode 0
        // builds prescription items; any other value builds labels.
        itemRecords = new LinkedHashMap<>();
        listPanel.removeAll();
        listPanel.repaint();

        switch(displayMode)
        {
            case 0: // Itens de prescrição
                populateItemRows(records);
                break;
            default: // Etiquetas
                populateLabeledRows(records);
        }
    }

    /**
     * Ponto de configuração adicional antes da montagem do layout; sem ação.
     */
    private void initHook() {

    }

    /**
     * Cria o conteúdo baseado em configuração de campos com rótulos.
     *
     * @param records registros exibidos como etiquetas
     */
    private void populateLabeledRows(RecordSet records) {
        listPanel.removeAll();
        itemRecords.clear();

        // Null or empty records leave an empty list, and listPanel is not revalidated in that
        // case.
        if (records != null && !records.items.isEmpty()) {
            // Decided across all records: if any record has two non-null configured fields, every
            // row uses "label: value" lines, even where a value is empty.
            boolean multipleValues = hasMultipleFields(records);
            // A fresh group on every load, so single selection never spans old and new rows.
            itemGroup = new ButtonGroup();
            for (Record record : records.items) {

                // Lines follow the insertion order of fieldLabels. fieldLabels must be non-null
                // whenever records are present.
                Set keys = fieldLabels.keySet();
                // Every piece appended below ends with a newline, so cutting the last character
                // after the loop always removes a newline, never text.
                StringBuilder sb = new StringBuilder();

                Iterator<String> iterator = keys.iterator();
                while(iterator.hasNext())
                {
                    String key = iterator.next();
                    String label = (String)fieldLabels.get(key);
                    String value = "";

                    // Keys whose column is missing from the record add nothing. Breakline keys
                    // pass even without a column.
                    if(record.getColumn(key) != null || key.startsWith("breakline")) {
                        String columnType = key.startsWith("breakline") ? "" : record.getColumn(key).getTypeName();

                        // A null value, or a type outside the cases below, leaves the text as an
                        // empty string.
                        if( (key.startsWith("breakline") ? "" : record.getColumn(key).getValue()) != null &&
                                !key.startsWith("breakline"))
                            switch (columnType) {
                                case "String":
                                    value = (String) record.getColumn(key).getText();
                                    break;
                                case "Integer":
                                    // Converted to constant text through codeTypes only when this
                                    // key has a mapping. Otherwise the plain number is shown.
                                    value = codeTypes != null && !codeTypes.isEmpty() && hasCodeMapping(key) == true ? formatCode(key, (Integer) record.getColumn(key).getValue()) : ((Integer) record.getColumn(key).getValue()).toString();
                                    break;
                                case "Long":
                                    value = ((Long) record.getColumn(key).getValue()).toString();
                                    break;
                                case "Double":
                                    value = ((Double) record.getColumn(key).getValue()).toString();
                                    break;
                                case "Date":
                                    // Keys listed in dateFormatKeys use formatDateBr. All other
                                    // dates use formatDateTimeShort.
                                    value = dateFormatKeys != null && !dateFormatKeys.isEmpty() && hasDateMapping(key) == true ? IwMobileApp.getInstance().formatDateBr((Date) record.getColumn(key).getValue()) : IwMobileApp.getInstance().formatDateTimeShort((Date) record.getColumn(key).getValue());
                                    break;
                            }

                        // A breakline adds a bare newline, so two breaklines in a row give a blank
                        // line.
                        if(key.startsWith("breakline"))
                        {
                            sb.append("\n");
                            continue;
                        }

                        // Example: labels Name→"Nome" and Qty→"Qtd" with values "A" and 2 give
                        // "Nome: A\nQtd: 2".
                        if(multipleValues)
                        {
                            sb.append(label + ": " + value);
                            sb.append("\n");
                            continue;
                        }
                        // With at most one value per record, the label is omitted and blank values
                        // are dropped.
                        if(value != null && value.trim().length() > 0) {
                            sb.append(value);
                            sb.append("\n");
                        }
                    }
                }
                // Remove a última quebra de linha
                if(sb.length() > 0)
                    sb = new StringBuilder(sb.toString().substring(0, sb.toString().length() -1));

                Component lblValue = ComponentFactory.createTextArea(true, sb.toString(), ColorPalette.colorForestGreen, false);
                Border spacing = Border.empty();
                lblValue.getStyle().setBorder(Border.combine(spacing, spacing, spacing, spacing));
                lblValue.getStyle().setMarginUnit((byte) 2);
                lblValue.getStyle().setMargin(0, 0, 0, 0);
                lblValue.getStyle().setPaddingUnit((byte) 2);
                lblValue.getStyle().setPadding(1, 1, 1, 1);
                lblValue.getStyle().setTransparency(0);

                Panel labeledRowPanel = new Panel(BoxLayout.createFlow());
                labeledRowPanel.add(lblValue);
                Style styleLabeled = labeledRowPanel.getStyle();
                Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
                styleLabeled.setBorder(RoundRectBorder.start().color(0).radius(10).border(border));
                styleLabeled.setMarginUnit((byte) 2);
                styleLabeled.setMargin(0, 2, 0, 0);
                styleLabeled.setForegroundColor(ColorPalette.colorSteelBlue);
                styleLabeled.setBackgroundColor(ColorPalette.colorTeal);
                // 30 is the unselected look. onLabeledRowChanged raises a selected row's panel to
                // 90.
                labeledRowPanel.getStyle().setTransparency(30);

                // Linha da lista
                SelectableRow rowLabeled = new SelectableRow();
                rowLabeled.setLeadComponent(labeledRowPanel);

                // Mode 1 joins every row to the shared group, so only one can be selected. Mode 2
                // lets each row toggle on its own. Mode 0 sets neither.
                if (selectionMode == 1) {       // Single mode
                    rowLabeled.setSingleSelection(true);
                    rowLabeled.setButtonGroup(itemGroup);
                } else if (selectionMode == 2)  // Multi mode
                    rowLabeled.setMultipleSelection(true);

                rowLabeled.addToRegion("Center", labeledRowPanel);
                rowLabeled.setStyleName("Label");
                rowLabeled.getStyle().setTransparency(0);

                // Associa os métodos para atualizar ao clicar
                rowLabeled.addChangeListener(DependentChangeHandler.create(this, rowLabeled, labeledRowPanel));

                listPanel.add(rowLabeled);
                // The row object is the key that getSelectedRecord, getSelectedRecords and
                // highlightMatching use to find its record.
                itemRecords.put(rowLabeled, record);
            }

            listPanel.revalidate();
        }
    }

    /**
     * Cria o conteúdo com as linhas de itens de prescrição.
     *
     * @param records RecordSet com itens de prescrição
     */
    private void populateItemRows(RecordSet records) {
        listPanel.removeAll();
        itemRecords.clear();

        if (records != null && !records.items.isEmpty()) {
            // createItemRows walks records.items in the same order as the loop below, so
            // rowPanels[i] belongs to the i-th record.
            rowPanels = createItemRows(records);
            detailPanels = null;

            // Recupera os detalhes das linhas
            if (rowPanels != null && rowPanels.length > 0) {
                detailPanels = new Panel[rowPanels.length];
                for (int i = 0; i < rowPanels.length; i++) {
                    // Index 1 is the second block (alternate name and quantities) added in
                    // createItemRows. Reordering those addComponent calls changes what gets
                    // hidden.
                    detailPanels[i] = (Panel)rowPanels[i].getComponent(1);
                }
            }

            // One group per load, whatever selectionMode is.
            ButtonGroup group = new ButtonGroup();
            int index = 0;
            for (Record record : records.items) {
                // index is already advanced past this row, hence index - 1 below.
                Panel rowPanel = rowPanels[index++];

                // Linha
                SelectableRow row = new SelectableRow();
                row.setLeadComponent(rowPanel);
                row.setSingleSelection(true);
                row.setButtonGroup(group);
                row.addToRegion("Center", rowPanel);
                row.setStyleName("Label");
                row.getStyle().setTransparency(0);

                // Baseline dim level. RefreshActionListener raises the clicked row to 90.
                rowPanel.getStyle().setTransparency(30);

                Button2 detailButton = null;

                // Painel de detalhes: inicia oculto e ganha um botão para expandir
                Component detailPanel = detailPanels != null && detailPanels.length != 0 ? detailPanels[index - 1] : null;
                // The button is always created and handed to the listener, but it is placed in the
                // row only when a detail panel exists.
                detailButton = ComponentFactory.createButton(true, "Ver detalhes", ColorPalette.colorTeal);
                if (detailPanel != null) {
                    // Details start hidden, matching the closed icon set in createExpandRow.
                    detailPanel.setVisible(false);
                    detailPanel.setHidden(true, false);

                    Panel viewDetail = createExpandRow(detailButton);
                    // Added after the detail block, so the expand button stays visible while the
                    // details are hidden.
                    rowPanel.add(viewDetail);
                }

                // Associa os métodos como parâmetros para atualizar ao clicar
                row.addActionListener(RefreshActionListener.create(this, row, rowPanel, detailButton, detailPanel));

                // Seleciona a linha ao pressionar
                row.addPressListener(SelectToggleListener.create(row));
                listPanel.add(row);
                itemRecords.put(row, record);
            }
            listPanel.revalidate();
        }
    }

    /**
     * Monta as linhas da prescrição.
     *
     * @param records registros com dados dos itens
     * @return array com os painéis de linha por item
     */
    private Panel[] createItemRows(RecordSet records) {
        // One panel per record, in iteration order.
        Panel[] details = new Panel[records.items.size()];
        int index = 0;
        for (Record record : records.items) {

            // Recupera os dados do item para montar a prescrição
            Integer item = (Integer)record.getColumn("Item").getValue();
            // Every column read here is used without a null check. Each record must therefore
            // carry Item, SCMedicament, Medicament, CodeName, AlternateName, MU, Quantity,
            // ApplicTypeGroup and Supplier.
            String itemStr = item != null ? "Item " + item.toString() : null;

            String medicament = null;
            Long scMedicament = (Long)record.getColumn("SCMedicament").getValue();
            String medDesc = record.getColumn("Medicament").getText();
            String medDesc2 = record.getColumn("CodeName").getText();
            // With an SCMedicament code, CodeName replaces Medicament as the main text and the
            // code is shown beneath it. For example, code 123 shows the CodeName text, then "123".
            if(scMedicament != null) {
                medicament = scMedicament.toString();
                medDesc = medDesc2;
            }
            String altName = record.getColumn("AlternateName").getText();
            String mu = record.getColumn("MU").getText();
            // Quantity must hold a value, since it is turned into text directly.
            String qty = ((Double)record.getColumn("Quantity").getValue()).toString();
            Integer applicType = (Integer)record.getColumn("ApplicTypeGroup").getValue();
            String via = "";
            // Without an application type or supplier, those lines end with an empty value.
            if(applicType != null)
            {
                via = CacheManager.getConstantValue(context, "K_CAP_APPLICATION_TYPE", applicType.intValue());
            }
            Integer supplier = (Integer)record.getColumn("Supplier").getValue();
            String strSupplier = "";
            if(supplier != null)
                strSupplier = CacheManager.getConstantValue(context, "K_CTR_RESPONSIBILITY", supplier);

            Border spacing = Border.empty();

            // Primeiro bloco, com item, nome e código do medicamento
            Panel row1 = new Panel(BoxLayout.createVertical());

            // Segundo bloco, com nome alternativo e quantidades
            Panel row2 = new Panel(BoxLayout.createVertical());

            Component label = ComponentFactory.createLabel(true, medDesc, ColorPalette.colorForestGreen, false);
            label.getStyle().setBorder(Border.combine(spacing, spacing, spacing, spacing));
            label.getStyle().setMarginUnit((byte) 2);
            label.getStyle().setMargin(0, 0, 1, 1);

            // Verifica se o item possui e seta um alinhamento
            if(itemStr != null) {
                Component item_ = ComponentFactory.createSmallLabel(true, itemStr, ColorPalette.colorForestGreen);
                item_.getStyle().setMarginUnit((byte) 2);
                item_.getStyle().setMargin(0, 0, 1, 1);
                item_.getStyle().setAlignment(2);
                row1.add(item_);
            }
            row1.add(label);

            // Adiciona um label para exibir o código do medicamento quando existir
            if(medicament != null)
            {
                Component medicamentLabel = ComponentFactory.createSmallLabel(true, medicament, ColorPalette.colorForestGreen);
                medicamentLabel.getStyle().setMarginUnit((byte) 2);
                medicamentLabel.getStyle().setMargin(0, 0, 1, 1);
                medicamentLabel.getStyle().setAlignment(0);
                row1.add(medicamentLabel);
            }
            // Exibe a descrição estendida apenas se o tamanho for superior a 0.
            if(altName != null && altName.length() > 0)
            {
                Component lblName = ComponentFactory.createLabel(true, altName, ColorPalette.colorNavy, false);
                lblName.getStyle().setBorder(Border.combine(spacing, spacing, spacing, spacing));
                lblName.getStyle().setMarginUnit((byte) 2);
                lblName.getStyle().setMargin(0, 1, 0, 0);
                lblName.getStyle().setBorder(spacing);
                row2.add(lblName);
            }

            // Coluna de Quantidade e etc, com exceção da descrição e medicamento
            Button2 lblQty = ComponentFactory.createButton(true, "Quantidade:  " + qty, ColorPalette.colorForestGreen);
            Button2 lblMu = ComponentFactory.createButton(true, "Unid. Med.:     "+ mu,ColorPalette.colorForestGreen);
            Button2 viaAdm = ComponentFactory.createButton(true, "Via Admin.:    " + via, ColorPalette.colorForestGreen);
            Button2 prid = ComponentFactory.createButton(true, "Fornecido por: " + strSupplier, ColorPalette.colorForestGreen);

            row2.add(lblQty);
            row2.add(lblMu);
            row2.add(viaAdm);
            row2.add(prid);

            row2.getStyle().setMarginUnit((byte) 2);
            row2.getStyle().setMargin(1, 1, 1, 1);

            // Block order is fixed: row1 sits at index 0 and row2 at index 1. populateItemRows
            // hides index 1 as the detail panel.
            Panel item_ = new Panel(BoxLayout.createVertical());
            details[index++] = item_;

            item_.addComponent(row1);
            item_.addComponent(row2);

            item_.getStyle().setTransparency(0);
            Style styleRow = item_.getStyle();
            Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
            styleRow.setBorder(RoundRectBorder.start().color(0).radius(10).border(border));
            styleRow.setMarginUnit((byte) 2);
            styleRow.setMargin(0, 1, 0, 0);
            styleRow.setForegroundColor(ColorPalette.colorSteelBlue);
            styleRow.setBackgroundColor(ColorPalette.colorTeal);
        }
        return details;
    }

    /**
     * Cria o botão virtual para voltar e adiciona ícone para destacar o voltar.
     *
     * @return botão virtual configurado para voltar
     */
    private Button2 createBackButton() {
        Style style = StyleFactory.shared().styleFor("Button");
        style.setForegroundColor(ColorPalette.colorForestGreen);
        style.setBackgroundColor(ColorPalette.colorForestGreen);
        style.setAlignment(4);
        Icon backIcon = IconFactory.fromChar('\ue5c4', style).scaled(100);

        // Back-Button
        final Button2 btnBack = new Button2("Voltar", backIcon);
        btnBack.getStyle().setAlignment(4);
        btnBack.setTextPosition(2);

        // Cria os estilos
        Style styleC = btnBack.getPressedStyle();
        styleC.setBackgroundShape(Font.createRounded(64, 0, 8));
        styleC.setBackgroundColor(ColorPalette.colorForestGreen);
        styleC.setForegroundColor(Colors.white);

        Style styleD = btnBack.getDisabledStyle();
        styleD.setBackgroundShape(Font.createRounded(64, 0, 8));
        styleD.setBackgroundColor(Colors.lightGray);
        styleD.setForegroundColor(Colors.lightGray);

        btnBack.getStyle().setMarginUnit((byte) 2);
        btnBack.getStyle().setMargin(0, 0, 0, 1);
        btnBack.getStyle().setAlignment(4);
        btnBack.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                // Delegates to the current screen's back listener with a null event, so it acts
                // like that screen's own back action.
                Application.instance().getCurrentScreen().getBackListener().onAction(null);
            }
        });

        return btnBack;
    }

    /**
     * Configura o botão de expansão e o coloca dentro de um painel,
     * que passa a ser o componente principal do botão.
     *
     * @param button botão associado à linha de expansão
     * @return painel já configurado com o botão de expansão
     */
    private Panel createExpandRow(Button2 button) {
        // Botão para expandir a linha e ver os detalhes
        Button2 detailViewButton = button;
        detailViewButton.setIcon(iconClosed);
        detailViewButton.setTextPosition(1);
        detailViewButton.getStyle().setBackgroundShape(Font.createRounded(64, 4, 8));
        detailViewButton.getStyle().setMarginUnit((byte) 2);
        detailViewButton.getStyle().setMargin(0, 0, 0, 3);
        detailViewButton.getStyle().setAlignment(0);

        // Painel que envolve o botão
        Panel viewDetail = BorderLayout.withComponents(null, detailViewButton, null);
        viewDetail.getStyle().setMarginUnit((byte) 2);
        viewDetail.getStyle().setMargin(0, 0, 5,5);
        detailViewButton.setLeadComponent(viewDetail);

        return viewDetail;
    }

    /**
     * Retorna um ícone criado a partir de um caractere da fonte de ícones.
     *
     * @param id identificador do caractere de fonte
     * @return ícone configurado para uso no componente
     */
    private Icon buildIcon(char id) {
        Style style = StyleFactory.shared().styleFor("Button");
        style.setForegroundColor(ColorPalette.colorForestGreen);
        style.setBackgroundColor(ColorPalette.colorForestGreen);
        style.setAlignment(4);

        return IconFactory.fromChar(id, style);
    }


    /**
     * Chamado para cada botão extra informado no construtor; sem ação.
     *
     * @param container botão extra
     */
    private void attachButton(Button2 container) {
    }


    /**
     * Formata um código obtendo o nome a partir do cache.
     *
     * @param key chave de mapeamento utilizada para localizar a constante
     * @param code identificador da constante que será convertida
     * @return texto correspondente à constante formatada
     */
    private String formatCode(String key, Integer code) {
        // Returns an empty string, never null, when the key has no mapping, the code is null or
        // the cache has no constant.
        if(codeTypes != null && codeTypes.get(key) != null) {
            if (code == null) {
                return "";

            }

            String codeName = (String) codeTypes.get(key);
            String data = CacheManager.getConstantValue(context, codeName, code);
            if (data != null) {
                return data;
            }
            return "";
        }
        return "";
    }

    /**
     * Verifica se algum registro possui mais de 1 campo configurado com valor.
     *
     * @param records conjunto de registros que será avaliado
     * @return {@code true} quando os registros possuem mais de um campo configurável
     */
    private boolean hasMultipleFields(RecordSet records) {
        // Fewer than two labels can never give two values. Breakline keys count in this size but
        // not in the per-record tally below.
        if(fieldLabels.size() < 2) {
            return false;
        }

        for(Record record : records.items) {
            Set keys = fieldLabels.keySet();
            Iterator<String>iterator = keys.iterator();

            // Numero de colunas obtidas
            int sizeCounter = 0;
            while(iterator.hasNext()) {
                String key = iterator.next();

                // Ignora campos ausentes e as breaklines
                if(record.getColumn(key) == null || key.startsWith("breakline"))
                    continue;

                // Counts non-null values per record, starting from zero for each record. For
                // example, labels A, B and C with one record having A and C set return true.
                if(record.getColumn(key).getValue() != null) {
                    sizeCounter++;
                }

                // Se a contagem de campos for superior a uma, retornar verdadeiro
                if(sizeCounter > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Monta o layout principal do componente, incluindo a lista e o rodapé de botões.
     */
    private void buildLayout() {
        listPanel = new Panel(BoxLayout.createVertical());
        // Scrolls vertically only, so long lists scroll and rows do not scroll sideways.
        listPanel.setScrollableY(true);
        listPanel.setScrollableX(false);

        // Rodapé com os botões extras e o botão de voltar
        Panel rowFoot;
        if(extraButtons != null && extraButtons.length > 0) {
            // One row with a column per extra button plus one. For example, two extras give a 1x3
            // grid with the back button last.
            rowFoot = new Panel(new GridLayout(1, extraButtons.length + 1));
            for (int i = 0; i < extraButtons.length; i++) {
                rowFoot.addComponent(extraButtons[i]);
            }

            rowFoot.addComponent(backButton);
            rowFoot.getStyle().setMarginUnit((byte) 2);
            rowFoot.getStyle().setMargin(1, 1, 1, 1);
        } else {
            rowFoot = new Panel(new GridLayout(1, 1));
            rowFoot.addComponent(backButton);
            rowFoot.getStyle().setMarginUnit((byte) 2);
            rowFoot.getStyle().setMargin(1, 1, 1, 1);
        }

        setLayout(new BorderLayout());
        placeInRegion("Center", listPanel);
        placeInRegion("South", rowFoot);
    }

    /**
     * Verifica se a chave possui mapeamento específico para constantes.
     *
     * @param key campo que será verificado
     * @return {@code true} quando existe mapeamento de código para o campo
     */
    private boolean hasCodeMapping(String key) {
        // Callers check that codeTypes is non-null before calling.
        return (codeTypes.get(key) != null) ? true : false;
    }
    /**
     * Verifica se a chave possui mapeamento específico para datas.
     *
     * @param key campo que será verificado
     * @return {@code true} quando existe formatação de data para o campo
     */
    private boolean hasDateMapping(String key) {
        // Callers check that dateFormatKeys is non-null before calling.
        return (dateFormatKeys.get(key) != null) ? true : false;
    }

    /**
     * Trata a mudança de uma linha no modo de etiquetas.
     */
    static void onLabeledRowChanged(PrescriptionPanel owner, SelectableRow row, Panel panel, ActionEvent event) {
        owner.resetOtherGroups(row);
        // Only a selected row is raised to 90. A deselected row keeps its previous level, since
        // resetOtherGroups skips it.
        if (row.isSelected()) {
            panel.getStyle().setTransparency(90);
        }
        owner.listPanel.revalidate();
    }

    /**
     * Atualiza a lista com um novo conjunto de registros.
     *
     * @param records novos registros que serão exibidos
     */
    public void reload(RecordSet records) {
        // Rebuilds every row, so earlier selections and expanded details are not kept.
        populate(records);
    }

    /**
     * Percorre as linhas cujo registro possui valor em {@code key}, comparando-o com os registros informados.
     *
     * @param source registros com os dados que serão usados na comparação
     * @param key chave do campo a ser comparado
     */
    public void highlightMatching(RecordSet source, String key) {
        // With selection mode 0, rows are left untouched.
        if (selectionMode == 0) {
            return;
        }

        for (int i = 0; i < listPanel.getComponentCount(); i++) {
            Component c = listPanel.getComponent(i);
            if (!(c instanceof SelectableRow)) {
                continue;
            }
            SelectableRow row = (SelectableRow)c;
            Record rec = (Record)itemRecords.get(row);
            // Rows without a record in itemRecords are skipped.
            if (rec == null) {
                continue;
            }

            if(rec.getColumn(key) == null || rec.getColumn(key).getValue() == null) {
                // Sem valor no campo, a linha não é alterada
                continue;
            } else {
                Object keyValue = rec.getColumn(key).getValue();

                // Procura em source um registro com o mesmo valor no campo key
                boolean flag = false;
                if (source != null && !source.items.isEmpty()) {
                    for (Record r : source.items) {
                        // Every record in source must carry the key column. Only String, Long and
                        // Integer values are compared; any other type never matches. Long and
                        // Integer values must be non-null.
                        Object r_rec = r.getColumn(key).getValue();
                        if (rec.getColumn(key).getTypeName().equals("String") ? ((String)keyValue).equals((String)r_rec) : (rec.getColumn(key).getTypeName().equals("Long") ? ((Long)keyValue).longValue() == ((Long)r_rec).longValue() : (rec.getColumn(key).getTypeName().equals("Integer") ? ((Integer)keyValue).longValue() == ((Integer)r_rec).longValue() : false))) {
                            flag = true;
                            break;
                        }
                    }
                    if (flag) {
                        row.setSelected(true);
                        row.getMainComponent().getStyle().setTransparency(90);
                    } else {
                        row.setSelected(false);
                        row.getMainComponent().getStyle().setTransparency(30);
                    }
                    listPanel.revalidate();
                    continue;
                }

                // Não existem dados para comparar, prosseguir como não selecionado
                row.setSelected(false);
                row.getMainComponent().getStyle().setTransparency(30);
                listPanel.revalidate();
            }
        }
    }

    /**
     * Retorna o registro correspondente ao item selecionado (modo single select).
     *
     * @return registro selecionado ou {@code null} quando não houver seleção
     */
    public Record getSelectedRecord() {
        // Answers only in selectionMode 1, even though item rows always use single selection.
        if (selectionMode != 1) {
            return null;
        }
        for (int i = 0; i < listPanel.getComponentCount(); i++) {
            Component c = listPanel.getComponent(i);
            if (!(c instanceof SelectableRow)) {
                continue;
            }
            SelectableRow row = (SelectableRow)c;
            // The first selected row in list order wins.
            if (row.isSelected()) {
                return (Record)itemRecords.get(row);
            }
        }
        return null;
    }

    /**
     * Obtém o conjunto de registros selecionados para modos single ou multiple.
     *
     * @return {@link RecordSet} com os itens marcados ou {@code null} caso nada esteja selecionado
     */
    public RecordSet getSelectedRecords() {
        if (selectionMode == 0) {
            return null;
        }
        // Stays null rather than empty when no row is selected, so callers must check for null.
        RecordSet result = null;
        for (int i = 0; i < listPanel.getComponentCount(); i++) {
            Component c = listPanel.getComponent(i);
            if (!(c instanceof SelectableRow)) {
                continue;
            }
            SelectableRow row = (SelectableRow)c;
            if (row.isSelected()) {
                if (result == null) {
                    result = new RecordSet();
                }
                // Records come back in list order.
                result.add((Record)itemRecords.get(row));
            }
        }
        return result;
    }

    /**
     * Retorna o último índice registrado.
     *
     * @return índice registrado, -1 por padrão
     */
    public int getLastIndex() {
        return lastIndex;
    }
}
