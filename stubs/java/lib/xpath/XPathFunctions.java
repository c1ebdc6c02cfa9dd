/* Stand-in for the bundled XPath parser's XPathFunctions: a type only, so that XPathParser compiles;
 * the parser cannot run (its parse tables are empty). */
package lib.xpath;

public class XPathFunctions {
}
