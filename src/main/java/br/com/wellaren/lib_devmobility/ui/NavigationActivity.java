/*
 * Hosts the map screen and routes the back key to it. On first launch it builds MapsFragment from
 * the Intent's ad model and two opening flags and adds it as the whole content. After recreation
 * it finds the restored fragment by that container id instead. Location permission is requested
 * when missing, and a grant recreates the activity.
 */
package br.com.wellaren.lib_devmobility.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import br.com.wellaren.lib_devmobility.classe.ModelAnuncios;
import br.com.wellaren.lib_devmobility.fragment.MapsFragment;
import br.com.wellaren.lib_devmobility.util.PermissionUtil;

/**
 * The app's first screen: hosts MapsFragment with the Intent's ad model and its
 * EXTRA_ABRIR_AGENDAMENTO and EXTRA_ABRIR_VIAGEM_TERCEIRO flags, and asks for the location
 * permission. Back steps through the map screen's modes while it says so.
 */
public class NavigationActivity extends AppCompatActivity {

    private MapsFragment mapsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The FragmentManager restores the fragment after recreation, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            mapsFragment = MapsFragment.newInstance((ModelAnuncios) getIntent().getSerializableExtra(ModelAnuncios.EXTRA_KEY),
                    getIntent().getBooleanExtra(MapsFragment.EXTRA_ABRIR_AGENDAMENTO, false),
                    getIntent().getBooleanExtra(MapsFragment.EXTRA_ABRIR_VIAGEM_TERCEIRO, false));
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, mapsFragment).commit();
        } else {
            // Re-read so that onBackPressed still reaches the restored fragment.
            mapsFragment = (MapsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }

        if (!PermissionUtil.checkLocationPermission(this)) {
            // Request code 1 is not checked in onRequestPermissionsResult, so any first grant
            // recreates the screen.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    /**
     * With the permission granted the screen starts again, so the GPS is followed from then on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is interrupted, is treated like a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        }
    }

    @Override
    public void onBackPressed() {
        // callOnBack decides whether the fragment takes the back press; otherwise the default
        // handling runs.
        if (mapsFragment.callOnBack()) {
            mapsFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
