package unnamed;

public class StartupThread extends Thread {
	private final Adventure game;

	public StartupThread(Adventure game) {
		this.game = game;
	}

	public void run() {
		unnamed.Adventure.resetGame(this.game, this.game.fromMenu, true);
		unnamed.Adventure.setResumeFlag(false);
		this.game.gotoScreen(unnamed.Adventure.getResumeSlot());
		unnamed.Adventure.setResumeSlot(-1);
	}
}
