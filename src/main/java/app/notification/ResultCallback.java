/*
 * Receives the asynchronous answer of a query task and turns it into clickable rows on the task's
 * result panel. On success it clears old rows, builds one styled row per record of the "rsResult"
 * set, maps each row to its record and attaches a click listener. On error it shows an error box
 * and drops the results. Both paths end by hiding the screen's progress indicator.
 */
package app.notification;

import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import widgets.SpanLabel;
import widgets.SelectableRow;
import graphics.Colors;
import layouts.BoxLayout;
import styles.Style;
import styles.RoundRectBorder;
import toast.Toast;
import ui.Stroke;
import ui.Font;
import ui.Panel;

import java.util.Map;

class ResultCallback implements ServiceCallback<Map<String, RecordSet>> {
	
	/**
	 * Shared with the click listeners, which read its panel's row map and write the selected
	 * record.
	 */
	final QueryPanel.QueryTask task;
	
	ResultCallback(QueryPanel.QueryTask task){
		this.task = task;
	}
	   
    @Override
    public void onError(ServiceError e) {
        MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        // Cleared so callers reading the task see no stale results after an error.
        task.results = null;        
        task.getScreen().hideProgress();
    }

    @Override
    public void onSuccess(Map<String, RecordSet> response) {
        // Rows from an earlier query are removed before the new response is stored.
        task.resultPanel.clear();
        task.results = response;
        if (task.results != null) {
            RecordSet listaResultado = response.get("rsResult");//$NON-NLS-1$
            if (listaResultado.rows.size() > 0) {
                for (Record record : listaResultado.rows) {
                    String id = record.getField("ID").getValue().toString();
                    String label = record.getField("NAME").getValue().toString();//$NON-NLS-1$
                    final Panel rowContent = new Panel(BoxLayout.defaultLayout());
                    // For example, ID 7 and NAME Alpha display as [7]Alpha, with no space after
                    // the bracket.
                    String text = "[" + id + "]" + label;//$NON-NLS-1$ //$NON-NLS-2$
                    final SpanLabel lblText = new SpanLabel(text);
                    lblText.getStyle().setAlignment((byte) 2);
                    lblText.getStyle().setPadding(1, 0, 1, 1);                    
                    lblText.getDecor().setBorder(Font.createBorder(64, 1, 8));
                    lblText.getDecor().setForeground(ColorPalette.LABEL_TEXT);
                    lblText.getDecor().setBackground(Colors.white);
                    rowContent.add(lblText);
                    
                    final Style rowStyle = rowContent.getStyle();
                    Stroke rowBorder = new Stroke(2.0F, 2, 0, 1.0F);
                    rowStyle.applyStyle(RoundRectBorder.create().setTop(0).setLeft(10).setBorder(rowBorder));
                    rowStyle.setAlignment((byte) 2);
                    rowStyle.setPadding(0,0,0,0);
                    rowStyle.setBackground(ColorPalette.ROW_BACKGROUND);
                    rowStyle.setForeground(ColorPalette.ROW_TEXT);
                    // This collapsed height of 30 matches what the click listener restores when a
                    // row is deselected.
                    rowContent.getStyle().setHeight(30);
                    SelectableRow row = new SelectableRow();
                    row.setContent(rowContent);
                    row.setSelectable(true);
                    row.add("Center", rowContent);//$NON-NLS-1$
                    row.setName("Label");//$NON-NLS-1$
                    row.getStyle().setHeight(30);
                    row.refresh();
                    // The listener receives this callback so it can reach the task's panel and
                    // selected record.
                    row.addActionListener(ResultClickListener.create(this, row));
                    // This map is how a clicked row is later resolved back to its record.
                    task.panel.rowRecords.put(row, record);
                    task.resultPanel.add(row);
                }
            } else {
                // Any failure while showing the toast is swallowed, so progress is still hidden
                // below.
                try {                                  
                    Toast.makeText(IwMobileApp.getInstance().getPayload(), "Nenhum registro retornado", 0).show();//$NON-NLS-1$          
                } catch (Exception err) {
                }
            }
        } 
        task.getScreen().hideProgress();
    }
}
