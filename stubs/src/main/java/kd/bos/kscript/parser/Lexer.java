// Stand-in for the host platform's script language (KScript): splits a script into tokens
// (names, numbers, strings, operators), skipping blanks and comments.
package kd.bos.kscript.parser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Lexer {
    private static final String[] OPS = {"==", "!=", "<=", ">=", "&&", "||", "++", "--", "+=", "-=", "*=", "/=",
        "+", "-", "*", "/", "%", "<", ">", "=", "!", "?", ":", ".", ",", ";", "(", ")", "[", "]", "{", "}"};

    final List<Token> tokens = new ArrayList<>();
    private final String src;
    private int pos;

    public Lexer(String script) {
        this.src = script == null ? "" : script;
        while (true) {
            skipBlank();
            if (pos >= src.length()) {
                break;
            }
            tokens.add(next());
        }
        tokens.add(new Token(Token.EOF, "<end>", null, pos));
    }

    private void skipBlank() {
        while (pos < src.length()) {
            char c = src.charAt(pos);
            if (Character.isWhitespace(c)) {
                pos++;
            } else if (src.startsWith("//", pos)) {
                int end = src.indexOf('\n', pos);
                pos = end < 0 ? src.length() : end;
            } else if (src.startsWith("/*", pos)) {
                int end = src.indexOf("*/", pos + 2);
                if (end < 0) {
                    throw new IllegalArgumentException("syntax error at " + pos + ": unclosed comment");
                }
                pos = end + 2;
            } else {
                return;
            }
        }
    }

    private Token next() {
        int start = pos;
        char c = src.charAt(pos);
        if (Character.isJavaIdentifierStart(c)) {
            while (pos < src.length() && Character.isJavaIdentifierPart(src.charAt(pos))) {
                pos++;
            }
            return new Token(Token.IDENT, src.substring(start, pos), null, start);
        }
        if (Character.isDigit(c)) {
            return number(start);
        }
        if (c == '"' || c == '\'') {
            return string(c, start);
        }
        for (String op : OPS) {
            if (src.startsWith(op, pos)) {
                pos += op.length();
                return new Token(Token.OP, op, null, start);
            }
        }
        throw new IllegalArgumentException("syntax error at " + pos + ": unexpected character '" + c + "'");
    }

    private Token number(int start) {
        while (pos < src.length() && Character.isDigit(src.charAt(pos))) {
            pos++;
        }
        boolean decimal = false;
        if (pos + 1 < src.length() && src.charAt(pos) == '.' && Character.isDigit(src.charAt(pos + 1))) {
            decimal = true;
            pos++;
            while (pos < src.length() && Character.isDigit(src.charAt(pos))) {
                pos++;
            }
        }
        String text = src.substring(start, pos);
        Object value;
        if (decimal) {
            value = new BigDecimal(text);
        } else {
            long l = Long.parseLong(text);
            value = l == (int) l ? (Object) (int) l : (Object) l;
        }
        return new Token(Token.NUMBER, text, value, start);
    }

    private Token string(char quote, int start) {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (true) {
            if (pos >= src.length()) {
                throw new IllegalArgumentException("syntax error at " + start + ": unclosed string");
            }
            char c = src.charAt(pos++);
            if (c == quote) {
                break;
            }
            if (c == '\\' && pos < src.length()) {
                char e = src.charAt(pos++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'u':
                        sb.append((char) Integer.parseInt(src.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default: sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
        return new Token(Token.STRING, src.substring(start, pos), sb.toString(), start);
    }
}
