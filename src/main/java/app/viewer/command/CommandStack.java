/*
 * Keeps separate LIFO stacks for undo and redo; undo and redo each pop the newest command and run
 * it, and nothing moves a command between stacks, so callers fill both.
 */
package app.viewer.command;

import java.util.Stack;

// Holds the commands for undo and redo.

public class CommandStack {

	public Stack undoStack;
	public Stack redoStack;
	
	public CommandStack() {
		undoStack = new Stack();
		redoStack = new Stack();
	}
	
	private void pushUndo(Command cmd) {
		undoStack.push(cmd);
	}
	
	public boolean canRedo() {
		return !redoStack.empty();
	}
	
	public boolean canUndo() {
		return !undoStack.empty();
	}
	
	public void addUndo(Command cmd) {
		pushUndo(cmd);
	}
	
	public void pushRedo(Command cmd) {
		redoStack.push(cmd);
	}
	
	private void execute(Command cmd) {
		cmd.execute();
	}
	
	/**
	 * Stack.pop throws EmptyStackException when empty, so check canRedo first.
	 */
	public void redo() {
		Command cmd = (Command)redoStack.pop();
		execute(cmd); 
	}
	
	public void clearUndo() {
		undoStack.removeAllElements();
	}
	
	public void clearRedo() {
		redoStack.removeAllElements();
	}
	
	public void undo() {
		((Command)undoStack.pop()).execute();
	}
		
} // class CommandStack
