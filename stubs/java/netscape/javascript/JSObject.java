/*
 * Stand-in for the browser's LiveConnect (the Java plug-in's netscape.javascript), the applet's host.
 * No browser runs applets here: call() prints the page function that the applet calls, and its
 * arguments, as "[JS] function(arg, ...)". Compiled for the build and the runs, never in the jar.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

	public static JSObject getWindow(Applet applet) throws JSException {
		return new JSObject();
	}

	public Object call(String methodName, Object[] args) throws JSException {
		StringBuilder line = new StringBuilder("[JS] ").append(methodName).append('(');
		for (int i = 0; args != null && i < args.length; i++) {
			line.append(i > 0 ? ", " : "").append(args[i]);
		}
		System.out.println(line.append(')'));
		// Always null here; the real call returns the page function's result.
		return null;
	}
}
