/* Stand-in for the bundled XPath parser's ParserActions: a type only, so that XPathParser compiles;
 * the parser cannot run (its parse tables are empty), so there are no grammar actions. */
package xpath.parser;

import java.util.Stack;

import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

public class ParserActions {
  public ParserActions(XPathParser parser) {
  }

  public Symbol doAction(int action, lr_parser parser, Stack stack, int top) {
    throw new UnsupportedOperationException("The XPath grammar actions are not part of this build");
  }
}
