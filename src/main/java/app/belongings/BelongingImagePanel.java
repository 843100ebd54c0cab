/*
 * A screen for browsing, adding, removing and promoting the images attached to one belonging
 * record. The constructor loads the ids of the non-removed GlbImage rows that reference the
 * belonging, shows either the main image or the first one, and lays out the image area, the
 * previous/next buttons and a bottom row. showImage is the hub: it turns an id, or a newly
 * uploaded file, into a locally cached image, swaps it into the panel, sets currentId, and then
 * calls refreshButtons, which reloads the id list and recomputes which buttons are enabled. The
 * methods share currentId, imageIds and the IDImageMain field of belongingRecord; removeImage and
 * setMainImage update that field both on the server and in memory.
 */
package app.belongings;

import app.admission.OriginSelectDialog;
import app.admission.StatusPanel;
import api.DataField;
import api.ImageDownloader;
import api.Record;
import api.RecordSet;
import api.ServiceError;
import api.ServiceException;
import api.Session2;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import media.Camera;
import graphics.Colors;
import ui.Application;
import ui.Button2;
import ui.ComponentHost;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Font;
import config.CommonTransitions;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.StyleFactory;
import storage.LocalCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BelongingImagePanel extends StatusPanel {

	//--------------------------- VARIABLES ---------------------------
	
	private Panel imagePanel;
	/**
	 * Placeholder icon that imageLabelButton shows whenever no image is displayed. It is assigned
	 * in buildActionPanel, so that method must run before showImage can fall back to it.
	 */
	private Icon emptyIcon;
	private Button2 imageLabelButton;
	/**
	 * Id of the GlbImage row on screen, or null while the placeholder shows. Navigation, removal
	 * and setMainImage all act relative to it.
	 */
	private Long currentId;
	public final int selectedIndex;
	/**
	 * Starts at -1 and becomes 1 once removeImage completes its updates.
	 */
	private int removedFlag;
	/**
	 * Holds the last captured or picked file path, which is then replaced by the path of its
	 * scaled-down copy before upload.
	 */
	private String imagePath;
	/**
	 * Read at run time by the Runnable that showImage posts to the UI thread, so it must hold the
	 * new icon before that Runnable runs.
	 */
	Icon imageIcon;
	Session2 dataSource;
	private final Record belongingRecord;
	/**
	 * Ids in the order the query returns them. The list is reloaded in the constructor, in
	 * refreshButtons and after a removal, so it reflects server state rather than local edits.
	 */
	private ArrayList<Long> imageIds;
	private final Button2 backButton ;
	private final Button2 addButton;
	/**
	 * Enabled by refreshButtons only while the displayed image is not the belonging's main image.
	 */
	private final Button2 mainButton ;
	
	private Panel buttonPanel;
	private Button2 nextButton;
	private Button2 previousButton;
	private Panel navigationPanel;
	private Panel actionPanel;
	
	/**
	 * Delegates with isSupervisor set to true, so the add and main buttons are placed in the
	 * bottom row.
	 */
	public BelongingImagePanel(Session2 dataSource , String title, ComponentHost host, Record record) 	
	{
		this(dataSource, title, host, record, true);
	}

	/**
	 * Builds the area that holds both the placeholder button and imagePanel. As side effects it
	 * assigns emptyIcon, imageLabelButton and imagePanel, which showImage toggles between.
	 */
	private Panel buildActionPanel()
	{
		Panel result = new Panel(BoxLayout.createFlow());
		Border sp = Border.uniform(5, Colors.lightGray);
		result.getLayoutInfo().setMargin(Border.fromSides(sp, sp, sp, sp));
		result.getLayoutInfo().setAlignment((byte) 2);
		result.getLayoutInfo().setPadding(2,2,2,2);
		
		Style s = StyleFactory.getInstance().get("Button");
		s.setForeground(Colors.lightGray);
		s.setBackground(Colors.lightGray);
		s.setFlags(4);

		emptyIcon = IconFactory.createIcon('\uE3AD', s);
		emptyIcon = emptyIcon.withSize(256);
		imageLabelButton = new Button2("", emptyIcon);		
		result.add(imageLabelButton);
		
		imagePanel = new Panel(new BorderLayout());
		imagePanel.setVisible(true);
		imagePanel.setHidden(false);
		result.add(imagePanel);

		return result;
	}

	private Button2 buildPreviousButton() {
		final Button2 result = new Button2("");
		result.getLayoutInfo().setAlignment((byte) 2);
		result.getLayoutInfo().setPadding(2,2,2,3);			
		result.setEnabled(false);
		result.setIcon(previousIcon(result.isEnabled()));
		
		result.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
			
				try {
					// At the first image this returns the current id itself, but refreshButtons
					// keeps the button disabled in that case.
					Long prevId = findPreviousId();
				
					// Null only when nothing is shown and the id list is empty.
					if(prevId!=null)
						showImage(null, prevId);
				} catch (Exception e) {
					// Upload, download or cache failures surface here as a dialog instead of
					// propagating out of the event.
					MessageBox.show(MessageType.ERROR, DialogOptions.OK,"Erro ao exibir imagem.\n"+ e.getMessage());
				}
			}
		});
		
		return result;
	}

	private Button2 buildNextButton()
	{
		final Button2 result = new Button2("");
		result.getLayoutInfo().setAlignment((byte) 2);
		result.getLayoutInfo().setPadding(2,2,3,2);
		result.setEnabled(false);
		result.setIcon(nextIcon(result.isEnabled()));
		
		result.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				
				try {
					// At the last image this returns the current id, and the button is then
					// disabled by refreshButtons.
					Long nextId = findNextId();
				
					if(nextId!=null)
						showImage(null, nextId);
				} catch (Exception e) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK,"Erro ao exibir imagem.\n"+ e.getMessage());
				}
			}
		});
		
		return result;
	}
	
	//--------------------------- BUILD COMPONENTS ---------------------------
	
	private Button2 buildBackButton()
	{
		Style s = StyleFactory.getInstance().get("Button");
		s.setForeground(ColorPalette.colorForestGreen);
		s.setBackground(ColorPalette.colorForestGreen);
		s.setFlags(4);
	
		Icon icon = IconFactory.createIcon('\uE5C4', s);
		icon = icon.withSize(100);
		Button2 result = new Button2("Voltar", icon);
		result.getLayoutInfo().setFlags(4);
		result.setIconPosition(2);
				
		Style normalStyle = result.normalStyle();
		normalStyle.setBorder(Font.createBorder(64, 0, 8));
		normalStyle.setBackground(ColorPalette.colorForestGreen);
		normalStyle.setForeground(Colors.white);
		
		Style focusStyle = result.focusStyle();
		focusStyle.setBorder(Font.createBorder(64, 0, 8));
		focusStyle.setBackground(Colors.lightGray);
		focusStyle.setForeground(Colors.lightGray);
		
		result.getLayoutInfo().setFlags(4);
		
		result.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Leaves this screen through the navigator. No state is saved, because every
				// change was already written to the server when it was made.
				Application.getInstance().getScreenManager().getNavigator().back(null);	
			}
		});
		
		return result;
	}

	
	private Button2 buildAddButton()
	{
		Style s = StyleFactory.getInstance().get("Button");
		s.setForeground(ColorPalette.colorForestGreen);
		s.setBackground(ColorPalette.colorForestGreen);
		s.setFlags(4);
		char c = IwMobileApp.getInstance().isIosDevice()? '\uE3AF' : '\uE412';
		Icon addIcon = IconFactory.createIcon(c, s);
		addIcon = addIcon.withSize(100);

		Button2 result = new Button2("Adic. Imagem", addIcon);
		
		result.setIconPosition(2);
		result.getLayoutInfo().setFlags(4);
		
		Style normalStyleAdd = result.normalStyle();
		normalStyleAdd.setBorder(Font.createBorder(64, 0, 8));
		normalStyleAdd.setBackground(ColorPalette.colorForestGreen);
		normalStyleAdd.setForeground(Colors.white);		
		
		Style focusStyleAdd = result.focusStyle();
		focusStyleAdd.setBorder(Font.createBorder(64, 0, 8));
		focusStyleAdd.setBackground(Colors.lightGray);
		focusStyleAdd.setForeground(Colors.lightGray);
		
		Style disabledStyleAdd = result.disabledStyle();
		disabledStyleAdd.setBorder(Font.createBorder(64, 0, 8));
		disabledStyleAdd.setBackground(Colors.lightGray);
		disabledStyleAdd.setForeground(Colors.lightGray);
		
		result.getLayoutInfo().setAlignment((byte) 2);
		result.getLayoutInfo().setPadding(0,0,0,0);
		result.getLayoutInfo().setFlags(4);
		
		result.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				
				Long currentId = getCurrentId(); 
				Long mainId = (Long)belongingRecord.getField("IDImageMain").getValue();
				
				// True only when an image is shown and it is not the main one, which includes the
				// case with no main image. Example: current 5, main 7 gives true; current 5, main
				// 5 gives false; current null gives false.
				boolean differentIds = (currentId != null && mainId == null) || (currentId != null && mainId != null && currentId.longValue() != mainId.longValue());					
				OriginSelectDialog o = new OriginSelectDialog(differentIds);
				o.show();

				// Selection 0 captures with the camera, 1 opens the file picker and 2 removes the
				// current image; any other value does nothing.
				int result = o.getSelection();
				
				if(result==0)
				{
					imagePath = Camera.pick(480, -1);					
					
					try
					{
						// A null path or a path of "." is treated as a cancelled capture, and
						// nothing is uploaded.
						if(imagePath!=null && !".".equals(imagePath.trim()))
						{							
							//scaledown
							imagePath = IwMobileApp.getInstance().scaleDownImage(imagePath); 
							// Passing a path makes showImage upload the scaled file and then
							// display the server copy under its new id.
							showImage(imagePath, null);		
						}
					} catch (Exception e)
					{
						MessageBox.show(MessageType.ERROR, DialogOptions.OK,"Erro ao formatar imagem.\n[" + e.getMessage() + "]" );
					}	
				}
				else if(result==1)
				{
					// File picking is asynchronous: this listener runs when pickFile finishes and
					// receives the path as event data. A null event leaves everything unchanged.
					ActionListener pickComplete = new ActionListener() {
						
						public void actionPerformed(ActionEvent event) 
						{
							//file
							if(event != null){
								imagePath = (String)event.getData();
								
								try
								{
									if(imagePath!=null && !".".equals(imagePath.trim()))
									{
										//scaledown
										imagePath = IwMobileApp.getInstance().scaleDownImage(imagePath); 
									
										showImage(imagePath, null);
									}
								}
								catch (Exception e)
								{
									MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao formatar imagem.\n[" + e.getMessage() + "]");
								}
							}
						}
					};			
					Application.getInstance().pickFile(pickComplete, 0);
				}
				else if(result==2)
				{
					//clear					
					try {						
						// Uses the id captured at click time. After the soft delete the list is
						// reloaded, and the first remaining image is shown, or the placeholder if
						// none is left.
						removeImage(currentId);
						imageIds = loadImageIds();
						
						if(imageIds.isEmpty())
						{
							showImage(null, null);
						}
						else						
							showImage(null, imageIds.get(0));					
							
					} catch (Exception e) {
						// Any failure in removal or display leaves the current view as it was and
						// only shows the message.
						MessageBox.show(MessageType.ERROR, DialogOptions.OK,e.getMessage());
					}
				}
			}
		});
		
		// Unlike the navigation and main buttons, this one starts enabled, because adding needs no
		// current image.
		result.setEnabled(true);		
		result.setIcon(ComponentFactory.iconFor(result.isEnabled(), c));
		
		return result;
	}
		
	/**
	 * Both icon helpers pick the enabled or disabled variant so that the icon matches the button
	 * state after every setEnabled.
	 */
	private Icon nextIcon(boolean enabled) {
		char nextCode = '\uE5E1';
		return ComponentFactory.iconFor(enabled, nextCode);
	}

	private Icon previousIcon(boolean enabled) {
		char previousCode = '\uE5E0';
		return ComponentFactory.iconFor(enabled, previousCode);
	}

	/**
	 * Queries GlbImage for rows whose IDREFERENCE is this belonging's ID and whose REFERENCETYPE
	 * is 30, the same reference that showImage passes when uploading, with an extra WHERE
	 * condition excluding removed rows. On any error it shows a dialog and returns an empty list,
	 * so callers never receive null.
	 */
	private ArrayList<Long> loadImageIds()
	{		
		try{
			// Empty keyed set passed as the result template; queryRecords returns the set that
			// replaces it.
			RecordSet recordSet = ComponentFactory.keyedRecordSet("ID");

			DataField idReferenceField = new DataField("IDREFERENCE", "Long", (Long)belongingRecord.getField("ID").getValue());
			DataField referenceTypeField = new DataField("REFERENCETYPE", "Integer", 30);
			DataField whereField = new DataField("WHERE", "String", "(Removed is null OR Removed = 0)");
			
			Record conditionRecord = new Record();
			conditionRecord.add(idReferenceField);
			conditionRecord.add(referenceTypeField);
			conditionRecord.add(whereField);			
			RecordSet conditionSet = new RecordSet();
			conditionSet.add(conditionRecord);
			String table = "GlbImage";
			String keys = "ID";
			recordSet = ComponentFactory.queryRecords(dataSource, table , recordSet, conditionSet, keys);
			
			ArrayList<Long> imageIds = new ArrayList<Long>();
			
			Long mainImageId = (Long)belongingRecord.getField("IDImageMain").getValue();
			
			// A null or empty result yields an empty list, which callers treat as "no images".
			if(recordSet!=null && !recordSet.records.isEmpty())
			{
				for(Record record: recordSet.records)
					imageIds.add((Long)record.getField("ID").getValue());
			}
			return  imageIds;
		}
		catch(Exception e)
		{
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter lista de imagens do pertence.\n" + e.getMessage());
			return new ArrayList<Long>();
		}
	}

	private Long getCurrentId()
	{
		return currentId;
	}
	
	/**
	 * Finds the current id by linear scan, then steps one index past it. Example: with ids [4, 9,
	 * 12] and current 9, the loop breaks at index 1, which becomes 2, and 12 is returned. With
	 * current 12 the index becomes 3, which is not below 3, so 12 comes back unchanged. With no
	 * current image it returns the first id, or null if the list is empty.
	 */
	private Long findNextId() throws Exception
	{		
		int index = -1;
		Long result = getCurrentId();
		
		if(getCurrentId()!=null)
		{
			for(Long id: imageIds)
			{
				 index++;	
				
				if(getCurrentId().longValue()==id.longValue())
					break;
			}			
			index++;
			if(index<imageIds.size())
				result = imageIds.get(index);
		}
		else if(!imageIds.isEmpty())
		{
			result = imageIds.get(0);
		}
		
		return result;		
	}

	/**
	 * Same scan as findNextId, but steps back one index. Example: with [4, 9, 12] and current 9,
	 * the index is 1 and 4 is returned. With current 4 the index is 0, so 4 itself is returned.
	 * With no current image it returns the first id, or null.
	 */
	private Long findPreviousId() throws Exception
	{		
		int index = -1;
		Long result = getCurrentId();
		
		if(getCurrentId()!=null)
		{
			for(Long id: imageIds)
			{
				index++;	
				
				if(getCurrentId().longValue()==id.longValue())
					break;
			}			
			if(index>0)
				result = imageIds.get(index-1);
		}
		else if(!imageIds.isEmpty())
		{
			result = imageIds.get(0);
		}
		
		return result;		
	}

	/**
	 * Reloads the id list first, so the navigation state reflects removals and uploads made
	 * through the server.
	 */
	private void refreshButtons()
	{
		try
		{
			imageIds = loadImageIds();			
			Long current = getCurrentId();
			Long prev = findPreviousId();
			Long next = findNextId();
			
			// Enabled only when the lookup moved to a different id, so it is disabled at either
			// end of the list. With no current image and a non-empty list, previous and next both
			// return the first id, so both buttons are enabled.
			previousButton.setEnabled((prev!=null && current==null) || (prev!=null && current!=null && prev.longValue()!=current.longValue()));
			previousButton.setIcon(previousIcon(previousButton.isEnabled()));
		
			nextButton.setEnabled((next!=null && current==null) || (next!=null && current!=null && next.longValue()!=current.longValue()));
			nextButton.setIcon(nextIcon(nextButton.isEnabled()));
			
			Long mainId = (Long)belongingRecord.getField("IDImageMain").getValue();
								
			// Main is offered only for a displayed image that is not already main. Example: main
			// null with current 9 enables it; main 9 with current 9 disables it; no current image
			// always disables it.
			if(mainId==null && current!=null )
			{
				mainButton.setEnabled(true);
			}
			else if(current==null)
			{	
				mainButton.setEnabled(false);
			}
			else
			{
				mainButton.setEnabled(!(mainId.longValue()==current.longValue())); 
			}
			mainButton.setIcon(ComponentFactory.iconFor(mainButton.isEnabled(),'\uE1BC'));
			
		}catch(Exception e)
		{
			// A failure here can leave the buttons in their previous enabled states.
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter imagens.\n" + e.getMessage());
		}
	}
	
	/**
	 * Marks the GlbImage row as removed instead of deleting it. loadImageIds filters on Removed,
	 * so the row drops out of the list on the next load.
	 */
	private void removeImage(Long currentId) throws Exception {
			
		Record databaseRecord = new Record();
		RecordSet set = new RecordSet(); 		
		
		DataField databaseIdField = new DataField("ID", "Long", currentId);
		DataField removedField = new DataField("REMOVED", "Integer", 1);
		DataField newRowField = new DataField("_NEWROW", "Integer", 0);
		DataField keyNameField = new DataField("_KEYNAME", "String", "ID");
		
		databaseRecord.add(databaseIdField);
		databaseRecord.add(removedField);
		databaseRecord.add(newRowField);
		databaseRecord.add(keyNameField);
		
		set.add(databaseRecord);
				
		Map args = new HashMap();
		args.put("rsInput", set);

		String table = "GlbImage";
		ComponentFactory.updateRecords(dataSource, table , set);
		
		// If the removed image was the main one, IDImageMain is cleared on CapBelongings and in
		// the in-memory record. Otherwise refreshButtons and showImage would keep treating a
		// removed id as main.
		if(belongingRecord.getField("IDImageMain").getValue()!=null && ((Long)belongingRecord.getField("IDImageMain").getValue()).longValue()==currentId.longValue())
		{			
			Record main = new Record();
			databaseIdField = new DataField("ID", "Long", (Long)belongingRecord.getField("ID").getValue());
			DataField imageField = new DataField("IDImageMain", "Integer", null);

			DataField markField = new DataField("_SETNULL", "String", "|1|");

			main.add(databaseIdField);
			main.add(imageField);
			main.add(markField);

			RecordSet mainSet = new RecordSet(); 
			mainSet.add(main);
			Map argsMain = new HashMap();
			argsMain.put("rsInput", mainSet);
	
			table = "CapBelongings";
			
			ComponentFactory.updateRecords(dataSource, table , mainSet);
			belongingRecord.getField("IDImageMain").setValue(null);
		}
						
		// Shown before the caller reloads the list and redisplays.
		MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Imagem removida !");
		removedFlag = 1;
	}

	/**
	 * Writes the current id as the belonging's main image. This relies on an image being on
	 * screen; the main button is enabled only in that case.
	 */
	private void setMainImage()
	{		
		try
		{			
			Record record = new Record();
			DataField idField = new DataField("ID", "Long", belongingRecord.getField("ID").getValue());
			DataField descriptionField = new DataField("IDIMAGEMAIN", "Long", (Long) getCurrentId());
			DataField newRowField = new DataField("_NEWROW", "Integer", 0);
			DataField keyNameField = new DataField("_KEYNAME", "String", "ID");
			record.add(idField);
			record.add(descriptionField);
			record.add(newRowField);
			record.add(keyNameField);
				
			RecordSet rs = new RecordSet(); 
			rs.add(record);
					
			Map rsInput = new HashMap();
			rsInput.put("rsInput", rs);
					
			String table = "CapBelongings";
			ComponentFactory.updateRecords(dataSource, table , rs);
			
			// Keeps the in-memory record matching the server, so that refreshButtons and the
			// main-image cache name in showImage agree with the new main image.
			belongingRecord.getField("IDImageMain").setValue(new Long(getCurrentId().longValue()));		
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Imagem definida como principal!");
			// The shown image is now main, so promoting it again is blocked without a full
			// refresh.
			mainButton.setEnabled(false);  
			mainButton.setIcon(ComponentFactory.iconFor(mainButton.isEnabled(),'\uE1BC'));

		} 
		catch(Exception e)
		{
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao definir imagem como principal.\n" + e.getMessage());
		}		
	}
	
	private void setCurrentId(Long id)
	{
		currentId = id;
	}
			
	/**
	 * A non-null path takes precedence over an id: the file is uploaded and the new server copy is
	 * shown. With only an id, the cached image is shown. With neither, the placeholder is shown.
	 * Every path ends in refreshButtons.
	 */
	private void showImage(String imagePath, Long imageId) throws Exception 
	{
		if(imagePath==null && imageId!=null)
		{
			String image = null;

			// The main image is stored in the cache under a different name from the other images,
			// so the name depends on whether this id equals IDImageMain.
			if(belongingRecord.getField("IDImageMain").getValue()!=null && ((Long)belongingRecord.getField("IDImageMain").getValue()).longValue()==imageId.longValue()){
				
				image = IwMobileApp.getInstance().mainBelongingsImageName(((Long)belongingRecord.getField("ID").getValue()).toString(), imageId.toString());				
			}	
			else
			{
				image = IwMobileApp.getInstance().belongingsImageName(((Long)belongingRecord.getField("ID").getValue()).toString(), imageId.toString());
			}
			
			
			// On a cache miss the image is downloaded from the active session's server into the
			// cache under that name; it is then always opened from the cache.
			if(!LocalCache.getInstance().contains(image))
			{
				ImageDownloader imageDownloader = new ImageDownloader();
				imageDownloader.download(IwMobileApp.getInstance().getActiveService().getSession().getServer().getUrl(), IwMobileApp.getInstance().buildEvaluationUrl(imageId), image, true);
			}

			imageIcon =  Icon.Image(LocalCache.getInstance().open(image));					
			setCurrentId(imageId);
		}
		else if (imagePath!=null)
		{
			Long anexoId = null;
			// Reference 30 matches the REFERENCETYPE that loadImageIds filters on, so the upload
			// shows up in the list when refreshButtons reloads it.
			anexoId = downloadFile(imagePath, "", (Long)belongingRecord.getField("ID").getValue(), 30L);
			
			String imageName = IwMobileApp.getInstance().belongingsImageName(((Long)belongingRecord.getField("ID").getValue()).toString(), anexoId.toString());

			if(!LocalCache.getInstance().contains(imageName))
			{
				ImageDownloader imageDownloader = new ImageDownloader();
				imageDownloader.download(IwMobileApp.getInstance().getActiveService().getSession().getServer().getUrl(), IwMobileApp.getInstance().buildEvaluationUrl(anexoId), imageName, true);
				 
			}
			imageIcon = Icon.Image(LocalCache.getInstance().open(imageName));
			
			setCurrentId(anexoId);
		}	
		else
		{
			imageIcon = null;
		}
		
		// No icon means placeholder mode, and currentId is cleared so that navigation and removal
		// see no current image.
		if(imageIcon==null)
		{
			imageLabelButton.setIcon(emptyIcon);
			imageLabelButton.setVisible(true);
			imageLabelButton.setHidden(false);
			imagePanel.setVisible(false);
			imagePanel.setHidden(true);
			imagePanel.revalidate();
								
			setCurrentId(null);
		}
		else
		{
			try
			{
				// run on UI thread
				if(Application.getInstance().isUiThread())
			    {
					imageLabelButton.setVisible(false);
					imageLabelButton.setHidden(true);
					imagePanel.add("Center", imageIcon);
					imagePanel.setVisible(true);
					imagePanel.setHidden(false);
					imagePanel.revalidate();
				}
				else
				{
			        Runnable updateUI = new Runnable(){
			            public void run() 
			            {
			    			imageLabelButton.setVisible(false);
							imageLabelButton.setHidden(true);
				        	imagePanel.add("Center", imageIcon);
				        	imagePanel.setVisible(true);
							imagePanel.setHidden(false);
				        	imagePanel.revalidate();
			            }
			        };
			        
			        Application.getInstance().runOnUiThread(updateUI);
				}
			}
			catch (Exception e) {
			
				// If swapping fails, the placeholder is restored but currentId keeps the id that
				// was just set.
				imageLabelButton.setIcon(emptyIcon);
				imageLabelButton.setVisible(true);
				imageLabelButton.setHidden(false);
				imagePanel.setVisible(false);
				imagePanel.setHidden(true);
				imagePanel.revalidate();
			}
		}
		
		// Runs in every case, after currentId has been updated, so the button states follow the
		// image just chosen.
		refreshButtons();
	}

	//--------------------------- OTHER METHODS ---------------------------
	
	private Long downloadFile(String path, String description, Long id, Long reference) throws Exception {		
			
		// Uploads the file at path against the given record id and reference type, and returns the
		// attachment id the service reports. Failures are converted as described in the catch
		// block.
		Long anexoId = null;

		// The active account's session key is sent as the upload's access token.
		String  accessToken = IwMobileApp.getInstance().getActiveService().getAccount().getSessionKey();

		try {
		
			Date now = new Date(); 
			Map<String, Long> ids = IwMobileApp.getInstance().getActiveService().uploadDocument(accessToken, id, reference, description, path);
					
			// Keeps the value of the last entry in the map's iteration order; an empty map leaves
			// the id null.
			for(Map.Entry<String, Long> attachmentEntry: ids.entrySet())
			   	 anexoId = attachmentEntry.getValue();
			
			// A null id is turned into an exception, so callers such as showImage can rely on a
			// non-null return.
			if (anexoId == null)
				throw new Exception("Erro ao carregar o arquivo");  
			
				
		}
		catch (Exception ex) 
		{
			// A ServiceException keeps its error, and any other failure with a message is
			// rethrown as it is.
			if(ex instanceof ServiceException)
				throw new ServiceException(((ServiceException)ex).getError());
			else if(ex.getMessage()==null)
					throw new ServiceException(new ServiceError());
			else
				throw ex;
		}
		
		return anexoId;
	}

	//--------------------------- BUILD MAIN PANEL ---------------------------
	
public BelongingImagePanel(Session2 dataSource , String title, ComponentHost host, Record record, boolean isSupervisor)
	{
		// Main constructor. The order of steps matters: data access needs dataSource and
		// belongingRecord, and showImage needs every button and panel to exist.
		super();
		selectedIndex = -1;
		removedFlag = -1;
		imagePath = null;
		imageIcon = null;
		setTitle(title);		
		applyStyle(CommonTransitions.getInstance());
		applyTheme(CommonTransitions.getInstance()); 
		
		this.dataSource = dataSource;
		belongingRecord = record;
		// Loaded before any display, because findNextId and findPreviousId iterate imageIds.
		imageIds = loadImageIds();
		
		backButton = buildBackButton();
		addButton = buildAddButton();		
		mainButton = buildMainButton();
		
		buttonPanel = new Panel(BoxLayout.createLinear());
		buttonPanel.setFilled(true);
		buttonPanel.setBordered(false);

		nextButton = buildNextButton();
		previousButton = buildPreviousButton();

		navigationPanel = new Panel(BoxLayout.createFlow());
		navigationPanel.add(previousButton).add(nextButton);
		
		// Built before showImage runs, because showImage uses imageLabelButton and imagePanel, and
		// refreshButtons uses the navigation and main buttons created above.
		actionPanel = buildActionPanel();

		try
		{
			// The main image is preferred, then the first listed one. With neither, showImage is
			// not called, so the placeholder stays and the navigation and main buttons keep their
			// initial disabled state.
			if(record.getField("IDImageMain").getValue()!=null)
			{
				showImage(null, (Long)record.getField("IDImageMain").getValue());
			}
			else if(!imageIds.isEmpty())
			{
				showImage(null, imageIds.get(0));
			}			
		}
		catch(Exception e)
		{
			// A failed initial display still lets the screen finish building; only the message is
			// shown.
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao exibir imagem do pertence." + "\n[" + e.getMessage() + "]");	
		}
		
		buttonPanel.add(actionPanel);
		buttonPanel.add(navigationPanel);
	
		Border sp = Border.uniform(2,Colors.lightGray);
		Border sp0 = Border.zero();
		Panel bottomPanel = new Panel(new BorderLayout());
		bottomPanel.getLayoutInfo().setMargin(Border.fromSides(sp, sp0, sp0, sp0));
		bottomPanel.getLayoutInfo().setAlignment((byte) 2);
		bottomPanel.getLayoutInfo().setPadding(1,0,0,0);

		// Three equal cells. Non-supervisors get blank buttons on either side, so back sits in the
		// middle and adding and promoting are unavailable.
		Panel bottom = new Panel(new GridLayout(1, 3));
		bottom.getLayoutInfo().setAlignment((byte) 2);
		bottom.getLayoutInfo().setPadding(1,1,0,0);
		
		if(isSupervisor)
		{
			bottom.addComponent(addButton);
			bottom.addComponent(mainButton);
			bottom.addComponent(backButton);
		}
		else
		{
			bottom.addComponent(new Button2("") );
			bottom.addComponent(backButton);
			bottom.addComponent(new Button2("") );
		}
		
		bottomPanel.add("Center", bottom);
	
		this.setLayout(new BorderLayout());
		
		this.add("North",host);
		this.add("Center", buttonPanel);		
		this.add("South", bottomPanel);
		
		IwMobileApp app = IwMobileApp.getInstance();
		
		app.showDebugMenu(this, 1);	
	}

	/**
	 * Starts disabled; refreshButtons enables it once an image other than the main one is shown.
	 */
	private Button2 buildMainButton()
	{
		Style s = StyleFactory.getInstance().get("Button");
		s.setForeground(ColorPalette.colorForestGreen);
		s.setBackground(ColorPalette.colorForestGreen);
		s.setFlags(4);
		
		Icon icon = IconFactory.createIcon('\uE1BC', s);
		icon = icon.withSize(100);
		
		Button2 result = new Button2("Tornar Principal", icon);
		result.getLayoutInfo().setFlags(4);
		result.setIconPosition(2);
		
		Style normalStyle = result.normalStyle();
		normalStyle.setBorder(Font.createBorder(64, 0, 8));
		normalStyle.setBackground(ColorPalette.colorForestGreen);
		normalStyle.setForeground(Colors.white);
		
		Style focusStyle = result.focusStyle();
		focusStyle.setBorder(Font.createBorder(64, 0, 8));
		focusStyle.setBackground(Colors.lightGray);
		focusStyle.setForeground(Colors.lightGray);
	
		Style disabledStyle = result.disabledStyle();
		disabledStyle.setBorder(Font.createBorder(64, 0, 8));
		disabledStyle.setBackground(Colors.lightGray);
		disabledStyle.setForeground(Colors.lightGray);
		
		result.getLayoutInfo().setFlags(4);
		
		result.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setMainImage();
			}
		});
		result.setEnabled(false);
		result.setIcon(ComponentFactory.iconFor(result.isEnabled(),'\uE1BC'));
		
		return result;
	}	

}
