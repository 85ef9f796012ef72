/*
 * Runs flushPending on a fresh thread; sendPendingAsync joins it, so each send blocks.
 */
package client;

final class SendTask implements Runnable {
  private ClientConnection owner;

  SendTask(ClientConnection owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.flushPending();
  }
}
