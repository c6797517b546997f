/*
 * Turns a single WebView into the app's whole screen. onCreate shows a looping loading GIF and
 * installs a WebViewClient that sends alipays links to an outside app, tel links to the dialer,
 * and every other URL back into the same view. It then fetches a version string on a background
 * thread. Back on the UI thread, it compares that string with the one saved in private
 * preferences. When they differ, it clears the WebView cache and saves the new value, and only
 * then loads the start page. The back key asks for confirmation before finishing.
 */
package com.rentabex.ClientTerminalAppcan;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.rentabex.ClientTerminalAppcan.util.ConstantManager;
import com.rentabex.ClientTerminalAppcan.util.HttpManager;

/**
 * 只有一个WEBVIEW的用于外壳的主界面
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // 获取H5加载GIF的ImageView
        final ImageView loadingImg = findViewById(R.id.loadingImg);
        // The GIF stays on screen until the first onPageFinished call hides it, covering the page
        // while it loads.
        Glide.with(this).load(R.drawable.loading).asGif().into(loadingImg);
        // 根据ID找到setContentView中的控件
        final WebView wv = findViewById(R.id.webview_main);
        wv.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(
                            WebView view,
                            String url
                    ) {
                        // Returning true for every URL means this client handles all navigation
                        // itself, so the last branch must load ordinary URLs into the view or they
                        // would never open. When no app handles the alipays scheme, the link is
                        // dropped and the current page stays as it is.
                        if (url.startsWith("alipays://platformapi")) {
                            //支付宝支付
                            if (checkAliPayInstalled(MainActivity.this)) {
                                //判断手机是否安装支付宝客户端
                                Intent intent = new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(url)
                                );
                                startActivity(intent);
                            }
                        } else if (url.startsWith("tel:")) {
                            //打电话
                            Intent intent = new Intent(
                                    Intent.ACTION_DIAL,
                                    Uri.parse(url)
                            );
                            // Without a dialer app, startActivity throws
                            // ActivityNotFoundException; catching it turns the tap into a no-op
                            // instead of a crash.
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // 没有拨号应用时忽略该链接
                            }
                        } else {
                            //浏览web页面
                            view.loadUrl(url);
                        }
                        return true;
                    }

                    @Override
                    public void onPageFinished(
                            WebView view,
                            String url
                    ) {
                        // This runs for every finished page, so after the first one it only hides
                        // a view that is already gone.
                        loadingImg.setVisibility(View.GONE);
                        super.onPageFinished(
                                view,
                                url
                        );
                    }
                }
        );
        //设置对JavaScript支持
        wv.getSettings().setJavaScriptEnabled(true);
        // DOM storage lets the loaded pages use localStorage and sessionStorage, which many H5
        // pages need.
        wv.getSettings().setDomStorageEnabled(true);
        // The version request runs off the main thread because Android does not allow network
        // calls on the UI thread.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        final String ver = HttpManager
                                .sendGet(ConstantManager.getVerUrl);
                        Log.e(
                                "webver",
                                ver
                        );
                        // Preference access, cache clearing and loadUrl all touch the WebView,
                        // which must be used from the UI thread, so the result is handed back
                        // here.
                        MainActivity.this.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        SharedPreferences sharedPreferences = MainActivity.this.getSharedPreferences(
                                                ConstantManager.param,
                                                Context.MODE_PRIVATE
                                        );
                                        // The empty default covers a first run: any non-empty
                                        // version then differs from it, so the cache is cleared
                                        // and the version is stored once.
                                        String paramVer = sharedPreferences.getString(
                                                ConstantManager.paramVer,
                                                ""
                                        );
                                        if (!paramVer
                                                .equals(ver)) {
                                            Log.e(
                                                    "paramVer",
                                                    paramVer
                                            );
                                            // Passing true also deletes disk-cached files, so
                                            // pages and resources are fetched fresh after the
                                            // version changes.
                                            wv.clearCache(true);
                                            SharedPreferences.Editor editor = getSharedPreferences(
                                                    ConstantManager.param,
                                                    Context.MODE_PRIVATE
                                            )
                                                             .edit();
                                            editor.putString(
                                                    ConstantManager.paramVer,
                                                    ver
                                            );
                                            // commit writes synchronously, so the new version is
                                            // saved before the start page loads.
                                            editor.commit();
                                        }
                                        // Loading only after the comparison keeps the start page
                                        // from being served out of a cache that is about to be
                                        // cleared.
                                        wv.loadUrl(ConstantManager.webUrl);
                                    }
                                }
                        );
                    }
                }
        )
          .start();
    }
    @Override
    public void onBackPressed() {
        // Back never steps through the WebView's history here; it only offers to close the
        // activity, and Cancel leaves everything as it was.
        new AlertDialog.Builder(this)
                .setTitle("确认退出吗？")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(
                        "确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which
                            ) {
                                // 点击"确定"后的操作
                                MainActivity.this.finish();
                            }
                        }
                )
                .setNegativeButton(
                        "取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which
                            ) {
                                // 点击"取消"后没有任何操作
                            }
                        }
                )
                .show();
    }
    /**
     * 判断手机上是否安装支付宝客户端
     */
    public static boolean checkAliPayInstalled(Context context) {
        // resolveActivity returns null when no installed activity can handle this URI, so the
        // check finds out whether a handler exists without launching anything.
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                uri
        );
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }
}
