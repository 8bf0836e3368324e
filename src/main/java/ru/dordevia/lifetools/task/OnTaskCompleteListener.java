package ru.dordevia.lifetools.task;

/**
 * Told the outcome of a task: its value, or the message of its error.
 */
public interface OnTaskCompleteListener<V> {

	void success(V value);

	void error(String message);

}
