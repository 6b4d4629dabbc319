// Stand-in for the host platform's script language (KScript): parses a script and runs it with
// the context variables and the registered function providers (the first registered wins).
package kd.bos.kscript.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.kscript.parser.KScriptParser;
import kd.bos.kscript.parser.Lexer;
import kd.bos.kscript.parser.TokenList;

public class Interpreter {
    public List<Object> funcProviderList = new ArrayList<>();

    /** A provider's public methods become functions callable by name. */
    public void addFunctionProvider(Object provider) {
        funcProviderList.add(provider);
    }

    public void setForBot(boolean forBot) {
        // a host hint about who runs the script; it changes nothing here
    }

    /**
     * Runs the script. Variables come from ctx; assignments to ctx names or to undeclared names,
     * and top-level "var"s, are written back into ctx. Returns the value of "return", else the
     * value of a final expression statement, else null.
     */
    public Object execute(String script, Map<String, Object> ctx) {
        KScriptParser parser = new KScriptParser(new TokenList(new Lexer(script)));
        parser.parse();
        Map<String, Object> vars = ctx == null ? new HashMap<>() : ctx;
        return new Evaluator(new ArrayList<>(funcProviderList), vars).run(parser.stmtList);
    }
}
