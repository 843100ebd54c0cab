package app.equipment;

import java.util.HashMap;

import app.admission.StatusPanel;
import api.Record;
import api.RecordSet;
import api.Session2;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import ui.Application;
import ui.Font;
import ui.Button;
import ui.CheckBox;
import ui.Panel;

/**
  * Dialog that lets the user pick one record of a record set.
  */
public class SelectionDialog extends StatusPanel
{
    Session2 session;
    private final Button okButton;
    private final Button cancelButton;
    private int result;
    private RecordSet records;
    private Panel contentPanel;
    private Panel listPanel;
    private HashMap entries;
    /**
     * The result value for cancel, or for a dialog not yet confirmed. OK sets result to 1.
     */
    public final int noSelection = -1;

    /**
     * The list is built only by setRecords. Until then the content panel is empty.
     */
    public SelectionDialog(Session2 session, String title)
    {
        result = noSelection;
        entries = null;

        this.session = session;
        setTitle(title);
        
        cancelButton = createCancelButton();

        okButton = createOkButton();

        contentPanel = new Panel(BoxLayout.createVertical());      
        contentPanel.setScrollableY(true);
        contentPanel.setScrollableX(true);


        Panel buttonPanel = new Panel(new BorderLayout());
        Panel buttonPanel2 = new Panel(new GridLayout(1, 2));
        buttonPanel2.add(okButton);
        buttonPanel2.add(cancelButton);

        buttonPanel.addToRegion("Center", buttonPanel2);

        setLayout(new BorderLayout());
        addToRegion("Center", contentPanel);
        addToRegion("South", buttonPanel);
    }


    private Button createCancelButton()
    {
        Button cancelButton = new Button(translate("TT_Cancel"));
        cancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                // Reset so that pressing Cancel after an earlier OK reports no selection. Both
                // buttons close through the current form's back listener, called with a null
                // event.
                result = noSelection;
                Application.getInstance().getCurrentForm().getBackListener().onAction(null);
            }
        });

        return cancelButton;
    }

    private Button createOkButton()
    {
        Button okButton = new Button(translate("TT_OK"));
        okButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                // This records only that OK was pressed. The chosen record still comes from
                // getSelectedRecord, which returns null when nothing is ticked.
                result = 1;
                Application.getInstance().getCurrentForm().getBackListener().onAction(null);
            }
        });

        return okButton;
    }

    private void populateList()
    {
        // An empty record set builds no list and leaves listPanel null; getSelectedRecord then
        // returns null.
        if(records.rows.size() > 0)
        {
            listPanel = new Panel(
                new BoxLayout(2));
            entries = new HashMap();


            for(Record item : records.rows)
            {
                // Every record must have a NAME field, whose string becomes the item's label.
                String itemName = item.getField("NAME").getString();
                Panel itemPanel = new Panel(new GridLayout(1,1));
                final CheckBox listItem = new CheckBox(itemName);
                listItem.getAllStyles().setBorder(Font.create(64, 1, 0));
                listItem.setToggleEnabled(false);
                listItem.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent event)
                    {
                        // Loop over the list to only check one;
                        for(int i=0;i<listPanel.getComponentCount();i++)
                        {
                            // These casts depend on listPanel holding only item panels with the
                            // CheckBox as child 0, as built below.
                            Panel child = (Panel) listPanel.getComponentAt(i);
                            CheckBox other = (CheckBox) child.getComponentAt(0);
                            // Single selection is kept by unticking the others. Items are matched
                            // by identity, so two records with the same NAME still untick each
                            // other.
                            if(other.isSelected() && other != listItem)
                            {
                                other.setSelected(false);
                            }                        
                        }
                    }
                });         
                itemPanel.insertComponent(0, listItem); 
                
                listPanel.addChild(itemPanel);
                // Keyed by the CheckBox object itself, so the lookup does not depend on the label
                // text.
                entries.put(listItem, item);
            }

            listPanel.setScrollableX(false);
            contentPanel.addChild(listPanel);
        }
    }

    public Record getSelectedRecord()
    {
        Record selectedRecord = null;

        // Find the listItem that is checked, then pull the corresponding record from our hash table
        for(int i=0;listPanel != null && i<listPanel.getComponentCount();i++)
        {
            Panel child = (Panel) listPanel.getComponentAt(i);
            CheckBox listItem = (CheckBox) child.getComponentAt(0);

            // The first ticked item wins. The result is null when none is ticked.
            if(listItem.isSelected())
            {
                selectedRecord = (Record) entries.get(listItem);
                break;
            }
        }
        return selectedRecord;
    }

    public int getResult()
    {
        return result;
    }


    
    /**
     * Assign the record set to the dialog box and build the list from it.
     * @param records records to choose from
     */
    public void setRecords(RecordSet records)
    {
        // Each call appends a new list below any earlier one. listPanel and entries then refer
        // only to the newest list.
        this.records = records;
        populateList();
    }

    /** The ticked supplier, under the name RentalScreen reads. */
    public Record getSelected()
    {
        return getSelectedRecord();
    }

}
