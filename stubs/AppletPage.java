/*
 * Stand-in for the web page and the browser's Java plug-in that host BarCodeApplet: it hands the
 * applet its <param>s, given as name=value arguments, through an AppletStub, calls init() and
 * start(), waits for Enter or the end of standard input, then calls stop() and destroy().
 */
import com.calteto.arquigen.scanner.BarCodeApplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AppletPage implements AppletStub {
    private final Map<String, String> params = new HashMap<String, String>();

    public static void main(String[] args) throws Exception {
        BarCodeApplet applet = load(args);
        System.in.read();
        applet.stop();
        applet.destroy();
    }

    /**
     * Loads the applet as the page does, up to start().
     */
    public static BarCodeApplet load(String... args) {
        AppletPage page = new AppletPage();
        for (String arg : args) {
            int equals = arg.indexOf('=');
            page.params.put(arg.substring(0, equals), arg.substring(equals + 1));
        }
        BarCodeApplet applet = new BarCodeApplet();
        applet.setStub(page);
        applet.init();
        applet.start();
        return applet;
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    /**
     * Always true in this stub; in a browser the applet is inactive before start() and after
     * stop().
     */
    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return null;
    }

    public URL getCodeBase() {
        return null;
    }

    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
