/*
 * Polls the server for the request's status. runnableStatus sends a GET to Cliente/Solicitacoes,
 * and statusVolleyCallback then either schedules the next run on mHandler or ends the screen
 * through finalizar or oferecerOutroServico. Polling starts in onResume and stops in
 * onPause_onDestroy and before a cancel; an error only schedules a retry. The request and the
 * destination are read from the intent and never changed. The result intent carries either the
 * server's latest copy of the request or the original destination.
 */
package br.com.wellaren.lib_devmobility.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import br.com.wellaren.lib_devmobility.AppConfig;
import br.com.wellaren.lib_devmobility.BaseActivity;
import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.classe.ModelAnuncios;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoCliente;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoDestino;
import br.com.wellaren.lib_devmobility.network.ErrorMessage;
import br.com.wellaren.lib_devmobility.network.VolleyCallback;
import br.com.wellaren.lib_devmobility.network.VolleyController;
import br.com.wellaren.lib_devmobility.util.SharedPreferencesUtil;
import br.com.wellaren.lib_devmobility.view.AnuncioView;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shown while the server looks for a provider, following the request's status every TS_GPS
 * seconds. Any new status ends the screen with the request; with no provider for the service (7
 * or 8) the client may pick another service instead (EXTRA_TRANSBORDO_SERVICO and the
 * SolicitacaoDestino). Cancelling ends it with EXTRA_CANCELADO.
 */
public class SolicitandoActivity extends BaseActivity {

    /**
     * Names this screen's Volley requests, so the status poll and the cancel can be cancelled
     * together by tag and name.
     */
    public static final String TAG = SolicitandoActivity.class.getSimpleName();

    /**
     * Kept so the anonymous runnable, callback and dialog listeners can pass this screen as a
     * Context.
     */
    private Activity activity;
    private SolicitacaoCliente objSolicitacaoCliente;
    /**
     * Returned untouched when the client chooses another service. It may be null, which only
     * leaves the service name unset.
     */
    private SolicitacaoDestino objSolicitacaoDestino;
    /**
     * Created on the main thread while the activity is built, so every poll and every rescheduling
     * runs on that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Poll interval in seconds, multiplied by 1000 before postDelayed: for example, 5 gives a
     * delay of 5000 ms.
     */
    private int mSecondsRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitando);
        activity = this;
        objSolicitacaoCliente = (SolicitacaoCliente) getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
        objSolicitacaoDestino = getIntent().getParcelableExtra(SolicitacaoDestino.EXTRA_KEY);
        // Read once here, so a changed TS_GPS takes effect only when the screen is created again.
        mSecondsRefresh = SharedPreferencesUtil.getAppSharedPreferences(activity).getInt("TS_GPS", AppConfig.Defaults.TS_GPS);

        ((TextView) findViewById(R.id.solicitando_text_origem)).setText(objSolicitacaoCliente.getObjSolicitacao().getOrigemEndereco());
        // The service name is shown only when both the destination and its service item are
        // present.
        if (objSolicitacaoDestino != null && objSolicitacaoDestino.getObjCalculoServicoItem() != null) {
            ((TextView) findViewById(R.id.solicitando_text_servico)).setText(objSolicitacaoDestino.getObjCalculoServicoItem().getServicoNome());
        }

        AnuncioView anuncioView = findViewById(R.id.solicitando_anuncio_view);
        // Hidden first; only an ad passed in the intent gets the chance to fill it through
        // showView.
        anuncioView.setVisibility(View.GONE);
        ModelAnuncios objModelAnuncios = (ModelAnuncios) getIntent().getSerializableExtra(ModelAnuncios.EXTRA_KEY);
        if (objModelAnuncios != null) {
            objModelAnuncios.showView(anuncioView, TAG);
        }

        findViewById(R.id.solicitando_btn_cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the next scheduled poll so no new status request starts while the cancel
                // is sent. A request already in flight is not stopped here.
                mHandler.removeCallbacks(runnableStatus);
                cancelarSolicitacao(objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID(), TAG);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume posts a poll at once, and onPause_onDestroy removes the pending one. Polling
        // therefore pauses while the screen is hidden and restarts immediately on return.
        mHandler.post(runnableStatus);
    }

    @Override
    protected void onPause_onDestroy() {
        mHandler.removeCallbacks(runnableStatus);
        // Removes the scheduled poll and cancels both named requests, so no callback from them
        // runs for a paused screen.
        VolleyController.getInstance(activity).cancelRequest(TAG, "SOLICITACAO_STATUS", "SOLICITACAO_CANCELAR");
    }

    private Runnable runnableStatus = new Runnable() {
        @Override
        public void run() {
            Map<String, String> params = new HashMap<>();
            // The client ID comes from USUARIO_ID as the host's login wrote it, and is 0 when
            // absent.
            params.put("clienteID", String.valueOf(SharedPreferencesUtil.getAppSharedPreferences(activity).getLong("USUARIO_ID", 0)));
            params.put("acompOuHist", "A");
            params.put("solicitacaoID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()));
            params.put("tipoSolicitacao", "1");
            // The answer goes to statusVolleyCallback. The name SOLICITACAO_STATUS lets
            // onPause_onDestroy cancel this request.
            VolleyController.getInstance(activity).makeRequest(Request.Method.GET,
                    AppConfig.Defaults.getServerUrlWebservices() + "Cliente/Solicitacoes", params, statusVolleyCallback, TAG, "SOLICITACAO_STATUS");
        }
    };

    private VolleyCallback statusVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            // Only the first entry of the returned list is used.
            List<SolicitacaoCliente> list = SolicitacaoCliente.decodeJsonList(response.getString("SolicitacaoCliente"));
            // An empty list counts as status 1, so polling simply goes on: for example, with an
            // interval of 5 the next poll runs 5000 ms later.
            long status = list.isEmpty() ? 1 : list.get(0).getObjSolicitacao().getStatusSolicitacaoID();
            // Status 1 is the only one that keeps the screen open.
            if (status == 1) {
                mHandler.postDelayed(runnableStatus, mSecondsRefresh * 1000);
            } else if (status == 7 || status == 8) {
                // Asks the client before leaving, passing the server's copy in case the client
                // declines.
                oferecerOutroServico(list.get(0));
            } else {
                // Any other status ends the screen at once with the server's copy.
                finalizar(list.get(0));
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            // Errors are retried at the same interval with no limit, until a status other than 1
            // arrives or the screen pauses.
            mHandler.postDelayed(runnableStatus, mSecondsRefresh * 1000);
        }
    };

    /**
     * The dialog cannot be dismissed, so the client must choose. The positive button returns the
     * original destination with EXTRA_TRANSBORDO_SERVICO. The negative button ends the screen as
     * any other status would, with the server's copy.
     */
    private void oferecerOutroServico(final SolicitacaoCliente objSolicitacaoClienteNova) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.msg_solicitando_sem_prestador)
                .setPositiveButton(R.string.solicitando_outro_servico, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the SolicitacaoDestino received at start, null included, not
                        // anything from the server's answer.
                        setResult(RESULT_OK, new Intent().putExtra("EXTRA_TRANSBORDO_SERVICO", true)
                                .putExtra(SolicitacaoDestino.EXTRA_KEY, objSolicitacaoDestino));
                        finish();
                    }
                })
                .setNegativeButton(R.string.dialog_cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finalizar(objSolicitacaoClienteNova);
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void finalizar(SolicitacaoCliente objSolicitacaoClienteNova) {
        // Every exit except cancelling returns RESULT_OK, so the caller tells them apart by which
        // extra is present.
        setResult(RESULT_OK, new Intent().putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoClienteNova));
        finish();
    }
}
