/*
 * Shows and sends the chat messages of one trip. onResume starts runnableChat, which GETs the
 * list, rebuilds the ListView and then schedules itself again, whether the call succeeded or
 * failed, so a single polling chain runs. Sending a message POSTs it and, on success, restarts
 * that chain at once so the new line appears. onPause_onDestroy stops the chain and cancels both
 * request tags. All state lives on the main thread through mHandler.
 */
package br.com.wellaren.lib_devmobility.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import br.com.wellaren.lib_devmobility.AppConfig;
import br.com.wellaren.lib_devmobility.BaseActivity;
import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.network.ErrorMessage;
import br.com.wellaren.lib_devmobility.network.VolleyCallback;
import br.com.wellaren.lib_devmobility.network.VolleyController;
import br.com.wellaren.lib_devmobility.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The messages between the client and the provider of a trip (EXTRA_SOLICITACAO_ID), read again
 * every few seconds; the client sends one from the field below.
 */
public class ChatActivity extends BaseActivity {

    public static final String TAG = ChatActivity.class.getSimpleName();
    /**
     * Multiplied by 1000 where used, this gives a 5000 ms wait between list refreshes.
     */
    private static final int SEGUNDOS_CONSULTA = 5;

    private Activity activity;
    /**
     * Created during field initialisation on the main thread, so every posted runnable runs there.
     */
    private final Handler mHandler = new Handler();
    private long solicitacaoID;
    private ListView listView;
    private EditText editMensagem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        activity = this;
        // 0 when the Intent carries no EXTRA_SOLICITACAO_ID.
        solicitacaoID = getIntent().getLongExtra("EXTRA_SOLICITACAO_ID", 0);
        listView = findViewById(R.id.chat_list);
        editMensagem = findViewById(R.id.chat_edit_mensagem);

        findViewById(R.id.chat_btn_enviar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mensagem = editMensagem.getText().toString().trim();
                // Blank input, including input that is only spaces, is not sent.
                if (TextUtils.isEmpty(mensagem)) {
                    return;
                }
                Map<String, String> params = new HashMap<>();
                params.put("SolicitacaoID", String.valueOf(solicitacaoID));
                params.put("ClienteID", String.valueOf(SharedPreferencesUtil.getAppSharedPreferences(activity).getLong("USUARIO_ID", 0)));
                params.put("Mensagem", mensagem);
                VolleyController.getInstance(activity).makeRequest(Request.Method.POST,
                        AppConfig.Defaults.getServerUrlWebservices() + "Chat", params, new VolleyCallback() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                // The field is cleared only on success, so text that failed to
                                // send stays for another try.
                                editMensagem.setText(null);
                                // Removing before posting keeps the chain single and shows the new
                                // message now rather than up to 5 s later.
                                mHandler.removeCallbacks(runnableChat);
                                mHandler.post(runnableChat);
                            }

                            @Override
                            public void onError(ErrorMessage error) {
                                showErrorToast(activity, error, getString(R.string.msg_chat_erro_default));
                            }
                        }, TAG, "CHAT_ENVIAR");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the polling chain; onPause_onDestroy removes it, so each resume begins with one
        // chain.
        mHandler.post(runnableChat);
    }

    @Override
    protected void onPause_onDestroy() {
        mHandler.removeCallbacks(runnableChat);
        VolleyController.getInstance(activity).cancelRequest(TAG, "CHAT_LISTAR", "CHAT_ENVIAR");
    }

    private Runnable runnableChat = new Runnable() {
        @Override
        public void run() {
            Map<String, String> params = new HashMap<>();
            params.put("solicitacaoID", String.valueOf(solicitacaoID));
            VolleyController.getInstance(activity).makeRequest(Request.Method.GET,
                    AppConfig.Defaults.getServerUrlWebservices() + "Chat", params, new VolleyCallback() {
                        @Override
                        public void onSuccess(JSONObject response) throws JSONException {
                            // DePara "CP" is from the client to the provider, "PC" the other way.
                            JSONArray chat = response.getJSONArray("Chat");
                            List<String> linhas = new ArrayList<>();
                            for (int i = 0; i < chat.length(); i++) {
                                JSONObject mensagem = chat.getJSONObject(i);
                                // getString formats the message text into the client string
                                // resource or the provider string resource, as the DePara value
                                // selects.
                                linhas.add(getString("CP".equals(mensagem.getString("DePara")) ? R.string.chat_cliente : R.string.chat_prestador,
                                        mensagem.getString("Mensagem")));
                            }
                            listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, linhas));
                            // Scrolls to the newest line, which is the last one in the list.
                            listView.setSelection(linhas.size() - 1);
                            // The next poll is scheduled only after this answer, so list requests
                            // never overlap.
                            mHandler.postDelayed(runnableChat, SEGUNDOS_CONSULTA * 1000);
                        }

                        @Override
                        public void onError(ErrorMessage error) {
                            // Polling continues after a failed call, retrying after the same
                            // delay.
                            mHandler.postDelayed(runnableChat, SEGUNDOS_CONSULTA * 1000);
                        }
                    }, TAG, "CHAT_LISTAR");
        }
    };
}
