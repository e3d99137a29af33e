/*
 * Lets dialog code pause and resume its host and get the host's DialogListener.
 */
package com.fs.arpg;

public interface DialogHost {
	abstract void pause();

	abstract void resume();

	abstract DialogListener getItem();
}
