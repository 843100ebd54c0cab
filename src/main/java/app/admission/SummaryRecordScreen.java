/*
 * Screen that fetches one record's summary as HTML and renders it in a browser component, with a
 * loading animation placed above it. The constructor builds both panels, places them, and then
 * starts the fetch, whose callback needs htmlPanel to exist. The boolean argument selects the
 * offline service when true and the active service otherwise. On success, image sources in the
 * returned HTML are pointed at the active server's host and port before rendering; on failure an
 * error dialog is shown.
 */
package app.admission;

import api.ApiClient;
import api.OfflineServiceCaller2;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import com.iw.mobile.IwMobileApp;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class SummaryRecordScreen extends StatusPanel {

	private HtmlPanel htmlPanel;
	private ui.Panel loadingPanel;

	boolean fromServer = false;
	long recordId;

	public SummaryRecordScreen(long recordId, boolean isOffline) {
		Bb(translate("TT_Summary_Record"));
		this.fromServer = isOffline;
		this.recordId = recordId;
		initComponents();
		setupLayout();
		loadRecord();
	}

	private ui.Panel createLoadingPanel() {
		InputStream loadingIs = null;
		try {
			loadingIs = ui.Application.f0().m0(ui.Screen.class,
					"/Running.gif");
			ui.Button2 label = new ui.Button2(" ");

			ui.Panel jp = layouts.BoxLayout.n(
					label,
					new widgets.GifPanel(util.IOUtils.i0(
							loadingIs, 1177720)));
			return jp;
		} catch (IOException e) {
			ui.Panel jp = new ui.Panel();
			System.out.println(e.getMessage());
			return jp;
		}
	}

	private void setupLayout() {

		ui.Panel mainPanel = this.Y9();
		mainPanel.a9(false);
		mainPanel.b9(false);
		mainPanel.V8(new layouts.BorderLayout());

		mainPanel.j7("North", loadingPanel);
		mainPanel.j7("Center", htmlPanel);

	}

	class HtmlPanel extends ui.Browser {

		public HtmlPanel() {
		}

		/**
		 * Both overrides keep the superclass behaviour and then call R9(true); u9 does so only for
		 * the "onLoad" event name.
		 */
		public void Q9(String html, String contentType) {
			super.Q9(html, contentType);
			R9(true);
		}

		public void u9(String event, events.ActionListener listener) {
			super.u9(event, listener);
			if (event.equals("onLoad")) {
				R9(true);
			}
		}

	}

	private void loadRecord() {
		ServiceCallback<Map<String, RecordSet>> cb = new ServiceCallback<Map<String, RecordSet>>() {

			@Override
			public void onError(ServiceError e) {

				SummaryRecordScreen.this.B8();
				SummaryRecordScreen.this.j7("Center", htmlPanel);
				o();

				ui.Dialogs.Kc("Erro", e.getMessage(),
						"OK", null);
				htmlPanel.Q9("", null);
			}

			String toAbsoluteUrl(String url) {
				if (url.startsWith("data:image"))
					return url;

				StringTokenizer st = new StringTokenizer(url, "/", true);

				ArrayList splits = new ArrayList();
				while (st.hasMoreTokens()) {
					splits.add(st.nextToken());
				}

				StringBuilder builder = new StringBuilder();

				for (Object object : splits) {
					String s = (String) object;

					if (!((s.startsWith("http") || s.indexOf(":") == -1))) {
						s = IwMobileApp.getInstance().getActiveService().getServer()
								.getHost()
								+ ":"
								+ IwMobileApp.getInstance().getActiveService()
										.getServer().getPort();
					}
					builder.append(s);
				}
				return builder.toString();
			}

			@Override
			public void onSuccess(Map<String, RecordSet> t) {

				HashMap<String, String> replacements = new HashMap<String, String>();
				RecordSet rsHtml = t
						.get("rsHtml");
				// Without rsHtml or its rows the screen reports the error and closes instead of rendering.
				if (rsHtml == null || rsHtml.rows.size() == 0) {
					ui.Dialogs.Kc("Erro",
							"Erro busca ficha sintética", "OK", null);
					U9().g(null);
					return;
				}

				// The HTML is taken from the first column of the first row; any further rows or
				// columns are ignored.
				String html = rsHtml.rows.get(0).columns.get(0).getText();

				html.HtmlParser p = new html.HtmlParser();
				try {
					// The string is parsed only to find img src values. The parsed tree is never
					// rendered, so the changes reach the page through the string replacements
					// below.
					html.HtmlElement doc = p.m(new InputStreamReader(
							new ByteArrayInputStream(html.getBytes()), "UTF-8"));
					Vector items = doc.h("img");

					for (Object o : items) {
						html.HtmlElement el = (html.HtmlElement) o;
						String src = (String) el.c("src");
						if (src == null)
							continue;
						String newSrc = toAbsoluteUrl(src);
						// Only changed sources are recorded, and the map keeps one entry per
						// distinct src even when several images share it.
						if (src != newSrc && !src.equals(newSrc)) {
							replacements.put(src, newSrc);
							el.r("src", toAbsoluteUrl(src));
						}
					}
				} catch (Exception e) {
					ui.Dialogs.Kc("Erro", e.getMessage(),
							"OK", null);
					U9().g(null);
					return;
				}

				Set<Map.Entry<String, String>> entries = replacements.entrySet();
				for (Map.Entry<String, String> entry : entries) {
					String oldValue = entry.getKey();
					String newValue = entry.getValue();
					if (!oldValue.equals(newValue))
						html = util.StringUtils.a(html, oldValue, newValue);
				}
				htmlPanel.Q9(html, null);
				SummaryRecordScreen.this.B8();
				SummaryRecordScreen.this.j7("Center", htmlPanel);
				o();
			}

		};

		ApiClient qs = null;
		if (fromServer) {
			qs = IwMobileApp.getInstance().getOfflineService();
		} else {
			qs = IwMobileApp.getInstance().getActiveService();
		}

		qs.fetchByIdAsync(recordId, cb);

		// The toast text follows the runtime type of the chosen service, and toast failures are
		// ignored.
		if (qs instanceof OfflineServiceCaller2) {
			try {
				toast.Toast.b(IwMobileApp.getInstance().getContext(),
						"Buscando Dados do Cache ...",
						1).c();
			} catch (Exception e) {
			}
		} else {
			try {
				toast.Toast.b(IwMobileApp.getInstance().getContext(),
						"Dados Buscados do Servidor...",
						1).c();
			} catch (Exception e) {
			}
		}

	}

	private void initComponents() {
		htmlPanel = new HtmlPanel();
		loadingPanel = createLoadingPanel();
	}

}
