/*
 * Caches the child views of one list row and its bound position, so SFVideoStreamAdapter can
 * rebind recycled rows without new lookups.
 */
package com.selriro.sfchurchapp_0874140506816e41.adapters;

import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class ViewHolder {
	public File imgFile;
    public ImageView imageView;
    public TextView dateView, titleView, excerptView, status;
    public int position;
}
