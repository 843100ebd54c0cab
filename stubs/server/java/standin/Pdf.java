// Stand-in server: the PDF of a "pdf" route (reports): one A4 page in Helvetica with the route's
// title and one text line per row of its query (the row's values, in column order). Lines that do
// not fit on the page are left out. Also adds such a page to a stored PDF (a signed document's
// signature page) as an incremental update.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class Pdf {

    private static final Charset WIN_ANSI = Charset.forName("windows-1252");

    private Pdf() {
    }

    /** The PDF bytes of a title and the rows of a query. */
    public static byte[] of(String title, Query.Rows rows) {
        List<String> lines = new ArrayList<String>();
        SimpleDateFormat dates = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        for (Map<String, Object> row : rows.rows) {
            StringBuilder line = new StringBuilder();
            for (Object v : row.values()) {
                if (line.length() > 0) {
                    line.append("   ");
                }
                line.append(v == null ? "" : v instanceof Date ? dates.format((Date) v) : v.toString());
            }
            lines.add(line.toString());
        }
        byte[] content = content(title, lines);

        List<String> objects = new ArrayList<String>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                + " /Resources << /Font << /F1 5 0 R >> >> >>");
        objects.add(null); // the content stream
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<Integer>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n");
            if (objects.get(i) == null) {
                write(out, "<< /Length " + content.length + " >>\nstream\n");
                out.write(content, 0, content.length);
                write(out, "endstream\n");
            } else {
                write(out, objects.get(i) + "\n");
            }
            write(out, "endobj\n");
        }
        int xref = out.size();
        write(out, "xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets) {
            write(out, String.format("%010d 00000 n \n", off));
        }
        write(out, "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        return out.toByteArray();
    }

    /** The content stream of a page: the title, then the lines (as many as fit). */
    private static byte[] content(String title, List<String> lines) {
        StringBuilder text = new StringBuilder("BT\n/F1 14 Tf\n50 800 Td\n(" + escape(title == null ? "" : title) + ") Tj\n/F1 10 Tf\n14 TL\nT*\n");
        int y = 786;
        for (String line : lines) {
            if (y < 50) {
                break;
            }
            text.append("T*\n(").append(escape(line)).append(") Tj\n");
            y -= 14;
        }
        text.append("ET\n");
        return text.toString().getBytes(WIN_ANSI);
    }

    /**
     * The PDF with one more page (title and lines) at the end, written as an incremental update: a
     * new page and an updated page tree root after the original bytes. A PDF whose page tree this
     * cannot read (cross-reference streams, indirect /Kids or /Count) comes back unchanged.
     */
    public static byte[] withPage(byte[] pdf, String title, List<String> lines) {
        String t = new String(pdf, java.nio.charset.StandardCharsets.ISO_8859_1);
        java.util.regex.Matcher startxref = java.util.regex.Pattern.compile("startxref\\s+(\\d+)").matcher(t);
        java.util.regex.Matcher root = java.util.regex.Pattern.compile("/Root\\s+(\\d+)\\s+(\\d+)\\s+R").matcher(t);
        java.util.regex.Matcher size = java.util.regex.Pattern.compile("/Size\\s+(\\d+)").matcher(t);
        String prev = null;
        String rootRef = null;
        String rootObj = null;
        int nextNumber = -1;
        while (startxref.find()) {
            prev = startxref.group(1);
        }
        while (root.find()) {
            rootRef = root.group(1) + " " + root.group(2) + " R";
            rootObj = root.group(1) + "\\s+" + root.group(2);
        }
        while (size.find()) {
            nextNumber = Integer.parseInt(size.group(1));
        }
        if (prev == null || rootRef == null || nextNumber < 0 || t.lastIndexOf("trailer") < 0) {
            return pdf;
        }
        String catalog = lastObject(t, rootObj);
        java.util.regex.Matcher pagesRef = java.util.regex.Pattern.compile("/Pages\\s+(\\d+)\\s+(\\d+)\\s+R").matcher(catalog == null ? "" : catalog);
        if (!pagesRef.find()) {
            return pdf;
        }
        String pagesNumber = pagesRef.group(1);
        String pagesGen = pagesRef.group(2);
        String pages = lastObject(t, pagesNumber + "\\s+" + pagesGen);
        java.util.regex.Matcher kids = java.util.regex.Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]").matcher(pages == null ? "" : pages);
        java.util.regex.Matcher count = java.util.regex.Pattern.compile("/Count\\s+(\\d+)(?!\\s+\\d+\\s+R)").matcher(pages == null ? "" : pages);
        if (!kids.find() || !count.find()) {
            return pdf;
        }
        int font = nextNumber;
        int stream = nextNumber + 1;
        int page = nextNumber + 2;
        String newKids = "/Kids [" + kids.group(1).trim() + " " + page + " 0 R]";
        String newCount = "/Count " + (Integer.parseInt(count.group(1)) + 1);
        String newPages = kids.start() < count.start()
                ? pages.substring(0, kids.start()) + newKids + pages.substring(kids.end(), count.start()) + newCount + pages.substring(count.end())
                : pages.substring(0, count.start()) + newCount + pages.substring(count.end(), kids.start()) + newKids + pages.substring(kids.end());
        byte[] content = content(title, lines);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(pdf, 0, pdf.length);
        write(out, "\n");
        int pagesOffset = out.size();
        write(out, pagesNumber + " " + pagesGen + " obj" + newPages + "endobj\n");
        int fontOffset = out.size();
        write(out, font + " 0 obj\n<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>\nendobj\n");
        int streamOffset = out.size();
        write(out, stream + " 0 obj\n<< /Length " + content.length + " >>\nstream\n");
        out.write(content, 0, content.length);
        write(out, "endstream\nendobj\n");
        int pageOffset = out.size();
        write(out, page + " 0 obj\n<< /Type /Page /Parent " + pagesNumber + " " + pagesGen + " R /MediaBox [0 0 595 842] /Contents "
                + stream + " 0 R /Resources << /Font << /F1 " + font + " 0 R >> >> >>\nendobj\n");
        int xref = out.size();
        write(out, "xref\n" + pagesNumber + " 1\n" + String.format("%010d %05d n \n", pagesOffset, Integer.parseInt(pagesGen))
                + font + " 3\n" + String.format("%010d 00000 n \n", fontOffset) + String.format("%010d 00000 n \n", streamOffset)
                + String.format("%010d 00000 n \n", pageOffset));
        write(out, "trailer\n<< /Size " + (page + 1) + " /Root " + rootRef + " /Prev " + prev + " >>\nstartxref\n" + xref + "\n%%EOF\n");
        return out.toByteArray();
    }

    /** The text between "N G obj" and "endobj" of the last definition of an object, or null. */
    private static String lastObject(String pdf, String numberAndGen) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?<![0-9])" + numberAndGen + "\\s+obj(.*?)endobj",
                java.util.regex.Pattern.DOTALL).matcher(pdf);
        String last = null;
        while (m.find()) {
            last = m.group(1);
        }
        return last;
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").replace("\r", " ").replace("\n", " ");
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(WIN_ANSI);
        out.write(b, 0, b.length);
    }
}
