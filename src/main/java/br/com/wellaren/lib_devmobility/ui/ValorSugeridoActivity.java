/*
 * Reads the calculated value, the minimum, the permission flag and any earlier suggestion from the
 * intent, then prefills the field. The button parses the field and either marks it with an error
 * or returns the value with RESULT_OK. Missing extras default to 0 and false.
 */
package br.com.wellaren.lib_devmobility.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.com.wellaren.lib_devmobility.BaseActivity;
import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.util.AppUtil;

/**
 * The value the client offers for the trip. It may not be below EXTRA_VALOR_MINIMO, nor below
 * the calculated value unless EXTRA_PERMITE_VALOR_MENOR; an empty field offers none (0).
 */
public class ValorSugeridoActivity extends BaseActivity {

    private EditText editValor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_valor_sugerido);
        editValor = findViewById(R.id.valor_sugerido_edit);

        // A missing minimum stays 0, and then the first check below can never fire.
        final double valorCalculado = getIntent().getDoubleExtra("EXTRA_VALOR_CALCULADO", 0);
        final double valorMinimo = getIntent().getDoubleExtra("EXTRA_VALOR_MINIMO", 0);
        final boolean permiteValorMenor = getIntent().getBooleanExtra("EXTRA_PERMITE_VALOR_MENOR", false);
        double valorSugerido = getIntent().getDoubleExtra("EXTRA_VALOR_SUGERIDO", 0);

        ((TextView) findViewById(R.id.valor_sugerido_text_calculado)).setText(getString(R.string.valor_sugerido_calculado, AppUtil.formatValor(getResources(), valorCalculado)));
        // Prefills only on first creation; after a rotation, the EditText restores what the user
        // had typed.
        if (valorSugerido > 0 && savedInstanceState == null) {
            editValor.setText(String.valueOf(valorSugerido));
        }

        findViewById(R.id.valor_sugerido_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepts a comma as the decimal mark, so "12,50" becomes "12.50" and parses as
                // 12.5.
                String texto = editValor.getText().toString().trim().replace(',', '.');
                // An empty field gives 0, which skips both checks and is returned as no offer.
                double valor = TextUtils.isEmpty(texto) ? 0 : Double.parseDouble(texto);
                // Example with minimum 10, calculated 15 and no permission: 8 fails the minimum,
                // 12 fails the calculated value, and 15 is returned. With
                // EXTRA_PERMITE_VALOR_MENOR set, 12 is returned.
                if (valor > 0 && valor < valorMinimo) {
                    editValor.setError(getString(R.string.msg_valor_sugerido_minimo, AppUtil.formatValor(getResources(), valorMinimo)));
                } else if (valor > 0 && valor < valorCalculado && !permiteValorMenor) {
                    editValor.setError(getString(R.string.msg_valor_sugerido_menor, AppUtil.formatValor(getResources(), valorCalculado)));
                } else {
                    setResult(RESULT_OK, new Intent().putExtra("EXTRA_VALOR_SUGERIDO", valor));
                    finish();
                }
            }
        });
    }

    @Override
    protected void onPause_onDestroy() {
    }
}
