// Stand-in for the host platform's script language (KScript): a recursive-descent parser that
// turns the tokens into the statement / expression nodes of kd.bos.kscript.dom (stmtList).
package kd.bos.kscript.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.kscript.dom.expr.ArrayIndexerExpr;
import kd.bos.kscript.dom.expr.BinaryOpExpr;
import kd.bos.kscript.dom.expr.CodeExpr;
import kd.bos.kscript.dom.expr.ConditionExpr;
import kd.bos.kscript.dom.expr.ConstExpr;
import kd.bos.kscript.dom.expr.IdentifierExpr;
import kd.bos.kscript.dom.expr.MethodInvokeExpr;
import kd.bos.kscript.dom.expr.PropertyExpr;
import kd.bos.kscript.dom.expr.UnaryExpr;
import kd.bos.kscript.dom.stmt.BlockStmt;
import kd.bos.kscript.dom.stmt.BreakStmt;
import kd.bos.kscript.dom.stmt.CaseItem;
import kd.bos.kscript.dom.stmt.CodeStmt;
import kd.bos.kscript.dom.stmt.ContinueStmt;
import kd.bos.kscript.dom.stmt.DoStmt;
import kd.bos.kscript.dom.stmt.ExprListStmt;
import kd.bos.kscript.dom.stmt.ExprStmt;
import kd.bos.kscript.dom.stmt.ForStmt;
import kd.bos.kscript.dom.stmt.IfStmt;
import kd.bos.kscript.dom.stmt.ReturnStmt;
import kd.bos.kscript.dom.stmt.SwitchStmt;
import kd.bos.kscript.dom.stmt.VarDeclItem;
import kd.bos.kscript.dom.stmt.VarDeclStmt;
import kd.bos.kscript.dom.stmt.WhileStmt;

public class KScriptParser {
    private static final List<String> KEYWORDS = Arrays.asList("var", "if", "else", "for", "while", "do",
        "return", "break", "continue", "switch", "case", "default", "true", "false", "null");

    public List<CodeStmt> stmtList = new ArrayList<>();
    private final TokenList tokens;

    public KScriptParser(TokenList tokens) {
        this.tokens = tokens;
    }

    public List<CodeStmt> parse() {
        stmtList.clear();
        while (tokens.peek().kind != Token.EOF) {
            addStatement(stmtList);
        }
        return stmtList;
    }

    private void addStatement(List<CodeStmt> list) {
        CodeStmt stmt = statement();
        if (stmt != null) {
            list.add(stmt);
        }
    }

    /** A braced block or a single statement, as a list. */
    private List<CodeStmt> body() {
        List<CodeStmt> list = new ArrayList<>();
        if (accept("{")) {
            while (!accept("}")) {
                if (tokens.peek().kind == Token.EOF) {
                    throw error("'}' expected");
                }
                addStatement(list);
            }
        } else {
            addStatement(list);
        }
        return list;
    }

    private CodeStmt statement() {
        Token t = tokens.peek();
        if (accept(";")) {
            return null;
        }
        if (t.is("{")) {
            return new BlockStmt(body());
        }
        if (t.kind == Token.IDENT) {
            switch (t.text) {
                case "var":
                    CodeStmt decl = varDecl();
                    endOfStatement();
                    return decl;
                case "if":
                    return ifStmt();
                case "for":
                    return forStmt();
                case "while":
                    tokens.next();
                    CodeExpr test = parenExpr();
                    return new WhileStmt(test, body());
                case "do":
                    tokens.next();
                    List<CodeStmt> doBody = body();
                    expect("while");
                    DoStmt doStmt = new DoStmt(parenExpr(), doBody);
                    endOfStatement();
                    return doStmt;
                case "return":
                    tokens.next();
                    CodeExpr value = atStatementEnd() ? null : expression();
                    endOfStatement();
                    return new ReturnStmt(value);
                case "break":
                    tokens.next();
                    endOfStatement();
                    return new BreakStmt();
                case "continue":
                    tokens.next();
                    endOfStatement();
                    return new ContinueStmt();
                case "switch":
                    return switchStmt();
                default:
            }
        }
        CodeStmt stmt = exprListStmt();
        endOfStatement();
        return stmt;
    }

    private CodeStmt varDecl() {
        expect("var");
        VarDeclStmt stmt = new VarDeclStmt();
        do {
            String name = name();
            stmt.varDeclList.add(new VarDeclItem(name, accept("=") ? assignment() : null));
        } while (accept(","));
        return stmt;
    }

    private CodeStmt exprListStmt() {
        List<CodeExpr> list = new ArrayList<>();
        do {
            list.add(expression());
        } while (accept(","));
        return list.size() == 1 ? new ExprStmt(list.get(0)) : new ExprListStmt(list);
    }

    private IfStmt ifStmt() {
        expect("if");
        IfStmt stmt = new IfStmt(parenExpr(), body());
        while (accept("else")) {
            if (accept("if")) {
                stmt.elseIfList.add(new IfStmt(parenExpr(), body()));
            } else {
                stmt.elseStmtList = body();
                break;
            }
        }
        return stmt;
    }

    private ForStmt forStmt() {
        expect("for");
        expect("(");
        ForStmt stmt = new ForStmt();
        if (!tokens.peek().is(";")) {
            stmt.initStmt = tokens.peek().is("var") ? varDecl() : exprListStmt();
        }
        expect(";");
        if (!tokens.peek().is(";")) {
            stmt.testExpr = expression();
        }
        expect(";");
        if (!tokens.peek().is(")")) {
            stmt.incrementStmt = exprListStmt();
        }
        expect(")");
        stmt.stmtList = body();
        return stmt;
    }

    private SwitchStmt switchStmt() {
        expect("switch");
        SwitchStmt stmt = new SwitchStmt();
        stmt.testExpr = parenExpr();
        expect("{");
        CaseItem current = null;
        while (!accept("}")) {
            if (accept("case")) {
                current = new CaseItem(expression());
                expect(":");
                stmt.caseItemList.add(current);
            } else if (accept("default")) {
                expect(":");
                current = new CaseItem(null);
                stmt.defaultCaseItem = current;
            } else if (current == null || tokens.peek().kind == Token.EOF) {
                throw error("'case' expected");
            } else {
                addStatement(current.stmtList);
            }
        }
        return stmt;
    }

    private boolean atStatementEnd() {
        Token t = tokens.peek();
        return t.kind == Token.EOF || t.is(";") || t.is("}");
    }

    private void endOfStatement() {
        if (!accept(";") && !atStatementEnd()) {
            throw error("';' expected");
        }
    }

    private CodeExpr parenExpr() {
        expect("(");
        CodeExpr e = expression();
        expect(")");
        return e;
    }

    private CodeExpr expression() {
        return assignment();
    }

    private CodeExpr assignment() {
        CodeExpr left = conditional();
        Token t = tokens.peek();
        if (t.kind == Token.OP && (t.is("=") || t.is("+=") || t.is("-=") || t.is("*=") || t.is("/="))) {
            if (!(left instanceof IdentifierExpr || left instanceof PropertyExpr || left instanceof ArrayIndexerExpr)) {
                throw error("cannot assign to " + left);
            }
            tokens.next();
            return new BinaryOpExpr(t.text, left, assignment());
        }
        return left;
    }

    private CodeExpr conditional() {
        CodeExpr test = binary(0);
        if (accept("?")) {
            CodeExpr a = assignment();
            expect(":");
            return new ConditionExpr(test, a, assignment());
        }
        return test;
    }

    private static final String[][] LEVELS = {{"||"}, {"&&"}, {"==", "!="}, {"<", ">", "<=", ">="},
        {"+", "-"}, {"*", "/", "%"}};

    private CodeExpr binary(int level) {
        if (level == LEVELS.length) {
            return unary();
        }
        CodeExpr left = binary(level + 1);
        while (true) {
            Token t = tokens.peek();
            String op = null;
            if (t.kind == Token.OP) {
                for (String candidate : LEVELS[level]) {
                    if (t.text.equals(candidate)) {
                        op = candidate;
                    }
                }
            }
            if (op == null) {
                return left;
            }
            tokens.next();
            left = new BinaryOpExpr(op, left, binary(level + 1));
        }
    }

    private CodeExpr unary() {
        Token t = tokens.peek();
        if (t.kind == Token.OP && (t.is("!") || t.is("-") || t.is("+") || t.is("++") || t.is("--"))) {
            tokens.next();
            return new UnaryExpr(t.text, unary(), false);
        }
        return postfix(primary());
    }

    private CodeExpr postfix(CodeExpr expr) {
        while (true) {
            if (accept(".")) {
                String name = name();
                expr = tokens.peek().is("(") ? new MethodInvokeExpr(expr, name, args()) : new PropertyExpr(expr, name);
            } else if (accept("[")) {
                CodeExpr index = expression();
                expect("]");
                expr = new ArrayIndexerExpr(expr, index);
            } else if (tokens.peek().is("++") || tokens.peek().is("--")) {
                expr = new UnaryExpr(tokens.next().text, expr, true);
            } else {
                return expr;
            }
        }
    }

    private CodeExpr primary() {
        Token t = tokens.next();
        switch (t.kind) {
            case Token.NUMBER:
            case Token.STRING:
                return new ConstExpr(t.value);
            case Token.IDENT:
                if (t.is("true") || t.is("false")) {
                    return new ConstExpr(Boolean.valueOf(t.text));
                }
                if (t.is("null")) {
                    return new ConstExpr(null);
                }
                if (KEYWORDS.contains(t.text)) {
                    throw error(t, "unexpected '" + t.text + "'");
                }
                return tokens.peek().is("(") ? new MethodInvokeExpr(null, t.text, args()) : new IdentifierExpr(t.text);
            default:
                if (t.is("(")) {
                    CodeExpr e = expression();
                    expect(")");
                    return e;
                }
                throw error(t, "unexpected '" + t.text + "'");
        }
    }

    private List<CodeExpr> args() {
        expect("(");
        List<CodeExpr> list = new ArrayList<>();
        if (!accept(")")) {
            do {
                list.add(expression());
            } while (accept(","));
            expect(")");
        }
        return list;
    }

    private String name() {
        Token t = tokens.next();
        if (t.kind != Token.IDENT) {
            throw error(t, "name expected");
        }
        return t.text;
    }

    private boolean accept(String s) {
        if (tokens.peek().is(s)) {
            tokens.next();
            return true;
        }
        return false;
    }

    private void expect(String s) {
        if (!accept(s)) {
            throw error("'" + s + "' expected");
        }
    }

    private IllegalArgumentException error(String msg) {
        return error(tokens.peek(), msg);
    }

    private IllegalArgumentException error(Token t, String msg) {
        return new IllegalArgumentException("syntax error at " + t.pos + " near '" + t.text + "': " + msg);
    }
}
