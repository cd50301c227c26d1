/*
 * Shows a Pix charge and waits for its payment. onCreate displays the value and the code from the
 * Pix extra and lets the code be copied to the clipboard. onResume starts runnablePix, which asks
 * Pix/Status about the request id. A paid reply ends the screen with RESULT_OK, while an unpaid or
 * failed reply schedules the next query on the same Handler. onPause_onDestroy removes the pending
 * run and cancels the query in flight, so polling stops and restarts with the screen.
 */
package br.com.wellaren.lib_devmobility.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import br.com.wellaren.lib_devmobility.AppConfig;
import br.com.wellaren.lib_devmobility.BaseActivity;
import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.classe.Pix;
import br.com.wellaren.lib_devmobility.network.ErrorMessage;
import br.com.wellaren.lib_devmobility.network.VolleyCallback;
import br.com.wellaren.lib_devmobility.network.VolleyController;
import br.com.wellaren.lib_devmobility.util.AppUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Pix charge of a request: its code, to copy into the bank's app, and value. The screen asks
 * the server every few seconds and ends with RESULT_OK once the charge is paid.
 */
public class PixActivity extends BaseActivity {

    public static final String TAG = PixActivity.class.getSimpleName();
    /**
     * Delay between status queries: 3 seconds gives postDelayed 3 * 1000 = 3000 ms.
     */
    private static final int SEGUNDOS_CONSULTA = 3;

    private Activity activity;
    /**
     * Created during construction on the main thread, so the posted runs execute there.
     */
    private final Handler mHandler = new Handler();
    /**
     * 0 when the extra is missing; it is sent to the server as is.
     */
    private long solicitacaoID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pix);
        activity = this;
        solicitacaoID = getIntent().getLongExtra("EXTRA_SOLICITACAO_ID", 0);
        // The Pix extra must be present, since it is read below without a null check; final so the
        // copy listener can use it.
        final Pix objPix = (Pix) getIntent().getSerializableExtra(Pix.EXTRA_KEY);

        ((TextView) findViewById(R.id.pix_text_valor)).setText(AppUtil.formatValor(getResources(), objPix.getValor()));
        ((TextView) findViewById(R.id.pix_text_codigo)).setText(objPix.getCodigo());
        findViewById(R.id.pix_btn_copiar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Pix", objPix.getCodigo()));
                Toast.makeText(activity, R.string.msg_pix_copiado, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume runs a query at once instead of waiting for the first delay.
        mHandler.post(runnablePix);
    }

    @Override
    protected void onPause_onDestroy() {
        // Both steps are needed: removing the callbacks clears a scheduled run, and the cancel
        // targets a query already sent, whose reply would otherwise post the next run.
        mHandler.removeCallbacks(runnablePix);
        VolleyController.getInstance(activity).cancelRequest(TAG, "PIX_STATUS");
    }

    private Runnable runnablePix = new Runnable() {
        @Override
        public void run() {
            Map<String, String> params = new HashMap<>();
            params.put("solicitacaoID", String.valueOf(solicitacaoID));
            VolleyController.getInstance(activity).makeRequest(Request.Method.GET,
                    AppConfig.Defaults.getServerUrlWebservices() + "Pix/Status", params, new VolleyCallback() {
                        @Override
                        public void onSuccess(JSONObject response) throws JSONException {
                            // A paid charge ends polling; no further run is posted.
                            if (response.getJSONObject("Pix").getBoolean("Pago")) {
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                // Not paid yet, so query again after the delay. Errors below do
                                // the same, so a failed query does not end the polling.
                                mHandler.postDelayed(runnablePix, SEGUNDOS_CONSULTA * 1000);
                            }
                        }

                        @Override
                        public void onError(ErrorMessage error) {
                            mHandler.postDelayed(runnablePix, SEGUNDOS_CONSULTA * 1000);
                        }
                    }, TAG, "PIX_STATUS");
        }
    };
}
