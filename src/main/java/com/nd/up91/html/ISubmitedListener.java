/*
 * Listener notified with the recorded Choice after each submission.
 */
package com.nd.up91.html;

import com.nd.up91.bus.Choice;

public interface ISubmitedListener {
	public void submitFinish(Choice choice);
}
