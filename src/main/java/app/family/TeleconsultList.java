/*
 * Lists the teleconsultations for the session's admission within a date window and lets the user
 * select one and open its link. The constructor builds the layout and then immediately queries a
 * default window around today, while Search first asks for a range through DateRangePanel. Each
 * query shows a loading animation and sends its filter through executeQuery. The asynchronous
 * callback then rebuilds the entries list and redraws it with refreshList. Selection lives in the
 * ConsultSummary highlight flags: tapping a row toggles it and clears all the others, and Enter
 * opens the URL of the first highlighted entry.
 */
package app.family;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.Session2;
import app.admission.LoginScreen;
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
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import widgets.GifPanel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import toast.Toast;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Teleconsultas
 * 
 */
public class TeleconsultList extends StatusPanel
{
	private Button2 btnEnter;
	private Button2 btnSearch;
	private Button2 btnTeleconsult;
	private Button2 btnMenu;
	private ComponentFactory2 context = new ComponentFactory2();
	private Session2 session = null;
	private HashMap<String, Object> params = null;
	/**
	 * Center panel that holds the rows. showLoading replaces it with a new panel, so code must
	 * read this field each time rather than keep an earlier reference.
	 */
	private Panel resultPanel = null;

	/**
	 * Entries from the current query, in record order; populateEntries replaces the whole list,
	 * which also drops any selection.
	 */
	private ArrayList<ConsultSummary> entries = new ArrayList<ConsultSummary>();

	public TeleconsultList(Session2 session, ComponentFactory2 context, HashMap<String, Object> params)
	{
		// The title, and the header built in buildLayout, depend on whether the current server is
		// locked.
		if (LoginScreen.isCurrentServerLocked())
		{
			this.setTitle("HomeCare (Lista Teleconsultas)");
		} else
		{
			this.setTitle("Lista Teleconsultas");
		}

		this.session = session;

		// A null context keeps the default ComponentFactory2 created by the field initializer.
		if (context != null)
			this.context = context;

		this.params = params;

		IwMobileApp.getInstance().showDebugMenu(this, 1);

		this.setScrollable(false);

		// The layout must exist before loadRecent runs, because the query path uses resultPanel
		// and btnSearch.
		initState();
		buildLayout();

		loadRecent();
	}

	private Panel buildButtonPanel()
	{
		int cols = 3;
		// The grid gets a fourth column only when the Teleconsulta button is added below; both
		// checks call the same method and must stay in step.
		if (IwMobileApp.getInstance().isTeleconsultAddBlocked())
		{
			cols = 4;
		}

		Panel panel = new Panel(new GridLayout(1, cols));

		panel.getStyle().setPadding(10, 10, 10, 10);

		btnMenu = buildMenuButton();
		btnEnter = buildEnterButton();
		btnSearch = buildSearchButton();

		panel.add(btnMenu);
		panel.add(btnSearch);
		panel.add(btnEnter);

		if (IwMobileApp.getInstance().isTeleconsultAddBlocked())
		{
			btnTeleconsult = buildTeleconsultButton();
			panel.add(btnTeleconsult);
		}

		return panel;
	}

	private Button2 buildMenuButton()
	{
		Style style = StyleFactory.getInstance().createStyle("Button");
		style.setBackgroundColor(ColorPalette.colorDarkGreen);
		style.setForegroundColor(ColorPalette.colorDarkGreen);
		style.setFontStyle(4);

		Icon icon = IconFactory.create((char) 0xE88A, style).setSize(100);
		Button2 button = new Button2("Menu", icon);

		button.setTextPosition(2);

		Style style2 = button.getPressedStyle();
		style2.setBorder(Font.createBorder(64, 0, 8));
		style2.setForegroundColor(ColorPalette.colorDarkGreen);
		style2.setBackgroundColor(Colors.lightGray);

		style2 = button.getFocusStyle();
		style2.setBorder(Font.createBorder(64, 0, 8));
		style2.setForegroundColor(Colors.lightGray);
		style2.setBackgroundColor(Colors.lightGray);

		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				TeleconsultList.this.goBack();
			}
		});

		return button;
	}

	private Button2 buildEnterButton()
	{
		Style style = StyleFactory.getInstance().createStyle("Button");
		style.setBackgroundColor(ColorPalette.colorDarkGreen);
		style.setForegroundColor(ColorPalette.colorDarkGreen);
		style.setFontStyle(4);

		Icon icon = IconFactory.create((char) 0xEA77, style).setSize(100);
		Button2 button = new Button2("Entrar", icon);

		button.setTextPosition(2);

		Style style2 = button.getPressedStyle();
		style2.setBorder(Font.createBorder(64, 0, 8));
		style2.setForegroundColor(ColorPalette.colorDarkGreen);
		style2.setBackgroundColor(Colors.lightGray);

		style2 = button.getFocusStyle();
		style2.setBorder(Font.createBorder(64, 0, 8));
		style2.setForegroundColor(Colors.lightGray);
		style2.setBackgroundColor(Colors.lightGray);

		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				TeleconsultList.this.enterTeleconsult();
			}
		});

		return button;
	}

	private Button2 buildTeleconsultButton()
	{
		Style style = StyleFactory.getInstance().createStyle("Button");
		style.setBackgroundColor(ColorPalette.colorDarkGreen);
		style.setForegroundColor(ColorPalette.colorDarkGreen);
		style.setFontStyle(4);

		Icon icon = IconFactory.create((char) 0xE89C, style).setSize(100);
		Button2 button = new Button2("Teleconsulta", icon);

		button.setTextPosition(2);

		Style style2 = button.getPressedStyle();
		style2.setBorder(Font.createBorder(64, 0, 8));
		style2.setForegroundColor(ColorPalette.colorDarkGreen);
		style2.setBackgroundColor(Colors.lightGray);

		style2 = button.getFocusStyle();
		style2.setBorder(Font.createBorder(64, 0, 8));
		style2.setForegroundColor(Colors.lightGray);
		style2.setBackgroundColor(Colors.lightGray);

		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{

				// The form is final so the back action below can ask whether it registered a
				// consult.
				final TeleconsultForm form = new TeleconsultForm(session, context, params);

				String action = TeleconsultList.this.translate("TT_Back");

				form.setBackAction(new Action(action)
				{
					@Override
					public void perform(ActionEvent evt)
					{
						// After the form closes, a successful registration calls
						// loadRecords(false), which opens the date range dialog instead of
						// rerunning the default window.
						TeleconsultList.this.closeScreen();

						if (form.isRegistered())
							TeleconsultList.this.loadRecords(false);
					}
				});

				// The form's close listener is this list's own back action.
				form.setCloseListener(TeleconsultList.this.getBackAction());

				form.show();
			}
		});

		return button;
	}

	private Button2 buildSearchButton()
	{
		Style style = StyleFactory.getInstance().createStyle("Button");
		style.setBackgroundColor(ColorPalette.colorDarkGreen);
		style.setForegroundColor(ColorPalette.colorDarkGreen);
		style.setFontStyle(4);

		Icon icon = IconFactory.create((char) 0xE8B6, style).setSize(100);
		Button2 button = new Button2("Pesquisar", icon);

		button.setTextPosition(2);

		Style style2 = button.getPressedStyle();
		style2.setBorder(Font.createBorder(64, 0, 8));
		style2.setForegroundColor(ColorPalette.colorDarkGreen);
		style2.setBackgroundColor(Colors.lightGray);

		style2 = button.getFocusStyle();
		style2.setBorder(Font.createBorder(64, 0, 8));
		style2.setForegroundColor(Colors.lightGray);
		style2.setBackgroundColor(Colors.lightGray);

		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				// Search always asks for a date range before it queries.
				TeleconsultList.this.loadRecords(false);
			}
		});

		return button;
	}

	private void enterTeleconsult()
	{
		ConsultSummary selected = null;

		// Takes the first highlighted entry; selectOnly normally leaves at most one entry
		// highlighted.
		for (ConsultSummary cm : entries)
		{
			if (cm.isHighlighted())
			{
				selected = cm;
				break;
			}
		}

		if (selected == null)
		{
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione uma teleconsulta.");
		} else
		{
			String url = selected.getConsultUrl();

			// A null URL is reported instead of opened; any non-null value is passed to the
			// platform unchanged.
			if (url == null)
			{
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
						"URL da teleconsulta esá incorreta.\n" +
								"Não é possível entrar na consulta.");
			} else
			{
				Application.getInstance().openUrl(url);
			}
		}
	}

	private RecordSet buildRequest(Long idadm, Date dateFrom, Date dateTo)
	{
		RecordSet filter = new RecordSet();
		Record record = new Record();

		record.add(new DataField("IDADMISSION", "Long", idadm));
		record.add(new DataField("STARTDATE", "Date", dateFrom));
		record.add(new DataField("ENDDATE", "Date", dateTo));

		// The professional filter is added only when the server is not locked; on a locked server
		// the admission and the two dates are the whole filter.
		if (!LoginScreen.isCurrentServerLocked())
			record.add(new DataField("IDPROFESSIONAL", "Long", Long.valueOf(this.session.getProfessionalId())));

		filter.add(record);

		return filter;
	}

	private void buildLayout()
	{
		Panel mainPanel = this.getContentPanel();

		mainPanel.setLayout(new BorderLayout());
		resultPanel = createResultPanel();

		if (LoginScreen.isCurrentServerLocked())
		{
			mainPanel.addAt("North", this.context.createIcon(FamilyInfoScreen.getLogo()));
		} else
		{
			Panel padded = new Panel(new BorderLayout());
			String name = this.session.getUserName();

			padded.addAt("Center", ComponentFactory.createHeaderLabel(true, "[" + this.session.getAdmissionId() + "] " + name, Colors.white, ColorPalette.colorDarkGreenAlt));
			mainPanel.addAt("North", padded);
		}

		mainPanel.addAt("Center", resultPanel);
		mainPanel.addAt("South", buildButtonPanel());
	}

	private void goBack()
	{
		Action action = this.getBackAction();
		action.perform(null);
	}

	private void loadRecords(boolean recentOnly)
	{
		try
		{
			// Builds a window from seven days back to eight days ahead, with both ends cut to
			// 00:00. For example, when this runs on the 10th, the window runs from the 3rd at
			// 00:00 to the 18th at 00:00.
			Long admission = this.session.getAdmissionId();

			// Default range: from 7 days ago to 8 days ahead
			Calendar calAntes = Calendar.getInstance();
			calAntes.add(Calendar.DAY_OF_MONTH, -7);
			calAntes.set(Calendar.HOUR_OF_DAY, 0);
			calAntes.set(Calendar.MINUTE, 0);
			calAntes.set(Calendar.SECOND, 0);
			calAntes.set(Calendar.MILLISECOND, 0);

			Calendar calDepois = Calendar.getInstance();
			calDepois.add(Calendar.DAY_OF_MONTH, 8);
			calDepois.set(Calendar.HOUR_OF_DAY, 0);
			calDepois.set(Calendar.MINUTE, 0);
			calDepois.set(Calendar.SECOND, 0);

			Date antes = calAntes.getTime();
			Date depois = calDepois.getTime();

			// The recent path queries the default window directly; the search path offers that
			// window as the dialog's starting range.
			if (recentOnly)
			{
				RecordSet filter = this.buildRequest(admission, antes, depois);
				this.queryOccurrences(filter);
			} else
			{
				DateRangePanel dr = new DateRangePanel(session, "Pesquisar", context);
				dr.setStartDate(antes);
				dr.setEndDate(depois);
				dr.show();

				// A result of -1 sends no query; any other value uses the dates read back from the
				// dialog.
				if (dr.getResult() != -1)
				{
					RecordSet filter = this.buildRequest(admission, dr.getStartDate(), dr.getEndDate());
					this.queryOccurrences(filter);
				}
			}

		} catch (Exception ex)
		{
			// Failures here are only printed, and the current list stays on screen.
			ex.printStackTrace();
		}
	}

	private void loadRecent()
	{
		this.loadRecords(true);
	}

	private void initState()
	{

	}

	final void refreshList()
	{
		// Rebuilds every row from entries. The background, height and scrolling are set again
		// because showLoading may have swapped in a plain panel.
		this.resultPanel.removeAll();
		this.resultPanel.getContentStyle().setBackgroundColor(Colors.lightGray);
		this.resultPanel.getContentStyle().setHeight(150);
		this.resultPanel.setScrollable(true);

		SelectableRow sel = null;

		if (!this.entries.isEmpty())
		{
			for (ConsultSummary cm : this.entries)
			{
				SelectableRow row = this.buildEntryRow(cm);
				this.resultPanel.add(row);

				// If several entries are highlighted, the row of the last one becomes the selected
				// row.
				if (cm.isHighlighted())
					sel = row;

				row.revalidate();
				row.repaint();
			}
		}

		this.getContentPanel().revalidate();
		this.getContentPanel().repaint();

		if (sel != null)
		{
			this.resultPanel.setSelectedRow(sel);
		}

	}

	private void queryOccurrences(final RecordSet filter)
	{
		ServiceCallback callback = new ServiceCallback<Map<String, RecordSet>>()
		{
			@Override
			public void onError(ServiceError error)
			{
				// On a service error the message is shown and the list is redrawn from the entries
				// still held.
				String msg = ComponentFactory.getErrorMessage(error);

				MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, msg);

				TeleconsultList.this.refreshList();
			}

			@Override
			public void onSuccess(Map<String, RecordSet> result)
			{
				// The rows come from the rsResult entry of the result map.
				RecordSet rs = (RecordSet) result.get("rsResult");

				try
				{
					TeleconsultList.this.populateEntries(rs);
				} catch (Exception ex)
				{
					// A failure while building entries is reported, but the code below still runs
					// and draws whatever entries were collected.
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha na consulta de ocorrências");
				}

				TeleconsultList.this.btnSearch.setEnabled(true);
				TeleconsultList.this.onDataLoaded();

				// An empty result shows this toast after the message box from populateEntries; any
				// failure to show the toast is ignored.
				if (TeleconsultList.this.entries.size() == 0)
				{

					try
					{
						Toast.make(IwMobileApp.getInstance().getPayload(), IwMobileApp.getInstance().translate("TT_Msg_No_Records"), 0).show();
					} catch (Exception e)
					{
					}
				}

				TeleconsultList.this.refreshList();
			}
		};

		this.btnSearch.setEnabled(true);

		// The loading view takes the result panel's place before the call; refreshList, run from
		// the callback or from executeQuery's error path, replaces it with rows.
		this.showLoading();

		try
		{
			Toast.make(IwMobileApp.getInstance().getPayload(), "Buscando Dados Servidor ...", 1).show();
		} catch (Exception e)
		{
		}

		// The call can return before any result arrives, so the callback does the rest of the
		// work.
		this.executeQuery(callback, filter);

		this.btnSearch.setEnabled(true);
	}

	private void showLoading()
	{
		try
		{
			// Empties the old panel and then installs a new one in the center slot, so the
			// animation appears on a fresh panel.
			this.resultPanel.removeAll();
			this.resultPanel = new Panel(new BoxLayout(2));
			this.getContentPanel().addAt("Center", this.resultPanel);
			this.getContentPanel().revalidate();

			InputStream input = Application.getInstance().getResource(Screen.class, "/Running.gif");
			// Reads the animation from the Running.gif resource; if the read fails, the error is
			// printed and the new panel stays empty.
			byte buf[] = IOUtils.readBytes(input, 1177720);

			GifPanel gif = new GifPanel(buf);

			Button2 btn = new Button2(" ");

			Panel panel2 = BoxLayout.combine(btn, gif);

			this.resultPanel.add(panel2);
		} catch (IOException ioe)
		{
			System.out.println(ioe.getMessage());
		}

		this.revalidate();
	}

	private void onDataLoaded()
	{

	}

	@SuppressWarnings("unchecked")
	private void populateEntries(RecordSet rs) throws Exception
	{
		this.entries = new ArrayList<ConsultSummary>();

		// A null or empty result leaves the list empty and shows an information message.
		if (rs == null || rs.records.size() == 0)
		{
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Não foram encontradas ocorrências para o período especificado");
		} else
		{
			for (Iterator<Record> iter = rs.records.iterator(); iter.hasNext();)
			{
				// Each record is wrapped in its own one-record RecordSet, which is what each
				// ConsultSummary is built from.
				RecordSet rset = new RecordSet();
				Record record = (Record) iter.next();
				rset.add(record);

				ConsultSummary cs = new ConsultSummary(this.session, this.context, rset, this.params);
				this.entries.add(cs);
			}
		}

	}

	private Panel createResultPanel()
	{
		Panel pnl = new Panel(new BoxLayout(2));
		pnl.setScrollable(true);
		pnl.getContentStyle().setBackgroundColor(Colors.lightGray);
		pnl.getContentStyle().setHeight(150);

		return pnl;
	}

	private SelectableRow buildEntryRow(final ConsultSummary summary)
	{
		SelectableRow row = new SelectableRow();
		Style rowStyle = row.getStyle();

		Stroke border = new Stroke(2.0F, 2, 0, 1.0F);

		rowStyle.apply(RoundRectBorder.builder()
				.setMarginTop(0)
				.setMarginBottom(10)
				.setBorder(border));

		// style is the same object as rowStyle, so every setting below changes the row's own
		// style.
		Style style = rowStyle;
		style.setHorizontalAlignment((byte) 2);
		style.setMargin(1, 1, 1, 1);
		style.setPadding(5, 5, 1, 1);
		style.setBorder(Font.createBorder(64, 1, 0));

		style.setBackgroundColor(ColorPalette.colorSteelBlue);
		style.setForegroundColor(Colors.white);
		style.setHeight(150);

		Panel pnl = summary.buildView();
		row.addComponent("Center", pnl);

		// Tapping a row toggles its selection and clears all others
		row.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				// Toggles first and then clears the rest. For example, tapping B while A is
				// highlighted leaves only B highlighted, and tapping B again leaves nothing
				// highlighted.
				summary.setHighlighted(!summary.isHighlighted());
				TeleconsultList.this.selectOnly(summary);
				TeleconsultList.this.refreshList();
			}
		});

		return row;
	}

	/**
	 * Sends the filter as rsFilter. populateEntries later reads the rsResult entry of the map
	 * passed to the callback. An exception raised while calling is printed and the list is redrawn,
	 * and this method then invokes no callback.
	 */
	public void executeQuery(ServiceCallback callback, RecordSet filter)
	{
		try
		{
			ComponentFactory.mapAlias("A.*", "B.NAME");

			Map<String, Object> args = new HashMap<String, Object>();
			args.put("ID", new Long(0));
			args.put("FormID", 2037L);
			args.put("KeyIndex", 201);
			args.put("rsInput", new RecordSet());
			args.put("rsFilter", filter);

			((Session2) this.session).callService("BOGetDpcExec", "NetGetExeDpcTable", "GetRecordSql", args, callback);
		} catch (Exception ex)
		{
			ex.printStackTrace();
			this.refreshList();
		}
	}

	protected void selectOnly(ConsultSummary highlighted)
	{
		for (ConsultSummary cm : this.entries)
		{
			// The tapped summary is skipped through equals so its newly toggled state survives.
			if (cm.equals(highlighted))
				continue;

			cm.setHighlighted(false);
		}
	}
}
