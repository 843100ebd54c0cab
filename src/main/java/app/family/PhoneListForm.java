/*
 * Shows a scrollable list of phone numbers read from the server for the IDADMISSION held in
 * params, and lets the user call them. The constructor builds a header, a result panel and a
 * Menu/Ligar/Ajuda button bar, then loadPhones shows a loading animation and queryPhones runs the
 * query. The first result record is split into name and number pairs by parseEntries, each pair
 * becomes a clickable card, and the numbers are kept in phoneMap. resultPanel and phoneMap are the
 * shared state: finishLoading empties the panel before fillPhones refills it, and the Ligar button
 * dials from phoneMap after dialNumber strips non-digits.
 */
package app.family;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.ServiceException;
import api.Session2;

import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import graphics.Colors;

import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Component;
import ui.Dialogs;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import events.ActionEvent;
import events.ActionListener;
import toast.Toast;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import widgets.GifPanel;
import widgets.SelectableRow;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;

import util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class PhoneListForm extends StatusPanel {

	public static String TITLE = "IwFamily (Lista Telefones)";
	
	private Button2 callButton;

	private Button2 helpButton;

	private Button2 menuButton;

	private ComponentFactory2 widgetFactory = new ComponentFactory2();

	private Session2 connection = null;
	private HashMap<String, Object> params = null;
	private Panel resultPanel = null;
	/**
	 * Raw number strings from the last fillPhones, each stored as both key and value so a repeated
	 * number appears once; null until a load reaches fillPhones with records, and read only by the
	 * Ligar button.
	 */
	private HashMap phoneMap = null;

	/**
	 * buildLayout must run before initData, because loading writes into resultPanel, which
	 * buildLayout creates.
	 */
	public PhoneListForm(Session2 connection, ComponentFactory2 widgetFactory, HashMap<String, Object> params) {
		setTitle(TITLE);
		this.connection = connection;
		this.widgetFactory = widgetFactory;
		this.params = params;

		IwMobileApp.getInstance().showDebugMenu(this, 1);
		show9thButton(false);

		initPlaceholder();
		buildLayout();
		initData();
	}

	/**
	 * Stacks the name (as a green button) above the number label; the label switches to white,
	 * bolder text when selected so it stays readable on the card's focus colour.
	 */
	private Panel createPhoneRow(String name, String phone) {
		Panel panel = new Panel(BoxLayout.vertical());

		final Button2 callButton = ComponentFactory.createButton(false, name, ColorPalette.colorForestGreen);

		final Component phoneLabel = new Button2(phone);
		final Style labelStyle = phoneLabel.getUnselectedStyle();
		labelStyle.setFont(Font.create(64, 0, 16));
		labelStyle.setFgColor(ColorPalette.colorTeal);
		labelStyle.setPadding(3, 3, 5, 5);
		final Style focusStyle = phoneLabel.getSelectedStyle();
		focusStyle.setFont(Font.create(64, 1, 16));
		focusStyle.setFgColor(Colors.white);
		focusStyle.setPadding(3, 3, 5, 5);

		panel.addComponent(callButton);
		panel.addComponent(phoneLabel);

		final Style panelStyle = panel.getUnselectedStyle();
		final Stroke border = new Stroke(2, 2, 0, 1);
		panelStyle.setBorder((RoundRectBorder.create().strokeColor(0).strokeOpacity(10).stroke(border)));
		panelStyle.setPaddingUnit((byte) 2);
		panelStyle.setMargin(0, 0, 0, 2);
		panelStyle.setMarginUnit((byte) 2);
		panelStyle.setPadding(1, 1, 1, 1);
		panelStyle.setBgColor(Colors.white);
		panelStyle.setFgColor(ColorPalette.colorTeal);
		panelStyle.setBgTransparency(255);

		final Style panelFocusStyle = panel.getSelectedStyle();
		panelFocusStyle.setBgColor(ColorPalette.colorSteelBlue);
		panelFocusStyle.setFgColor(Colors.white);
		panelFocusStyle.setBgTransparency(30);

		return panel;
	}

	/**
	 * Splits on "|" (StringTokenizer drops empty pieces), then cuts each piece at its first "- ":
	 * the text before it is the name and the text after those two characters is the number. A
	 * piece without "- " gets "Telefone n", with n counting the kept pieces from 1. For example,
	 * "Ana- 1199|2233" gives ["Ana","1199"] and ["Telefone 2","2233"]. Names are not trimmed, so
	 * "Ana - 11" yields the name "Ana " with a trailing space. Null input throws
	 * NullPointerException from StringTokenizer.
	 */
	public static ArrayList<String[]> parseEntries(final String entries) {
		ArrayList<String> list = new ArrayList<String>();
		ArrayList<String[]> resultList = new ArrayList<String[]>();

		StringTokenizer tokens = new StringTokenizer(entries, "|");
		while (tokens.hasMoreTokens()) {
			String tok = tokens.nextToken();
			list.add(tok);
		}

		int count = 0;
		for (String token : list) {
			count++;
			String name;
			String phone;
			if (token.indexOf("- ") > -1) {
				name = token.substring(0, token.indexOf("- "));
				phone = token.substring(token.indexOf("- ") + 2, token.length());
			} else {
				name = "Telefone " + count;
				phone = token.substring(0, token.length());
			}
			String[] array = { name, phone };
			resultList.add(array);
		}

		return resultList;
	}

	/**
	 * Keeps only characters that Character.isDigit accepts, so "+55 (11) 9999-0000" becomes
	 * "551199990000" and the plus sign is lost.
	 */
	private String digitsOnly(final String source) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < source.length(); i++) {
			final char ch = source.charAt(i);
			if (Character.isDigit(ch)) {
				sb.append(source.charAt(i));
			}
		}
		return sb.toString();
	}

	private void buildLayout() {
		final Panel rootPane = getContentPane();

		rootPane.setLayout(new BorderLayout());

		resultPanel = createResultPanel();

		// The header sits north, the scrollable list fills the centre and the button bar goes
		// south.
		rootPane.addComponent("North", widgetFactory.createHeader(FamilyInfoScreen.getLogo()));
		rootPane.addComponent("Center", resultPanel);
		rootPane.addComponent("South", createButtonBar());
	}

	private void openMenu() {
		// The menu command is invoked with a null event, so it must not rely on its ActionEvent.
		getMenuCommand().actionPerformed(null);
	}

	private void initData() {
		loadPhones();
	}

	private void initPlaceholder() {
	}

	/**
	 * Clears everything in the list, whether the loading animation or earlier cards, and resets
	 * its background. It is called before fillPhones so new cards are not added below the
	 * animation or old entries.
	 */
	private void finishLoading() {
		resultPanel.removeAll();
		resultPanel.getStyle().setBgColor(Colors.lightGray);
		resultPanel.getStyle().setBgTransparency(150);
		resultPanel.setScrollableY(true);

		getContentPane().revalidate();
		getContentPane().repaint();
	}

	private void loadPhones() {
		// Handles a result map keyed "rsResult" the same way queryPhones handles its own result:
		// refill the list, then show a toast if nothing usable came back.
		final ServiceCallback sc = new ServiceCallback<Map<String, RecordSet>>() {

			@Override
			public void onError(ServiceError e) {
				MessageBox.show(MessageType.ATTENTION, DialogOptions.OK,
						ComponentFactory.errorMessage(e));
				finishLoading();
			}

			@Override
			public void onSuccess(Map<String, RecordSet> result) {
				RecordSet rs = (RecordSet) result.get("rsResult");
				try {
					finishLoading();
					fillPhones(rs);
				}
				catch(Exception e) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha na consulta de telefones");
					e.printStackTrace();
				}
				// The short-circuit order matters, because records.get(0) is reached only after
				// null and an empty list have been ruled out.
				if (rs == null || rs.records.size() == 0 ||
						rs.records.get(0).getField("TELEPHONE").getValue() == null) {
			    	try {
			        	Toast.makeText(IwMobileApp.getInstance().getContext(), IwMobileApp.getInstance().getString("TT_Msg_No_Records"), 0).show();
			        } catch(Exception ex) {};
					finishLoading();
				}
			}
		};
		// The animation is placed first; the finishLoading call inside queryPhones later removes
		// it.
		showLoadingAnimation();
		
    	try {
        	Toast.makeText(IwMobileApp.getInstance().getContext(), "Buscando Dados Servidor ...", 1).show();
        } catch(Exception ex) {};
        
		queryPhones(sc);
	}

	/**
	 * Builds a help dialog that pairs the same icon glyph the Ligar button uses with its label,
	 * explaining what that button does.
	 */
	private void showHelp() {
		final Panel panel = new Panel(BoxLayout.vertical());

		final Style style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setBgColor(Colors.white);
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setBgTransparency(0);

		final Icon helpIcon = IconFactory.createIcon('\uE0B0', style).scaled(100);
		panel.add(widgetFactory.createIconLabel(helpIcon, "Ligar"));

		Dialogs.show("Ajuda", panel, new Action("Ok"));
	}

	/**
	 * Replaces the list content with a blank button stacked above the animated "/Running.gif",
	 * read fully into memory. If reading fails, the error is printed and the panel stays empty,
	 * but revalidate still runs.
	 */
	private void showLoadingAnimation() {
		final Panel panel = resultPanel;
		try {
			panel.removeAll();
			getContentPane().revalidate();

			InputStream gifbis = null;
			gifbis = Application.getInstance().getResourceAsStream(Screen.class, "/Running.gif");
			Button2 btnQtd = new Button2(" ");
			GifPanel gifpanel = new GifPanel(IOUtils.readStream(gifbis, 1177720));
			panel.add(BoxLayout.encloseVertical(btnQtd, gifpanel));

		} catch (IOException e) {
			System.out.println(e.getMessage());
		}

		revalidate();
	}

	/**
	 * Only the first record is used. Its NAME and TELEPHONE are joined with "- " so that
	 * parseEntries names the first number after NAME. For example, NAME "Maria" and TELEPHONE
	 * "1188|1177" give cards "Maria"/"1188" and "Telefone 2"/"1177". phoneMap is replaced on each
	 * call that gets past the empty check, so it is left empty when TELEPHONE is null.
	 */
	private void fillPhones(RecordSet rs) throws Exception {
		if (rs == null || rs.records.size() == 0) {
			return;
		}

		ArrayList resultList = null;
		phoneMap = new HashMap();

		Record r = rs.records.get(0);
		if (r.getField("TELEPHONE").getValue() != null) {
			resultList = parseEntries(r.getField("NAME").getValue() + "- " + r.getField("TELEPHONE").getValue());

			for (int i = 0; i < resultList.size(); i++) {
				String[] strArray = (String[]) resultList.get(i);
				String name = strArray[0];
				String phone = strArray[1];
				final SelectableRow row = createPhoneCard(name, phone);
				resultPanel.addComponent(row);
				// A repeated number still gets its own card but only one map entry.
				if (phoneMap.get(phone) == null) {
					phoneMap.put(phone, phone);
				}
			}
		}
		revalidate();
	}

	/**
	 * A null or blank number shows an information message instead of dialling; otherwise only the
	 * digits are passed to the platform dialler.
	 */
	final void dialNumber(final String numTel) {
		if ((numTel == null) || ("".equalsIgnoreCase(numTel.trim()))) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Não existe nenhum número cadastrado.");
		} else {
			final String just = digitsOnly(numTel);
			Application.getInstance().dial(just);

		}
	}

	/**
	 * The list panel scrolls vertically, so long lists stay reachable above the button bar.
	 */
	private Panel createResultPanel() {
		final Panel panel = new Panel(new BoxLayout(2));
		panel.setScrollableY(true);
		panel.getStyle().setBgColor(Colors.lightGray);
		panel.getStyle().setBgTransparency(150);
		return panel;
	}

	/**
	 * getAllStyles applies this styling to the card in every state. The click listener receives
	 * the raw, unstripped number together with this form.
	 */
	private SelectableRow createPhoneCard(String name, String phone) {
		final SelectableRow panel = new SelectableRow();
		final Style panelStyle = panel.getAllStyles();
		final Stroke border = new Stroke(2, 2, 0, 1);
		panelStyle.setBorder((RoundRectBorder.create().strokeColor(0).strokeOpacity(10).stroke(border)));
		panelStyle.setPaddingUnit((byte) 2);
		panelStyle.setMargin(1, 1, 1, 1);
		panelStyle.setPadding(5, 5, 1, 1);
		panelStyle.setFont(Font.create(64, 1, 0));
		panelStyle.setBgColor(ColorPalette.colorSteelBlue);
		panelStyle.setFgColor(Colors.white);
		panelStyle.setBgTransparency(150);

		panel.add("Center", createPhoneRow(name, phone));

		panel.addClickListener(MenuAction.create(this, phone));

		return panel;
	}

	/**
	 * Assigns the three button fields and adds them left to right as Menu, Ligar, Ajuda.
	 */
	private Panel createButtonBar() {
		final Panel panel = new Panel(new GridLayout(1, 5));
		panel.getAllStyles().setPadding(10, 10, 10, 10);

		menuButton = createMenuButton();
		callButton = createCallButton();
		helpButton = createHelpButton();

		panel.add(menuButton);
		panel.add(callButton);
		panel.add(helpButton);

		return panel;
	}

	private Button2 createCallButton() {
		// This style only shapes the icon; the button's own unselected and pressed styles are set
		// separately below.
		final Style style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);

		final Icon callIcon = IconFactory.createIcon('\uE0B0', style).scaled(100);

		final Button2 callButton = new Button2("Ligar", callIcon);
		callButton.setTextPosition(2);

		final Style buttonStyle = callButton.getUnselectedStyle();
		buttonStyle.setFont(Font.create(64, 0, 8));
		buttonStyle.setFgColor(ColorPalette.colorForestGreen);
		buttonStyle.setBgColor(Colors.lightGray);
		final Style hoverButtonStyle = callButton.getPressedStyle();
		hoverButtonStyle.setFont(Font.create(64, 0, 8));
		hoverButtonStyle.setFgColor(Colors.lightGray);
		hoverButtonStyle.setBgColor(Colors.lightGray);

		// Because phoneMap is a HashMap, the "first" entry follows hash order, not card order, so
		// with several numbers the one dialled need not be the top card. Nothing happens before a
		// load fills the map or when it is empty.
		callButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// dials the first number found in the map
				if (phoneMap != null && !phoneMap.isEmpty()) {
					Iterator itEntryMap = phoneMap.entrySet().iterator();
					String fone = null;
					Map.Entry entry2;
					if (itEntryMap.hasNext()) {
						entry2 = (Map.Entry) itEntryMap.next();
						fone = (String) entry2.getValue();
					}					
					if (fone != null) {
						dialNumber(fone);
					}
				}				
			}
		});

		return callButton;
	}

	private Button2 createHelpButton() {
		final Style style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);

		final Icon helpIcon = IconFactory.createIcon('\uE8FD', style).scaled(100);

		final Button2 helpButton = new Button2("Ajuda", helpIcon);
		helpButton.getAllStyles().setAlignment(4);
		helpButton.setTextPosition(2);

		final Style buttonStyle = helpButton.getUnselectedStyle();
		buttonStyle.setFont(Font.create(64, 0, 8));
		buttonStyle.setFgColor(ColorPalette.colorForestGreen);
		buttonStyle.setBgColor(Colors.white);
		final Style hoverButtonStyle = helpButton.getPressedStyle();
		hoverButtonStyle.setFont(Font.create(64, 0, 8));
		hoverButtonStyle.setFgColor(Colors.lightGray);
		hoverButtonStyle.setBgColor(Colors.lightGray);

		helpButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showHelp();
			}
		});

		return helpButton;
	}

	private Button2 createMenuButton() {
		final Style style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);

		final Icon menuIcon = IconFactory.createIcon('\uE88A', style).scaled(100);

		final Button2 menuButton = new Button2("Menu", menuIcon);
		menuButton.setTextPosition(2);

		final Style buttonStyle = menuButton.getUnselectedStyle();
		buttonStyle.setFont(Font.create(64, 0, 8));
		buttonStyle.setFgColor(ColorPalette.colorForestGreen);
		buttonStyle.setBgColor(Colors.lightGray);
		final Style hoverButtonStyle = menuButton.getPressedStyle();
		hoverButtonStyle.setFont(Font.create(64, 0, 8));
		hoverButtonStyle.setFgColor(Colors.lightGray);
		hoverButtonStyle.setBgColor(Colors.lightGray);

		menuButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openMenu();
			}
		});

		return menuButton;
	}

	/**
	 * Builds a column request and a filter on IDADMISSION, then runs the query synchronously
	 * through ComponentFactory.query and applies the same refill and no-records steps as the
	 * callback in loadPhones. A ServiceException shows the service's error text; any other
	 * exception shows its message.
	 */
	public void queryPhones(ServiceCallback sc) {
		try {
		   DataField columnDef = new DataField("NAME", "String", "TELEPHONE");
		   Record columns = new Record();
		   columns.add(columnDef);

		   RecordSet resultColumns = new RecordSet();
		   resultColumns.add(columns);

		   // params must hold a Long (or null) under "ID". Any other type throws
		   // ClassCastException, and a null params throws NullPointerException; both are caught by
		   // the last catch and shown as an error.
		   DataField filterDef = new DataField("IDADMISSION", "Long", (Long)params.get("ID")); 
		   Record filter = new Record();
		   filter.add(filterDef);

		   RecordSet conditions = new RecordSet();
		   conditions.add(filter);

		   //Call
			long objID = 172;Integer query = Integer.valueOf(-482);
			RecordSet resultFind = ComponentFactory.query(connection, objID, query.intValue(),
					conditions);

			// finishLoading removes the loading animation before fillPhones adds cards; if filling
			// throws, an error box is shown and the no-records check below still runs.
			try {
				finishLoading();
				fillPhones(resultFind);
			}
			catch(Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha na consulta de telefones");
				e.printStackTrace();
			}
			// The cleared list stays empty in this case, and the toast explains why.
			if (resultFind == null || resultFind.records.size() == 0 ||
					resultFind.records.get(0).getField("TELEPHONE").getValue() == null) {
				try {
					Toast.makeText(IwMobileApp.getInstance().getContext(), IwMobileApp.getInstance().getString("TT_Msg_No_Records"), 0).show();
				} catch(Exception ex) {};
				finishLoading();
			}
			
		} catch (ServiceException se) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Lista de telefone Emergencial: " + ComponentFactory.errorMessage(se.getError()));
		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Lista de telefone Emergencial " + e.getMessage());
		}
	}	
	
}
