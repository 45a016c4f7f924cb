package com.fensalor.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * Writes to "fname.yyyy-MM-dd", starting a new file when the date changes, and a new numbered
 * file of the same day ("fname.yyyy-MM-dd.1", ...) when limit bytes (0 = none) are reached.
 */
public class DateFileHandler extends StreamHandler {
    private final String fname;
    private final int limit;
    private String date;
    private int number;
    private File file;

    public DateFileHandler(String fname, int limit) {
        this.fname = fname;
        this.limit = limit;
    }

    @Override
    public synchronized void publish(LogRecord record) {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        boolean full = limit > 0 && file != null && file.length() >= limit;
        if (!today.equals(date) || full) {
            number = today.equals(date) ? number + 1 : 0;
            date = today;
            file = new File(fname + "." + date + (number > 0 ? "." + number : ""));
            try {
                setOutputStream(new FileOutputStream(file, true));
            } catch (IOException ex) {
                reportError(null, ex, 0);
                return;
            }
        }
        super.publish(record);
        flush();
    }
}
