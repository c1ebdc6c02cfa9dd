/* Stand-in for the bundled XPath parser's XPathScanner: a type only, so that XPathParser compiles;
 * the parser cannot run (its parse tables are empty), and there is no lexer to make tokens. */
package xpath.parser;

import java.io.Reader;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;

public class XPathScanner implements Scanner {
  public XPathScanner(Reader reader) {
  }

  @Override
  public Symbol next_token() throws Exception {
    throw new UnsupportedOperationException("The XPath lexer is not part of this build");
  }

  /** Nothing is ever read, so the position stays at the start. */
  public int getPosition() {
    return 0;
  }
}
