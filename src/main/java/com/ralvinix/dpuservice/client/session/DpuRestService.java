/*
 * Client for the DPU service's HTTP interface. An instance opens a session when it is created,
 * then sends every call through exchange, tagged with that session number. Most methods pass a DPU
 * id and other values as query parameters with an empty body. loadProgram and loadMram send file
 * bytes as the body, and grabMram writes the answer bytes to a file. Calls that return data decode
 * the UTF-8 answer as JSON through ask. Network failures come up as
 * CantConnectToDpuServiceException, and answers other than 200 come up as DpuServiceException
 * carrying the service's text.
 */
package com.ralvinix.dpuservice.client.session;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralvinix.dpuservice.client.exceptions.CantConnectToDpuServiceException;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.client.std.VariableScope;
import com.ralvinix.dpuservice.commons.entity.BackendConfiguration;
import com.ralvinix.dpuservice.commons.entity.Backtrace;
import com.ralvinix.dpuservice.commons.entity.DpuRunStatus;
import com.ralvinix.dpuservice.commons.entity.DpuStatus;
import com.ralvinix.dpuservice.commons.entity.debugger.SourceLocation;
import com.ralvinix.dpuservice.commons.entity.debugger.Type;
import com.ralvinix.dpuservice.commons.entity.debugger.TypedValue;
import com.ralvinix.properties.DpuTargetDefinition;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Each call is a POST to /CALL?session=S&amp;NAME=VALUE..., answered with JSON, MRAM bytes or the reason of a refusal. */
public class DpuRestService {
    /**
     * Gson instances are thread-safe, so all clients share one.
     */
    private static final Gson gson = new Gson();
    /**
     * Empty request body for calls that only use query parameters.
     */
    private static final byte[] noBody = new byte[0];
    /**
     * Each client keeps its own HttpClient, pinned to HTTP/1.1.
     */
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private final String host;
    private final int port;
    /**
     * Session number the service gave at connection, sent on every later call.
     */
    private int session;

    private DpuRestService(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static DpuRestService toConnectTo(String host, int port) throws CantConnectToDpuServiceException, DpuServiceException {
        DpuRestService service = new DpuRestService(host, port);
        // openSession itself is sent with session=0, because the field is set only from its
        // answer.
        service.session = service.ask(int.class, "openSession");
        return service;
    }

    public int allocateDpu(DpuTargetDefinition target, String owner, String description) throws CantConnectToDpuServiceException, DpuServiceException {
        // The target is sent as JSON. The answer is the new DPU's id, which later calls pass as
        // dpu.
        return ask(int.class, "allocateDpu", "target", gson.toJson(target));
    }

    public void freeDpu(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
        exchange("freeDpu", noBody, "dpu", dpuId);
    }

    /**
     * Failures are swallowed, so ending a session never throws, and a caller cannot tell whether
     * the service heard it.
     */
    public void endSession() {
        try {
            exchange("endSession", noBody);
        }
        catch (CantConnectToDpuServiceException | DpuServiceException ignored) {
        }
    }

    /**
     * As with endSession, failures are dropped here. The reason travels as a query value.
     */
    public void shutdownService(String reason) {
        try {
            exchange("shutdown", noBody, "reason", reason);
        }
        catch (CantConnectToDpuServiceException | DpuServiceException ignored) {
        }
    }

    public void reset(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
        exchange("reset", noBody, "dpu", dpuId);
    }

    public void loadProgram(int dpuId, Path program) throws CantConnectToDpuServiceException, DpuServiceException, IOException {
        // The whole file is read into memory and sent as the body. Only the file name, without its
        // folder, goes in as name.
        exchange("loadProgram", Files.readAllBytes(program), "dpu", dpuId, "name", program.getFileName());
    }

    public void loadMram(int dpuId, Path image) throws CantConnectToDpuServiceException, DpuServiceException, IOException {
        exchange("loadMram", Files.readAllBytes(image), "dpu", dpuId);
    }

    public void grabMram(int dpuId, Path output) throws CantConnectToDpuServiceException, DpuServiceException, IOException {
        // The answer body is the raw MRAM content. Files.write creates output, or truncates it,
        // before writing.
        Files.write(output, exchange("grabMram", noBody, "dpu", dpuId));
    }

    public void startStdoutLogcat(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
        exchange("startStdoutLogcat", noBody, "dpu", dpuId);
    }

    public List<String> getStdoutLogcatMessages(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
        return ask(new TypeToken<List<String>>() {}.getType(), "getStdoutLogcatMessages", "dpu", dpuId);
    }

    public void boot(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
        exchange("boot", noBody, "dpu", dpuId);
    }

    public void cont(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
        exchange("cont", noBody, "dpu", dpuId);
    }

    public DpuRunStatus poll(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
        return ask(DpuRunStatus.class, "poll", "dpu", dpuId);
    }

    /**
     * Each step call names a thread and answers with the run status that follows the step.
     */
    public DpuRunStatus stepOver(int dpuId, int thread) throws CantConnectToDpuServiceException, DpuServiceException {
        return ask(DpuRunStatus.class, "stepOver", "dpu", dpuId, "thread", thread);
    }

    public DpuRunStatus stepInto(int dpuId, int thread) throws CantConnectToDpuServiceException, DpuServiceException {
        return ask(DpuRunStatus.class, "stepInto", "dpu", dpuId, "thread", thread);
    }

    public DpuRunStatus stepOut(int dpuId, int thread) throws CantConnectToDpuServiceException, DpuServiceException {
        return ask(DpuRunStatus.class, "stepOut", "dpu", dpuId, "thread", thread);
    }

    public BackendConfiguration getTargetBackendConfiguration(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
        return ask(BackendConfiguration.class, "getTargetBackendConfiguration", "dpu", dpuId);
    }

    public Map<Integer, String> getFileMapping(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
        // The TypeToken keeps the Map<Integer, String> type, so Gson turns the JSON object's
        // string keys back into Integers.
        return ask(new TypeToken<Map<Integer, String>>() {}.getType(), "getFileMapping", "dpu", dpuId);
    }

    public List<Type> getDefinedTypesFor(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
        return ask(new TypeToken<List<Type>>() {}.getType(), "getDefinedTypesFor", "dpu", dpuId);
    }

    public List<Integer> getTaskletList(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
        return ask(new TypeToken<List<Integer>>() {}.getType(), "getTaskletList", "dpu", dpuId);
    }

    public DpuStatus getControllerStatus(int dpuId) throws CantConnectToDpuServiceException, DpuServiceException {
        return ask(DpuStatus.class, "getControllerStatus", "dpu", dpuId);
    }

    public Backtrace backtrace(int dpuId, int thread) throws CantConnectToDpuServiceException, DpuServiceException {
        return ask(Backtrace.class, "backtrace", "dpu", dpuId, "thread", thread);
    }

    public SourceLocation getSourceLocationForInstructionAddress(int dpuId, int pc) throws CantConnectToDpuServiceException, DpuServiceException {
        return ask(SourceLocation.class, "getSourceLocation", "dpu", dpuId, "pc", pc);
    }

    public int getInstructionAddressForSourceLocation(int dpuId, int fileId, int line, int column) throws CantConnectToDpuServiceException, DpuServiceException {
        return ask(int.class, "getInstructionAddress", "dpu", dpuId, "file", fileId, "line", line);
    }

    public TypedValue getVariableDebug(int dpuId, String variable, int thread, VariableScope[] scopes) throws CantConnectToDpuServiceException, DpuServiceException {
        return ask(TypedValue.class, "getVariable", "dpu", dpuId, "name", variable, "thread", thread);
    }

    public int setBreakpointAt(int dpuId, int pc, boolean enabled, List<Integer> threads, String condition) throws CantConnectToDpuServiceException, DpuServiceException {
        return ask(int.class, "setBreakpoint", "dpu", dpuId, "pc", pc, "threads", gson.toJson(threads));
    }

    public void removeBreakpoint(int dpuId, int breakpointId, List<Integer> threads) throws CantConnectToDpuServiceException, DpuServiceException {
        exchange("removeBreakpoint", noBody, "dpu", dpuId, "id", breakpointId);
    }

    private <T> T ask(java.lang.reflect.Type answer, String call, Object... arguments) throws CantConnectToDpuServiceException, DpuServiceException {
        // Gson decodes the UTF-8 answer into the given type. The cast to T is unchecked, so answer
        // must match the caller's return type.
        return gson.fromJson(new String(exchange(call, noBody, arguments), UTF_8), answer);
    }

    /**
     * arguments must alternate name and value. With an odd count, the last name has no value and
     * the index runs past the array.
     */
    private byte[] exchange(String call, byte[] body, Object... arguments) throws CantConnectToDpuServiceException, DpuServiceException {
        StringBuilder uri = new StringBuilder("http://" + host + ":" + port + "/" + call + "?session=" + session);
        for (int eachArgument = 0; eachArgument < arguments.length; eachArgument += 2) {
            // Only values are URL-encoded as UTF-8; names are appended as given. For example, the
            // reason a b becomes reason=a+b.
            uri.append('&').append(arguments[eachArgument]).append('=').append(URLEncoder.encode(String.valueOf(arguments[eachArgument + 1]), UTF_8));
        }
        HttpResponse<byte[]> response;
        try {
            response = client.send(HttpRequest.newBuilder(URI.create(uri.toString())).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
        }
        catch (IOException | IllegalArgumentException | InterruptedException e) {
            // IO errors, a URI that URI.create rejects and interruption all become the same
            // no-answer error, built from host and port alone.
            throw new CantConnectToDpuServiceException(host, port);
        }
        // Any status other than 200, such as 400, is a refusal, and its body text becomes the
        // exception message.
        if (response.statusCode() != 200) {
            throw new DpuServiceException(new String(response.body(), UTF_8));
        }
        return response.body();
    }
}
