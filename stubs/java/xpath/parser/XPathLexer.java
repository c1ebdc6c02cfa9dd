/* Stand-in for the bundled XPath parser's XPathLexer: a type only, so that XPathParser compiles;
 * the parser cannot run (its parse tables are empty). */
package xpath.parser;

public class XPathLexer {
}
