/*
 * Action that reports whether it is enabled and visible, then runs.
 */
package app.viewer.command;

public interface Command {
		
		public abstract boolean isEnabled();
		public abstract boolean isVisible();
		public abstract void execute();
}
