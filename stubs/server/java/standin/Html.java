// Stand-in server: the HTML page of an "html" service (print previews): the title, the first row of
// the header query as "column: value" lines, then the rows query as a table with its columns as
// headers. Texts are escaped; dates read dd/MM/yyyy HH:mm.
package standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public final class Html {

    private Html() {
    }

    public static String of(String title, Query.Rows header, Query.Rows rows) {
        StringBuilder sb = new StringBuilder("<html><body><h2>").append(escape(title == null ? "" : title)).append("</h2>");
        if (header != null && !header.rows.isEmpty()) {
            sb.append("<p>");
            for (Map.Entry<String, Object> e : header.rows.get(0).entrySet()) {
                sb.append(escape(e.getKey())).append(": ").append(escape(text(e.getValue()))).append("<br>");
            }
            sb.append("</p>");
        }
        if (rows != null) {
            sb.append("<table border=\"1\"><tr>");
            for (String c : rows.columns.keySet()) {
                sb.append("<th>").append(escape(c)).append("</th>");
            }
            sb.append("</tr>");
            for (Map<String, Object> r : rows.rows) {
                sb.append("<tr>");
                for (String c : rows.columns.keySet()) {
                    sb.append("<td>").append(escape(text(r.get(c)))).append("</td>");
                }
                sb.append("</tr>");
            }
            sb.append("</table>");
        }
        return sb.append("</body></html>").toString();
    }

    private static String text(Object v) {
        return v == null ? "" : v instanceof Date ? new SimpleDateFormat("dd/MM/yyyy HH:mm").format((Date) v) : v.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
