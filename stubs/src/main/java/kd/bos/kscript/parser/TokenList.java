// Stand-in for the host platform's script language (KScript): the tokens of a Lexer with a
// read position, consumed by KScriptParser.
package kd.bos.kscript.parser;

import java.util.List;

public class TokenList {
    private final List<Token> tokens;
    private int index;

    public TokenList(Lexer lexer) {
        this.tokens = lexer.tokens;
    }

    Token peek() {
        return tokens.get(index);
    }

    Token next() {
        Token t = tokens.get(index);
        if (t.kind != Token.EOF) {
            index++;
        }
        return t;
    }
}
