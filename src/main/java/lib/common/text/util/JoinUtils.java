/*
 * Joins the text of a sequence of objects with a separator between them. Iterables go through the
 * iterator version and arrays through joinRange. A null source gives null and a null element adds
 * no text, so joining "a", null and "c" with "," gives "a,,c". A null separator is dropped in the
 * iterator path and treated as empty in joinRange.
 */
package lib.common.text.util;

import java.util.Iterator;
import java.util.regex.Pattern;

public class JoinUtils  {  

	static Pattern	PAT_MULTIPLE_SPACES = Pattern.compile("(?: |\\u00A0|\\s|[\\s&&[^ ]])\\s*");
	
	public static String join(Iterable<?> iterable, String separator){
		if (iterable == null){
			return null;
		}
		return join(iterable.iterator(), separator);
	}

	public static String join(Iterator<?> iterator, String separator){
		if (iterator == null){
			return null;
		}
		if (!iterator.hasNext()){
			return "";
		}
		Object first = iterator.next();
		// A single element is returned as its own text without a buffer, and a null one becomes
		// "".
		if (!iterator.hasNext()){
			return ObjectStrings.toStringOrEmpty(first);
		}
		
		StringBuilder buf = new StringBuilder(256);
		if (first != null){
			buf.append(first);
		}
		while (iterator.hasNext()){
			if (separator != null){
				buf.append(separator);
			}
			Object obj = iterator.next();
			if (obj != null){
				buf.append(obj);
			}
		}
		return buf.toString();
	}
	
	public static String join(Object[] elements, String separator){
		if (elements == null){
			return null;
		}
		return joinRange(elements, separator, 0, elements.length);
	}

	/**
	 * Joins elements from startIdx up to but not including endIdx. The indices must lie within the
	 * array, or the loop throws ArrayIndexOutOfBoundsException; an empty or reversed range gives
	 * "".
	 */
	public static String joinRange(Object[] elements, String sep, int startIdx, int endIdx) {
		if (elements == null){
			return null;
		}
		if (sep == null) {
			sep = "";
		}
		int range = (endIdx - startIdx);
		if (range <= 0) {
			return "";
		}
		// Pro Element 16 Zeichen erwartet...
		StringBuilder buffer = new StringBuilder(range * 16);
		for (int i = startIdx; i < endIdx; i++) {
			// The separator goes before every element except the first, so three elements give two
			// separators.
			if (i > startIdx) {
				buffer.append(sep);
			}
			if (elements[i] != null) {
				buffer.append(elements[i]);
			}
		}
		return buffer.toString();
	}

}
