/*
 * Covers turning a quote into a request: the pickup step, confirming it, and what the server then
 * holds. solicitando reads the request back from the server, using the id carried by the intent
 * that opened the searching screen. pagarCom picks a payment method by handing back a result as
 * the payment screen would. Card and Pix methods add a step between confirming and searching.
 */
package br.com.wellaren.lib_devmobility.fragment;

import static br.com.wellaren.lib_devmobility.TestUtil.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.classe.CalculoServicoItem;
import br.com.wellaren.lib_devmobility.classe.Cartao;
import br.com.wellaren.lib_devmobility.classe.FormaPagamento;
import br.com.wellaren.lib_devmobility.classe.Pix;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoCliente;
import br.com.wellaren.lib_devmobility.ui.FormaPagamentoActivity;
import br.com.wellaren.lib_devmobility.ui.PixActivity;
import br.com.wellaren.lib_devmobility.ui.SolicitandoActivity;
import br.com.wellaren.lib_devmobility.util.SharedPreferencesUtil;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MapsRequestTest extends MapsTest {

    /** The request the searching screen was opened for, as the stand-in holds it. */
    private JSONObject solicitando() {
        Intent intent = proximaTela(SolicitandoActivity.class);
        // The id is used to key the server's map of requests, so the JSON returned is the server's
        // stored copy, not the object in the intent.
        long id = ((SolicitacaoCliente) intent.getSerializableExtra(SolicitacaoCliente.EXTRA_KEY)).getObjSolicitacao().getSolicitacaoID();
        return server.solicitacoes.get(id);
    }

    /**
     * forma is an index into the server's list of payment methods. The method first waits until
     * the button leaves its placeholder label, meaning the default method has loaded, and only
     * then chooses another.
     */
    private void pagarCom(int forma) throws Exception {
        await(() -> !texto(R.id.maps_btn_forma_pagamento).equals(activity.getString(R.string.maps_btn_forma_pagamento)));
        view(R.id.maps_btn_forma_pagamento).performClick();
        shadowOf(activity).receiveResult(proximaTela(FormaPagamentoActivity.class), Activity.RESULT_OK, new Intent()
                .putExtra(FormaPagamento.EXTRA_KEY, new Gson().fromJson(server.formasPagamento.getJSONObject(forma).toString(), FormaPagamento.class)));
    }

    @Test
    public void confirmedPickupRequestsTheQuotedTripAndOpensTheSearchingScreen() throws Exception {
        abrirApp();
        CalculoServicoItem carro = cotar().getSelectedItem();
        irParaEmbarque();
        assertEquals(View.VISIBLE, view(R.id.maps_img_pin).getVisibility());
        assertTrue(texto(R.id.maps_text_origem_endereco).startsWith("Avenida Paulista, 1578"));

        // Confirming creates the request with the quoted item, payment type and total, then stores
        // its id under ATIVO_SOLICITACAO_ID in preferences.
        view(R.id.maps_btn_origem_proximo).performClick();
        JSONObject viagem = solicitando();
        JSONObject solicitacao = viagem.getJSONObject("objSolicitacao");
        assertTrue(solicitacao.getString("OrigemEndereco").startsWith("Avenida Paulista, 1578"));
        assertTrue(viagem.getJSONArray("lstDestino").getJSONObject(0).getString("DestinoEndereco").startsWith("Avenida Washington Luís"));
        assertEquals(1, solicitacao.getLong("ServicoItemID"));
        assertEquals(1, solicitacao.getLong("TipoPagamentoID"));
        assertEquals(carro.getValorTotal(), viagem.getDouble("ValorTotal"), 0);
        assertEquals(solicitacao.getLong("SolicitacaoID"), SharedPreferencesUtil.getAppSharedPreferences(context).getLong("ATIVO_SOLICITACAO_ID", 0));
    }

    @Test
    public void pickupFarFromTheGpsFixAsksFirst() throws Exception {
        abrirApp();
        cotar();
        // Moving the GPS fix after quoting leaves the pickup away from the device's position,
        // which triggers the confirmation question.
        gps(-23.5505, -46.6333);
        irParaEmbarque();
        view(R.id.maps_btn_origem_proximo).performClick();
        AlertDialog pergunta = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_dialog_origem_diferente), ((TextView) pergunta.findViewById(android.R.id.message)).getText().toString());
        // Declining re-enables the confirm button and creates no request.
        pergunta.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> view(R.id.maps_btn_origem_proximo).isEnabled());
        assertEquals(0, count("POST Solicitacao/CriarSolicitacao"));

        // Confirming again and accepting the question goes ahead and opens the searching screen.
        view(R.id.maps_btn_origem_proximo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        solicitando();
    }

    @Test
    public void pickupDraggedAwayBecomesTheOriginWithANewRoute() throws Exception {
        abrirApp();
        cotar();
        irParaEmbarque();
        // About 650 m north-west at zoom 18, onto Rua Augusta
        View mapa = activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
                .getChildFragmentManager().findFragmentById(R.id.mapView).getView();
        // Down, move and up form a single drag of (840, 834) pixels within 100 ms. The pickup
        // address then changes to wherever the pin lands.
        long t = SystemClock.uptimeMillis();
        mapa.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        mapa.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 840, 834, 0));
        mapa.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 840, 834, 0));
        await(() -> texto(R.id.maps_text_origem_endereco).startsWith("Rua Augusta, 1500"));

        view(R.id.maps_btn_origem_proximo).performClick();
        JSONObject solicitacao = solicitando().getJSONObject("objSolicitacao");
        assertTrue(solicitacao.getString("OrigemEndereco").startsWith("Rua Augusta, 1500"));
        // The new origin costs a second directions call and a second price call; the first pair
        // came from the quote.
        assertEquals(2, count("POST ConfigMapsApi/Directions"));
        assertEquals(2, count("POST ServicoItem/CalcularValores"));
    }

    @Test
    public void cardCheckOpensTheGatewayWhoseTokenIsRenewedBeforeTheRequestIsRetried() throws Exception {
        abrirApp();
        cotar();
        pagarCom(2);
        irParaEmbarque();
        // With a card, confirming first starts the card gateway, found by its action rather than
        // by class, and passes card id 2.
        view(R.id.maps_btn_origem_proximo).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent gateway = shadowOf(activity).getNextStartedActivity();
        assertEquals(Cartao.ACTION_CARTAO_TOKEN, gateway.getAction());
        assertEquals(2, gateway.getLongExtra("EXTRA_CARTAO_ID", 0));

        // When a gateway token comes back, the screen renews the card's token on the server and
        // sends the creation again. That gives one renewal and two creation calls.
        shadowOf(activity).receiveResult(gateway, Activity.RESULT_OK, new Intent().putExtra("EXTRA_KEY_RESULT", "tok-gateway"));
        JSONObject solicitacao = solicitando().getJSONObject("objSolicitacao");
        assertEquals(2, solicitacao.getLong("CartaoID"));
        assertEquals(1, count("POST Cartao/RenovarTokenGateway"));
        assertEquals(2, count("POST Solicitacao/CriarSolicitacao"));
    }

    @Test
    public void pixTripOpensThePixScreenAndItsPaidResultReturnsToTheSearchStep() throws Exception {
        abrirApp();
        cotar();
        pagarCom(3);
        irParaEmbarque();
        view(R.id.maps_btn_origem_proximo).performClick();
        // A Pix method opens the Pix screen with the request id and a code made of a fixed prefix
        // followed by that id. Meanwhile the map shows the waiting-for-payment alert.
        Intent pix = proximaTela(PixActivity.class);
        long id = pix.getLongExtra("EXTRA_SOLICITACAO_ID", 0);
        assertTrue(((Pix) pix.getSerializableExtra(Pix.EXTRA_KEY)).getCodigo().startsWith("PIX-DEVMOBILITY-" + id));
        assertEquals(activity.getString(R.string.msg_maps_pix_aguardando_pagamento), texto(R.id.maps_aviso_text));

        // The server marks the Pix as paid before the result comes back. The alert then hides, the
        // search card shows, and the same request goes on to the searching screen.
        server.pagarPix(id);
        shadowOf(activity).receiveResult(pix, Activity.RESULT_OK, null);
        assertEquals(View.GONE, view(R.id.maps_aviso_card).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.maps_card_busca).getVisibility());
        // The paid trip now searches for a provider
        assertEquals(id, solicitando().getJSONObject("objSolicitacao").getLong("SolicitacaoID"));
    }
}
