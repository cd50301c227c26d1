package br.com.wellaren.lib_devmobility.fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.widget.TooltipCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.lib_devmobility.AppConfig;
import br.com.wellaren.lib_devmobility.BaseFragment;
import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.adapter.ServicoItemAdapter;
import br.com.wellaren.lib_devmobility.classe.FormaPagamento;
import br.com.wellaren.lib_devmobility.classe.PrestadorMarker;
import br.com.wellaren.lib_devmobility.classe.PrestadorVeiculo;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoCliente;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoDestino;
import br.com.wellaren.lib_devmobility.location.AppLatLng;
import br.com.wellaren.lib_devmobility.network.VolleyCallback;
import br.com.wellaren.lib_devmobility.network.VolleyCallbackParams;
import br.com.wellaren.lib_devmobility.network.VolleyController;
import br.com.wellaren.lib_devmobility.service.GpsServiceBind;
import br.com.wellaren.lib_devmobility.ui.NavigationActivity;
import br.com.wellaren.lib_devmobility.util.AppUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.SphericalUtil;
import com.skydoves.balloon.Balloon;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapsFragment extends BaseFragment implements OnMapReadyCallback {

    private static final String TAG = MapsFragment.class.getSimpleName();

    public static boolean mResume = false;

    private NavigationActivity activity;

    private Handler mHandler;

    private GpsServiceBind mService;

    private boolean mBound = false;

    private int mMode;

    private int mSecondsRefreshPrestador; // Segundos para obter dados do GPS do Prestador

    private int mDirectionsDurationValue; // Tempo estimado em segundos

    private boolean mModoPrevisaoViagemFinal;
    private boolean mModoPrevisaoViagemMeio;
    private boolean mModoPrevisaoViagemMeioPrevisao;
    private boolean mConsultaDirectionsViagemMeio;
    private boolean mConsultaDirectionsViagemFinal;
    private boolean flagConsultaPrevisaoViagemMeio; // Se tiver flag, continua atualizando a previsao de tempo para o meio

    private long mTimeLastDirections;
    private long mTimeRefreshDirections;
    private long mTimeLastLocation;

    private boolean flagBounds;

    private GoogleMap mMap;

    private ImageView imgNivelPrestador;

    private ImageView imgPrestador;
    private TextView textPrestadorNome;
    private TextView textVeiculo;
    private TextView textVeiculoPlaca;

    private Balloon balloon;

    private ServicoItemAdapter adapter;

    // Variavel para salva e restaurar o index selecionado de ServicoItemAdapter
    private int selectedIndexRestore;

    private TextView textViagemPrevisao;

    private SolicitacaoCliente objSolicitacaoCliente;
    private SolicitacaoDestino objSolicitacaoDestino;
    private PrestadorVeiculo objPrestadorVeiculo;
    private PrestadorMarker objPrestadorMarker;
    private FormaPagamento objFormaPagamento;

    private ImageButton btnViagemRefresh;
    private ProgressBar progressBarViagemRefresh;

    private Polyline polyline;

    private int onActivityResult_requestCode;
    private int onActivityResult_resultCode;
    private Intent onActivityResult_data;

    private GpsServiceBind.GpsServiceBindListener gpsServiceBindListener;

    private Runnable runnableGps;
    private Runnable runnablePrestadorGps;
    private Runnable runnableSolicitacaoStatus;
    private Runnable runnablePrestadores;
    private Runnable runnableViagemTempo;
    private Runnable runnableBtnViagemRefresh;
    private Runnable runnablePrestador;

    private BroadcastReceiver mStatusReceiver;
    private BroadcastReceiver mVerificarAvaliacaoReceiver;
    private BroadcastReceiver mAnuncioReceiver;
    private BroadcastReceiver mLocationReceiver;

    private VolleyCallbackParams prestadorGpsVolleyCallback;
    private VolleyCallback vazioVolleyCallback;

    private ServiceConnection mConnection;

    private void exibirDadosPrestador() {
        // With no provider, clears the card, forecast text and route line, and returns before any
        // polling is scheduled.
        if (objPrestadorVeiculo == null) {
            limparDadosPrestador();

            textViagemPrevisao.setText(null);

            if (mMap != null) {
                if (polyline != null) {
                    polyline.remove();
                    polyline = null;
                }
            }

            return;
        }

        // The placeholder is set first so a previous provider's photo does not remain while
        // loading or when the new one has no photo.
        imgPrestador.setImageResource(R.drawable.ic_profile);
        if (!TextUtils.isEmpty(objPrestadorVeiculo.getFoto())) {
            Glide.with(activity)
                    .load(objPrestadorVeiculo.getFoto())
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imgPrestador);
        }

        textPrestadorNome.setText(objPrestadorVeiculo.getPrestadorNome());
        textVeiculo.setText(objPrestadorVeiculo.getVeiculoDesc());
        textVeiculoPlaca.setText(objPrestadorVeiculo.getPlaca());

        // Level IDs 1 to 4 map to bronze, silver, gold and diamond; any other ID clears the icon.
        if (objPrestadorVeiculo.getTipoNivelID() == 1) {
            imgNivelPrestador.setImageResource(R.drawable.ic_nivelbronze_24dp);
            TooltipCompat.setTooltipText(imgNivelPrestador, getString(R.string.tooltip_nivel_bronze));
        } else if (objPrestadorVeiculo.getTipoNivelID() == 2) {
            imgNivelPrestador.setImageResource(R.drawable.ic_nivelprata_24dp);
            TooltipCompat.setTooltipText(imgNivelPrestador, getString(R.string.tooltip_nivel_prata));
        } else if (objPrestadorVeiculo.getTipoNivelID() == 3) {
            imgNivelPrestador.setImageResource(R.drawable.ic_nivelouro_24dp);
            TooltipCompat.setTooltipText(imgNivelPrestador, getString(R.string.tooltip_nivel_ouro));
        } else if (objPrestadorVeiculo.getTipoNivelID() == 4) {
            imgNivelPrestador.setImageResource(R.drawable.ic_niveldiamante_24dp);
            TooltipCompat.setTooltipText(imgNivelPrestador, getString(R.string.tooltip_nivel_diamante));
        } else {
            imgNivelPrestador.setImageDrawable(null);
            TooltipCompat.setTooltipText(imgNivelPrestador, null);
        }

        // Visibility follows the drawable, so an unknown level hides the icon.
        imgNivelPrestador.setVisibility(imgNivelPrestador.getDrawable() == null ? View.GONE : View.VISIBLE);

        objPrestadorMarker = new PrestadorMarker(objPrestadorVeiculo.getPrestadorID(), objPrestadorVeiculo.getTipoVeiculoID(), objPrestadorVeiculo.getLatLng().latitude, objPrestadorVeiculo.getLatLng().longitude);
        addChangeMarkerPrestador(objPrestadorMarker);

        // Set before getDirections() so the flag is already true when it runs.
        flagBounds = true;

        getDirections();

        // The handler is dropped in onDestroy, so it is recreated here if needed before the
        // polling runnables are posted.
        if (mHandler == null) {
            mHandler = new Handler();
        }

        // Provider GPS polling starts after the configured seconds; the trip-time countdown ticks
        // every 60 s.
        handlerPost(runnablePrestadorGps, mSecondsRefreshPrestador * 1000, true);
        handlerPost(runnableViagemTempo, 1000 * 60, true);
    }

    private void limparDadosPrestador() {
        imgPrestador.setImageResource(R.drawable.ic_profile);
        textPrestadorNome.setText(null);
        textVeiculo.setText(null);
        textVeiculoPlaca.setText(null);
        imgNivelPrestador.setVisibility(View.GONE);
    }

    private void shouldAndCallDirections() {
        // Throttles recalculation to one per mTimeRefreshDirections. The timestamp is taken before
        // dispatching, so a slow or failing request is not retried until the next window.
        if (System.currentTimeMillis() >= mTimeLastDirections + mTimeRefreshDirections) {
            mTimeLastDirections = System.currentTimeMillis();

            // The final-trip mode only applies once the remaining estimate is 60 s or less; above
            // that, control falls to the middle-trip branch.
            if (mModoPrevisaoViagemFinal && mDirectionsDurationValue <= 60) {
                if (mConsultaDirectionsViagemFinal) {
                    getDirections();
                } else {
                    getDirectionsMatematicamente();
                }
            } else if (flagConsultaPrevisaoViagemMeio && (mModoPrevisaoViagemMeio || mModoPrevisaoViagemMeioPrevisao)) {
                // In plain middle mode the flag is cleared after this one consultation; only the
                // middle-forecast mode keeps it set so updates continue.
                flagConsultaPrevisaoViagemMeio = mModoPrevisaoViagemMeioPrevisao;

                if (mConsultaDirectionsViagemMeio) {
                    getDirections();
                } else {
                    getDirectionsMatematicamente();
                }
            }
        }
    }

    private void exibirTempo() {
        String stringTempo = AppUtil.getDurationText(getResources(), mDirectionsDurationValue);

        String texto;

        if (objSolicitacaoCliente.isPrestadorOutraViagem()) {
            texto = getString(R.string.maps_prestador_outra_viagem) + " " +
                    getString(R.string.maps_prestador_outra_viagem_previsao, stringTempo);
        } else {
            // The "on the way" prefix is shown only while the request is waiting for pickup.
            texto = (objSolicitacaoCliente.getObjSolicitacao().isAguardando() ? getString(R.string.maps_prestador_a_caminho) + " " : "") +
                    getString(R.string.maps_viagem_text_previsao, stringTempo);
        }

        textViagemPrevisao.setText(texto);
    }

    private void atualizarTempo() {
        // Called once a minute by runnableViagemTempo and counts the estimate down locally by 60
        // s. It stops once the value is 60 or less, e.g. 130 -> 70 -> 10, then stays at 10 until a
        // new estimate arrives.
        if (mDirectionsDurationValue > 60) {
            mDirectionsDurationValue -= 60;
            exibirTempo();
        }
    }

    private void calcularTempoMatematicamente(final List<LatLng> latLngList) {
        // Fixed pace of 180 seconds per km; SphericalUtil.computeLength returns metres, so a 5000
        // m path gives 5 km * 180 = 900 s.
        final double velocidade = 180; // 180 segundos por km
        final double distancia = (SphericalUtil.computeLength(latLngList) / 1000);
        final double tempo = ((distancia * velocidade)); // Resultara em segundos

        mDirectionsDurationValue = (int) tempo;

        // The refresh interval is in minutes. Outside the middle-forecast mode it stays at 1
        // minute (60000 ms). Inside it, it is half the estimated minutes with a floor of 1, e.g.
        // 900 s -> 15 min * 0.5 = 7.5 min -> 450000 ms.
        double timeRefreshDirections = 1;
        if (flagConsultaPrevisaoViagemMeio) {
            timeRefreshDirections = (tempo / 60) * .5;
            if (timeRefreshDirections < 1) {
                timeRefreshDirections = 1;
            }
        }

        mTimeRefreshDirections = (long) (60 * 1000 * timeRefreshDirections);

        exibirTempo();
    }

    // Serve para RECUPERAR O TEMPO SEM USAR WEBSERVICES DO GOOGLE
    private void getDirectionsMatematicamente() {
        // The throttle timestamp is reset here as well, because this method is also called
        // directly.
        mTimeLastDirections = System.currentTimeMillis();

        List<LatLng> listLatLng = new ArrayList<>();

        // Path from the provider through the end of their current trip to this request's origin.
        if (objSolicitacaoCliente.isPrestadorOutraViagem()) { // Prestador estah em outro servico
            listLatLng.add(objPrestadorMarker.getAppLatLng().getLatLng());
            listLatLng.add(objSolicitacaoCliente.getOutraViagemAppLatLng().getLatLng());
            listLatLng.add(objSolicitacaoCliente.getObjSolicitacao().getOrigemAppLatLng().getLatLng());

            calcularTempoMatematicamente(listLatLng);
        } else if (objSolicitacaoCliente.getObjSolicitacao().isAguardando()) { // Prestador a caminho
            listLatLng.add(objPrestadorMarker.getAppLatLng().getLatLng());
            listLatLng.add(objSolicitacaoCliente.getObjSolicitacao().getOrigemAppLatLng().getLatLng());

            calcularTempoMatematicamente(listLatLng);
        } else if (objSolicitacaoCliente.getObjSolicitacao().isViagem()) { // Inicio da viagem
            // With no destinations, the text is cleared and the previous duration and refresh
            // interval stay unchanged.
            if (objSolicitacaoCliente.getLstDestino().isEmpty()) { // Sem destinos
                textViagemPrevisao.setText(null);
            } else { // Percorrendo destinos

                listLatLng.add(objPrestadorMarker.getAppLatLng().getLatLng());
                // The provider's position comes first so the length covers the remaining leg plus
                // every destination.
                listLatLng.addAll(AppLatLng.toLatLnglist(objSolicitacaoCliente.getListAppLatLngDestino(false)));

                calcularTempoMatematicamente(listLatLng);
            }
        }
    }

    private void contadorAtualizarRota() {
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Solicitacao/ContadorAtualizarRota";
        // The request ID goes in the query string; the POST body params stay empty.
        url += "?solicitacaoID=" + objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID();

        Map<String, String> params = new HashMap<>();
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, vazioVolleyCallback, TAG, "SOLICITACAO_CONTADOR_ATUALIZAR_ROTA");
    }

    private void localizacaoPrestador() {
        localizacaoPrestador(false);
    }

    private void localizacaoPrestador(boolean atualizarRota) {

        if (objSolicitacaoCliente != null) {

            // A manual route refresh bypasses the interval check and shows the progress bar in
            // place of the button.
            if (atualizarRota) {

                btnViagemRefresh.setVisibility(View.GONE);
                progressBarViagemRefresh.setVisibility(View.VISIBLE);

            } else {

                // Skips the request if the last location is younger than the refresh interval and
                // re-posts for the remaining time plus 500 ms. For example, a 10 s interval with
                // the last fix 4 s ago waits 6500 ms.
                long tempoDiff = mTimeLastLocation + (mSecondsRefreshPrestador * 1000) - System.currentTimeMillis();
                if (tempoDiff > 0) {
                    handlerPost(runnablePrestadorGps, (tempoDiff + 500), true);

                    return;
                }
            }

            String url = AppConfig.Defaults.getServerUrlWebservices() + "GeoLocalizacao/LocalizacaoPrestador";

            Map<String, String> params = new HashMap<>();
            params.put("prestadorID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getPrestadorID()));

            Map<String, Object> mapObjects = new HashMap<>();
            mapObjects.put("PARAM_ATUALIZAR_ROTA", atualizarRota);

            VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, prestadorGpsVolleyCallback, mapObjects, TAG, "PRESTADOR_GPS");
        }
    }

    /**
     * Removing before posting keeps at most one pending instance of each runnable. mHandler must
     * be non-null here.
     */
    private void handlerPost(Runnable runnable, long tempoDiff, boolean delayed) {
        mHandler.removeCallbacks(runnable);
        if (delayed) {
            mHandler.postDelayed(runnable, tempoDiff);
        } else {
            mHandler.post(runnable);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent gpsIntent = new Intent(activity, GpsServiceBind.class);
        // Bound on every start and unbound in onStop, so GPS updates arrive only while the
        // fragment is visible.
        activity.bindService(gpsIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mBound) {
            // The listener is removed before unbinding so the service no longer calls into a
            // stopped fragment.
            if (mService != null) {
                mService.removeListener(gpsServiceBindListener);
            }

            activity.unbindService(mConnection);

            mBound = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Static flag, shared by every instance of this fragment.
        mResume = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        mResume = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mMap != null) {
            mMap.clear();
            mMap.setMapStyle(null);
        }

        // Desregistrar BroadcastReceiver
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mStatusReceiver);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mVerificarAvaliacaoReceiver);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mAnuncioReceiver);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mLocationReceiver);

        // Remover handlers
        if (mHandler != null) {
            mHandler.removeCallbacks(runnableBtnViagemRefresh);
            mHandler.removeCallbacks(runnablePrestadores);
            mHandler.removeCallbacks(runnableViagemTempo);
            mHandler.removeCallbacks(runnablePrestadorGps);
            mHandler.removeCallbacks(runnableSolicitacaoStatus);
            mHandler.removeCallbacks(runnableGps);
            mHandler.removeCallbacks(runnablePrestador);
            mHandler = null;
        }

        cancelCountDownTimer();
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels every tag this fragment may have in flight, so no callback reaches views that
        // are being torn down.
        VolleyController.getInstance(activity).cancelRequest(TAG, "AVALIACAO_PENDENTE", "CUPOM_COUNT", "ENDERECO_LISTAR", "FORMA_PAGAMENTO_ULTIMA",
                                                            "PRESTADOR_ATIVOS", "PRESTADOR_CONSULTAR", "PRESTADOR_GPS", "SERVICO_ITEM_LISTAR",
                                                            "SOLICITACAO_ACOMPANHAR", "SOLICITACAO_CRIAR", "SOLICITACAO_STATUS", "SOLICITACAO_CONTADOR_ATUALIZAR_ROTA",
                                                            "TIPO_VEICULO_LISTAR", "DIRECTIONS_API", "GEOCODE_API", "GATEWAY_TOKEN_RENOVAR");

        if (balloon != null) {
            balloon.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (mMap != null) {
            onActivityResult_Aux(requestCode, resultCode, data);
        } else { // Guarda o resultado ate o mapa estar pronto
            onActivityResult_requestCode = requestCode;
            onActivityResult_resultCode = resultCode;
            onActivityResult_data = data;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // -1 means no item selection to restore when the adapter was never created.
        selectedIndexRestore = (adapter == null) ? -1 : adapter.getSelectedIndex();

        outState.putInt("STATE_MODE", mMode);
        outState.putSerializable("STATE_SOLICITACAO_CLIENTE", objSolicitacaoCliente);
        outState.putSerializable("STATE_PRESTADOR_VEICULO", objPrestadorVeiculo);
        outState.putParcelable("STATE_SOLICITACAO_DESTINO", objSolicitacaoDestino);
        outState.putSerializable("STATE_FORMA_PAGAMENTO", objFormaPagamento);
        outState.putInt("STATE_CALCULO_SERVICO_ITEM_SELECTED_INDEX", selectedIndexRestore);

        super.onSaveInstanceState(outState);
    }
}
