/*
 * Stand-in for the browser Java plug-in's bridge to the page's JavaScript. No such browser can be
 * had here: the window it hands out prints each call on one line of standard output, as the page's
 * function would receive it, and returns null.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

    /**
     * Ignores the applet, unlike the plug-in's per-applet window.
     */
    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    /**
     * Prints e.g. onScan("123\r\n"), each argument quoted with its control characters escaped.
     */
    public Object call(String function, Object... args) {
        StringBuilder line = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            String arg = String.valueOf(args[i]).replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
            line.append(i == 0 ? "\"" : ", \"").append(arg).append('"');
        }
        System.out.println(line.append(')').toString());
        return null;
    }
}
