/*
 * Resets the game on its own thread, then shows the resume slot's screen before clearing that slot
 * to -1.
 */
package unnamed;

public class StartupThread extends Thread {
	private final Adventure game;

	public StartupThread(Adventure game) {
		this.game = game;
	}

	public void run() {
		Adventure.resetGame(this.game, this.game.continueSaved, true);
		Adventure.setResumeFlag(false);
		this.game.gotoScreen(Adventure.getResumeSlot());
		Adventure.setResumeSlot(-1);
	}
}
