/*
 * Shows the details of a service item taken from the CalculoServicoItem extra: its service name,
 * its message and its value. The value is formatted from the total only when EXTRA_FLAG_DESTINO is
 * true; otherwise a fixed text takes its place. The screen makes no requests, so its
 * onPause_onDestroy is empty.
 */
package br.com.wellaren.lib_devmobility.ui;

import android.os.Bundle;
import android.widget.TextView;

import br.com.wellaren.lib_devmobility.BaseActivity;
import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.classe.CalculoServicoItem;
import br.com.wellaren.lib_devmobility.util.AppUtil;

/**
 * A service item's name, value and message. Without destinations (EXTRA_FLAG_DESTINO false) the
 * value is only known at the end of the trip.
 */
public class ServicoItemDetalheActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servico_item_detalhe);

        // The extra is required, since it is read without a null check.
        CalculoServicoItem objItem = (CalculoServicoItem) getIntent().getSerializableExtra(CalculoServicoItem.EXTRA_KEY);
        ((TextView) findViewById(R.id.servico_item_text_nome)).setText(objItem.getServicoNome());
        ((TextView) findViewById(R.id.servico_item_text_valor)).setText(getIntent().getBooleanExtra("EXTRA_FLAG_DESTINO", false) ?
                AppUtil.formatValor(getResources(), objItem.getValorTotal()) : getString(R.string.servico_item_valor_final));
        ((TextView) findViewById(R.id.servico_item_text_mensagem)).setText(objItem.getMensagem());
    }

    @Override
    protected void onPause_onDestroy() {
    }
}
