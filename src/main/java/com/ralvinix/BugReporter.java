/*
 * Reports an unexpected Throwable in one of two ways: its stack trace is saved to a new temporary
 * file and that path is printed, or the trace is printed straight to a stream.
 */
package com.ralvinix;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

public class BugReporter {
    public static Path saveReport(Throwable throwable) throws IOException {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        // Each call gets a new file name, so earlier reports are kept. writeString returns that
        // same path.
        return Files.writeString(Files.createTempFile("dpurunner-bug-report-", ".txt"), trace.toString());
    }

    public static void printMessage(Path report, PrintStream printer) {
        printer.println("Unexpected error: a bug report was saved in " + report);
    }

    public static void printMessage(Throwable throwable, PrintStream printer) {
        printer.println("Unexpected error:");
        throwable.printStackTrace(printer);
    }
}
