/*
 * Stand-in for the DPU service, which drives real DPUs and is not rebuilt here. It keeps sessions and
 * simulated DPUs (SimulatedDpu) in memory and answers DpuRestService's calls over HTTP: a refused call gets
 * status 400 and its reason. Start it alone with: java -cp target/dpurunner.jar com.ralvinix.dpuservice.server.DpuServiceServer PORT
 */
package com.ralvinix.dpuservice.server;

import com.google.gson.Gson;
import com.ralvinix.properties.DpuTargetDefinition;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;

public class DpuServiceServer {
    private final Gson gson = new Gson();
    private final Set<Integer> sessions = new HashSet<>();
    private final Map<Integer, SimulatedDpu> dpus = new HashMap<>();
    private final HttpServer server;
    private int lastId = 0;

    private DpuServiceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static void start(int port) throws IOException {
        new DpuServiceServer(port);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            query.put(nameAndValue[0], URLDecoder.decode(nameAndValue[1], UTF_8));
        }
        int status = 200;
        byte[] answer;
        try {
            Object result = answer(exchange.getRequestURI().getPath().substring(1), query, exchange.getRequestBody().readAllBytes());
            answer = result instanceof byte[] bytes ? bytes : gson.toJson(result).getBytes(UTF_8);
        }
        catch (RuntimeException e) {
            status = 400;
            answer = String.valueOf(e.getMessage()).getBytes(UTF_8);
        }
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private Object answer(String call, Map<String, String> query, byte[] body) {
        if (call.equals("shutdown")) {
            new Thread(() -> server.stop(1)).start();
            return null;
        }
        if (call.equals("openSession")) {
            sessions.add(++lastId);
            return lastId;
        }
        int session = Integer.parseInt(query.get("session"));
        if (!sessions.contains(session)) {
            throw new IllegalArgumentException("No session " + session);
        }
        if (call.equals("allocateDpu")) {
            dpus.put(++lastId, new SimulatedDpu(session, gson.fromJson(query.get("target"), DpuTargetDefinition.class)));
            return lastId;
        }
        if (call.equals("endSession")) {
            sessions.remove(session);
            dpus.values().removeIf(dpu -> dpu.session == session);
            return null;
        }
        SimulatedDpu dpu = dpus.get(Integer.valueOf(query.get("dpu")));
        if (dpu == null || dpu.session != session) {
            throw new IllegalArgumentException("No DPU " + query.get("dpu") + " in session " + session);
        }
        if (call.equals("freeDpu")) {
            dpus.remove(Integer.valueOf(query.get("dpu")));
            return null;
        }
        return dpu.answer(call, query, body);
    }
}
