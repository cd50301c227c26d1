/*
 * Binds each Destino of the given list to a platform one-line row showing its address text. The
 * list is held by reference, so changes to it appear only after the owner notifies the adapter.
 */
package br.com.wellaren.lib_devmobility.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.lib_devmobility.classe.Destino;

import java.util.List;

/**
 * The addresses of a request's destinations, one line each.
 */
public class DestinoDetalheAdapter extends RecyclerView.Adapter<DestinoDetalheAdapter.ViewHolder> {

    private final Context context;
    private final List<Destino> list;

    public DestinoDetalheAdapter(Context context, List<Destino> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // simple_list_item_1 holds a single TextView with id text1, which the holder finds once
        // per row view.
        return new ViewHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Rows follow the list's order, so destinations appear exactly as the list holds them.
        holder.text.setText(list.get(position).getDestinoEndereco());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(android.R.id.text1);
        }
    }
}
