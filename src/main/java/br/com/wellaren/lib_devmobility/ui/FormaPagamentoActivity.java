/*
 * Lets the client choose a payment method. onCreate shows the ad passed in, builds the query from
 * the Intent extras and the stored user id, and fetches the list from Cliente/FormasPagamento. The
 * reply is kept in lstFormaPagamento and its descriptions are shown in the same order, so a tapped
 * row's position indexes straight into that list. The matching FormaPagamento is returned under
 * its EXTRA_KEY with RESULT_OK. The request is tagged with TAG and FORMA_PAGAMENTO_LISTAR so
 * onPause_onDestroy can cancel it.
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
import br.com.wellaren.lib_devmobility.classe.FormaPagamento;
import br.com.wellaren.lib_devmobility.classe.ModelAnuncios;
import br.com.wellaren.lib_devmobility.network.ErrorMessage;
import br.com.wellaren.lib_devmobility.network.VolleyCallback;
import br.com.wellaren.lib_devmobility.network.VolleyController;
import br.com.wellaren.lib_devmobility.util.SharedPreferencesUtil;
import br.com.wellaren.lib_devmobility.view.AnuncioView;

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
 * The client's payment methods for a service item, value and place; a tap returns the one chosen.
 */
public class FormaPagamentoActivity extends BaseActivity {

    public static final String TAG = FormaPagamentoActivity.class.getSimpleName();

    /**
     * Held so the anonymous listener and callbacks can pass this screen as the Context.
     */
    private Activity activity;
    private ListView listView;
    /**
     * Set only when the request succeeds; its order must match the adapter's rows, since row
     * positions index into it.
     */
    private List<FormaPagamento> lstFormaPagamento;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forma_pagamento);
        activity = this;
        listView = findViewById(R.id.forma_pagamento_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().putExtra(FormaPagamento.EXTRA_KEY, lstFormaPagamento.get(position)));
                finish();
            }
        });

        AnuncioView anuncioView = findViewById(R.id.forma_pagamento_anuncio_view);
        // Hidden first, so with no ModelAnuncios extra no ad space is shown; with one, the view is
        // handed to its showView.
        anuncioView.setVisibility(View.GONE);
        ModelAnuncios objModelAnuncios = (ModelAnuncios) getIntent().getSerializableExtra(ModelAnuncios.EXTRA_KEY);
        if (objModelAnuncios != null) {
            objModelAnuncios.showView(anuncioView, TAG);
        }

        // A suggested value above zero wins over EXTRA_VALOR. With 25.0 suggested and 30.0 as
        // value, "25.0" is sent; with 0 suggested, "30.0" is sent.
        double valorSugerido = getIntent().getDoubleExtra("EXTRA_VALOR_SUGERIDO", 0);
        Map<String, String> params = new HashMap<>();
        // Sends "0" when no user id is stored.
        params.put("clienteID", String.valueOf(SharedPreferencesUtil.getAppSharedPreferences(activity).getLong("USUARIO_ID", 0)));
        params.put("servicoItemID", String.valueOf(getIntent().getLongExtra("EXTRA_SERVICO_ITEM_ID", 0)));
        params.put("latitude", getIntent().getStringExtra("EXTRA_LATITUDE"));
        params.put("longitude", getIntent().getStringExtra("EXTRA_LONGITUDE"));
        params.put("valor", String.valueOf(valorSugerido > 0 ? valorSugerido : getIntent().getDoubleExtra("EXTRA_VALOR", 0)));
        params.put("pix", String.valueOf(getIntent().getBooleanExtra("EXTRA_PIX", false)));

        showProgressDialog(activity, "", getString(R.string.msg_forma_pagamento_processando), true);
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET,
                AppConfig.Defaults.getServerUrlWebservices() + "Cliente/FormasPagamento", params, new VolleyCallback() {
                    @Override
                    public void onSuccess(JSONObject response) throws JSONException {
                        dismissProgressDialog();
                        // Gson maps each element of the FormaPagamento array onto a
                        // FormaPagamento; an empty array gives an empty list and no rows.
                        lstFormaPagamento = new Gson().fromJson(response.getJSONArray("FormaPagamento").toString(),
                                new TypeToken<ArrayList<FormaPagamento>>() {}.getType());
                        List<String> descricoes = new ArrayList<>();
                        for (FormaPagamento objFormaPagamento : lstFormaPagamento) {
                            descricoes.add(objFormaPagamento.getDescricao());
                        }
                        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, descricoes));
                    }

                    @Override
                    public void onError(ErrorMessage error) {
                        dismissProgressDialog();
                        showErrorToast(activity, error, getString(R.string.msg_forma_pagamento_erro_default));
                    }
                }, TAG, "FORMA_PAGAMENTO_LISTAR");
    }

    @Override
    protected void onPause_onDestroy() {
        // Drops the pending list request by the same TAG and name it was made with.
        VolleyController.getInstance(activity).cancelRequest(TAG, "FORMA_PAGAMENTO_LISTAR");
    }
}
