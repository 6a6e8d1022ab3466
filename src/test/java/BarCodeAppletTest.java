/*
 * These tests run BarCodeApplet through AppletPage the way a page hosts it. Each scanner is a
 * socat pseudo-terminal pair, and the page's JavaScript calls are read back from captured standard
 * output. isolate points java.io.tmpdir, where the applet's log folder goes, at a fresh directory
 * and captures output for the whole class. Each test names its ports in gnu.io.rxtx.SerialPorts
 * before load, and unplug kills the socat processes and clears the page output afterwards. Most
 * assertions check the order of lines in the log file to prove the order of calls.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calteto.arquigen.scanner.BarCodeApplet;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs BarCodeApplet as the page host joins it, with socat pseudo-terminals for the scanners and
 * the JSObject stand-in's standard output for the page.
 */
public class BarCodeAppletTest {
    private static final ByteArrayOutputStream PAGE = new ByteArrayOutputStream();
    private static File tmp;
    private final List<Process> cables = new ArrayList<Process>();

    @BeforeClass
    public static void isolate() throws Exception {
        tmp = Files.createTempDirectory("barcode").toFile();
        // load points java.home at tmp, so the applet's copy of rxtxSerial.dll lands in this bin
        // folder.
        new File(tmp, "bin").mkdir();
        // AppletLogger takes its folder from this when BarCodeApplet loads.
        System.setProperty("java.io.tmpdir", tmp.getPath());
        // Autoflush makes each printed call reach PAGE at once, which the polling in
        // scansReachPageFunctionOneCallEach relies on.
        System.setOut(new PrintStream(PAGE, true));
    }

    @After
    public void unplug() {
        for (Process cable : cables) {
            cable.destroy();
        }
        PAGE.reset();
    }

    @Test
    public void mainOutsidePageLogsVersionThenMissingParameters() throws Exception {
        // With no stub set, the parameter lookup hits a null stub, and the NullPointerException is
        // logged as SEVERE after the version line.
        BarCodeApplet.main(new String[0]);
        String log = log();
        int version = log.indexOf("version:1.0.0");
        assertTrue(log, version >= 0);
        assertTrue(log, log.indexOf("SEVERE: Cannot invoke \"java.applet.AppletStub.getParameter", version) > 0);

        // Where the log file cannot be made, the class still loads and main still runs.
        File noLog = new File(tmp, "sinlog");
        noLog.mkdir();
        // A plain file named GAUDI stands where the log folder would be created, so the log file
        // cannot be opened.
        new File(noLog, "GAUDI").createNewFile(); // a file where the log folder should be
        System.setProperty("java.io.tmpdir", noLog.getPath());
        URL[] code = { BarCodeApplet.class.getProtectionDomain().getCodeSource().getLocation(),
                CommPort.class.getProtectionDomain().getCodeSource().getLocation() };
        // A new loader whose parent is the platform loader loads BarCodeApplet again, so its
        // static setup runs once more under the blocked tmpdir; the test passes if invoke throws
        // nothing.
        try (URLClassLoader page = new URLClassLoader(code, ClassLoader.getPlatformClassLoader())) {
            page.loadClass(BarCodeApplet.class.getName()).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        } finally {
            // Restored so that log() in later tests reads tmp/GAUDI again.
            System.setProperty("java.io.tmpdir", tmp.getPath());
        }
    }

    @Test
    public void startInPageCallsInitThenOpensEveryFreePort() throws Exception {
        String free = cable("ttyFree");
        String owned = cable("ttyOwned");
        ports(free, owned);
        // Holding this port under another owner before load makes it busy, so the applet must skip
        // it.
        CommPort other = CommPortIdentifier.getPortIdentifier(owned).open("otro", 1000);
        BarCodeApplet applet = load("jsFunction=onScan", "jsFunction_init=onReady");
        assertEquals("onReady()\n", PAGE.toString());
        String log = log();
        assertTrue(log, log.indexOf("Llamando al js: onReady") < log.indexOf("Listener Activo para: " + free));
        assertFalse(log, log.contains("Listener Activo para: " + owned));
        assertTrue(log, log.contains("Seteando parámetro function_init a: onReady"));
        // The free port must have been set to 9600 baud, 8 data bits, one stop bit and no parity.
        String stty = run("stty", "-a", "-F", free);
        assertTrue(stty, stty.contains("speed 9600 ") && stty.contains(" cs8 ") && stty.contains("-cstopb") && stty.contains("-parenb"));
        Path dll = new File(tmp, "bin/rxtxSerial.dll").toPath();
        byte[] bundled = BarCodeApplet.class.getClassLoader().getResourceAsStream("rxtxSerial.dll").readAllBytes();
        assertArrayEquals(bundled, Files.readAllBytes(dll));
        applet.stop();
        other.close();

        // On the second load the existing library must be kept, and with no jsFunction_init no new
        // page call appears.
        Files.write(dll, "propia".getBytes());
        load("jsFunction=onScan").stop();
        assertEquals("onReady()\n", PAGE.toString());
        assertEquals("propia", new String(Files.readAllBytes(dll)));
    }

    @Test(timeout = 20000)
    public void scansReachPageFunctionOneCallEach() throws Exception {
        String port = cable("ttyScan");
        ports(port);
        BarCodeApplet applet = load("jsFunction=onScan");
        // While not listening, a scan is only logged and never reaches the page.
        applet.setListen(false);
        type(port, "0000\r");
        await(() -> log().contains(port + ": El Applet todavía no está escuchando"));
        applet.setListen(true);
        type(port, "8412345678905\r");
        await(() -> PAGE.size() > 0);
        type(port, "4006381333931");
        await(() -> PAGE.toString().contains("4006381333931"));
        StringBuffer thrown = new StringBuffer();
        // Records any exception thrown on the applet's reading thread when the scanner end closes.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.append(e));
        cables.get(0).destroy(); // the scanner hangs up: one more event, with nothing to read
        Thread.sleep(1000);
        Thread.setDefaultUncaughtExceptionHandler(null);
        applet.stop();
        assertEquals("", thrown.toString());
        // The first scan ends in a carriage return and arrives at the page as \r\n; the second,
        // which has no terminator, arrives as typed.
        assertEquals("onScan(\"8412345678905\\r\\n\")\nonScan(\"4006381333931\")\n", PAGE.toString());
    }

    @Test
    public void stopClosesPortsAndDestroyThenDoesNothing() throws Exception {
        String port = cable("ttyStop");
        ports(port);
        BarCodeApplet applet = load("jsFunction=onScan");
        applet.stop();
        // Succeeds only if stop released the port.
        CommPortIdentifier.getPortIdentifier(port).open("otro", 1000).close();
        applet.destroy();
        String log = log();
        assertTrue(log, log.contains(port + " cerrado!"));
        // The close message appears once, so destroy after stop must not close the port again.
        assertEquals(log.indexOf(port + " cerrado!"), log.lastIndexOf(port + " cerrado!"));
        assertTrue(log, log.indexOf("Destroyed") > log.indexOf(port + " cerrado!"));
    }

    private BarCodeApplet load(String... params) {
        String javaHome = System.getProperty("java.home");
        System.setProperty("java.home", tmp.getPath());
        try {
            return AppletPage.load(params);
        } finally {
            // Restored in finally even if init or start throws.
            System.setProperty("java.home", javaHome);
        }
    }

    /** A null-modem cable: the applet's port, and beside it the scanner's end. */
    private String cable(String name) throws Exception {
        String port = tmp + "/" + name;
        // socat links two raw ptys: the applet opens port, and type writes to port-scanner.
        cables.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + port + "-scanner").start());
        await(() -> new File(port + "-scanner").exists());
        return port;
    }

    private static void type(String port, String scan) throws Exception {
        try (FileOutputStream scanner = new FileOutputStream(port + "-scanner")) {
            scanner.write(scan.getBytes(StandardCharsets.US_ASCII));
        }
    }

    private static void ports(String... ports) {
        // RXTX takes a colon-separated list of extra serial ports from this property.
        System.setProperty("gnu.io.rxtx.SerialPorts", String.join(":", ports));
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 50 times at 100 ms, about five seconds, and then returns without failing,
        // leaving the next assertion to report the timeout.
        for (int i = 0; i < 50 && !done.call(); i++) {
            Thread.sleep(100);
        }
    }

    private static String run(String... command) throws Exception {
        // Merges stderr into the result so that an stty error shows in the assertion message.
        return new String(new ProcessBuilder(command).redirectErrorStream(true).start().getInputStream().readAllBytes());
    }

    private static String log() throws Exception {
        // Read as UTF-8 because log lines such as "Seteando parámetro" contain accented
        // characters.
        return new String(Files.readAllBytes(new File(tmp, "GAUDI/BarCodeApplet.log.0").toPath()), StandardCharsets.UTF_8);
    }
}
