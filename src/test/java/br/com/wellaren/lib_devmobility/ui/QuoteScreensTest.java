/*
 * Drives the quote-stage screens in Robolectric against the test server that ServerTest provides.
 * Each screen test builds an activity from an Intent of extras, acts on its views, and reads back
 * the result the activity set through its shadow. Promocao's discount texts and alert messages are
 * checked directly against the app's resources, with no screen involved. The scheduled-trips test
 * first creates trips through novaViagem, then reopens the screen once per button, because each
 * button finishes the activity.
 */
package br.com.wellaren.lib_devmobility.ui;

import static br.com.wellaren.lib_devmobility.TestUtil.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.ServerTest;
import br.com.wellaren.lib_devmobility.classe.CalculoServicoItem;
import br.com.wellaren.lib_devmobility.classe.FormaPagamento;
import br.com.wellaren.lib_devmobility.classe.Promocao;

import com.google.gson.Gson;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

public class QuoteScreensTest extends ServerTest {

    /**
     * Shared fixture built from server-style JSON through Gson: service item 1, total 80 and
     * dynamic factor 1.5. The discount, dynamic-fare and detail tests all check text derived from
     * these numbers.
     */
    private static final CalculoServicoItem ITEM = new Gson().fromJson("{\"ServicoItemID\": 1, \"ServicoNome\": \"Carro\", "
            + "\"Mensagem\": \"Até 4 passageiros\", \"ValorTotal\": 80, \"FatorTabelaDinamica\": 1.5}", CalculoServicoItem.class);

    /**
     * Mutates the given Intent by setting its class, then runs the activity through setup(), so
     * onCreate, start and resume have run before the test touches any view.
     */
    private <T extends Activity> T abrir(Class<T> tela, Intent intent) {
        return Robolectric.buildActivity(tela, intent.setClass(context, tela)).setup().get();
    }

    /**
     * Waits until the list has an adapter, then clicks the first row whose item equals the text.
     * Items are compared with equals, so the adapter must hold the display strings themselves. If
     * nothing matches, it throws AssertionError, so a changed label fails the test instead of
     * silently clicking nothing.
     */
    private static void tocar(ListView list, String texto) {
        await(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(texto)) {
                // Passes a null view and uses the position as the row id, so the screen's click
                // handler must work without a view.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(texto + " not listed");
    }

    @Test
    public void paymentMethodIsChosenFromTheClientsMethods() {
        FormaPagamentoActivity activity = abrir(FormaPagamentoActivity.class, new Intent().putExtra("EXTRA_SOLICITACAO", true)
                .putExtra("EXTRA_SERVICO_ITEM_ID", 1L).putExtra("EXTRA_LATITUDE", "-23.56").putExtra("EXTRA_LONGITUDE", "-46.65")
                .putExtra("EXTRA_VALOR", 25.0).putExtra("EXTRA_VALOR_SUGERIDO", 0.0).putExtra("EXTRA_TIPO_SOLICITACAO", 1).putExtra("EXTRA_PIX", true));
        ListView list = activity.findViewById(R.id.forma_pagamento_list);
        tocar(list, "Cartão Visa final 1234");
        // Counted after the click, because tocar has already waited for the adapter to be set.
        assertEquals(5, list.getAdapter().getCount());

        // The chosen method comes back as a Serializable under FormaPagamento.EXTRA_KEY. The Visa
        // row maps to payment type 2 with card 1.
        FormaPagamento forma = (FormaPagamento) shadowOf(activity).getResultIntent().getSerializableExtra(FormaPagamento.EXTRA_KEY);
        assertEquals(2, forma.getTipoPagamentoID());
        assertEquals(1, forma.getCartaoID());
    }

    @Test
    public void couponIsChosenAmongThoseValidForCityPaymentAndService() {
        // Only PromocaoID is filled in, which is enough for the screen to mark the current coupon
        // as checked.
        Promocao atual = new Gson().fromJson("{\"PromocaoID\": 1}", Promocao.class);
        // Filters by payment type 1, service item 1 and São Paulo/SP, which leaves a single coupon
        // from the server. The same Intent is reused for a second screen below.
        Intent intent = new Intent().putExtra(Promocao.EXTRA_KEY, atual).putExtra("EXTRA_TIPO_PAGAMENTO_ID", 1L)
                .putExtra("EXTRA_SERVICO_ITEM_ID", 1L).putExtra("EXTRA_CIDADE_DESC", "São Paulo").putExtra("EXTRA_ESTADO_SIGLA", "SP");
        PromocaoActivity activity = abrir(PromocaoActivity.class, intent);
        ListView list = activity.findViewById(R.id.promocao_list);
        await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.isItemChecked(0));
        // Clicking the already-checked coupon still returns it, with ID 1.
        tocar(list, "BEMVINDO: 10% de desconto, até R$ 5,00");
        assertEquals(1, ((Promocao) shadowOf(activity).getResultIntent().getSerializableExtra(Promocao.EXTRA_KEY)).getPromocaoID());

        // A fresh activity is needed because the click above finished the first one. Choosing none
        // gives RESULT_OK with no coupon extra, which differs from backing out, where Android's
        // default result is RESULT_CANCELED.
        activity = abrir(PromocaoActivity.class, intent);
        activity.findViewById(R.id.promocao_btn_nenhum).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent().getSerializableExtra(Promocao.EXTRA_KEY));
    }

    @Test
    public void couponTextsFollowItsRules() {
        Resources res = context.getResources();
        // Type 1 is a percentage: 10% capped at R$ 5. It needs a trip of at least 100, payment
        // type 2 and service item 1.
        Promocao percentual = new Gson().fromJson("{\"TipoDesconto\": 1, \"ValorDesconto\": 10, \"ValorMaximoDesconto\": 5, "
                + "\"ValorMinimo\": 100, \"TipoPagamentoID\": 2, \"ServicoItemID\": 1}", Promocao.class);
        // Worked number: 10% of ITEM's 80 is 8, capped at 5, so 80 - 5 = 75.
        assertEquals("R$ 75.00", percentual.getTextDesconto(res, ITEM).toString());
        assertEquals("10% de desconto, até R$ 5.00", percentual.getTextDescontoComplemento(res, ITEM).toString());
        // getMsgAlerta takes the payment type, service item and trip value. Each of the next three
        // calls breaks exactly one rule, and an empty string means the coupon applies.
        assertEquals(res.getString(R.string.msg_promocao_forma_pagamento), percentual.getMsgAlerta(res, 0, 1, 120));
        assertEquals(res.getString(R.string.msg_promocao_servico), percentual.getMsgAlerta(res, 2, 9, 120));
        // 80 is below ValorMinimo 100, so the message quotes 100.00.
        assertEquals("Este cupom vale para viagens a partir de R$ 100.00.", percentual.getMsgAlerta(res, 2, 1, 80));
        assertEquals("", percentual.getMsgAlerta(res, 2, 1, 120));

        // Type 2 is a fixed discount. Taking 90 off an 80 trip stops at zero, and a fixed coupon
        // has no complement text.
        Promocao fixo = new Gson().fromJson("{\"TipoDesconto\": 2, \"ValorDesconto\": 90}", Promocao.class);
        assertEquals("R$ 0.00", fixo.getTextDesconto(res, ITEM).toString());
        assertEquals("", fixo.getTextDescontoComplemento(res, ITEM).toString());
    }

    /**
     * Opens the screen with a calculated value of 30 and a minimum of 10, types the value and
     * confirms. Returns the value sent back if the screen finished, or null if it stayed open,
     * which the tests read as a refusal. -1 would mark a missing extra.
     */
    private Double sugerir(boolean permiteMenor, String valor) {
        ValorSugeridoActivity activity = abrir(ValorSugeridoActivity.class, new Intent().putExtra("EXTRA_PERMITE_VALOR_MENOR", permiteMenor)
                .putExtra("EXTRA_VALOR_SUGERIDO", 0.0).putExtra("EXTRA_VALOR_CALCULADO", 30.0).putExtra("EXTRA_VALOR_MINIMO", 10.0));
        ((EditText) activity.findViewById(R.id.valor_sugerido_edit)).setText(valor);
        activity.findViewById(R.id.valor_sugerido_btn).performClick();
        return activity.isFinishing() ? shadowOf(activity).getResultIntent().getDoubleExtra("EXTRA_VALOR_SUGERIDO", -1) : null;
    }

    @Test
    public void suggestedValueBelowTheMinimumOrTheCalculatedValueIsRefused() {
        // 5 is below the minimum of 10, so it is refused even when lower values are allowed.
        assertNull(sugerir(true, "5"));
        // Without permiteMenor the floor is the calculated 30, so 20 is refused.
        assertNull(sugerir(false, "20"));
        // A comma decimal is accepted: "20,00" parses to 20, which lies inside 10..30 when lower
        // values are allowed.
        assertEquals(20.0, sugerir(true, "20,00"), 0);
        assertEquals(35.0, sugerir(false, "35"), 0);
        // An empty field is not refused and finishes with 0.
        assertEquals(0.0, sugerir(false, ""), 0);
    }

    @Test
    public void dynamicFareIsShownAndConfirmed() {
        TarifaDinamicaConfirmaActivity activity = abrir(TarifaDinamicaConfirmaActivity.class, new Intent().putExtra(CalculoServicoItem.EXTRA_KEY, ITEM));
        String texto = ((TextView) activity.findViewById(R.id.tarifa_dinamica_text)).getText().toString();
        // Uses contains rather than equals, so the wording around the numbers may change; the full
        // text is the failure message.
        assertTrue(texto, texto.contains("1.5 vezes") && texto.contains("R$ 80.00"));
        activity.findViewById(R.id.tarifa_dinamica_btn).performClick();
        // Confirming returns the same item it was given, with ID 1.
        assertEquals(1, ((CalculoServicoItem) shadowOf(activity).getResultIntent().getSerializableExtra(CalculoServicoItem.EXTRA_KEY)).getServicoItemID());
    }

    @Test
    public void serviceDetailsShowNameValueAndMessage() {
        ServicoItemDetalheActivity activity = abrir(ServicoItemDetalheActivity.class,
                new Intent().putExtra(CalculoServicoItem.EXTRA_KEY, ITEM).putExtra("EXTRA_FLAG_DESTINO", true));
        assertEquals("Carro", ((TextView) activity.findViewById(R.id.servico_item_text_nome)).getText().toString());
        // Values use a dot decimal with two places, so 80 shows as R$ 80.00.
        assertEquals("R$ 80.00", ((TextView) activity.findViewById(R.id.servico_item_text_valor)).getText().toString());
        assertEquals("Até 4 passageiros", ((TextView) activity.findViewById(R.id.servico_item_text_mensagem)).getText().toString());
    }

    @Test
    public void scheduledTripsAreListedAndAnotherIsScheduledOrOneRequestedNow() throws Exception {
        // Creates one trip with a scheduled date and one without; only the scheduled trip may be
        // listed.
        novaViagem("DataHoraAgendamento", "2027-01-10T08:30:00");
        novaViagem();
        SolicitacaoAgendadaActivity activity = abrir(SolicitacaoAgendadaActivity.class, new Intent());
        ListView list = activity.findViewById(R.id.solicitacao_agendada_list);
        await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        // A row is the date as dd/MM/yyyy HH:mm, a dash, and the origin address that novaViagem
        // gives trips here.
        assertEquals("10/01/2027 08:30 - Rua Augusta, 1500", list.getAdapter().getItem(0));
        // "Now" finishes with RESULT_OK and no result Intent at all, unlike scheduling, which
        // returns the chosen date.
        activity.findViewById(R.id.solicitacao_agendada_btn_agora).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());

        activity = abrir(SolicitacaoAgendadaActivity.class, new Intent());
        activity.findViewById(R.id.solicitacao_agendada_btn_agendar).performClick();
        // Scheduling starts DataAgendamentoActivity for a result. The test answers through
        // receiveResult, and the screen must finish and pass on that same Date.
        Intent pedido = shadowOf(activity).getNextStartedActivity();
        assertEquals(DataAgendamentoActivity.class.getName(), pedido.getComponent().getClassName());
        // Any fixed Date works, since only equality with the returned extra is checked.
        Date data = new Date(1800000000000L);
        shadowOf(activity).receiveResult(pedido, Activity.RESULT_OK, new Intent().putExtra("EXTRA_DATA_AGENDAMENTO", data));
        assertTrue(activity.isFinishing());
        assertEquals(data, shadowOf(activity).getResultIntent().getSerializableExtra("EXTRA_DATA_AGENDAMENTO"));
    }
}
