/*
 * Writes HTTP log records on a low-priority background thread, so callers only enqueue. The
 * constructor picks a file handler by class name, gives it an HttpLogFormatter and attaches it to
 * a private anonymous logger. log() puts records on a bounded queue, and run() takes them in order
 * and passes them to that logger. shutdown() enqueues a sentinel record; when run() reaches it,
 * the handler is closed and the loop ends, so records queued before it are still written.
 */
package com.fensalor.web.http;

import com.fensalor.logging.DateFileHandler;
import com.fensalor.server.Config;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.NotSupportedException;

final class HttpLogger extends Thread {
    private Handler handler;
    private Logger logger;
    private static final int MAX_QUEUE_SIZE = 5000;
    private ArrayBlockingQueue<HttpLogRecord> queue =
                     new ArrayBlockingQueue<HttpLogRecord>(MAX_QUEUE_SIZE);
    /**
     * Sentinel recognised by identity in run(); it is never logged.
     */
    private static final HttpLogRecord EMPTY = new HttpLogRecord();

    public HttpLogger(String handlerClazzName, String format,
      String fname , int limit , int count) throws Exception{
	super("HttpLogger");
	setPriority(MIN_PRIORITY);
        fname = Config.getFile(fname).getPath();
	if (handlerClazzName == null || handlerClazzName.length() == 0) {
	    // A null or empty class name falls back to FileHandler in append mode, rotating over count
	    // files of about limit bytes each.
	    handler = new FileHandler(fname, limit, count, true);
        }
        else if ("com.fensalor.logging.DateFileHandler".equals(handlerClazzName)) {
  	    handler = new DateFileHandler(fname, limit);
        }
        else if ("java.util.logging.FileHandler".equals(handlerClazzName)) {
  	    handler = new FileHandler(fname, limit, count, true);
        }
        else {
            throw new NotSupportedException("only support com.fensalor.logging.DateFileHandler and java.util.logging.FileHander");
        }
	handler.setFormatter(new HttpLogFormatter(format));
	handler.setLevel(Level.ALL);
	logger = Logger.getAnonymousLogger();
	logger.setLevel(Level.ALL);
	// Keeps records away from the root logger's handlers, so they reach only the file.
	logger.setUseParentHandlers(false);
	logger.addHandler(handler);
    }
    
    void startup() {
	// A call while the thread is already running does nothing.
	if (!isAlive())
	    start();
    }

    void shutdown() {
	log(EMPTY);
    }

    void log(HttpLogRecord record) {
        boolean interrupted = false;
        while (true) {
            try {
                // Blocks while 5000 records are waiting; an interrupt neither drops the record
                // nor is lost.
                queue.put(record);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    private HttpLogRecord getNextRecord() {
    	try {
       	    return queue.take();
    	} catch (InterruptedException e) {
   	    // run() treats null as nothing taken and tries again.
   	    return null;
    	}
    }
 
    void flush() {}

    public void run() {
        HttpLogRecord record = null;
        while (true) {
            record = getNextRecord();
            if(null == record) {
                continue; //continue if no record got.
            }
        
    	    // Only the shared EMPTY instance stops the thread; an equal-looking record would be
    	    // logged.
    	    if (record == EMPTY) {
                handler.close();
                break;
            }
            try {
    	        logger.log(record);
            }
            catch (Exception ex) {
                // A failing record is printed and skipped so the thread keeps draining the queue.
                ex.printStackTrace();
            }
        }
    }
}
