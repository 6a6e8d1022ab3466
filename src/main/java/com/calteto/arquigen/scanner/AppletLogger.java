/*
 * Builds java.util.logging loggers that all write to one shared rotating file handler in a GAUDI
 * folder under the system temp directory. The first getLogger call creates the folder and the
 * static handler, and later calls reuse that handler for the logger named after the given class.
 * If the handler cannot be created, the logger is returned without it.
 */
package com.calteto.arquigen.scanner;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class AppletLogger {
    private static FileHandler HANDLER;
    private static String LOG_PATH_DIR = System.getProperty("java.io.tmpdir") + File.separator + "GAUDI" + File.separator;
    private static String LOG_PATH = LOG_PATH_DIR + "BarCodeApplet.log";
    private static int MAX_LOG_SIZE = 512000;
    private static int MAX_LOGS = 5;

    public static Logger getLogger(Class clazz) {

        // FileHandler
        if (HANDLER == null) {
            try {
                File logDir = new File(LOG_PATH_DIR);
                if (!logDir.exists()) {
                    logDir.mkdirs();
                }
                // With a count above one and no %g in the pattern, FileHandler appends the
                // generation number, so the files run from BarCodeApplet.log.0 to .4, each up to
                // 512000 bytes, and output is appended to existing files.
                HANDLER = new FileHandler(LOG_PATH, MAX_LOG_SIZE, MAX_LOGS, true);
                HANDLER.setFormatter(new SimpleFormatter());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Logger
        Logger logger = Logger.getLogger(clazz.getName());
        if (HANDLER != null) {
            logger.addHandler(HANDLER);
        }

        return logger;
    }
}
