package br.com.wellaren.lib_devmobility.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import br.com.wellaren.lib_devmobility.AppConfig;
import br.com.wellaren.lib_devmobility.BaseFragment;
import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.adapter.ServicoItemAdapter;
import br.com.wellaren.lib_devmobility.classe.CalculoServicoItem;
import br.com.wellaren.lib_devmobility.classe.FormaPagamento;
import br.com.wellaren.lib_devmobility.classe.ModelAnuncios;
import br.com.wellaren.lib_devmobility.classe.Pix;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoCliente;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoDestino;
import br.com.wellaren.lib_devmobility.network.VolleyCallback;
import br.com.wellaren.lib_devmobility.network.VolleyCallbackParams;
import br.com.wellaren.lib_devmobility.network.VolleyController;
import br.com.wellaren.lib_devmobility.ui.NavigationActivity;
import br.com.wellaren.lib_devmobility.ui.PixActivity;
import br.com.wellaren.lib_devmobility.ui.SolicitandoActivity;
import br.com.wellaren.lib_devmobility.util.AppUtil;
import br.com.wellaren.lib_devmobility.util.PermissionUtil;
import com.android.volley.Request;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapsFragment extends BaseFragment implements OnMapReadyCallback {

    private static final String TAG;
    private NavigationActivity activity;
    private GoogleMap mMap;
    private SharedPreferences sharedPreferences;
    private long usuarioId;
    private SolicitacaoDestino objSolicitacaoDestino;
    private SupportMapFragment mapFragment;
    private int mAlertaTipo;
    private LongSparseArray<Bitmap> sparseTipoVeiculoPin;
    private Handler mHandler;
    private Runnable runnableSolicitacaoStatus;
    private Runnable runnablePrestadorGps;
    private double mLatitude;
    private double mLongitude;
    private boolean mGravarClienteOnLine;
    /**
     * Last map view size measured in boundLocations, reused when the view cannot be measured.
     */
    private int mMapViewWidth;
    private int mMapViewHeight;
    private SolicitacaoCliente objSolicitacaoCliente;
    private ServicoItemAdapter adapter;
    private FormaPagamento objFormaPagamento;
    private int mMode;
    private ModelAnuncios objModelAnuncios;
    private Runnable runnableViagemTempo;
    private ViewGroup cardAlerta;
    private ViewGroup cardBusca;
    private Button btnAlerta;
    private TextView textAlerta;
    private VolleyCallback avaliacaoPendenteVolleyCallback;
    private VolleyCallback acompanharVolleyCallback;
    private VolleyCallback solicitacaoStatusVolleyCallback;
    private VolleyCallback criarSolicitacaoVolleyCallback;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // setMyLocationEnabled needs location permission granted, so it is called only after the
        // check.
        if (PermissionUtil.checkLocationPermission(activity)) {
            mMap.setMyLocationEnabled(true);
        }
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override public boolean onMarkerClick(Marker marker) {
                return true; // Retornar true para não aparecer o InfoWindow nem redefinir a posição do mapa
            }
        });

        // The camera moves to its starting position before the saved state is restored, so a
        // restored mode can reframe it afterwards.
        moverMapaInicio();

        restaurarSavedInstance();
    }

    /**
     * Mode 0 means nothing to restore, so the full flow starts; any other mode is reapplied
     * directly.
     */
    private void restaurarSavedInstance() {
        if (mMode == 0) { // modo inicial: iniciar o fluxo
            iniciarFluxo();
        } else {
            changeMode(mMode);
        }

        // Runs after the mode is set, so pending results are handled against the restored state.
        onActivityResult_Aux();
    }

    private void iniciarFluxo() {
        setupRecyclerViewServico();
        // Falls back to the default GPS interval when no value is stored.
        setTsGps(sharedPreferences.getInt("TS_GPS_DISPONIVEL_CLIENTE", AppConfig.Defaults.TS_GPS));
        // When an evaluation is required the pending-evaluation check runs first instead of the
        // tracking check.
        if (sharedPreferences.getBoolean("EXIGE_AVALIACAO", false)) {
            verificarAvaliacaoPendente();
        } else {
            verificarAcompanhar();
        }
    }
    /**
     * The search card is always hidden; alert types other than 1, 2 and 3 leave the alert card
     * unchanged.
     */
    private void showAlerta() {
        cardBusca.setVisibility(View.GONE);
        if (mAlertaTipo == 1) {
            cardAlerta.setVisibility(View.VISIBLE);
            textAlerta.setText(R.string.msg_maps_config_erro_default);
            btnAlerta.setText(R.string.maps_btn_config_tente_novamente);
        } else if (mAlertaTipo == 2) {
            cardAlerta.setVisibility(View.VISIBLE);
            textAlerta.setText(R.string.maps_label_avaliar);
            btnAlerta.setText(R.string.maps_btn_avaliar);
        } else if (mAlertaTipo == 3) {
            cardAlerta.setVisibility(View.VISIBLE);
            textAlerta.setText(R.string.msg_maps_pix_aguardando_pagamento);
            btnAlerta.setText(R.string.maps_btn_pix_aguardando_pagamento);
        }
    }

    private void verificarAcompanhar() {
        // Cleared before the request so a stale destination is not reused while the answer is
        // pending.
        objSolicitacaoDestino = null;
        // 0 is sent when no active solicitation id is stored.
        long solicitacaoId = sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0);
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/SolicitacaoMapa";
        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(usuarioId));
        params.put("solicitacaoID", String.valueOf(solicitacaoId));
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params,
                acompanharVolleyCallback, TAG, "SOLICITACAO_ACOMPANHAR");
    }

    private void verificarAvaliacaoPendente() {
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/ObjAvaliacoesPendentes";
        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(usuarioId));
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params,
                avaliacaoPendenteVolleyCallback, TAG, "AVALIACAO_PENDENTE");
    }

    /**
     * Only mode 2 is checked; every other mode passes. The payment method is checked before the
     * service item, so at most one message is shown.
     */
    private boolean validar() {
        boolean valido = true;
        String msg = null;
        if (mMode == 2) {
            if (objFormaPagamento == null) {
                valido = false;
                msg = getString(R.string.msg_maps_forma_pagamento_nao_selecionado);
            } else {
                if (adapter == null || adapter.getSelectedItem() == null) {
                    valido = false;
                    msg = getString(R.string.msg_maps_tipo_servico_nao_selecionado);
                }
            }
        }
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
        return valido;
    }

    private void criarSolicitacao() {
        // The progress dialog is shown before address validation, so a failed validation sends no
        // request.
        showProgressDialog(activity, "", getString(R.string.msg_solicitacao_criar_processando), true);

        if (validarEnderecos()) {
            String url = AppConfig.Defaults.getServerUrlWebservices() + "Solicitacao/CriarSolicitacao";
            Map<String, String> params = new HashMap<>();
            params.put("ClienteID", String.valueOf(usuarioId));
            params.put("Ambiente", "A");
            params.put("SimulacaoID", String.valueOf(objSolicitacaoDestino.getSimulacaoID()));
            params.put("OrigemEndereco", objSolicitacaoDestino.getOrigemEndereco());
            params.put("OrigemLat", objSolicitacaoDestino.getOrigemLat());
            params.put("OrigemLon", objSolicitacaoDestino.getOrigemLon());
            params.put("OrigemCEP", objSolicitacaoDestino.getOrigemCEP());
            params.put("OrigemPlaceID", objSolicitacaoDestino.getOrigemPlaceID());
            params.put("MapsApiID", String.valueOf(objSolicitacaoDestino.getMapsApiID()));
            params.put("DirectionsDevBaseID", String.valueOf(objSolicitacaoDestino.getDirectionsDevBaseID()));
            params.put("OrigemPlacesDevBaseID", String.valueOf(objSolicitacaoDestino.getOrigemPlacesDevBaseID()));
            params.put("CidadeDesc", objSolicitacaoDestino.getCidadeDesc());
            params.put("EstadoSigla", objSolicitacaoDestino.getEstadoSigla());
            params.put("DistanciaEstimada", String.valueOf(objSolicitacaoDestino.getDistanciaEstimada()));
            params.put("TempoEstimado", String.valueOf(objSolicitacaoDestino.getTempoEstimado()));
            params.put("TipoPagamentoID", String.valueOf(objSolicitacaoDestino.getTipoPagamentoID()));
            params.put("CartaoID", String.valueOf(objSolicitacaoDestino.getCartaoID()));
            params.put("Valor", String.valueOf(objSolicitacaoDestino.getValor()));
            params.put("ValorDesconto", String.valueOf(objSolicitacaoDestino.getValorDesconto()));
            params.put("RetornoSomado", String.valueOf(true));
            params.put("objCalculoServicoItem", objSolicitacaoDestino.getJsonCalculoServicoItem());
            params.put("lstDestino", new Gson().toJson(objSolicitacaoDestino.getLstDestino()));
            // With no promotion, 0 is sent as the promotion id.
            params.put("PromocaoID", String.valueOf(objSolicitacaoDestino.getObjPromocao() == null ? 0L : objSolicitacaoDestino.getObjPromocao().getPromocaoID()));
            // objFormaPagamento must be non-null here; validar checks it in mode 2.
            params.put("SaldoParcial", String.valueOf(objFormaPagamento.getSaldoParcial()));
            if (objSolicitacaoDestino.getDataHoraAgendamento() != null)
                params.put("DataHoraAgendamento", AppUtil.formatDateTimeWeb(objSolicitacaoDestino.getDataHoraAgendamento()));
            // Contact name, phone and note are sent together, and only when a contact name is
            // present.
            if (!TextUtils.isEmpty(objSolicitacaoDestino.getNomeContato())) {
                params.put("NomeContato", objSolicitacaoDestino.getNomeContato());
                params.put("CelularContato", objSolicitacaoDestino.getCelularContato());
                params.put("Observacao", objSolicitacaoDestino.getObservacao());
            }
            CalculoServicoItem objCalculoServicoItem = objSolicitacaoDestino.getObjCalculoServicoItem();
            // A suggested value goes out only when positive, and always with ValorCombinado set.
            if (objCalculoServicoItem != null && objCalculoServicoItem.getValorSugerido() > 0) {
                params.put("ValorSugerido", String.valueOf(objCalculoServicoItem.getValorSugerido()));
                params.put("ValorCombinado", "true");
            }
            params.put("UtilizaGetnetFingerprint", String.valueOf(true));
            if (!TextUtils.isEmpty(objSolicitacaoDestino.getGetnetDeviceFingerprint())) {
                params.put("GetnetDeviceFingerprint", objSolicitacaoDestino.getGetnetDeviceFingerprint());
            }
            VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params,
                    criarSolicitacaoVolleyCallback, TAG, "SOLICITACAO_CRIAR");
        }
    }

    private void abrirSolicitando() {
        // The polling runnables are removed before leaving so they stop rescheduling while
        // SolicitandoActivity is in front.
        if (mHandler != null) {
            mHandler.removeCallbacks(runnableSolicitacaoStatus);
            mHandler.removeCallbacks(runnablePrestadorGps);
            mHandler.removeCallbacks(runnableViagemTempo);
        }
        Intent intent = new Intent(activity, SolicitandoActivity.class);
        intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
        intent.putExtra(SolicitacaoDestino.EXTRA_KEY, objSolicitacaoDestino);
        intent.putExtra(ModelAnuncios.EXTRA_KEY, objModelAnuncios);
        // Request code 1003 identifies this result in the activity result handling.
        startActivityForResult(intent, 1003);
    }

    private void abrirPix(boolean comAlerta) {
        // Alert type 3 keeps the pending-payment card visible if the user comes back without
        // paying.
        if (comAlerta) {
            mAlertaTipo = 3; //Pix aguardando pagamento
            showAlerta();
        }
        // Needs objSolicitacaoCliente with its Pix data and solicitation set; request code 1009
        // identifies the result.
        startActivityForResult(new Intent(activity, PixActivity.class)
                .putExtra(Pix.EXTRA_KEY, objSolicitacaoCliente.getObjPix())
                .putExtra("EXTRA_SOLICITACAO_ID", objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID())
                , 1009);
    }

    private void boundLocations(List<LatLng> latLngs, boolean apenas_reduzir_zoom) {
        try {

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng latLng : latLngs) {
                builder.include(latLng);
            }
            // Moving to bounds with padding only fails while the map view has no size yet; the
            // fallback reuses the width and height saved after the last successful move. With an
            // empty list, build() throws in both places and the outer catch leaves the camera
            // where it was.
            try {
                LatLngBounds bounds = builder.build();
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                // Saved only after a successful move, so the fallback always uses the last size
                // that actually worked.
                mMapViewWidth = mapFragment.getView().getWidth();
                mMapViewHeight = mapFragment.getView().getHeight();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                LatLngBounds bounds = builder.build();
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, mMapViewWidth, mMapViewHeight, 0));
            }

            float zoom = mMap.getCameraPosition().zoom;
            // Half a zoom level out keeps edge points off the border; a fitted zoom of 14.0
            // becomes 13.5.
            if (zoom > 0) zoom = zoom - 0.5f; // Enquadrar
             // When true the zoom-out is animated; otherwise the camera jumps straight to the
             // framed position.
             if (apenas_reduzir_zoom) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mMap.getCameraPosition().target, zoom));
            } else {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mMap.getCameraPosition().target, zoom));
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private VolleyCallbackParams calcularValoresVolleyCallback;
    private VolleyCallback prestadoresVolleyCallback;

    private VolleyCallback tipoVeiculoVolleyCallback;

    /**
     * Does nothing until a solicitation exists.
     */
    private void consultarSolicitacaoStatus() {
        if (objSolicitacaoCliente != null) {
            long solicitacaoId = objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID();
            String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/Solicitacoes";
            Map<String, String> params = new HashMap<>();
            params.put("clienteID", String.valueOf(usuarioId));
            // "A" together with the solicitation id narrows the query to that one solicitation.
            params.put("acompOuHist", "A");
            params.put("solicitacaoID", String.valueOf(solicitacaoId));
            int TIPO_SOLICITACOES_TODAS = 1;
            params.put("tipoSolicitacao", String.valueOf(TIPO_SOLICITACOES_TODAS));
            VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params,
                    solicitacaoStatusVolleyCallback, TAG, "SOLICITACAO_STATUS");
        }
    }

    private void consultarPrestadores() {
        // Vehicle pins are fetched on first use only; the nearby-provider request is sent without
        // waiting for them.
        if (sparseTipoVeiculoPin == null) {
            listarTipoVeiculos();
        }
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Prestador/PrestadoresProximos";
        Map<String, String> params = new HashMap<>();
        params.put("latitude", String.valueOf(mLatitude));
        params.put("longitude", String.valueOf(mLongitude));
        params.put("gravarClienteOnLine", String.valueOf(mGravarClienteOnLine));
        params.put("clienteID", String.valueOf(usuarioId));
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params,
                prestadoresVolleyCallback, TAG, "PRESTADOR_ATIVOS");
    }

    private void listarTipoVeiculos() {
        // Skips the request once the fragment is leaving or detached, since the response would
        // have no screen to update.
        if (isClosed()) {
            return;
        }
        String url = AppConfig.Defaults.getServerUrlWebservices() + "TipoVeiculo";
        HashMap<String, String> params = new HashMap<>();
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params,
                tipoVeiculoVolleyCallback, TAG, "TIPO_VEICULO_LISTAR");
    }

    /**
     * True when there is no activity, it is finishing, or this fragment is being removed, is
     * detached or is not added.
     */
    private boolean isClosed() {
        return getActivity() == null || getActivity().isFinishing() || isRemoving() || isDetached() || !isAdded();
    }

    private void calcularValores() {
        String url = AppConfig.Defaults.getServerUrlWebservices() + "ServicoItem/CalcularValores?simulacao=true";
        Map<String, String> params = new HashMap<>();
        params.put("distancia", String.valueOf(objSolicitacaoDestino.getDistanciaEstimada()));
        params.put("tempo", String.valueOf(objSolicitacaoDestino.getTempoEstimado()));
        params.put("clienteID", String.valueOf(usuarioId));
        params.put("latitude", objSolicitacaoDestino.getOrigemLat());
        params.put("longitude", objSolicitacaoDestino.getOrigemLon());
        params.put("quantidadeDestinos", String.valueOf(objSolicitacaoDestino.getQuantidadeDestinos()));
        params.put("origemCidade", objSolicitacaoDestino.getCidadeDesc());
        params.put("origemEstado", objSolicitacaoDestino.getEstadoSigla());
        params.put("ListaDestinoCidade", new Gson().toJson(objSolicitacaoDestino.getListDestCidades()));
        // A service item is sent only in mode 3 and only when one with a positive id is already
        // chosen; otherwise the server prices all items.
        if (mMode == 3 && objSolicitacaoDestino.getObjCalculoServicoItem() != null && objSolicitacaoDestino.getObjCalculoServicoItem().getServicoItemID() > 0) {
            params.put("servicoItemID", String.valueOf(objSolicitacaoDestino.getObjCalculoServicoItem().getServicoItemID()));
        }
        params.put("EnderecoOrigem", objSolicitacaoDestino.getOrigemEndereco());
        params.put("EnderecoDestino", objSolicitacaoDestino.getUltimoDestinoEndereco());
        params.put("Ambiente", "A");
        // Route fields are sent only when directions exist, and the raw JSON only when it is
        // present.
        if (objSolicitacaoDestino.getObjDirections() != null) {
            if (objSolicitacaoDestino.getObjDirections().getJsonObject() != null) {
                params.put("InformacoesDirections", objSolicitacaoDestino.getObjDirections().getJsonObject());
            }
            params.put("RotaSimulacao", objSolicitacaoDestino.getObjDirections().getPolylineEncoded());
            params.put("MapsApiID", String.valueOf(objSolicitacaoDestino.getObjDirections().getMapsApiId()));
        }
        if (objSolicitacaoDestino.getDataHoraAgendamento() != null) {
            params.put("DataHoraAgendamento", AppUtil.formatDateTimeWeb(objSolicitacaoDestino.getDataHoraAgendamento()));
        }
        params.put("somenteFavoritos", String.valueOf(objSolicitacaoDestino.isPrestadorFavorito()));

        // The token and mode at request time travel with the callback, so the response can be
        // matched to the destination and mode that produced it.
        Map<String, Object> paramsVolleyCallback = new HashMap<>();
        paramsVolleyCallback.put("PARAM_SOLICITACAO_DESTINO_TOKEN", objSolicitacaoDestino.getToken());
        paramsVolleyCallback.put("PARAM_MODE", mMode);
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params,
                calcularValoresVolleyCallback, paramsVolleyCallback, MapsFragment.TAG, "SERVICO_ITEM_LISTAR");
    }

}
