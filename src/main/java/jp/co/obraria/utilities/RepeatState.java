/*
 * Mutable flag shared by the long-click, touch and repeat-click classes.
 */
package jp.co.obraria.utilities;

class RepeatState {
	public boolean running = false;

	public RepeatState(boolean running) {
		this.running = running;
	}
}
