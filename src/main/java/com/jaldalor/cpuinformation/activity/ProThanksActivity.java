/*
 * Shows a thank-you screen with the app version and a contact link above an OpenGL view, in which
 * a 3D model is loaded and then turned continuously. onCreate sets up the scene, toolbar, texts
 * and click handlers, then starts loading the model. The load callback places and colours the
 * model and starts a timer. Each timer tick hops onto the UI thread to advance the rotation.
 * Tapping the thanks panel plays one of three sounds with haptic feedback, and onDestroy cancels
 * the timer.
 */
package com.jaldalor.cpuinformation.activity;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.utils.AppInfoUtil;
import com.jaldalor.cpuinformation.utils.Utils;
import com.mivoro.opengl.ModelRenderer;
import com.mivoro.opengl.ModelSurfaceView;
import com.mivoro.opengl.SceneLoader;
import com.mivoro.widgets.BaseWidgetInterface;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.andresoviedo.android_3d_model_engine.model.Object3DData;

public class ProThanksActivity extends AppCompatActivity implements View.OnClickListener {

    //  View
    public Toolbar toolbar;
    public TextView mTextVersion;
    public TextView mTextContact;
    public Button mButtonUpdate;

    public SceneLoader mScene;
    public ModelSurfaceView gLView;

    /**
     * Stays null until the model load callback runs, which is why the tick handler checks it
     * before rotating.
     */
    public Object3DData mAndroid;
    public BaseWidgetInterface mBaseWidget;
    /**
     * Created only in startTimer and cancelled and cleared in onDestroy, so no ticks keep arriving
     * after the activity is gone.
     */
    public Timer myTimer;
    // Spins the loaded model one degree around the Y axis per tick
    public Runnable Timer_Tick = new Runnable() {
        public void run() {

            if (mAndroid != null) {
                float[] rotation = mAndroid.getRotation();
                // Index 1 is the Y angle; it grows by one per tick with no wrap-around, so after
                // 400 ticks it holds 400 more than at the start.
                rotation[1] = rotation[1] + 1;
                mAndroid.setRotation(rotation);
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro_thanks);

        gLView = findViewById(R.id.activityGLView);
        gLView.setActivity(this);
        mScene = new SceneLoader(gLView);
        mScene.init();
        mBaseWidget = new BaseWidgetInterface();

        gLView.setScene(mScene);
        // Colour as RGBA floats in the 0..1 range: white at 0.4 alpha.
        gLView.setBackgroundColor(new float[]{1, 1, 1, 0.4f});
        gLView.setZOrderOnTop(false);

        gLView.getModelRenderer().setOnSurfaceCreated(new ModelRenderer.SurfaceListener() {
            @Override
            public void onSurfaceChanged(int width, int height) {
                Log.i("RENDER", "DASHBOARD SCENE :::: SURFACE CHANGED W=" + width + " H=" + height);
            }

            @Override
            public void onSurfaceCreated() {
                Log.i("RENDER", "DASHBOARD SCENE :::: SURFACE CREATED");
            }
        });

        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.app_info));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String text = getResources().getString(R.string.pro_thanks);
        TextView tv = findViewById(R.id.tv_pro_thanks);
        // The string resource holds HTML markup, which Html.fromHtml turns into styled text.
        tv.setText(Html.fromHtml(text));

        //load data app info
        mTextVersion = findViewById(R.id.text_version);
        mTextVersion.setText(AppInfoUtil.getVersionApp(ProThanksActivity.this));

        mTextContact = findViewById(R.id.text_contact);
        mTextContact.setOnClickListener(this);


        LinearLayout ll_Android = findViewById(R.id.ll_thanks);
        ll_Android.setClickable(true);
        ll_Android.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                giggle();
            }
        });

        createAndroid();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (myTimer != null) {
            myTimer.cancel();
            myTimer = null;
        }
        super.onDestroy();
    }


    private void createAndroid() {

        // The callback gets the list of loaded models and uses only the first, so the file must
        // yield at least one model.
        mBaseWidget.load(mScene, "android.obj", models -> {
            mAndroid = models.get(0);
            mAndroid.setScale(new float[]{4.0f, 4.0f, 4.0f});
            mAndroid.setColor(new float[]{0.3f, 0.8f, 0.1f, 1.0f});
            mAndroid.setGlobalPosition(0, 0.6f, 0);
            mAndroid.setRotationX(20f);
            // Starting the timer here means rotation begins only once the model is placed and
            // coloured.
            startTimer();
        });

    }

    private void giggle() {
        int music_max = 3;
        Random r = new Random();
        // nextInt(3) returns 0, 1 or 2, matching the three indices of the sound array below, so
        // music_max must stay equal to that array's length.
        int random_music = r.nextInt(music_max);

        LinearLayout ll_Android = findViewById(R.id.ll_thanks);
        ll_Android.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        int[] array = new int[]{R.raw.giggle1, R.raw.giggle2, R.raw.giggle3};
        Utils.mediaPlayerSound(ProThanksActivity.this, array[random_music], 99, true);

    }

    private void startTimer() {
        // Cancelling any earlier timer keeps a single timer ticking if startTimer runs again.
        if (myTimer != null) {
            myTimer.cancel();
        }

        myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's background thread, so the rotation change is
                // posted to the main thread.
                runOnUiThread(Timer_Tick);
            }
        }, 50, 50);
    }

    @Override
    public void onClick(View view) {
        // Only the contact text is registered with this listener, so any other id is ignored.
        if (view.getId() == R.id.text_contact){
            AppInfoUtil.connectContact(ProThanksActivity.this);
        }
    }
}
