/*
 * Shows the stored images of one cloth record one at a time, and lets the user page through them,
 * add one, remove one or mark one as the record's main image. The constructor loads the image ids
 * for the record's ID and builds the buttons and panels. It then shows the main image if
 * IDImageMain is set, or else the first id. Every display goes through showImage, which resolves a
 * cache key, downloads on a cache miss, tracks the current id and ends in refreshNavigation.
 * refreshNavigation reloads the id list and recomputes the previous, next and main buttons. Add,
 * remove and set-main write to GlbImage or CapCloth through ComponentFactory.update, and
 * setAsMainImage also copies the new main id into the local record that showImage and
 * refreshNavigation read.
 */
package app.laundry;

import app.admission.OriginSelectDialog;
import app.admission.StatusPanel;
import api.DataField;
import api.ImageDownloader;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.ServiceError;
import api.Session2;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import ui.Icon;
import ui.ComponentHost;
import ui.Button2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ClothImagePanel extends StatusPanel
{
	private ui.Panel			imagePanel;
	private Icon				emptyIcon;
	private Button2				imageButton;
	/**
	 * Id of the image on screen, or null when the empty icon is shown; navigation, remove and
	 * set-main all work from it.
	 */
	private Long				currentImageId	= null;
	public final int			noValue			= -1;
	/**
	 * Starts at noValue (-1) and becomes 1 once removeImage has marked an image removed.
	 */
	private int					removedFlag		= noValue;
	/**
	 * Last path taken from the camera or the callback branch, after formatImage; showImage uploads
	 * it.
	 */
	private String				imagePath		= null;
	/**
	 * Icon read from the cache for the current image; when it is null, showImage shows emptyIcon
	 * instead.
	 */
	Icon						currentIcon		= null;
	Session2 					dbConnection;
	private final Record 		record;

	/**
	 * Ids of the record's images not marked removed, in the order the select returns them;
	 * reloaded by refreshNavigation after each showImage and after a removal.
	 */
	private ArrayList<Long>		imageIds;

	private final Button2	backButton;
	private final Button2	addButton;
	private final Button2	mainButton;

	private ui.Panel				mainPanel;
	private Button2				nextButton;
	private Button2				previousButton;
	private ui.Panel				navPanel;
	private ui.Panel				buttonPanel;
	
	public ClothImagePanel(Session2 dbConn, String title, ComponentHost host, Record rec)
	{
		this(dbConn, title, host, rec, true);
	}
	
	public ClothImagePanel( Session2 dbConn, String title, ComponentHost host, Record rec, boolean canEdit )
	{
				
		Bb(title);
		Eb(config.CommonTransitions.n());
		Fb(config.CommonTransitions.n());
		
		dbConnection = dbConn;
		record = rec;

		// Loaded before the buttons because showImage, through refreshNavigation and
		// findNextImageId/findPreviousImageId, reads imageIds.
		imageIds = loadImageIds();

		backButton = createBackButton();
		addButton = createAddButton();
		mainButton = createMainButton();

		// panel destinado a mostrar a imagem
		mainPanel = new ui.Panel( layouts.BoxLayout.u() );
		mainPanel.b9( true );
		mainPanel.a9( false );
		
		nextButton = createNextButton();
		previousButton = createPreviousButton();
		navPanel = new ui.Panel( layouts.BoxLayout.s() );
		navPanel.d7( previousButton ).d7( nextButton );
		
		// createButtonPanel creates imageButton, imagePanel and emptyIcon, and the navigation and
		// main buttons exist by now; showImage touches all of them, so every one must be built
		// before the try below.
		buttonPanel = createButtonPanel();
		
		try
		{
			Long idAtual;
			// The main image wins when set; otherwise the first listed id is shown, e.g. ids
			// [10,20] and no main show 10. With no ids nothing is shown, and the buttons keep the
			// false passed to B5 when they were created.
			if ( rec.getField( "IDImageMain" ).getValue() != null)
			{
				idAtual = ( Long ) rec.getField( "IDImageMain" ).getValue();
				showImage( null, idAtual );
			}
			else
			{
				if( !imageIds.isEmpty() )
				{
					showImage( null, imageIds.get( 0 ) );
				}
			}		
		}
		catch( Exception e )
		{
			// A failure here only reports the error; the rest of the panel is still assembled.
			MessageBox.show( MessageType.ERROR, DialogOptions.OK, "Erro ao exibir imagem da roupa.\n["	+ e.getMessage() + "]" );
		}
		
		mainPanel.d7( buttonPanel );
		mainPanel.d7( navPanel );
		
		// panel abaixo do card com os 3 botoes de opcao disponiveis
		styles.Border spcA = styles.Border.E( 2, graphics.Colors.a );
		styles.Border spcB = styles.Border.p();
		ui.Panel bottomPanel = new ui.Panel( new layouts.BorderLayout() );

		bottomPanel.l1().K0( styles.Border.i( spcA, spcB, spcB, spcB ) );
		bottomPanel.l1().n1( ( byte ) 2 );
		bottomPanel.l1().d1( 1, 0, 0, 0 );
		ui.Panel bottomPanel_2 = new ui.Panel( new layouts.GridLayout( 1, 3 ) );
		bottomPanel_2.l1().n1( ( byte ) 2 );
		bottomPanel_2.l1().d1( 1, 1, 0, 0 );
		if ( canEdit )
		{
			bottomPanel_2.i7( addButton );
			bottomPanel_2.i7( mainButton );
			bottomPanel_2.i7( backButton );
		}
		else
		{
			// Empty buttons fill the first and third cells of the 1x3 grid so the back button sits
			// in the middle.
			bottomPanel_2.i7( new Button2("") );
			bottomPanel_2.i7( backButton );
			bottomPanel_2.i7( new Button2("") );
		}

		bottomPanel.j7( "Center", bottomPanel_2 );
		
		V8( new layouts.BorderLayout() );

		j7( "North", host );
		j7( "Center", mainPanel );
		j7( "South", bottomPanel );

		IwMobileApp.getInstance().registerForm( this, 1 );

	}
	
	private ui.Panel createButtonPanel()
	{
		ui.Panel imgPanel = new ui.Panel( layouts.BoxLayout.s() );
		styles.Border spc = styles.Border.E( 5, graphics.Colors.a );
		imgPanel.l1().K0( styles.Border.i( spc, spc, spc, spc ) );
		imgPanel.l1().n1( ( byte ) 2 );
		imgPanel.l1().d1( 2, 2, 2, 2 );

		styles.Style style = styles.StyleFactory.j().g( "Button" );
		style.C0( graphics.Colors.a );
		style.Q0( graphics.Colors.a );
		style.l0( 4 );

		int imgCode = 0xE3AD;

		emptyIcon = ui.IconFactory.m0( ( char ) imgCode, style );
		emptyIcon = emptyIcon.c0( 256 );

		// cria um button com um icone
		imageButton = new Button2( "", emptyIcon );
		imgPanel.d7( imageButton );

		// panel interno com a imagem, centralizada
		imagePanel = new ui.Panel( new layouts.BorderLayout() );
		imagePanel.C6( true );
		imagePanel.I5( false );
		imgPanel.d7( imagePanel );

		return imgPanel;
	}

	private Button2 createPreviousButton(){
	
		Button2 button = new Button2( "" );
		button.l1().n1( ( byte ) 2 );
		button.l1().d1( 2, 2, 2, 3 );

		// B5 gets false here; refreshNavigation recomputes it after each showImage.
		button.B5( false );

		// The icon is built from n3(), and refreshNavigation rebuilds it the same way after each
		// B5 call.
		button.i( createPreviousIcon( button.n3() ) );

		button.i0( new events.ActionListener()
		{
	
			@Override
			public void actionPerformed( events.ActionEvent event ){
				try
				{
					Long previousId = findPreviousImageId();

					// At the first image findPreviousImageId returns the current id, so pressing
					// here redisplays the same image.
					if ( previousId != null )
					{
						showImage( null, previousId );
					}
				}
				catch( Exception e )
				{
					MessageBox.show( MessageType.ERROR, DialogOptions.OK, "Erro ao exibir imagem.\n" + e.getMessage() );
				}
			}
		} );

		return button;
	}

	
	private Button2 createNextButton(){
		
		Button2 button = new Button2( "" );
		button.l1().n1( ( byte ) 2 );
		button.l1().d1( 2, 2, 3, 2 );

		button.B5( false );

		button.i( createNextIcon( button.n3() ) );

		button.i0( new events.ActionListener() 
		{	
			@Override
			public void actionPerformed( events.ActionEvent event )
			{
				try
				{
					Long next = findNextImageId();

					// At the last image findNextImageId returns the current id, so pressing here
					// redisplays the same image.
					if ( next != null )
					{
						showImage( null, next );
					}
				}
				catch( Exception e )
				{
					MessageBox.show( MessageType.ERROR, DialogOptions.OK, "Erro ao exibir imagem.\n" + e.getMessage() );
				}
			}
		} );

		return button;
	}

	private Button2 createBackButton()
	{
		styles.Style style = styles.StyleFactory.j().g( "Button" );
		style.C0( ColorPalette.colorForestGreen );
		style.Q0( ColorPalette.colorForestGreen );
		style.l0( 4 );
		int imgCode = 0xe5c4;
		Icon vi = ui.IconFactory.m0( ( char ) imgCode, style ).c0( 100 );

		final Button2 button = new Button2( "Voltar", vi );
		button.l1().l0( 4 );
		button.K7( 2 );
		styles.Style normalStyle = button.A2();
		normalStyle.S0( ui.Font.B( 64, 0, 8 ) );
		normalStyle.Q0( ColorPalette.colorForestGreen );
		normalStyle.C0( graphics.Colors.d );
		styles.Style tempStyle = button.f2();
		tempStyle.S0( ui.Font.B( 64, 0, 8 ) );
		tempStyle.Q0( graphics.Colors.a );
		tempStyle.C0( graphics.Colors.a );
		button.l1().l0( 4 );
		button.i0( new events.ActionListener()
		{
			public void actionPerformed( events.ActionEvent evt )
			{
					ui.Application.f0().Q().U9().g( null );
			}
		} );

		return button;
	}

	private Button2 createAddButton()
	{
		styles.Style style = styles.StyleFactory.j().g( "Button" );
		style.C0( ColorPalette.colorForestGreen );
		style.Q0( ColorPalette.colorForestGreen );
		style.l0( 4 );
		
		int imgCode;

		if ( IwMobileApp.getInstance().useAlternateIcon() ){

			imgCode = 0xe3af;

		}else{

			imgCode = 0xe412;

		}
		
		Icon vi = ui.IconFactory.m0( ( char ) imgCode, style ).c0( 100 );

		final Button2 button = new Button2( "Adic. Imagem", vi );
		button.K7( 2 );
		button.l1().l0( 4 );
		styles.Style normalStyle = button.A2();
		normalStyle.S0( ui.Font.B( 64, 0, 8 ) );
		normalStyle.Q0( ColorPalette.colorForestGreen );
		normalStyle.C0( graphics.Colors.d );
		styles.Style tempStyle = button.f2();
		tempStyle.S0( ui.Font.B( 64, 0, 8 ) );
		tempStyle.Q0( graphics.Colors.a );
		tempStyle.C0( graphics.Colors.a );
		styles.Style rollStyle = button.v1();
		rollStyle.S0( ui.Font.B( 64, 0, 8 ) );
		rollStyle.Q0( graphics.Colors.a );
		rollStyle.C0( graphics.Colors.a );

		button.l1().n1( ( byte ) 2 );
		button.l1().d1( 0, 0, 0, 0 );
		button.l1().l0( 4 );

		button.i0( new events.ActionListener()
		{
			@SuppressWarnings( "deprecation" )
			public void actionPerformed( events.ActionEvent evt )
			{
				Long currentId = getCurrentImageId();
				Long mainId = ( Long ) record.getField( "IDImageMain" ).getValue();
				// True only when an image is shown and it is not the main one, e.g. current 20
				// with main 10 or with no main; with nothing shown it is false.
				boolean appVersion2 = ( currentId != null && mainId == null ) || ( currentId != null && mainId != null && currentId.longValue() != mainId.longValue() );

				OriginSelectDialog osd = new OriginSelectDialog( appVersion2 );
				osd.Ib();
				
				// Only 0, 1 and 2 are handled; any other selection does nothing.
				int result = osd.getSelection();

				if ( result == 0 )
				{
					// A null path, or one that trims to ".", is skipped below.
					imagePath = media.Camera.a( 480, -1 );

					try
					{
						if ( imagePath != null && !".".equals( imagePath.trim() ) )
						{
							imagePath = IwMobileApp.getInstance().formatImage( imagePath );					
							// Passing only a path makes showImage upload it and then show the new
							// id.
							showImage( imagePath, null );
						}
					}
					catch( Exception e )
					{
						MessageBox.show( MessageType.ERROR, DialogOptions.OK, "Erro ao formatar imagem.\n[" + e.getMessage() + "]" );
					}
				}
				else if ( result == 1 )
				{
					// This branch returns at once; the listener runs later, reads evt.g() as the
					// chosen path and handles it as the camera branch does.
					events.ActionListener cont = new events.ActionListener()
					{
						public void actionPerformed( events.ActionEvent evt )
						{
							if ( evt != null )
							{
								imagePath = ( String ) evt.g();							

								try
								{
									if ( imagePath != null && !".".equals( imagePath.trim() ) )
									{
										imagePath = IwMobileApp.getInstance().formatImage( imagePath );					
										showImage( imagePath, null );
									}
								}
								catch( Exception e )
								{
									MessageBox.show( MessageType.ERROR, DialogOptions.OK, "Erro ao formatar imagem.\n[" + e.getMessage() + "]" );
								}

							}
						}
					};
					ui.Application.f0().f1( cont, 0 );
				}
				else if ( result == 2 )
				{
					try{
						
						// Removes the image on screen and reloads the list, which no longer
						// contains it. The first remaining id is then shown, or showImage(null,
						// null) clears the view and the current id.
						removeImage( currentId );
						imageIds = loadImageIds();
						
						if( !imageIds.isEmpty() )
						{
							showImage( null, imageIds.get( 0 ) );
						}else
						{
							showImage( null, null );
						}	
						
					}catch( Exception e )
					{
						MessageBox.show( MessageType.ERROR, DialogOptions.OK, e.getMessage() );
					}
				}
			}
		} );

		button.B5( true );
		button.i( ComponentFactory.createIcon( button.n3(), (char) imgCode ) );
		return button;
	}


	private Button2 createMainButton()
	{
		styles.Style style = styles.StyleFactory.j().g( "Button" );
		style.C0( ColorPalette.colorForestGreen );
		style.Q0( ColorPalette.colorForestGreen );
		style.l0( 4 );
		int imgCode = 0xe1bc;
		Icon vi = ui.IconFactory.m0( ( char ) imgCode, style ).c0( 100 );

		final Button2 button = new Button2( "Tornar Principal", vi );
		button.l1().l0( 4 );
		button.K7( 2 );
		styles.Style normalStyle = button.A2();
		normalStyle.S0( ui.Font.B( 64, 0, 8 ) );
		normalStyle.Q0( ColorPalette.colorForestGreen );
		normalStyle.C0( graphics.Colors.d );
		styles.Style tempStyle = button.f2();
		tempStyle.S0( ui.Font.B( 64, 0, 8 ) );
		tempStyle.Q0( graphics.Colors.a );
		tempStyle.C0( graphics.Colors.a );
		styles.Style rollStyle = button.v1();
		rollStyle.S0( ui.Font.B( 64, 0, 8 ) );
		rollStyle.Q0( graphics.Colors.a );
		rollStyle.C0( graphics.Colors.a );
		button.l1().l0( 4 );
		button.i0( new events.ActionListener()
		{
			public void actionPerformed( events.ActionEvent evt )
			{
				setAsMainImage();
			}
		} );
		
		// B5 gets false here; refreshNavigation passes true only when an image is shown and it
		// differs from the main id.
		button.B5( false );
		button.i( ComponentFactory.createIcon( button.n3(), (char) imgCode ) );
		
		return button;
	}

	// METHODS FOR IMAGE MANAGING
	
	private Icon createPreviousIcon( boolean enable )
	{
		return ComponentFactory.createIcon( enable, (char) 0xe5e0 );
	}
	
	/**
	 * Selects the ID of every GlbImage row whose IDREFERENCE is this record's ID, whose reference
	 * type is 21 and whose Removed is null or 0. On any failure it reports the error and returns
	 * an empty list, so callers never get null.
	 */
	private ArrayList<Long> loadImageIds(){
		try{
			
			RecordSet rsMetadata = ComponentFactory.createMetadata( "ID" );
			DataField fieldIdImage = new DataField( "IDREFERENCE", "Long", 	( Long ) record.getField( "ID" ).getValue() );
			DataField fieldRefType = new DataField( "REFERENCETYPE", "Integer", Integer.valueOf( 21 ));
			DataField fieldWhere = new DataField( "WHERE", "String", "(Removed is null OR Removed = 0)" );
			
			Record r1 = new Record();
			
			r1.addField( fieldIdImage );		
			r1.addField( fieldRefType );
			r1.addField( fieldWhere );
			
			RecordSet parameters = new RecordSet();
			parameters.addRecord( r1 );
			
			RecordSet rsImage = ComponentFactory.select( dbConnection, "GlbImage", rsMetadata, parameters, "ID" );
			
			ArrayList<Long> ids = new ArrayList<Long>();
			record.getField( "IDImageMain" ).getValue();
			
			// A null or empty result yields an empty list.
			if ( rsImage != null && !rsImage.records.isEmpty() )
			{
				for ( Record rec : rsImage.records )
				{
					Long id = ( Long ) rec.getField( "ID" ).getValue();
					ids.add( id );
				}
			}
			
			return ids;
			
		}catch( Exception e )
		{
			MessageBox.show( MessageType.ERROR, DialogOptions.OK, "Erro ao obter lista de imagens da roupa.\n" + e.getMessage() );
			return new ArrayList<Long>();
		}
	}
	
	private Long getCurrentImageId(){
		return currentImageId;
	}
	
	private Icon createNextIcon( boolean enable )
	{
		return ComponentFactory.createIcon( enable, (char) 0xe5e1 );
	}
	
	/**
	 * Scans for the current id's index and returns the id after it, otherwise the current id. E.g.
	 * ids [10,20,30]: current 20 gives 30; current 30 gives 30, because index 3 is past the end. A
	 * current id not in the list is also returned unchanged. With no current id it returns the
	 * first id, or null for an empty list.
	 */
	private Long findNextImageId() throws Exception{
		
		Long nextId = getCurrentImageId();

		if(  getCurrentImageId() != null )
		{
			int i = -1;
			for ( Long id : imageIds )
			{
				i += 1;
				if ( getCurrentImageId().longValue() == id.longValue() )
				{
					break;
				}
			}

			i += 1;
			if ( i < imageIds.size() )
			{
				nextId = imageIds.get( i );
			}			
		}
		else
		{
			if ( !imageIds.isEmpty() )
			{
				nextId = imageIds.get( 0 );
			}
		}

		return nextId;
	}
	
	/**
	 * Returns the id before the current one, or the current id when it is first, e.g. ids
	 * [10,20,30]: current 20 gives 10 and current 10 gives 10. With no current id it returns the
	 * first id, or null for an empty list.
	 */
	private Long findPreviousImageId() throws Exception
	{
		Long previousId = getCurrentImageId();

		if ( getCurrentImageId() != null )
		{
			int i = -1;
			for ( Long id : imageIds )
			{
				i += 1;
				if ( getCurrentImageId().longValue() == id.longValue() )
				{
					break;
				}
			}

			if ( i > 0 )
			{
				previousId = imageIds.get( i - 1 );
			}
		}
		else
		{
			if ( !imageIds.isEmpty() )
			{
				previousId = imageIds.get( 0 );
			}
		}

		return previousId;
	}
	
	/**
	 * Reloads imageIds, then passes true to previous and next B5 only when the id found exists and
	 * differs from the current id, so at an end of the list the matching button gets false. E.g.
	 * [10,20,30] at 30: previous 20 gives true, next 30 gives false.
	 */
	private void refreshNavigation()
	{
		try
		{
			imageIds = loadImageIds();

			Long current = getCurrentImageId();
			Long previous = findPreviousImageId();
			Long next = findNextImageId();

			previousButton.B5( ( previous != null ) && ( current == null ) ||
					( ( previous != null ) && ( current != null ) && ( previous.longValue() != current.longValue() ) ) );

			previousButton.i( createPreviousIcon( previousButton.n3() ) );

			nextButton.B5( ( next != null ) && ( current == null ) ||
					( ( next != null ) && ( current != null ) && ( next.longValue() != current.longValue() ) ) );

			nextButton.i( createNextIcon( nextButton.n3() ) );
			
			// mainButton gets true when there is no main and an image is shown, and false when
			// nothing is shown. Otherwise it gets true only when the shown image is not the main
			// one.
			Long mainId = ( Long ) record.getField("IDImageMain").getValue();
			
			if ( mainId == null && current != null )
			{
				mainButton.B5( true );
			}
			else
			{
				if ( current == null )
				{
					mainButton.B5( false );
				}
				else
				{
					mainButton.B5( !( mainId.longValue() == current.longValue() ) );
				}
			}
			
			mainButton.i( ComponentFactory.createIcon( mainButton.n3(), (char) 0xe1bc ) );
			
		}catch( Exception e ){
			MessageBox.show( MessageType.ERROR, DialogOptions.OK, "Erro ao obter imagens.\n" + e.getMessage() );
		}
	}
	
	/**
	 * Marks the GlbImage row REMOVED = 1 instead of deleting it, and that flag is what drops it
	 * from loadImageIds. If the image was the cloth's main one, a second update on CapCloth sends
	 * IDImageMain as null together with _SETNULL "|1|". Failures propagate to the caller's message
	 * box, and the success message and removedFlag are reached only when the updates return.
	 */
	private void removeImage( Long imageId ) throws Exception
	{
		
		Record updateForm = new Record();
		updateForm.addField( new DataField( "ID", "Long", imageId ) );
		updateForm.addField( new DataField( "REMOVED", "Integer", 1 ) );

		updateForm.addField( new DataField( "_NEWROW", "Integer", 0 ) );
		updateForm.addField( new DataField( "_KEYNAME", "String", "ID" ) );

		RecordSet rs = new RecordSet();
		rs.addRecord( updateForm );
	
		new HashMap<String, Object>().put( "rsInput", rs );
		ComponentFactory.update( dbConnection, "GlbImage", rs );
		
		if ( record.getField("IDImageMain").getValue() != null && 
			 ( ( Long ) record.getField("IDImageMain").getValue() ).longValue() == imageId.longValue() )
		{
			updateForm = new Record();
			updateForm.addField( new DataField( "ID", "Long", ( Long ) record.getField("ID").getValue() ) );
			updateForm.addField( new DataField( "IDImageMain", "Integer", null ) );

			updateForm.addField( new DataField( "_SETNULL", "String", "|1|" ) );

			rs = new RecordSet();
			rs.addRecord( updateForm );

			new HashMap<String, Object>().put( "rsInput", rs );
			ComponentFactory.update( dbConnection, "CapCloth", rs );
		}

		MessageBox.show( MessageType.INFORMATION, DialogOptions.OK, "Imagem removida !" );

		removedFlag = 1;
	}
	
	/**
	 * Writes the current id as IDIMAGEMAIN on this record's CapCloth row, then copies it into the
	 * local record so later key choice in showImage and refreshNavigation see the new main.
	 * Because the copy follows the update, an error leaves the local record unchanged.
	 */
	private void setAsMainImage()
	{
		try
		{
			Record updateForm = new Record();

			updateForm.addField( new DataField( "ID", "Long", record.getField("ID").getValue() ) );
			updateForm.addField( new DataField( "IDIMAGEMAIN", "Long", getCurrentImageId() ) );
			updateForm.addField( new DataField( "_NEWROW", "Integer", 0 ) );
			updateForm.addField( new DataField( "_KEYNAME", "String", "ID" ) );

			RecordSet rs = new RecordSet();
			rs.addRecord( updateForm );

			Map<String, Object> inParameters = new HashMap<String, Object>();
			inParameters.put( "rsInput", rs );

			ComponentFactory.update( dbConnection, "CapCloth", rs );
			
			record.getField( "IDImageMain" ).setValue( new Long( getCurrentImageId() ) );

			MessageBox.show( MessageType.INFORMATION, DialogOptions.OK, "Imagem definida como principal!" );

			// The shown image is now the main one, so the button gets false, as refreshNavigation
			// would compute.
			mainButton.B5( false );
			
			mainButton.i( ComponentFactory.createIcon( mainButton.n3(), (char) 0xe1bc ));

		}catch( Exception e )
		{
			MessageBox.show( MessageType.ERROR, DialogOptions.OK, "Erro ao definir imagem como principal.\n" + e.getMessage() );
		}
	}
	
	 private void setCurrentImageId( Long id )
	{
	 	currentImageId = id;
	}

	 
	/**
	 * Takes the id of a stored image, or a file path to upload, or neither to clear the view; the
	 * path wins if both are given. Errors from key lookup, download or upload propagate before the
	 * display changes.
	 */
	private void showImage( String filePath, Long id ) throws Exception
	{

		String key;

		if ( filePath == null && id != null )
		{

			// The main image takes its key from getMainImageKey and any other image from
			// getImageKey, both built from the record ID and the image id.
			if ( record.getField( "IDImageMain" ).getValue() != null && ( ( Long ) record.getField( "IDImageMain" ).getValue() ).longValue() == id.longValue() )
			{

				key = IwMobileApp.getInstance().getMainImageKey( ( ( Long ) record.getField( "ID" ).getValue() ).toString(), id.toString() );

			}
			else
			{

				key = IwMobileApp.getInstance().getImageKey( ( ( Long ) record.getField( "ID" ).getValue() ).toString(), id.toString() );

			}

			// Downloads only on a cache miss, then reads the icon from the cache under the same
			// key.
			if ( !storage.LocalCache.h().e( key ) )
			{

				new ImageDownloader().download( IwMobileApp.getInstance().getSession().getServer().getConfig().getUrl(), IwMobileApp.getInstance().getImageUrl( id ), key, true );

			}

			currentIcon = Icon.h( storage.LocalCache.h().a( key ) );

			setCurrentImageId( id );

		}
		else if ( filePath != null )
		{

			// Uploads against the record ID with reference type 21, the same pair loadImageIds
			// filters on, so the new id is in the list when refreshNavigation reloads it.
			Long newId = importImage( filePath, "", ( Long ) record.getField( "ID" ).getValue(), 21L );

			key = IwMobileApp.getInstance().getImageKey( ( ( Long ) record.getField( "ID" ).getValue() ).toString(), newId.toString() );

			if ( !storage.LocalCache.h().e( key ) )
			{

				new ImageDownloader().download( IwMobileApp.getInstance().getSession().getServer().getConfig().getUrl(), IwMobileApp.getInstance().getImageUrl( newId ), key, true );

				currentIcon = Icon.h( storage.LocalCache.h().a( key ) );
						
			}
			
			setCurrentImageId( newId );

		}
		else
		{

			currentIcon = null;

		}

		// No icon means the placeholder is shown and the current id is cleared, so
		// refreshNavigation then works from no current image.
		if ( currentIcon == null )
		{

			imageButton.i( emptyIcon );
			imageButton.C6( true );
			imageButton.I5( false );
			imagePanel.C6( false );
			imagePanel.I5( true );
			imagePanel.h();

			setCurrentImageId(null);
		}
		else
		{

			try
			{

				// When ui.Application.f0().C0() is true the panels are changed here; otherwise the
				// same steps are handed to ui.Application.f0().v0 as a Runnable.
				if ( ui.Application.f0().C0() )
				{

					imageButton.C6( false );
					imageButton.I5( true );
					imagePanel.f7( "Center", currentIcon );
					imagePanel.C6( true );
					imagePanel.I5( false );
					imagePanel.h();

				}
				else
				{

					Runnable update = new Runnable()
					{

						public void run()
						{

							imageButton.C6( false );
							imageButton.I5( true );
							imagePanel.f7( "Center", currentIcon );
							imagePanel.C6( true );
							imagePanel.I5( false );
							imagePanel.h();

						}

					};

					ui.Application.f0().v0( update );

				}

			}
			catch( Exception e )
			{

				// If the direct display steps throw, the placeholder is shown instead, but the
				// current id is kept.
				imageButton.i( emptyIcon );
				imageButton.C6( true );
				imageButton.I5( false );
				imagePanel.C6( false );
				imagePanel.I5( true );
				imagePanel.h();

			}

		}

		// Runs after every branch, so each showImage also reloads imageIds and recomputes the
		// buttons.
		refreshNavigation();

	}
	
	/**
	 * Uploads the file against idImageRef/refType and returns the new image id. A service failure
	 * is rethrown as ServiceException, and a non-service failure with a message is rethrown as it
	 * is. Other failures carry a fresh ServiceError.
	 */
	private Long importImage( String filePath, String describe, Long idImageRef, Long refType ) throws Exception
	{

		// Read outside the try, so a failure here reaches the caller without the wrapping below.
		String rootDir = IwMobileApp.getInstance().getSession().getSettings().getRootDir();

		try
		{

			Date now = new Date();
			Map<String, Long> result = IwMobileApp.getInstance().getSession().uploadImage( rootDir, idImageRef, refType, describe, filePath );

			Long id = null;

			// the id of the last returned entry is the one used
			for ( Iterator<Map.Entry<String, Long>> it = result.entrySet().iterator(); it.hasNext(); )
			{

				Map.Entry<String, Long> entry = ( Map.Entry<String, Long> ) it.next();
				id = ( Long ) entry.getValue();

			}

			// An empty result map leaves id null; the exception thrown here has a message, so the
			// catch below rethrows it unchanged.
			if ( id == null )
			{

				throw new Exception( "Erro ao carregar o arquivo" );

			}

			return id;

		}
		catch( Exception e1 )
		{

			if ( e1 instanceof ServiceException )
			{

				ServiceException e = ( ServiceException ) e1;
				// A service failure is rebuilt from its ServiceError, so the error is kept but the
				// new exception carries a new stack trace.
				throw new ServiceException( e.getError() );

			}
			else if ( e1.getMessage() != null )
			{

				throw e1;

			}
			else
			{

				throw new ServiceException( new ServiceError() );

			}

		}

	}

}
