/*
 * Edits the details of a passenger travelling for someone else. The form is filled from the
 * ClienteTerceiro passed under its EXTRA_KEY, and the button packs the three fields into a new
 * ClienteTerceiro returned with RESULT_OK. The name must not be blank once trimmed, while phone
 * and note are returned as typed, even when empty.
 */
package br.com.wellaren.lib_devmobility.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import br.com.wellaren.lib_devmobility.BaseActivity;
import br.com.wellaren.lib_devmobility.R;
import br.com.wellaren.lib_devmobility.classe.ClienteTerceiro;

/**
 * The passenger of a trip requested for someone else: name, phone and a note. Returns the
 * ClienteTerceiro; the name is required.
 */
public class ClienteTerceiroActivity extends BaseActivity {

    private EditText editNome, editCelular, editObservacao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cliente_terceiro);
        editNome = findViewById(R.id.cliente_terceiro_edit_nome);
        editCelular = findViewById(R.id.cliente_terceiro_edit_celular);
        editObservacao = findViewById(R.id.cliente_terceiro_edit_observacao);

        ClienteTerceiro objClienteTerceiro = (ClienteTerceiro) getIntent().getSerializableExtra(ClienteTerceiro.EXTRA_KEY);
        // Prefill only on a fresh start: after recreation the EditTexts restore their own text,
        // which may already differ from the Intent's values.
        if (objClienteTerceiro != null && savedInstanceState == null) {
            editNome.setText(objClienteTerceiro.getNome());
            editCelular.setText(objClienteTerceiro.getCelular());
            editObservacao.setText(objClienteTerceiro.getObservacao());
        }

        findViewById(R.id.cliente_terceiro_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A name of only spaces counts as empty: "  " trims to "", so the error is shown
                // and nothing is returned.
                if (TextUtils.isEmpty(editNome.getText().toString().trim())) {
                    editNome.setError(getString(R.string.msg_cliente_terceiro_nome_vazio));
                    return;
                }
                // Only the name is trimmed before it is stored; phone and note keep any
                // surrounding spaces.
                setResult(RESULT_OK, new Intent().putExtra(ClienteTerceiro.EXTRA_KEY, new ClienteTerceiro(
                        editNome.getText().toString().trim(), editCelular.getText().toString(), editObservacao.getText().toString())));
                finish();
            }
        });
    }

    @Override
    protected void onPause_onDestroy() {
    }
}
