/*
 * Drives the rating screen and the tip screen against the server object from ServerTest. A test
 * creates a trip with novaViagem, moves it through provider actions until it is finished, and
 * opens the activity with the trip id. It then waits for the submit button to show, fills the
 * form, clicks and awaits isFinishing. Finally it checks what the server stored, the activity's
 * result and any activity started next. The count and server.falhar helpers let a test inspect
 * calls to an endpoint or make one fail.
 */
package br.com.wellaren.lib_devmobility.ui;

import static br.com.wellaren.lib_devmobility.TestUtil.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.ServerTest;
import br.com.wellaren.lib_devmobility.classe.Avaliacao;
import br.com.wellaren.lib_devmobility.util.SharedPreferencesUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AvaliacaoActivityTest extends ServerTest {

    /** A finished request of client 7 with provider 1, who takes tips. */
    private long viagemFinalizada() throws Exception {
        // Accepting and then finishing leaves the trip in the finished state that the rating
        // screen loads.
        long id = novaViagem();
        server.prestadorAcao(id, 1, "aceitar");
        server.prestadorAcao(id, 1, "finalizar");
        return id;
    }

    private AvaliacaoActivity abrir(long id) {
        AvaliacaoActivity activity = Robolectric.buildActivity(AvaliacaoActivity.class,
                new Intent(context, AvaliacaoActivity.class).putExtra("EXTRA_SOLICITACAO_ID", id)).setup().get();
        // The button turning visible marks the end of loading; the later view lookups rely on the
        // filled views.
        await(() -> activity.findViewById(R.id.avaliacao_btn).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static void estrelas(Activity activity, int n) {
        for (int i = 0; i < n; i++) {
            // Key presses change the rating as user input would, one step each, so n presses from
            // zero give n stars, as the 4-then-1 presses below show.
            activity.findViewById(R.id.avaliacao_rating_nota).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
    }

    @Test
    public void ratesTheDriverOfAFinishedTrip() throws Exception {
        long id = viagemFinalizada();
        AvaliacaoActivity activity = abrir(id);
        assertEquals("Carlos Souza", ((TextView) activity.findViewById(R.id.avaliacao_text_prestador_nome)).getText().toString());
        assertEquals("Rua Augusta, 1500", ((TextView) activity.findViewById(R.id.avaliacao_text_solicitacao_origem)).getText().toString());

        ((RatingBar) activity.findViewById(R.id.avaliacao_rating_nota)).setRating(4);
        ((EditText) activity.findViewById(R.id.avaliacao_edit_comentario)).setText("Demorou a chegar");
        activity.findViewById(R.id.avaliacao_btn).performClick();
        // Finishing follows the submission, so awaiting it makes the server's stored evaluation
        // readable below.
        await(activity::isFinishing);

        JSONObject avaliacao = server.solicitacoes.get(id).getJSONObject("objAvaliacao");
        assertEquals(4, avaliacao.getInt("Nota"));
        assertEquals("Demorou a chegar", avaliacao.getString("Comentario"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent carries the saved Avaliacao back to the caller with the same rating of
        // 4.
        assertEquals(4, ((Avaliacao) shadowOf(activity).getResultIntent().getSerializableExtra(Avaliacao.EXTRA_KEY)).getNota());
        // Only 5 stars lead to the tip screen
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusesNoStarsAndBelowFiveWithoutComment() throws Exception {
        AvaliacaoActivity activity = abrir(viagemFinalizada());
        activity.findViewById(R.id.avaliacao_btn).performClick();
        // With no stars the click is refused with a toast and nothing is sent.
        assertEquals(activity.getString(R.string.msg_avaliacao_nota_vazio), ShadowToast.getTextOfLatestToast());

        ((RatingBar) activity.findViewById(R.id.avaliacao_rating_nota)).setRating(3);
        ((EditText) activity.findViewById(R.id.avaliacao_edit_comentario)).setText("   ");
        activity.findViewById(R.id.avaliacao_btn).performClick();
        // A 3-star rating with a comment of only spaces counts as no comment, so a second refusal
        // message appears, and still no POST is made.
        assertEquals(activity.getString(R.string.msg_avaliacao_comentario_vazio), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("POST Avaliacao"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void favouriteIsOfferedAtFiveStarsForADriverNotYetFavouriteAndIsStored() throws Exception {
        // The favourites flag is written before the trip and the activity are created.
        SharedPreferencesUtil.getAppSharedPreferences(context).edit().putBoolean("UTILIZA_PRESTADORES_FAVORITOS", true).commit();
        long id = viagemFinalizada();
        AvaliacaoActivity activity = abrir(id);
        CheckBox favorito = activity.findViewById(R.id.avaliacao_check_favorito);
        estrelas(activity, 4);
        assertEquals(View.GONE, favorito.getVisibility());
        estrelas(activity, 1);
        // The checkbox stays hidden after 4 stars and appears after the fifth.
        assertEquals(View.VISIBLE, favorito.getVisibility());

        favorito.setChecked(true);
        activity.findViewById(R.id.avaliacao_btn).performClick();
        await(activity::isFinishing);
        // Checking it stores provider 1 among the client's favourites on the server and sets the
        // local flag that the client has favourites.
        assertTrue(server.favoritos.get(CLIENTE_ID).contains(1L));
        assertTrue(SharedPreferencesUtil.getAppSharedPreferences(context).getBoolean("POSSUI_PRESTADORES_FAVORITOS", false));
        // 5 stars for a driver who takes tips
        Intent gorjeta = shadowOf(activity).getNextStartedActivity();
        assertEquals(GorjetaActivity.class.getName(), gorjeta.getComponent().getClassName());
        assertEquals(id, gorjeta.getLongExtra("EXTRA_KEY_SOLICITACAO", 0));

        // A second trip with the same provider, who is now a favourite, does not offer the
        // checkbox even at 5 stars.
        activity = abrir(viagemFinalizada());
        estrelas(activity, 5);
        assertEquals(View.GONE, activity.findViewById(R.id.avaliacao_check_favorito).getVisibility());
    }

    @Test
    public void failedLoadShowsTheErrorViewAndRetryResumesWhereItFailed() throws Exception {
        // The provider detail endpoint fails once, so the first load shows the error view instead
        // of the data.
        server.falhar("GET Prestador/PrestadorViagemDetalhe", 1);
        AvaliacaoActivity activity = Robolectric.buildActivity(AvaliacaoActivity.class,
                new Intent(context, AvaliacaoActivity.class).putExtra("EXTRA_SOLICITACAO_ID", viagemFinalizada())).setup().get();
        ViewGroup errorView = activity.findViewById(R.id.error_view);
        await(() -> errorView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.view_data).getVisibility());

        // Child 1 of the error view is clicked to retry.
        errorView.getChildAt(1).performClick();
        await(() -> activity.findViewById(R.id.avaliacao_btn).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_data).getVisibility());
        assertEquals(1, count("GET Cliente/Solicitacao"));
        // The retry repeats just the failed call: the trip was fetched once and the provider
        // detail twice.
        assertEquals(2, count("GET Prestador/PrestadorViagemDetalhe"));
    }

    @Test
    public void tipIsSentForTheTrip() throws Exception {
        long id = viagemFinalizada();
        GorjetaActivity activity = Robolectric.buildActivity(GorjetaActivity.class,
                new Intent(context, GorjetaActivity.class).putExtra("EXTRA_KEY_SOLICITACAO", id)).setup().get();
        // The second tip button sends 5.0 for this trip, marked unpaid.
        activity.findViewById(R.id.gorjeta_btn_2).performClick();
        await(activity::isFinishing);
        assertEquals(1, server.gorjetas.size());
        assertEquals(5.0, server.gorjetas.get(0).getDouble("Valor"), 0);
        assertEquals(id, server.gorjetas.get(0).getLong("SolicitacaoID"));
        assertFalse(server.gorjetas.get(0).getBoolean("Pago"));
    }
}
