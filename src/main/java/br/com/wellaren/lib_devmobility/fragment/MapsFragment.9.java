package br.com.wellaren.lib_devmobility.fragment;

import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import br.com.wellaren.lib_devmobility.AppConfig;
import br.com.wellaren.lib_devmobility.BaseFragment;
import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.adapter.ServicoItemAdapter;
import br.com.wellaren.lib_devmobility.classe.CalculoServicoItem;
import br.com.wellaren.lib_devmobility.classe.FormaPagamento;
import br.com.wellaren.lib_devmobility.classe.GeoLocalizacao;
import br.com.wellaren.lib_devmobility.classe.PrestadorMarker;
import br.com.wellaren.lib_devmobility.classe.Promocao;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoCliente;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoDestino;
import br.com.wellaren.lib_devmobility.location.GeocodeRequest;
import br.com.wellaren.lib_devmobility.network.VolleyCallback;
import br.com.wellaren.lib_devmobility.network.VolleyCallbackParams;
import br.com.wellaren.lib_devmobility.network.VolleyController;
import br.com.wellaren.lib_devmobility.ui.NavigationActivity;
import br.com.wellaren.lib_devmobility.util.AppUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MapsFragment extends BaseFragment implements OnMapReadyCallback {
    private static final String TAG;

    private NavigationActivity activity;
    private SharedPreferences sharedPreferences;
    private long usuarioId;

    private SolicitacaoCliente objSolicitacaoCliente;
    private PrestadorMarker objPrestadorMarker;
    private HashMap<Long, PrestadorMarker> mHashMarker;

    private SolicitacaoDestino objSolicitacaoDestino;
    private FormaPagamento objFormaPagamento;
    private GeoLocalizacao currentGeo;

    private int mMilisecondsMoveCar;
    private long mTimeLastLocation;
    private boolean mGeocodeMapaNativo;

    private GoogleMap mMap;
    private Marker markerOrigem;
    private GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener;
    private GoogleMap.OnCameraIdleListener cameraIdleListener;

    private ServicoItemAdapter adapter;
    private Button btnTipoPagamento, btnValorSugerido;

    private View btnCupom;
    private TextView textBtnCupomCount;
    private TextView textSaldoParcial;
    private TextView textDataHoraAgendamento, textValorAtualizado, textValorAtualizadoComplemento;
    private ViewGroup layoutValorAtualizado;
    private ProgressBar progressBarViagemRefresh;
    private ImageButton btnViagemRefresh;
    private Runnable runnableBtnViagemRefresh;

    private LongSparseArray<Bitmap> sparseTipoVeiculoPin;

    private VolleyCallbackParams formaPagamentoVolleyCallback;
    private VolleyCallback renovarTokenGatewayVolleyCallback;
    private VolleyCallback cupomCountVolleyCallback;
    private VolleyCallback prestadorVolleyCallback;
    private GeocodeRequest.GeocodeCallback newGpsAddressCallback;

    private void carregarFormaPagamento(CalculoServicoItem objItem) {
        if (objItem == null) {
            objFormaPagamento = null;
            textSaldoParcial.setVisibility(View.GONE);
            exibirFormaPagamento();
            return;
        }

        // 2 = cliente faturado
        if (objItem.getTipoClienteID() == 2L) {
            objFormaPagamento = FormaPagamento.newFaturado(getResources());
            btnTipoPagamento.setVisibility(View.GONE);
            btnCupom.setVisibility(View.GONE);
        } else {
            // The previous method is cleared and shown empty first, so the button never shows a
            // method for another item while the request is running.
            textSaldoParcial.setVisibility(View.GONE);
            objFormaPagamento = null;
            exibirFormaPagamento();
            btnTipoPagamento.setVisibility(View.VISIBLE);
            btnCupom.setVisibility(View.VISIBLE);

            String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/UltimaFormaPagamento";

            Map<String, String> params = new HashMap<>();
            params.put("clienteID", String.valueOf(usuarioId));
            params.put("servicoItemID", String.valueOf(objItem.getServicoItemID()));
            params.put("latitude", objSolicitacaoDestino.getOrigemLat());
            params.put("longitude", objSolicitacaoDestino.getOrigemLon());

            // A suggested value above zero replaces the item total as the amount sent.
            if (objItem.getValorSugerido() > 0) {
                params.put("valor", String.valueOf(objItem.getValorSugerido()));
            } else {
                params.put("valor", String.valueOf(objItem.getValorTotal()));
            }

            // pix is sent as true only when there is at least one destination.
            params.put("pix", String.valueOf(!objSolicitacaoDestino.getLstDestino().isEmpty()));

            // A tipoPagamentoID of 0 means none chosen, and it is left out of the request.
            if (objSolicitacaoDestino.getTipoPagamentoID() != 0)
                params.put("tipoPagamentoID", String.valueOf(objSolicitacaoDestino.getTipoPagamentoID()));

            Map<String, Object> msgHeader = new HashMap<>();
            // The item ID is sent along with the request under PARAM_SERVICO_ITEM_ID.
            msgHeader.put("PARAM_SERVICO_ITEM_ID", objItem.getServicoItemID());

            VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, formaPagamentoVolleyCallback, msgHeader, TAG, "FORMA_PAGAMENTO_ULTIMA");
        }
    }

    private void exibirFormaPagamento() {
        final Resources res = getResources();

        if (objFormaPagamento != null) {
            btnTipoPagamento.setText(objFormaPagamento.getDescricao());
            btnTipoPagamento.setCompoundDrawablesWithIntrinsicBounds(null, null, ResourcesCompat.getDrawable(res, R.drawable.ic_forma_pagamento_arrow_24, null), null);

            // The arrow is set straight away. The icon, scaled to 16 dp, is added once Glide has
            // loaded it.
            if (!TextUtils.isEmpty(objFormaPagamento.getIcone())) {
                final int size = AppUtil.convertDpToPx(activity, 16);
                Glide.with(activity).asDrawable().load(objFormaPagamento.getIcone()).diskCacheStrategy(DiskCacheStrategy.RESOURCE).apply(new RequestOptions().override(size, size)).into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        btnTipoPagamento.setCompoundDrawablesWithIntrinsicBounds(resource, null, ResourcesCompat.getDrawable(res, R.drawable.ic_forma_pagamento_arrow_24, null), null);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
            }
        } else {
            btnTipoPagamento.setText(R.string.maps_btn_forma_pagamento);
            btnTipoPagamento.setCompoundDrawablesWithIntrinsicBounds(null, null, ResourcesCompat.getDrawable(res, R.drawable.ic_forma_pagamento_arrow_24, null), null);
        }

        // Both branches end by passing the current method, or null, to the item list.
        atualizarListaServicoItemPagamento();
    }

    private void atualizarValorDesconto() {
        if (adapter != null && adapter.getSelectedItem() != null) {
            atualizarValorDesconto(adapter.getSelectedItem());
        }
    }

    private void atualizarValorDesconto(CalculoServicoItem objItem) {
        Promocao objPromocao = objSolicitacaoDestino.getObjPromocao();

        if (objPromocao == null) {
            textValorAtualizado.setVisibility(View.GONE);
            textValorAtualizadoComplemento.setVisibility(View.GONE);
            layoutValorAtualizado.setVisibility(View.GONE);
        } else {
            String msgAlerta = "";

            if (objPromocao != null && objItem != null) {
                // With no payment method chosen, the alert is checked for tipoPagamentoID 0.
                long tipoPagamentoID = 0;

                if (objFormaPagamento != null)
                    tipoPagamentoID = objFormaPagamento.getTipoPagamentoID();

                msgAlerta = objPromocao.getMsgAlerta(getResources(), tipoPagamentoID, objItem.getServicoItemID(), objItem.getValorTotal());
            }

            // An alert message takes priority over the discount text, and only the complement line
            // shows it.
            if (!TextUtils.isEmpty(msgAlerta)) {
                textValorAtualizado.setVisibility(View.GONE);
                textValorAtualizadoComplemento.setVisibility(View.VISIBLE);
                layoutValorAtualizado.setVisibility(View.VISIBLE);
                textValorAtualizadoComplemento.setText(msgAlerta);
            } else {
                textValorAtualizado.setText(objPromocao.getTextDesconto(getResources(), objItem));
                textValorAtualizadoComplemento.setText(objPromocao.getTextDescontoComplemento(getResources(), objItem));
                textValorAtualizado.setVisibility(View.VISIBLE);
                // The complement line is hidden when the promotion gives it no text.
                textValorAtualizadoComplemento.setVisibility(TextUtils.isEmpty(textValorAtualizadoComplemento.getText()) ? View.GONE : View.VISIBLE);
                layoutValorAtualizado.setVisibility(View.VISIBLE);
            }
        }
    }

    private void carregarCupomCount() {
        // The badge is cleared before the request so an old count isn't shown while loading.
        exibirCupomCount(0);

        String url = AppConfig.Defaults.getServerUrlWebservices() + "Promocao/Count";

        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(usuarioId));
        params.put("cidade", objSolicitacaoDestino.getCidadeDesc());
        params.put("estado", objSolicitacaoDestino.getEstadoSigla());

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, cupomCountVolleyCallback, TAG, "CUPOM_COUNT");
    }

    private void exibirCupomCount(int count) {
        // Zero or a negative count hides the badge.
        if (count > 0) {
            textBtnCupomCount.setVisibility(View.VISIBLE);
            textBtnCupomCount.setText(getResources().getQuantityString(R.plurals.promocao_disponiveis, count, count));
        } else {
            textBtnCupomCount.setVisibility(View.GONE);
            textBtnCupomCount.setText(null);
        }
    }

    private void exibirDataAgendamento() {
        Date dataHoraAgendamento = objSolicitacaoDestino.getDataHoraAgendamento();

        if (dataHoraAgendamento != null) {
            textDataHoraAgendamento.setVisibility(View.VISIBLE);
            textDataHoraAgendamento.setText(getString(R.string.destino_text_data_hora_agendamento, AppUtil.formatDateTime(dataHoraAgendamento, "dd/MM/yyyy HH:mm")));
        } else {
            textDataHoraAgendamento.setVisibility(View.GONE);
            textDataHoraAgendamento.setText(null);
        }
    }

    private void atualizarListaServicoItemPagamento() {
        if (adapter != null)
            adapter.atualizarPagamento(objFormaPagamento);
    }

    private void modeRotaSemDestino() {
        calcularValores();

        LatLng origemLatLng = objSolicitacaoDestino.getOrigemAppLatLng().getLatLng();

        // Move a câmera para a origem e aplica o zoom
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(origemLatLng, 14f));

        markerOrigem = mMap.addMarker(new MarkerOptions().position(origemLatLng).icon(AppUtil.bitmapDescriptorFromVector(activity, R.drawable.ic_maps_pin_origem)));
    }

    private void VerificaValorSugerido(CalculoServicoItem objItem) {
        // The suggest-value button is shown only when the item allows it and there is at least one
        // destination.
        if (objItem.isPermiteClienteSugerirValor() && objSolicitacaoDestino != null && !objSolicitacaoDestino.getLstDestino().isEmpty()) {
            if (objItem.getValorSugerido() > 0) {
                // Shows the suggested amount once one is set. Otherwise it invites the user to
                // suggest one.
                btnValorSugerido.setText(String.format(getString(R.string.maps_label_valor_sugerido), String.format(getString(R.string.valor), getString(R.string.moeda), objItem.getValorSugerido())));
            } else {
                btnValorSugerido.setText(getString(R.string.maps_label_sugerir_valor));
            }
            btnValorSugerido.setVisibility(View.VISIBLE);
        } else {
            btnValorSugerido.setVisibility(View.GONE);
        }
    }

    private void RenovarTokenGateway(String gatewayID) {
        // The progress dialog is shown before the POST is sent.
        showProgressDialog(activity, "", getString(R.string.msg_solicitacao_criar_processando), true);

        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cartao/RenovarTokenGateway";

        Map<String, String> params = new HashMap<>();
        params.put("gatewayToken", gatewayID);

        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, renovarTokenGatewayVolleyCallback, TAG, "GATEWAY_TOKEN_RENOVAR");
    }

    private void adicionarListenerMapa() {
        mMap.setOnCameraIdleListener(cameraIdleListener);
        mMap.setOnCameraMoveStartedListener(cameraMoveStartedListener);
    }

    /**
     * Clearing both listeners stops camera moves made by the code from triggering the idle
     * handling. adicionarListenerMapa puts them back.
     */
    private void removerListenerMapa() {
        mMap.setOnCameraIdleListener(null);
        mMap.setOnCameraMoveStartedListener(null);
    }

    @MainThread
    private void addChangeMarkerPrestador(PrestadorMarker objPrestadorMarker) {
        // The first location creates the marker directly at its position. Later locations animate
        // it from where it is.
        if (this.objPrestadorMarker.getMarker() == null) {
            this.objPrestadorMarker.setMarker(createMarker(this.objPrestadorMarker));
        } else {
            setMarkerIcon(objPrestadorMarker, this.objPrestadorMarker.getMarker());
            changePositionSmoothly(this.objPrestadorMarker.getMarker(), objPrestadorMarker.getAppLatLng().getLatLng());
        }
    }

    private void changePositionSmoothly(final Marker marker, final LatLng innerLatLng) {
        if (marker == null)
            return;

        // The animation runs from 0 to 100 so each frame can move the marker by its share of the
        // total distance. The deltas are measured once, from the marker's position at start.
        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 100);

        final float[] previousStep = {0};
        final double deltaLatitude = innerLatLng.latitude - marker.getPosition().latitude;
        final double deltaLongitude = innerLatLng.longitude - marker.getPosition().longitude;

        // mMilisecondsMoveCar sets how long one position update takes to glide.
        valueAnimator.setDuration(mMilisecondsMoveCar);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Only the progress since the last frame is applied, relative to the marker's
                // current position. If the value goes 30 to 45 with deltaLatitude 0.002, the
                // marker moves 15 * 0.002 / 100 = 0.0003. The steps add up to 100, so the last
                // frame lands on the target. Two animations running on the same marker add their
                // moves together.
                float deltaStep = (float) valueAnimator.getAnimatedValue() - previousStep[0];
                previousStep[0] = (float) valueAnimator.getAnimatedValue();

                LatLng nextPosition = new LatLng(marker.getPosition().latitude + deltaStep * deltaLatitude * 1.0 / 100
                        , marker.getPosition().longitude + deltaStep * deltaLongitude * 1.0 / 100);

                float bearing = AppUtil.bearingBetweenLocations(marker.getPosition(), nextPosition);
                // A negative bearing is not applied, so the marker keeps its previous rotation.
                if (bearing >= 0) {
                    marker.setRotation(bearing);
                }
                marker.setPosition(nextPosition);
            }
        });

        valueAnimator.start();
    }

    private Marker createMarker(final PrestadorMarker objPrestadorMarker) {

        LatLng newPos = objPrestadorMarker.getAppLatLng().getLatLng();

        Marker marker = mMap.addMarker(new MarkerOptions()
                .position(newPos)
                .anchor(0.5f, 0.5f)
                .flat(true)
        );

        setMarkerIcon(objPrestadorMarker, marker);

        return marker;
    }

    private void updateMarker(PrestadorMarker objPrestadorMarker) {
        setMarkerIcon(objPrestadorMarker, objPrestadorMarker.getMarker());
        changePositionSmoothly(objPrestadorMarker.getMarker(), objPrestadorMarker.getAppLatLng().getLatLng());
    }

    private void setMarkerIcon(PrestadorMarker objPrestadorMarker, Marker marker) {
        // Nothing is done until the pin cache exists. updateAllMarkersIcon can then apply pins to
        // markers created earlier.
        if (sparseTipoVeiculoPin != null && !objPrestadorMarker.isPinBitmap()) {
            Bitmap bitmap = sparseTipoVeiculoPin.get(objPrestadorMarker.getTipoVeiculoId());
            if (bitmap != null)
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));

            // The flag is set once the cache exists, even when it has no bitmap for this vehicle
            // type. Later calls then skip this marker.
            objPrestadorMarker.setPinBitmap(true);
        }
    }

    /**
     * Goes through every provider marker plus the assigned one. Only markers still without a pin
     * are changed.
     */
    private void updateAllMarkersIcon() {
        if (mHashMarker != null) {
            for (PrestadorMarker p : mHashMarker.values()) {
                if (p != null && p.getMarker() != null)
                    setMarkerIcon(p, p.getMarker());
            }
        }

        if (objPrestadorMarker != null && objPrestadorMarker.getMarker() != null) {
            setMarkerIcon(objPrestadorMarker, objPrestadorMarker.getMarker());
        }
    }

    private void getNewAddressFromLocation(LatLng latLng) {
        GeocodeRequest.getGeocode(activity, TAG,
                latLng.latitude, latLng.longitude, newGpsAddressCallback, null, true, mGeocodeMapaNativo);
    }

    private void processLocation(GeoLocalizacao objGeoLocalizacao, boolean chamadaPeloComando) {
        // Only locations for the current request are used. A location from another request only
        // resets the refresh button, and only when the user asked for it.
        if (objPrestadorMarker != null && objSolicitacaoCliente != null && objGeoLocalizacao.getSolicitacaoID() == objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()) {
            if (currentGeo == null) {
                currentGeo = objGeoLocalizacao;
            } else if (objGeoLocalizacao.getTempo() > currentGeo.getTempo()) {
                currentGeo = objGeoLocalizacao;
            } else {
                // After a manual refresh that brings nothing new, the button is greyed and
                // disabled. runnableBtnViagemRefresh is posted 60 000 ms later.
                if (chamadaPeloComando) {
                    progressBarViagemRefresh.setVisibility(View.GONE);
                    btnViagemRefresh.setVisibility(View.VISIBLE);
                    btnViagemRefresh.setEnabled(false);
                    btnViagemRefresh.setImageResource(R.drawable.ic_baseline_sync_gray_24dp);
                    handlerPost(runnableBtnViagemRefresh, 60_000, true);
                }
                return;
            }

            // Registra o horário da última localização
            mTimeLastLocation = System.currentTimeMillis();
            if (activity != null) {
                objPrestadorMarker.setLatLng(objGeoLocalizacao.getLatLng());
                addChangeMarkerPrestador(objPrestadorMarker);

                // Atualiza a Direção
                if (chamadaPeloComando)
                    getDirections(true);
                else
                    shouldAndCallDirections();
            }
        } else if (chamadaPeloComando) {
            progressBarViagemRefresh.setVisibility(View.GONE);
            btnViagemRefresh.setVisibility(View.VISIBLE);
            btnViagemRefresh.setEnabled(false);
            btnViagemRefresh.setImageResource(R.drawable.ic_baseline_sync_gray_24dp);
            handlerPost(runnableBtnViagemRefresh, 60_000, true);
        }
    }

    private void carregarDadosPrestador() {
        // Old provider data is cleared before the new request is made.
        limparDadosPrestador();

        String url = AppConfig.Defaults.getServerUrlWebservices() + "Prestador/PrestadorViagem";

        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getPrestadorID()));
        // clienteID is sent only when favourite providers are in use and the client has some.
        // USUARIO_ID falls back to 0.
        if (sharedPreferences.getBoolean("UTILIZA_PRESTADORES_FAVORITOS", false) && sharedPreferences.getBoolean("POSSUI_PRESTADORES_FAVORITOS", false))
            params.put("clienteID", String.valueOf(sharedPreferences.getLong("USUARIO_ID", 0)));

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, prestadorVolleyCallback, TAG, "PRESTADOR_CONSULTAR");
    }

}
