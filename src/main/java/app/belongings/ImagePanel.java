/*
 * Shows the images attached to one occurrence record, one at a time, with previous and next arrows
 * and an add button whose dialog captures a photo, picks one from the gallery or deletes the
 * current image. The constructor loads the image IDs from the GlbImage table and shows the first
 * image. showImage is the hub of the file. It fetches a stored picture into LocalCache when
 * missing, or first uploads a new local file, then sets selectedId and swaps between a placeholder
 * button and imageDisplay. It ends by calling refreshNavigation, which reloads imageIds and
 * enables each arrow from findPreviousId and findNextId. selectedId and imageIds are the state
 * those finders and refreshNavigation share.
 */
package app.belongings;

import ui.Application;
import ui.Font;
import ui.Button2;
import ui.Component;
import ui.ComponentHost;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import api.DataField;
import api.ImageDownloader;
import api.Record;
import api.RecordSet;
import api.ServiceError;
import api.ServiceException;
import api.Session2;
import app.admission.OriginSelectDialog;
import app.admission.StatusPanel;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import storage.LocalCache;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import config.CommonTransitions;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import media.Camera;
import styles.Border;
import styles.Style;
import styles.StyleFactory;

public class ImagePanel extends StatusPanel{
	
	private Panel imageDisplay;
    private Icon imageIcon;
    private final Button2 backButton;
    private final Button2 addImageButton;
    private Button2 imageButton;
	/**
	 * ID of the image on screen. It is null when the placeholder is shown, and findNextId and
	 * findPreviousId start from it.
	 */
	private Long selectedId;
	
	/**
	 * Starting value of removedFlag; deleteImage sets the flag to 1 once an update succeeds.
	 */
	public final int NONE = -1;
	private int removedFlag = NONE;
	private String imagePath = null;
	/**
	 * Last picture loaded by showImage. The deferred Runnable in showImage reads this field when
	 * it runs, so it shows whatever value the field holds then, not when it was queued.
	 */
	Icon currentImage =  null;
	api.Session2 dataSession;
	private final api.Record occurrence;
	private Panel contentPanel;
	private Button2 nextButton;
	private Button2 previousButton;
	/**
	 * IDs of the occurrence's images that are not marked removed, in the order the select returns
	 * them. It is replaced wholesale by loadImageIds after every showImage and after a deletion.
	 */
	private ArrayList<Long> imageIds;
	private Panel navPanel, imageArea;

	/**
	 * The order of these steps matters. dataSession and occurrence must be set before
	 * loadImageIds. createImageArea, which creates imageButton and imageDisplay, and both arrow
	 * buttons must exist before showImage, because showImage touches them and ends in
	 * refreshNavigation.
	 */
	public ImagePanel(Session2 session, String s, ComponentHost componenthost,
			ComponentHost componenthost1, Record record) {
		
		setTitle(s);
		setTransitionIn(CommonTransitions.emptyTransition());
        setTransitionOut(CommonTransitions.emptyTransition());
        
		dataSession = session;
        occurrence = record;        
        imageIds = loadImageIds();
		backButton = createBackButton();
		addImageButton = createAddButton();
        contentPanel = new Panel(BoxLayout.vertical());
        contentPanel.setScrollableY(true);
        contentPanel.setScrollableX(false);
        nextButton = createNextButton();
        previousButton = createPreviousButton();
        navPanel = new Panel(BoxLayout.horizontal());
        navPanel.add(previousButton).add(nextButton);
        imageArea = createImageArea();
        try {
            // With no images, nothing is shown. The placeholder from createImageArea stays visible
            // and both arrows keep the disabled state they were created with.
            if (!imageIds.isEmpty())
                showImage(null, imageIds.get(0));
        }
        catch (final Exception exception1)
        {
            // A failure on the first image is reported in a dialog, but the panel is still built.
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, (new StringBuilder()).append("Erro ao exibir imagem da ocorrência.\n[").append(exception1.getMessage()).append("]").toString());
        }
        
        contentPanel.add(imageArea);
        contentPanel.add(navPanel);
        
        Border spacing = Border.line(2, Colors.lightGray);
        Border spacing1 = Border.empty();
        Panel statPanel  =  new Panel(new BorderLayout());
        (statPanel.getStyle()).setSpacing(Border.combine(spacing, spacing1, spacing1, spacing1));
        (statPanel.getStyle()).setPaddingUnit((byte)2);
        (statPanel.getStyle()).setPadding(1, 0, 0, 0);
        // Four equal cells with blank buttons at both ends, so the add and back buttons sit in the
        // two middle cells.
        Panel buttonPanel = new Panel(new GridLayout(1, 4));
        (buttonPanel.getStyle()).setPaddingUnit((byte)2);
        (buttonPanel.getStyle()).setPadding(1, 1, 0, 0);
        buttonPanel.addCell(new Button2(""));
        buttonPanel.addCell(addImageButton);
        buttonPanel.addCell(backButton);
        buttonPanel.addCell(new Button2(""));
        statPanel.addRegion("Center", buttonPanel);
        setLayout(new BorderLayout());
        Panel panel = new Panel(new BorderLayout());
        // The header is the first child of componenthost1, placed inside a new padded
        // ComponentHost in the North region.
        Component componenthost2 = new ComponentHost(componenthost1.getComponentAt(0));
        Style style = componenthost2.getStyle();
        style.setPaddingUnit((byte)2);
        style.setPadding(1, 2, 1, 0);
        panel.place("Center", componenthost2);
        addRegion("North", panel);
        addRegion("Center", contentPanel);
        addRegion("South", statPanel);
        IwMobileApp iwApp = IwMobileApp.getInstance();
        iwApp.showDebugMenu(this, 1);
	}

	/**
	 * Starts disabled with the matching icon. Later changes come from refreshNavigation, which
	 * sets state and icon together because the icon is chosen from isEnabled.
	 */
	private Button2 createNextButton() {
		Button2 button = new Button2("");
		(button.getStyle()).setPaddingUnit((byte) 2);
		(button.getStyle()).setPadding(2, 2, 3, 2);
		button.setEnabled(false);
		button.setIcon(getNextIcon(button.isEnabled()));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionevent) {
				try {
					// findNextId returns the current ID at the last image, so a press there
					// re-shows the same image. It returns null only when nothing is selected and
					// the list is empty.
					Long id = findNextId();
					
                    if (id != null)
                        showImage(null, id);
				} catch (final Exception exception) {
					MessageBox
							.show(MessageType.ERROR, DialogOptions.OK,
									(new StringBuilder())
											.append("Erro ao exibir imagem.\n")
											.append(exception.getMessage())
											.toString());
				}
			}
		});
		return button;
	}
	
	private Button2 createBackButton()
	{
		Style style = StyleFactory.getInstance().styleFor(
				"Button");
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);
		Icon icon = IconFactory.createIcon('\ue5c4', style);
		icon = icon.scale(100);
		Button2 button = new Button2("Voltar", icon);
		(button.getStyle()).setAlignment(4);
		button.setTextPosition(2);
		Style style1 = button.getPressedStyle();
		style1.setBorder(Font.createRound(64, 0, 8));
		style1.setBgColor(ColorPalette.colorForestGreen);
		style1.setFgColor(Colors.white);
		Style style3 = button.getDisabledStyle();
		style3.setBorder(Font.createRound(64, 0, 8));
		style3.setBgColor(Colors.lightGray);
		style3.setFgColor(Colors.lightGray);
		(button.getStyle()).setAlignment(4);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionevent) {
				// Goes back by running the current form's back command with a null event.
				Application.getInstance().getCurrentForm().getBackCommand().actionPerformed(null);
			}
		});
		return button;
	}
	
	private Button2 createAddButton()
	{
		Style style = StyleFactory.getInstance().styleFor(
				"Button");
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);
		char ebcode = 58386;
		//atenção, código para iOS é outro
		if (IwMobileApp.getInstance().isIosDevice())
		{
			ebcode = 58287;
		}
		// The same code point is passed to stateIcon at the end of this method, so the enabled
		// icon set there uses the same glyph.
		Icon icon = IconFactory.createIcon(ebcode, style);
		icon = icon.scale(100);
		Button2 button = new Button2("Adic. Imagem", icon);
		button.setTextPosition(2);
		(button.getStyle()).setAlignment(4);
		Style style1 = button.getPressedStyle();
		style1.setBorder(Font.createRound(64, 0, 8));
		style1.setBgColor(ColorPalette.colorForestGreen);
		style1.setFgColor(Colors.white);
		Style style3 = button.getDisabledStyle();
		style3.setBorder(Font.createRound(64, 0, 8));
		style3.setBgColor(Colors.lightGray);
		style3.setFgColor(Colors.lightGray);
		Style style4 = button.getSelectedStyle();
		style4.setBorder(Font.createRound(64, 0, 8));
		style4.setBgColor(Colors.lightGray);
		style4.setFgColor(Colors.lightGray);
		(button.getStyle()).setPaddingUnit((byte) 2);
		(button.getStyle()).setPadding(0, 0, 0, 0);
		(button.getStyle()).setAlignment(4);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionevent) {
				// Read before the dialog opens, so the delete branch acts on the image that was on
				// screen when the button was pressed.
				Long selected = getSelectedId();
				// The dialog is told whether an image is selected. Selection 0 takes a photo, 1
				// opens the gallery, 2 deletes, and any other value does nothing.
				final OriginSelectDialog ds = new OriginSelectDialog(selected != null);
				ds.show();
				int selectedIdx = ds.getSelection();
				if (selectedIdx == 0) {
					imagePath = Camera.capturePhoto(480, -1);
					try{
						
						// A null path, or one that trims to ".", counts as no photo. Otherwise the
						// file is scaled down and passed to showImage as a local path, which
						// uploads it.
						if (imagePath != null && !".".equals(imagePath.trim())){
							imagePath = com.iw.mobile.IwMobileApp.getInstance().scaleDownImage(imagePath); 
							showImage(imagePath, null);
						}
	                }
	                catch (final Exception exception2) {
	                	MessageBox.show(MessageType.ERROR, DialogOptions.OK, (new StringBuilder()).append("Erro ao formatar imagem.\n[").append(exception2.getMessage()).append("]").toString());
					}

				} else if (selectedIdx == 1) {
					// The gallery hands back the chosen path as the event source; a null event is
					// ignored.
					final ActionListener fc = new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent actionevent) {
							if (actionevent != null) {
								imagePath = (String) actionevent.getSource();
								try{
									
									if (imagePath != null && !".".equals(imagePath.trim())){
										imagePath = com.iw.mobile.IwMobileApp.getInstance().scaleDownImage(imagePath); 
										showImage(imagePath, null);
									}
				                }
				                catch (final Exception exception2) {
				                	MessageBox.show(MessageType.ERROR, DialogOptions.OK, (new StringBuilder()).append("Erro ao formatar imagem.\n[").append(exception2.getMessage()).append("]").toString());
								}
							}
						}
					};
					
					Application.getInstance().openGallery(fc, 0);
				} else if (selectedIdx == 2) {
					try {
						// deleteImage only marks the row removed. Reloading the list drops the ID
						// through the Removed filter in loadImageIds, and then the first remaining
						// image is shown, or the placeholder through showImage(null, null).
						deleteImage(selected);
						imageIds = loadImageIds();
                        if (!imageIds.isEmpty())
                            showImage(null, imageIds.get(0));
                        else
                            showImage(null, null);
					} catch (Exception exception) {
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, exception.getMessage());
					}
				}
			}

		});
		button.setEnabled(true);
		// Replaces the icon given at construction with the enabled-state icon for the same code
		// point.
		button.setIcon(app.model.ComponentFactory.stateIcon(button.isEnabled(), ebcode));
		return button;
	}
	
	private Icon getPreviousIcon(boolean flag)
	{
		return app.model.ComponentFactory.stateIcon(flag, '\ue5e0');
	}
	
	/**
	 * Selects the ID column of GlbImage rows whose IDREFERENCE is this occurrence's ID and whose
	 * REFERENCETYPE is 31, with an extra WHERE text that excludes removed rows. The same 31 is
	 * sent as the reference type when showImage uploads, so new images show up in this list. Any
	 * error is shown in a dialog and an empty list is returned, so callers never receive null.
	 */
	private ArrayList<Long> loadImageIds()
    {
        try {
            RecordSet recordset = app.model.ComponentFactory.fieldList("ID");
            DataField datafield = new DataField("IDREFERENCE", "Long", (Long)occurrence.getField("ID").getValue());
            DataField datafield1 = new DataField("REFERENCETYPE", "Integer", Integer.valueOf(31));
            String s = "(Removed is null OR Removed = 0)";
            DataField datafield2 = new DataField("WHERE", "String", s);
            Record record = new Record();
            record.add(datafield);
            record.add(datafield1);
            record.add(datafield2);
            RecordSet recordset1 = new RecordSet();
            recordset1.add(record);
            recordset1 = app.model.ComponentFactory.select(dataSession, "GlbImage", recordset, recordset1, "ID");
            ArrayList<Long> _imageIds = new ArrayList<Long>();
            // A null result set is handled the same as an empty one.
            if (recordset1 != null && !recordset1.rows.isEmpty())
            {
                for (Record evalImage : recordset1.rows)
                {
                    Long imageId  = (Long) (evalImage.getField("ID").getValue());
                    _imageIds.add(imageId);
                }
            }
            return _imageIds;
        }
        catch (Exception exception)
        {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter lista de imagens da ocorrência.\n" + exception.getMessage());
        }
        return new ArrayList<Long>();
    }
	
	private Long getSelectedId(){
		return selectedId;
	}
	
	private Icon getNextIcon(boolean flag)
	{
		return app.model.ComponentFactory.stateIcon(flag, '\ue5e1');
	}
	
	/**
	 * For imageIds [7, 9, 12] with 9 selected, the loop stops at index 1, the increment gives 2,
	 * and 12 is returned. With 12 selected the index becomes 3, out of range, so 12 itself comes
	 * back. A selected ID missing from the list also ends at size and returns itself. With nothing
	 * selected, it returns the first ID, or null for an empty list.
	 */
	private Long findNextId() throws Exception
    {
        Long id = getSelectedId();
        if (getSelectedId() != null)
        {
        	int _xSelected = -1;
            for(Long imageId : imageIds){
            	_xSelected++;
                //temos que encontrar o índice correto do próximo elemento
                if (imageId.longValue() == getSelectedId().longValue())
                    break;
            }
            _xSelected++;
            if(_xSelected < imageIds.size()){
                id = (Long) imageIds.get(_xSelected);
            }
        } else if (!imageIds.isEmpty())
            id = (Long) imageIds.get(0);
            
        return id;
    }
	
	/**
	 * Mirror of findNextId. For [7, 9, 12] with 9 selected, the loop stops at index 1 and 7 is
	 * returned, while at index 0 the current ID comes back. A selected ID missing from the list
	 * leaves the index at size - 1, so with at least two entries the next-to-last ID is returned.
	 * With nothing selected, it returns the first ID or null.
	 */
	private Long findPreviousId() throws Exception
    {
        Long id = getSelectedId();
        if (getSelectedId() != null)
        {
        	int _xSelected = -1;
            for (Long imageId : imageIds){
            	_xSelected++;
                if (getSelectedId().longValue() == imageId.longValue())
                    break;
            }
            if (_xSelected > 0)
                id = (Long) imageIds.get(_xSelected - 1);
        } else if (!imageIds.isEmpty())
            id = (Long) imageIds.get(0);
        return id;
    }
	
	/**
	 * Reloads imageIds first so that uploads and deletions count, then asks both finders where a
	 * step would land.
	 */
	private void refreshNavigation() {
        try {
            imageIds = loadImageIds();
            Long previousId = getSelectedId();
            Long previous = findPreviousId();
            Long next = findNextId();
            // Both arrow conditions reduce to the same test: a non-null target that differs from
            // the current selection. For [7, 9, 12] with 7 selected, previous is disabled and next
            // is enabled. With nothing selected, both finders return the first ID, so both arrows
            // are enabled whenever the list is non-empty.
            previousButton.setEnabled((previous != null && previousId == null)
                    || (previous != null && previousId != null && previous
                            .longValue() != previousId.longValue()));
            // The icons are set after setEnabled because each one is chosen from isEnabled.
            previousButton.setIcon(getPreviousIcon(previousButton.isEnabled()));
            nextButton.setEnabled((next != null && (previousId == null || next.longValue() != previousId.longValue()))); 
            nextButton.setIcon(getNextIcon(nextButton.isEnabled()));
        } catch (Exception exception) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK,
                    "Erro ao obter imagens.\n" + exception.getMessage());
        }
    }
	
    /**
     * Soft delete that updates the GlbImage row with REMOVED set to 1, so the Removed filter in
     * loadImageIds leaves it out. The confirmation dialog and removedFlag are reached only if the
     * update does not throw.
     */
    private void deleteImage(Long imageId) throws Exception
    {
        Record record = new Record();
        record.add(new DataField("ID", "Long", imageId));
        record.add(new DataField("REMOVED", "Integer", Integer.valueOf(1)));
        record.add(new DataField("_NEWROW", "Integer", Integer.valueOf(0)));
        record.add(new DataField("_KEYNAME", "String", "ID"));
        RecordSet recordset = new RecordSet();
        recordset.add(record);
        app.model.ComponentFactory.update(dataSession, "GlbImage", recordset);
        MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Imagem removida !");
        removedFlag = 1;
    }
    
    private void setSelectedId(Long id){
    	selectedId = id;
    }
	
	/**
	 * Handles three cases. With s null and an ID, a stored image is shown, downloaded into
	 * LocalCache first under a name built from the occurrence and image IDs if that name is
	 * absent. With s non-null, the local file is uploaded through downloadImage and the new server
	 * ID is used. With both null, the placeholder is shown. Exceptions from fetching or uploading
	 * propagate, and every path that returns normally ends in refreshNavigation.
	 */
	private void showImage(String s, Long id) throws Exception {
		Long newId = null;
        if (s == null && id != null)
        {
            String s_3 = com.iw.mobile.IwMobileApp.getInstance().belongingsExceptionImageName(((Long)occurrence.getField("ID").getValue()).toString(), id.toString());
            if(!LocalCache.getInstance().exists(s_3)){
                	    ImageDownloader imagedownloader = new ImageDownloader();
                	    String strHomeUrl = IwMobileApp.getInstance().getActiveService().getSettings().getServer().getHomeUrl();
                	    String fingerprint = IwMobileApp.getInstance().buildEvaluationUrl(id);
                	    imagedownloader.download(strHomeUrl, fingerprint, s_3, true);
        	}
            currentImage = Icon.load(LocalCache.getInstance().read(s_3));
            setSelectedId(id);
        } else
        if (s != null)
        {
            // Uploads with reference type 31, the same value loadImageIds filters on, so the new
            // ID appears after the reload in refreshNavigation.
            newId = downloadImage(s, "", (Long) occurrence.getField("ID").getValue(), 31L);
            String s_3 = com.iw.mobile.IwMobileApp.getInstance().belongingsExceptionImageName(((Long)occurrence.getField("ID").getValue()).toString(), newId.toString());
            if(!LocalCache.getInstance().exists(s_3)){
        	    ImageDownloader imagedownloader = new ImageDownloader();
        	    String strHomeUrl = IwMobileApp.getInstance().getActiveService().getSettings().getServer().getHomeUrl();
        	    String fingerprint = IwMobileApp.getInstance().buildEvaluationUrl(newId);
        	    imagedownloader.download(strHomeUrl, fingerprint, s_3, true);
                currentImage = Icon.load(LocalCache.getInstance().read(s_3));
        	}
            setSelectedId(newId);
        } else
        {
            currentImage = null;
        }
        // Placeholder path: the empty-state button reappears and imageDisplay is hidden. Clearing
        // selectedId makes both finders treat the panel as having no selection.
        if (currentImage == null)
        {
            imageButton.setIcon(imageIcon);
            imageButton.setVisible(true);
            imageButton.setHidden(false);
            imageDisplay.setVisible(false);
            imageDisplay.setHidden(true);
            imageDisplay.revalidate();
            setSelectedId(null);
        } else
        {
            try {
                // Widget changes happen on the UI thread. Off that thread they are queued with
                // runLater, and otherwise applied at once; both blocks perform the same steps.
                if (!Application.getInstance().isUiThread())
                {
                    Runnable runnable = new Runnable() {

                        @Override
                        public void run() {
                            imageButton.setVisible(false);
                            imageButton.setHidden(true);
                            imageDisplay.placeImage("Center", currentImage);
                            imageDisplay.setVisible(true);
                            imageDisplay.setHidden(false);
                            imageDisplay.revalidate();
                        }
                    };
                    // The Runnable runs later, so refreshNavigation below can run before the
                    // picture is placed.
                    Application.getInstance().runLater(runnable);
                } else
                {
                    imageButton.setVisible(false);
                    imageButton.setHidden(true);
                    imageDisplay.placeImage("Center", currentImage);
                    imageDisplay.setVisible(true);
                    imageDisplay.setHidden(false);
                    imageDisplay.revalidate();
                }
            }
            catch(Exception exception)
            {
                // If placing the image throws, the placeholder comes back, but selectedId keeps
                // the ID set above.
                imageButton.setIcon(imageIcon);
                imageButton.setVisible(true);
                imageButton.setHidden(false);
                imageDisplay.setVisible(false);
                imageDisplay.setHidden(true);
                imageDisplay.revalidate();
            }
        }
        refreshNavigation();
    }
	
    /**
     * Uploads the file at localUri through the active service's uploadImage, under the current
     * session key and the given reference, and returns the ID found in the map the service
     * returns.
     */
    private Long downloadImage(final String localUri, String description,
            Long idReference, Long idReferenceType) throws Exception {
        
        Long gm_id = null;
        String sessionKey;
        
        sessionKey = IwMobileApp.getInstance().getActiveService().getSession().getKey();
        
        try {
            java.util.Date dateNow = new java.util.Date();
                        
            // The loop keeps the value of the last key the iterator yields, so with several
            // entries the result depends on the map's iteration order. An empty map leaves gm_id
            // null, which turns into the exception below.
            Map<String, Long> h = IwMobileApp.getInstance().getActiveService().uploadImage(sessionKey,
                                idReference, idReferenceType, description, localUri);
            Iterator<String> itKeys = h.keySet().iterator();   
            while(itKeys.hasNext()) {   
                String key = itKeys.next();   
                Object value = h.get(key);   
                gm_id = (Long) value;
            }
            if (gm_id == null) {
                throw new Exception("Erro ao carregar o arquivo");
            }
        } catch (Exception e) {
            // A ServiceException keeps its error. Any other failure without a message becomes a
            // ServiceException with an empty ServiceError; one with a message is rethrown as is.
            if (e instanceof ServiceException) {
                throw new ServiceException(((ServiceException) e).getError());
            }
            if (e.getMessage() == null) {
                throw new ServiceException(new ServiceError());
            }
            throw e;
        }       
        return gm_id;
    }

	/**
	 * Puts the placeholder button and imageDisplay side by side; showImage makes one of them
	 * visible and hides the other. It also sets imageIcon, which showImage reuses whenever it
	 * restores the placeholder.
	 */
	private Panel createImageArea()
    {
        Panel panel = new Panel(BoxLayout.horizontal());
        Border spacing = Border.line(5, Colors.lightGray);
        (panel.getStyle()).setSpacing(Border.combine(spacing, spacing, spacing, spacing));
        (panel.getStyle()).setPaddingUnit((byte)2);
        (panel.getStyle()).setPadding(2, 2, 2, 2);
        Style style = StyleFactory.getInstance().styleFor("Button");
        style.setFgColor(Colors.lightGray);
        style.setBgColor(Colors.lightGray);
        style.setAlignment(4);
        imageIcon = (imageIcon = IconFactory.createIcon('\ue3ad', style)).scale(256);
        imageButton = new Button2("", imageIcon);
        panel.add(imageButton);
        imageDisplay = new Panel(new BorderLayout());
        imageDisplay.setVisible(true);
        imageDisplay.setHidden(false);
        panel.add(imageDisplay);
        return panel;
    }
	
	/**
	 * Same pattern as createNextButton. findPreviousId returns the current ID at the first image,
	 * so a press there re-shows it.
	 */
	private Button2 createPreviousButton()
    {
        Button2 button = new Button2("");
        (button.getStyle()).setPaddingUnit((byte)2);
        (button.getStyle()).setPadding(2, 2, 2, 3);
        button.setEnabled(false);
        button.setIcon(getPreviousIcon(button.isEnabled()));
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionevent)
            {
                try
                {
                    Long id = findPreviousId();
                    if(id != null)
                    	showImage(null, id);
                }
                catch(Exception exception)
                {
                    MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao exibir imagem.\n" + exception.getMessage());
                }
            }
        });
        return button;
    }
 }
