package com.evrevel.igl;

/**
 * Told when an ImageItem's load is done.
 */
public interface Callback {
	void call(ImageItem item);
}
