/*
 * Recolours a SearchView's widgets white by walking its view tree recursively. applyDocuShareStyle
 * starts the walk, traverseAndStyle branches on view type to recurse into containers or tint text,
 * hints, icons and backgrounds of leaves, and styleBackground applies the shared tint to whatever
 * background is present.
 */
package com.cymelia.docushare.android.helpers;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

public class SearchViewStyleHelper
{
    private static final String TAG = SearchViewStyleHelper.class.getSimpleName();

    public static void applyDocuShareStyle(SearchView searchView)
    {
        traverseAndStyle(searchView, 0);
    }

    private static void traverseAndStyle(View view, int index)
    {
        // The SearchView test must come before the ViewGroup test because SearchView is itself a
        // ViewGroup; in this order the root is made non-iconified and its own background is not
        // tinted.
        if (view instanceof SearchView)
        {
            final SearchView searchView = (SearchView)view;
            searchView.setIconifiedByDefault(false);
            for (int i = 0, n = searchView.getChildCount(); i < n; ++i)
            {
                traverseAndStyle(searchView.getChildAt(i), i);
            }
        }
        else if (view instanceof ViewGroup)
        {
            final ViewGroup viewGroup = (ViewGroup)view;
            styleBackground(viewGroup);
            for (int i = 0, n = viewGroup.getChildCount(); i < n; ++i)
            {
                traverseAndStyle(viewGroup.getChildAt(i), i);
            }
        }
        else if (view instanceof EditText)
        {
            // EditText is tested before TextView because it extends TextView; in the other order
            // the hint colour would never be set.
            final EditText editText = (EditText) view;
            styleBackground(editText);
            editText.setTextColor(Color.WHITE);
            editText.setHintTextColor(Color.WHITE);
        }
        else if (view instanceof TextView)
        {
            final TextView textView = (TextView) view;
            textView.setTextColor(Color.WHITE);
            styleBackground(textView);
        }
        else if (view instanceof ImageView)
        {
            final ImageView imageView = (ImageView)view;
            imageView.setColorFilter(new LightingColorFilter(0xffffffff, 0xffffffff));
            styleBackground(imageView);
        }
        else
        {
            Log.i(TAG, "Skipping styling for " + view);
        }
    }

    private static void styleBackground(View view)
    {
        final Drawable backgroundDrawable = view.getBackground();
        if (null != backgroundDrawable)
        {
            // With both multiplier and additive full white, each red, green and blue result clamps
            // to 255, so 0x336699 becomes 0xFFFFFF, while alpha is untouched and shapes keep their
            // transparency.
            backgroundDrawable.setColorFilter(new LightingColorFilter(0xffffffff, 0xffffffff));
        }
    }
}
