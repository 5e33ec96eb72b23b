/*
 * Stand-in for the browser's LiveConnect exception (see JSObject): the page's call failed.
 */
package netscape.javascript;

/**
 * Only the no-argument constructor, unlike the real class.
 */
public class JSException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
