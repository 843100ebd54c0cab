// Stand-in server: the query engine behind every read. Filters are expressions over a row's columns
// (col = value, <>, <, >, <=, >=, LIKE, IN (...), IN (SELECT ...) (not correlated), BETWEEN, IS [NOT] NULL, AND, OR, NOT, parentheses, ||,
// + and - of numbers, UPPER/LOWER/COALESCE, AGE(date) = whole years to today, 'text', numbers, :param), and select()
// runs a small SELECT:
//   SELECT [DISTINCT] [TOP n] * | a.* | expr [AS name], ... FROM table [alias] (, table [alias] |
//   [INNER|LEFT] JOIN table [alias] ON expr)* [WHERE expr] [GROUP BY expr, ... [HAVING expr]] [ORDER BY col [ASC|DESC], ...]
// with the aggregates MAX(expr), MIN(expr), SUM(expr), COUNT(*) and COUNT(expr) in the select list and
// HAVING (one row per group, or one row over all rows without GROUP BY).
// Column references may be qualified by the table's alias (a.NAME) or not (NAME); names ignore case.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Query {

    /** A result: its columns (name to type) and its rows (column name to value). */
    public static final class Rows {
        public final LinkedHashMap<String, String> columns = new LinkedHashMap<String, String>();
        public final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    }

    /** An expression over a row's scope (upper-cased "ALIAS.COL" and "COL" names). */
    public interface Expr {
        Object eval(Map<String, Object> scope, Map<String, Object> params);
    }

    /** The scope key under which a group's row scopes reach the aggregates. */
    private static final String GROUP = "\u0000GROUP";

    /** MAX / MIN / SUM / COUNT over the rows of a group (`arg` null for COUNT(*)). */
    private static final class Agg implements Expr {
        final String fn;
        final Expr arg;
        final String ref;

        Agg(String fn, Expr arg, String ref) {
            this.fn = fn;
            this.arg = arg;
            this.ref = ref;
        }

        public Object eval(Map<String, Object> scope, Map<String, Object> params) {
            List<Map<String, Object>> rows = (List<Map<String, Object>>) scope.get(GROUP);
            if (rows == null) {
                throw new IllegalArgumentException(fn + " is allowed in a select list only");
            }
            int count = 0;
            Object best = null;
            double sum = 0;
            for (Map<String, Object> r : rows) {
                Object v = arg == null ? Boolean.TRUE : arg.eval(r, params);
                if (v == null) {
                    continue;
                }
                count++;
                sum += fn.equals("SUM") ? ((Number) v).doubleValue() : 0;
                int c = best == null ? 0 : Table.Values.compare(v, best);
                if (best == null || (fn.equals("MAX") ? c > 0 : c < 0)) {
                    best = v;
                }
            }
            return fn.equals("COUNT") ? (Object) Integer.valueOf(count) : fn.equals("SUM") ? (count == 0 ? null : (Object) Double.valueOf(sum)) : best;
        }
    }

    private final List<String> tokens;
    private int p;
    /** Whether the parsed text holds an aggregate. */
    private boolean aggregate;
    /** The tables of subqueries (x IN (SELECT ...)). */
    private Store store;

    private Query(String text) {
        this(tokenize(text));
    }

    private Query(List<String> tokens) {
        this.tokens = tokens;
    }

    // ------------------------------------------------------------------ tokens

    private static List<String> tokenize(String s) {
        List<String> out = new ArrayList<String>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                i++;
                while (i < s.length()) {
                    if (s.charAt(i) == '\'') {
                        if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                            sb.append('\'');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    sb.append(s.charAt(i++));
                }
                out.add(sb.toString());
            } else if (Character.isLetter(c) || c == '_' || c == ':' || c == '[' || c == '"') {
                int start = i;
                i++;
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_.$*]\"".indexOf(s.charAt(i)) >= 0
                        || (s.charAt(i) == '[' && s.charAt(i - 1) == '.'))) {
                    i++;
                }
                out.add(s.substring(start, i).replace("[", "").replace("]", "").replace("\"", ""));
            } else if (Character.isDigit(c) || (c == '-' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))
                    && (out.isEmpty() || isOperator(out.get(out.size() - 1))))) {
                int start = i;
                i++;
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                out.add("#" + s.substring(start, i));
            } else if (c == '|' && i + 1 < s.length() && s.charAt(i + 1) == '|') {
                out.add("||");
                i += 2;
            } else if ((c == '<' || c == '>' || c == '!') && i + 1 < s.length() && (s.charAt(i + 1) == '=' || s.charAt(i + 1) == '>')) {
                out.add(s.substring(i, i + 2));
                i += 2;
            } else {
                out.add(String.valueOf(c));
                i++;
            }
        }
        return out;
    }

    private static boolean isOperator(String t) {
        return "=<>!=<=>=(,".contains(t) || t.equalsIgnoreCase("AND") || t.equalsIgnoreCase("OR")
                || t.equalsIgnoreCase("NOT") || t.equalsIgnoreCase("IN") || t.equalsIgnoreCase("BETWEEN")
                || t.equalsIgnoreCase("LIKE") || t.equalsIgnoreCase("WHERE") || t.equalsIgnoreCase("SELECT");
    }

    private String peek() {
        return p < tokens.size() ? tokens.get(p) : "";
    }

    private boolean is(String word) {
        return peek().equalsIgnoreCase(word);
    }

    private boolean accept(String word) {
        if (is(word)) {
            p++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("'" + word + "' expected near '" + peek() + "'");
        }
    }

    // ------------------------------------------------------------------ expressions

    /** Parses a filter expression. */
    public static Expr parse(String text) {
        return parse(null, text);
    }

    /** As above; `store` holds the tables its subqueries read. */
    public static Expr parse(Store store, String text) {
        Query q = new Query(text);
        q.store = store;
        Expr e = q.or();
        if (q.p != q.tokens.size()) {
            throw new IllegalArgumentException("unexpected '" + q.peek() + "' in " + text);
        }
        return e;
    }

    private Expr or() {
        Expr left = and();
        while (accept("OR")) {
            final Expr a = left;
            final Expr b = and();
            left = (s, ps) -> truth(a.eval(s, ps)) || truth(b.eval(s, ps));
        }
        return left;
    }

    private Expr and() {
        Expr left = not();
        while (accept("AND")) {
            final Expr a = left;
            final Expr b = not();
            left = (s, ps) -> truth(a.eval(s, ps)) && truth(b.eval(s, ps));
        }
        return left;
    }

    private Expr not() {
        if (accept("NOT")) {
            final Expr e = not();
            return (s, ps) -> !truth(e.eval(s, ps));
        }
        return comparison();
    }

    private Expr comparison() {
        final Expr left = concat();
        String op = peek();
        if (op.equals("=") || op.equals("<>") || op.equals("!=") || op.equals("<") || op.equals(">")
                || op.equals("<=") || op.equals(">=")) {
            p++;
            final Expr right = concat();
            final String o = op;
            return (s, ps) -> {
                Object a = left.eval(s, ps);
                Object b = right.eval(s, ps);
                if (a == null || b == null) {
                    return false;
                }
                int c = Table.Values.compare(a, b);
                switch (o) {
                    case "=": return c == 0;
                    case "<": return c < 0;
                    case ">": return c > 0;
                    case "<=": return c <= 0;
                    case ">=": return c >= 0;
                    default: return c != 0;
                }
            };
        }
        boolean negate = accept("NOT");
        if (accept("LIKE")) {
            final Expr right = concat();
            final boolean n = negate;
            return (s, ps) -> {
                Object a = left.eval(s, ps);
                Object b = right.eval(s, ps);
                if (a == null || b == null) {
                    return false;
                }
                return like(a.toString(), b.toString()) != n;
            };
        }
        if (accept("IN")) {
            expect("(");
            final List<Expr> list = new ArrayList<Expr>();
            if (is("SELECT")) {
                list.add(subquery());
            } else if (!is(")")) {
                do {
                    list.add(concat());
                } while (accept(","));
            }
            expect(")");
            final boolean n = negate;
            return (s, ps) -> {
                Object a = left.eval(s, ps);
                boolean found = false;
                for (Expr e : list) {
                    Object v = e.eval(s, ps);
                    if (v instanceof List) {
                        for (Object x : (List) v) {
                            found |= a != null && Table.Values.compare(a, x) == 0;
                        }
                    } else {
                        found |= a != null && v != null && Table.Values.compare(a, v) == 0;
                    }
                }
                return found != n;
            };
        }
        if (accept("BETWEEN")) {
            final Expr lo = concat();
            expect("AND");
            final Expr hi = concat();
            final boolean n = negate;
            return (s, ps) -> {
                Object a = left.eval(s, ps);
                Object l = lo.eval(s, ps);
                Object h = hi.eval(s, ps);
                boolean in = a != null && l != null && h != null && Table.Values.compare(a, l) >= 0
                        && Table.Values.compare(a, h) <= 0;
                return in != n;
            };
        }
        if (negate) {
            throw new IllegalArgumentException("LIKE, IN or BETWEEN expected after NOT");
        }
        if (accept("IS")) {
            final boolean n = accept("NOT");
            expect("NULL");
            return (s, ps) -> (left.eval(s, ps) == null) != n;
        }
        return left;
    }

    /** SELECT ... up to the closing parenthesis: the values of its first column, read when evaluated. */
    private Expr subquery() {
        int start = p;
        for (int depth = 0; p < tokens.size() && (depth > 0 || !is(")")); p++) {
            depth += is("(") ? 1 : is(")") ? -1 : 0;
        }
        final List<String> sub = new ArrayList<String>(tokens.subList(start, p));
        final Store st = store;
        return (s, ps) -> {
            List<Object> values = new ArrayList<Object>();
            for (Map<String, Object> row : select(st, new Query(sub), ps, null).rows) {
                values.add(row.values().iterator().next());
            }
            return values;
        };
    }

    /** a || b || ...: the texts joined (a null joins as an empty text); a + b, a - b: numbers (null with a null). */
    private Expr concat() {
        Expr left = primary();
        while (is("||") || is("+") || is("-")) {
            final String op = tokens.get(p++);
            final Expr a = left;
            final Expr b = primary();
            left = (s, ps) -> {
                Object x = a.eval(s, ps);
                Object y = b.eval(s, ps);
                if (!op.equals("||")) {
                    if (x == null || y == null) {
                        return null;
                    }
                    double v = ((Number) x).doubleValue() + (op.equals("+") ? 1 : -1) * ((Number) y).doubleValue();
                    return x instanceof Double || y instanceof Double ? (Object) Double.valueOf(v) : (Object) Long.valueOf((long) v);
                }
                return (x == null ? "" : x.toString()) + (y == null ? "" : y.toString());
            };
        }
        return left;
    }

    private Expr primary() {
        String t = peek();
        if (t.isEmpty()) {
            throw new IllegalArgumentException("unexpected end of expression");
        }
        p++;
        if (t.equals("(")) {
            Expr e = or();
            expect(")");
            return e;
        }
        if (t.startsWith("'")) {
            final String v = t.substring(1);
            return (s, ps) -> v;
        }
        if (t.startsWith("#")) {
            final Object v = t.indexOf('.') >= 0 ? (Object) Double.valueOf(t.substring(1)) : (Object) Long.valueOf(t.substring(1));
            return (s, ps) -> v;
        }
        if (t.startsWith(":")) {
            final String name = t.substring(1).toUpperCase(Locale.ROOT);
            return (s, ps) -> ps == null ? null : ps.get(name);
        }
        if (t.equalsIgnoreCase("NULL")) {
            return (s, ps) -> null;
        }
        if (is("(")) {
            p++;
            final String fn = t.toUpperCase(Locale.ROOT);
            if (fn.equals("MAX") || fn.equals("MIN") || fn.equals("SUM") || fn.equals("COUNT")) {
                aggregate = true;
                int start = p;
                Expr arg = fn.equals("COUNT") && accept("*") ? null : or();
                String ref = arg != null && p == start + 1 ? tokens.get(start) : null;
                expect(")");
                return new Agg(fn, arg, ref);
            }
            final List<Expr> args = new ArrayList<Expr>();
            if (!is(")")) {
                do {
                    args.add(or());
                } while (accept(","));
            }
            expect(")");
            final String f = t.toUpperCase(Locale.ROOT);
            return (s, ps) -> {
                Object a = args.isEmpty() ? null : args.get(0).eval(s, ps);
                switch (f) {
                    case "UPPER": return a == null ? null : a.toString().toUpperCase(Locale.ROOT);
                    case "LOWER": return a == null ? null : a.toString().toLowerCase(Locale.ROOT);
                    case "AGE": return a == null ? null : age((java.util.Date) Table.Values.convert("Date", a));
                    case "COALESCE":
                    case "ISNULL":
                    case "NVL":
                        for (Expr e : args) {
                            Object v = e.eval(s, ps);
                            if (v != null) {
                                return v;
                            }
                        }
                        return null;
                    default: throw new IllegalArgumentException("unknown function " + f);
                }
            };
        }
        final String name = t.toUpperCase(Locale.ROOT);
        return (s, ps) -> s.get(name);
    }

    /** Whole years from a date to today. */
    private static Integer age(java.util.Date born) {
        java.util.Calendar b = java.util.Calendar.getInstance();
        b.setTime(born);
        java.util.Calendar now = java.util.Calendar.getInstance();
        int years = now.get(java.util.Calendar.YEAR) - b.get(java.util.Calendar.YEAR);
        if (now.get(java.util.Calendar.MONTH) < b.get(java.util.Calendar.MONTH)
                || (now.get(java.util.Calendar.MONTH) == b.get(java.util.Calendar.MONTH)
                && now.get(java.util.Calendar.DAY_OF_MONTH) < b.get(java.util.Calendar.DAY_OF_MONTH))) {
            years--;
        }
        return Integer.valueOf(years);
    }

    /** Whether a condition holds: true, or a non-zero number (a bare flag column, "WHERE IsSupplierMat"). */
    static boolean truth(Object v) {
        return Boolean.TRUE.equals(v) || (v instanceof Number && ((Number) v).doubleValue() != 0);
    }

    /** SQL LIKE with % and _ (ignoring case). */
    public static boolean like(String text, String pattern) {
        StringBuilder rx = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                rx.append(".*");
            } else if (c == '_') {
                rx.append('.');
            } else {
                rx.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return java.util.regex.Pattern.compile(rx.toString(), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL)
                .matcher(text).matches();
    }

    // ------------------------------------------------------------------ rows

    /** The scope of one row of a table under an alias (upper-cased ALIAS.COL and COL). */
    public static Map<String, Object> scope(Table table, String alias, Map<String, Object> row) {
        Map<String, Object> s = new LinkedHashMap<String, Object>();
        put(s, table, alias, row);
        return s;
    }

    private static void put(Map<String, Object> s, Table table, String alias, Map<String, Object> row) {
        for (String c : table.columns.keySet()) {
            Object v = row == null ? null : row.get(c);
            String u = c.toUpperCase(Locale.ROOT);
            s.put(alias.toUpperCase(Locale.ROOT) + "." + u, v);
            s.put(table.name.toUpperCase(Locale.ROOT) + "." + u, v);
            if (!s.containsKey(u)) {
                s.put(u, v);
            }
        }
    }

    /** One source table of a select, with its join condition (null for the first / a comma join). */
    private static final class Source {
        Table table;
        String alias;
        Expr on;
        boolean left;
    }

    /**
     * Reads from a table (and an optional joined one): where may be null, columns (names, "*" or
     * "A.*"; the first may start with DISTINCT) empty for all, orderBy a comma list ("NAME DESC, ID") or empty. The first table is
     * aliased A, the joined one B.
     */
    public static Rows select(Store store, String table, String joinTable, String join, Expr where,
            List<String> columns, String orderBy, Map<String, Object> params) {
        return select(store, table, joinTable, join, false, where, columns, orderBy, params);
    }

    /** As above; {@code left}: the joined table is LEFT JOINed (rows of A without a match stay). */
    public static Rows select(Store store, String table, String joinTable, String join, boolean left, Expr where,
            List<String> columns, String orderBy, Map<String, Object> params) {
        List<String[]> joins = new ArrayList<String[]>();
        if (joinTable != null) {
            joins.add(new String[] {joinTable, join});
        }
        return select(store, table, joins, left, where, columns, orderBy, params);
    }

    /** As above with several joined tables ({table, on}), aliased B, C, D ... in order. */
    public static Rows select(Store store, String table, List<String[]> joins, boolean left, Expr where,
            List<String> columns, String orderBy, Map<String, Object> params) {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (columns == null || columns.isEmpty()) {
            sql.append(joins.isEmpty() ? "*" : "A.*");
        } else {
            for (int k = 0; k < columns.size(); k++) {
                sql.append(k > 0 ? ", " : "").append(columns.get(k));
            }
        }
        sql.append(" FROM ").append(table).append(" A");
        char alias = 'B';
        for (String[] j : joins) {
            sql.append(left ? " LEFT JOIN " : " JOIN ").append(j[0]).append(' ').append(alias++).append(" ON ")
                    .append(j[1] == null || j[1].trim().isEmpty() ? "1 = 1" : j[1]);
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        String text = sql.toString();
        Query q = new Query(text);
        // parse the text, then put the given filter in as the WHERE clause
        Rows all = null;
        q.expect("SELECT");
        boolean distinct = q.accept("DISTINCT");
        List<String[]> items = new ArrayList<String[]>();
        List<Expr> itemExprs = new ArrayList<Expr>();
        q.selectList(items, itemExprs);
        q.expect("FROM");
        List<Source> sources = new ArrayList<Source>();
        sources.add(q.source(store));
        while (q.accept("LEFT") || q.is("JOIN")) {
            q.expect("JOIN");
            Source s = q.source(store);
            s.left = left;
            q.expect("ON");
            s.on = q.or();
            sources.add(s);
        }
        List<String[]> order = new ArrayList<String[]>();
        if (q.accept("ORDER")) {
            q.expect("BY");
            do {
                String col = q.tokens.get(q.p++);
                String dir = q.accept("DESC") ? "DESC" : (q.accept("ASC") ? "ASC" : "ASC");
                order.add(new String[] {col, dir});
            } while (q.accept(","));
        }
        all = run(sources, where, new ArrayList<Expr>(), null, q.aggregate, items, itemExprs, order, distinct, -1, params);
        return all;
    }

    /** Runs a SELECT against the store; :params name values of `params` (upper-cased keys). */
    public static Rows select(Store store, String sql, Map<String, Object> params) {
        return select(store, new Query(sql), params, null);
    }

    /** As above; `also`: a further condition AND'ed to its WHERE (null for none). */
    public static Rows select(Store store, String sql, Map<String, Object> params, Expr also) {
        return select(store, new Query(sql), params, also);
    }

    private static Rows select(Store store, Query q, Map<String, Object> params, Expr also) {
        q.store = store;
        q.expect("SELECT");
        boolean distinct = q.accept("DISTINCT");
        int top = -1;
        if (q.accept("TOP")) {
            top = Integer.parseInt(q.tokens.get(q.p++).substring(1));
        }
        List<String[]> items = new ArrayList<String[]>(); // {text, alias}
        List<Expr> itemExprs = new ArrayList<Expr>();
        q.selectList(items, itemExprs);
        q.expect("FROM");
        List<Source> sources = new ArrayList<Source>();
        sources.add(q.source(store));
        while (true) {
            if (q.accept(",")) {
                sources.add(q.source(store));
            } else if (q.is("JOIN") || q.is("INNER") || q.is("LEFT")) {
                boolean left = q.accept("LEFT");
                q.accept("OUTER");
                q.accept("INNER");
                q.expect("JOIN");
                Source s = q.source(store);
                s.left = left;
                q.expect("ON");
                s.on = q.or();
                sources.add(s);
            } else {
                break;
            }
        }
        Expr where = null;
        if (q.accept("WHERE")) {
            where = q.or();
        }
        if (also != null) {
            final Expr w = where;
            where = (s, ps) -> (w == null || truth(w.eval(s, ps))) && truth(also.eval(s, ps));
        }
        List<Expr> groupBy = new ArrayList<Expr>();
        if (q.accept("GROUP")) {
            q.expect("BY");
            do {
                groupBy.add(q.or());
            } while (q.accept(","));
        }
        Expr having = q.accept("HAVING") ? q.or() : null;
        List<String[]> order = new ArrayList<String[]>();
        if (q.accept("ORDER")) {
            q.expect("BY");
            do {
                String col = q.tokens.get(q.p++);
                String dir = q.accept("DESC") ? "DESC" : (q.accept("ASC") ? "ASC" : "ASC");
                order.add(new String[] {col, dir});
            } while (q.accept(","));
        }
        if (q.p != q.tokens.size()) {
            throw new IllegalArgumentException("unexpected '" + q.peek() + "' in " + String.join(" ", q.tokens));
        }
        return run(sources, where, groupBy, having, q.aggregate, items, itemExprs, order, distinct, top, params);
    }

    /** Parses a select list into items ({text, alias}) and their expressions (null for * and A.*). */
    private void selectList(List<String[]> items, List<Expr> itemExprs) {
        do {
            int start = p;
            if (is("*") || peek().endsWith(".*")) {
                items.add(new String[] {tokens.get(p++), null});
                itemExprs.add(null);
                continue;
            }
            Expr e = or();
            String text = p == start + 1 ? tokens.get(start) : "EXPR" + items.size();
            String alias = null;
            if (accept("AS")) {
                alias = tokens.get(p++).replace("'", "");
            } else if (!is(",") && !is("FROM")) {
                alias = tokens.get(p++);
            }
            items.add(new String[] {text, alias});
            itemExprs.add(e);
        } while (accept(","));
    }

    private Source source(Store store) {
        Source s = new Source();
        String name = tokens.get(p++);
        s.table = store.table(name);
        if (s.table == null) {
            throw new IllegalArgumentException("no table " + name);
        }
        s.alias = s.table.name;
        accept("AS");
        String next = peek();
        if (!next.isEmpty() && Character.isLetter(next.charAt(0)) && !isKeyword(next)) {
            s.alias = next;
            p++;
        }
        return s;
    }

    private static boolean isKeyword(String t) {
        for (String k : new String[] {"WHERE", "ORDER", "JOIN", "INNER", "LEFT", "ON", "AND", "OR", "GROUP", "HAVING"}) {
            if (k.equalsIgnoreCase(t)) {
                return true;
            }
        }
        return false;
    }

    private static Rows run(List<Source> sources, Expr where, List<Expr> groupBy, Expr having, boolean aggregate,
            List<String[]> items, List<Expr> itemExprs, List<String[]> order, boolean distinct, int top,
            Map<String, Object> params) {
        // cross product / joins of the sources
        List<Map<String, Object>> scopes = new ArrayList<Map<String, Object>>();
        scopes.add(new LinkedHashMap<String, Object>());
        for (Source src : sources) {
            List<Map<String, Object>> next = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> base : scopes) {
                boolean matched = false;
                for (Map<String, Object> row : src.table.rows) {
                    Map<String, Object> s = new LinkedHashMap<String, Object>(base);
                    put(s, src.table, src.alias, row);
                    if (src.on == null || truth(src.on.eval(s, params))) {
                        next.add(s);
                        matched = true;
                    }
                }
                if (!matched && src.left) {
                    Map<String, Object> s = new LinkedHashMap<String, Object>(base);
                    put(s, src.table, src.alias, null);
                    next.add(s);
                }
            }
            scopes = next;
        }
        List<Map<String, Object>> kept = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> s : scopes) {
            if (where == null || truth(where.eval(s, params))) {
                kept.add(s);
            }
        }
        if (!order.isEmpty()) {
            final List<String[]> ord = order;
            Collections.sort(kept, new Comparator<Map<String, Object>>() {
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    for (String[] o : ord) {
                        String k = o[0].toUpperCase(Locale.ROOT);
                        int c = Table.Values.compare(a.get(k), b.get(k));
                        if (c != 0) {
                            return "DESC".equals(o[1]) ? -c : c;
                        }
                    }
                    return 0;
                }
            });
        }
        if (aggregate || !groupBy.isEmpty()) {
            // one scope per group (in the order of its first row), holding the group's rows
            Map<List<Object>, List<Map<String, Object>>> groups = new LinkedHashMap<List<Object>, List<Map<String, Object>>>();
            if (groupBy.isEmpty()) {
                groups.put(new ArrayList<Object>(), new ArrayList<Map<String, Object>>());
            }
            for (Map<String, Object> s : kept) {
                List<Object> key = new ArrayList<Object>();
                for (Expr g : groupBy) {
                    key.add(g.eval(s, params));
                }
                if (!groups.containsKey(key)) {
                    groups.put(key, new ArrayList<Map<String, Object>>());
                }
                groups.get(key).add(s);
            }
            List<Map<String, Object>> reps = new ArrayList<Map<String, Object>>();
            for (List<Map<String, Object>> g : groups.values()) {
                Map<String, Object> rep = new LinkedHashMap<String, Object>(g.isEmpty() ? new LinkedHashMap<String, Object>() : g.get(0));
                rep.put(GROUP, g);
                if (having == null || truth(having.eval(rep, params))) {
                    reps.add(rep);
                }
            }
            kept = reps;
        }
        Rows out = new Rows();
        // output columns
        List<Object[]> cols = new ArrayList<Object[]>(); // {outName, scopeKey or Expr, type}
        for (int k = 0; k < items.size(); k++) {
            String text = items.get(k)[0];
            String alias = items.get(k)[1];
            if (text.equals("*") || text.endsWith(".*")) {
                String only = text.equals("*") ? null : text.substring(0, text.length() - 2);
                for (Source src : sources) {
                    if (only != null && !only.equalsIgnoreCase(src.alias) && !only.equalsIgnoreCase(src.table.name)) {
                        continue;
                    }
                    for (Map.Entry<String, String> c : src.table.columns.entrySet()) {
                        if (!out.columns.containsKey(c.getKey())) {
                            cols.add(new Object[] {c.getKey(), src.alias.toUpperCase(Locale.ROOT) + "." + c.getKey().toUpperCase(Locale.ROOT), c.getValue()});
                            out.columns.put(c.getKey(), c.getValue());
                        }
                    }
                }
            } else {
                String outName = alias != null ? alias : (text.indexOf('.') >= 0 ? text.substring(text.lastIndexOf('.') + 1) : text);
                Expr e = itemExprs.get(k);
                String type = !(e instanceof Agg) ? typeOfRef(sources, text)
                        : ((Agg) e).fn.equals("COUNT") ? "Integer" : ((Agg) e).fn.equals("SUM") ? "Double"
                        : ((Agg) e).ref == null ? null : typeOfRef(sources, ((Agg) e).ref);
                cols.add(new Object[] {outName, itemExprs.get(k), type});
                out.columns.put(outName, type);
            }
        }
        for (Map<String, Object> s : kept) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            for (Object[] c : cols) {
                Object v = c[1] instanceof String ? s.get(c[1]) : ((Expr) c[1]).eval(s, params);
                row.put((String) c[0], v);
                if (c[2] == null && v != null) {
                    c[2] = Table.Values.typeOf(v);
                    out.columns.put((String) c[0], (String) c[2]);
                }
            }
            if (distinct && out.rows.contains(row)) {
                continue;
            }
            out.rows.add(row);
            if (top >= 0 && out.rows.size() >= top) {
                break;
            }
        }
        return out;
    }

    private static String typeOfRef(List<Source> sources, String ref) {
        String alias = ref.indexOf('.') >= 0 ? ref.substring(0, ref.lastIndexOf('.')) : null;
        String col = ref.indexOf('.') >= 0 ? ref.substring(ref.lastIndexOf('.') + 1) : ref;
        for (Source src : sources) {
            if (alias != null && !alias.equalsIgnoreCase(src.alias) && !alias.equalsIgnoreCase(src.table.name)) {
                continue;
            }
            String t = src.table.typeOf(col);
            if (t != null) {
                return t;
            }
        }
        return null;
    }
}
