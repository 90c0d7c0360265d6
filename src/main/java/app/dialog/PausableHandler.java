package app.dialog;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

/**
 * A Handler that can be paused, i.e. it does not dispatch messages until
 * the handler is resumed. Messages accepted by {@link #shouldQueue(Message)}
 * while paused are re-sent on resume; all others are dropped.
 */
public abstract class PausableHandler extends Handler {
	private boolean paused;
	/**
	 * The queue is drained in FIFO order by resume().
	 */
	final Vector<Message> queue = new Vector<Message>();

	public final void pause() {
		paused = true;
	}

	public final void resume() {
		paused = false;
		// Re-sent messages go to the back of the looper queue. If pause() is called again before
		// they arrive, shouldQueue filters them again.
		while (queue.size() > 0) {
			Message m = queue.elementAt(0);
			queue.removeElementAt(0);
			sendMessage(m);
		}
	}

	@Override
	public final void handleMessage(Message message) {
		if (paused) {
			if (shouldQueue(message)) {
				// A copy is kept because the Looper recycles the original Message after
				// handleMessage returns.
				Message m = new Message();
				m.copyFrom(message);
				queue.add(m);
			}
		} else {
			onDispatch(message);
		}
	}

	/**
	 * Implement this method in order to filter messages to be queued during pause.
	 */
	protected abstract boolean shouldQueue(Message message);

	protected abstract void onDispatch(Message message);
}
