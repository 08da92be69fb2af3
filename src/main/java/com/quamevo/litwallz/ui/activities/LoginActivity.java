/*
 * Sends the typed username and password through the login call and handles the answer in its
 * callbacks. Success needs an HTTP success, a body and code 200. It then stores the returned
 * values in AppPreferences and closes the screen. Every other outcome shows a long message and
 * enables the button again.
 */
package com.quamevo.litwallz.ui.activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quamevo.litwallz.R;
import com.quamevo.litwallz.api.ApiClient;
import com.quamevo.litwallz.api.ApiService;
import com.quamevo.litwallz.model.ApiResponse;
import com.quamevo.litwallz.prefs.AppPreferences;
import com.quamevo.litwallz.util.Toaster;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Logs a user in with a username and password. A known user's id and token are stored with
 * LOGGED set to "TRUE", and the screen closes; anyone else is refused with a message.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText usernameInput;
    private EditText passwordInput;
    private Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        usernameInput = findViewById(R.id.edit_text_login_username);
        passwordInput = findViewById(R.id.edit_text_login_password);
        loginButton = findViewById(R.id.button_login);
        loginButton.setOnClickListener(v -> login());
    }

    private void login() {
        // Disabled for the duration of the request so repeated taps cannot send more logins; each
        // failing path enables it again.
        loginButton.setEnabled(false);
        ApiService service = ApiClient.getClient().create(ApiService.class);
        // Both fields are sent exactly as typed, including empty text.
        Call<ApiResponse> call = service.login(usernameInput.getText().toString(), passwordInput.getText().toString());
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiClient.checkResponse(LoginActivity.this, response);
                ApiResponse body = response.body();
                // Integer.valueOf(200).equals is false for a null code, so a body without a code
                // is refused instead of throwing.
                if (response.isSuccessful() && body != null && Integer.valueOf(200).equals(body.getCode())) {
                    AppPreferences preferences = new AppPreferences(getApplicationContext());
                    // Only the names id and token are kept and other values are ignored; if one is
                    // missing, its earlier stored value stays in place.
                    for (ApiResponse.Value value : body.getValues()) {
                        if ("id".equals(value.getName())) {
                            preferences.setString("ID_USER", value.getValue());
                        } else if ("token".equals(value.getName())) {
                            preferences.setString("TOKEN_USER", value.getValue());
                        }
                    }
                    // Set last, so whoever sees LOGGED also finds the id and token.
                    preferences.setString("LOGGED", "TRUE");
                    // Closing returns to the screen below; MainActivity rebuilds its follow page
                    // on resume when the login state has changed.
                    finish();
                } else {
                    Toaster.make(LoginActivity.this, getString(R.string.login_refused), Toast.LENGTH_LONG).show();
                    loginButton.setEnabled(true);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Network errors and errors in reading the answer end up here rather than in
                // onResponse.
                Toaster.make(LoginActivity.this, getString(R.string.error_server), Toast.LENGTH_LONG).show();
                loginButton.setEnabled(true);
            }
        });
    }
}
