// Example of the game engine's part, which is not part of this project: creates a room, has two
// transports join it, sends from the first and polls the second, then leaves and disposes.
// Arguments: create URL, join base URL (the room code is appended), then message texts.
package com.ralmemex.towerflowremake;

public final class TowerFlowRoomExample {
  public static void main(String[] args) throws InterruptedException {
    TowerFlowRoomTransport creator = TowerFlowRoomTransport.create();
    creator.createRoom(args[0]);
    if (!awaitOpen(creator)) {
      System.out.println("create failed: " + creator.getError());
      return;
    }
    String room = creator.getCreatedRoom();
    System.out.println("room: " + room);
    creator.dispose();

    TowerFlowRoomTransport sender = TowerFlowRoomTransport.create();
    TowerFlowRoomTransport receiver = TowerFlowRoomTransport.create();
    sender.connect(args[1] + room);
    receiver.connect(args[1] + room);
    awaitOpen(sender);
    awaitOpen(receiver);
    int sent = 0;
    for (int i = 2; i < args.length; i++) {
      try {
        sender.send(args[i]);
        sent++;
      } catch (RuntimeException exception) {
        System.out.println("send refused: " + exception.getMessage());
      }
    }
    long deadline = System.currentTimeMillis() + 5_000L;
    while (sent > 0 && System.currentTimeMillis() < deadline) {
      String message = receiver.poll();
      if (message == null) {
        Thread.sleep(20L);
      } else {
        System.out.println("received: " + message);
        sent--;
      }
    }
    for (TowerFlowRoomTransport member : new TowerFlowRoomTransport[] {sender, receiver}) {
      member.leave();
      while (member.getState() != -1 && System.currentTimeMillis() < deadline + 5_000L) {
        Thread.sleep(20L);
      }
      member.dispose();
      System.out.println("left: state " + member.getState() + ", error " + member.getError());
    }
  }

  private static boolean awaitOpen(TowerFlowRoomTransport transport) throws InterruptedException {
    while (transport.getState() == 0 || transport.getState() == 1) {
      Thread.sleep(20L);
    }
    return transport.getState() == 2;
  }
}
