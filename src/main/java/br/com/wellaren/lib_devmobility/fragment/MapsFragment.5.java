package br.com.wellaren.lib_devmobility.fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.lib_devmobility.AppConfig;
import br.com.wellaren.lib_devmobility.BaseFragment;
import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.adapter.ServicoItemAdapter;
import br.com.wellaren.lib_devmobility.classe.CalculoServicoItem;
import br.com.wellaren.lib_devmobility.classe.ModelAnuncios;
import br.com.wellaren.lib_devmobility.classe.PrestadorMarker;
import br.com.wellaren.lib_devmobility.classe.PrestadorVeiculo;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoCliente;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoDestino;
import br.com.wellaren.lib_devmobility.generic.RecyclerViewListenerHack;
import br.com.wellaren.lib_devmobility.location.AppLatLng;
import br.com.wellaren.lib_devmobility.location.DirectionsRequest;
import br.com.wellaren.lib_devmobility.service.AtualizarFcmService;
import br.com.wellaren.lib_devmobility.service.GpsServiceBind;
import br.com.wellaren.lib_devmobility.ui.NavigationActivity;
import br.com.wellaren.lib_devmobility.ui.SolicitacaoAlteracaoValorActivity;
import br.com.wellaren.lib_devmobility.ui.SolicitacaoOkActivity;
import br.com.wellaren.lib_devmobility.util.AppUtil;
import br.com.wellaren.lib_devmobility.util.AudioUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.skydoves.balloon.Balloon;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tr.xip.errorview.ErrorView;

public class MapsFragment extends BaseFragment implements OnMapReadyCallback {

    private static final String TAG;

    private NavigationActivity activity;
    private GoogleMap mMap;
    private GpsServiceBind mService;
    private SharedPreferences sharedPreferences;
    private Balloon balloon;
    private Handler mHandler;
    private PrestadorMarker objPrestadorMarker;
    private SolicitacaoDestino objSolicitacaoDestino;
    private SolicitacaoCliente objSolicitacaoCliente;
    private int mMode, mTentativa, mSecondsRefreshPrestador, mSecondsRefreshPrestadores;
    private long mTimeLastDirections;
    private boolean flagBounds;
    private PrestadorVeiculo objPrestadorVeiculo;
    private ModelAnuncios objModelAnuncios;
    private ServicoItemAdapter adapter;
    private int selectedIndexRestore;
    private boolean flagSelectedRestore;

    private DirectionsRequest.DirectionsCallback directionsCallback;

    private Runnable runnableSolicitacaoStatus;

    private Polyline polyline, polylineOrigem;
    private Marker markerOrigem;
    private RecyclerViewListenerHack.OnClickListener listClickListener;

    private RecyclerView recyclerView;
    private ViewGroup layoutViagemPrevisao;
    private TextView textViagemPrevisao, textPrestadorChegouOrigem;
    private ProgressBar progressBar, progressBarViagemRefresh;
    private ImageButton btnViagemRefresh;
    private ViewGroup cardAlerta;
    private TextView textAlerta;
    private Button btnAlerta;
    private ViewGroup cardBusca;
    private TextView textBusca;
    private ErrorView errorView;
    private ViewGroup layoutSaldoPendente;
    private TextView textSaldoPendente;

    private ViewGroup layoutTipoServico;
    private ImageButton btnTipoServicoHelp;
    private TextView textTipoServico, textTipoServicoMensagem;
    private ImageView imgPrestadoresFavoritos;

    /**
     * Shows the computed service options, or an error card with a retry when the list is empty.
     * When autoClick is true, the chosen item is clicked once its row has been laid out.
     */
    private void exibirValores(List<CalculoServicoItem> items, final boolean autoClick) {
        progressBar.setVisibility(View.GONE);
        if (items.isEmpty()) {
            layoutTipoServico.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            errorView.setSubtitle(R.string.msg_maps_tipo_servico_vazio);
            errorView.setRetryListener(new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    // Clearing the cached list before re-entering mode 2 makes the retry ask for
                    // new values instead of reusing the empty result.
                    objSolicitacaoDestino.setJsonLstCalculoServicoItem(null);
                    changeMode(2);
                }
            });
        } else {
            boolean isGrid = recyclerView.getLayoutManager() instanceof GridLayoutManager;
            boolean hasDestinos = !objSolicitacaoDestino.getLstDestino().isEmpty();
            boolean hasAgendamento = objSolicitacaoDestino.getDataHoraAgendamento() != null;
            adapter = new ServicoItemAdapter(activity, items, listClickListener, null, isGrid, hasDestinos, hasAgendamento);
            recyclerView.setAdapter(adapter);

            if (objSolicitacaoDestino.isPrestadorFavorito()) {
                if (items != null && !items.isEmpty() && !items.get(0).isPrestadorFavorito()) {
                    AppUtil.showAlertDialogOK(activity, R.string.msg_maps_prestadores_favoritos_indisponiveis, null);
                }
            }
            // The first item decides the favourites icon and the pending balance for the whole
            // list.
            imgPrestadoresFavoritos.setVisibility(items.get(0).isPrestadorFavorito() ? View.VISIBLE : View.GONE);

            if (items.get(0).getSaldoPendente() > 0) {
                layoutSaldoPendente.setVisibility(View.VISIBLE);
                textSaldoPendente.setVisibility(View.VISIBLE);
                textSaldoPendente.setText(getString(R.string.maps_text_saldo_pendente, String.format(getString(R.string.valor), getString(R.string.moeda), items.get(0).getSaldoPendente())));
            } else {
                layoutSaldoPendente.setVisibility(View.GONE);
                textSaldoPendente.setVisibility(View.GONE);
            }
            // Rows exist only after layout, so the selection waits for a pre-draw in which the
            // target row has a view holder. The listener removes itself only at that point.
            // Returning true lets every frame draw.
            recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    try {
                        // A negative selectedIndexRestore means there is no saved selection, so
                        // the adapter's first selectable item is used.
                        int index = selectedIndexRestore < 0 ? adapter.getFirstSelectable() : selectedIndexRestore;
                        // Recomputed on each pre-draw. It is true only when a saved index is being
                        // restored.
                        flagSelectedRestore = selectedIndexRestore >= 0;
                        if (recyclerView.findViewHolderForAdapterPosition(index) != null) {
                            recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                            if (autoClick) {
                                recyclerView.findViewHolderForAdapterPosition(index).itemView.performClick();
                            }

                            if (objSolicitacaoDestino != null && objSolicitacaoDestino.getPolyline() != null) {
                                boundLocations(objSolicitacaoDestino.getPolyline(), false);
                            }
                        }
                    } catch (Exception e) { }
                    return true;
                }
            });
            carregarCupomCount();
        }
    }

    private void limparServicos() {
        adapter = null;
        recyclerView.setAdapter(null);
        btnTipoServicoHelp.setVisibility(View.GONE);
        textTipoServico.setText(null);
        textTipoServicoMensagem.setText(null);
        imgPrestadoresFavoritos.setVisibility(View.GONE);
    }

    /**
     * The broadcast and the audio cleanup both read the active id, so they must run before the key
     * is removed. commit() writes synchronously, so later reads no longer see the id. An absent id
     * is read as 0.
     */
    private void limparAtividadeAtiva() {
        Intent intent = new Intent("ACTION_SOLICITACAO_CLOSE");
        intent.putExtra("EXTRA_SOLICITACAO_ID", sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0L));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        AudioUtil.DeleteAudioBySolicitacaoID(sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0L), getContext());

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("ATIVO_SOLICITACAO_ID");
        editor.commit();

        resetModeToDestino();
        listarEnderecoHistoricoDestino();
    }

    private void setAtividadeAtiva() {
        // The id is written only when it differs, which avoids a disk write on every status
        // update.
        if (sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0L) != objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("ATIVO_SOLICITACAO_ID", objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID());
            editor.commit();
        }
    }

    private void getDirections() {
        getDirections(false);
    }

    /**
     * Mode 2 and 3 route from the chosen origin to the chosen destinations. Mode 4 routes from the
     * provider's marker. manual is sent as "refresh" so the callback can tell a button press from
     * an automatic update.
     */
    private void getDirections(boolean manual) {
        Map<String, Object> param = new HashMap<>();
        param.put("mode", mMode);
        param.put("refresh", manual);
        switch (mMode) {
            case 2:
            case 3:
                param.put("PARAM_SOLICITACAO_DESTINO_TOKEN", objSolicitacaoDestino.getToken());
                AppLatLng latLngOrigem = objSolicitacaoDestino.getOrigemAppLatLng();
                List<AppLatLng> listLatLngDestino = objSolicitacaoDestino.getListAppLatLngDestino();
                DirectionsRequest.getDirections(activity, TAG, latLngOrigem, listLatLngDestino, directionsCallback, param, 1, objSolicitacaoDestino.getCidadeDesc(), objSolicitacaoDestino.getEstadoSigla());
                break;
            case 4:
                // The time is stamped before the branches, so it advances even when no request is
                // sent.
                mTimeLastDirections = System.currentTimeMillis();

                // The provider is still on another trip, so the route goes first to that trip's
                // point and then to this client's origin.
                if (objSolicitacaoCliente.isPrestadorOutraViagem()) {
                    AppLatLng prestLL = objPrestadorMarker.getAppLatLng();
                    List<AppLatLng> listDestinos = new ArrayList<>();
                    listDestinos.add(objSolicitacaoCliente.getOutraViagemAppLatLng());
                    listDestinos.add(objSolicitacaoCliente.getObjSolicitacao().getOrigemAppLatLng());
                    long solicitacaoID = objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID();
                    param.put("EXTRA_SOLICITACAO_ID", solicitacaoID);
                    DirectionsRequest.getDirections(activity, TAG, prestLL, listDestinos, directionsCallback, param, 2, objSolicitacaoCliente.getObjSolicitacao().getOrigemCidadeOriginal(), objSolicitacaoCliente.getObjSolicitacao().getOrigemEstadoOriginal());
                } else if (objSolicitacaoCliente.getObjSolicitacao().isAguardando()) {
                    AppLatLng prestLL = objPrestadorMarker.getAppLatLng();
                    AppLatLng origemLL = objSolicitacaoCliente.getObjSolicitacao().getOrigemAppLatLng();
                    long solicitacaoID = objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID();
                    param.put("EXTRA_SOLICITACAO_ID", solicitacaoID);
                    DirectionsRequest.getDirections(activity, TAG, prestLL, origemLL, directionsCallback, param, 2, objSolicitacaoCliente.getObjSolicitacao().getOrigemCidadeOriginal(), objSolicitacaoCliente.getObjSolicitacao().getOrigemEstadoOriginal());
                } else if (objSolicitacaoCliente.getObjSolicitacao().isViagem()) {
                    // A trip with no destinations has nothing to draw. Any previous route, origin
                    // marker and estimate are removed instead.
                    if (objSolicitacaoCliente.getLstDestino().isEmpty()) {
                        textViagemPrevisao.setText(null);
                        btnViagemRefresh.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        if (markerOrigem != null)
                            markerOrigem.remove();
                        if (polylineOrigem != null)
                            polylineOrigem.remove();
                        if (polyline != null)
                            polyline.remove();

                    } else {
                        AppLatLng prestLL = objPrestadorMarker.getAppLatLng();
                        List<AppLatLng> listDestinos = objSolicitacaoCliente.getListAppLatLngDestino(false);
                        long solicitacaoID = objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID();
                        param.put("EXTRA_SOLICITACAO_ID", solicitacaoID);
                        DirectionsRequest.getDirections(activity, TAG, prestLL, listDestinos, directionsCallback, param, 3, objSolicitacaoCliente.getObjSolicitacao().getOrigemCidadeOriginal(), objSolicitacaoCliente.getObjSolicitacao().getOrigemEstadoOriginal());
                    }
                } else if (manual) {
                    progressBarViagemRefresh.setVisibility(View.GONE);
                    btnViagemRefresh.setVisibility(View.VISIBLE);
                }
                break;
            default:
                // Other modes draw no route, so only the progress dialog is closed.
                dismissProgressDialog();
                break;
        }
    }

    /**
     * Applies a polled status. Updates for a different request are ignored, and so is any update
     * when no request is held. Every path that goes on replaces the held object with the new one.
     * Where old values are needed, they are read before that replacement.
     */
    private void processarStatus(final SolicitacaoCliente objSolicitacaoCliente) {
        if (this.objSolicitacaoCliente != null
                && objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID() == this.objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()) {

            if (objSolicitacaoCliente.isFcmClienteInvalido())
                AtualizarFcmService.renewToken(activity);

            // Leaving the paused state restarts the current wait counter at zero.
            if (this.objSolicitacaoCliente.isPausadoAux() && !objSolicitacaoCliente.isPausadoAux())
                this.objSolicitacaoCliente.setSegundosPausadoEsperaAtual(0L);

            // getPrestadorAlterado only grows. A larger value means the provider changed since the
            // last update, so the cached vehicle data is dropped.
            boolean flagPrestadorAlterado = objSolicitacaoCliente.getObjSolicitacao().getPrestadorAlterado() > this.objSolicitacaoCliente.getObjSolicitacao().getPrestadorAlterado();
            if (flagPrestadorAlterado) {
                this.objPrestadorVeiculo = null;
                exibirDadosPrestador();
                // If the request is back in status 1 after the provider changed, the screen
                // returns to the searching state and the route is rebuilt later.
                if (objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID() == 1L) {
                    this.objSolicitacaoCliente = objSolicitacaoCliente;
                    this.objSolicitacaoDestino = null;
                    abrirSolicitando();
                    return;
                }
            }

            if (objSolicitacaoCliente.isUtilizaAvisoRecalculoRetirada() &&
                    (objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID() == 2L
                            || objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID() == 3L)) {
                // The value-change screen opens only when both the total and the withdrawal amount
                // differ. Status polling stops while that screen is open.
                if (objSolicitacaoCliente.getValorTotal() != this.objSolicitacaoCliente.getValorTotal()
                        && objSolicitacaoCliente.getValorRetiradaPassageiro() != this.objSolicitacaoCliente.getValorRetiradaPassageiro()) {
                    Intent intent = new Intent(activity, SolicitacaoAlteracaoValorActivity.class);
                    intent.putExtra(SolicitacaoCliente.EXTRA_KEY, this.objSolicitacaoCliente);
                    intent.putExtra("EXTRA_SOLICITACAO_NOVA", objSolicitacaoCliente);
                    startActivityForResult(intent, 1011);
                    mHandler.removeCallbacks(runnableSolicitacaoStatus);
                }
            }
            // The status is unchanged, so only the first detected change is handled, checked in
            // this order: route, arrival at origin, pause.
            if (objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID() == this.objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID() && !flagPrestadorAlterado) {
                if (objSolicitacaoCliente.getObjSolicitacao().getTrajetoAlterado() > this.objSolicitacaoCliente.getObjSolicitacao().getTrajetoAlterado()) {
                    this.objSolicitacaoCliente = objSolicitacaoCliente;
                    flagBounds = true;
                    getDirections();
                } else if (objSolicitacaoCliente.getObjSolicitacao().getPrestadorChegouOrigem() != this.objSolicitacaoCliente.getObjSolicitacao().getPrestadorChegouOrigem()) {
                    this.objSolicitacaoCliente = objSolicitacaoCliente;
                    showVerificarPrestadorChegouOrigem();
                } else if (objSolicitacaoCliente.isPausadoAux() != this.objSolicitacaoCliente.isPausadoAux()) {
                    this.objSolicitacaoCliente = objSolicitacaoCliente;
                    showEspera(true);
                } else {
                    this.objSolicitacaoCliente = objSolicitacaoCliente;
                }
            } else {
                // The old status is read before the held object is replaced, because the
                // transition check needs both values.
                long solicitacaoStatusNew = objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID();
                long solicitacaoStatusOld = this.objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID();
                this.objSolicitacaoCliente = objSolicitacaoCliente;
                flagBounds = true;
                // Entering mode 4 rebuilds the whole provider view. A move to status 3 from any
                // other status refreshes only the parts that status 3 changes.
                if (solicitacaoStatusNew == 2L ||
                        (solicitacaoStatusNew == 3L && solicitacaoStatusOld == 1L) ||
                        (solicitacaoStatusNew == 3L && flagPrestadorAlterado)) {
                    changeMode(4);
                } else if (solicitacaoStatusNew == 3L) {
                    // The GPS refresh interval comes from a stored setting, with a default when
                    // none is stored.
                    setTsGps(sharedPreferences.getInt("TS_GPS_EM_VIAGEM", AppConfig.Defaults.TS_GPS));
                    habilitaCodigoVerificacao();
                    showVerificarPrestadorChegouOrigem();
                    showEspera(true);
                    getDirections();
                } else if (solicitacaoStatusNew == 6L) {
                    limparAtividadeAtiva();
                } else if (solicitacaoStatusNew == 5L) {
                    alertaMotoristaCancelou();
                    limparAtividadeAtiva();
                } else if (solicitacaoStatusNew == 9L) {
                    alertaAdministradorCancelou();
                    limparAtividadeAtiva();
                } else if (solicitacaoStatusNew == 10L) {
                    limparAtividadeAtiva();
                    verificarAcompanhar();
                } else if (solicitacaoStatusNew == 7L || solicitacaoStatusNew == 8L) {
                    limparAtividadeAtiva();
                    AppUtil.showAlertDialogOK(activity, R.string.msg_maps_excedeu_tentativas);
                } else if (solicitacaoStatusNew == 4L) {
                    // The summary is opened before the active id is cleared.
                    abrirResumo();
                    limparAtividadeAtiva();
                }
            }
        }
    }

    private boolean verificarPrestadorChegouOrigem() {
        // This is false once the trip itself has started, even if the arrival flag stays set.
        return objSolicitacaoCliente != null &&
                objSolicitacaoCliente.getObjSolicitacao().getPrestadorChegouOrigem() &&
                !objSolicitacaoCliente.getObjSolicitacao().isViagem();
    }

    /**
     * The arrival notice replaces the trip estimate and closes any balloon still showing.
     */
    private void showVerificarPrestadorChegouOrigem() {
        if (verificarPrestadorChegouOrigem()) {
            layoutViagemPrevisao.setVisibility(View.GONE);
            textPrestadorChegouOrigem.setVisibility(View.VISIBLE);
            if (balloon != null && balloon.isShowing()) {
                balloon.dismiss();
            }
        } else {
            layoutViagemPrevisao.setVisibility(View.VISIBLE);
            textPrestadorChegouOrigem.setVisibility(View.GONE);
        }
    }

    private void abrirResumo() {
        // The summary opens only when no evaluation exists, meaning it is null or its id is 0 or
        // below.
        if (objSolicitacaoCliente.getObjAvaliacao() == null || objSolicitacaoCliente.getObjAvaliacao().getAvaliacaoID() <= 0) {
            Intent intent = new Intent(activity, SolicitacaoOkActivity.class);
            intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
            intent.putExtra(PrestadorVeiculo.EXTRA_KEY, objPrestadorVeiculo);
            intent.putExtra(ModelAnuncios.EXTRA_KEY, objModelAnuncios);
            startActivity(intent);
        }
    }

    private void alertaMotoristaCancelou() {
        AppUtil.showAlertDialogOK(activity, R.string.msg_maps_viagem_cancelada_prestador);
    }

    private void alertaAdministradorCancelou() {
        AppUtil.showAlertDialogOK(activity, R.string.msg_maps_viagem_cancelada_adm);
    }

    /**
     * Recentres the map only in mode 1, at zoom 14. A missing location or service throws, and the
     * exception is logged instead of being passed on.
     */
    private void moveCameraOfRunnable() {
        if (mMode == 1) {
            try {
                Location location = mService.getLocation();
                LatLng latLngOrigem = new LatLng(location.getLatitude(), location.getLongitude());
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngOrigem, 14));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The single-provider and all-providers refresh intervals always receive the same value.
     */
    private void setTsGps(int value) {
        mSecondsRefreshPrestador = value;
        mSecondsRefreshPrestadores = value;
    }

    private void startAvaliacaoPendente() {
        cardAlerta.setVisibility(View.GONE);
        textAlerta.setText(null);
        btnAlerta.setText(null);
        textBusca.setText(R.string.msg_maps_config_processando);
        textBusca.setEnabled(false);
        cardBusca.setVisibility(View.VISIBLE);
        // The attempt counter restarts at 1 before each new check.
        mTentativa = 1;
        verificarAvaliacaoPendente();
    }

}
