/*
 * Asks for a password before opening StartProfessorTest. The password is accepted when it equals
 * the user's PIN or a fixed literal. On creation it binds to PlaySoundService and stops any sound
 * once the connection arrives, then unbinds in onStop. On resume, if the selected audio has a
 * saved position, a dialog offers to reset it to the beginning.
 */
package belrevik.influxaudiobook.fragment;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import belrevik.influxaudiobook.R;
import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.model.Audio;
import belrevik.influxaudiobook.services.PlaySoundService;
import belrevik.influxaudiobook.utils.AlertUtils;
import belrevik.influxaudiobook.utils.StringUtils;

public class ConfirmProfessorTest extends BaseFragment {
    private Button btnStartTest = null;
    private EditText edPassword = null;
    private PlaySoundService playSoundService = null;
    /**
     * Set from bindService's result, then kept current by the connection callbacks; onStop reads
     * it to decide whether to unbind.
     */
    private boolean mBound = false;
    private Audio audio = null;


    public ConfirmProfessorTest() {
        layoutId = R.layout.confirm_professor_test;
    }

    /**
     * Realiza a primeira personalizacao dos componentes desse fragment.
     *
     * @param fragment View raiz da tela.
     */
    @Override
    protected void initComponent(View fragment) {
        setHasOptionsMenu(true);
        setToolbarTitle(R.drawable.img_logo);
        btnStartTest = fragment.findViewById(R.id.btnComecar);
        edPassword = fragment.findViewById(R.id.edSenha);
        setSoftInptMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        Intent intent = new Intent(getActivity(), PlaySoundService.class);
        // Bound from the request on, so onStop unbinds even before the service connects.
        mBound = getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Finaliza os componentes.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Realiza listeners.
     */
    @Override
    protected void initListeners() {
        btnStartTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pass = edPassword.getText().toString();
                // Empty input is rejected with the invalid-password message before any comparison
                // is made.
                if (!StringUtils.hasValue(pass)) {
                    AlertUtils.showMessage(getActivity(), getString(R.string.label_attention), getString(R.string.message_invalid_password));
                } else {
                    // With a PIN set, the PIN or the fixed literal opens the test; without a PIN
                    // only the fixed literal does, and every other input shows the
                    // invalid-password message.
                    if (InfluxAudioBookApplication.getUserManager().getUser().getPin() != null) {
                        if (pass.equals(InfluxAudioBookApplication.getUserManager().getUser().getPin())) {
                            switchContent(new StartProfessorTest(), true);
                        } else {
                            //Verificar se pode ser admin do sistema.
                            if (pass.equals("ADMIN_PASSWORD_PLACEHOLDER")) {
                                switchContent(new StartProfessorTest(), true);
                            } else {
                                AlertUtils.showMessage(getActivity(), getString(R.string.label_attention), getString(R.string.message_invalid_password));
                            }
                        }
                    } else {
                        //Verificar se pode ser admin do sistema.
                        if (pass.equals("ADMIN_PASSWORD_PLACEHOLDER")) {
                            switchContent(new StartProfessorTest(), true);
                        } else {
                            AlertUtils.showMessage(getActivity(), getString(R.string.label_attention), getString(R.string.message_invalid_password));
                        }
                    }
                }
            }
        });
    }

    /**
     * Carrega os dados iniciais do fragment.
     */
    @Override
    protected void initData() {
        // Read once here; onResume and the reset dialog both use this same object.
        audio = InfluxAudioBookApplication.getUserManager().getSelectedAudio();
    }

    /**
     * Metodo executado ao retomar o fragment.
     */
    @Override
    public void onResume() {
        super.onResume();

        // A position above zero means playback was left midway; zero or no selected audio shows
        // nothing.
        if (audio != null) {
            if (audio.getCurrentPosition() > 0) {
                showMessage(getActivity(), getString(R.string.label_attention), getString(R.string.message_resume_audio));
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unbinds at most once; clearing the flag stops a later onStop from unbinding again.
        if (mBound) {
            getActivity().unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * OK sets the audio's position to zero so playback starts over; Cancel leaves the saved
     * position untouched.
     */
    private void showMessage(final Context ctx, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(ctx.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (audio != null) {
                    audio.setCurrentPosition(0);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(ctx.getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Interface para comunicacao com Services.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // The binder is cast to PlaySoundService.LocalBinder to get the service object, then
        // stopSound is posted to the UI thread so any playing sound stops before the test.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PlaySoundService.LocalBinder binder = (PlaySoundService.LocalBinder) service;
            playSoundService = binder.getService();
            mBound = true;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playSoundService.stopSound();
                }
            });

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the flag means a later onStop will not call unbindService.
            mBound = false;
        }
    };
}
