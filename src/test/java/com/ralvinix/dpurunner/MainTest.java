/*
 * End-to-end tests that launch the program as a separate Java process and check its exit code,
 * stdout and stderr. Each run gets the test JVM's classpath, a fresh free port and scripted stdin.
 * Input files are written into a shared temporary folder. One test starts a service in the test
 * JVM and points the program at it.
 */
package com.ralvinix.dpurunner;

import com.ralvinix.dpuservice.client.session.DpuRestService;
import com.ralvinix.dpuservice.server.DpuServiceServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MainTest {
    /**
     * The folder is static, so all tests share it, and each run overwrites the same out and err
     * files.
     */
    @TempDir
    static Path folder;

    record Run(int code, String out, String err) {
    }

    /** Runs dpurunner in a JVM of its own, as a user does, on a free port, with input as its stdin. */
    static Run run(String input, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Ddpuservice.port=" + freePort(), Main.class.getName()));
        command.addAll(List.of(args));
        Path out = folder.resolve("out");
        Path err = folder.resolve("err");
        Process process = new ProcessBuilder(command).redirectOutput(out.toFile()).redirectError(err.toFile()).start();
        // Closing stdin after the input lets the program see end of input instead of waiting for
        // more.
        process.getOutputStream().write(input.getBytes());
        process.getOutputStream().close();
        return new Run(process.waitFor(), Files.readString(out), Files.readString(err));
    }

    static int freePort() throws IOException {
        // Port 0 lets the OS pick a port that is free now. The socket is closed before returning,
        // so the child process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static String file(String name, String text) throws IOException {
        return Files.writeString(folder.resolve(name), text).toString();
    }

    @Test
    void commandLineReportsWhatIsWrongWithTheUsage() throws Exception {
        // foo is not a DPU type, so parsing stops with exit code 1, and the usage follows the
        // message.
        Run run = run("", "-type", "foo", "-program", "stubs/example.dpu");
        assertEquals(1, run.code);
        assertTrue(run.err.startsWith("type must be one of simulator|hardware, not 'foo'\nusage: dpurunner [options]\n"));
        assertTrue(run.err.contains("  -type <type>: specifies the type of DPU to connect to (simulator|hardware) - default: simulator\n"));
        assertTrue(run.err.endsWith("  -debug: enable dpu debug procedure\n"));
    }

    @Test
    void parserRefusesUnknownRepeatedMissingOrBadOptions() throws Exception {
        // Each string, split on spaces, must give null. The cases are an unknown option, -program
        // with no value, -program given twice, a non-integer port, and no -program at all.
        for (String args : List.of("-bogus -program p", "-program", "-program a -program b", "-host-port abc -program p", "-debug")) {
            assertNull(Parameters.fetchFrom(args.split(" ")), args);
        }
    }

    @Test
    void runEndsOrTellsAFaultOrAMissingProgram() throws Exception {
        assertEquals(new Run(0, "", ""), run("", "-program", "stubs/example.dpu"));
        // The second program faults in thread 0, giving code 1 and the DpuRunFailure message. Its
        // print is not shown because logging is off.
        assertEquals(new Run(1, "", "The DPU program faulted in thread 0\n"), run("", "-program", file("fault.dpu", "print x\nfault\n")));
        Run missing = run("", "-program", folder.resolve("missing.dpu").toString());
        assertEquals(1, missing.code);
        assertTrue(missing.err.contains("missing.dpu"));
    }

    @Test
    void loggingShowsEachPrintOfEachThreadInTurn() throws Exception {
        String program = file("prints.dpu", "print a\nprint b\n");
        // With two threads, each print appears once per thread before the next print runs, giving
        // a, a, b, b. Without -logging stdout, nothing is printed.
        assertEquals(new Run(0, "a\na\nb\nb\n", ""), run("", "-logging", "stdout", "-profile", "threads=2", "-program", program));
        assertEquals(new Run(0, "", ""), run("", "-profile", "threads=2", "-program", program));
    }

    @Test
    void mramImageGoesInAndMramComesOut() throws Exception {
        Path output = folder.resolve("mram");
        run("", "-program", "stubs/example.dpu", "-mram-image", file("image", "ABCDE"), "-mram-output", output.toString());
        // The expected output is 64 KiB, that is 65536 bytes, with the five image bytes at the
        // start and zeros after them.
        byte[] expected = new byte[64 * 1024];
        System.arraycopy("ABCDE".getBytes(), 0, expected, 0, 5);
        assertArrayEquals(expected, Files.readAllBytes(output));
    }

    @Test
    void targetIsCheckedAndAServiceThatRunsIsLeftRunning() throws Exception {
        // HARDWARE passes the case-insensitive type check, so this refusal comes after parsing,
        // not from the parser.
        assertEquals(new Run(1, "", "No hardware DPU here\n"), run("", "-type", "HARDWARE", "-program", "stubs/example.dpu"));
        assertEquals(new Run(1, "", "Unknown profile: bogus\n"), run("", "-profile", "bogus", "-program", "stubs/example.dpu"));
        int port = freePort();
        // A service started in the test JVM. The child is pointed at it with -host-address and
        // -host-port, and the last line stops it.
        DpuServiceServer.start(port);
        String program = file("print.dpu", "print here\n");
        assertEquals(new Run(0, "here\n", ""), run("", "-host-address", "localhost", "-host-port", "" + port, "-logging", "stdout", "-program", program));
        DpuRestService.toConnectTo("localhost", port).shutdownService("");
    }

    @Test
    void debugModeAnswersTheFrontEnd() throws Exception {
        String program = file("debug.dpu", "typedef int myint\nint a = 5\nmyint b = -3\nint a = 6\n");
        Run run = run("bkp_add debug.dpu 3\nrun\nstep_over 0\nstep_into 1\nstep_out 0\nbkp_del debug.dpu 3\nrun\n",
                "-debug", "-profile", "threads=2", "-program", program);
        // Each command read from stdin is echoed after --> and before the lines it causes.
        assertEquals(new Run(0, """
                file_add debug.dpu
                info_type 1 debug.dpu 1
                info_type_name 0 int
                info_type_name 1 myint
                tasklet_add 0 0
                tasklet_add 1 1
                init_done
                --> bkp_add debug.dpu 3
                --> run
                info_variable a 5 0
                info_thread_backtrace debug.dpu 3 main
                info_thread_run 0
                info_variable a 5 0
                info_thread_backtrace debug.dpu 3 main
                info_thread_run 1
                pause_bkp 0
                --> step_over 0
                info_variable a 5 0
                info_variable b -3 1
                info_thread_backtrace debug.dpu 4 main
                info_thread_run 0
                info_variable a 5 0
                info_thread_backtrace debug.dpu 3 main
                info_thread_run 1
                pause_bkp 0
                --> step_into 1
                info_variable a 5 0
                info_variable b -3 1
                info_thread_backtrace debug.dpu 4 main
                info_thread_run 0
                info_variable a 5 0
                info_variable b -3 1
                info_thread_backtrace debug.dpu 4 main
                info_thread_run 1
                pause_bkp 1
                --> step_out 0
                info_variable a 5 0
                info_variable b -3 1
                info_thread_backtrace debug.dpu 4 main
                info_thread_run 1
                pause_bkp 0
                --> bkp_del debug.dpu 3
                --> run
                """, ""), run);
        // In debug mode, a fault in thread 0 shows as pause_fault 0 at the end of stdout.
        assertTrue(run("run\n", "-debug", "-profile", "threads=2", "-program", file("fault.dpu", "fault\n")).out.endsWith("pause_fault 0\n"));
    }

    @Test
    void unexpectedErrorSavesABugReport() throws Exception {
        // x cannot be parsed as a number, and the NumberFormatException ends up in a saved bug
        // report.
        Run run = run("bkp_add example.dpu x\n", "-debug", "-program", "stubs/example.dpu");
        assertEquals(1, run.code);
        // 10 is the length of " saved in ", so the text after it is the report path, trimmed of
        // its newline.
        Path report = Path.of(run.err.substring(run.err.indexOf(" saved in ") + 10).trim());
        assertTrue(Files.readString(report).startsWith("java.lang.NumberFormatException: For input string: \"x\""));
    }
}
