/*
 * Groups the click and long-click callback types for list items, each handing back the view, its
 * position and the item. Also holds a helper that builds an inset divider decoration.
 */
package br.com.wellaren.lib_devmobility.generic;

import android.content.Context;
import android.graphics.drawable.InsetDrawable;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Item listeners of the library's lists, and their divider.
 */
public class RecyclerViewListenerHack {

    public interface OnClickListener<T> {
        void onClickListener(View view, int position, T item);
    }

    public interface OnLongClickListener<T> {
        void onLongClickListener(View view, int position, T item);
    }

    /**
     * The theme's divider, inset by the given dp at the start and the end.
     */
    public static RecyclerView.ItemDecoration createDivider(Context context, int orientation, int insetStartDp, int insetEndDp) {
        DividerItemDecoration divider = new DividerItemDecoration(context, orientation);
        // Converts dp to pixels. For example, 16 dp at density 2.0 gives 32 px, with any fraction
        // truncated by the int cast.
        float density = context.getResources().getDisplayMetrics().density;
        // Wraps the theme's divider drawable with horizontal insets only, so the line stops short
        // of both ends.
        divider.setDrawable(new InsetDrawable(divider.getDrawable(), (int) (insetStartDp * density), 0, (int) (insetEndDp * density), 0));
        return divider;
    }
}
