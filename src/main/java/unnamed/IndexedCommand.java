/*
 * A Command that carries two integers, actionId and actionParam, fixed at construction for
 * whatever handles the command.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public class IndexedCommand extends Command {
	public int actionId;
	public int actionParam;

	public IndexedCommand(String label, int commandType, int priority, int actionId, int actionParam) {
		super(label, commandType, priority);
		this.actionId = actionId;
		this.actionParam = actionParam;
	}
}
