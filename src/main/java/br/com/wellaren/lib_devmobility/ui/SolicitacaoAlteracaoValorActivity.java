/*
 * Asks the client to accept a changed trip value. It shows the total of the previous
 * SolicitacaoCliente from EXTRA_KEY and of the new one from EXTRA_SOLICITACAO_NOVA. Accepting ends
 * with RESULT_OK. Cancelling hands the previous request's id and TAG to cancelarSolicitacao.
 * onPause_onDestroy cancels requests made under TAG with SOLICITACAO_CANCELAR.
 */
package br.com.wellaren.lib_devmobility.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import br.com.wellaren.lib_devmobility.BaseActivity;
import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoCliente;
import br.com.wellaren.lib_devmobility.network.VolleyController;
import br.com.wellaren.lib_devmobility.util.AppUtil;

/**
 * The trip's value changed on the way: the old and the new value. Accepting ends with RESULT_OK;
 * cancelling the trip ends it with EXTRA_CANCELADO.
 */
public class SolicitacaoAlteracaoValorActivity extends BaseActivity {

    public static final String TAG = SolicitacaoAlteracaoValorActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitacao_alteracao_valor);
        // Both extras are required, since they are read without null checks. Only the previous one
        // is final, because the cancel listener needs its request id.
        final SolicitacaoCliente objAnterior = (SolicitacaoCliente) getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
        SolicitacaoCliente objNova = (SolicitacaoCliente) getIntent().getSerializableExtra("EXTRA_SOLICITACAO_NOVA");

        ((TextView) findViewById(R.id.alteracao_valor_text_anterior)).setText(getString(R.string.alteracao_valor_anterior, AppUtil.formatValor(getResources(), objAnterior.getValorTotal())));
        ((TextView) findViewById(R.id.alteracao_valor_text_novo)).setText(getString(R.string.alteracao_valor_novo, AppUtil.formatValor(getResources(), objNova.getValorTotal())));

        findViewById(R.id.alteracao_valor_btn_aceitar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.alteracao_valor_btn_cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id comes from the previous request, not the new one.
                cancelarSolicitacao(objAnterior.getObjSolicitacao().getSolicitacaoID(), TAG);
            }
        });
    }

    @Override
    protected void onPause_onDestroy() {
        // Uses this directly, since the screen keeps no activity field.
        VolleyController.getInstance(this).cancelRequest(TAG, "SOLICITACAO_CANCELAR");
    }
}
