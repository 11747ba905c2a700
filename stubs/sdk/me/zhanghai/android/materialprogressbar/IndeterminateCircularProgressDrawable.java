/*
 * Local stand-in for IndeterminateCircularProgressDrawable of the MaterialProgressBar library
 * (me.zhanghai.android.materialprogressbar), which material-dialogs creates when it builds a
 * MaterialDialog with a progress bar. The real library is not available here; this is only a
 * plain ColorDrawable with the (Context) constructor material-dialogs calls (setTint comes from
 * Drawable). It draws no progress animation.
 */
package me.zhanghai.android.materialprogressbar;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

public class IndeterminateCircularProgressDrawable extends ColorDrawable {
    public IndeterminateCircularProgressDrawable(Context context) {
        super();
    }
}
