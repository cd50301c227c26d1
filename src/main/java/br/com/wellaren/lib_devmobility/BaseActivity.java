/*
 * Gives the library's screens shared behaviour: the up arrow finishes the screen, one progress
 * dialog is kept and swapped, and an error view can take the place of a data view. Subclasses
 * register both views through setupErrorView before showing or hiding errors. onPause_onDestroy
 * runs on every pause and again on destroy, so a paused screen that is then destroyed calls it
 * twice, and implementations must tolerate that. cancelarSolicitacao posts the cancellation and
 * shows the dialog while the request runs. On success it closes the screen with a result; on
 * failure it leaves the screen open and shows a toast.
 */
package br.com.wellaren.lib_devmobility;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.wellaren.lib_devmobility.network.ErrorMessage;
import br.com.wellaren.lib_devmobility.network.VolleyCallback;
import br.com.wellaren.lib_devmobility.network.VolleyController;
import br.com.wellaren.lib_devmobility.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * Base of the library's screens: up navigation, a progress dialog, an error view that replaces the
 * content, and onPause_onDestroy, called when the screen pauses and when it is destroyed.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Null when no dialog is shown, which lets dismissProgressDialog be called any number of
     * times.
     */
    private ProgressDialog progressDialog;
    /**
     * Both views stay null until setupErrorView runs; hideErrorView and showErrorView dereference
     * them, so calling those first throws NullPointerException.
     */
    private ErrorView errorView;
    private View dataView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            // Shows the up arrow, whose tap arrives as android.R.id.home in onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes this screen rather than starting a parent, so the user returns to whatever
            // screen lies below it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        onPause_onDestroy();
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so subclass cleanup still sees its own state. The dialog is
        // dismissed as well, since a dialog still showing when its activity is destroyed leaks its
        // window.
        onPause_onDestroy();
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Cancels what the screen has in flight.
     */
    protected abstract void onPause_onDestroy();

    protected void setupErrorView(int errorViewId, int dataViewId) {
        errorView = findViewById(errorViewId);
        dataView = findViewById(dataViewId);
    }

    protected void hideErrorView() {
        errorView.setVisibility(View.GONE);
        dataView.setVisibility(View.VISIBLE);
    }

    protected void showErrorView(ErrorMessage errorMessage, String defaultMessage, ErrorView.RetryListener retryListener) {
        // The message comes from the error when it has one, else from the fallback. The retry
        // listener is replaced on each call, so only the latest one fires.
        errorView.setSubtitle(errorMessage.getMessageOrDefault(defaultMessage));
        errorView.setRetryListener(retryListener);
        dataView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the dialog shown, if any.
     */
    protected void showProgressDialog(Context context, String title, String message, boolean indeterminate) {
        dismissProgressDialog();
        // The four-argument show makes the dialog non-cancelable, so back does not close it; only
        // dismissProgressDialog removes it.
        progressDialog = ProgressDialog.show(context, title, message, indeterminate);
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected void showErrorToast(Context context, ErrorMessage errorMessage, String defaultMessage) {
        Toast.makeText(context, errorMessage.getMessageOrDefault(defaultMessage), Toast.LENGTH_LONG).show();
    }

    /**
     * The client cancels the request; the screen then ends with RESULT_OK and EXTRA_CANCELADO.
     * The request is tagged tagPrefix + "SOLICITACAO_CANCELAR".
     */
    protected void cancelarSolicitacao(long solicitacaoID, String tagPrefix) {
        Map<String, String> params = new HashMap<>();
        params.put("solicitacaoID", String.valueOf(solicitacaoID));
        // The client is the user stored under USUARIO_ID; with none stored, 0 is sent.
        params.put("clienteID", String.valueOf(SharedPreferencesUtil.getAppSharedPreferences(this).getLong("USUARIO_ID", 0)));
        showProgressDialog(this, "", getString(R.string.msg_solicitacao_cancelar_processando), true);
        VolleyController.getInstance(this).makeRequest(Request.Method.POST, AppConfig.Defaults.getServerUrlWebservices() + "Solicitacao/Cancelar",
                params, new VolleyCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        dismissProgressDialog();
                        // The result is set before finish so that the caller receives it.
                        setResult(RESULT_OK, new Intent().putExtra("EXTRA_CANCELADO", true));
                        finish();
                    }

                    @Override
                    public void onError(ErrorMessage error) {
                        dismissProgressDialog();
                        // The dialog is gone and the screen stays open, so the user can try again.
                        showErrorToast(BaseActivity.this, error, getString(R.string.msg_solicitacao_cancelar_erro_default));
                    }
                }, tagPrefix, "SOLICITACAO_CANCELAR");
    }
}
