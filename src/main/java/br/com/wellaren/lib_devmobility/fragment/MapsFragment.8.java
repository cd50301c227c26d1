package br.com.wellaren.lib_devmobility.fragment;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.lib_devmobility.AppConfig;
import br.com.wellaren.lib_devmobility.BaseFragment;
import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.adapter.ServicoItemAdapter;
import br.com.wellaren.lib_devmobility.classe.CalculoServicoItem;
import br.com.wellaren.lib_devmobility.classe.ClienteTerceiro;
import br.com.wellaren.lib_devmobility.classe.Destino;
import br.com.wellaren.lib_devmobility.classe.FormaPagamento;
import br.com.wellaren.lib_devmobility.classe.MarkerPolyline;
import br.com.wellaren.lib_devmobility.classe.PrestadorMarker;
import br.com.wellaren.lib_devmobility.classe.PrestadorVeiculo;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoCliente;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoDestino;
import br.com.wellaren.lib_devmobility.location.Places;
import br.com.wellaren.lib_devmobility.ui.NavigationActivity;
import br.com.wellaren.lib_devmobility.util.AppUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.ui.IconGenerator;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import tr.xip.errorview.ErrorView;

public class MapsFragment extends BaseFragment implements OnMapReadyCallback {

    private final static int MODE_DESTINO = 1;
    private final static int MODE_ROTA = 2;
    private final static int MODE_RESUMO = 3;
    private final static int MODE_VIAGEM = 4;


    private NavigationActivity activity;
    private GoogleMap mMap;
    private Handler mHandler;
    private SharedPreferences sharedPreferences;

    //region MODE_DESTINO
    private ViewGroup cardBusca;
    private TextView textBusca;
    private ProgressBar progressBar;
    private ErrorView errorView;
    private FloatingActionButton btnLocalizacao;
    private RecyclerView recyclerViewEnderecoHistorico;
    private int mTentativa;
    ArrayList<Places> listEnderecosHistoricoDestino;
    private int mAlertaTipo;
    //endregion

    //region MODE_ROTA
    private ViewGroup layoutTipoServico;
    private RecyclerView recyclerView;
    private ServicoItemAdapter adapter;
    private Button btnValorSugerido;
    private TextView textDataHoraAgendamento;
    private ViewGroup layoutCodigoVerificador;
    private TextView textPrestadorChegouOrigem;
    private ViewGroup layoutEsperaTimer;
    //endregion

    //region MODE_RESUMO
    private ViewGroup layoutOrigem;
    private EditText editObservacao;
    private TextView textOrigemEndereco;
    private ImageView imgPin;
    //endregion

    //region MODE_VIAGEM
    private ViewGroup layoutViagem;
    private ImageButton btnChat;
    private FloatingActionButton btnShare;
    private Button btnTipoPagamento;
    private TextView textSaldoParcial;
    private View btnCupom;
    //endregion

    //region Prestador
    private ViewGroup layoutValorAtualizado;
    private TextView textValorAtualizado, textValorAtualizadoComplemento;
    private ImageButton btnViagemRefresh;
    private ProgressBar progressBarViagemRefresh;
    //endregion

    private SolicitacaoDestino objSolicitacaoDestino;
    private SolicitacaoCliente objSolicitacaoCliente;
    private PrestadorVeiculo objPrestadorVeiculo;
    private FormaPagamento objFormaPagamento;
    private ClienteTerceiro objClienteTerceiro;
    private Date dateDataHoraAgendamento;

    private HashMap<Long, PrestadorMarker> mHashMarker;
    private LongSparseArray<MarkerPolyline> mSparseDestinoMarker;
    private Polyline polyline, polylineOrigem;
    private Marker markerDistancePolyline, markerOrigem;


    private Runnable runnablePrestadorGps;
    private Runnable runnableSolicitacaoStatus;
    private Runnable runnablePrestadores;
    private Runnable runnableViagemTempo;
    private Runnable runnableBtnViagemRefresh;

    private int mMode, mSecondsRefreshSolicitacao;

    private boolean mModoPrevisaoViagemMeio;
    private boolean mModoPrevisaoViagemMeioPrevisao;
    private boolean flagConsultaPrevisaoViagemMeio;
    private boolean flagBounds;
    private int selectedIndexRestore;
    private boolean flagSelectedRestore;

    private void changeMode(int mode) {
        mMode = mode;
        if (mMap != null) {
            // clear() removes every marker and polyline from the map. The references below are
            // dropped so later drawing code recreates those objects instead of updating ones that
            // are no longer on the map.
            mMap.clear();
            mHashMarker = null;
            polyline = null;
            markerOrigem = null;
            mSparseDestinoMarker = null;
            markerDistancePolyline = null;
            removerListenerMapa();
        }

        progressBar.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        // The providers refresh runs only in MODE_DESTINO. It is cancelled on every mode change
        // and reposted only by that branch.
        mHandler.removeCallbacks(runnablePrestadores);

        if (mMode == MODE_DESTINO) {
            mTentativa = 1;
            textBusca.setText(R.string.maps_text_buscar);
            textBusca.setEnabled(true);
            cardBusca.setVisibility(View.VISIBLE);


            // The destination history is loaded only once. It is reloaded only when the adapter or
            // the list is missing, for example on first entry.
            if (recyclerViewEnderecoHistorico.getAdapter() == null || listEnderecosHistoricoDestino == null) {
                listarEnderecoHistoricoDestino();
            }

            layoutTipoServico.setVisibility(View.GONE);
            layoutOrigem.setVisibility(View.GONE);
            editObservacao.setVisibility(View.GONE);
            editObservacao.setText(null);
            imgPin.setVisibility(View.GONE);
            layoutViagem.setVisibility(View.GONE);
            btnChat.setVisibility(View.GONE);
            btnShare.hide();

            adapter = null;
            recyclerView.setAdapter(null);

            // This runs the location button's click handler as if it had been tapped.
            btnLocalizacao.callOnClick();

            setTsGps(sharedPreferences.getInt("TS_GPS_DISPONIVEL_CLIENTE", AppConfig.Defaults.TS_GPS));

            //region Prestadores
            handlerPost(runnablePrestadores, 0, false);
            //endregion

            if (objSolicitacaoCliente != null) {
                // Alert type 3 is shown only for status 12 when the request carries a Pix object.
                if (objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID() == 12L && objSolicitacaoCliente.getObjPix() != null) {
                    mAlertaTipo = 3;
                    showAlerta();
                }
            }
        } else if (mMode == MODE_ROTA) {
            cardBusca.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            layoutTipoServico.setVisibility(View.VISIBLE);
            layoutOrigem.setVisibility(View.GONE);
            editObservacao.setVisibility(View.GONE);
            editObservacao.setText(null);
            imgPin.setVisibility(View.GONE);
            layoutViagem.setVisibility(View.GONE);
            btnChat.setVisibility(View.GONE);
            btnShare.hide();

            limparServicos();

            exibirCupomCount(0);
            exibirDataAgendamento();

            // There are three paths here: a route with no destinations, a fresh directions fetch
            // when flagged, or a redraw from the polyline and calculated items already cached on
            // objSolicitacaoDestino.
            if (objSolicitacaoDestino.getLstDestino().isEmpty()) {
                modeRotaSemDestino();
            } else if (objSolicitacaoDestino.isFlagNewDirections()) {
                getDirections();
            } else {
                if (objSolicitacaoDestino.getPolyline() != null) {
                    // This is set before drawing so the camera fits the cached route once.
                    // printPolyline resets the flag.
                    flagBounds = true;
                    printPolyline(objSolicitacaoDestino.getPolyline());
                }

                if (TextUtils.isEmpty(objSolicitacaoDestino.getJsonLstCalculoServicoItem())) {
                    calcularValores();
                } else {
                    // The cached JSON is parsed back into the item list so the values are shown
                    // without recalculating them.
                    Type type = new TypeToken<ArrayList<CalculoServicoItem>>() {
                    }.getType();
                    List<CalculoServicoItem> list = new Gson().fromJson(objSolicitacaoDestino.getJsonLstCalculoServicoItem(), type);
                    exibirValores(list, true);
                    exibirFormaPagamento();
                    atualizarListaServicoItemPagamento();
                    atualizarValorDesconto();
                }
            }
        } else if (mMode == MODE_RESUMO) {
            cardBusca.setVisibility(View.GONE);
            layoutTipoServico.setVisibility(View.GONE);
            layoutOrigem.setVisibility(View.VISIBLE);

            imgPin.setVisibility(View.VISIBLE);
            layoutViagem.setVisibility(View.GONE);
            btnChat.setVisibility(View.GONE);
            btnShare.hide();

            if (!TextUtils.isEmpty(objSolicitacaoDestino.getNomeContato())) {
                editObservacao.setVisibility(View.VISIBLE);
                editObservacao.setText(objSolicitacaoDestino.getObservacao());
            }
            textOrigemEndereco.setText(objSolicitacaoDestino.getOrigemEndereco());
            // This dereferences mMap without a null check, so MODE_RESUMO assumes the map is
            // already ready. Zoom 18 frames the pickup pin closely so the user can adjust it with
            // the map listener added below.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(objSolicitacaoDestino.getOrigemAppLatLng().getLatLng(), 18f));

            adicionarListenerMapa();
        } else if (mMode == MODE_VIAGEM) {
            cardBusca.setVisibility(View.GONE);
            layoutTipoServico.setVisibility(View.GONE);
            layoutOrigem.setVisibility(View.GONE);
            editObservacao.setVisibility(View.GONE);
            editObservacao.setText(null);
            imgPin.setVisibility(View.GONE);
            layoutViagem.setVisibility(View.VISIBLE);
            if (sharedPreferences.getBoolean("EXIBE_CHAT", AppConfig.Defaults.EXIBE_CHAT)) {
                btnChat.setVisibility(View.VISIBLE);
            } else {
                btnChat.setVisibility(View.GONE);
            }
            btnShare.show();
            progressBarViagemRefresh.setVisibility(View.GONE);
            btnViagemRefresh.setVisibility(View.VISIBLE);
            mHandler.removeCallbacks(runnablePrestadores);

            if (objSolicitacaoCliente.getObjSolicitacao().isAguardando()) {
                showVerificarPrestadorChegouOrigem();
            } else if (objSolicitacaoCliente.getObjSolicitacao().isViagem()) {
                showEspera(false);
            }
            habilitaCodigoVerificacao();

            // Previews are queried when either of the two mid-trip preview modes is on.
            flagConsultaPrevisaoViagemMeio = (mModoPrevisaoViagemMeio || mModoPrevisaoViagemMeioPrevisao);

            if (objSolicitacaoCliente != null) {
                if (objPrestadorVeiculo == null) {
                    carregarDadosPrestador();
                } else {
                    exibirDadosPrestador();
                }
            } else {
                layoutViagem.setVisibility(View.GONE);
            }

            // This is 0 when there is no request, which selects the in-trip key. Only status 2
            // reads "TS_GPS".
            long statusSolicitacaoID = (objSolicitacaoCliente != null && objSolicitacaoCliente.getObjSolicitacao() != null) ? objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID() : 0;
            setTsGps(sharedPreferences.getInt(statusSolicitacaoID == 2L ? "TS_GPS" : "TS_GPS_EM_VIAGEM", AppConfig.Defaults.TS_GPS));

            // The delay is in milliseconds. For example, mSecondsRefreshSolicitacao = 15 gives
            // 15000.
            handlerPost(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * 1000, true);
        }

    }

    private Balloon balloon;

    /**
     * Any earlier balloon is dismissed first so at most one is on screen. A new one is built only
     * while the request is paused.
     */
    private void showEsperaBalloon(int delay) {
        if (balloon != null) {
            balloon.dismiss();
        }

        if (objSolicitacaoCliente != null && objSolicitacaoCliente.isPausadoAux()) {
            // The balloon auto-dismisses after 10000 ms (10 s). A width ratio of 0.7 means 70% of
            // the screen width, and an outside touch does not close it.
            balloon = new Balloon.Builder(activity.getApplicationContext())
                    .setArrowOrientation_2(ArrowOrientation.BOTTOM)
                    .setTextColor_2(ContextCompat.getColor(activity.getApplicationContext(), R.color.balloon_text))
                    .setBackgroundColor_2(ContextCompat.getColor(activity.getApplicationContext(), R.color.balloon_background))
                    .setBalloonAnimation_2(BalloonAnimation.FADE)
                    .setText_2(objSolicitacaoCliente.getMensagemExibidaAoEsperar(getResources()))
                    .setTextSize_2(12)
                    .setDismissWhenTouchOutside_2(false)
                    .setDismissWhenClicked_2(true)
                    .setAutoDismissDuration_2(10000)
                    .setPadding(8)
                    .setWidthRatio_2(0.7f)
                    .build();

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The show is posted with a delay. The mode is checked again because the user
                    // may have left MODE_VIAGEM before it runs.
                    if (balloon != null && mMode == MODE_VIAGEM) {
                        balloon.showAlignTop(layoutEsperaTimer);
                    }
                }
            }, delay);
        }
    }

    private void resetModeToDestino() {
        resetModeToDestino(true);
    }

    /**
     * The mode always ends in MODE_DESTINO. The flag only decides whether objSolicitacaoCliente is
     * dropped as well; false keeps the current request for the caller.
     */
    private void resetModeToDestino(boolean flagChangeMode) {
        objSolicitacaoDestino = null;
        objPrestadorVeiculo = null;
        objFormaPagamento = null;
        dateDataHoraAgendamento = null;

        objClienteTerceiro = null;
        if (flagChangeMode) {
            objSolicitacaoCliente = null;
        }

        // -1 together with a false flag means there is no previous service selection to restore.
        selectedIndexRestore = -1;
        flagSelectedRestore = false;

        limparServicos();
        btnTipoPagamento.setVisibility(View.VISIBLE);
        btnCupom.setVisibility(View.VISIBLE);
        textSaldoParcial.setVisibility(View.GONE);
        btnViagemRefresh.setEnabled(true);
        btnViagemRefresh.setImageResource(R.drawable.ic_baseline_sync_black_24dp);

        exibirFormaPagamento();

        textValorAtualizado.setText(null);
        textValorAtualizado.setVisibility(View.GONE);
        textValorAtualizadoComplemento.setVisibility(View.GONE);

        layoutValorAtualizado.setVisibility(View.GONE);
        textDataHoraAgendamento.setVisibility(View.GONE);
        btnValorSugerido.setVisibility(View.GONE);
        btnValorSugerido.setText(getString(R.string.maps_label_sugerir_valor));
        layoutCodigoVerificador.setVisibility(View.GONE);
        textPrestadorChegouOrigem.setVisibility(View.GONE);
        layoutEsperaTimer.setVisibility(View.GONE);

        limparDadosPrestador();

        // The timed tasks are cancelled before changeMode so none of them fires against the state
        // cleared above.
        mHandler.removeCallbacks(runnableViagemTempo);
        mHandler.removeCallbacks(runnablePrestadorGps);
        mHandler.removeCallbacks(runnableSolicitacaoStatus);
        mHandler.removeCallbacks(runnableBtnViagemRefresh);
        dismissProgressDialog();
        changeMode(MODE_DESTINO);
    }

    private void printPolyline(final List<LatLng> points) {
        // Any exception while drawing is only printed, so a failed draw leaves the map partly
        // updated rather than crashing.
        try {
            if (points != null && !points.isEmpty()) {
                float width = getResources().getDimension(R.dimen.maps_polyline);

                // This produces a dotted line whose gaps are 0.75 of the line width. For example,
                // a width of 8 px gives 6 px gaps.
                List<PatternItem> polylinePatternItems = Arrays.asList(new Dot(), new Gap(width * 0.75f));

                PolylineOptions polylineOptions = new PolylineOptions()
                        .width(width)
                        .color(Color.GRAY)
                        .geodesic(true)
                        .pattern(polylinePatternItems);

                // The main route line is created once per map clear. After that only its points
                // are replaced.
                if (polyline == null) {
                    polyline = mMap.addPolyline(new PolylineOptions()
                            .addAll(points)
                            .width(width)
                            .color(getResources().getColor(R.color.maps_polyline))
                            .geodesic(true)
                            .startCap(new RoundCap())
                            .endCap(new RoundCap()));
                } else {
                    polyline.setPoints(points);
                }

                // This is a one-shot flag, so the camera is fitted to the route only on the first
                // draw after it is set.
                if (flagBounds) {
                    flagBounds = false;
                    boundLocations(points, false);
                }

                if (mMode == MODE_ROTA) {
                    LatLng origemLatLng = objSolicitacaoDestino.getOrigemAppLatLng().getLatLng();
                    LatLng polylineLatLng = points.get(0);

                    mMap.addMarker(new MarkerOptions()
                            .position(origemLatLng)
                            .icon(AppUtil.bitmapDescriptorFromVector(activity, R.drawable.ic_maps_pin_origem)));

                    // When the route does not start exactly on the origin pin, a dotted connector
                    // joins the pin to the route's first point.
                    if (polylineLatLng != null && !origemLatLng.equals(polylineLatLng)) {
                        // polylineOptions is reused as a template for every dotted connector.
                        // add() appends to its point list, so the list must be cleared first, or
                        // each connector would also pass through the points of the earlier ones.
                        polylineOptions.getPoints().clear();
                        mMap.addPolyline(polylineOptions.add(origemLatLng, polylineLatLng));
                    }

                    for (int i = 0; i < objSolicitacaoDestino.getLstDestino().size(); i++) {
                        Destino d = objSolicitacaoDestino.getLstDestino().get(i);

                        LatLng destinoLatLng = d.getAppLatLng().getLatLng();
                        LatLng destinoLatLngPolyline;

                        // The last destination connects to the route's final point. Intermediate
                        // stops use their own stored polyline point, and a null point means no
                        // connector is drawn.
                        if (i == (objSolicitacaoDestino.getLstDestino().size() - 1)) {
                            destinoLatLngPolyline = points.get(points.size() - 1);
                        } else {
                            destinoLatLngPolyline = d.getLatLngPolyline();
                        }

                        mMap.addMarker(new MarkerOptions()
                                .position(destinoLatLng)
                                .icon(AppUtil.bitmapDescriptorFromVector(activity, R.drawable.ic_maps_pin_destino)));

                        if (destinoLatLngPolyline != null && !destinoLatLng.equals(destinoLatLngPolyline)) {
                            polylineOptions.getPoints().clear();
                            mMap.addPolyline(polylineOptions.add(destinoLatLng, destinoLatLngPolyline));
                        }
                    }

                    try {
                        // The distance label sits on the middle route point. For example, with 9
                        // points it uses index 4.
                        LatLng latLng = points.get(points.size() / 2);

                        IconGenerator iconGenerator = new IconGenerator(activity);
                        // The estimated distance is multiplied by 1000 and truncated to an int
                        // before formatting. For example, 2.3456 becomes 2345.
                        Bitmap bitmap = iconGenerator.makeIcon(AppUtil.getDistanceText(getResources(), (int) (objSolicitacaoDestino.getDistanciaEstimada() * 1000)));
                        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);

                        markerDistancePolyline = mMap.addMarker(new MarkerOptions()
                                .position(latLng)
                                .icon(bitmapDescriptor));
                    } catch (Exception e) {
                        // A failed label only leaves markerDistancePolyline null; the pins and
                        // connectors already added stay on the map.
                        e.printStackTrace();
                        markerDistancePolyline = null;
                    }
                } else if (mMode == MODE_VIAGEM) {
                    if (objSolicitacaoCliente.getObjSolicitacao().isAguardando()) {
                        LatLng origemLatLng = objSolicitacaoCliente.getObjSolicitacao().getOrigemAppLatLng().getLatLng();
                        // While waiting, the connector joins the origin pin to the route's last
                        // point.
                        LatLng polylineLatLng = points.get(points.size() - 1);

                        // The origin pin and its connector are redrawn only when no pin exists yet
                        // or when both latitude and longitude differ. This keeps the same objects
                        // across repeated GPS refreshes.
                        if (markerOrigem == null || (markerOrigem.getPosition().latitude != origemLatLng.latitude && markerOrigem.getPosition().longitude != origemLatLng.longitude)) {
                            if (markerOrigem != null) {
                                markerOrigem.remove();
                                markerOrigem = null;
                            }

                            if (polylineOrigem != null) {
                                polylineOrigem.remove();
                                polylineOrigem = null;
                            }

                            markerOrigem = mMap.addMarker(new MarkerOptions()
                                    .position(origemLatLng)
                                    .icon(AppUtil.bitmapDescriptorFromVector(activity, R.drawable.ic_maps_pin_origem)));

                            if (polylineLatLng != null && !origemLatLng.equals(polylineLatLng)) {
                                polylineOptions.getPoints().clear();
                                polylineOrigem = mMap.addPolyline(polylineOptions.add(origemLatLng, polylineLatLng));
                            }
                        }

                    } else if (objSolicitacaoCliente.getObjSolicitacao().isViagem()) {
                        BitmapDescriptor bitmapDescriptorDestino = AppUtil.bitmapDescriptorFromVector(activity, R.drawable.ic_maps_pin_destino);

                        // Once the trip is under way, the origin pin and its connector are
                        // removed.
                        if (markerOrigem != null) {
                            markerOrigem.remove();
                            markerOrigem = null;
                        }

                        if (polylineOrigem != null) {
                            polylineOrigem.remove();
                            polylineOrigem = null;
                        }

                        // The map is keyed by destination ID and is built once per map clear, so
                        // each destination keeps its pin and connector across refreshes.
                        if (mSparseDestinoMarker == null) {
                            mSparseDestinoMarker = new LongSparseArray<>();

                            for (Destino d : objSolicitacaoCliente.getLstDestino()) {
                                mSparseDestinoMarker.put(d.getDestinoID(), new MarkerPolyline());
                            }
                        }

                        for (int i = 0; i < objSolicitacaoCliente.getLstDestino().size(); i++) {
                            Destino d = objSolicitacaoCliente.getLstDestino().get(i);

                            LatLng doLatLng = d.getAppLatLng().getLatLng();
                            LatLng doLatLngPolyline;

                            if (i == (objSolicitacaoCliente.getLstDestino().size() - 1)) {
                                doLatLngPolyline = points.get(points.size() - 1);
                            } else {
                                doLatLngPolyline = d.getLatLngPolyline();
                            }

                            MarkerPolyline markerPolyline = mSparseDestinoMarker.get(d.getDestinoID());
                            // An ID that is not in the map, such as a destination added after it
                            // was built, gets a new holder, which is stored back below.
                            markerPolyline = (markerPolyline == null ? new MarkerPolyline() : markerPolyline);

                            // The same redraw rule as for the origin applies here. The destination
                            // pin and connector are rebuilt only when missing or when both
                            // coordinates differ; otherwise the existing objects stay on the map.
                            if (markerPolyline.getMarker() == null || (markerPolyline.getMarker().getPosition().latitude != doLatLng.latitude && markerPolyline.getMarker().getPosition().longitude != doLatLng.longitude)) {
                                if (markerPolyline.getMarker() != null) {
                                    markerPolyline.getMarker().remove();
                                    markerPolyline.setMarker(null);
                                }

                                if (markerPolyline.getPolyline() != null) {
                                    markerPolyline.getPolyline().remove();
                                    markerPolyline.setPolyline(null);
                                }

                                markerPolyline.setMarker(mMap.addMarker(new MarkerOptions()
                                        .position(doLatLng)
                                        .icon(bitmapDescriptorDestino)));

                                if (doLatLngPolyline != null && !doLatLng.equals(doLatLngPolyline)) {
                                    polylineOptions.getPoints().clear();
                                    markerPolyline.setPolyline(mMap.addPolyline(polylineOptions.add(doLatLng, doLatLngPolyline)));
                                }
                            }

                            mSparseDestinoMarker.put(d.getDestinoID(), markerPolyline);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
