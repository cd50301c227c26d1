/*
 * Runs the screen where a customer rates the provider of a finished request, then submits the
 * rating. The request, provider and ad objects come from Intent extras, and carregarDados fetches
 * whichever is missing in a chain. The chain is request, then provider, then exibirDados. The
 * callbacks store their results in the shared fields objSolicitacaoCliente and
 * objPrestadorVeiculo, so later steps and the submit listener read those fields. A successful
 * submission returns the resulting Avaliacao to the caller with RESULT_OK and may open
 * GorjetaActivity. Local broadcasts refresh the ad view, and back or home navigation can ask other
 * screens to check for pending ratings.
 */
package br.com.wellaren.lib_devmobility.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.lib_devmobility.AppConfig;
import br.com.wellaren.lib_devmobility.BaseActivity;
import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.adapter.DestinoDetalheAdapter;
import br.com.wellaren.lib_devmobility.classe.Avaliacao;
import br.com.wellaren.lib_devmobility.classe.ModelAnuncios;
import br.com.wellaren.lib_devmobility.classe.PrestadorVeiculo;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoCliente;
import br.com.wellaren.lib_devmobility.network.ErrorMessage;
import br.com.wellaren.lib_devmobility.network.VolleyCallback;
import br.com.wellaren.lib_devmobility.network.VolleyController;
import br.com.wellaren.lib_devmobility.util.AppUtil;
import br.com.wellaren.lib_devmobility.util.LogUtil;
import br.com.wellaren.lib_devmobility.util.SharedPreferencesUtil;
import br.com.wellaren.lib_devmobility.view.AnuncioView;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * Screen that shows the request summary and provider, validates the rating and comment, and posts
 * them. The checkboxes can add blacklist or favourite flags to the submitted URL.
 */
public class AvaliacaoActivity extends BaseActivity {
    /**
     * TAG utilizada nos logs, entre outros
     */
    public static final String TAG = AvaliacaoActivity.class.getSimpleName();

    // Extras
    public static final String EXTRA_VERIFICAR_PENDENTE = "EXTRA_VERIFICAR_PENDENTE";

    // Controle
    private Activity activity;
    /**
     * App preferences, read for the user id and the blacklist and favourites feature flags. The
     * favourites marker is also written here after a successful submission.
     */
    private SharedPreferences sharedPreferences;
    /**
     * When true, leaving via back or home sends ACTION_VERIFICAR_AVALIACAO; the value defaults to
     * false when the extra is absent.
     */
    private boolean flagVerificarPendente;
    /**
     * Used only when no SolicitacaoCliente extra was passed, as the solicitacaoID parameter of the
     * request lookup.
     */
    private long solicitacaoId;
    /**
     * Null means the request must be fetched; solicitacaoVolleyCallback assigns it, and
     * exibirDados, consultarPrestador and the submit listener all dereference it.
     */
    private SolicitacaoCliente objSolicitacaoCliente;
    /**
     * Null means the provider must be fetched; prestadorVolleyCallback assigns it, and the rating
     * listener checks it before offering the favourite option.
     */
    private PrestadorVeiculo objPrestadorVeiculo;
    /**
     * Ad passed by the caller; when null, the ad view stays hidden unless a broadcast later
     * supplies one.
     */
    private ModelAnuncios objModelAnuncios;
    /**
     * True until an Intent-supplied ad has been shown once, and kept in the saved state, so a
     * recreated activity shows the ad view without opening the ad screen again.
     */
    private boolean showAnuncioActivity = true;
    /**
     * Copied from preferences in onCreate; controls whether a 1-star rating reveals the blacklist
     * checkbox.
     */
    private boolean utilizaBlacklist = false;
    /**
     * Copied from preferences in onCreate; controls whether a 5-star rating reveals the favourite
     * checkbox.
     */
    private boolean utilizaPrestadoresFavoritos = false;

    // Views
    private TextView textSolicitacaoDataHora;
    private TextView textSolicitacaoId, textSolicitacaoOrigem;
    private RecyclerView recyclerViewDestino;
    private ImageView imgPrestador;
    private TextView textPrestadorNome;
    private RatingBar ratingNota;
    private EditText editComentario;
    private CheckBox chkBlacklist;
    private CheckBox chkFavorito;
    private Button btnAvaliar;
    private AnuncioView anuncioView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avaliacao);

        setupErrorView(R.id.error_view, R.id.view_data);

        // Obter referência à activity
        activity = this;

        // Obter referência a SharedPreferences
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Obter dados da Intent
        flagVerificarPendente = getIntent().getBooleanExtra(EXTRA_VERIFICAR_PENDENTE, false);
        // The key is a literal rather than a constant; a missing extra yields 0.
        solicitacaoId = getIntent().getLongExtra("EXTRA_SOLICITACAO_ID", 0l);
        objSolicitacaoCliente = (SolicitacaoCliente) getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
        objPrestadorVeiculo = (PrestadorVeiculo) getIntent().getSerializableExtra(PrestadorVeiculo.EXTRA_KEY);
        objModelAnuncios = (ModelAnuncios) getIntent().getSerializableExtra(ModelAnuncios.EXTRA_KEY);

        // Configurar views
        textSolicitacaoDataHora = findViewById(R.id.avaliacao_text_solicitacao_datahora);
        textSolicitacaoId = findViewById(R.id.avaliacao_text_solicitacao_id);
        textSolicitacaoOrigem = findViewById(R.id.avaliacao_text_solicitacao_origem);
        recyclerViewDestino = findViewById(R.id.avaliacao_recyclerView_solicitacao_destino);
        imgPrestador = findViewById(R.id.avaliacao_img_prestador);
        textPrestadorNome = findViewById(R.id.avaliacao_text_prestador_nome);
        ratingNota = findViewById(R.id.avaliacao_rating_nota);
        editComentario = findViewById(R.id.avaliacao_edit_comentario);
        chkBlacklist = findViewById(R.id.avaliacao_check_blacklist);
        chkFavorito = findViewById(R.id.avaliacao_check_favorito);
        btnAvaliar = findViewById(R.id.avaliacao_btn);
        anuncioView = findViewById(R.id.avaliacao_anuncio_view);

        // Configurar listeners
        btnAvaliar.setOnClickListener(btnAvaliarClickListener);

        // Verificar se o cliente utiliza Blacklist/Prestadores Favoritos
        utilizaBlacklist = sharedPreferences.getBoolean("UTILIZA_BLACKLIST", false);
        utilizaPrestadoresFavoritos = sharedPreferences.getBoolean("UTILIZA_PRESTADORES_FAVORITOS", false);
        // The rating listener is attached only when at least one feature is enabled; otherwise
        // this class never changes either checkbox's visibility.
        if (utilizaBlacklist || utilizaPrestadoresFavoritos) {
            ratingNota.setOnRatingBarChangeListener(ratingNotaRatingBarChangeListener);
        }

        // Configurar o RecyclerView para a seção do Destino
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewDestino.setLayoutManager(mLayoutManager);
        recyclerViewDestino.setHasFixedSize(false);

        // The flag is restored before carregarAnuncio runs, so after a recreation it passes false
        // and the ad screen is not reopened.
        if (savedInstanceState != null) {
            showAnuncioActivity = savedInstanceState.getBoolean("STATE_SHOW_ANUNCIO_ACTIVITY");
        }

        // Carregar Anúncio
        carregarAnuncio();

        // Obter dados
        carregarDados();

        // Registrar BroadcastReceiver
        IntentFilter intentFilter = new IntentFilter("ACTION_ANUNCIO_GET");
        // Registered here and unregistered in onDestroy; the two calls must stay paired on the
        // same application-context manager.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mAnuncioReceiver, intentFilter);
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels by TAG the three request names this class issues, so a pending lookup or
        // submission is dropped rather than delivered.
        VolleyController.getInstance(activity).cancelRequest(TAG, "NOTA_ENVIAR", "SOLICITACAO_CONSULTAR", "PRESTADOR_CONSULTAR");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home and back both end in verificarAvaliacaoPendente, so either exit notifies
                // listeners when the flag is set.
                verificarAvaliacaoPendente();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed(), so the broadcast is still sent while the activity is
        // finishing.
        verificarAvaliacaoPendente();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Remover Receivers
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mAnuncioReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("STATE_SHOW_ANUNCIO_ACTIVITY", showAnuncioActivity);
        super.onSaveInstanceState(outState);
    }

    /**
     * Carregar os dados nos Controles
     */
    private void carregarDados() {
        // Clearing the error view first matters on retry, because the retry listeners call this
        // method again.
        hideErrorView();

        // Verificar se os dados de SolicitacaoCliente e PrestadorVeiculo foram enviados
        if (objSolicitacaoCliente == null) {
            consultarSolicitacao();
        } else if (objPrestadorVeiculo == null) {
            consultarPrestador();
        } else {
            // Both objects are present here, so exibirDados can dereference them.
            exibirDados();
        }
    }

    /**
     * Exibir os dados obtidos nos Controles
     */
    private void exibirDados() {
        // Solicitação
        textSolicitacaoDataHora.setText(AppUtil.formatDateTime(objSolicitacaoCliente.getObjSolicitacao().getDataHoraCriacao(), "dd/MM/yy HH:mm"));
        textSolicitacaoId.setText(String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()));
        // Shows the DevolucaoObjeto text when it is non-empty, and the origin address otherwise.
        textSolicitacaoOrigem.setText(TextUtils.isEmpty(objSolicitacaoCliente.getObjSolicitacao().getDevolucaoObjeto()) ? objSolicitacaoCliente.getObjSolicitacao().getOrigemEndereco() : objSolicitacaoCliente.getObjSolicitacao().getDevolucaoObjeto());
        // Destinations from the request fill the vertical list configured in onCreate.
        recyclerViewDestino.setAdapter(new DestinoDetalheAdapter(activity, objSolicitacaoCliente.getLstDestino()));

        // Prestador
        if (!TextUtils.isEmpty(objPrestadorVeiculo.getFoto())) {
            // The photo is loaded only when the URL is non-empty; otherwise the image view keeps
            // its layout content.
            Glide.with(activity).load(objPrestadorVeiculo.getFoto()).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(imgPrestador);
        }
        textPrestadorNome.setText(objPrestadorVeiculo.getPrestadorNome());

        // The submit button is made visible only after both objects have been rendered, which is
        // what the click listener relies on.
        btnAvaliar.setVisibility(View.VISIBLE);
    }

    /**
     * Processar o Anúncio
     */
    private void carregarAnuncio() {
        anuncioView.setVisibility(View.GONE);

        // The ad opens its own screen only while showAnuncioActivity is true; clearing the flag
        // afterwards limits that to the first display.
        if (objModelAnuncios != null) {
            objModelAnuncios.showViewAndOpenActivity(activity, anuncioView, TAG, showAnuncioActivity);
            showAnuncioActivity = false;
        }
    }

    /**
     * Valida os campos antes de enviar à nota
     */
    private boolean validar() {
        boolean ret = true;

        // The rating bar value is a float, for example 3.5, and validation compares it directly.
        float nota = ratingNota.getRating();
        String comentario = editComentario.getText().toString().trim();

        // Example: rating 0 fails with the empty-rating toast; rating 3 with a comment of only
        // spaces fails with the comment toast because the text is trimmed; rating 5 passes with no
        // comment.
        if (nota < 1) {
            ret = false;
            Toast.makeText(activity, R.string.msg_avaliacao_nota_vazio, Toast.LENGTH_LONG).show();
        } else if (nota < 5 && comentario.isEmpty()) {
            ret = false;
            Toast.makeText(activity, R.string.msg_avaliacao_comentario_vazio, Toast.LENGTH_LONG).show();
        }

        return ret;
    }

    /**
     * Verificar se há alguma avaliação pendente
     */
    private void verificarAvaliacaoPendente() {
        // Only the broadcast is sent here; the ACTION_VERIFICAR_AVALIACAO receiver lives
        // elsewhere.
        if (flagVerificarPendente) {
            Intent broadcastIntent = new Intent("ACTION_VERIFICAR_AVALIACAO");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Metodo responsável por processar a requisição de consulta de solicitação
     */
    private void consultarSolicitacao() {
        // The dialog is dismissed in both branches of solicitacaoVolleyCallback.
        showProgressDialog(activity, "", getString(R.string.msg_solicitacao_detalhe_processando), true);

        // Obter dados do SharedPreferences
        long clienteId = sharedPreferences.getLong("USUARIO_ID", 0);

        // Setar a URL
        String wsUrl = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/Solicitacao";

        // Setar os parâmetros
        Map<String, String> params = new HashMap<>();
        // The customer id comes from USUARIO_ID and is sent as 0 when that key was never stored.
        params.put("clienteID", String.valueOf(clienteId));
        params.put("solicitacaoID", String.valueOf(solicitacaoId));

        // The SOLICITACAO_CONSULTAR name lets onPause_onDestroy cancel this request.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, wsUrl, params, solicitacaoVolleyCallback, TAG, "SOLICITACAO_CONSULTAR");
    }

    /**
     * Método responsável por processar a requisição de consulta de prestador
     */
    private void consultarPrestador() {
        showProgressDialog(activity, "", getString(R.string.msg_avaliacao_prestador_processando), true);

        // Requires objSolicitacaoCliente to be set; it is called only from carregarDados or after
        // the request lookup succeeds.
        long prestadorID = objSolicitacaoCliente.getObjSolicitacao().getPrestadorID();

        // Setar a URL
        String wsUrl = AppConfig.Defaults.getServerUrlWebservices() + "Prestador/PrestadorViagemDetalhe";

        // Setar os parâmetros
        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(prestadorID));
        // The customer id is sent only when the favourites feature is on and the customer already
        // has favourites, so the lookup can report the provider's favourite status.
        if (sharedPreferences.getBoolean("UTILIZA_PRESTADORES_FAVORITOS", false) && sharedPreferences.getBoolean("POSSUI_PRESTADORES_FAVORITOS", false)) {
            params.put("clienteID", String.valueOf(sharedPreferences.getLong("USUARIO_ID", 0)));
        }

        // The PRESTADOR_CONSULTAR name matches the cancellation list in onPause_onDestroy.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, wsUrl, params, prestadorVolleyCallback, TAG, "PRESTADOR_CONSULTAR");
    }

    /**
     * Implementação do OnClickListener do Button Avaliar
     */
    private View.OnClickListener btnAvaliarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validar()) {
                // The cast truncates: a 4.5 rating is sent as 4. Validation has already ensured
                // the value is at least 1.
                int nota = (int) ratingNota.getRating();
                // The comment is sent untrimmed, although validar checked the trimmed text.
                String comentario = editComentario.getText().toString();

                // Sent as ClienteID; the value is 0 if USUARIO_ID is absent.
                long clientID = sharedPreferences.getLong("USUARIO_ID", 0);

                // Construir a query string de acordo com os status do CheckBox
                String wsUrl = AppConfig.Defaults.getServerUrlWebservices() + "Avaliacao?blackList=" + (chkBlacklist.getVisibility() == View.VISIBLE && chkBlacklist.isChecked() ? "true" : "false") + "&favorito=" + (chkFavorito.getVisibility() == View.VISIBLE && chkFavorito.isChecked() ? "true" : "false");

                Map<String, String> params = new HashMap<>();
                params.put("SolicitacaoID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()));
                params.put("ClienteID", String.valueOf(clientID));
                params.put("PrestadorID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getPrestadorID()));
                params.put("Nota", String.valueOf(nota));
                params.put("Comentario", comentario);
                // A fixed marker that is sent with every rating from this screen.
                params.put("DePara", "CP");

                showProgressDialog(activity, "", getString(R.string.msg_avaliacao_processando), true);

                // POST with the NOTA_ENVIAR name; the outcome arrives in notaVolleyCallback.
                VolleyController.getInstance(activity).makeRequest(Request.Method.POST, wsUrl, params, notaVolleyCallback, TAG, "NOTA_ENVIAR");
            }
        }
    };

    /**
     * Implementação do RatingBar.OnRatingBarChangeListener
     */
    private RatingBar.OnRatingBarChangeListener ratingNotaRatingBarChangeListener = new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            // Only user changes to exactly 1 reveal the blacklist box; any other value hides it
            // again.
            if (utilizaBlacklist && fromUser && rating == 1) {
                chkBlacklist.setVisibility(View.VISIBLE);
            } else {
                chkBlacklist.setVisibility(View.GONE);
            }

            // Offered only for a user-set 5 on a loaded provider that is not already a favourite.
            if (utilizaPrestadoresFavoritos && fromUser && rating == 5 && objPrestadorVeiculo != null && !objPrestadorVeiculo.isPrestadorFavorito()) {
                chkFavorito.setVisibility(View.VISIBLE);
            } else {
                chkFavorito.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Implementação do BroadcastReceiver para ouvir as ações de Anúncio executadas em Broadcast
     */
    private BroadcastReceiver mAnuncioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mAnuncioReceiver: " + intent.getAction());

            // Only ACTION_ANUNCIO_GET is registered, so this check filters nothing else in
            // practice.
            if (intent.getAction().equals("ACTION_ANUNCIO_GET")) {
                // This local variable shadows the field, so the field and showAnuncioActivity are
                // unchanged and no ad screen is opened.
                ModelAnuncios objModelAnuncios = (ModelAnuncios) intent.getSerializableExtra(ModelAnuncios.EXTRA_KEY);
                if (objModelAnuncios != null) {
                    objModelAnuncios.showView(anuncioView, TAG);
                }
            }
        }
    };

    /**
     * Implementação da interface VolleyCallback para a resposta de Enviar Nota
     */
    private VolleyCallback notaVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            // The dialog is dismissed before parsing, so a JSONException thrown below does not
            // leave it showing.
            dismissProgressDialog();

            // Processar a avaliação
            Avaliacao objAvaliacao = new Gson().fromJson(jsonObject.getString("Avaliacao"), Avaliacao.class);

            // The success toast uses the application context because the activity finishes right
            // after.
            Toast.makeText(getApplicationContext(), R.string.msg_avaliacao_ok_default, Toast.LENGTH_LONG).show();

            // Verificar se foi feita a marcação como prestador favorito para atualizar o menu (POSSUI_PRESTADORES_FAVORITOS)
            if (chkFavorito.getVisibility() == View.VISIBLE && chkFavorito.isChecked()) {
                // Salvar a informação de que há prestadores favoritos
                sharedPreferences.edit().putBoolean("POSSUI_PRESTADORES_FAVORITOS", true).commit();

                // Enviar o Broadcast para a ACTION_ATUALIZAR_MENU
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("ACTION_ATUALIZAR_MENU"));
            }

            // Returns the server's Avaliacao to the caller. Before this, a checked favourite box
            // that was visible stores POSSUI_PRESTADORES_FAVORITOS and broadcasts
            // ACTION_ATUALIZAR_MENU.
            Intent result = new Intent();
            result.putExtra(Avaliacao.EXTRA_KEY, objAvaliacao);
            setResult(Activity.RESULT_OK, result);
            // The activity finishes before the tip screen is started, so the caller's stack shows
            // the tip screen rather than this one.
            finish();

            // Verificar se o cliente tem direito a dar uma gorjeta ao prestador
            if (objSolicitacaoCliente.isPermiteReceberGorjeta() && objAvaliacao.getNota() >= 5) {
                // The tip screen opens only if the request allows tips and the server's returned
                // rating is at least 5, not the local rating bar value.
                Intent intentGorjeta = new Intent(activity, GorjetaActivity.class);
                intentGorjeta.putExtra("EXTRA_KEY_SOLICITACAO", objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID());
                startActivity(intentGorjeta);
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "notaVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();

            // The default error text is passed along with errorMessage for the toast.
            showErrorToast(getApplicationContext(), errorMessage, getString(R.string.msg_avaliacao_erro_default));
        }
    };

    /**
     * Implementação da interface VolleyCallback para a resposta de Consultar Solicitação
     */
    private VolleyCallback solicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            dismissProgressDialog();

            // Lets Gson parse the server's date strings, for example 2020-01-31T14:05:00, without
            // a timezone suffix.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

            // Processar o SolicitacaoCliente
            JSONArray jsonArrayObjSolicitacaoCliente = jsonObject.getJSONArray("SolicitacaoCliente");

            // Only the first element is used; an empty array makes getJSONObject throw
            // JSONException.
            JSONObject jsonObjectObjSolicitacaoCliente = jsonArrayObjSolicitacaoCliente.getJSONObject(0);
            objSolicitacaoCliente = gson.fromJson(jsonObjectObjSolicitacaoCliente.toString(), SolicitacaoCliente.class);

            // On success the chain continues to the provider lookup, which opens its own progress
            // dialog.
            if (objSolicitacaoCliente != null) {
                // Se objSolicitacaoCliente possuir valor, consultar prestador
                consultarPrestador();
            } else {
                // A null parse is routed through onError with a new ErrorMessage, so it shows the
                // same retryable error view.
                this.onError(new ErrorMessage());
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();

            // The retry calls carregarDados, which again chooses the step that is still missing.
            showErrorView(errorMessage, getString(R.string.msg_solicitacao_detalhe_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    // If the request has since been stored, only the provider lookup runs on
                    // retry.
                    carregarDados();
                }
            });
        }
    };

    /**
     * Implementação da interface VolleyCallback para a resposta de Consultar Prestador
     */
    private VolleyCallback prestadorVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            dismissProgressDialog();

            // Processar o PrestadorVeiculo
            objPrestadorVeiculo = new Gson().fromJson(jsonObject.getString("PrestadorVeiculo"), PrestadorVeiculo.class);

            // Both fields are set at this point, so the screen can render and the submit button
            // appears.
            exibirDados();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "prestadorVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();

            // The retry re-enters carregarDados; because objSolicitacaoCliente is already set,
            // only the provider lookup is repeated.
            showErrorView(errorMessage, getString(R.string.msg_avaliacao_prestador_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };
}
