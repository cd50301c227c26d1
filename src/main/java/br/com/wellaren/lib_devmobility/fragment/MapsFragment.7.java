package br.com.wellaren.lib_devmobility.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import br.com.wellaren.lib_devmobility.BaseFragment;
import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.adapter.ServicoItemAdapter;
import br.com.wellaren.lib_devmobility.classe.CalculoServicoItem;
import br.com.wellaren.lib_devmobility.classe.ClienteTerceiro;
import br.com.wellaren.lib_devmobility.classe.FormaPagamento;
import br.com.wellaren.lib_devmobility.classe.Promocao;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoCliente;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoDestino;
import br.com.wellaren.lib_devmobility.location.Geocode;
import br.com.wellaren.lib_devmobility.ui.ClienteTerceiroActivity;
import br.com.wellaren.lib_devmobility.ui.NavigationActivity;
import br.com.wellaren.lib_devmobility.ui.SolicitacaoAgendadaActivity;
import br.com.wellaren.lib_devmobility.util.AppUtil;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.skydoves.balloon.Balloon;
import java.util.ArrayList;
import java.util.Date;

public class MapsFragment extends BaseFragment implements OnMapReadyCallback {
    private TextView textBusca, textBtnCupomCount, textMsgChegouTimer, textChegouTimer, textCodigoVerificacao_1,
            textCodigoVerificacao_2, textCodigoVerificacao_3, textCodigoVerificacao_4, textSaldoParcial;
    private Button btnValorSugerido, btnAlerta;
    private NavigationActivity activity;
    private ProgressBar progressBarChegouTimer;
    private ViewGroup layoutEsperaTimer, cardAlerta, cardBusca, layoutCodigoVerificador, layoutViagemPrevisao;
    private TextView textAlerta;
    private CountDownTimer countDownTimer;
    private SolicitacaoCliente objSolicitacaoCliente;
    private Balloon balloon;

    private int mMode;
    private Date dateDataHoraAgendamento;
    private SolicitacaoDestino objSolicitacaoDestino;
    private FormaPagamento objFormaPagamento;
    private ClienteTerceiro objClienteTerceiro;
    private SharedPreferences sharedPreferences;

    private ServicoItemAdapter adapter;
    private int selectedIndexRestore;

    private int mSecondsRefreshSolicitacao;
    private Runnable runnableSolicitacaoStatus;

    private void onActivityResult_Aux(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                dateDataHoraAgendamento = (Date) data.getSerializableExtra("EXTRA_DATA_AGENDAMENTO");
                objClienteTerceiro = (ClienteTerceiro) data.getSerializableExtra(ClienteTerceiro.EXTRA_KEY);
                Boolean prestadoresFavoritos = data.getBooleanExtra("EXTRA_PRESTADORES_FAVORITOS",
                        false);
                Geocode geocode = (Geocode) data.getSerializableExtra(Geocode.EXTRA_KEY);
                ArrayList<Geocode> geocodeList = (ArrayList) data.getSerializableExtra("EXTRA_DESTINOS");
                iniciarSolicitacaoDestino(geocode, geocodeList, dateDataHoraAgendamento, objClienteTerceiro, prestadoresFavoritos);
            }
        } else if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                objFormaPagamento = (FormaPagamento) data.getSerializableExtra(FormaPagamento.EXTRA_KEY);

                // The partial balance line is shown only for a positive balance and hidden
                // otherwise.
                if (objFormaPagamento.getSaldoParcial() > 0) {
                    textSaldoParcial.setVisibility(View.VISIBLE);
                    textSaldoParcial.setText(getString(R.string.maps_text_saldo_parcial,
                            getString(R.string.moeda),
                            objFormaPagamento.getSaldoParcial()));
                } else
                    textSaldoParcial.setVisibility(View.GONE);

                exibirFormaPagamento();
                atualizarValorDesconto();

                CalculoServicoItem selected = adapter != null ? adapter.getSelectedItem() : null;

                // When the item does not accept a lower suggestion and the suggestion does not
                // exceed the total, the suggestion is reset to 0 and the button label goes back to
                // the default.
                if (selected != null &&
                        selected.isPermiteSugerirValorMenor() == false &&
                        selected.getValorSugerido() <= selected.getValorTotal()) {
                    selected.setValorSugerido(0);
                    btnValorSugerido.setText(getString(R.string.maps_label_sugerir_valor));
                }
            }
        } else if (requestCode == 1003) {
            if (resultCode == Activity.RESULT_OK) {
                boolean cancelado = data.getBooleanExtra("EXTRA_CANCELADO", false);
                boolean aguardandoServico = data.getBooleanExtra("EXTRA_TRANSBORDO_SERVICO", false);

                // Transfer to another service: the active request is dropped and the flow returns
                // to mode 2 with the destination received from the result. It returns early so the
                // cancel and polling branches below never run.
                if (aguardandoServico == true) {

                    SharedPreferences.Editor editor;

                    objSolicitacaoCliente = null;
                    objSolicitacaoDestino = null;

                    // This extra is read as a Parcelable, while the other objects in this method
                    // are Serializable.
                    objSolicitacaoDestino = data.getParcelableExtra(SolicitacaoDestino.EXTRA_KEY);

                    // A coupon does not carry over to the new service; the user is told it was
                    // removed.
                    if (objSolicitacaoDestino.getObjPromocao() != null) {
                        objSolicitacaoDestino.setObjPromocao(null);
                        Toast.makeText(activity, getString(R.string.maps_msg_cupom_removido_transbordo), Toast.LENGTH_LONG).show();
                    }

                    // Zera o saldo parcial e limpa a forma de pagamento escolhida
                    if (objFormaPagamento != null) {
                        objFormaPagamento.setSaldoParcial(0);
                        textSaldoParcial.setVisibility(View.GONE);
                        objFormaPagamento = null;

                        // The payment type on the destination is reset only when a payment method
                        // had been chosen.
                        objSolicitacaoDestino.setTipoPagamentoID(0);
                    }

                    editor = sharedPreferences.edit();
                    editor.remove("ATIVO_SOLICITACAO_ID");
                    // commit writes synchronously, so the stored active id is gone before the mode
                    // change.
                    editor.commit();

                    // -1 means no item selection is restored when the list is rebuilt.
                    selectedIndexRestore = -1;
                    changeMode(2);
                    return;

                } else if (cancelado) {
                    limparAtividadeAtiva();
                } else {
                    // Polling restarts after mSecondsRefreshSolicitacao seconds. For example, 10
                    // gives a 10000 ms delay.
                    handlerPost(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * 1000, true);

                    SolicitacaoCliente objSolicitacaoClienteResult = (SolicitacaoCliente) data.getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
                    if (objSolicitacaoClienteResult != null) {
                        processarStatus(objSolicitacaoClienteResult);
                    }
                }
            }
        } else if (requestCode == 1004) {
            if (resultCode == Activity.RESULT_OK) {
                boolean cancelado = data.getBooleanExtra("EXTRA_CANCELADO", false);
                boolean alterouEndereco = data.getBooleanExtra("EXTRA_ENDERECO_ALTERADO", false);

                if (cancelado) {
                    limparAtividadeAtiva();

                } else if (alterouEndereco) {
                    consultarSolicitacaoStatus();
                }
            }
        } else if (requestCode == 1005) {
            if (resultCode == Activity.RESULT_OK) {
                startAvaliacaoPendente();
            }
        } else if (requestCode == 1006) {
            if (resultCode == Activity.RESULT_OK) {
                btnRotaAvancar((CalculoServicoItem) data.getSerializableExtra(CalculoServicoItem.EXTRA_KEY));
            }
        } else if (requestCode == 1007) {
            if (resultCode == Activity.RESULT_OK) {
                Promocao objPromocao = (Promocao) data.getSerializableExtra(Promocao.EXTRA_KEY);

                objSolicitacaoDestino.setObjPromocao(objPromocao);
                atualizarValorDesconto();
            }
        } else if (requestCode == 1008) {
            if (resultCode == Activity.RESULT_OK) {
                String token = null;
                if (data != null)
                    token = data.getStringExtra("EXTRA_KEY_RESULT");

                // With a token the gateway token is renewed; otherwise the request is created
                // directly. A null intent counts as no token.
                if (!TextUtils.isEmpty(token))
                    RenovarTokenGateway(token);
                else
                    criarSolicitacao();
            }
        } else if (requestCode == 1009) {
            if (resultCode == Activity.RESULT_OK) {
                cardAlerta.setVisibility(View.GONE);
                textAlerta.setText(null);
                btnAlerta.setText(null);

                cardBusca.setVisibility(View.VISIBLE);
                textBusca.setText(R.string.msg_maps_config_processando);
                // Search stays disabled until processing resumes through verificarAcompanhar.
                textBusca.setEnabled(false);// desabilita a busca

                resetModeToDestino();
                verificarAcompanhar();
            }
        } else if (requestCode == 1010) {
            if (resultCode == Activity.RESULT_OK) {
                dateDataHoraAgendamento = null;

                if (data != null)
                    dateDataHoraAgendamento = (Date) data.getSerializableExtra("EXTRA_DATA_AGENDAMENTO");

                // No date means an immediate request. With a date, the destination search opens if
                // there is no destination yet; otherwise the date is applied to the existing
                // destination.
                if (dateDataHoraAgendamento == null)
                    iniciarFluxo();
                else {
                    if (objSolicitacaoDestino == null) {
                        textBusca.callOnClick();
                    } else {
                        objSolicitacaoDestino.setDataHoraAgendamento(dateDataHoraAgendamento);
                        exibirDataAgendamento();
                    }
                }
            }
        } else if (requestCode == 1011) {
            if (resultCode == Activity.RESULT_OK) {
                boolean cancelado = data.getBooleanExtra("EXTRA_CANCELADO", false);

                // Only an explicit cancel clears the active request. Any other outcome, including
                // a non-OK result, resumes status polling.
                if (cancelado)
                    limparAtividadeAtiva();
                else
                    handlerPost(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * 1000, true);//inicia o monitoramento do status da solicitacao
            } else {
                handlerPost(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * 1000, true);//inicia o monitoramento do status da solicitacao
            }
        } else if (requestCode == 1012) {

            CalculoServicoItem calculoServicoItemItem = adapter != null ? adapter.getSelectedItem() : null;

            // This branch runs for any result code. Below it, the button and coupon label are
            // always refreshed from the selected item, even when the screen was cancelled.
            if (resultCode == Activity.RESULT_OK && calculoServicoItemItem != null) {

                double valorSugerido = data.getDoubleExtra("EXTRA_VALOR_SUGERIDO", 0);

                // Compares before the setter on the next step. After the setter the old value is
                // gone and the type 20 payment reload would never fire.
                if (calculoServicoItemItem.getValorSugerido() != valorSugerido) {

                    // Se o valor sugerido foi alterado e a forma de pagamento selecionada e do tipo 20,
                    // a forma de pagamento e carregada novamente
                    if (objFormaPagamento != null &&
                            objFormaPagamento.getTipoPagamentoID() == 20L)
                        carregarFormaPagamento(null);
                }
                calculoServicoItemItem.setValorSugerido(valorSugerido);
            }

            if (calculoServicoItemItem != null && calculoServicoItemItem.getValorSugerido() > 0) {

                btnValorSugerido.setText(String.format(getString(R.string.maps_label_valor_sugerido),
                        String.format(getString(R.string.valor),
                                getString(R.string.moeda),
                                calculoServicoItemItem.getValorSugerido())));

                textBtnCupomCount.setVisibility(View.VISIBLE);
                textBtnCupomCount.setText(getString(R.string.maps_label_cupom_indisponivel));//para os casos onde o usuario tem um cupom e alterou para sugerir valor

                // Se havia um cupom registrado, avisa o usuario; o cupom e removido e o desconto recalculado
                if (objSolicitacaoDestino.getObjPromocao() != null)
                    AppUtil.showAlertDialogOK(activity, R.string.maps_msg_cupom_removido);
                // A suggested value excludes coupons, so the promotion is cleared and the discount
                // recalculated every time.
                objSolicitacaoDestino.setObjPromocao(null);
                atualizarValorDesconto();

            } else {
                btnValorSugerido.setText(getString(R.string.maps_label_sugerir_valor));
                carregarCupomCount();
            }
        } else if (requestCode == 1013) {
            if (resultCode == Activity.RESULT_OK) {

                objClienteTerceiro = (ClienteTerceiro) data.getSerializableExtra(ClienteTerceiro.EXTRA_KEY);

                // Opens the destination search only when no destination has been chosen yet.
                if (objSolicitacaoDestino == null) {
                    textBusca.callOnClick();// abre a busca do endereco de destino
                }
            }
        } else if (requestCode == 1014) {
            if (resultCode == Activity.RESULT_OK && data != null) {

                String deviceFingerPrint = data.getStringExtra("EXTRA_KEY_RESULT");
                // The request is created only when a fingerprint came back. With an empty result
                // nothing else happens here.
                if (!TextUtils.isEmpty(deviceFingerPrint)) {
                    this.objSolicitacaoDestino.setGetnetDeviceFingerprint(deviceFingerPrint);
                    dismissProgressDialog();
                    criarSolicitacao();
                }
            }
        }
    }

    private void startEsperaTimer() {
        layoutEsperaTimer.setVisibility(View.VISIBLE);

        // 5940 segundos: limite de tempo da pausa
        long pausaAuxEsperaSegundos = objSolicitacaoCliente.getTempoEsperaPausaAuxMillis(getContext(), 5940);

        if (pausaAuxEsperaSegundos > 0) {
            textMsgChegouTimer.setText(R.string.msg_maps_pausado_espera_antes);
            // Tolerance is in minutes and becomes seconds for the bar range. For example, 5 gives
            // 300. Secondary progress is filled to the maximum.
            int ToleranciaEspera = objSolicitacaoCliente.getToleranciaEspera() * 60;
            progressBarChegouTimer.setMax(ToleranciaEspera);
            progressBarChegouTimer.setSecondaryProgress(ToleranciaEspera);

            // Cancels any running countdown first so two timers never update the same views.
            cancelCountDownTimer();
            // The value is handed to CountDownTimer as its length in milliseconds, and each tick
            // converts it back to seconds with / 1000.
            countDownTimer = new CountDownTimer(pausaAuxEsperaSegundos, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Progress is the seconds left in the pause: the timer length minus a 5940 s
                    // offset. For example, 6000000 ms left gives 6000 - 5940 = 60. Once the offset
                    // is crossed the value goes negative, and ProgressBar clamps it to 0.
                    progressBarChegouTimer.setProgress((int) (millisUntilFinished / 1000) - 5940);

                    if ((millisUntilFinished / 1000) > 5940)
                        textChegouTimer.setText(AppUtil.minutesToStringTimeFormat(getResources(), (int) (millisUntilFinished / 1000) - 5940));
                    else {
                        textMsgChegouTimer.setText(R.string.msg_maps_pausado_espera_depois);
                        // Past the offset the label counts up instead. It shows the seconds beyond
                        // 5940 plus the tolerance and is capped at 5999. For example, 5900 s left
                        // with a 300 s tolerance gives 40 + 300 = 340.
                        int segundosFaltantes = (int) ((millisUntilFinished / 1000) - 5940) * -1;
                        segundosFaltantes += ToleranciaEspera;
                        if (segundosFaltantes >= 5999) segundosFaltantes = 5999;
                        textChegouTimer.setText(AppUtil.minutesToStringTimeFormat(getResources(), segundosFaltantes));
                    }
                }

                @Override
                public void onFinish() {

                    progressBarChegouTimer.setProgress(0);
                    textChegouTimer.setText(AppUtil.minutesToStringTimeFormat(getResources(), 0));
                    textMsgChegouTimer.setText(R.string.msg_maps_pausado_espera_depois);
                }
            }.start();
        } else {
            progressBarChegouTimer.setProgress(0);
            textChegouTimer.setText(AppUtil.minutesToStringTimeFormat(getResources(), 0));
            textMsgChegouTimer.setText(R.string.msg_maps_pausado_espera_depois);
        }

    }

    private void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    private void showEspera(boolean showBallon) {
        // The pause timer and trip forecast layouts are mutually exclusive. The balloon is shown
        // whenever paused; showBallon only controls dismissing it.
        if (objSolicitacaoCliente != null && objSolicitacaoCliente.isPausadoAux()) {
            layoutEsperaTimer.setVisibility(View.VISIBLE);
            layoutViagemPrevisao.setVisibility(View.GONE);

            startEsperaTimer();
            showEsperaBalloon(2000);
        } else {
            layoutEsperaTimer.setVisibility(View.GONE);
            layoutViagemPrevisao.setVisibility(View.VISIBLE);

            cancelCountDownTimer();// evita que a contagem continue decrementando apos o termino do processamento pausado

            if (showBallon && balloon != null)
                balloon.dismiss();

        }
    }

    private void habilitaCodigoVerificacao() {
        // The code is shown only when the fourth digit is non-empty and the status is 1 or 2.
        if (!objSolicitacaoCliente.getObjSolicitacao().getCodigoVerificador_4().isEmpty()) {
            if (objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID() == 1 || objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID() == 2) {
                layoutCodigoVerificador.setVisibility(View.VISIBLE);
                textCodigoVerificacao_1.setText(objSolicitacaoCliente.getObjSolicitacao().getCodigoVerificador_1());
                textCodigoVerificacao_2.setText(objSolicitacaoCliente.getObjSolicitacao().getCodigoVerificador_2());
                textCodigoVerificacao_3.setText(objSolicitacaoCliente.getObjSolicitacao().getCodigoVerificador_3());
                textCodigoVerificacao_4.setText(objSolicitacaoCliente.getObjSolicitacao().getCodigoVerificador_4());
            } else layoutCodigoVerificador.setVisibility(View.GONE);
        } else layoutCodigoVerificador.setVisibility(View.GONE);
    }

    public void startAgendamento(boolean waiting) {
        // While waiting, the flow is reset to destination before the scheduling screen opens. Its
        // result arrives as request 1010.
        if (waiting)
            resetModeToDestino();

        Intent intent = new Intent(activity, SolicitacaoAgendadaActivity.class);
        startActivityForResult(intent, 1010);
    }

    public void startViagemTerceiro(boolean waiting) {
        if (waiting)
            resetModeToDestino();

        // The third-party client result arrives as request 1013.
        Intent intent = new Intent(activity, ClienteTerceiroActivity.class);
        startActivityForResult(intent, 1013);
    }

    public void onBackPressed() {
        // Steps back one mode and never goes below 1. For example, mode 3 becomes 2. Reaching 1
        // resets the whole flow.
        int mode = mMode > 1 ? mMode - 1 : 1;

        if (mode == 1)
            resetModeToDestino();
        else {
            // The calculated items belong to the current mode and are recomputed when it is
            // entered again.
            objSolicitacaoDestino.setJsonLstCalculoServicoItem(null);// limpa a lista de itens calculados
            changeMode(mode);
        }
    }

    public boolean callOnBack() {
        // Back is handled here for every mode above 1 except 4.
        return mMode > 1 && mMode != 4;
    }
}
