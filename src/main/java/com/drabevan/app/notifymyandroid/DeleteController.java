/*
 * Starts a background delete of the selected notifications, but only when the activity's shared
 * syncing flag is clear, setting that flag first.
 */
package com.drabevan.app.notifymyandroid;

final class DeleteController {

  final ViewNotifications notifications;
  private DeleteTask task;

  public DeleteController(ViewNotifications activity) {
    notifications = activity;
    task = null;
  }

  public final void startDelete() {
    if (!notifications.syncing) {
      notifications.syncing = true;
      task = new DeleteTask(this, (byte) 0);
      task.execute(new Void[0]);
    }
  }
}
