/*
 * Exercises the quote step. Choosing a destination from the history draws the route, prices the
 * services along it, and loads the last payment method and the coupon count. Other tests hand
 * results back from the payment, coupon and suggested-value screens through receiveResult, mark a
 * service as billed, or make the price or route call fail. Counts of server calls show what the
 * screen asked for.
 */
package br.com.wellaren.lib_devmobility.fragment;

import static br.com.wellaren.lib_devmobility.TestUtil.await;
import static br.com.wellaren.lib_devmobility.TestUtil.clicar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.adapter.ServicoItemAdapter;
import br.com.wellaren.lib_devmobility.classe.CalculoServicoItem;
import br.com.wellaren.lib_devmobility.classe.FormaPagamento;
import br.com.wellaren.lib_devmobility.classe.Promocao;
import br.com.wellaren.lib_devmobility.ui.FormaPagamentoActivity;
import br.com.wellaren.lib_devmobility.ui.PromocaoActivity;
import br.com.wellaren.lib_devmobility.ui.ValorSugeridoActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MapsQuoteTest extends MapsTest {

    @Test
    public void historyAddressIsQuotedWithRoutePricesAndTheLastPaymentMethod() {
        abrirApp();
        ServicoItemAdapter servicos = cotar();

        GoogleMap mapa = mapa();
        // The route is the polyline drawn in the route colour, and any other polylines are
        // ignored. Its first point must match the origin and its last point the chosen
        // destination, each within 1e-5 degrees.
        Polyline rota = mapa.polylines.stream().filter(p -> p.getColor() == activity.getColor(R.color.maps_polyline)).findFirst().get();
        assertEquals(-23.561414, rota.getPoints().get(0).latitude, 1e-5);
        assertEquals(-23.6261, rota.getPoints().get(rota.getPoints().size() - 1).latitude, 1e-5);

        // The stand-in's tariffs for that route, in its order; the first is selected
        assertEquals(3, servicos.getItemCount());
        assertEquals("Carro", servicos.getSelectedItem().getServicoNome());
        assertEquals("Carro", texto(R.id.maps_text_tipo_servico));
        RecyclerView lista = (RecyclerView) view(R.id.maps_recyclerView);
        String valor = ((TextView) lista.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.servico_item_valor)).getText().toString();
        // The first row's text must equal the selected total written as "R$ " with two decimals.
        assertEquals(String.format("R$ %.2f", servicos.getSelectedItem().getValorTotal()), valor);
        // The second tariff keeps the dynamic factor of 1.5 that the server sent.
        assertEquals(1.5, servicos.getList().get(1).getFatorTabelaDinamicaAux(), 0);

        // The payment method and the coupon count come from later calls, so they are awaited
        // rather than asserted right after the quote.
        await(() -> texto(R.id.maps_btn_forma_pagamento).equals("Dinheiro"));
        await(() -> texto(R.id.maps_text_btn_cupom_count).equals("2 cupons disponíveis"));
    }

    @Test
    public void paymentCouponAndSuggestedValueComeBackFromTheirScreens() throws Exception {
        abrirApp();
        CalculoServicoItem carro = cotar().getSelectedItem();
        await(() -> texto(R.id.maps_btn_forma_pagamento).equals("Dinheiro"));

        view(R.id.maps_btn_forma_pagamento).performClick();
        // The payment screen receives the selected item's id (1) and its total, both taken from
        // the quote.
        Intent pedido = proximaTela(FormaPagamentoActivity.class);
        assertEquals(1, pedido.getLongExtra("EXTRA_SERVICO_ITEM_ID", 0));
        assertEquals(carro.getValorTotal(), pedido.getDoubleExtra("EXTRA_VALOR", 0), 0);
        FormaPagamento visa = new Gson().fromJson(server.formasPagamento.getJSONObject(1).toString(), FormaPagamento.class);
        // receiveResult hands back the chosen method as if the payment screen had finished with
        // RESULT_OK, and the button then shows the method's description.
        shadowOf(activity).receiveResult(pedido, Activity.RESULT_OK, new Intent().putExtra(FormaPagamento.EXTRA_KEY, visa));
        assertEquals("Cartão Visa final 1234", texto(R.id.maps_btn_forma_pagamento));

        view(R.id.maps_layout_btn_cupom).performClick();
        pedido = proximaTela(PromocaoActivity.class);
        // The coupon screen receives the current payment type, 2 once the card is chosen, and the
        // origin's city name.
        assertEquals(2, pedido.getLongExtra("EXTRA_TIPO_PAGAMENTO_ID", 0));
        assertEquals("São Paulo", pedido.getStringExtra("EXTRA_CIDADE_DESC"));
        Promocao bemVindo = new Gson().fromJson(server.promocoes.getJSONObject(0).toString(), Promocao.class);
        shadowOf(activity).receiveResult(pedido, Activity.RESULT_OK, new Intent().putExtra(Promocao.EXTRA_KEY, bemVindo));
        // The coupon takes 10% capped at 5. For a total of 30.00 the discount is min(3.00, 5) =
        // 3.00 and 27.00 is shown; from a total of 50.00 upward the cap applies.
        assertEquals(String.format("R$ %.2f", carro.getValorTotal() - Math.min(carro.getValorTotal() * 0.1, 5)), texto(R.id.maps_text_valor_atualizado));
        assertEquals("10% de desconto, até R$ 5.00", texto(R.id.maps_text_valor_atualizado_complemento));

        // A suggested value drops the coupon, saying so
        view(R.id.maps_btn_valor_sugerido).performClick();
        pedido = proximaTela(ValorSugeridoActivity.class);
        shadowOf(activity).receiveResult(pedido, Activity.RESULT_OK, new Intent().putExtra("EXTRA_VALOR_SUGERIDO", 50.0));
        assertEquals("Valor sugerido: R$ 50.00", texto(R.id.maps_btn_valor_sugerido));
        // A suggested value and a coupon exclude each other. Setting the value removes the coupon
        // with a dialog, hides the updated price and marks coupons as unavailable.
        assertEquals(activity.getString(R.string.maps_msg_cupom_removido), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(View.GONE, view(R.id.maps_layout_valor_atualizado).getVisibility());
        assertEquals(activity.getString(R.string.maps_label_cupom_indisponivel), texto(R.id.maps_text_btn_cupom_count));
    }

    @Test
    public void billedItemTakesTheBilledMethodAndDropsThePartialBalance() throws Exception {
        // Giving the third service client type 2 before start makes it the billed item in the
        // quote.
        server.servicos.getJSONObject(2).put("TipoClienteID", 2);
        abrirApp();
        cotar();
        await(() -> texto(R.id.maps_btn_forma_pagamento).equals("Dinheiro"));
        view(R.id.maps_btn_forma_pagamento).performClick();
        // The wallet method at index 4 gets a partial balance of 15, which is what makes the
        // balance label appear.
        FormaPagamento carteira = new Gson().fromJson(server.formasPagamento.getJSONObject(4).put("SaldoParcial", 15.0).toString(), FormaPagamento.class);
        shadowOf(activity).receiveResult(proximaTela(FormaPagamentoActivity.class), Activity.RESULT_OK, new Intent().putExtra(FormaPagamento.EXTRA_KEY, carteira));
        assertEquals(View.VISIBLE, view(R.id.maps_text_saldo_parcial).getVisibility());

        // Selecting the billed item at position 2 swaps the chosen method for the billed one. The
        // balance label and the payment button hide, and the button's text becomes the billed
        // label.
        clicar((RecyclerView) view(R.id.maps_recyclerView), 2);
        assertEquals(View.GONE, view(R.id.maps_text_saldo_parcial).getVisibility());
        assertEquals(View.GONE, view(R.id.maps_btn_forma_pagamento).getVisibility());
        assertEquals(activity.getString(R.string.forma_pagamento_faturado), texto(R.id.maps_btn_forma_pagamento));
    }

    @Test
    public void noServiceForTheOriginShowsTheErrorViewAndRetryAsksAgain() {
        // From Campinas, where the stand-in has no service
        abrirApp(-22.9056, -47.0608);
        escolherDoHistorico();
        awaitVisivel(R.id.maps_error_footer);
        assertEquals(View.GONE, view(R.id.maps_view_tipo_servico).getVisibility());
        // Only one price call is made for the unserved origin before the error view shows.
        assertEquals(1, count("POST ServicoItem/CalcularValores"));

        ((ViewGroup) view(R.id.maps_error_footer)).getChildAt(1).performClick();
        // Tapping the footer's second child asks for prices once more. The error view comes back
        // because the origin still has no service.
        await(() -> count("POST ServicoItem/CalcularValores") == 2);
        awaitVisivel(R.id.maps_error_footer);
    }

    @Test
    public void routeErrorReturnsToTheSearchStep() {
        // A single failed directions call abandons the quote. A toast explains, the search step
        // returns, and no price call is sent, since prices are asked for only after the route.
        server.falhar("POST ConfigMapsApi/Directions", 1);
        abrirApp();
        escolherDoHistorico();
        await(() -> activity.getString(R.string.msg_maps_directions_rota_erro).equals(ShadowToast.getTextOfLatestToast()));
        awaitBusca();
        assertEquals(View.VISIBLE, view(R.id.maps_card_busca).getVisibility());
        assertEquals(View.GONE, view(R.id.maps_view_tipo_servico).getVisibility());
        assertTrue(count("POST ServicoItem/CalcularValores") == 0);
    }
}
