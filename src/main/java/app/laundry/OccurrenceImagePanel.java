/*
 * Shows the images attached to one occurrence record one at a time, with previous and next arrows
 * and a button that adds an image from the camera or gallery or removes the shown one. The
 * constructor queries the occurrence's image ids, builds the image area and arrows, and shows the
 * first image if there is one. Every image change goes through showImage, which fetches the
 * picture into the local cache when it is absent, swaps the placeholder button for the viewer
 * panel, records the selected id and ends in updateNavButtons. New images are uploaded by
 * storeImage before they are shown, and removal sets a REMOVED flag that the id query then filters
 * out.
 */
package app.laundry;

import app.admission.OriginSelectDialog;
import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import api.DataField;
import api.ImageDownloader;
import api.Record;
import api.RecordSet;
import api.ServiceError;
import api.ServiceException;
import api.Session2;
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
import ui.Application;
import ui.Font;
import ui.Button2;
import ui.Component;
import ui.Icon;
import ui.IconFactory;
import ui.ComponentHost;
import ui.Panel;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class OccurrenceImagePanel extends StatusPanel {
	private Panel imageViewer;
	private Icon placeholderIcon;
	private Button2 imageButton;
	/**
	 * Id of the image on screen; showImage sets it and resets it to null whenever the placeholder
	 * is shown, and the add button's remove option and both id searches read it.
	 */
	private Long selectedId;
	/**
	 * Starting index for the search loops in findNextId and findPrevId, so their first increment
	 * lands on index 0.
	 */
	public final int emptyIndex = -1;
	/**
	 * Set to 1 by removeImage after a successful removal.
	 */
	private int removed = emptyIndex;
	/**
	 * Path of the last captured or chosen picture, after scaleDownImage has rewritten it.
	 */
	private String imagePath = null;
	/**
	 * Last icon loaded by showImage; null makes showImage show the placeholder instead of the
	 * viewer.
	 */
	Icon currentImage = null;
	Session2 dataSource;
	private final Record occurrenceRecord;
	/**
	 * Image ids of this occurrence, in the order the query returns them; reloaded after removal
	 * and on every updateNavButtons call.
	 */
	private ArrayList<Long> imageIds;
	private final Button2 backButton;
	private final Button2 addImageButton;
	private Panel mainPanel;
	private Button2 nextButton;
	private Button2 prevButton;
	private Panel navPanel;
	private Panel imageArea;
	
	public OccurrenceImagePanel(Session2 dataSource, String title, ComponentHost exitPanel, ComponentHost mainPanel, Record record) {
		super();
		
		setTitle(title);
		setTransitionIn(CommonTransitions.defaultTransition());
		setTransitionOut(CommonTransitions.defaultTransition());
		
		this.dataSource = dataSource;
		this.occurrenceRecord = record;
		// Loaded first because the arrow logic and the first showImage call below read this list;
		// on failure it is an empty list, never null.
		this.imageIds = loadImageIds();
				
		backButton = createBackButton();
		addImageButton = createAddImageButton();
		this.mainPanel = new Panel(BoxLayout.vertical());
		this.mainPanel.setScrollableY(true);
		this.mainPanel.setScrollableX(false);
		
		// Both arrows must exist before showImage runs, since it ends in updateNavButtons, which
		// sets their enabled state and icons.
		this.nextButton = createNextButton();
		this.prevButton = createPrevButton();
		navPanel = new Panel(BoxLayout.horizontal());
		navPanel.add(prevButton).add(nextButton);
		
		// createImageArea fills imageButton, imageViewer and placeholderIcon, which showImage
		// uses, so it must come before the call below.
		imageArea = createImageArea();
		// With no images, showImage is not called, so the arrows stay disabled from creation and
		// the placeholder stays in place.
		try {
			if(!imageIds.isEmpty()) {
				showImage(null, imageIds.get(0));
			}
		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao exibir imagem da ocorrência.\n[" + e.getMessage() + "]");
		}
		
		//adiciona imageArea e navPanel no mainPanel
		this.mainPanel.add(imageArea);
		this.mainPanel.add(navPanel);
		
		Border borderSpacing = Border.line(2, Colors.lightGray);
		Border spacing = Border.none();
		
		Panel buttonPanel = new Panel(new BorderLayout());
		buttonPanel.getStyle().setSpacing(Border.combine(borderSpacing, spacing, spacing, spacing));
		buttonPanel.getStyle().setPaddingUnit((byte)2);
		buttonPanel.getStyle().setPadding(1, 0, 0,0);
		
		// Empty buttons fill the outer two of the four grid cells, leaving the add and back
		// buttons in the two middle cells.
		Panel buttonContainer = new Panel(new GridLayout(1, 4));
		buttonContainer.getStyle().setPaddingUnit((byte)2);
		buttonContainer.getStyle().setPadding(1, 1, 0,0);
		buttonContainer.addComponent(new Button2(""));
		buttonContainer.addComponent(addImageButton);
		buttonContainer.addComponent(backButton);
		buttonContainer.addComponent(new Button2(""));
		
		//Adiciona o container de botões no painel de botões
		buttonPanel.add("Center", buttonContainer);		
		
		setLayout(new BorderLayout());
		
		Panel northPanel = new Panel(new BorderLayout());
		// Here mainPanel is the constructor parameter, which shadows the field, so this wraps the
		// first child of the host passed in, not the panel built above.
		Component imagePanel = new ComponentHost(mainPanel.getComponentAt(0));
		Style borderSty = imagePanel.getStyle();
		borderSty.setPaddingUnit((byte)2);
		borderSty.setPadding(1, 2, 1, 0);
		northPanel.addComponent("Center", imagePanel);		
		
		add("North", northPanel);
		add("Center", this.mainPanel);
		add("South", buttonPanel);
		
		IwMobileApp.getInstance().showDebugMenu(this, 1);
	}
	
	private Button2 createNextButton() {
		Button2 button = new Button2("");
		button.getStyle().setPaddingUnit((byte)2);
		button.getStyle().setPadding(2,2,3,2);
		button.setEnabled(false);
		button.setIcon(createNextIcon(button.isEnabled()));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				try {
					Long selectedIdId = findNextId();
					if(selectedIdId != null)
						showImage(null,selectedIdId);
				} catch (Exception e) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao exibir imagem."+"\n"+e.getMessage());
				}
			}
		});
		
		return button;
	}
	
	private Button2 createBackButton() {
		Style style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);

		Icon icon = IconFactory.create('\ue5c4', style).scaled(100);

		
		Button2 button = new Button2("Voltar", icon);
		button.getStyle().setAlignment(4);
		button.setTextPosition(2);

		Style bs = button.getPressedStyle();
		bs.setBorder(Font.rounded(64, 0, 8));
		bs.setBgColor(ColorPalette.colorForestGreen);
		bs.setFgColor(Colors.white);

		bs = button.getDisabledStyle();
		bs.setBorder(Font.rounded(64, 0, 8));
		bs.setBgColor(Colors.lightGray);
		bs.setFgColor(Colors.lightGray);
		
		button.getStyle().setAlignment(4);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Runs the current form's back command with a null event, the same path as the
				// platform's back action.
				Application.getInstance().getCurrentForm().getBackCommand().actionPerformed(null);
			}
		});
		
		return button;
	}
	
	private Button2 createAddImageButton() {
		Style style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);
		
		char createIconId = '\ue412';
		if (IwMobileApp.getInstance().isIosDevice()) {
			// iOS
			createIconId = '\ue3af';
		}
		Icon icon = IconFactory.create(createIconId, style).scaled(100);
		Button2 button = new Button2("Adic. Imagem", icon);
		
		button.setTextPosition(2);
		button.getStyle().setAlignment(4);
		Style bs = button.getPressedStyle();
		bs.setBorder(Font.rounded(64, 0, 8));
		bs.setBgColor(ColorPalette.colorForestGreen);
		bs.setFgColor(Colors.white);

		bs = button.getDisabledStyle();
		bs.setBorder(Font.rounded(64, 0, 8));
		bs.setBgColor(Colors.lightGray);
		bs.setFgColor(Colors.lightGray);
		
		bs = button.getSelectedStyle();
		bs.setBorder(Font.rounded(64, 0, 8));
		bs.setBgColor(Colors.lightGray);
		bs.setFgColor(Colors.lightGray);
		
		button.getStyle().setPaddingUnit((byte) 2);
		button.getStyle().setPadding(0, 0, 0, 0);
		button.getStyle().setAlignment(4);
		
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// The selection is read before the dialog opens, so the remove option acts on the
				// image that was on screen when the button was pressed.
				Long selectedId = getSelectedId();
				boolean bImageSelected = selectedId != null;
				OriginSelectDialog decDialog = new OriginSelectDialog(bImageSelected);
				decDialog.show();
				int decision = decDialog.getSelection();
				if (decision == 0) {
					// Take Image by Camera
					imagePath = Camera.capturePhoto(480, -1);

					try {
						// A null path, or one that trims to just ".", is ignored; otherwise the
						// scaled copy is uploaded and shown by showImage.
						if (imagePath != null && !".".equals(imagePath.trim())) {
							imagePath = IwMobileApp.getInstance().scaleDownImage(imagePath);
							showImage(imagePath,null);
						}
					} catch (Exception ce) {
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao formatar imagem.\n["+ce.getMessage()+"]");
					}

				} else if (decision == 1) {
					// Choose an existing image
					ActionListener al = new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent ev) {
							// The gallery reports the chosen file path as the event source; a null
							// event is ignored.
							if (ev != null) {
								imagePath = (String) ev.getSource();

								try {
									if (imagePath != null
											&& !".".equals(imagePath.trim())) {
										imagePath = IwMobileApp.getInstance().scaleDownImage(imagePath);
										showImage(imagePath,null);
									}
								} catch (Exception ce) {
									MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao formatar imagem.\n["+ce.getMessage()+"]");
								}
							}
						}
					};

					// The gallery call returns at once; the upload happens later, inside the
					// listener above.
					Application.getInstance().openGallery(al, 0);
				} else if (decision == 2) {
					//Remover imagem
					try {
						// Removal is followed by a reload of the ids so the removed image drops
						// out of the list before the first remaining one is shown.
						removeImage(selectedId);
						
						imageIds = loadImageIds();
						
						// showImage(null, null) sets currentImage to null, which brings back the
						// placeholder and clears the selected id.
						if(imageIds.isEmpty()) {
							//Nenhuma imagem existente
							showImage(null, null);
						}else {
							//Exibe primeira imagem após a remoção
							showImage(null, imageIds.get(0));
						}
					} catch (Exception e) {	
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
					}
				}
			}
		});
		
		button.setEnabled(true);
		button.setIcon(ComponentFactory.createIcon(button.isEnabled(), createIconId));
		return button;
	}
	
	private Icon createPrevIcon(boolean enabled) {
		return ComponentFactory.createIcon(enabled, '\ue5e0');
	}
	
	/**
	 * Queries the GlbImage table for the ID column of rows tied to this occurrence, and returns
	 * the ids as a fresh list; any failure shows a message and yields an empty list.
	 */
	private ArrayList<Long> loadImageIds() {
		try {
			RecordSet rsImg = ComponentFactory.createFieldList("ID");
					
			// Filters on the occurrence's own ID; assumes the record holds an ID field with a Long
			// value.
			DataField dfIdRef = new DataField("IDREFERENCE", "Long", (Long) occurrenceRecord.getField("ID").getValue());
			// The same value 23 is passed as 23L to storeImage in showImage; the two must stay
			// equal for uploaded images to match this filter.
			DataField dfTypeRef = new DataField("REFERENCETYPE", "Integer", 23);
			// Excludes rows whose Removed flag removeImage has set to 1.
			DataField dfWhere = new DataField("WHERE", "String", "(Removed is null OR Removed = 0)");
			Record recImg = new Record();
			recImg.add(dfIdRef);
			recImg.add(dfTypeRef);
			recImg.add(dfWhere);
			
			RecordSet rsCondition = new RecordSet();
			rsCondition.add(recImg);
			
			RecordSet rsReturn = ComponentFactory.query(dataSource, "GlbImage",rsImg, rsCondition, "ID");
			ArrayList<Long> idsList = new ArrayList<Long>();
			
			// A null result or one with no rows both give an empty list.
			if((rsReturn != null) && !rsReturn.records.isEmpty()) {
				for (Record rImg: rsReturn.records) {
					idsList.add((Long) rImg.getField("ID").getValue());
				}
			}
			return idsList;
		}catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter lista de imagens da ocorrência.\n" + e.getMessage());
			ArrayList<Long> emptyList = new ArrayList<Long>();
			return emptyList;
		}
	}
	
	private Long getSelectedId() {
		return this.selectedId;
	}
	
	private Icon createNextIcon(boolean enabled) {
		return ComponentFactory.createIcon(enabled, '\ue5e1');
	}
	
	/**
	 * Returns the id after the selected one, the first id when nothing is selected, or the
	 * selected id itself when there is no later one. For ids [10, 20, 30] with 20 selected, the
	 * loop stops at index 1, the increment gives 2, and 30 is returned; with 30 selected, index 3
	 * is not below 3, so 30 comes back.
	 */
	private Long findNextId() throws Exception{
		Long currentId = getSelectedId();
		//Exibir primeira imagem
		if(getSelectedId() == null) {
			if(!imageIds.isEmpty())
			currentId = imageIds.get(0);
		//Exibir próxima imagem		
		}else {
			int currentIndex = emptyIndex;
			for(Long id: imageIds) {
				currentIndex++;
				if(getSelectedId().longValue() == id.longValue()) {
					break;
				}
			}
			// Moves from the match to the next position; if the id was not found, the loop ended
			// at size minus 1 and this gives size, so the selected id is returned.
			currentIndex++;
			if(currentIndex < imageIds.size()) {
				currentId = imageIds.get(currentIndex);
			}
		}
		return currentId;
	}
	
	/**
	 * Mirror of findNextId: returns the id before the selected one, the first id when nothing is
	 * selected, or the selected id when it is already first. For [10, 20, 30] with 20 selected,
	 * the match is at index 1 and 10 is returned; with 10 selected, index 0 fails the test and 10
	 * comes back.
	 */
	private Long findPrevId() throws Exception{
		Long currentId = getSelectedId();
		//Exibir primeira imagem
		if(getSelectedId() == null) {
			if(!imageIds.isEmpty())
			currentId = imageIds.get(0);
		//Exibir imagem anterior
		}else {
			int currentIndex = emptyIndex;
			for(Long id: imageIds) {
				currentIndex++;
				if(getSelectedId().longValue() == id.longValue()) {
					break;
				}
			}
			if(currentIndex > 0) {
				currentId = imageIds.get(--currentIndex);
			}
		}
		
		return currentId;
	}
	
	/**
	 * Reloads the ids, then enables each arrow only when its search gives a non-null id that
	 * differs from the selected one (or any id when nothing is selected), and redraws its icon to
	 * match.
	 */
	private void updateNavButtons() {
		try {
			imageIds = loadImageIds();
			Long currentId = getSelectedId();
			Long prevId = findPrevId();
			Long nextId = findNextId();
			
			Button2 tempButton = prevButton;
			// At the first image findPrevId returns the selected id itself, so the ids compare
			// equal and the previous arrow is disabled.
			tempButton.setEnabled((prevId != null) && (currentId == null) || (prevId != null) && (currentId != null) && (prevId.longValue() != currentId.longValue()));
			tempButton.setIcon(createPrevIcon(tempButton.isEnabled()));
			
			tempButton = nextButton;
			tempButton.setEnabled((nextId != null) && (currentId == null) || (nextId != null) && (currentId != null) && (nextId.longValue() != currentId.longValue()));
			tempButton.setIcon(createNextIcon(tempButton.isEnabled()));
			
		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter imagens.\n" + e.getMessage());
		}
	}
	
	/**
	 * Soft removal: sends one record to the GlbImage update setting REMOVED to 1 for this ID, and
	 * confirms with an information box before returning.
	 */
	private void removeImage(Long currentId) throws Exception{
		Record r = new Record();
		r.add(new DataField("ID", "Long", currentId));
		r.add(new DataField("REMOVED", "Integer", 1));
		r.add(new DataField("_NEWROW", "Integer", 0));
		r.add(new DataField("_KEYNAME", "String", "ID"));
		
		RecordSet rs = new RecordSet();
		rs.add(r);
		
		// Call the update API
		ComponentFactory.update(dataSource, "GlbImage",rs);
		MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Imagem removida !");
		removed = 1;
	}
	
	private void setSelectedId(Long selectedId) {
		this.selectedId = selectedId;
	}
	
	/**
	 * Shows a stored image when only an id is given, uploads and then shows a new image when a
	 * path is given, and shows the placeholder when both are null. Each image is read from the
	 * local cache under a key built from the occurrence id and image id, and is downloaded first
	 * when the key is missing.
	 */
	private void showImage(String path, Long imageId) throws Exception{
		Long imageIdToShow;
		//Carrega imagem do banco de dados
		if((path == null) && (imageId != null)) {
			String key = IwMobileApp.getInstance().clothExceptionImageName(((Long) occurrenceRecord.getField("ID").getValue()).toString(),imageId.toString());
			// The download is skipped when the cache already has the key, so an image is fetched
			// from the server once per key.
			if(!LocalCache.getInstance().exists(key)) {
				ImageDownloader imageDown = new ImageDownloader();
				imageDown.download(IwMobileApp.getInstance().getActiveService().getConnection().getResources().getServerUrl(),
						IwMobileApp.getInstance().buildEvaluationUrl(imageId),
						key,
						true);
			}
			currentImage = Icon.fromStream(LocalCache.getInstance().open(key));
			imageIdToShow = imageId;
			setSelectedId(imageIdToShow);
		//Associa a nova imagem armazenada a ocorrência no banco de dados
		}else if(path != null) {
			// The occurrence id and 23L go to the upload; the returned id replaces the path for
			// building the cache key.
			Long imageIdStored = storeImage(path,"",
					(Long) occurrenceRecord.getField("ID").getValue(), 23L);
			
			String key = IwMobileApp.getInstance().clothExceptionImageName(((Long) occurrenceRecord.getField("ID").getValue()).toString(),imageIdStored.toString());
			
			if(!LocalCache.getInstance().exists(key)) {
				ImageDownloader imageDown = new ImageDownloader();
				imageDown.download(IwMobileApp.getInstance().getActiveService().getConnection().getResources().getServerUrl(),
						IwMobileApp.getInstance().buildEvaluationUrl(imageIdStored),
						key,
						true);
				
				currentImage = Icon.fromStream(LocalCache.getInstance().open(key));
			}
			imageIdToShow = imageIdStored;
			setSelectedId(imageIdToShow);
		//Exibir nenhuma imagem
		}else {
			currentImage = null;
		}
		
		// Shows the placeholder and clears the selection, so the arrows treat the state as having
		// nothing selected.
		if(currentImage == null) {
			this.imageButton.setIcon(placeholderIcon);
			this.imageButton.setVisible(true);
			this.imageButton.setHidden(false);
			this.imageViewer.setVisible(false);
			this.imageViewer.setHidden(true);
			this.imageViewer.revalidate();
			setSelectedId(null);
		}else {
			try {
				// On the UI thread the components are changed directly; from any other thread the
				// same steps are queued with runLater.
				if (Application.getInstance().isUiThread()) {
					this.imageButton.setVisible(false);
					this.imageButton.setHidden(true);
					this.imageViewer.addImage("Center", currentImage);
					this.imageViewer.setVisible(true);
					this.imageViewer.setHidden(false);
					this.imageViewer.revalidate();
				} else {

					Runnable finishTask = new Runnable() {
						@Override
						public void run() {
							OccurrenceImagePanel.this.imageButton.setVisible(false);
							OccurrenceImagePanel.this.imageButton.setHidden(true);
							OccurrenceImagePanel.this.imageViewer.addImage("Center", currentImage);
							OccurrenceImagePanel.this.imageViewer.setVisible(true);
							OccurrenceImagePanel.this.imageViewer.setHidden(false);
							OccurrenceImagePanel.this.imageViewer.revalidate();
						}
					};
					Application.getInstance().runLater(finishTask);
				}

			} catch (Exception e) {
				// If swapping the viewer in fails, the placeholder is shown, but the selected id
				// set above is kept.
				this.imageButton.setIcon(placeholderIcon);
				this.imageButton.setVisible(true);
				this.imageButton.setHidden(false);
				this.imageViewer.setVisible(false);
				this.imageViewer.setHidden(true);
				this.imageViewer.revalidate();
			}
		}
		// Runs after every branch, so the arrows always match the new selection and the freshly
		// reloaded list.
		updateNavButtons();
	}
	
	/**
	 * Uploads the file for the given record id and origin and returns the image id from the
	 * service's result map. The value of the last entry in the map's iteration order is kept; an
	 * empty result throws.
	 */
	private Long storeImage(String path, String text,Long id,Long origin) throws Exception{
		Long imageId = null;
		// The token is read outside the try, so a failure here propagates unchanged instead of
		// being turned into a ServiceException.
		String token = IwMobileApp.getInstance().getActiveService().getAuth().getToken();
		
		try {
			Date d = new Date();

			Map<String, Long> savedImageIds = IwMobileApp.getInstance().getActiveService().uploadImage(token, id, origin, text, path);

			Iterator<Map.Entry<String, Long>> iterator = savedImageIds.entrySet().iterator();
			// Keep the last returned image id
			while (iterator.hasNext()) {
				Map.Entry<String, Long> pairs = (Map.Entry<String, Long>) iterator.next();
				imageId = pairs.getValue();
			}

			// Deu caca
			if (imageId == null) {
				throw new Exception("Erro ao carregar o arquivo");				
			}

			return imageId;

		} catch (Exception e) {

			// A ServiceException is rethrown with its own error; any other exception, including
			// the one thrown above for a missing id, becomes a ServiceException with a new
			// ServiceError.
			if (e instanceof ServiceException) {
				throw new ServiceException(((ServiceException) e).getError());

			} else if (e.getMessage() == null) {
				throw new ServiceException(new ServiceError());
			}
			throw new ServiceException(new ServiceError());
		}
	}
	
	/**
	 * Builds a bordered row holding the placeholder button and the viewer panel side by side;
	 * showImage keeps one of them visible and hides the other.
	 */
	private Panel createImageArea() {
		Panel imagePanel = new Panel(BoxLayout.horizontal());
		Border spacing = Border.line(5, Colors.lightGray);
		
		imagePanel.getStyle().setSpacing(Border.combine(spacing, spacing, spacing, spacing));
		imagePanel.getStyle().setPaddingUnit((byte)2);
		imagePanel.getStyle().setPadding(2,2,2,2);
		
		Style style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setFgColor(Colors.lightGray);
		style.setBgColor(Colors.lightGray);
		style.setAlignment(4);
		placeholderIcon = IconFactory.create('\ue3ad', style);
		placeholderIcon = placeholderIcon.scaled(256);

		
		imageButton = new Button2("",placeholderIcon);
		imagePanel.add(imageButton);
		
		// The viewer starts visible and empty until the first showImage call sets which of the two
		// is shown.
		imageViewer = new Panel(new BorderLayout());
		imageViewer.setVisible(true);
		imageViewer.setHidden(false);
		
		imagePanel.add(imageViewer);
		
		return imagePanel;
	}
	
	/**
	 * Starts disabled like the next button; updateNavButtons enables it once an earlier image
	 * exists.
	 */
	private Button2 createPrevButton() {
		Button2 button = new Button2("");
		button.getStyle().setPaddingUnit((byte)2);
		button.getStyle().setPadding(2,2,2,3);
		button.setEnabled(false);
		button.setIcon(createPrevIcon(button.isEnabled()));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				try {
					Long selectedIdId = findPrevId();
					if(selectedIdId != null)
						showImage(null,selectedIdId);
				} catch (Exception e) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao exibir imagem."+"\n"+e.getMessage());				}
			}
		});
		
		return button;
	}
}
