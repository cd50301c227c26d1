/*
 * Lists the coupons the client can use and returns the choice. onCreate builds the query from the
 * stored user id, city, state, payment type and service item extras, and fetches Promocao. The
 * reply is kept in lstPromocao, with its descriptions shown in the same order as single-choice
 * rows. The coupon passed under EXTRA_KEY is checked by matching PromocaoID. A tap returns the
 * tapped coupon with RESULT_OK. The none button also returns RESULT_OK, but with an Intent without
 * the extra, so callers tell the two apart by the extra, not the result code.
 */
package br.com.wellaren.lib_devmobility.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import br.com.wellaren.lib_devmobility.AppConfig;
import br.com.wellaren.lib_devmobility.BaseActivity;
import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.classe.Promocao;
import br.com.wellaren.lib_devmobility.network.ErrorMessage;
import br.com.wellaren.lib_devmobility.network.VolleyCallback;
import br.com.wellaren.lib_devmobility.network.VolleyController;
import br.com.wellaren.lib_devmobility.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The coupons valid for the city, payment type and service item; the one in use is checked. A
 * tap returns the coupon chosen, the button returns none.
 */
public class PromocaoActivity extends BaseActivity {

    public static final String TAG = PromocaoActivity.class.getSimpleName();

    private Activity activity;
    private ListView listView;
    /**
     * Set only on a successful reply; row positions index into it.
     */
    private List<Promocao> lstPromocao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promocao);
        activity = this;
        listView = findViewById(R.id.promocao_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().putExtra(Promocao.EXTRA_KEY, lstPromocao.get(position)));
                finish();
            }
        });
        findViewById(R.id.promocao_btn_nenhum).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty Intent rather than none, so the caller receives data that holds no
                // Promocao.
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });

        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(SharedPreferencesUtil.getAppSharedPreferences(activity).getLong("USUARIO_ID", 0)));
        params.put("cidade", getIntent().getStringExtra("EXTRA_CIDADE_DESC"));
        params.put("estado", getIntent().getStringExtra("EXTRA_ESTADO_SIGLA"));
        // Numeric ids are sent as "0" when their extras are missing.
        params.put("tipoPagamentoID", String.valueOf(getIntent().getLongExtra("EXTRA_TIPO_PAGAMENTO_ID", 0)));
        params.put("servicoItemID", String.valueOf(getIntent().getLongExtra("EXTRA_SERVICO_ITEM_ID", 0)));

        showProgressDialog(activity, "", getString(R.string.msg_promocao_processando), true);
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET,
                AppConfig.Defaults.getServerUrlWebservices() + "Promocao", params, new VolleyCallback() {
                    @Override
                    public void onSuccess(JSONObject response) throws JSONException {
                        dismissProgressDialog();
                        lstPromocao = new Gson().fromJson(response.getJSONArray("Promocao").toString(),
                                new TypeToken<ArrayList<Promocao>>() {}.getType());
                        // Read here, after the list arrives, because the check marks need the
                        // adapter's rows to exist.
                        Promocao objPromocao = (Promocao) getIntent().getSerializableExtra(Promocao.EXTRA_KEY);
                        List<String> descricoes = new ArrayList<>();
                        for (Promocao promocao : lstPromocao) {
                            descricoes.add(promocao.getDescricao());
                        }
                        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, descricoes));
                        // The null test in the loop condition skips marking when no coupon is in
                        // use. Each row is set true or false. With ids 7, 9 and 12 and the current
                        // coupon 9, only row 1 ends checked.
                        for (int i = 0; objPromocao != null && i < lstPromocao.size(); i++) {
                            listView.setItemChecked(i, lstPromocao.get(i).getPromocaoID() == objPromocao.getPromocaoID());
                        }
                    }

                    @Override
                    public void onError(ErrorMessage error) {
                        dismissProgressDialog();
                        showErrorToast(activity, error, getString(R.string.msg_promocao_erro_default));
                    }
                }, TAG, "PROMOCAO_LISTAR");
    }

    @Override
    protected void onPause_onDestroy() {
        // Drops the pending coupon request by the TAG and name it was made with.
        VolleyController.getInstance(activity).cancelRequest(TAG, "PROMOCAO_LISTAR");
    }
}
