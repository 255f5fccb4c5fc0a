/*
 * Runs each reporting path once from the command line: the first argument is the app name, and the
 * remaining arguments, joined by spaces, form the message.
 */
package common;

import common.handlers.ExceptionHandler;
import common.helpers.TelegramHelper;

import java.util.Arrays;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * A caller's use of the library: java common.Example AppName message...
 */
public class Example {
    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        Logger logger = Logger.getLogger(Example.class);
        // Needs at least one argument; with only the app name, the message is empty.
        String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        ExceptionHandler handler = new ExceptionHandler(args[0], logger, true);
        handler.Handle(message);
        try {
            // Throws and catches a real exception so the handler gets one that carries a stack
            // trace.
            throw new IllegalStateException(message);
        } catch (IllegalStateException e) {
            handler.Handle(message, e);
            handler.Handle(e);
        }
        new TelegramHelper(args[0], logger).SendMessage(message);
    }
}
