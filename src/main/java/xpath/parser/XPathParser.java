package xpath.parser;

import d.a.b_2;
import d.a.c_2;
import lib.xpath.XPathContext;
import lib.xpath.XPathException;
import lib.xpath.XPathFunctions;

import java.io.Reader;
import java.util.Hashtable;
import java.util.Stack;

public class XPathParser extends c_2 {
    protected static final short[][] actionTable = F(new String[]{""});
    protected static final short[][] errorTable = F(new String[]{""});
    protected static final short[][] gotoTable = F(new String[]{""});
    public Hashtable namespaces;
    protected ParserActions actions;
    XPathLexer lexer;
    XPathFunctions functions;
    XPathContext context;
    public Hashtable variables = null;

    @Override
    public void D(b_2 symbol_name) {
    }

    @Override
    public short[][] t() {
        return actionTable;
    }

    @Override
    public short[][] b() {
        return errorTable;
    }

    @Override
    public short[][] v() {
        return gotoTable;
    }

    @Override
    public int k() {
        return 1;
    }

    @Override
    public int B() {
        return 1;
    }

    @Override
    public int C() {
        return 0;
    }

    @Override
    public int a() {
        return 0;
    }

    public XPathParser(Reader reader) {
        super(new XPathScanner(reader));
    }

    @Override
    protected void q() {
        this.actions = new ParserActions(this);
    }

    @Override
    public b_2 h(int state, c_2 parser, Stack stak, int so) {
        return this.actions.doAction(state, parser, stak, so);
    }

    @Override
    public void w(String message, Object info) {
        throw sneakyThrow(new XPathException(new StringBuffer().append("Syntax error during parsing: ").append(message).toString()));
    }

    @Override
    public void G(b_2 lex_sym) {
        XPathScanner xs = (XPathScanner) n();
        throw sneakyThrow(new XPathException(new StringBuffer().append("XPath Syntax error: ").append(lex_sym).toString(), xs.getPosition()));
    }

    // Throws a checked exception from a method that does not declare it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
