/*
 * Sends a tip for a finished request. The three buttons share one listener, which posts three
 * values to the Gorjeta endpoint: the request id from EXTRA_KEY_SOLICITACAO, the stored user id
 * and the clicked button's tag as the value. Success shows a long toast and closes the screen. An
 * error leaves the screen open, so another button can be tried. The request is tagged
 * GORJETA_ENVIAR so onPause_onDestroy can cancel it.
 */
package br.com.wellaren.lib_devmobility.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import br.com.wellaren.lib_devmobility.AppConfig;
import br.com.wellaren.lib_devmobility.BaseActivity;
import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.network.ErrorMessage;
import br.com.wellaren.lib_devmobility.network.VolleyCallback;
import br.com.wellaren.lib_devmobility.network.VolleyController;
import br.com.wellaren.lib_devmobility.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Tip for the provider of a finished request (EXTRA_KEY_SOLICITACAO): each button sends the value
 * in its tag.
 */
public class GorjetaActivity extends BaseActivity {

    public static final String TAG = GorjetaActivity.class.getSimpleName();

    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gorjeta);
        activity = this;

        // The three buttons differ only in their tag, which carries the tip value.
        findViewById(R.id.gorjeta_btn_1).setOnClickListener(btnGorjetaClickListener);
        findViewById(R.id.gorjeta_btn_2).setOnClickListener(btnGorjetaClickListener);
        findViewById(R.id.gorjeta_btn_3).setOnClickListener(btnGorjetaClickListener);
    }

    @Override
    protected void onPause_onDestroy() {
        VolleyController.getInstance(activity).cancelRequest(TAG, "GORJETA_ENVIAR");
    }

    /**
     * A field initializer runs before onCreate, so the listener already exists when onCreate
     * attaches it.
     */
    private View.OnClickListener btnGorjetaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Map<String, String> params = new HashMap<>();
            // Sends "0" when the extra is missing, and likewise for the user id below.
            params.put("SolicitacaoID", String.valueOf(getIntent().getLongExtra("EXTRA_KEY_SOLICITACAO", 0)));
            params.put("ClienteID", String.valueOf(SharedPreferencesUtil.getAppSharedPreferences(activity).getLong("USUARIO_ID", 0)));
            // The tag is cast to String and sent as is, so each button's tag in the layout must be
            // a String holding the value.
            params.put("Valor", (String) v.getTag());

            showProgressDialog(activity, "", getString(R.string.msg_gorjeta_processando), true);
            VolleyController.getInstance(activity).makeRequest(Request.Method.POST,
                    AppConfig.Defaults.getServerUrlWebservices() + "Gorjeta", params, new VolleyCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            dismissProgressDialog();
                            // The application Context is used because this screen finishes right
                            // after the toast is shown.
                            Toast.makeText(getApplicationContext(), R.string.msg_gorjeta_ok, Toast.LENGTH_LONG).show();
                            finish();
                        }

                        @Override
                        public void onError(ErrorMessage error) {
                            dismissProgressDialog();
                            showErrorToast(activity, error, getString(R.string.msg_gorjeta_erro_default));
                        }
                    }, TAG, "GORJETA_ENVIAR");
        }
    };
}
