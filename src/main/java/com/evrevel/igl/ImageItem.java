/*
 * Describes one image load: a target view, a URL, a weakly held bitmap, a callback, a cancel flag
 * and a State. The constructor takes the last "/" segment of the URL as _filename. Most accessors
 * lock ImageItem.class, which is one lock shared by all instances, while clearBmp and done lock
 * this item's own _mutex. done moves the item to STATE_DONE and passes it to the callback, unless
 * it was cancelled or has no callback.
 */
package com.evrevel.igl;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class ImageItem {
	public ImageItem() {
		reset();
	}

	public ImageItem(ImageView imageview, Bitmap bitmap, Callback cb,
			String url) {
		// reset runs first, so fields not set below, such as _cancel and _result, start cleared.
		reset();
		_imageView = imageview;
		// Held weakly, so getBitmap can return null once nothing else holds the bitmap strongly.
		_imageBitmap = new WeakReference<Bitmap>(bitmap);

		_cb = cb;
		_url = url;

		if (_url != null && _url.length() > 0) {
			final String[] tokens = _url.split("/");
			if (tokens.length > 1) {
				_filename = tokens[tokens.length - 1];
			} else if (tokens.length == 1) {
				_filename = tokens[0];
			}
		}
	}

	public enum State {
		STATE_NONE, STATE_DOWNLOAD, STATE_DONE, STATE_CANCEL,
	}

	/**
	 * _mutex is not touched here, so done and clearBmp can still lock after a reset.
	 */
	public void reset() {
		_imageView = null;
		_status = State.STATE_NONE;
		_imageBitmap = null;
		_cb = null;
		_url = null;
		_cancel = false;
		_filename = null;
		_result = null;
	}

	public boolean getCancel() {
		synchronized (ImageItem.class) {
			return _cancel;
		}
	}

	public void setCancel(boolean cancel) {
		synchronized (ImageItem.class) {
			_cancel = cancel;
		}
	}

	public State getState() {
		synchronized (ImageItem.class) {
			return _status;
		}
	}

	public void setState(State status) {
		synchronized (ImageItem.class) {
			_status = status;
		}
	}

	public void setBitmap(Bitmap bmp) {
		synchronized (ImageItem.class) {
			if (_imageBitmap != null) {
				_imageBitmap.clear();
			}
			_imageBitmap = new WeakReference<Bitmap>(bmp);
		}
	}

	public Bitmap getBitmap() {
		synchronized (ImageItem.class) {
			return _imageBitmap == null ? null : _imageBitmap.get();
		}
	}

	public void setImageView(ImageView imageview) {
		synchronized (ImageItem.class) {
			_imageView = imageview;
		}
	}

	public ImageView getImageView() {
		synchronized (ImageItem.class) {
			return _imageView;
		}
	}

	public void setUrl(String url) {
		synchronized (ImageItem.class) {
			_url = url;
		}
	}

	public String getUrl() {
		synchronized (ImageItem.class) {
			return _url;
		}
	}

	public void setCb(Callback cb) {
		synchronized (ImageItem.class) {
			_cb = cb;
		}
	}

	public Callback getCb() {
		synchronized (ImageItem.class) {
			return _cb;
		}
	}

	public void clearBmp() {
		synchronized (_mutex) {
			System.gc();
			if (_imageBitmap != null) {
				_imageBitmap.clear();
				_imageBitmap = null;
			}
		}
	}

	/**
	 * With a callback and no cancel, the state is set before cb.call, so the callback sees
	 * STATE_DONE; in any other case the state is left unchanged.
	 */
	public void done() {
		if (_mutex != null) {
			synchronized (_mutex) {
				final Callback cb = getCb();
				if (cb != null && !getCancel()) {
					if (!getCancel()) {
						setState(State.STATE_DONE);
						cb.call(this);
					} else {
						setState(State.STATE_CANCEL);
					}
				}
			}
		}
	}

	private Object _mutex = new Object();

	private ImageView _imageView;

	private State _status;
	private WeakReference<Bitmap> _imageBitmap;
	private Callback _cb;
	private String _url;
	private boolean _cancel;
	public String _filename;
	public String _result;
}
