/*
 * Keeps a full-screen layout up for a countdown and then decides, in onFinish, where the app goes
 * next. The first-use flag is checked before the locale, so a first launch always reaches the
 * guide even when a language is already set. Every branch ends with finish(), and onDestroy
 * cancels the timer.
 */
package com.telveza.vrhouse.demo;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.telveza.vrhouse.capture.VRHouse;
import com.telveza.vrhouse.capture.utils.SPUtil;

/**
 * Demo欢迎页.
 * 第一次启动时显示引导页; 否则如果还没选择语言就跳转到语言选择页,
 * 已选择语言则初始化并登录.
 */
public class SplashActivity extends AppCompatActivity {
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        // onTick does nothing, so only onFinish matters, and it fires about 3.1 seconds after
        // start.
        countDownTimer = new CountDownTimer(3100, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (SPUtil.getBoolean("isFirstUse", true)) {
                    // The flag is cleared before leaving, so only the first launch reaches the
                    // guide. Later launches take one of the other two branches.
                    SPUtil.putBoolean("isFirstUse", false);
                    Intent intent = new Intent(getApplicationContext(), GuideActivity.class);
                    startActivity(intent);
                } else if (VRHouse.getLocale(getBaseContext()) == null) {
                    Intent intent = new Intent(getApplicationContext(), LanguageActivity.class);
                    startActivity(intent);
                } else {
                    // Crash logging and location set-up run only on this branch, and they run
                    // before login.
                    VRHouse.initCrashLogRecords(SplashActivity.this);
                    VRHouse.initLocationUtils(SplashActivity.this);
                    VRHouse.startUpdatingLocations();
                    VRHouse.login(SplashActivity.this);
                }
                finish();
            }
        }.start();
    }

    /**
     * A splash left before the countdown ends (back key) starts nothing.
     */
    @Override
    protected void onDestroy() {
        countDownTimer.cancel();
        super.onDestroy();
    }

}
