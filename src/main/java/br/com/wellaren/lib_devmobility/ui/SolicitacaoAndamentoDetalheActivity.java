/*
 * Fills the screen from the SolicitacaoCliente and PrestadorVeiculo extras, then waits for one of
 * two exits. The change button opens DestinoActivity for a result, and a RESULT_OK from it is
 * passed on to this screen's caller as a flag before finishing. The cancel button hands the
 * request's ID to cancelarSolicitacao under this screen's TAG. That same TAG names the cancel
 * call, so onPause_onDestroy can drop it by tag and name.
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
import br.com.wellaren.lib_devmobility.classe.PrestadorVeiculo;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoCliente;
import br.com.wellaren.lib_devmobility.network.VolleyController;

/**
 * A trip under way: provider, vehicle, origin and destinations. Cancelling ends the screen with
 * EXTRA_CANCELADO; destinations changed on DestinoActivity end it with EXTRA_ENDERECO_ALTERADO.
 */
public class SolicitacaoAndamentoDetalheActivity extends BaseActivity {

    /**
     * Tags this screen's network requests, so the cancel call can be cancelled by tag together
     * with its name.
     */
    public static final String TAG = SolicitacaoAndamentoDetalheActivity.class.getSimpleName();
    /**
     * onActivityResult matches this code to tell DestinoActivity's answer apart from any other
     * result.
     */
    private static final int REQUEST_ALTERAR_DESTINOS = 1001;

    /**
     * Kept in a field because both click listeners read it after onCreate has returned.
     */
    private SolicitacaoCliente objSolicitacaoCliente;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitacao_andamento_detalhe);
        // The request extra is required: getObjSolicitacao and getLstDestino are called on it
        // below with no null check, unlike the provider.
        objSolicitacaoCliente = (SolicitacaoCliente) getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
        PrestadorVeiculo objPrestadorVeiculo = (PrestadorVeiculo) getIntent().getSerializableExtra(PrestadorVeiculo.EXTRA_KEY);

        // Provider and vehicle are optional; without them both text views keep the layout's text.
        if (objPrestadorVeiculo != null) {
            ((TextView) findViewById(R.id.andamento_text_prestador)).setText(objPrestadorVeiculo.getPrestadorNome());
            ((TextView) findViewById(R.id.andamento_text_veiculo)).setText(objPrestadorVeiculo.getVeiculoDesc() + " - " + objPrestadorVeiculo.getPlaca());
        }
        ((TextView) findViewById(R.id.andamento_text_origem)).setText(objSolicitacaoCliente.getObjSolicitacao().getOrigemEndereco());
        RecyclerView recyclerView = findViewById(R.id.andamento_recyclerView_destino);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new DestinoDetalheAdapter(this, objSolicitacaoCliente.getLstDestino()));

        findViewById(R.id.andamento_btn_alterar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request goes to DestinoActivity as this screen received it.
                startActivityForResult(new Intent(SolicitacaoAndamentoDetalheActivity.this, DestinoActivity.class)
                        .putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente), REQUEST_ALTERAR_DESTINOS);
            }
        });
        findViewById(R.id.andamento_btn_cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelarSolicitacao(objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID(), TAG);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the destination screen counts, and a back press there leaves this
        // screen open. The reply's data is never read, so the caller gets just the flag.
        if (requestCode == REQUEST_ALTERAR_DESTINOS && resultCode == RESULT_OK) {
            setResult(RESULT_OK, new Intent().putExtra("EXTRA_ENDERECO_ALTERADO", true));
            finish();
        }
    }

    @Override
    protected void onPause_onDestroy() {
        // Drops a cancel call still in flight under this TAG, so its callback does not run for a
        // screen that is pausing or gone.
        VolleyController.getInstance(this).cancelRequest(TAG, "SOLICITACAO_CANCELAR");
    }
}
