/*
 * Stand-in for a DPU of the DPU service (see DpuServiceServer): it runs the toy program format that the
 * README gives, with N threads taking turns a line each, 64 KiB of MRAM, a stdout log and breakpoints.
 */
package com.ralvinix.dpuservice.server;

import com.google.gson.Gson;
import com.ralvinix.dpuservice.commons.entity.BackendConfiguration;
import com.ralvinix.dpuservice.commons.entity.Backtrace;
import com.ralvinix.dpuservice.commons.entity.DpuRunStatus;
import com.ralvinix.dpuservice.commons.entity.DpuRunStatus.State;
import com.ralvinix.dpuservice.commons.entity.DpuStatus;
import com.ralvinix.dpuservice.commons.entity.DpuStatus.ThreadState;
import com.ralvinix.dpuservice.commons.entity.debugger.FileDeclaration;
import com.ralvinix.dpuservice.commons.entity.debugger.SourceLocation;
import com.ralvinix.dpuservice.commons.entity.debugger.Type;
import com.ralvinix.dpuservice.commons.entity.debugger.TypedValue;
import com.ralvinix.properties.DpuTargetDefinition;
import com.ralvinix.properties.DpuType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;

class SimulatedDpu {
    final int session;
    private final ThreadState[] states;
    private byte[] mram;
    private String programName;
    private List<String> program;
    private List<Type> types;
    private List<String> log;
    private boolean logging = false;
    private Map<Integer, Breakpoint> breakpoints;
    private int lastBreakpoint = 0;
    private int[] pcs;
    private boolean[] resumed;
    private List<Map<String, TypedValue>> variables;
    private DpuRunStatus status;
    private int turn;

    private record Breakpoint(int pc, List<Integer> threads) {
    }

    SimulatedDpu(int session, DpuTargetDefinition target) {
        if (target.targetType() != DpuType.simulator) {
            throw new IllegalArgumentException("No hardware DPU here");
        }
        if (!target.targetProfile().matches("(threads=[1-9][0-9]*)?")) {
            throw new IllegalArgumentException("Unknown profile: " + target.targetProfile());
        }
        this.session = session;
        states = new ThreadState[target.targetProfile().isEmpty() ? 1 : Integer.parseInt(target.targetProfile().substring(8))];
        reset();
    }

    Object answer(String call, Map<String, String> query, byte[] body) {
        int thread = Integer.parseInt(query.getOrDefault("thread", "0"));
        switch (call) {
            case "reset":
                reset();
                return null;
            case "loadProgram":
                load(query.get("name"), new String(body, UTF_8));
                return null;
            case "loadMram":
                if (body.length > mram.length) {
                    throw new IllegalArgumentException("The MRAM image is larger than " + mram.length + " bytes");
                }
                System.arraycopy(body, 0, mram, 0, body.length);
                return null;
            case "grabMram":
                return mram.clone();
            case "startStdoutLogcat":
                logging = true;
                return null;
            case "getStdoutLogcatMessages":
                List<String> messages = log;
                log = new ArrayList<>();
                return messages;
            case "boot":
                startThreads(program.isEmpty() ? ThreadState.IDLE : ThreadState.RUN);
                return cont();
            case "cont":
                return cont();
            case "poll":
                return status;
            case "stepOver":
            case "stepInto":
                return step(thread, false);
            case "stepOut":
                return step(thread, true);
            case "getTargetBackendConfiguration":
                return new BackendConfiguration(states.length);
            case "getFileMapping":
                return Map.of(0, programName);
            case "getDefinedTypesFor":
                return types;
            case "getTaskletList":
                return IntStream.range(0, states.length).boxed().toList();
            case "getControllerStatus":
                return new DpuStatus(List.of(states));
            case "backtrace":
                return new Backtrace(List.of(new Backtrace.CallStackEntry("main", pcs[thread], 0, new ArrayList<>(variables.get(thread).keySet()))));
            case "getSourceLocation":
                return new SourceLocation(0, line(Integer.parseInt(query.get("pc")) + 1));
            case "getInstructionAddress":
                if (!query.get("file").equals("0")) {
                    throw new IllegalArgumentException("No source file " + query.get("file"));
                }
                return line(Integer.parseInt(query.get("line"))) - 1;
            case "getVariable":
                return Optional.ofNullable(variables.get(thread).get(query.get("name")))
                        .orElseThrow(() -> new IllegalArgumentException("No variable " + query.get("name") + " in thread " + thread));
            case "setBreakpoint":
                breakpoints.put(++lastBreakpoint, new Breakpoint(Integer.parseInt(query.get("pc")), List.of(new Gson().fromJson(query.get("threads"), Integer[].class))));
                return lastBreakpoint;
            case "removeBreakpoint":
                breakpoints.remove(Integer.valueOf(query.get("id")));
                return null;
            default:
                throw new IllegalArgumentException("Unknown call: " + call);
        }
    }

    private void reset() {
        mram = new byte[64 * 1024];
        load(null, "");
        log = new ArrayList<>();
        breakpoints = new HashMap<>();
        startThreads(ThreadState.IDLE);
    }

    private void load(String name, String text) {
        programName = name;
        program = text.lines().toList();
        types = new ArrayList<>(List.of(new Type(0, "int", null, null)));
        for (int line = 1; line <= program.size(); ++line) {
            String[] words = program.get(line - 1).split(" ");
            if (words.length == 3 && words[0].equals("typedef") && words[1].equals("int")) {
                types.add(new Type(types.size(), words[2], 0, new FileDeclaration(0, line)));
            }
        }
    }

    private int line(int line) {
        if (line < 1 || line > program.size()) {
            throw new IllegalArgumentException("No line " + line + " in " + programName);
        }
        return line;
    }

    private void startThreads(ThreadState state) {
        Arrays.fill(states, state);
        pcs = new int[states.length];
        resumed = new boolean[states.length];
        variables = Stream.<Map<String, TypedValue>>generate(LinkedHashMap::new).limit(states.length).toList();
        status = new DpuRunStatus(State.ENDED, 0);
        turn = 0;
    }

    private DpuRunStatus cont() {
        int thread = turn;
        while (status.state() != State.FAULT && Arrays.asList(states).contains(ThreadState.RUN)) {
            thread = turn;
            turn = (thread + 1) % states.length;
            if (states[thread] == ThreadState.RUN && !move(thread, true)) {
                turn = thread;
                return status;
            }
        }
        return settle(thread);
    }

    private DpuRunStatus step(int thread, boolean out) {
        if (status.state() != State.FAULT && states[thread] == ThreadState.RUN) {
            if (out) {
                while (move(thread, true) && states[thread] == ThreadState.RUN);
            }
            else {
                move(thread, false);
            }
        }
        return settle(thread);
    }

    private DpuRunStatus settle(int thread) {
        if (status.state() != State.FAULT) {
            status = new DpuRunStatus(Arrays.asList(states).contains(ThreadState.RUN) ? State.PAUSED : State.ENDED, thread);
        }
        return status;
    }

    /** Executes the thread's next line, unless it is held at a breakpoint or faults: then it answers false. */
    private boolean move(int thread, boolean atBreakpoints) {
        int pc = pcs[thread];
        if (atBreakpoints && !resumed[thread] && breakpoints.values().stream().anyMatch(b -> b.pc() == pc && b.threads().contains(thread))) {
            resumed[thread] = true;
            status = new DpuRunStatus(State.PAUSED, thread);
            return false;
        }
        resumed[thread] = false;
        String line = program.get(pc);
        if (line.equals("fault")) {
            states[thread] = ThreadState.ERROR;
            status = new DpuRunStatus(State.FAULT, thread);
            return false;
        }
        if (logging && line.startsWith("print ")) {
            log.add(line.substring(6) + "\n");
        }
        String[] words = line.split(" ");
        Optional<Type> type = types.stream().filter(t -> t.name().equals(words[0])).findFirst();
        if (words.length == 4 && words[2].equals("=") && type.isPresent()) {
            byte[] value = ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN).putInt(Integer.parseInt(words[3])).array();
            variables.get(thread).put(words[1], new TypedValue(type.get().code(), value));
        }
        if (++pcs[thread] == program.size()) {
            states[thread] = ThreadState.IDLE;
        }
        return true;
    }
}
