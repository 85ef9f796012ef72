/*
 * Runs ClientConnection.connect on its own thread, which CLAdmin.openConnection starts and joins.
 */
package client;

final class ConnectTask implements Runnable {
  private ClientConnection connection;

  ConnectTask(ClientConnection connection) {
    this.connection = connection;
  }

  @Override
  public final void run() {
    connection.connect();
  }
}
