/*
 * An LR parser for XPath built on the CUP runtime, whose base class drives parsing from the three
 * static tables and pulls tokens from an XPathScanner wrapped around the given reader. Each
 * reduction is handed to a ParserActions object made in init_actions, which receives this parser
 * so it can reach its fields. Syntax failures are raised as XPathException.
 */
package xpath.parser;

import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;
import lib.xpath.XPathContext;
import lib.xpath.XPathException;
import lib.xpath.XPathFunctions;

import java.io.Reader;
import java.util.Hashtable;
import java.util.Stack;

public class XPathParser extends lr_parser {
    protected static final short[][] actionTable = unpackFromStrings(new String[]{""});
    protected static final short[][] productionTable = unpackFromStrings(new String[]{""});
    protected static final short[][] reduceTable = unpackFromStrings(new String[]{""});
    public Hashtable namespaces;
    protected ParserActions actions;
    XPathLexer lexer;
    XPathFunctions functions;
    XPathContext context;
    public Hashtable variables = null;

    /**
     * Leaving this empty suppresses the runtime's default message; an unrecovered error still ends
     * in unrecovered_syntax_error below.
     */
    @Override
    public void syntax_error(Symbol symbol_name) {
    }

    @Override
    public short[][] action_table() {
        return actionTable;
    }

    @Override
    public short[][] production_table() {
        return productionTable;
    }

    @Override
    public short[][] reduce_table() {
        return reduceTable;
    }

    /**
     * These symbol and state indices must agree with the numbering the tables were built with.
     */
    @Override
    public int error_sym() {
        return 1;
    }

    @Override
    public int start_production() {
        return 1;
    }

    @Override
    public int EOF_sym() {
        return 0;
    }

    @Override
    public int start_state() {
        return 0;
    }

    public XPathParser(Reader reader) {
        super(new XPathScanner(reader));
    }

    @Override
    protected void init_actions() {
        this.actions = new ParserActions(this);
    }

    @Override
    public Symbol do_action(int action, lr_parser parser, Stack stack, int top) {
        return this.actions.doAction(action, parser, stack, top);
    }

    @Override
    public void report_fatal_error(String message, Object info) throws Exception {
        throw new XPathException("Syntax error during parsing: " + message);
    }

    @Override
    public void unrecovered_syntax_error(Symbol lex_sym) throws Exception {
        // The cast holds because the constructor always installs an XPathScanner.
        XPathScanner xs = (XPathScanner) getScanner();
        throw new XPathException("XPath Syntax error: " + lex_sym, xs.getPosition());
    }
}
