/*
 * Turns serial-port barcode scanners into calls on the hosting web page. start reads the version
 * and applet parameters and may call the page's init function. It then puts the RXTX native
 * library in the JRE bin folder and opens each free serial port at 9600 baud, 8N1, attaching a
 * SerialReader to each. Each reader turns the bytes of one data event into a string and passes it
 * to the page function named by jsFunction, but only once bListen is true. stop and destroy detach
 * the listeners and close the ports.
 */
package com.calteto.arquigen.scanner;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.RXTXCommDriver;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.applet.Applet;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import netscape.javascript.JSObject;

public class BarCodeApplet extends Applet {
    private static final long serialVersionUID = 1L;
    private static Logger LOG = AppletLogger.getLogger(BarCodeApplet.class);
    /**
     * Every port start opened, kept so removeListeners can detach and close them; null before
     * start and after removal.
     */
    private Vector<SerialPort> serialPorts;
    private String jsFunction = null;
    private String jsFunction_init = null;
    /**
     * Read by each SerialReader; it stays false until every port has been tried, so scans that
     * arrive earlier are logged but not sent to the page.
     */
    private boolean bListen;

    public static void main(String args[]) {
        BarCodeApplet applet = new BarCodeApplet();
        applet.start();
    }

    public void start() {
        LOG.log(Level.INFO, "Inicidando BarCodeApplet");

        // Any setup exception ends up in the outer catch and is only logged; bListen is set true
        // only at the end of this block, so a failed start never forwards scans.
        try {
			loadProperties();
			loadParameters();
			// The null check comes first so equals is never called on a missing parameter; an
			// empty value skips the init call.
			if (getJsFunction_init() != null && !getJsFunction_init().equals("")) {
				LOG.log(Level.INFO, "Llamando al js: " + getJsFunction_init());
				JSObject jso = JSObject.getWindow(this);
				LOG.log(Level.INFO, "Creado el objeto: " + getJsFunction_init());
				jso.call(getJsFunction_init());
			}
        
	        String DLL_NAME = "rxtxSerial.dll";
	        // For example <java.home>/bin/rxtxSerial.dll; when absent it is copied there from the
	        // applet's own class-loader resources.
	        String dll = System.getProperty("java.home") + System.getProperty("file.separator") + "bin" + System.getProperty("file.separator") + DLL_NAME;
	        LOG.log(Level.INFO, "Directorio para la dll: " + dll);
	        setListen(false);
	        File tmp = new File(dll);
	        if (!tmp.exists()) {
	        	LOG.log(Level.INFO, "Copiando la dll");
	            InputStream dllIn = getClass().getClassLoader().getResourceAsStream(DLL_NAME);
	            FileOutputStream dllOut = new FileOutputStream(dll);
	            // Copies one byte at a time until read returns -1; a dll that is already present
	            // is never overwritten.
	            for (int b = dllIn.read(); b != -1; b = dllIn.read()) {
	                dllOut.write(b);
	            }
	            dllIn.close();
	            dllOut.close();
	        }
	
	        new RXTXCommDriver().initialize();
	        serialPorts = new Vector<SerialPort>();
	        Enumeration<?> portEnum = CommPortIdentifier.getPortIdentifiers();
	        while (portEnum.hasMoreElements()) {
	            CommPortIdentifier portIdentifier = null;
	            try {
	            	portIdentifier = (CommPortIdentifier) portEnum.nextElement();
	                // Non-serial ports are skipped silently, and ports owned by another program
	                // are logged and skipped.
	                if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
	                    if (portIdentifier.isCurrentlyOwned()) {
	                        LOG.log(Level.SEVERE, "Error: El puerto " + portIdentifier.getName() + " está en uso");
	                    } else {
	                        // Waits up to 2000 ms for ownership, registering the class name as
	                        // owner.
	                        CommPort commPort = portIdentifier.open(this.getClass().getName(), 2000);
	                        if (commPort instanceof SerialPort) {
	                            SerialPort serialPort = (SerialPort) commPort;
	                            if (serialPort != null) {
	                            	// The port is stored before it is configured, so if a later
	                            	// step throws, removeListeners still closes it.
	                            	serialPorts.add(serialPort);
	                                InputStream in = serialPort.getInputStream();
	                                serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
	                                // Without a receive timeout read() blocks and SerialReader never
	                                // sees the -1 that ends a scan.
	                                serialPort.enableReceiveTimeout(100);
	                                // RXTX allows one listener per port, so any earlier one is
	                                // cleared before adding the reader.
	                                serialPort.removeEventListener();
	                                serialPort.addEventListener(new SerialReader(in, this, portIdentifier.getName()));
	                                // Without this the reader receives no data-available events.
	                                serialPort.notifyOnDataAvailable(true);
	                                LOG.log(Level.INFO, "Listener Activo para: " + serialPort.getName() );
	                            }
	                        } else {
	                            LOG.log(Level.SEVERE, "Error: Sólo se tratan puertos serie.");
	                        }
	                    }
	                }
	            } catch (Exception e) {
	            	e.printStackTrace();
	                LOG.log(Level.SEVERE, portIdentifier.getName() + " :" + e.getMessage());
	            }
	        }
	        setListen(true);
	        LOG.log(Level.INFO, "BarCodeApplet inicializado");
        } catch (Exception ex) {
        	ex.printStackTrace();
            LOG.log(Level.SEVERE, ex.getMessage());
        }
        
    }

    
    private void loadProperties() {
    	Properties props = new Properties();
    	InputStream is = null;
    	try {
    		is = Thread.currentThread().getContextClassLoader().getResourceAsStream("version.properties");
    		props.load(is);
    		LOG.info("Applet (ARQUIGEN-SCANNER) version:" + props.getProperty("version"));
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			try {
				is.close();
			} catch (IOException e) {
                LOG.log(Level.SEVERE, e.getMessage(), e);
			}
		}
    }
    
    private void loadParameters() {
    	// Values come from the applet tag; a missing parameter gives null.
    	setJsFunction(getParameter("jsFunction"));
    	setJsFunction_init(getParameter("jsFunction_init"));
    }

	public boolean getListen() {
		return bListen;
	}

	public void setListen(boolean bListen) {
		this.bListen = bListen;
	}

	public String getJsFunction() {
		return jsFunction;
	}

	public void setJsFunction(String jsFunction) {
		   LOG.log(Level.INFO, "Seteando parámetro function a: " + jsFunction);
		this.jsFunction = jsFunction;
	}

	public String getJsFunction_init() {
		  LOG.log(Level.INFO, "Seteando parámetro function_init a: " + jsFunction_init);
		return jsFunction_init;
	}

	public void setJsFunction_init(String jsFunction_init) {
		  LOG.log(Level.INFO, "Seteando parámetro init a: " + jsFunction_init);
		this.jsFunction_init = jsFunction_init;
	}

    /**
     * One listener per opened port, holding that port's input stream, the applet used to reach the
     * page, and the port name used in log lines.
     */
    public static class SerialReader implements SerialPortEventListener {
        private final InputStream in;
        private final BarCodeApplet applet;
        private final String port;

        public SerialReader(InputStream in, BarCodeApplet applet, String port) {
            this.in = in;
            this.applet = applet;
            this.port = port;
        }

        @Override
        public void serialEvent(SerialPortEvent event) {
            try {
                StringBuffer readBuffer = new StringBuffer();
                int c;
                while ((c = in.read()) != -1) {
                    // Each byte becomes the char with the same value (0 to 255), with no charset
                    // decoding.
                    readBuffer.append((char) c);
                }
                int CR = 13; // \r = 13
                // An empty read (the device hung up, or an earlier event took the bytes) passes
                // nothing to the page.
                if (readBuffer.length() == 0) {
                    return;
                }
                // For example "12345\r" becomes "12345\r\n"; input that does not end in a carriage
                // return is passed on unchanged.
                int last = readBuffer.charAt(readBuffer.length() - 1);
                if (last == CR) {
                    readBuffer.append('\n');
                }

                String scannedInput = readBuffer.toString();
           	    LOG.log(Level.INFO, port + ": Código escaneado :" + scannedInput);
           	    
                if (applet.getListen()) {
                    LOG.log(Level.INFO, "Llamando a " + applet.getJsFunction() + " con parámetros :" + scannedInput);
                    JSObject jso = JSObject.getWindow(this.applet);
                    // Calls the page function with the scanned string as its only argument.
                    jso.call(applet.getJsFunction(), scannedInput);
                } else {
                    LOG.log(Level.INFO, port + ": El Applet todavía no está escuchando");
                }
            } catch (IOException e) {
            	e.printStackTrace();
                LOG.log(Level.SEVERE, port + ": " + e.getMessage());
            }
        }
    }


    public void stop() {
        LOG.log(Level.INFO, "Stopping");
        removeListeners();
        LOG.log(Level.INFO, "Stopped");
    }

    public void destroy() {
        LOG.log(Level.INFO, "Destroying");
        removeListeners();
        LOG.log(Level.INFO, "Destroyed");
    }

    /**
     * Shared by stop and destroy; setting serialPorts to null makes a second call do nothing.
     */
    private void removeListeners() {
        if (serialPorts != null) {
            for (SerialPort serialPort : serialPorts) {
                LOG.log(Level.INFO, "RemoveListener para : " + serialPort.getName());
                // The listener is removed before the port is closed.
                serialPort.removeEventListener();
                LOG.log(Level.INFO, serialPort.getName() + " cerrado!");
                serialPort.close();
            }
            serialPorts = null;
        }
    }
}
