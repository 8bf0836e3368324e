/*
 * Unit of work for TaskManager: builds a result from the manager's shared parameters, then judges
 * it.
 */
package ru.dordevia.pdfreader.tools;

public abstract class  Task <R, P>{
	public abstract R makeTask(P p);

	public abstract boolean taskComplited(R r);
	
	public abstract Integer resultID();
	
	public void taskStarted(){
	}
}
