/*
 * Lays out each CalculoServicoItem as a name and a value line. In a horizontal row each item gets
 * a fixed width; in a grid it keeps the layout's own width. The selection is held by the adapter
 * as an index, because row views are recycled, and every bind sets the row's selected state from
 * it. A tap records the old selection, stores the new index, redraws all rows and only then calls
 * the listener. The listener can therefore already read both getSelectedItem and
 * getPreviousSelectedItem. atualizarPagamento writes one payment method into every item of the
 * shared list.
 */
package br.com.wellaren.lib_devmobility.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.classe.CalculoServicoItem;
import br.com.wellaren.lib_devmobility.classe.FormaPagamento;
import br.com.wellaren.lib_devmobility.generic.RecyclerViewListenerHack;
import br.com.wellaren.lib_devmobility.util.AppUtil;

import java.util.List;

/**
 * The priced service options, as a single row or a grid. A tap selects the item, keeping the one
 * selected before, and then tells the listener. Without destinations the value is only known at
 * the end; for a scheduled trip it is an estimate. No list of the library takes long clicks.
 */
public class ServicoItemAdapter extends RecyclerView.Adapter<ServicoItemAdapter.ViewHolder> {

    private final Context context;
    private final List<CalculoServicoItem> list;
    private final RecyclerViewListenerHack.OnClickListener<CalculoServicoItem> clickListener;
    private final boolean isGrid, hasDestinos, hasAgendamento;
    /**
     * -1 means nothing is selected, and getSelectedItem then returns null.
     */
    private int selectedIndex = -1;
    /**
     * Stays null on the first tap. It equals the current item when the same row is tapped twice.
     */
    private CalculoServicoItem previousSelectedItem;

    public ServicoItemAdapter(Context context, List<CalculoServicoItem> list, RecyclerViewListenerHack.OnClickListener<CalculoServicoItem> clickListener,
                              RecyclerViewListenerHack.OnLongClickListener<CalculoServicoItem> longClickListener,
                              boolean isGrid, boolean hasDestinos, boolean hasAgendamento) {
        this.context = context;
        this.list = list;
        this.clickListener = clickListener;
        this.isGrid = isGrid;
        this.hasDestinos = hasDestinos;
        this.hasAgendamento = hasAgendamento;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_servico_item, parent, false);
        if (!isGrid) {
            // Inflating with the parent gives the view RecyclerView layout params, so the width
            // can be overridden here; every row of a horizontal list gets the same width.
            view.getLayoutParams().width = context.getResources().getDimensionPixelSize(R.dimen.servico_item_largura);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        CalculoServicoItem item = list.get(position);
        holder.nome.setText(item.getServicoNome());
        String valor = AppUtil.formatValor(context.getResources(), item.getValorTotal());
        // Three cases. With no destinations the row shows the fixed final-value text. With
        // destinations and a schedule it shows the estimated text around the formatted value. With
        // destinations alone it shows the formatted value.
        holder.valor.setText(!hasDestinos ? context.getString(R.string.servico_item_valor_final)
                : hasAgendamento ? context.getString(R.string.servico_item_valor_estimado, valor) : valor);
        holder.itemView.setSelected(position == selectedIndex);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                previousSelectedItem = getSelectedItem();
                selectedIndex = position;
                // Rebinds every row, so the old row loses its highlight and the new one gains it.
                notifyDataSetChanged();
                clickListener.onClickListener(v, position, list.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public List<CalculoServicoItem> getList() {
        return list;
    }

    public CalculoServicoItem getSelectedItem() {
        return selectedIndex < 0 ? null : list.get(selectedIndex);
    }

    public CalculoServicoItem getPreviousSelectedItem() {
        return previousSelectedItem;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Every item can be chosen, so the first, or -1 for an empty list.
     */
    public int getFirstSelectable() {
        return list.isEmpty() ? -1 : 0;
    }

    /**
     * The payment method goes with every item, and so with the item sent in the request.
     */
    public void atualizarPagamento(FormaPagamento objFormaPagamento) {
        for (CalculoServicoItem item : list) {
            // Items are changed in place and no redraw is requested; the rows show no payment
            // data, so nothing visible changes.
            item.setObjFormaPagamento(objFormaPagamento);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nome, valor;

        ViewHolder(View itemView) {
            super(itemView);
            nome = itemView.findViewById(R.id.servico_item_nome);
            valor = itemView.findViewById(R.id.servico_item_valor);
        }
    }
}
