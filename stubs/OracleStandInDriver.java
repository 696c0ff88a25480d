/*
 * Stand-in for the Oracle servers behind DataManager's three databases (mdp, prs, pams), which
 * belong to other systems and can't be had here; on the test class path only. A JDBC driver for
 * URLs "jdbc:oracle-standin:<H2 URL>" that hands every call on to H2 and rewrites just Oracle's
 * hierarchical query, "select C from T start with COND connect by prior P = K [AND REST]", into
 * a recursive query with Oracle's meaning: the rows matching COND, then again and again the rows
 * whose K equals the prior row's P and that satisfy REST; a cycle ends the walk.
 */

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleStandInDriver extends org.h2.Driver {
    private static final String PREFIX = "jdbc:oracle-standin:";
    private static final Pattern CONNECT_BY = Pattern.compile("\\s*select\\s+(.+?)\\s+from\\s+(\\S+)"
            + "\\s+start\\s+with\\s+(.+?)\\s+connect\\s+by\\s+prior\\s+(\\w+)\\s*=\\s*(\\w+)(?:\\s+and\\s+(.+?))?\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    static {
        try {
            DriverManager.registerDriver(new OracleStandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection h2 = super.connect(url.substring(PREFIX.length()), info);
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> {
                    if (method.getName().startsWith("prepare") && args[0] instanceof String) {
                        args[0] = rewrite((String) args[0]);
                    }
                    try {
                        return method.invoke(h2, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    private static String rewrite(String sql) {
        Matcher m = CONNECT_BY.matcher(sql);
        if (!m.matches()) {
            return sql;
        }
        String c = m.group(1), t = m.group(2), p = m.group(4), k = m.group(5);
        String rest = m.group(6) == null ? "" : "(" + m.group(6) + ") and ";
        // A cycle here quietly ends the walk, whereas Oracle without NOCYCLE raises an error.
        return "with recursive w__(c__, p__, k__) as (select " + c + ", " + p + ", array[" + k + "] from " + t
                + " where " + m.group(3) + " union all select " + c + ", " + p + ", w__.k__ || array[" + k
                + "] from " + t + " join w__ on " + k + " = w__.p__ where " + rest
                + "not array_contains(w__.k__, " + k + ")) select c__ as " + c + " from w__";
    }
}
