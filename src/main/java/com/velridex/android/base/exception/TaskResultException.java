/*
 * Carries only a message, and that text is what the user sees when a task rejects its result.
 */
package com.velridex.android.base.exception;

/**
 * Thrown by a task's doInBack when its result can't be used; BaseTask shows the message.
 */
public class TaskResultException extends Exception {

	private static final long serialVersionUID = 1L;

	public TaskResultException(String message) {
		super(message);
	}
}
