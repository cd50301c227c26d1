/*
 * Shows stored addresses with exactly the rows, binding and tap handling of EnderecoAdapter. It
 * adds no behaviour of its own; it only gives the stored list its own adapter type.
 */
package br.com.wellaren.lib_devmobility.adapter;

import android.content.Context;

import br.com.wellaren.lib_devmobility.generic.RecyclerViewListenerHack;
import br.com.wellaren.lib_devmobility.location.Places;

import java.util.List;

/**
 * The client's stored addresses, shown like search results.
 */
public class EnderecoHistoricoAdapter extends EnderecoAdapter {

    public EnderecoHistoricoAdapter(Context context, List<Places> list, RecyclerViewListenerHack.OnClickListener<Places> clickListener,
                                    RecyclerViewListenerHack.OnLongClickListener<Places> longClickListener) {
        super(context, list, clickListener, longClickListener);
    }
}
