/*
 * TextView that takes its typeface from the app's assets. A view built from XML reads fontName
 * from the ViewControl styleable and loads fonts/<fontName> while it is constructed. One built in
 * code with only a Context keeps the default typeface until setCustomFont is called. That method
 * returns false and leaves the typeface unchanged if the asset cannot be loaded.
 */
package com.britetia.smartclassesstudent.in.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

import com.britetia.smartclassesstudent.in.R;

public class TextViewControl extends AppCompatTextView {
    private static final String TAG = "TextView";

    public TextViewControl(Context context) {
        super(context);
    }

    public TextViewControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context,attrs);
    }

    public TextViewControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context,attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewControl);
        String customFont = a.getString(R.styleable.ViewControl_fontName);
        // A missing fontName attribute yields the path fonts/null, which fails to load and leaves
        // the default typeface in place.
        setCustomFont(context, "fonts/" + customFont);
        a.recycle();
    }

    public boolean setCustomFont(Context ctx, String asset) {
        Typeface tf = null;
        try {
            tf = Typeface.createFromAsset(ctx.getAssets(), asset);
        } catch (Exception e) {
            Log.e(TAG, "Could not get typeface: " + e.getMessage());
            return false;
        }

        setTypeface(tf);
        return true;
    }
}
