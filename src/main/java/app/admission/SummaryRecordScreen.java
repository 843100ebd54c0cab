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
	private h1.r_2 loadingPanel;

	boolean fromServer = false;
	long recordId;

	public SummaryRecordScreen(long recordId, boolean isOffline) {
		Bb(translate("TT_Summary_Record"));
		// Despite the name, true reads the record from the offline service and false from the
		// active service.
		this.fromServer = isOffline;
		this.recordId = recordId;
		initComponents();
		setupLayout();
		loadRecord();
	}

	private h1.r_2 createLoadingPanel() {
		InputStream loadingIs = null;
		try {
			loadingIs = h1.u_2.f0().m0(h1.z_2.class,
					"/Running.gif");
			h1.h0_2 label = new h1.h0_2(" ");

			h1.r_2 jp = m1.b_2.n(
					label,
					new j0.i_2(p0.a_2.i0(
							loadingIs, 1177720)));
			return jp;
		} catch (IOException e) {
			h1.r_2 jp = new h1.r_2();
			System.out.println(e.getMessage());
			return jp;
		}
	}

	private void setupLayout() {

		h1.r_2 mainPanel = this.Y9();
		mainPanel.a9(false);
		mainPanel.b9(false);
		mainPanel.V8(new m1.a_2());

		mainPanel.j7("North", loadingPanel);
		mainPanel.j7("Center", htmlPanel);

	}

	class HtmlPanel extends h1.e_2 {

		public HtmlPanel() {
		}

		public void Q9(String html, String contentType) {
			super.Q9(html, contentType);
			R9(true);
		}

		public void u9(String event, j1.b_2 listener) {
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

				h1.t_2.Kc("Erro", e.getMessage(),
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
				// Without rsHtml the screen reports the error and closes instead of rendering.
				if (rsHtml == null) {
					h1.t_2.Kc("Erro",
							"Erro busca ficha sintética", "OK", null);
					U9().g(null);
					return;
				}

				// Only the first column of the first row is used as the page HTML.
				String html = rsHtml.rows.get(0).columns.get(0).getText();

				y1.c_2 p = new y1.c_2();
				try {
					y1.a_2 doc = p.m(new InputStreamReader(
							new ByteArrayInputStream(html.getBytes()), "UTF-8"));
					Vector items = doc.h("img");

					for (Object o : items) {
						y1.a_2 el = (y1.a_2) o;
						String src = (String) el.c("src");
						String newSrc = toAbsoluteUrl(src);
						// Only changed sources are recorded. The page shows the raw html string
						// with these text substitutions, not the parsed document.
						if (src != newSrc && !src.equals(newSrc)) {
							replacements.put(src, newSrc);
							el.r("src", toAbsoluteUrl(src));
						}
					}
				} catch (Exception e) {
					h1.t_2.Kc("Erro", e.getMessage(),
							"OK", null);
					U9().g(null);
				}

				Set<Map.Entry<String, String>> entries = replacements.entrySet();
				for (Map.Entry<String, String> entry : entries) {
					String oldValue = entry.getKey();
					String newValue = entry.getValue();
					if (!oldValue.equals(newValue))
						html = v1.l_2.a(html, oldValue, newValue);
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

		// The toast text depends on which service was picked. A failure to show it is ignored and
		// does not affect the fetch already started.
		if (qs instanceof OfflineServiceCaller2) {
			try {
				u2.c_2.b(IwMobileApp.getInstance().getContext(),
						"Buscando Dados do Cache ...",
						1).c();
			} catch (Exception e) {
			}
		} else {
			try {
				u2.c_2.b(IwMobileApp.getInstance().getContext(),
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
