// Stand-in for the game's room server, which is not part of this project: it makes rooms over
// HTTP and relays each member's messages to the other members of its room over WebSocket,
// on 127.0.0.1 only.
package com.ralmemex.towerflowremake;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class TowerFlowRoomServer extends WebSocketServer {
  private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

  private final Map<String, Set<WebSocket>> rooms = new ConcurrentHashMap<>();
  private final SecureRandom random = new SecureRandom();
  private final CountDownLatch started = new CountDownLatch(1);
  private final HttpServer http;
  private final int roomLimit;

  public TowerFlowRoomServer(int httpPort, int socketPort, int roomLimit) throws IOException {
    super(new InetSocketAddress("127.0.0.1", socketPort));
    this.roomLimit = roomLimit;
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
    http.createContext("/rooms", this::createRoom);
  }

  public static void main(String[] args) throws Exception {
    TowerFlowRoomServer server =
        new TowerFlowRoomServer(
            Integer.parseInt(args[0]),
            Integer.parseInt(args[1]),
            args.length > 2 ? Integer.parseInt(args[2]) : 100);
    server.start();
    System.out.println("create: " + server.roomsUrl() + "  join: " + server.joinUrl());
  }

  public String roomsUrl() {
    return "http://127.0.0.1:" + http.getAddress().getPort() + "/rooms";
  }

  public String joinUrl() {
    return "ws://127.0.0.1:" + getPort() + "/";
  }

  /**
   * Unlike WebSocketServer.start, which returns as soon as its server thread is launched, this
   * override also starts the HTTP room endpoint and then blocks until onStart or onError counts
   * the latch down.
   */
  @Override
  public void start() {
    http.start();
    super.start();
    try {
      started.await();
    } catch (InterruptedException exception) {
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public void stop(int timeout, String message) throws InterruptedException {
    http.stop(0);
    super.stop(timeout, message);
  }

  private void createRoom(HttpExchange exchange) throws IOException {
    byte[] body = new byte[0];
    int status = 405;
    if ("POST".equals(exchange.getRequestMethod())) {
      synchronized (rooms) {
        status = 429;
        if (rooms.size() < roomLimit) {
          StringBuilder code = new StringBuilder();
          while (code.length() == 0 || rooms.containsKey(code.toString())) {
            code.setLength(0);
            for (int i = 0; i < 6; i++) {
              code.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
            }
          }
          rooms.put(code.toString(), ConcurrentHashMap.newKeySet());
          body = code.toString().getBytes(StandardCharsets.UTF_8);
          status = 201;
        }
      }
    }
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  private List<WebSocket> others(WebSocket member) {
    Set<WebSocket> room = member.getAttachment();
    List<WebSocket> others = new ArrayList<>(room);
    others.remove(member);
    return others;
  }

  @Override
  public void onOpen(WebSocket member, ClientHandshake handshake) {
    Set<WebSocket> room = rooms.get(handshake.getResourceDescriptor().substring(1));
    if (room == null) {
      member.close(CloseFrame.POLICY_VALIDATION, "unknown_room");
      return;
    }
    member.setAttachment(room);
    room.add(member);
  }

  @Override
  public void onClose(WebSocket member, int code, String reason, boolean remote) {
    Set<WebSocket> room = member.getAttachment();
    if (room != null) {
      room.remove(member);
    }
  }

  @Override
  public void onMessage(WebSocket member, String message) {
    broadcast(message, others(member));
  }

  @Override
  public void onMessage(WebSocket member, ByteBuffer message) {
    broadcast(message, others(member));
  }

  @Override
  public void onError(WebSocket member, Exception exception) {
    System.err.println("TowerFlowRoomServer " + exception);
    started.countDown();
  }

  @Override
  public void onStart() {
    started.countDown();
  }
}
