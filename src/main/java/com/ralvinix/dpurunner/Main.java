/*
 * Command-line entry point that runs one program on a DPU through the DPU REST service. main wraps
 * safeMain so that any throwable is saved as a bug report and ends with exit status 1; safeMain
 * parses Parameters and passes them to doRun. doRun starts the service if needed, allocates and
 * resets a DPU, loads the program and optional MRAM image, and optionally starts a Logger thread.
 * It then either boots and polls until the DPU stops, or enters a debug loop driven by lines from
 * standard input and answered through sendMessage on standard output. Its finally block frees the
 * DPU and ends the session once a service connection exists.
 */
package com.ralvinix.dpurunner;

import com.ralvinix.BugReporter;
import com.ralvinix.argparser.UserArgumentException;
import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.client.helpers.DpuRunStatusInterpreter;
import com.ralvinix.dpuservice.client.session.DpuRestService;
import com.ralvinix.dpuservice.client.std.VariableScope;
import com.ralvinix.dpuservice.commons.entity.BackendConfiguration;
import com.ralvinix.dpuservice.commons.entity.Backtrace;
import com.ralvinix.dpuservice.commons.entity.DpuRunStatus;
import com.ralvinix.dpuservice.commons.entity.DpuStatus;
import com.ralvinix.dpuservice.commons.entity.debugger.FileDeclaration;
import com.ralvinix.dpuservice.commons.entity.debugger.SourceLocation;
import com.ralvinix.dpuservice.commons.entity.debugger.Type;
import com.ralvinix.dpuservice.commons.entity.debugger.TypedValue;
import com.ralvinix.properties.DpuTargetDefinition;
import com.ralvinix.properties.DpuType;
import com.ralvinix.servicestarter.ServiceStarter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class Main {
    /**
     * Prepended to every debug protocol line written by sendMessage.
     */
    private static final String communicationPrefix = "";

    public static void main(String[] args) {
        try {
            safeMain(args);
        }
        catch (Throwable t) {
            // If the report cannot be saved, the message is built from the throwable itself
            // instead of a report path.
            try {
                Path path = BugReporter.saveReport(t);
                BugReporter.printMessage(path, System.err);
            }
            catch (IOException e) {
                BugReporter.printMessage(t, System.err);
            }
            System.exit(1);
        }
    }

    /**
     * Exits with status 1 on an argument error, when fetchFrom returns null, or when doRun reports
     * failure; a successful run simply returns.
     */
    private static void safeMain(String[] args) {
        Parameters parameters = null;
        try {
            parameters = Parameters.fetchFrom(args);
        }
        catch (UserArgumentException e) {
            System.exit(1);
        }

        // Reached with null only when fetchFrom rejected the input without throwing; exiting here
        // keeps the getters below from running on null.
        if (parameters == null) {
            System.exit(1);
        }

        if (!doRun(
                parameters.getDpuType(),
                parameters.getDpuProfile(),
                parameters.getServiceHost(),
                parameters.getServicePort(),
                parameters.getBinaryFile(),
                parameters.getMramImageFile(),
                parameters.getLogging(),
                parameters.getMramOutputFile(),
                parameters.isDebugMode()
        )) {
            System.exit(1);
        }
    }

    /**
     * Returns false when a service, connection or I/O call fails, with the message printed to
     * stderr, or when the run or the logger reports failure. dpuId stays null until allocation
     * succeeds, so the finally block frees only a DPU that was allocated.
     */
    private static boolean doRun (
            DpuType dpuType,
            String  dpuProfile,
            String  serviceHost,
            int     servicePort,
            Path    binaryFile,
            Path    mramImageFile,
            boolean logging,
            Path    mramOutputFile,
            boolean debugMode
    ) {
        DpuRestService service = null;
        Integer dpuId = null;
        Logger logger = null;

        try {
            ServiceStarter.startIfNeeded(serviceHost, servicePort);

            service = DpuRestService.toConnectTo(serviceHost, servicePort);

            dpuId = service.allocateDpu(
                    DpuTargetDefinition.withUserInput(dpuType, dpuProfile)
                            .withHostName(serviceHost)
                            .withHostPort(servicePort),
                    "",
                    ""
            );

            // The DPU is reset before the program is loaded, and the optional MRAM image is loaded
            // after the program and before any boot.
            service.reset(dpuId);
            service.loadProgram(dpuId, binaryFile);

            if (mramImageFile != null) {
                service.loadMram(dpuId, mramImageFile);
            }

            // Started before the run or debug loop, so its fetching overlaps the program's
            // execution.
            if (logging){
                logger = startLogger(service, dpuId);
            }

            boolean status = debugMode ? handleInteractiveDebugMode(service, dpuId) : handleSimpleRunMode(service, dpuId);

            // stopLogger is the left operand of &&, so it runs even when status is already false;
            // the result is true only if both the run and the logger succeeded.
            status =  stopLogger (logger, false) && status;

            // MRAM is written out after the logger stops, whether or not the run succeeded.
            if (mramOutputFile != null) {
                service.grabMram(dpuId, mramOutputFile);
            }
            return status;
        }
        catch (CantConnectToDpuServiceException | DpuServiceException | IOException e) {
            // ignoreException is true here, so only the service error is printed and the logger's
            // own error is not reported.
            stopLogger(logger, true);
            System.err.println(e.getMessage());
            return false;
        }
        finally {
            if (service != null) {

                // Errors while freeing are swallowed, so endSession and the in-process shutdown
                // still run.
                if (dpuId != null) {
                    try {
                        service.freeDpu(dpuId);
                    }
                    catch (CantConnectToDpuServiceException | DpuServiceException ignored) {}
                }
                
                
                service.endSession();
                
                
                // A service started inside this process is shut down; one reached at an external
                // address is left running.
                if (ServiceStarter.isRunningInProcess()) {
                    service.shutdownService("");
                }
            }
        }
    }

    /**
     * Logcat capture is enabled on the service before the polling thread starts, so the Logger's
     * first fetch already has a source.
     */
    private static Logger startLogger(DpuRestService service, Integer dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
        service.startStdoutLogcat(dpuId);
        Logger logger = new Logger(service, dpuId, System.out);
        new Thread(logger).start();
        return logger;
    }

    /**
     * Boots the DPU and then polls with no delay until the interpreter reports that the DPU
     * stopped. Returns true only if it stopped because the program ended.
     */
    private static boolean handleSimpleRunMode(DpuRestService service, int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
        service.boot(dpuId);
        DpuRunStatusInterpreter.Result result;
        do {
            result = DpuRunStatusInterpreter.fromStatus(service.poll(dpuId));
        } while (result.dpuStillRunning());
        return result.dpuProgramEnded();
    }

    /**
     * Sends the debugger setup in a fixed order (files, type declarations, type names, tasklets,
     * then init_done), then handles one command per input line. The loop ends when a run or step
     * reports that the program ended, or when input ends. Always returns true; failures leave as
     * exceptions.
     */
    private static boolean handleInteractiveDebugMode(DpuRestService service, int dpuId) throws CantConnectToDpuServiceException, DpuServiceException, IOException {

        BackendConfiguration configuration = service.getTargetBackendConfiguration(dpuId);
        int nrOfDpuThreads = configuration.nrOfThreadsPerDpu();
        // Thread ids from 0 to nrOfDpuThreads - 1; for example, 16 threads gives 0..15.
        // Breakpoints are set and removed on all of them.
        List<Integer> allThreads = IntStream.range(0, nrOfDpuThreads).boxed().collect(Collectors.toList());


        Map<Integer, String> fileMapping  = service.getFileMapping(dpuId);
        // Inverse of fileMapping, so that bkp_add and bkp_del, which receive a file name, can find
        // the service's file id.
        Map<String, Integer> fileIdMapping = new HashMap<>();
        // Keeps the breakpoint id returned for each instruction address, so bkp_del can remove a
        // breakpoint by its source location.
        Map<Integer, Integer> breakpointIdsPerPc = new HashMap<>();

        for (Map.Entry<Integer, String> entry : fileMapping.entrySet()) {
            String file = entry.getValue();
            fileIdMapping.put(file, entry.getKey());
            sendMessage("file_add " + file);
        }


        List<Type> definedTypes = service.getDefinedTypesFor(dpuId);

        Map<Integer, Type> typeMapping = new HashMap<>();

        // This pass fills typeMapping completely before any name is sent, because the second loop
        // passes the whole map to type.name.
        for (Type type : definedTypes) {
            typeMapping.put(type.code(), type);

            if (!type.declaration().isEmpty()) {
                FileDeclaration fileDeclaration = type.declaration().get();
                // The declaration holds a file id, which is turned back into a file name through
                // fileMapping.
                String file = fileMapping.get(fileDeclaration.file());
                sendMessage("info_type " + type.code() + " " + file + " " + fileDeclaration.line());
            }
        }


        for (Type type : definedTypes) {
            sendMessage("info_type_name " + type.code() + " " + type.name(typeMapping));
        }


        List<Integer> taskletList = service.getTaskletList(dpuId);

        for (Integer id : taskletList) {
            // Each tasklet id is sent twice, as both fields of tasklet_add.
            sendMessage("tasklet_add " + id + " " + id);
        }


        sendMessage("init_done");


        boolean launched = false;

        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

        String request;
        boolean stop = false;
        // Ends at end of input, or once a run or step sets stop because the program ended.
        while (!stop && (request = reader.readLine()) != null) {

            // Each request is echoed on standard output with an arrow prefix.
            System.out.println("--> " + request);

            String[] words = request.split(" ");

            // split drops trailing empty strings. A line of only spaces therefore gives zero words
            // and ends the loop, while an empty line gives one empty word that matches no case.
            if (words.length == 0) break;


            // Unrecognised commands fall through the switch and are ignored.
            switch (words[0]) {
                case "run": {
                    // The first run boots the DPU; later runs continue from the current pause.
                    if (launched) {
                        service.cont(dpuId);
                    }
                    else {
                        service.boot(dpuId);
                        launched = true;
                    }

                    stop = pollDpuRun(service, dpuId, fileMapping, typeMapping, nrOfDpuThreads);
                } break;
                case "bkp_add": {
                    addBreakpoint(service, dpuId, allThreads, fileIdMapping, breakpointIdsPerPc, words);
                } break;

                case "bkp_del": {
                    deleteBreakpoint(service, dpuId, allThreads, fileIdMapping, breakpointIdsPerPc, words);
                }break;

                case "step_over": {
                    // A step command without a thread id argument is ignored.
                    if (words.length > 1) {
                        stop = doStep(service, dpuId, fileMapping, typeMapping, words[1], service::stepOver, nrOfDpuThreads);
                    }
                }break;
                case "step_into": {
                    if (words.length > 1) {
                        stop = doStep(service, dpuId, fileMapping, typeMapping, words[1], service::stepInto, nrOfDpuThreads);
                    }
                } break;

                case "step_out": {
                    if (words.length > 1) {
                        stop = doStep(service, dpuId, fileMapping, typeMapping, words[1], service::stepOut, nrOfDpuThreads);
                    }
                } break;

            }
        }

        return true;
    }

    /**
     * Polls until the DPU stops and returns true if the program ended. Otherwise it sends every
     * thread's status and then pause_bkp with the last thread for a normal stop, or pause_fault
     * when the interpreter throws DpuRunFailure. It then returns false, so the command loop keeps
     * going.
     */
    private static boolean pollDpuRun(DpuRestService service, int dpuId, Map<Integer, String> fileMapping, Map<Integer, Type> typeMapping, int nrOfDpuThreads) throws CantConnectToDpuServiceException, DpuServiceException {
        String pauseReasonKeyword;
        int threadId;

        try {
            DpuRunStatusInterpreter.Result result;
            do {
                result = DpuRunStatusInterpreter.fromStatus(service.poll(dpuId));
            } while (result.dpuStillRunning());

            if (result.dpuProgramEnded()) {
                return true;
            }

            threadId = result.lastThread();
            pauseReasonKeyword = "pause_bkp";
        }
        catch (DpuRunStatusInterpreter.DpuRunFailure failure) {
            threadId = failure.getLastThread();
            pauseReasonKeyword = "pause_fault";
        }

        sendThreadStatusInfo(service, dpuId, fileMapping, typeMapping, nrOfDpuThreads);
        sendMessage(pauseReasonKeyword + " " + threadId);

        return false;
    }

    /**
     * For each thread in RUN or ERROR state, sends the info_variable lines of every frame, each
     * frame followed by its info_thread_backtrace line, and then info_thread_run for that thread.
     * Threads in other states send nothing.
     */
    private static void sendThreadStatusInfo(DpuRestService service, int dpuId, Map<Integer, String> fileMapping, Map<Integer, Type> typeMapping, int nrOfDpuThreads) throws CantConnectToDpuServiceException, DpuServiceException {
        DpuStatus status = service.getControllerStatus(dpuId);
        for (int eachThread = 0; eachThread < nrOfDpuThreads; ++eachThread) {
            String threadStatus = status.stateOfThreadNumber(eachThread).toString();

            if ("RUN".equals(threadStatus) || "ERROR".equals(threadStatus)) {
                Backtrace backtrace = null;
                // A failed backtrace only skips the frame lines; info_thread_run is still sent for
                // the thread.
                try {
                    backtrace = service.backtrace(dpuId, eachThread);
                } catch (DpuServiceException ignored) {
                }

                if (backtrace != null) {
                    List<Backtrace.CallStackEntry> callStack = backtrace.toJavaList();

                    for (Backtrace.CallStackEntry entry : callStack) {

                        int pc = entry.pc();

                        // A service error inside one frame drops that frame's remaining lines,
                        // including its backtrace line, and moves on to the next frame.
                        try {
                            SourceLocation location = service.getSourceLocationForInstructionAddress(dpuId, pc);
                            String file = fileMapping.get(location.fileId());

                            List<String> variables = entry.variablesAsJavaList();

                            for (String variable: variables) {
                                // Each variable is read in the scope of this frame's pc and stack
                                // pointer, so the same name in different frames resolves against
                                // its own frame.
                                TypedValue variableValue = service.getVariableDebug(dpuId, variable, eachThread, new VariableScope[]{new VariableScope(pc, entry.stackPointer())});
                                Type type = typeMapping.get(variableValue.typeCode());
                                // The value is formatted by the type found under the type code the
                                // service returned with it.
                                String valueAsString = type.format(variableValue.value(), typeMapping);
                                sendMessage("info_variable " + variable + " " + valueAsString + " " + variableValue.typeCode());
                            }

                            sendMessage("info_thread_backtrace " + file + " " + location.lineNumber() + " " + entry.functionName());
                        } catch (DpuServiceException ignored) {

                        }

                    }

                }

                sendMessage("info_thread_run " + eachThread);
            }
        }
    }

    private static void deleteBreakpoint(DpuRestService service, int dpuId, List<Integer> allThreads, Map<String, Integer> fileIdMapping, Map<Integer, Integer> breakpointIdsPerPc, String[] args) throws CantConnectToDpuServiceException, DpuServiceException {
        StringJoiner joiner = new StringJoiner(" ");

        for (int eachPart = 1; eachPart < args.length - 1; ++eachPart) {
            joiner.add(args[eachPart]);
        }

        String file = joiner.toString();
        int line = Integer.parseInt(args[args.length - 1]);

        Integer fileId = fileIdMapping.get(file);

        if (fileId != null) {
            // The address is resolved the same way as in addBreakpoint, so the same file and line
            // give the same map key.
            int pc = service.getInstructionAddressForSourceLocation(dpuId, fileId, line, 0);

            Integer breakpointId = breakpointIdsPerPc.get(pc);
            if (breakpointId != null) {
                service.removeBreakpoint(dpuId, breakpointId, allThreads);
                breakpointIdsPerPc.remove(pc);
            }
        }
    }

    /**
     * Parses the file and line as deleteBreakpoint does, resolves the address, sets a breakpoint
     * on every thread and records its id under that address. A second add at the same address
     * overwrites the stored id.
     */
    private static void addBreakpoint(DpuRestService service, int dpuId, List<Integer> allThreads, Map<String, Integer> fileIdMapping, Map<Integer, Integer> breakpointIdsPerPc, String[] args) throws CantConnectToDpuServiceException, DpuServiceException {
        StringJoiner joiner = new StringJoiner(" ");

        for (int eachPart = 1; eachPart < args.length - 1; ++eachPart) {
            joiner.add(args[eachPart]);
        }

        String file = joiner.toString();
        int line = Integer.parseInt(args[args.length - 1]);

        Integer fileId = fileIdMapping.get(file);

        if (fileId != null) {
            int pc = service.getInstructionAddressForSourceLocation(dpuId, fileId, line, 0);
            int breakpointId = service.setBreakpointAt(dpuId, pc, true, allThreads, null);
            breakpointIdsPerPc.put(pc, breakpointId);
        }
    }

    /**
     * Performs one step on the thread named by arg, using the given service method, and reports
     * the result like pollDpuRun. It interprets the single returned status instead of polling, and
     * returns true only when the program ended.
     */
    private static boolean doStep(DpuRestService service, Integer dpuId, Map<Integer, String> fileMapping, Map<Integer, Type> typeMapping, String arg, StepServiceFunction step, int nrOfDpuThreads) throws CantConnectToDpuServiceException, DpuServiceException {
        String pauseReasonKeyword;
        int resultThreadId;
        int threadId = Integer.parseInt(arg);

        DpuRunStatus runStatus = step.apply(dpuId, threadId);

        try {
            DpuRunStatusInterpreter.Result result = DpuRunStatusInterpreter.fromStatus(runStatus);

            if (result.dpuProgramEnded()) {
                return true;
            }

            resultThreadId = result.lastThread();
            pauseReasonKeyword = "pause_bkp";
        }
        catch (DpuRunStatusInterpreter.DpuRunFailure failure) {
            pauseReasonKeyword = "pause_fault";
            resultThreadId = failure.getLastThread();
        }

        sendThreadStatusInfo(service, dpuId, fileMapping, typeMapping, nrOfDpuThreads);

        sendMessage(pauseReasonKeyword + " " + resultThreadId);

        return false;
    }

    private static void sendMessage(String message) {
        System.out.println(communicationPrefix + message);
    }

    /**
     * Asks the logger to stop, then loops until its thread has done the final fetch and set
     * stopping, so all logs are printed before returning. Returns false only when ignoreException
     * is false and the logger recorded a failure, whose message goes to stderr. A null logger,
     * meaning logging is off, counts as success.
     */
    private static boolean stopLogger (Logger logger, boolean ignoreException) {
        if (logger != null) {
            logger.stop ();
            while (!logger.isStopping());
            if (!ignoreException) {
                Exception exception = logger.getException();
                if (exception != null) {
                    System.err.println(exception.getMessage());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Common shape of stepOver, stepInto and stepOut, so that doStep can take any of them as a
     * method reference.
     */
    private interface StepServiceFunction {
        DpuRunStatus apply(int dpuId, int threadId) throws CantConnectToDpuServiceException, DpuServiceException;
    }
}
