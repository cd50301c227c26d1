package br.com.wellaren.lib_devmobility.fragment;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.lib_devmobility.AppConfig;
import br.com.wellaren.lib_devmobility.BaseFragment;
import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.classe.FormaPagamento;
import br.com.wellaren.lib_devmobility.classe.ModelAnuncios;
import br.com.wellaren.lib_devmobility.classe.PrestadorVeiculo;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoCliente;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoDestino;
import br.com.wellaren.lib_devmobility.ui.NavigationActivity;
import br.com.wellaren.lib_devmobility.util.SharedPreferencesUtil;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import tr.xip.errorview.ErrorView;

/**
 * Map screen hosted by NavigationActivity. The map loads asynchronously, so the map itself is only
 * usable from onMapReady, which runs after onCreateView has returned.
 */
public class MapsFragment extends BaseFragment implements OnMapReadyCallback {

    private NavigationActivity activity;
    private SharedPreferences sharedPreferences;

    private SupportMapFragment mapFragment;

    private ErrorView errorView;
    private ProgressBar progressBar;
    private ProgressBar progressBarViagemRefresh;
    private ImageView imgPin;
    private ImageView imgPrestador;
    private ImageView imgNivelPrestador;
    private ImageView imgPrestadoresFavoritos;
    private ViewGroup cardBusca;
    private ViewGroup cardAlerta;
    private ViewGroup layoutTipoServico;
    private ViewGroup layoutOrigem;
    private ViewGroup layoutViagem;
    private ViewGroup layoutSaldoPendente;
    private ViewGroup layoutEsperaTimer;
    private ViewGroup layoutViagemPrevisao;
    private ViewGroup layoutCodigoVerificador;
    private ViewGroup layoutValorAtualizado;
    private FloatingActionButton btnShare;
    private FloatingActionButton btnLocalizacao;
    private Button btnTipoPagamento;
    private View btnCupom;
    private Button btnRotaProximo;
    private Button btnOrigemProximo;
    private Button btnAlerta;
    private Button btnValorSugerido;
    private RecyclerView recyclerView;
    private RecyclerView recyclerViewEnderecoHistorico;
    private ImageButton btnTipoServicoHelp;
    private ImageButton btnChat;
    private ImageButton btnViagemRefresh;
    private ImageButton btnRecyclerLeft;
    private ImageButton btnRecyclerRight;
    private ImageButton btnRecyclerUp;
    private ImageButton btnRecyclerDown;
    private EditText editObservacao;
    private TextView textBusca;
    private TextView textTipoServico;
    private TextView textTipoServicoMensagem;
    private TextView textValorAtualizado;
    private TextView textValorAtualizadoComplemento;
    private TextView textBtnCupomCount;
    private TextView textOrigemMover;
    private TextView textOrigemEndereco;
    private TextView textPrestadorNome;
    private TextView textVeiculo;
    private TextView textVeiculoPlaca;
    private TextView textViagemPrevisao;
    private TextView textChegouTimer;
    private TextView textMsgChegouTimer;
    private TextView textSaldoParcial;
    private TextView textSaldoPendente;
    private TextView textPrestadorChegouOrigem;
    private TextView textAlerta;
    private TextView textDataHoraAgendamento;
    private TextView textCodigoVerificacao_1;
    private TextView textCodigoVerificacao_2;
    private TextView textCodigoVerificacao_3;
    private TextView textCodigoVerificacao_4;
    private ProgressBar progressBarChegouTimer;

    private int selectedIndexRestore;

    private Handler mHandler;
    private long mTimeRefreshDirections;
    private boolean mGeocodeMapaNativo;
    private boolean mModoPrevisaoViagemFinal;
    private boolean mModoPrevisaoViagemMeio;
    private boolean mModoPrevisaoViagemMeioPrevisao;
    private boolean mConsultaDirectionsViagemMeio;
    private boolean mConsultaDirectionsViagemFinal;
    private boolean mGravarClienteOnLine;

    private long usuarioId;
    private int mMode;
    private int mMapViewWidth;
    private int mMapViewHeight;

    private boolean mAbrirAgendamento;
    private boolean mAbrirViagemTerceiro;

    private ModelAnuncios objModelAnuncios;
    private SolicitacaoCliente objSolicitacaoCliente;
    private PrestadorVeiculo objPrestadorVeiculo;
    private SolicitacaoDestino objSolicitacaoDestino;
    private FormaPagamento objFormaPagamento;

    //  Click Listeners
    private View.OnClickListener btnLocationClickListener;
    private View.OnClickListener btnShareClickListener;
    private View.OnClickListener btnChatClickListener;
    private View.OnClickListener textBuscaClickListener;
    private View.OnClickListener btnTipoPagamentoClickListener;
    private View.OnClickListener btnCupomClickListener;
    private View.OnClickListener btnRotaProximoClickListener;
    private View.OnClickListener btnOrigemProximoClickListener;
    private View.OnClickListener btnViagemRefreshClickListener;
    private View.OnClickListener layoutViagemClickListener;
    private View.OnClickListener btnAlertaClickListener;
    private View.OnClickListener btnTipoServicoClickListener;
    private View.OnClickListener textDataAgendamentoClickListener;
    private View.OnClickListener btnValorSugeridoClickListener;

    private Runnable runnableGps;

    //  Receivers
    private BroadcastReceiver mStatusReceiver;
    private BroadcastReceiver mVerificarAvaliacaoReceiver;
    private BroadcastReceiver mAnuncioReceiver;
    private BroadcastReceiver mLocationReceiver;

    /**
     * Opens the plain map screen with neither scheduling nor third-party trip started.
     */
    public static MapsFragment newInstance(ModelAnuncios objModelAnuncios) {
        return newInstance(objModelAnuncios, false, false);
    }

    /**
     * The three argument keys written here must match the ones read in onCreate. The ad model is
     * stored with putSerializable, so ModelAnuncios must be Serializable.
     */
    public static MapsFragment newInstance(ModelAnuncios objModelAnuncios, boolean abrirAgendamento, boolean abrirTerceiro) {
        MapsFragment fragment = new MapsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ModelAnuncios.EXTRA_KEY, objModelAnuncios);
        args.putBoolean("EXTRA_ABRIR_AGENDAMENTO", abrirAgendamento);
        args.putBoolean("EXTRA_ABRIR_VIAGEM_TERCEIRO", abrirTerceiro);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are optional. Without them the ad model stays null and both open flags stay
        // false.
        if (getArguments() != null) {
            objModelAnuncios = (ModelAnuncios) getArguments().getSerializable(ModelAnuncios.EXTRA_KEY);
            mAbrirAgendamento = getArguments().getBoolean("EXTRA_ABRIR_AGENDAMENTO");
            mAbrirViagemTerceiro = getArguments().getBoolean("EXTRA_ABRIR_VIAGEM_TERCEIRO");
        }

        // Restore after recreation. Values saved earlier take precedence over the freshly built
        // defaults, and keys absent from the bundle fall back to 0 or null.
        if (savedInstanceState != null) {
            mMode = savedInstanceState.getInt("STATE_MODE");
            objSolicitacaoCliente = (SolicitacaoCliente) savedInstanceState.getSerializable("STATE_SOLICITACAO_CLIENTE");
            objPrestadorVeiculo = (PrestadorVeiculo) savedInstanceState.getSerializable("STATE_PRESTADOR_VEICULO");
            // The destination is read with getParcelable, unlike its neighbours. It must be saved
            // with putParcelable under this key, or the read yields null.
            objSolicitacaoDestino = (SolicitacaoDestino) savedInstanceState.getParcelable("STATE_SOLICITACAO_DESTINO");
            objFormaPagamento = (FormaPagamento) savedInstanceState.getSerializable("STATE_FORMA_PAGAMENTO");
            mMapViewWidth = savedInstanceState.getInt("STATE_MAP_VIEW_WIDTH");
            mMapViewHeight = savedInstanceState.getInt("STATE_MAP_VIEW_HEIGHT");
            // -1 means there is no remembered service selection, because an index of 0 is a valid
            // first item.
            selectedIndexRestore = savedInstanceState.getInt("STATE_CALCULO_SERVICO_ITEM_SELECTED_INDEX", -1);

            // Arguments survive recreation, so the flags read above would be true again after a
            // rotation. Clearing them keeps scheduling or the third-party trip from opening a
            // second time.
            mAbrirAgendamento = false;
            mAbrirViagemTerceiro = false;
        } else {
            // A first start always begins in mode 0.
            mMode = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(br.com.wellaren.lib_devmobility.R.layout.fragment_maps, container, false);
        // This fragment only works inside NavigationActivity. Any other host throws
        // ClassCastException here.
        activity = (NavigationActivity) getActivity();
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());
        // Stays 0 when no user id has been stored.
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);
        // The map is a child fragment declared in fragment_maps, so it must be looked up through
        // the child manager. getMapAsync returns at once and calls onMapReady later.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(br.com.wellaren.lib_devmobility.R.id.mapView);
        mapFragment.getMapAsync(this);

        //  Find View
        errorView = (ErrorView) view.findViewById(R.id.maps_error_footer);
        progressBar = (ProgressBar) view.findViewById(R.id.maps_progress);
        imgPin = (ImageView) view.findViewById(R.id.maps_img_pin);
        cardBusca = (ViewGroup) view.findViewById(R.id.maps_card_busca);
        textBusca = (TextView) view.findViewById(R.id.maps_text_busca);
        btnLocalizacao = (FloatingActionButton) view.findViewById(R.id.maps_btn_localizacao);
        btnShare = (FloatingActionButton) view.findViewById(R.id.maps_btn_share);
        layoutTipoServico = (ViewGroup) view.findViewById(R.id.maps_view_tipo_servico);
        layoutOrigem = (ViewGroup) view.findViewById(R.id.maps_view_origem);
        layoutViagem = (ViewGroup) view.findViewById(R.id.maps_view_viagem);
        recyclerView = (RecyclerView) view.findViewById(R.id.maps_recyclerView);
        btnTipoPagamento = (Button) view.findViewById(R.id.maps_btn_forma_pagamento);
        btnCupom = view.findViewById(R.id.maps_layout_btn_cupom);
        btnRotaProximo = (Button) view.findViewById(R.id.maps_btn_tipo_servico_proximo);
        btnOrigemProximo = (Button) view.findViewById(R.id.maps_btn_origem_proximo);
        btnTipoServicoHelp = (ImageButton) view.findViewById(R.id.maps_btn_tipo_servico_help);
        textTipoServico = (TextView) view.findViewById(R.id.maps_text_tipo_servico);
        textTipoServicoMensagem = (TextView) view.findViewById(R.id.maps_text_tipo_servico_mensagem);
        layoutValorAtualizado = (ViewGroup) view.findViewById(R.id.maps_layout_valor_atualizado);
        textValorAtualizado = (TextView) view.findViewById(R.id.maps_text_valor_atualizado);
        textValorAtualizadoComplemento = (TextView) view.findViewById(R.id.maps_text_valor_atualizado_complemento);
        textBtnCupomCount = (TextView) view.findViewById(R.id.maps_text_btn_cupom_count);
        textOrigemMover = (TextView) view.findViewById(R.id.maps_text_origem_mover);
        textOrigemEndereco = (TextView) view.findViewById(R.id.maps_text_origem_endereco);
        imgPrestador = (ImageView) view.findViewById(R.id.maps_img_viagem_prestador);
        textPrestadorNome = (TextView) view.findViewById(R.id.maps_text_viagem_prestador);
        textVeiculo = (TextView) view.findViewById(R.id.maps_text_viagem_veiculo);
        textVeiculoPlaca = (TextView) view.findViewById(R.id.maps_text_viagem_veiculo_placa);
        textViagemPrevisao = (TextView) view.findViewById(R.id.maps_text_viagem_previsao);
        textPrestadorChegouOrigem = (TextView) view.findViewById(R.id.maps_text_prestador_chegou_origem);
        btnViagemRefresh = (ImageButton) view.findViewById(R.id.maps_btn_viagem_refresh);
        progressBarViagemRefresh = (ProgressBar) view.findViewById(R.id.maps_progress_viagem_refresh);
        cardAlerta = (ViewGroup) view.findViewById(R.id.maps_aviso_card);
        textAlerta = (TextView) view.findViewById(R.id.maps_aviso_text);
        btnAlerta = (Button) view.findViewById(R.id.maps_aviso_btn);
        btnChat = (ImageButton) view.findViewById(R.id.maps_btn_chat);
        btnRecyclerLeft = (ImageButton) view.findViewById(R.id.maps_btn_recycler_view_left);
        btnRecyclerRight = (ImageButton) view.findViewById(R.id.maps_btn_recycler_view_right);
        btnRecyclerUp = (ImageButton) view.findViewById(R.id.maps_btn_recycler_view_up);
        btnRecyclerDown = (ImageButton) view.findViewById(R.id.maps_btn_recycler_view_down);
        recyclerViewEnderecoHistorico = (RecyclerView) view.findViewById(R.id.maps_recyclerView_endereco_historico);
        textSaldoParcial = (TextView) view.findViewById(R.id.maps_text_saldo_parcial);
        imgNivelPrestador = (ImageView) view.findViewById(R.id.maps_img_viagem_prestador_nivel);
        imgPrestadoresFavoritos = (ImageView) view.findViewById(R.id.maps_prestadores_favoritos);
        editObservacao = (EditText) view.findViewById(R.id.maps_ins_edit_observacao);
        textSaldoPendente = (TextView) view.findViewById(R.id.maps_text_valor_saldo_pendente);
        layoutSaldoPendente = (ViewGroup) view.findViewById(R.id.maps_layout_valor_saldo_pendente);
        // Needs recyclerView, which is assigned above, so this call must stay after that lookup.
        setupRecyclerViewServico();

        //  Cliente chegou Timer
        progressBarChegouTimer = (ProgressBar) view.findViewById(R.id.maps_progress_espera_timer);
        textChegouTimer = (TextView) view.findViewById(R.id.maps_text_espera_timer);
        textMsgChegouTimer = (TextView) view.findViewById(R.id.maps_text_msg_espera_timer);
        layoutEsperaTimer = (ViewGroup) view.findViewById(R.id.maps_layout_espera_timer);
        layoutViagemPrevisao = (ViewGroup) view.findViewById(R.id.maps_layout_viagem_previsao);
        layoutCodigoVerificador = (ViewGroup) view.findViewById(R.id.maps_layout_codigo_verificador);
        textDataHoraAgendamento = (TextView) view.findViewById(R.id.maps_text_data_agendamento);

        //  Código Verificador
        textCodigoVerificacao_1 = (TextView) view.findViewById(R.id.maps_text_codigo_verificacao_1);
        textCodigoVerificacao_2 = (TextView) view.findViewById(R.id.maps_text_codigo_verificacao_2);
        textCodigoVerificacao_3 = (TextView) view.findViewById(R.id.maps_text_codigo_verificacao_3);
        textCodigoVerificacao_4 = (TextView) view.findViewById(R.id.maps_text_codigo_verificacao_4);

        //  Valor Sugerido
        btnValorSugerido = (Button) view.findViewById(R.id.maps_btn_valor_sugerido);

        //  recyclerViewHistorico
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewEnderecoHistorico.setLayoutManager(linearLayoutManager);
        // The history list grows and shrinks with its data, so the size is not fixed.
        recyclerViewEnderecoHistorico.setHasFixedSize(false);
        recyclerViewEnderecoHistorico.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        //  Click Events
        textBusca.setOnClickListener(textBuscaClickListener);
        btnAlerta.setOnClickListener(btnAlertaClickListener);
        btnLocalizacao.setOnClickListener(btnLocationClickListener);
        btnShare.setOnClickListener(btnShareClickListener);
        btnChat.setOnClickListener(btnChatClickListener);
        btnTipoServicoHelp.setOnClickListener(btnTipoServicoClickListener);
        btnTipoPagamento.setOnClickListener(btnTipoPagamentoClickListener);
        btnCupom.setOnClickListener(btnCupomClickListener);
        btnRotaProximo.setOnClickListener(btnRotaProximoClickListener);
        btnOrigemProximo.setOnClickListener(btnOrigemProximoClickListener);
        btnViagemRefresh.setOnClickListener(btnViagemRefreshClickListener);
        layoutViagem.setOnClickListener(layoutViagemClickListener);
        textDataHoraAgendamento.setOnClickListener(textDataAgendamentoClickListener);

        //  Valor Sugerido
        btnValorSugerido.setOnClickListener(btnValorSugeridoClickListener);

        //  Handler
        mHandler = new Handler();
        mHandler.post(runnableGps);

        //  Carregar Preferências
        setTsGps(sharedPreferences.getInt("TS_GPS_DISPONIVEL_CLIENTE", AppConfig.Defaults.TS_GPS));
        mGeocodeMapaNativo = sharedPreferences.getBoolean("GEOCODE_MAPA_NATIVO", AppConfig.Defaults.GEOCODE_MAPA_NATIVO);
        String modoPrevisaoViagem = sharedPreferences.getString("MODO_PREVISAO_VIAGEM", AppConfig.Defaults.MODO_PREVISAO_VIAGEM);
        // The three flags are compared case-insensitively and at most one of them is true. Any
        // other value leaves all three false.
        mModoPrevisaoViagemFinal = modoPrevisaoViagem.equalsIgnoreCase("F");
        mModoPrevisaoViagemMeio = modoPrevisaoViagem.equalsIgnoreCase("M");
        mModoPrevisaoViagemMeioPrevisao = modoPrevisaoViagem.equalsIgnoreCase("MP");
        mConsultaDirectionsViagemMeio = sharedPreferences.getBoolean("CONSULTA_DIRECTIONS_VIAGEM_MEIO", AppConfig.Defaults.CONSULTA_DIRECTIONS_VIAGEM_MEIO);
        mConsultaDirectionsViagemFinal = sharedPreferences.getBoolean("CONSULTA_DIRECTIONS_VIAGEM_FINAL", AppConfig.Defaults.CONSULTA_DIRECTIONS_VIAGEM_FINAL);
        mGravarClienteOnLine = sharedPreferences.getBoolean("GRAVAR_CLIENTE_ONLINE", AppConfig.Defaults.GRAVAR_CLIENTE_ONLINE);
        // 60000 ms, one minute between route refreshes.
        mTimeRefreshDirections = 60000;
        
        //  Filters Receivers
        final IntentFilter statusFilter = new IntentFilter();
        statusFilter.addAction("ACTION_ATUALIZAR_SOLICITACAO");
        statusFilter.addAction("ACTION_ATUALIZAR_SOLICITACAO_CANCELADO");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mStatusReceiver, statusFilter);
        final IntentFilter verificarAvaliacaoFilter = new IntentFilter();
        verificarAvaliacaoFilter.addAction("ACTION_VERIFICAR_AVALIACAO");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mVerificarAvaliacaoReceiver, verificarAvaliacaoFilter);
        final IntentFilter anuncioFilter = new IntentFilter("ACTION_ANUNCIO_GET");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mAnuncioReceiver, anuncioFilter);
        final IntentFilter locationFilter = new IntentFilter("ACTION_ATUALIZAR_LOCATION");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mLocationReceiver, locationFilter);

        //  Default View Mode
        cardBusca.setVisibility(View.VISIBLE);
        textBusca.setText(R.string.msg_maps_config_processando);
        textBusca.setEnabled(false);
        btnValorSugerido.setVisibility(View.GONE);
        btnValorSugerido.setText(getString(R.string.maps_label_sugerir_valor));

        //  Carregar lista de tipos de veículo
        listarTipoVeiculos();

        //  Abrir Agendamento
        if (mAbrirAgendamento) startAgendamento(false);

        //  Abrir Viagem Terceiro
        else if (mAbrirViagemTerceiro) startViagemTerceiro(false);

        return view;
    }

}
