/*
 * Reads the finished request and the provider from the intent, then shows the total value, origin,
 * destinations and provider name. When the client chooses to rate, everything is handed on to
 * AvaliacaoActivity. The ModelAnuncios extra is never read here; it is copied from this intent
 * into the rating one unchanged, together with EXTRA_VERIFICAR_PENDENTE set to true.
 */
package br.com.wellaren.lib_devmobility.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.lib_devmobility.BaseActivity;
import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.adapter.DestinoDetalheAdapter;
import br.com.wellaren.lib_devmobility.classe.ModelAnuncios;
import br.com.wellaren.lib_devmobility.classe.PrestadorVeiculo;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoCliente;
import br.com.wellaren.lib_devmobility.util.AppUtil;

/**
 * Summary of a finished trip. Its button opens the rating of the provider, which checks for
 * other pending ratings when it closes.
 */
public class SolicitacaoOkActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitacao_ok);
        // Both extras are final because the click listener captures them. The request must be
        // present, since its fields are read without a check.
        final SolicitacaoCliente objSolicitacaoCliente = (SolicitacaoCliente) getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
        // The provider may be null. The name then keeps the layout's text, and a null extra is
        // passed on to the rating screen.
        final PrestadorVeiculo objPrestadorVeiculo = (PrestadorVeiculo) getIntent().getSerializableExtra(PrestadorVeiculo.EXTRA_KEY);

        ((TextView) findViewById(R.id.solicitacao_ok_text_valor)).setText(AppUtil.formatValor(getResources(), objSolicitacaoCliente.getValorTotal()));
        ((TextView) findViewById(R.id.solicitacao_ok_text_origem)).setText(objSolicitacaoCliente.getObjSolicitacao().getOrigemEndereco());
        RecyclerView recyclerView = findViewById(R.id.solicitacao_ok_recyclerView_destino);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new DestinoDetalheAdapter(this, objSolicitacaoCliente.getLstDestino()));
        if (objPrestadorVeiculo != null) {
            ((TextView) findViewById(R.id.solicitacao_ok_text_prestador)).setText(objPrestadorVeiculo.getPrestadorNome());
        }

        findViewById(R.id.solicitacao_ok_btn_avaliar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes on the same objects it received instead of loading them again; the ad
                // extra goes through as whatever this intent held, null included.
                startActivity(new Intent(SolicitacaoOkActivity.this, AvaliacaoActivity.class)
                        .putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente)
                        .putExtra(PrestadorVeiculo.EXTRA_KEY, objPrestadorVeiculo)
                        .putExtra(ModelAnuncios.EXTRA_KEY, getIntent().getSerializableExtra(ModelAnuncios.EXTRA_KEY))
                        .putExtra(AvaliacaoActivity.EXTRA_VERIFICAR_PENDENTE, true));
                // Finishes right after starting the rating, so going back from it does not return
                // to this summary.
                finish();
            }
        });
    }

    /**
     * Nothing to cancel here, because this screen sends no network requests.
     */
    @Override
    protected void onPause_onDestroy() {
    }
}
