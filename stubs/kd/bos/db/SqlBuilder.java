// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Collects SQL text and its bound parameters, piece by piece. */
public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public void append(String piece, Object... pieceParams) {
        if (piece == null || piece.isEmpty()) {
            return;
        }
        int given = pieceParams == null ? 0 : pieceParams.length;
        int marks = countMarks(piece);
        if (marks != given) {
            throw new IllegalArgumentException("SQL piece has " + marks + " '?' but " + given
                    + " parameters: " + piece);
        }
        // Pieces are joined with a space when neither side brings one, so "in (?)" + "and x" stays valid.
        if (sql.length() > 0 && !Character.isWhitespace(sql.charAt(sql.length() - 1))
                && !Character.isWhitespace(piece.charAt(0))) {
            sql.append(' ');
        }
        sql.append(piece);
        if (given > 0) {
            params.addAll(Arrays.asList(pieceParams));
        }
    }

    public String getSql() {
        return sql.toString();
    }

    public List<Object> getParams() {
        return Collections.unmodifiableList(params);
    }

    // Counts '?' placeholders outside quoted literals.
    private static int countMarks(String piece) {
        int count = 0;
        boolean quoted = false;
        for (int i = 0; i < piece.length(); i++) {
            char c = piece.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (c == '?' && !quoted) {
                count++;
            }
        }
        return count;
    }

    @Override
    public String toString() {
        return getSql() + " " + params;
    }
}
