/*
 * Lists the client's scheduled requests and chooses when to request. The query to
 * Cliente/Solicitacoes sends fixed filter values, and each row shows the scheduled date and the
 * origin address. The now button ends with RESULT_OK and no data. The schedule button opens
 * DataAgendamentoActivity; when that returns RESULT_OK, its Intent, holding
 * EXTRA_DATA_AGENDAMENTO, is passed on unchanged as this screen's result. The rows are for display
 * only and have no tap handler.
 */
package br.com.wellaren.lib_devmobility.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import br.com.wellaren.lib_devmobility.AppConfig;
import br.com.wellaren.lib_devmobility.BaseActivity;
import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.classe.Solicitacao;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoCliente;
import br.com.wellaren.lib_devmobility.network.ErrorMessage;
import br.com.wellaren.lib_devmobility.network.VolleyCallback;
import br.com.wellaren.lib_devmobility.network.VolleyController;
import br.com.wellaren.lib_devmobility.util.AppUtil;
import br.com.wellaren.lib_devmobility.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client's scheduled trips. Scheduling another returns the date chosen on
 * DataAgendamentoActivity as EXTRA_DATA_AGENDAMENTO; requesting now returns no date.
 */
public class SolicitacaoAgendadaActivity extends BaseActivity {

    public static final String TAG = SolicitacaoAgendadaActivity.class.getSimpleName();
    /**
     * Identifies the date picker's reply in onActivityResult.
     */
    private static final int REQUEST_DATA_AGENDAMENTO = 1001;

    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitacao_agendada);
        activity = this;

        findViewById(R.id.solicitacao_agendada_btn_agora).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.solicitacao_agendada_btn_agendar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No date is passed, so the picker starts at the current time.
                startActivityForResult(new Intent(activity, DataAgendamentoActivity.class), REQUEST_DATA_AGENDAMENTO);
            }
        });

        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(SharedPreferencesUtil.getAppSharedPreferences(activity).getLong("USUARIO_ID", 0)));
        params.put("acompOuHist", "A");
        params.put("tipoSolicitacao", "2");

        showProgressDialog(activity, "", getString(R.string.msg_solicitacao_agendada_processando), true);
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET,
                AppConfig.Defaults.getServerUrlWebservices() + "Cliente/Solicitacoes", params, new VolleyCallback() {
                    @Override
                    public void onSuccess(JSONObject response) throws JSONException {
                        dismissProgressDialog();
                        // The pattern reads timestamps with no zone and no fraction of a second;
                        // they are parsed in the device's default time zone.
                        List<SolicitacaoCliente> list = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()
                                .fromJson(response.getJSONArray("SolicitacaoCliente").toString(), new TypeToken<ArrayList<SolicitacaoCliente>>() {}.getType());
                        List<String> linhas = new ArrayList<>();
                        for (SolicitacaoCliente objSolicitacaoCliente : list) {
                            Solicitacao objSolicitacao = objSolicitacaoCliente.getObjSolicitacao();
                            // Each row reads as the date in dd/MM/yyyy HH:mm, a dash, then the
                            // origin address.
                            linhas.add(AppUtil.formatDateTime(objSolicitacao.getDataHoraAgendamento(), "dd/MM/yyyy HH:mm") + " - " + objSolicitacao.getOrigemEndereco());
                        }
                        ((ListView) findViewById(R.id.solicitacao_agendada_list)).setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, linhas));
                    }

                    @Override
                    public void onError(ErrorMessage error) {
                        dismissProgressDialog();
                        showErrorToast(activity, error, getString(R.string.msg_solicitacao_agendada_erro_default));
                    }
                }, TAG, "SOLICITACAO_AGENDADA_LISTAR");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves this screen open, so the client can still request now or pick
        // again.
        if (requestCode == REQUEST_DATA_AGENDAMENTO && resultCode == RESULT_OK) {
            // data is the picker's own Intent, so the date stays under EXTRA_DATA_AGENDAMENTO for
            // the caller.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onPause_onDestroy() {
        // Drops the pending list request by the TAG and name it was made with.
        VolleyController.getInstance(activity).cancelRequest(TAG, "SOLICITACAO_AGENDADA_LISTAR");
    }
}
