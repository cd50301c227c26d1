/*
 * Shows each Places of a shared list in a platform two-line row, with the main text above the
 * secondary text. Taps are reported to the click listener with the row's current position and its
 * Places. The list is held by reference, so the owner must notify the adapter after changing it.
 * EnderecoHistoricoAdapter reuses all of this unchanged.
 */
package br.com.wellaren.lib_devmobility.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.lib_devmobility.generic.RecyclerViewListenerHack;
import br.com.wellaren.lib_devmobility.location.Places;

import java.util.List;

/**
 * Places found for a search: main and secondary text; a tap hands the place to the listener. No
 * list of the library takes long clicks.
 */
public class EnderecoAdapter extends RecyclerView.Adapter<EnderecoAdapter.ViewHolder> {

    private final Context context;
    private final List<Places> list;
    private final RecyclerViewListenerHack.OnClickListener<Places> clickListener;

    public EnderecoAdapter(Context context, List<Places> list, RecyclerViewListenerHack.OnClickListener<Places> clickListener,
                           RecyclerViewListenerHack.OnLongClickListener<Places> longClickListener) {
        this.context = context;
        this.list = list;
        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Places places = list.get(position);
        holder.text1.setText(places.getMainText());
        holder.text2.setText(places.getSecondaryText());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the holder's position at tap time instead of the bound position, which can
                // be stale after items are inserted or removed without a rebind.
                int position = holder.getAdapterPosition();
                clickListener.onClickListener(v, position, list.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text1, text2;

        ViewHolder(View itemView) {
            super(itemView);
            // simple_list_item_2 provides text1 and text2; finding them here avoids a lookup on
            // every bind.
            text1 = itemView.findViewById(android.R.id.text1);
            text2 = itemView.findViewById(android.R.id.text2);
        }
    }
}
