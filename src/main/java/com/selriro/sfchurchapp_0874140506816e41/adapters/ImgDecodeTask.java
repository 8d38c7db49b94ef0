/*
 * Decodes an image file on a background thread and shows it in a list row's holder, fading the
 * image in and hiding the row's date label. Decoded bitmaps go into one static cache shared by
 * every task and keyed by file path. A repeat path therefore skips decoding.
 */
package com.selriro.sfchurchapp_0874140506816e41.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.selriro.sfchurchapp_0874140506816e41.R;

public class ImgDecodeTask extends AsyncTask<String, Void, Bitmap> {

    private static LimitedMapCache<String, Bitmap> BitMapCache;
    private ViewHolder holder;

    public ImgDecodeTask(ViewHolder h) {
        holder = h;

        // The first task creates the cache, and later tasks reuse it.
        if (BitMapCache == null) {
            // shared cache holding up to 10 decoded bitmaps
            BitMapCache = new LimitedMapCache<String, Bitmap>(10);
        }
    }

    @Override
    protected Bitmap doInBackground(String... params) {

        Bitmap bitmap = BitMapCache.get(params[0]);

        // if not bitmap, will create one
        if (bitmap == null) {

            long startTime = System.currentTimeMillis();

            BitmapFactory.Options options = new BitmapFactory.Options();

            // A sample size of 2 halves both width and height, so a 1000x800 file decodes to
            // 500x400, about a quarter of the memory.
            options.inSampleSize = 2;
            options.inScaled = false;

            // A task cancelled before decoding returns null and adds nothing to the cache.
            if (!isCancelled()) {
                bitmap = BitmapFactory.decodeFile(params[0], options);
                BitMapCache.add(params[0], bitmap);
            }

        } else {
            Log.w("SFAPP", "CACHED");
        }

        return bitmap;


    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (holder != null) {

            holder.dateView.setVisibility(View.INVISIBLE);
            holder.imageView.startAnimation(AnimationUtils.loadAnimation(holder.imageView.getContext(), R.anim.sf_fade_in));
            holder.imageView.setImageBitmap(result);
        }
    }




}
