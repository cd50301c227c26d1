/*
 * Shows the CalculoServicoItem from the intent, with its dynamic factor and total value. The
 * button returns that same object with RESULT_OK. Leaving any other way sets no result, so the
 * caller gets RESULT_CANCELED.
 */
package br.com.wellaren.lib_devmobility.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import br.com.wellaren.lib_devmobility.BaseActivity;
import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.classe.CalculoServicoItem;
import br.com.wellaren.lib_devmobility.util.AppUtil;

/**
 * Shows the dynamic factor and value of a service item; confirming returns the item.
 */
public class TarifaDinamicaConfirmaActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tarifa_dinamica_confirma);

        // Required extra, read without a null check. It is final because the listener returns it
        // unchanged.
        final CalculoServicoItem objItem = (CalculoServicoItem) getIntent().getSerializableExtra(CalculoServicoItem.EXTRA_KEY);
        ((TextView) findViewById(R.id.tarifa_dinamica_text)).setText(getString(R.string.tarifa_dinamica_texto,
                String.valueOf(objItem.getFatorTabelaDinamicaAux()),
                AppUtil.formatValor(getResources(), objItem.getValorTotal())));

        // String.valueOf prints the factor as Java writes a double: for example, 1.5 is shown as
        // "1.5" whatever the locale.
        findViewById(R.id.tarifa_dinamica_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra(CalculoServicoItem.EXTRA_KEY, objItem));
                finish();
            }
        });
    }

    /**
     * Nothing to cancel, because this screen sends no requests.
     */
    @Override
    protected void onPause_onDestroy() {
    }
}
