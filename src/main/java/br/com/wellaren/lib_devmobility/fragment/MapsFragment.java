package br.com.wellaren.lib_devmobility.fragment;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import br.com.wellaren.lib_devmobility.BaseFragment;
import br.com.wellaren.lib_devmobility.adapter.ServicoItemAdapter;
import br.com.wellaren.lib_devmobility.classe.ClienteTerceiro;
import br.com.wellaren.lib_devmobility.classe.FormaPagamento;
import br.com.wellaren.lib_devmobility.classe.GeoLocalizacao;
import br.com.wellaren.lib_devmobility.classe.MarkerPolyline;
import br.com.wellaren.lib_devmobility.classe.ModelAnuncios;
import br.com.wellaren.lib_devmobility.classe.PrestadorMarker;
import br.com.wellaren.lib_devmobility.classe.PrestadorVeiculo;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoCliente;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoDestino;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoIDs;
import br.com.wellaren.lib_devmobility.generic.RecyclerViewListenerHack;
import br.com.wellaren.lib_devmobility.location.DirectionsRequest;
import br.com.wellaren.lib_devmobility.location.GeocodeRequest;
import br.com.wellaren.lib_devmobility.location.Places;
import br.com.wellaren.lib_devmobility.network.VolleyCallback;
import br.com.wellaren.lib_devmobility.network.VolleyCallbackParams;
import br.com.wellaren.lib_devmobility.service.GpsServiceBind;
import br.com.wellaren.lib_devmobility.ui.NavigationActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.skydoves.balloon.Balloon;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import tr.xip.errorview.ErrorView;

/**
 * Implements OnMapReadyCallback, so the GoogleMap is handed over asynchronously through
 * onMapReady. mMap is null until that callback runs.
 */
public class MapsFragment extends BaseFragment implements OnMapReadyCallback {
    private static final String TAG = MapsFragment.class.getSimpleName();

    private static final String PARAM_MODE =
            "PARAM_MODE";
    private static final String PARAM_CAMPO_ENDERECO =
            "PARAM_CAMPO_ENDERECO";
    private static final String PARAM_INDEX =
            "PARAM_INDEX";
    private static final String PARAM_SERVICO_ITEM_ID =
            "PARAM_SERVICO_ITEM_ID";
    private static final String PARAM_ATUALIZAR_ROTA =
            "PARAM_ATUALIZAR_ROTA";
    private static final String PARAM_SOLICITACAO_DESTINO_TOKEN =
            "PARAM_SOLICITACAO_DESTINO_TOKEN";

    /**
     * These modes are plain ints, not an enum, so nothing stops mMode from taking another value.
     * MODE_CHECK is 0, the default for an int field, so mMode reads as MODE_CHECK until something
     * assigns it.
     */
    private static final int MODE_CHECK = 0;
    private static final int MODE_DESTINO = 1;
    private static final int MODE_ROTA = 2;
    private static final int MODE_ORIGEM = 3;
    private static final int MODE_VIAGEM = 4;

    /**
     * This code is public, so callers outside this class can depend on its value. Changing it
     * means they must change too.
     */
    public static final int REQUEST_ENDERECO = 1001;
    private static final int REQUEST_TIPO_PAGAMENTO = 1002;
    private static final int REQUEST_SOLICITANDO = 1003;
    private static final int REQUEST_ANDAMENTO = 1004;
    private static final int REQUEST_AVALIACAO_PENDENTE = 1005;
    private static final int REQUEST_TARIFA_DINAMICA_CONFIRMA = 1006;
    private static final int REQUEST_PROMOCAO = 1007;
    private static final int REQUEST_CARTAO_COMPLEMENTO = 1008;
    private static final int REQUEST_PIX = 1009;
    private static final int REQUEST_DATA_AGENDAMENTO = 1010;
    private static final int REQUEST_ALTERADO_VALOR = 1011;
    private static final int REQUEST_VALOR_SUGERIDO = 1012;
    private static final int REQUEST_CLIENTE_TERCEIRO = 1013;
    /**
     * All request codes must stay distinct, because a returned result is told apart only by its
     * code. AndroidX fragments accept request codes only up to 0xFFFF (65535), so the range 1001
     * to 1014 is well inside that limit.
     */
    private static final int REQUEST_GETNET_DEVICE_FINGERPRINT= 1014;


    /**
     * ALERTA_ values reuse 1 and 2, which are also the ENDERECO_ values below. Values from the two
     * sets must not be compared with each other.
     */
    private static final int ALERTA_CONEXAO = 1;
    private static final int ALERTA_AVALIACAO = 2;
    private static final int ALERTA_PIX = 3;
    private static final int TENTATIVAS_QTDE = 5;
    /**
     * ENDERECO_ORIGEM and ENDERECO_DESTINO overlap numerically with ALERTA_CONEXAO and
     * ALERTA_AVALIACAO.
     */
    private static final int ENDERECO_ORIGEM = 1;
    private static final int ENDERECO_DESTINO = 2;
    /**
     * These extra keys are public and form the contract with other components. Renaming a value
     * breaks senders or receivers that still use the old string.
     */
    public static final String EXTRA_APPLATLNG_ORIGEM = "EXTRA_APPLATLNG_ORIGEM";
    public static final String EXTRA_APPLATLNG_DESTINO = "EXTRA_APPLATLNG_DESTINO";
    public static final String EXTRA_ENDERECO_ALTERADO = "EXTRA_ENDERECO_ALTERADO";
    public static final String EXTRA_DIRECTIONS_TIPO = "EXTRA_DIRECTIONS_TIPO";
    public static final String EXTRA_ABRIR_AGENDAMENTO = "EXTRA_ABRIR_AGENDAMENTO";
    public static final String EXTRA_ABRIR_VIAGEM_TERCEIRO = "EXTRA_ABRIR_VIAGEM_TERCEIRO";
    public static final String EXTRA_CANCELADO = "EXTRA_CANCELADO";
    public static final String EXTRA_TRANSBORDO_SERVICO = "EXTRA_TRANSBORDO_SERVICO";


    /**
     * Every key needs its own string; a duplicate would make two values overwrite each other in
     * the same Bundle.
     */
    private static final String STATE_MODE =
            "STATE_MODE";
    private static final String STATE_CALCULO_SERVICO_ITEM_SELECTED_INDEX =
            "STATE_CALCULO_SERVICO_ITEM_SELECTED_INDEX";
    private static final String STATE_FORMA_PAGAMENTO =
            "STATE_FORMA_PAGAMENTO";
    private static final String STATE_SOLICITACAO_CLIENTE =
            "STATE_SOLICITACAO_CLIENTE";
    private static final String STATE_SOLICITACAO_DESTINO =
            "STATE_SOLICITACAO_DESTINO";
    private static final String STATE_PRESTADOR_VEICULO =
            "STATE_PRESTADOR_VEICULO";
    private static final String STATE_MAP_VIEW_WIDTH =
            "STATE_MAP_VIEW_WIDTH";
    private static final String STATE_MAP_VIEW_HEIGHT =
            "STATE_MAP_VIEW_HEIGHT";

    /**
     * This is final but has no initializer here, so Java requires every constructor to assign it
     * exactly once.
     */
    private final int offSetTimerEspera;

    private NavigationActivity activity;
    private GoogleMap mMap;
    private SupportMapFragment mapFragment;
    private FormaPagamento objFormaPagamento;
    private Date dateDataHoraAgendamento;
    private PrestadorMarker objPrestadorMarker;
    private SolicitacaoCliente objSolicitacaoCliente;
    private SolicitacaoDestino objSolicitacaoDestino;
    private PrestadorVeiculo objPrestadorVeiculo;
    private ModelAnuncios objModelAnuncios;
    private GeoLocalizacao currentGeo;
    private ClienteTerceiro objClienteTerceiro;
    private List<SolicitacaoIDs> listSolicitacaoIDs;
    private int mSecondsRefresh;
    private int mSecondsRefreshPrestador;
    private int mSecondsRefreshPrestadores;
    private int mSecondsRefreshSolicitacao;
    private int mMilisecondsMoveCar;
    /**
     * An int field starts at 0, and 0 is none of the ALERTA_ values (1 to 3).
     */
    private int mAlertaTipo;
    private long mTimeLastDirections;
    /**
     * These long timestamps start at 0 until first assigned. Any elapsed-time check against them
     * will see a very large gap on its first run.
     */
    private long mTimeLastLocation;
    private long mTimeRefreshDirections;
    private int mDirectionsDurationValue;
    /**
     * This is final with no initializer, so every constructor must assign it exactly once. It
     * cannot be changed later at run time.
     */
    private final long mTimeRefreshDirectionsTime;
    /**
     * Same rule as the field above: it must be assigned once in each constructor and is fixed
     * afterwards.
     */
    private final long mTimeRefreshBtnViagemRefresh;
    private double mLatitude;
    private double mLongitude;
    private Handler mHandler;
    private boolean flagBounds;
    private boolean mModoPrevisaoViagemFinal;
    private boolean mGeocodeMapaNativo;
    private boolean mModoPrevisaoViagemMeio;
    private boolean mModoPrevisaoViagemMeioPrevisao;
    private boolean flagSelectedRestore;
    private int selectedIndexRestore;
    private int mMode;
    private boolean flagUsuarioMoveuMapa;
    private long usuarioId;
    /**
     * Uses a HashMap with boxed Long keys, unlike the LongSparseArray fields below, which key on
     * primitive longs without boxing.
     */
    private HashMap<Long, PrestadorMarker> mHashMarker;
    /**
     * LongSparseArray keeps its keys sorted and looks them up by binary search. It is suited to
     * small maps keyed by long ids.
     */
    private LongSparseArray<MarkerPolyline> mSparseDestinoMarker;
    /**
     * This is static, so one value is shared by every instance of this fragment. It also outlives
     * any single instance.
     */
    public static boolean mResume;
    private boolean mGravarClienteOnLine;
    private boolean mConsultaDirectionsViagemMeio;
    private boolean mConsultaDirectionsViagemFinal;
    private boolean flagConsultaPrevisaoViagemMeio;
    private LongSparseArray<Bitmap> sparseTipoVeiculoPin;
    private int mTentativa;

    private ProgressBar progressBar;
    private ImageView imgPin;
    private ImageView imgPrestador;
    private ImageView imgNivelPrestador;
    private ImageButton btnChat;
    private TextView textBusca;
    private EditText editObservacao;
    private Button btnTipoPagamento;
    private Button btnAlerta;
    private FloatingActionButton btnLocalizacao;
    private ImageButton btnRecyclerUp;
    private ImageButton btnRecyclerDown;
    private ImageButton btnRecyclerLeft;
    private ImageButton btnRecyclerRight;
    private ImageButton btnTipoServicoHelp;
    private ImageButton btnViagemRefresh;
    private Button btnRotaProximo;
    private Button btnOrigemProximo;
    private Button btnValorSugerido;
    private ImageView imgPrestadoresFavoritos;
    private FloatingActionButton btnShare;
    private View btnCupom;
    private TextView textBtnCupomCount;
    private ViewGroup cardBusca;
    private ViewGroup cardAlerta;
    private ViewGroup layoutOrigem;
    private ViewGroup layoutViagem;
    private ViewGroup layoutViagemPrevisao;
    private ViewGroup layoutTipoServico;
    private ViewGroup layoutCodigoVerificador;
    private ViewGroup layoutEsperaTimer;
    private ViewGroup layoutSaldoPendente;
    private ViewGroup layoutValorAtualizado;
    private TextView textVeiculo;
    private TextView textVeiculoPlaca;
    private TextView textSaldoPendente;
    private TextView textTipoServico;
    private TextView textTipoServicoMensagem;
    private TextView textOrigemMover;
    private TextView textOrigemEndereco;
    private TextView textPrestadorNome;
    private TextView textPrestadorChegouOrigem;
    private TextView textViagemPrevisao;
    private TextView textMsgChegouTimer;
    private TextView textChegouTimer;
    private TextView textDataHoraAgendamento;
    private TextView textAlerta;
    private TextView textCodigoVerificacao_1;
    private TextView textCodigoVerificacao_2;
    private TextView textCodigoVerificacao_3;
    private TextView textCodigoVerificacao_4;
    private TextView textSaldoParcial;
    private TextView textValorAtualizado;
    private TextView textValorAtualizadoComplemento;
    private ProgressBar progressBarChegouTimer;
    private ProgressBar progressBarViagemRefresh;
    private BroadcastReceiver mStatusReceiver;
    private BroadcastReceiver mVerificarAvaliacaoReceiver;
    private BroadcastReceiver mAnuncioReceiver;
    private BroadcastReceiver mLocationReceiver;

    private Balloon balloon;
    private Polyline polyline;
    private Marker markerOrigem;
    private Polyline polylineOrigem;
    private Marker markerDistancePolyline;


    ArrayList<Places> listEnderecosHistoricoDestino;
    ArrayList<Places> listEnderecosHistoricoOrigem;

    private SharedPreferences sharedPreferences;


    private ErrorView errorView;

    private ServicoItemAdapter adapter;
    private RecyclerView recyclerView;
    private RecyclerView recyclerViewEnderecoHistorico;

    private GpsServiceBind mService;
    /**
     * mBound and mService are separate fields, so mService may be non-null while mBound is false.
     * Code that uses the service should check mBound.
     */
    private boolean mBound;

    private boolean mAbrirAgendamento;
    private boolean mAbrirViagemTerceiro;
    private int mMapViewWidth;
    private int mMapViewHeight;

    private CountDownTimer countDownTimer;

    private int onActivityResult_requestCode;
    private int onActivityResult_resultCode;
    private Intent onActivityResult_data;

    private Runnable runnablePrestadorGps;
    private Runnable runnablePrestadores;
    private Runnable runnableGps;
    private Runnable runnableSolicitacaoStatus;
    private Runnable runnableViagemTempo;
    private Runnable runnableBtnViagemRefresh;
    private Runnable runnablePrestador;

    private View.OnClickListener btnLocationClickListener;
    private View.OnClickListener btnShareClickListener;
    private View.OnClickListener btnChatClickListener;
    private View.OnClickListener textBuscaClickListener;
    private View.OnClickListener btnTipoPagamentoClickListener;
    private View.OnClickListener btnCupomClickListener;
    private View.OnClickListener btnRotaProximoClickListener;
    private View.OnClickListener btnOrigemProximoClickListener;
    private View.OnClickListener btnViagemRefreshClickListener;
    private GoogleMap.OnCameraIdleListener cameraIdleListener;
    private GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener;
    private RecyclerViewListenerHack.OnClickListener listClickListener;
    private View.OnClickListener layoutViagemClickListener;
    private View.OnClickListener btnAlertaClickListener;
    private RecyclerView.OnScrollListener recyclerScrollListener;
    private RecyclerViewListenerHack.OnClickListener enderecoListClickListener;
    private View.OnClickListener btnTipoServicoClickListener;
    private GpsServiceBind.GpsServiceBindListener gpsServiceBindListener;
    private View.OnClickListener textDataAgendamentoClickListener;
    private View.OnClickListener btnValorSugeridoClickListener;

    private VolleyCallback avaliacaoPendenteVolleyCallback;
    private VolleyCallbackParams formaPagamentoVolleyCallback;
    private VolleyCallbackParams calcularValoresVolleyCallback;
    private VolleyCallback criarSolicitacaoVolleyCallback;
    private VolleyCallback solicitacaoStatusVolleyCallback;
    private VolleyCallback prestadorVolleyCallback;
    private VolleyCallbackParams prestadorGpsVolleyCallback;
    private VolleyCallback acompanharVolleyCallback;
    private VolleyCallback prestadoresVolleyCallback;
    private VolleyCallback tipoVeiculoVolleyCallback;
    private VolleyCallback enderecoHistoricoDestinoVolleyCallback;
    private VolleyCallback enderecoHistoricoOrigemVolleyCallback;
    private VolleyCallback cupomCountVolleyCallback;
    private VolleyCallback vazioVolleyCallback;
    private VolleyCallback renovarTokenGatewayVolleyCallback;
    private VolleyCallbackParams inserirPlacesDevBaseOrigemVolleyCallback;
    private VolleyCallbackParams inserirPlacesDevBaseNewOrigemVolleyCallback;
    private DirectionsRequest.DirectionsCallback directionsCallback;
    private GeocodeRequest.GeocodeCallback newGpsAddressCallback;
    private GeocodeRequest.GeocodeListCallback geocodeHistoricoCallback;
    private GeocodeRequest.GeocodeCallback criarSolicitacaoGeocodeCallback;
    private ServiceConnection mConnection;


}
