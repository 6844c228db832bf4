/*
 * Runs a real room transport against a local room server on loopback and checks what each
 * transport reports. Helpers create a room over HTTP, join it over WebSocket and wait for a state,
 * where 2 means open and -1 means ended with an error string. The tests cover the room limit,
 * message order and size limits, leave and dispose, and backlog and binary-frame failures. They
 * also cover the open and fragment deadlines, using peers that misbehave on purpose.
 */
package com.ralmemex.towerflowremake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.Opcode;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TowerFlowRoomTransportTest {
  private TowerFlowRoomServer server;

  @Before
  public void startServer() throws Exception {
    // Both ports are 0, so the system picks free ones, and the room limit is 2, so the third
    // create in the first test is refused.
    server = new TowerFlowRoomServer(0, 0, 2);
    server.start();
  }

  @After
  public void stopServer() throws Exception {
    server.stop();
  }

  /**
   * Polls every 20 ms for up to 1,000 rounds (about 20 seconds), then asserts the state, so a slow
   * transition fails here rather than hanging the test.
   */
  private static void await(TowerFlowRoomTransport transport, int state) throws Exception {
    for (int i = 0; i < 1_000 && transport.getState() != state; i++) {
      Thread.sleep(20L);
    }
    assertEquals(state, transport.getState());
  }

  /**
   * The creating transport is disposed once it reaches state 2, and the room code is read after
   * dispose, so the test expects getCreatedRoom to survive dispose.
   */
  private String createRoom() throws Exception {
    TowerFlowRoomTransport transport = TowerFlowRoomTransport.create();
    transport.createRoom(server.roomsUrl());
    await(transport, 2);
    transport.dispose();
    return transport.getCreatedRoom();
  }

  private TowerFlowRoomTransport join(String room) throws Exception {
    TowerFlowRoomTransport transport = TowerFlowRoomTransport.create();
    transport.connect(server.joinUrl() + room);
    await(transport, 2);
    return transport;
  }

  /**
   * Waits up to 250 × 20 ms (about 5 seconds) for a message and gives null if none arrives.
   */
  private static String poll(TowerFlowRoomTransport transport) throws Exception {
    for (int i = 0; i < 250; i++) {
      String message = transport.poll();
      if (message != null) {
        return message;
      }
      Thread.sleep(20L);
    }
    return null;
  }

  /**
   * Binds port 0 to learn a free port, then closes the socket so the port is likely unused when
   * the caller connects to it.
   */
  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /**
   * A failure is state -1 plus a specific error string.
   */
  private static void assertFails(TowerFlowRoomTransport transport, String error) throws Exception {
    await(transport, -1);
    assertEquals(error, transport.getError());
  }

  @Test
  public void createsRoomsUntilTheServerIsFull() throws Exception {
    // Each call creates a room, and the two codes must differ; together they fill the limit of 2.
    assertNotEquals(createRoom(), createRoom());
    TowerFlowRoomTransport full = TowerFlowRoomTransport.create();
    full.createRoom(server.roomsUrl());
    assertFails(full, "busy");
    TowerFlowRoomTransport absent = TowerFlowRoomTransport.create();
    // Nothing listens on this freshly freed port, so the HTTP request fails, and the expected
    // error is create_failed rather than busy.
    absent.createRoom("http://127.0.0.1:" + freePort() + "/rooms");
    assertFails(absent, "create_failed");
    HttpServer large = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    large.createContext("/", exchange -> {
      // This server answers with a 201 but a 1,025-byte body, which the transport is expected to
      // reject as message_invalid.
      exchange.sendResponseHeaders(201, 1_025);
      exchange.getResponseBody().write(new byte[1_025]);
      exchange.close();
    });
    large.start();
    TowerFlowRoomTransport oversized = TowerFlowRoomTransport.create();
    oversized.createRoom("http://127.0.0.1:" + large.getAddress().getPort() + "/rooms");
    assertFails(oversized, "message_invalid");
    large.stop(0);
  }

  @Test
  public void membersExchangeMessagesInOrder() throws Exception {
    String room = createRoom();
    TowerFlowRoomTransport first = join(room);
    TowerFlowRoomTransport second = join(room);
    first.send("move 1");
    first.send("move 2");
    assertEquals("move 1", poll(second));
    assertEquals("move 2", poll(second));
    // Both messages were already taken, so poll returns null at once without waiting.
    assertNull(second.poll());
    // The server relays only to other members, so the sender never receives its own moves.
    assertNull(first.poll());
    // Sending 2,049 characters is expected to be refused before anything goes on the wire.
    assertThrows(IllegalArgumentException.class, () -> first.send("x".repeat(2_049)));
    assertThrows(IllegalArgumentException.class, () -> first.send(null));
    // A transport that never connected must refuse to send.
    assertThrows(IllegalStateException.class, () -> TowerFlowRoomTransport.create().send("early"));
    TowerFlowRoomTransport stranger = TowerFlowRoomTransport.create();
    // The server closes a join to an unknown room, and the transport reports this as closed.
    stranger.connect(server.joinUrl() + "NOROOM");
    assertFails(stranger, "closed");
  }

  @Test
  public void leaveClosesAndDisposeDropsUnreadMessages() throws Exception {
    String room = createRoom();
    TowerFlowRoomTransport first = join(room);
    TowerFlowRoomTransport second = join(room);
    first.send("read");
    first.send("unread");
    assertEquals("read", poll(second));
    // The pause lets "unread" arrive before dispose, so the test shows that dispose drops a
    // message already queued.
    Thread.sleep(200L);
    second.dispose();
    // Dispose sets state -1 at once, without a wait.
    assertEquals(-1, second.getState());
    assertNull(second.poll());
    first.leave();
    assertFails(first, "closed");
  }

  @Test
  public void binaryFramesAndBacklogsFailTheReceiver() throws Exception {
    String room = createRoom();
    TowerFlowRoomTransport receiver = join(room);
    // A raw client joins the same room so it can send frames the transport itself would refuse to
    // send.
    WebSocketClient peer =
        new WebSocketClient(URI.create(server.joinUrl() + room)) {
          @Override
          public void onOpen(ServerHandshake handshake) {}

          @Override
          public void onMessage(String message) {}

          @Override
          public void onClose(int code, String reason, boolean remote) {}

          @Override
          public void onError(Exception exception) {}
        };
    peer.connectBlocking();
    // The loop runs for i from 0 to 128, which is 129 messages the receiver never polls, and this
    // is expected to overflow its queue.
    for (int i = 0; i <= 128; i++) {
      peer.send("move " + i);
    }
    assertFails(receiver, "receive_backlog");
    // Each failure ends the receiver, so a fresh member joins before each new case.
    receiver = join(room);
    // A binary frame is expected to fail the receiver with connection_failed.
    peer.send(new byte[] {1});
    assertFails(receiver, "connection_failed");
    receiver = join(room);
    // A text message one character longer than MAX_MESSAGE ends the receiver as closed, not as
    // message_invalid.
    peer.send("x".repeat(TowerFlowRoomTransport.MAX_MESSAGE + 1));
    assertFails(receiver, "closed");
  }

  @Test
  public void deadlinesFailTheTransport() throws Exception {
    WebSocketServer fragmenting =
        new WebSocketServer(new InetSocketAddress("127.0.0.1", freePort())) {
          @Override
          public void onOpen(WebSocket socket, ClientHandshake handshake) {
            // Sends the first fragment of a text message and never the final one, so the client
            // opens but the message never completes.
            socket.sendFragmentedFrame(
                Opcode.TEXT, ByteBuffer.wrap("part".getBytes(StandardCharsets.UTF_8)), false);
          }

          @Override
          public void onClose(WebSocket socket, int code, String reason, boolean remote) {}

          @Override
          public void onMessage(WebSocket socket, String message) {}

          @Override
          public void onError(WebSocket socket, Exception exception) {}

          @Override
          public void onStart() {}
        };
    fragmenting.start();
    // This socket accepts the TCP connection but never answers the WebSocket handshake, so the
    // connection can only end through the open deadline.
    try (ServerSocket silent = new ServerSocket(0)) {
      TowerFlowRoomTransport unanswered = TowerFlowRoomTransport.create();
      unanswered.connect("ws://127.0.0.1:" + silent.getLocalPort() + "/room");
      TowerFlowRoomTransport fragmented = TowerFlowRoomTransport.create();
      fragmented.connect("ws://127.0.0.1:" + fragmenting.getPort() + "/room");
      // The fragmented transport reaches state 2 before failing, which shows that the fragment
      // deadline runs after the open.
      await(fragmented, 2);
      assertFails(fragmented, "fragment_timeout");
      // Both transports started together, so while the first wait ran, the unanswered transport's
      // open deadline was also running.
      assertFails(unanswered, "open_timeout");
    }
    fragmenting.stop();
  }
}
