/*
 * Stands in for the browser with the Java plug-in, the applet's host. It creates WebPhoneApplet,
 * calls init() and start(), then takes the page's calls from standard input, one to a line (a public
 * method's name and its arguments, as "discar 6400"), calls them and prints what they return. At the
 * end of its input it calls stop() and destroy(), and ends.
 */
package stubs;

import com.dg.webphone.WebPhoneApplet;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class Browser {

	public static void main(String[] args) throws Exception {
		WebPhoneApplet applet = new WebPhoneApplet();
		applet.init();
		applet.start();
		BufferedReader page = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = page.readLine()) != null;) {
			String[] call = line.trim().split("\\s+");
			Method method = null;
			for (Method m : WebPhoneApplet.class.getMethods()) {
				if (m.getName().equals(call[0]) && m.getParameterTypes().length == call.length - 1) method = m;
			}
			if (method == null) {
				if (!call[0].isEmpty()) System.out.println("[Browser] " + line + ": no such method");
				continue;
			}
			Object[] arguments = new Object[call.length - 1];
			for (int i = 0; i < arguments.length; i++) {
				arguments[i] = method.getParameterTypes()[i] == int.class ? Integer.valueOf(call[i + 1]) : call[i + 1];
			}
			Object result = method.invoke(applet, arguments);
			if (method.getReturnType() != void.class) System.out.println("[Browser] " + line + " = " + result);
		}
		applet.stop();
		applet.destroy();
		System.exit(0);
	}
}
