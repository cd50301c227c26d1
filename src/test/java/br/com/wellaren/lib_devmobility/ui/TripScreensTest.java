/*
 * Drives the in-trip screens in Robolectric against ServerTest's server. Trips are created with
 * novaViagem and reloaded with viagem. The server is then made to act (a driver accepting, a
 * search running out, a Pix being paid, a chat message), and each test waits for the screen to
 * react. Polling screens are checked in two steps: still open after several requests, then
 * finished once the server state changes. Cancellations are also verified on the server by trip
 * status 6. The last test calls Cartao's static helpers directly, with no screen.
 */
package br.com.wellaren.lib_devmobility.ui;

import static br.com.wellaren.lib_devmobility.TestUtil.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.ServerTest;
import br.com.wellaren.lib_devmobility.classe.Cartao;
import br.com.wellaren.lib_devmobility.classe.PrestadorVeiculo;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoCliente;
import br.com.wellaren.lib_devmobility.classe.SolicitacaoDestino;
import br.com.wellaren.lib_devmobility.classe.Pix;
import br.com.wellaren.lib_devmobility.util.SharedPreferencesUtil;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class TripScreensTest extends ServerTest {

    /**
     * Driver and vehicle fixture. The details screen joins VeiculoDesc and Placa with " - ", and
     * the rating screen receives the name.
     */
    private static final PrestadorVeiculo PRESTADOR = new Gson().fromJson(
            "{\"PrestadorID\": 1, \"PrestadorNome\": \"Carlos Souza\", \"VeiculoDesc\": \"Fiat Argo Branco\", \"Placa\": \"ABC1D23\"}", PrestadorVeiculo.class);

    private <T extends Activity> T abrir(Class<T> tela, Intent intent) {
        return Robolectric.buildActivity(tela, intent.setClass(context, tela)).setup().get();
    }

    /**
     * commit() writes synchronously, so TS_GPS is stored before the activity is built. The trip is
     * reloaded with viagem(id), so the screen starts from the server's current copy.
     */
    private SolicitandoActivity solicitando(long id, SolicitacaoDestino objSolicitacaoDestino) {
        SharedPreferencesUtil.getAppSharedPreferences(context).edit().putInt("TS_GPS", 1).commit();
        return abrir(SolicitandoActivity.class, new Intent().putExtra(SolicitacaoCliente.EXTRA_KEY, viagem(id))
                .putExtra(SolicitacaoDestino.EXTRA_KEY, objSolicitacaoDestino));
    }

    private static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void searchingScreenFollowsTheRequestUntilADriverAccepts() throws Exception {
        long id = novaViagem();
        SolicitandoActivity activity = solicitando(id, new SolicitacaoDestino());
        assertEquals("Rua Augusta, 1500", texto(activity, R.id.solicitando_text_origem));
        // Two or more "GET Cliente/Solicitacoes" counts show that the screen keeps asking, and it
        // must stay open while no driver has accepted.
        await(() -> count("GET Cliente/Solicitacoes") >= 2);
        assertFalse(activity.isFinishing());

        // Driver 1 accepts. The screen then finishes with the updated trip: status 2 and
        // PrestadorID 1.
        server.prestadorAcao(id, 1, "aceitar");
        await(activity::isFinishing);
        SolicitacaoCliente aceita = (SolicitacaoCliente) shadowOf(activity).getResultIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
        assertEquals(2, aceita.getObjSolicitacao().getStatusSolicitacaoID());
        assertEquals(1, aceita.getObjSolicitacao().getPrestadorID());
    }

    @Test
    public void searchingIsCancelledOrMovedToAnotherServiceWhenNoDriverIsFound() throws Exception {
        long id = novaViagem();
        SolicitacaoDestino objSolicitacaoDestino = new SolicitacaoDestino();
        SolicitandoActivity activity = solicitando(id, objSolicitacaoDestino);
        // With "esgotar" the search runs out and the screen shows an alert. The positive button
        // chooses to move to another service.
        server.prestadorAcao(id, 0, "esgotar");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("EXTRA_TRANSBORDO_SERVICO", false));
        // The destination comes back as a Parcelable, not a Serializable like SolicitacaoCliente.
        // Its token must match the one passed in.
        assertEquals(objSolicitacaoDestino.getToken(), ((SolicitacaoDestino) result.getParcelableExtra(SolicitacaoDestino.EXTRA_KEY)).getToken());

        // A fresh trip, reusing the same destination object.
        id = novaViagem();
        activity = solicitando(id, objSolicitacaoDestino);
        activity.findViewById(R.id.solicitando_btn_cancelar).performClick();
        await(activity::isFinishing);
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("EXTRA_CANCELADO", false));
        // Status 6 is what the server holds after a cancel; the same check follows every cancel
        // button in this class.
        assertEquals(6, viagem(id).getObjSolicitacao().getStatusSolicitacaoID());
    }

    @Test
    public void pixScreenEndsWhenTheChargeIsPaid() throws Exception {
        // Payment type 4 with value 25.5 gives a trip carrying a Pix charge. The charge code
        // embeds the trip ID and the value, so for ID 7 it reads "PIX-DEVMOBILITY-7-25.5".
        long id = novaViagem("TipoPagamentoID", "4", "Valor", "25.5");
        Pix objPix = viagem(id).getObjPix();
        PixActivity activity = abrir(PixActivity.class, new Intent().putExtra(Pix.EXTRA_KEY, objPix).putExtra("EXTRA_SOLICITACAO_ID", id));
        assertEquals("PIX-DEVMOBILITY-" + id + "-25.5", texto(activity, R.id.pix_text_codigo));
        // Two status requests with no payment must leave the screen open. After pagarPix, the
        // screen finishes with RESULT_OK.
        await(() -> count("GET Pix/Status") >= 2);
        assertFalse(activity.isFinishing());

        server.pagarPix(id);
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void tripDetailsChangeDestinationsOrCancel() throws Exception {
        long id = novaViagem();
        // Reused for both screens below, since each button finishes its activity.
        Intent intent = new Intent().putExtra(SolicitacaoCliente.EXTRA_KEY, viagem(id)).putExtra(PrestadorVeiculo.EXTRA_KEY, PRESTADOR);
        SolicitacaoAndamentoDetalheActivity activity = abrir(SolicitacaoAndamentoDetalheActivity.class, intent);
        assertEquals("Fiat Argo Branco - ABC1D23", texto(activity, R.id.andamento_text_veiculo));
        // Changing destinations starts another screen carrying the same trip ID.
        activity.findViewById(R.id.andamento_btn_alterar).performClick();
        Intent destino = shadowOf(activity).getNextStartedActivity();
        assertEquals(id, ((SolicitacaoCliente) destino.getSerializableExtra(SolicitacaoCliente.EXTRA_KEY)).getObjSolicitacao().getSolicitacaoID());
        // RESULT_OK with null data is enough for this screen to set EXTRA_ENDERECO_ALTERADO in its
        // result.
        shadowOf(activity).receiveResult(destino, Activity.RESULT_OK, null);
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("EXTRA_ENDERECO_ALTERADO", false));

        activity = abrir(SolicitacaoAndamentoDetalheActivity.class, intent);
        activity.findViewById(R.id.andamento_btn_cancelar).performClick();
        await(activity::isFinishing);
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("EXTRA_CANCELADO", false));
        assertEquals(6, viagem(id).getObjSolicitacao().getStatusSolicitacaoID());
    }

    @Test
    public void changedValueIsAcceptedOrTheTripCancelled() throws Exception {
        long id = novaViagem("Valor", "30");
        SolicitacaoCliente anterior = viagem(id);
        // The server's copy gets a new total after the old trip was read, so the two objects
        // differ: 30 before, 42.5 after, shown as "Novo valor: R$ 42.50".
        server.solicitacoes.get(id).put("ValorTotal", 42.5);
        Intent intent = new Intent().putExtra(SolicitacaoCliente.EXTRA_KEY, anterior).putExtra("EXTRA_SOLICITACAO_NOVA", viagem(id));
        SolicitacaoAlteracaoValorActivity activity = abrir(SolicitacaoAlteracaoValorActivity.class, intent);
        assertEquals("Novo valor: R$ 42.50", texto(activity, R.id.alteracao_valor_text_novo));
        // Accepting gives RESULT_OK with no result Intent. Cancelling goes through the server and
        // sets EXTRA_CANCELADO instead.
        activity.findViewById(R.id.alteracao_valor_btn_aceitar).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());

        activity = abrir(SolicitacaoAlteracaoValorActivity.class, intent);
        activity.findViewById(R.id.alteracao_valor_btn_cancelar).performClick();
        await(activity::isFinishing);
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("EXTRA_CANCELADO", false));
        assertEquals(6, viagem(id).getObjSolicitacao().getStatusSolicitacaoID());
    }

    @Test
    public void summaryOpensTheRatingThatChecksForPendingOnes() throws Exception {
        long id = novaViagem("Valor", "30");
        SolicitacaoOkActivity activity = abrir(SolicitacaoOkActivity.class,
                new Intent().putExtra(SolicitacaoCliente.EXTRA_KEY, viagem(id)).putExtra(PrestadorVeiculo.EXTRA_KEY, PRESTADOR));
        // A value of 30 shows as R$ 30.00.
        assertEquals("R$ 30.00", texto(activity, R.id.solicitacao_ok_text_valor));
        // Rating starts AvaliacaoActivity with EXTRA_VERIFICAR_PENDENTE set to true, plus the trip
        // and the driver, both as Serializable extras.
        activity.findViewById(R.id.solicitacao_ok_btn_avaliar).performClick();
        Intent avaliacao = shadowOf(activity).getNextStartedActivity();
        assertEquals(AvaliacaoActivity.class.getName(), avaliacao.getComponent().getClassName());
        assertTrue(avaliacao.getBooleanExtra(AvaliacaoActivity.EXTRA_VERIFICAR_PENDENTE, false));
        assertEquals(id, ((SolicitacaoCliente) avaliacao.getSerializableExtra(SolicitacaoCliente.EXTRA_KEY)).getObjSolicitacao().getSolicitacaoID());
        assertEquals("Carlos Souza", ((PrestadorVeiculo) avaliacao.getSerializableExtra(PrestadorVeiculo.EXTRA_KEY)).getPrestadorNome());
    }

    @Test
    public void chatShowsTheDriversMessagesAndSendsOne() throws Exception {
        long id = novaViagem();
        // A message with DePara "PC" is shown prefixed "Motorista: ". A message sent from this
        // screen is stored as "CP" and shown prefixed "Você: ".
        server.chat(id, "PC", "Cheguei");
        ChatActivity activity = abrir(ChatActivity.class, new Intent().putExtra("EXTRA_SOLICITACAO_ID", id));
        ListView list = activity.findViewById(R.id.chat_list);
        await(() -> list.getAdapter() != null);
        assertEquals("Motorista: Cheguei", list.getAdapter().getItem(0));

        ((EditText) activity.findViewById(R.id.chat_edit_mensagem)).setText("Já desço");
        activity.findViewById(R.id.chat_btn_enviar).performClick();
        // Waits for a second row, since the sent message does not appear at the click itself.
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("Você: Já desço", list.getAdapter().getItem(1));
        // Index 1 of lstChat is the message just sent, after the server's "Cheguei".
        assertEquals("CP", server.solicitacoes.get(id).getJSONArray("lstChat").getJSONObject(1).getString("DePara"));
    }

    @Test
    public void gatewayScreensAreAskedForOnlyWhenTheErrorPayloadSaysSo() throws Exception {
        // getIntentCartaoToken builds an Intent only when the payload sets ExigeTokenCartao, and
        // it carries the payload's CartaoID. A payload asking only for a device fingerprint, or a
        // null payload, gives null.
        Intent token = Cartao.getIntentCartaoToken(context, new JSONObject("{\"ExigeTokenCartao\": true, \"CartaoID\": 2}"), CLIENTE_ID);
        assertEquals(Cartao.ACTION_CARTAO_TOKEN, token.getAction());
        assertEquals(2, token.getLongExtra("EXTRA_CARTAO_ID", 0));
        assertNull(Cartao.getIntentCartaoToken(context, new JSONObject("{\"ExigeDeviceFingerprint\": true}"), CLIENTE_ID));
        assertNull(Cartao.getIntentCartaoToken(context, null, CLIENTE_ID));
        // getIntentGetnetDeviceID answers ExigeDeviceFingerprint in the same way, and also gives
        // null for a null payload.
        assertEquals(Cartao.ACTION_DEVICE_FINGERPRINT,
                Cartao.getIntentGetnetDeviceID(context, new JSONObject("{\"ExigeDeviceFingerprint\": true}"), CLIENTE_ID).getAction());
        assertNull(Cartao.getIntentGetnetDeviceID(context, null, CLIENTE_ID));
    }
}
