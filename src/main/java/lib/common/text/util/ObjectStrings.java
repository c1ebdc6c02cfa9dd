/*
 * Turns an object into text, giving "" for null.
 */
package lib.common.text.util;

/**
 * Hilfsmethoden für Objekte.
 * 
 */
public class ObjectStrings {

	@Deprecated
	public static String toStringOrEmpty(Object o){
		return o == null ? "" : o.toString();
	}
}
