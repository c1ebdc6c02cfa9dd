/* Stand-in for the bundled XPath parser's XPathException: the error XPathParser reports, with the
 * scanner position where it has one. */
package lib.xpath;

public class XPathException extends Exception {
  private final int position;

  public XPathException(String message) {
    this(message, -1);
  }

  public XPathException(String message, int position) {
    super(message);
    this.position = position;
  }

  public int getPosition() {
    return position;
  }
}
