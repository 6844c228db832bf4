/*
 * Runs a single room session in one of two forms: a one-shot HTTP POST that creates a room and
 * stores the response body, or a WebSocket connection whose text messages are queued for callers
 * to poll. State moves from IDLE to CONNECTING to OPEN or FAILED under the gate lock. Each
 * instance can start only once, because createRoom and connect both require IDLE and nothing sets
 * IDLE again. A daemon scheduler checks the open, idle, fragment and send-backlog deadlines every
 * 250 ms and calls fail, which records the first error code and tears down the HTTP connection or
 * socket.
 */
package com.ralmemex.towerflowremake;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLParameters;

import org.java_websocket.WebSocketImpl;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.enums.Opcode;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.exceptions.InvalidHandshakeException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.Handshakedata;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Keeps a bounded room transport on worker threads and exposes received
 * messages to callers through polling.
 */
public final class TowerFlowRoomTransport {
  /**
   * Largest accepted incoming text message in UTF-8 bytes; it is also passed to the Draft_6455
   * constructor in BoundedDraft.
   */
  public static final int MAX_MESSAGE = 65536;

  /**
   * State codes returned by getState; FAILED is terminal, since only fail and dispose set it and
   * no transition leaves it.
   */
  private static final int IDLE = 0;
  private static final int CONNECTING = 1;
  private static final int OPEN = 2;
  private static final int FAILED = -1;
  private static final int MAX_CONNECT = 15_000;
  private static final int MAX_SEND_BACKLOG = 32;
  private static final long SEND_BACKLOG_MS = 10_000L;
  private static final int MAX_HTTP = 1_024;
  private static final int MAX_HANDSHAKE = 8_192;
  private static final long OPEN_DEADLINE_MS = 15_000L;
  private static final long FRAGMENT_DEADLINE_MS = 10_000L;
  private static final long IDLE_DEADLINE_MS = 60_000L;

  /**
   * Guards state transitions and the checks that read them, so a late callback cannot overwrite a
   * failure or a disposal.
   */
  private final Object gate = new Object();
  /**
   * Holds up to 128 messages; when it is full, onMessage fails the session with receive_backlog
   * rather than dropping the message.
   */
  private final ArrayBlockingQueue<String> messages = new ArrayBlockingQueue<>(128);
  private final ScheduledExecutorService clock =
      Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "TowerFlowTransportDeadline");
        thread.setDaemon(true);
        return thread;
      });
  private volatile int state = IDLE;
  private volatile String failure = "";
  private volatile String created = "";
  private volatile Client client;
  private volatile HttpURLConnection http;
  private volatile boolean disposed;
  private volatile boolean creating;
  /**
   * Millisecond timestamps from now(); a bufferedAt of 0 means no outgoing backlog is being timed.
   */
  private volatile long openingAt;
  private volatile long receivedAt;
  private volatile long bufferedAt;

  public static TowerFlowRoomTransport create() {
    return new TowerFlowRoomTransport();
  }

  /**
   * Deadline polling starts at construction, so even an unused instance keeps the scheduler
   * running until dispose.
   */
  public TowerFlowRoomTransport() {
    clock.scheduleWithFixedDelay(this::checkDeadlines, 250L, 250L, TimeUnit.MILLISECONDS);
  }

  public int getState() {
    return state;
  }

  public String getError() {
    return failure;
  }

  public String getCreatedRoom() {
    return created;
  }

  public String poll() {
    return messages.poll();
  }

  public boolean hasBufferedData() {
    Client current = client;
    return current != null && current.hasBufferedData();
  }

  /**
   * Posts an empty body on a new daemon thread and returns at once; callers wait for getState to
   * show OPEN and then read getCreatedRoom, or FAILED and then read getError. For example, a 429
   * reply gives busy and any other non-2xx reply gives create_failed.
   */
  public void createRoom(String endpoint) {
    diagnostic("create_start");
    synchronized (gate) {
      ensureIdle();
      creating = true;
      state = CONNECTING;
      openingAt = now();
    }
    Thread thread =
        new Thread(
            () -> {
              HttpURLConnection connection = null;
              try {
                connection = (HttpURLConnection) new URL(endpoint).openConnection();
                // Redirects are not followed, so a 3xx status falls into the non-2xx failure
                // branch.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(MAX_CONNECT);
                connection.setReadTimeout(15_000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(0);
                connection.setUseCaches(false);
                // Publishing the connection under the lock lets fail and dispose disconnect it; if
                // the session already failed or was disposed, the request is dropped before
                // anything is sent.
                synchronized (gate) {
                  if (disposed || state != CONNECTING) {
                    connection.disconnect();
                    return;
                  }
                  http = connection;
                }
                // Closing the empty output stream completes the POST body, and getResponseCode
                // then blocks until the status arrives.
                connection.getOutputStream().close();
                int status = connection.getResponseCode();
                diagnostic("http_status_" + status);
                if (status < 200 || status >= 300) {
                  fail(status == 429 ? "busy" : "create_failed");
                  return;
                }
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                try (InputStream stream = connection.getInputStream()) {
                  byte[] bytes = new byte[256];
                  int read;
                  while ((read = stream.read(bytes)) != -1) {
                    // Caps the body at 1024 bytes: with 900 bytes held, a 256-byte read makes 1156
                    // and fails with message_invalid.
                    if (response.size() + read > MAX_HTTP) {
                      fail("message_invalid");
                      return;
                    }
                    response.write(bytes, 0, read);
                  }
                }
                // Uses a strict decoder, so malformed UTF-8 throws and the catch reports
                // create_failed instead of substituting replacement characters.
                String body =
                    StandardCharsets.UTF_8
                        .newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(response.toByteArray()))
                        .toString();
                // Only a session still CONNECTING accepts the body; if the open deadline already
                // failed it, the response is discarded.
                synchronized (gate) {
                  if (!disposed && state == CONNECTING) {
                    created = body;
                    state = OPEN;
                  }
                }
              } catch (Exception exception) {
                diagnostic("create_exception_" + exception.getClass().getSimpleName());
                fail("create_failed");
              } finally {
                if (connection != null) {
                  connection.disconnect();
                }
                http = null;
              }
            },
            "TowerFlowRoomCreate");
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Starts the WebSocket handshake without waiting for it; onOpen or onError later move the state
   * on.
   */
  public void connect(String endpoint) {
    Client current;
    synchronized (gate) {
      ensureIdle();
      creating = false;
      state = CONNECTING;
      openingAt = now();
      client = new Client(URI.create(endpoint));
      client.setDaemon(true);
      // Disables the library's ping-based lost-connection check; liveness is enforced by the
      // receive_timeout deadline instead.
      client.setConnectionLostTimeout(0);
      client.setTcpNoDelay(true);
      client.setReceiveBufferSize(8_192);
      current = client;
    }
    current.connect();
  }

  /**
   * Throws IllegalStateException unless the socket is OPEN, IllegalArgumentException for null or
   * more than 2048 UTF-8 bytes, and send_backlog when 32 frames already wait in the library's
   * outgoing queue.
   */
  public void send(String message) {
    Client current;
    synchronized (gate) {
      if (disposed || state != OPEN || client == null || !client.isOpen()) {
        throw new IllegalStateException("closed");
      }
      if (message == null
          || message.getBytes(StandardCharsets.UTF_8).length > 2_048) {
        throw new IllegalArgumentException("message_invalid");
      }
      if (((WebSocketImpl) client.getConnection()).outQueue.size() >= MAX_SEND_BACKLOG) {
        throw new IllegalStateException("send_backlog");
      }
      current = client;
      // Starts the backlog clock on the first send after an empty queue; checkDeadlines resets it
      // to 0 once the queue drains.
      if (bufferedAt == 0L) {
        bufferedAt = now();
      }
    }
    current.send(message);
  }

  /**
   * Sends a normal close; the resulting onClose records closed through fail.
   */
  public void leave() {
    Client current = client;
    if (current != null && current.isOpen()) {
      current.close(CloseFrame.NORMAL, "leave");
    }
  }

  /**
   * Calling this again does nothing; state becomes FAILED without changing the error code, so
   * getError keeps its earlier value.
   */
  public void dispose() {
    synchronized (gate) {
      if (disposed) {
        return;
      }
      disposed = true;
      state = FAILED;
      messages.clear();
    }
    clock.shutdownNow();
    abortNetwork();
  }

  private void ensureIdle() {
    if (disposed || state != IDLE) {
      throw new IllegalStateException("already_started");
    }
  }

  private static long now() {
    return System.nanoTime() / 1_000_000L;
  }

  private static void diagnostic(String code) {
    System.err.println("TowerFlowTransport " + code);
  }

  /**
   * Keeps only the first failure: once the state is FAILED, later codes are ignored. abortNetwork
   * runs after the lock is released, and any fail call coming back from the close callback returns
   * early.
   */
  private void fail(String code) {
    synchronized (gate) {
      if (disposed || state == FAILED) {
        return;
      }
      failure = code;
      state = FAILED;
    }
    abortNetwork();
  }

  /**
   * Disconnects the HTTP request if one is active, closes the WebSocket, and also closes its raw
   * socket directly, ignoring errors from that close.
   */
  private void abortNetwork() {
    HttpURLConnection connection = http;
    if (connection != null) {
      connection.disconnect();
    }
    Client current = client;
    if (current != null) {
      current.closeConnection(CloseFrame.NORMAL, "closed");
      try {
        if (current.getSocket() != null) {
          current.getSocket().close();
        }
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Runs every 250 ms on the clock thread. It fails the session if opening takes over 15 s. For
   * WebSocket sessions it also fails after 60 s with no message, after 10 s with a partial frame
   * or message pending, or after 10 s of queued outgoing data. Example: opened at t=1000 with no
   * traffic, receive_timeout fires on the first tick after t=61000.
   */
  private void checkDeadlines() {
    if (disposed || state == FAILED) {
      return;
    }
    long now = now();
    if (state == CONNECTING && now - openingAt > OPEN_DEADLINE_MS) {
      fail("open_timeout");
      return;
    }
    Client current = client;
    // A created room is OPEN with no socket and creating set, so none of the later checks apply to
    // it.
    if (state != OPEN || current == null || creating) {
      return;
    }
    if (now - receivedAt > IDLE_DEADLINE_MS) {
      fail("receive_timeout");
      return;
    }
    BoundedDraft draft = (BoundedDraft) current.getConnection().getDraft();
    long fragmentStarted = draft.fragmentStarted();
    if (fragmentStarted > 0L && now - fragmentStarted > FRAGMENT_DEADLINE_MS) {
      fail("fragment_timeout");
      return;
    }
    // Backlog age counts from when send or this tick first saw queued data, and resets once the
    // queue is empty.
    boolean expired;
    synchronized (gate) {
      if (!current.hasBufferedData()) {
        bufferedAt = 0L;
        expired = false;
      } else if (bufferedAt == 0L) {
        bufferedAt = now;
        expired = false;
      } else {
        expired = now - bufferedAt > SEND_BACKLOG_MS;
      }
    }
    if (expired) {
      fail("send_timeout");
    }
  }

  /**
   * Bridges library callbacks into the session state; every close or error, including a remote
   * close, ends the session as FAILED.
   */
  private final class Client extends WebSocketClient {
    final BoundedDraft bounded;

    Client(URI endpoint) {
      this(endpoint, new BoundedDraft());
    }

    Client(URI endpoint, BoundedDraft draft) {
      // Passes no extra headers and uses MAX_CONNECT as the library connect timeout in
      // milliseconds.
      super(endpoint, draft, null, MAX_CONNECT);
      bounded = draft;
    }

    @Override
    protected void onSetSSLParameters(SSLParameters parameters) {
      super.onSetSSLParameters(parameters);
    }

    /**
     * A handshake that completes after a timeout or dispose is closed at once rather than reviving
     * the session; otherwise receivedAt starts the idle deadline.
     */
    @Override
    public void onOpen(ServerHandshake handshake) {
      boolean stale;
      synchronized (gate) {
        stale = disposed || state != CONNECTING;
        if (!stale) {
          receivedAt = now();
          state = OPEN;
        }
      }
      if (stale) {
        closeConnection(CloseFrame.NORMAL, "closed");
      } else {
        diagnostic("websocket_ready");
      }
    }

    /**
     * An oversized text or a full queue fails the whole session; each accepted message refreshes
     * the idle deadline.
     */
    @Override
    public void onMessage(String message) {
      String failureCode = null;
      synchronized (gate) {
        if (disposed || state != OPEN) {
          return;
        }
        receivedAt = now();
        if (message.getBytes(StandardCharsets.UTF_8).length > MAX_MESSAGE) {
          failureCode = "message_invalid";
        } else if (!messages.offer(message)) {
          failureCode = "receive_backlog";
        }
      }
      if (failureCode != null) {
        fail(failureCode);
      }
    }

    /**
     * Binary messages are not supported and end the session.
     */
    @Override
    public void onMessage(ByteBuffer bytes) {
      fail("message_invalid");
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
      fail("closed");
    }

    @Override
    public void onError(Exception exception) {
      diagnostic("socket_exception_" + exception.getClass().getSimpleName());
      fail("connection_failed");
    }
  }

  /**
   * Extends Draft_6455 with limits on handshake size, message size and fragment count, plus
   * timestamps for partial frames and unfinished messages. Its counters are per connection, so
   * copyInstance returns a fresh instance.
   */
  static final class BoundedDraft extends Draft_6455 {
    /**
     * Bytes handed to translateFrame minus the bytes of the frames it decoded; a nonzero value
     * means a frame is partly buffered.
     */
    private long wireBytes;
    private long messageBytes;
    private int fragments;
    private volatile long partialStarted;
    private volatile long messageStarted;

    BoundedDraft() {
      super(Collections.emptyList(), MAX_MESSAGE);
    }

    @Override
    public Draft copyInstance() {
      return new BoundedDraft();
    }

    @Override
    public Handshakedata translateHandshake(ByteBuffer handshake)
        throws InvalidHandshakeException {
      if (handshake.remaining() > MAX_HANDSHAKE) {
        throw new InvalidHandshakeException("handshake_limit");
      }
      return super.translateHandshake(handshake);
    }

    /**
     * Returns the earlier of the two pending start times, or 0 if neither is set: a message
     * started at 5000 with a partial frame at 5200 gives 5000; if only one is set, that one is
     * returned.
     */
    long fragmentStarted() {
      long message = messageStarted;
      long raw = partialStarted;
      return message == 0L ? raw : raw == 0L ? message : Math.min(message, raw);
    }

    /**
     * Estimates leftover bytes by subtracting each decoded frame's rebuilt size: a 2-byte header,
     * plus 2 bytes of length for payloads from 126 to 65535 or 8 above that, plus 4 if masked,
     * plus the payload. Example: a whole unmasked 10-byte frame adds 12 and subtracts 12, leaving
     * 0.
     */
    @Override
    public List<Framedata> translateFrame(ByteBuffer bytes) throws InvalidDataException {
      wireBytes += bytes.remaining();
      List<Framedata> frames = super.translateFrame(bytes);
      for (Framedata frame : frames) {
        int payload = frame.getPayloadData().remaining();
        long header =
            2L + (payload < 126 ? 0 : payload <= 0xffff ? 2 : 8);
        wireBytes -= header + (frame.getTransfereMasked() ? 4 : 0) + payload;
      }
      if (wireBytes > 0L && partialStarted == 0L) {
        partialStarted = now();
      }
      // Only a fully consumed buffer clears the partial-frame timer; while bytes remain, it keeps
      // its first timestamp.
      if (wireBytes == 0L) {
        partialStarted = 0L;
      }
      return frames;
    }

    /**
     * Counts TEXT and continuation frames of the current message and rejects it with TOOBIG beyond
     * 65536 payload bytes or 1024 fragments; control frames pass straight to the library. The
     * counters reset after a final frame.
     */
    @Override
    public void processFrame(WebSocketImpl socket, Framedata frame) throws InvalidDataException {
      Opcode opcode = frame.getOpcode();
      if (opcode == Opcode.BINARY) {
        throw new InvalidDataException(CloseFrame.REFUSE, "binary");
      }
      if (opcode != Opcode.TEXT && opcode != Opcode.CONTINUOUS) {
        super.processFrame(socket, frame);
        return;
      }
      if (messageStarted == 0L) {
        messageStarted = now();
      }
      messageBytes += frame.getPayloadData().remaining();
      fragments++;
      if (messageBytes > MAX_MESSAGE || fragments > 1_024) {
        throw new InvalidDataException(CloseFrame.TOOBIG, "message_limit");
      }
      super.processFrame(socket, frame);
      if (frame.isFin()) {
        messageStarted = 0L;
        messageBytes = 0L;
        fragments = 0;
      }
    }
  }
}
