/**
 * A one-shot timer in milliseconds: expired once the duration has passed since restart().
 */
public final class DelayTimer {

	private int duration;

	private long start;

	public DelayTimer(int duration) {
		this.duration = duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void restart() {
		start = System.currentTimeMillis();
	}

	public boolean isExpired() {
		return System.currentTimeMillis() - start >= duration;
	}
}
