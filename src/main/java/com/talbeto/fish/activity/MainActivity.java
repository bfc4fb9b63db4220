/*
 * Drives a Unity game box: on start it checks registration and logs the box in against the server,
 * then offers an update, sends the box to RegisterBoxActivity, or embeds the Unity player and
 * opens a WebSocket. Server JSON arrives through SetStringToUnity3d and is passed to Unity, while
 * Unity output arrives through UnityCallStringInfo and is forwarded to the socket, prefixed with
 * the box number. mHandler moves UI work and connection starts onto the main thread, while three
 * Timers run the heartbeat and the periodic bird activity and result messages off it. Download
 * progress and completion arrive as EventBus events, and videos are checked after the first
 * GameCenter_Init from Unity.
 */
package com.talbeto.fish.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeto.fish.GameUrls;
import com.talbeto.fish.MainApp;
import com.talbeto.fish.R;
import com.talbeto.fish.net.ApiCallback;
import com.talbeto.fish.net.ApiClient;
import com.talbeto.fish.net.HddWebSocketClient;
import com.talbeto.fish.data.EventMessage;
import com.talbeto.fish.data.FileBean;
import com.talbeto.fish.data.LoginData;
import com.talbeto.fish.data.VideoInfo;
import com.talbeto.fish.service.NetService;
import com.talbeto.fish.util.DeviceUtils;
import com.talbeto.fish.util.DownloadHelper;
import com.talbeto.fish.util.DownloadUtils;
import com.talbeto.fish.util.FileCleaner;
import com.talbeto.fish.util.FileUtils;
import com.talbeto.fish.util.LogUtils;
import com.talbeto.fish.util.PreferenceHelper;
import com.talbeto.fish.util.TimeSync;
import com.talbeto.fish.util.UpdateNotifier;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {

    /**
     * Box identity and local address, refreshed by iniAppData before each registration check and
     * login, and placed into the Unity QR URL and the WebSocket URL and message prefix;
     * specialCode is taken from the login reply.
     */
    private String boxNumber = "";
    private String ip = "";
    private String specialCode = "";

    /**
     * Set by timerStart and cleared by timerPause; stops a repeated GameCenter_Init from starting
     * the timers and the video download a second time.
     */
    private boolean birdStart = false;
    /**
     * Heartbeat flag: HeartbeatTask clears it after each send, so it must be set true again before
     * the next 30-second tick or the socket is reconnected.
     */
    public boolean isConnected = false;
    /**
     * Guards startThisActivity so the Unity view is added only once, even though login and update
     * paths can call it again.
     */
    private boolean isInitU3d = false;
    /**
     * Remembers the forced-update choice so download progress events go to the progress dialog
     * when forced, or to the notification when downloading in the background.
     */
    private boolean isForce;
    private ProgressBar pb_circle;
    private ImageView iv_logo;

    /**
     * Replaced on each connect and set to null in onDestroy; sendToWebSocket checks for null and
     * open state before sending.
     */
    public HddWebSocketClient mHddWebSocketClient;
    private UpdateNotifier updateNotifier;

    // request to play the video
    public static String ACTION_START_PLAY = "com.talbeto.ktv.ACTION.START_PLAY";


    // -----------------Handler Event EVENT_START-----------------
    public static final int EVENT_RE_LOGIN = 1;
    public static final int EVENT_CONNECT_WEB_SOCKET = 2;
    public static final int EVENT_SHOW_TOAST = 4;
    public static final int EVENT_WEB_SOCKET_HEART = 5;
    public static final int EVENT_CHECK_BOX_REGISTER = 6;
    public static final int EVENT_SHOW_PROGRESS = 7;
    public static final int EVENT_HIDE_PROGRESS = 8;

    // -----------------Handler Event EVENT_END-------------------

    public static final int REQUEST_CODE_REGISTER_BOX = 1000;


    /**
     * Bird activity, bird result and heartbeat timers; each is cancelled, purged and set to null
     * when stopped, so a later start creates a fresh Timer.
     */
    private Timer timerStart;
    private Timer timerResult;
    private Timer timerHeart;

    /**
     * Incremented before each activity message, so the first id sent is 500001; MonkeyResultTask
     * reports the current value.
     */
    private long birdActivityId = 500000;

    /**
     * Filled by downloadVideo with the three expected videos; playVideoRequest builds its path
     * list from it.
     */
    List<VideoInfo> videoInfos = new ArrayList<VideoInfo>();

    /**
     * Bound to the main thread's looper, so timer and socket threads send the events below to do
     * UI work and to start the connect thread.
     */
    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case EVENT_RE_LOGIN:
                    doLoginBox();
                    break;
                case EVENT_CONNECT_WEB_SOCKET:
                    new ConnectThread().start();
                    break;
                case EVENT_SHOW_TOAST:
                    String toastString = (String) msg.obj;
                    DownloadUtils.showToast(MainApp.getContext(), toastString == null ? "" : toastString);
                    break;
                // Starts the heartbeat only when no heartbeat timer exists; the first beat runs
                // immediately, then every 30000 ms.
                case EVENT_WEB_SOCKET_HEART: // 连接正常情况下的心跳检测
                    if (timerHeart == null) {
                        timerHeart = new Timer();
                        timerHeart.schedule(new HeartbeatTask(), 0, 30000);
                    }
                    break;
                case EVENT_CHECK_BOX_REGISTER:
                    checkBoxRegister();
                    break;
                case EVENT_SHOW_PROGRESS:
                    showProgress();
                    break;
                case EVENT_HIDE_PROGRESS:
                    hideProgress();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * 初始化Unity的二维码URL参数
     *
     * @param gameIndex 游戏编号
     */
    public void initU3dData(int gameIndex) {
        StringBuilder builder = GameUrls.buildGameUrl(gameIndex);
        builder.append("boxNumber=")
                .append(boxNumber)
                .append("&boxIp=")
                .append(ip)
                .append("&specialCode=")
                .append(specialCode);

        LogUtils.error("---二维码URL--" + builder.toString());
        UnityPlayer.UnitySendMessage("PlatformObject", "SetBarCodeCam", builder.toString());
    }

    // 处理来自服务器的消息
    public void SetStringToUnity3d(String msg) throws JSONException {
        LogUtils.error("msg --- " + msg);
        JSONObject jsonObject = new JSONObject(msg);
        // Only messages mentioning _msg_object_str go to Unity; anything else is just logged. The
        // data field holds a JSON string whose _msg_object_str is itself a string, and a missing
        // field makes getString throw JSONException to the caller.
        if (msg.contains("_msg_object_str")) {
            if (msg.contains("GameCenter_Enter_Game")) {
                // 进入游戏时重新初始化二维码
                String data = jsonObject.getString("data");
                JSONObject jsonObject2 = new JSONObject(data);
                String obj = jsonObject2.getString("_msg_object_str");
                JSONObject jsonObject3 = new JSONObject(obj);
                // optInt yields 0 when _game_index is absent; the QR URL is rebuilt for that game
                // before the message itself is forwarded below.
                int gameId = jsonObject3.optInt("_game_index");
                initU3dData(gameId);
            }
            String data = jsonObject.getString("data");
            JSONObject jsonObject2 = new JSONObject(data);
            String obj = jsonObject2.getString("_msg_object_str");
            Log.e("tag", "_msg_object_str = " + obj);
            jsonObject2.put("_msg_object_str", obj);
            // The Java literal is three backslashes, so every such run is removed from the
            // serialized JSON before it reaches Unity's CallString.
            String print = jsonObject2.toString().replace("\\\\\\", "");
            UnityPlayer.UnitySendMessage("PlatformObject", "CallString", print);
            LogToU3D(print);
        } else {
            LogFromWeb(msg);
        }
    }


    // 处理来自客户端的消息
    public void UnityCallStringInfo(byte[] dataBuf) {

        // Decodes the bytes with the platform default charset.
        final String msg = new String(dataBuf);

        // GameCenter_Start is not forwarded to the server; it only hides the loading view two
        // seconds later, posting through mHandler because the Timer thread cannot touch views.
        if (msg.contains("GameCenter_Start")) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(EVENT_HIDE_PROGRESS);
                }
            }, 2000);

        } else {
            // The first init from Unity starts the bird timers and the video check; birdStart
            // makes later init messages skip this, but they are still forwarded below.
            if (msg.contains("GameCenter_Init") && !birdStart) {
                timerStart();
                downloadVideo();
            }
            // Bet-win acknowledgements and bird-packet bridge messages reach the server 9000 ms
            // late; everything else, including BoxMonkeyResult from MonkeyResultTask, is sent at
            // once.
            if (msg.contains("MonkeyBetWinAck")
                    || (msg.contains("ActivityBridToClient") && isBird2(msg))) {
                // 延迟9秒发送
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendToWebSocket(msg);
                    }
                }, 9000);
            } else {
                sendToWebSocket(msg);
            }
        }
    }

    /**
     * 判断是否是海星包
     */
    private boolean isBird2(String msg) {
        // Returns true only when the nested _msg_object_str has a non-zero bird value and state 2;
        // unparsable JSON is logged and yields false. For example {"bird":1,"state":2} gives true
        // and {"bird":1,"state":1} gives false.
        try {
            JSONObject jsonObject = new JSONObject(msg);
            String msg_object_str = jsonObject.optString("_msg_object_str");
            JSONObject jsonObject2 = new JSONObject(msg_object_str);
            int state = jsonObject2.optInt("state");
            int bird = jsonObject2.optInt("bird"); // 是否海星包
            // 海星包
            if (bird != 0 && state == 2) {
                return true;
            }
        } catch (Exception e) {
            LogUtils.errorWithTag("Exception", e.getMessage());
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-cancelled return from the registration screen, such as RegisterBoxActivity's
        // RESULT_OK, leads straight to a login attempt.
        if (resultCode != RESULT_CANCELED) {
            if (requestCode == REQUEST_CODE_REGISTER_BOX) {
                doLoginBox();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Queued rather than called directly, so the registration check runs after onCreate
        // returns.
        mHandler.sendEmptyMessage(EVENT_CHECK_BOX_REGISTER);
        // Registers for the download progress and completion events handled in getEventMessage; it
        // is matched by the unregister in onDestroy.
        EventBus.getDefault().register(this);
        updateNotifier = new UpdateNotifier(MainActivity.this);
        startService(new Intent(MainActivity.this, NetService.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the bird and heartbeat timers before releasing the receiver, the service and the
        // socket.
        isInitU3d = false;
        timerPause();
        timerHeartPause();
        // The receiver is registered only once downloadVideo has run, so unregistering before then
        // throws IllegalArgumentException, which is ignored.
        try {
            unregisterReceiver(downloadVideoReceiver);
        } catch (IllegalArgumentException e) {
            // 接收器未注册
        }

        EventBus.getDefault().unregister(this);
        stopService(new Intent(MainActivity.this, NetService.class));
        // Drops pending relogins, reconnects, progress changes and 9-second delayed sends so none
        // of them run after destruction.
        mHandler.removeCallbacksAndMessages(null);
        DownloadHelper.releaseProgress();
        // The field is cleared before closing, so later sendToWebSocket calls see null instead of
        // a closing client.
        HddWebSocketClient client = mHddWebSocketClient;
        mHddWebSocketClient = null;
        if (client != null) {
            client.close();
        }
    }

    private void initView() {
        LinearLayout linearLayout = findViewById(R.id.u3d_layout);
        // mUnityPlayer can be added only once, since a view that already has a parent cannot be
        // added again; isInitU3d enforces this.
        linearLayout.addView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }

    private void iniAppData() {
        boxNumber = DeviceUtils.getBoxNumber();
        // Fallback chain: a null or "0" box number is replaced by the device number, and a null or
        // "error" device number by the fallback number.
        if (boxNumber == null || boxNumber.equals("0")) {
            boxNumber = DeviceUtils.getDeviceBoxNumber(MainActivity.this);
            if (boxNumber == null || boxNumber.equals("error")) {
                boxNumber = DeviceUtils.getFallbackBoxNumber(MainActivity.this);
            }
        }
        ip = DownloadUtils.getLocalIpAddress();
    }

    /**
     * 检查盒子是否已经注册
     */
    private void checkBoxRegister() {
        iniAppData();
        // Result 3 is treated as registered and goes to login; any other result opens the
        // registration screen, whose return triggers login through onActivityResult.
        ApiClient.checkRegister(boxNumber, "138", new ApiCallback(0) {
            @Override
            public void onResult(int result, String message) {
                super.onResult(result, message);
                if (result != 3) {
                    Intent intent = new Intent(MainActivity.this, RegisterBoxActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_REGISTER_BOX);
                } else {
                    doLoginBox();
                }
            }
        });
    }

    /**
     * 盒子登录
     */
    private void doLoginBox() {
        iniAppData();
        ApiClient.loginBox(boxNumber, ip, new ApiCallback(2) {
            @Override
            public void onDataResult(int result, String message, Object object) {
                super.onDataResult(result, message, object);
                LogUtils.error("result = " + result + " , message = " + message);
                // Success needs both result 0 and a LoginData object; -100 shows a network toast
                // and retries login after 5 seconds, and any other result shows the server message
                // in tv_login_error.
                if (result == 0 && object != null) {
                    // 登陆成功，
                    LoginData bean = (LoginData) object;
                    int verCode = DeviceUtils.getVersionCode(MainActivity.this);
                    int curVerCode = bean.getVersionNumber();
                    specialCode = bean.getSpecialCode();
                    LogUtils.error("curVerCode = " + verCode + ",serviceVerCode = " + curVerCode + ",url = " + bean.getUpUrl());
                    // The clock is reset only when it differs from the server time by more than
                    // 1,800,000 ms (30 minutes); a 10-minute drift is left alone.
                    if (Math.abs(System.currentTimeMillis() - bean.getCurrentTime()) > 1000 * 60 * 30) {
                        // 时间校准。
                        TimeSync.setSystemTime(bean.getCurrentTime(), MainActivity.this);
                    }
                    // An update is offered only if the server version is higher and an update URL
                    // is present; otherwise registerStatus 1 sends the box to registration and any
                    // other value starts the game.
                    if (curVerCode > verCode && !TextUtils.isEmpty(bean.getUpUrl())) {//需要升级
                        showUpdateDialog(bean.getUpUrl(), bean.isForceUpdate());
                    } else {
                        // 判断是否已注册过
                        int registerStatus = bean.getRegisterStatus();
                        if (registerStatus == 1) {
                            // 注册硬件码
                            Intent intent = new Intent(MainActivity.this, RegisterBoxActivity.class);
                            startActivityForResult(intent, REQUEST_CODE_REGISTER_BOX);
                        } else {
                            startThisActivity();
                        }
                    }

                } else if (result == -100) {
                    DownloadUtils.showToastResource(MainApp.getContext(), R.string.network_exception);
                    mHandler.sendEmptyMessageDelayed(EVENT_RE_LOGIN, 5 * 1000);
                } else {
                    DownloadUtils.showToast(MainApp.getContext(), "" + message);
                    TextView tv_msg = findViewById(R.id.tv_login_error);
                    tv_msg.setVisibility(View.VISIBLE);
                    tv_msg.setText(message);
                }
            }
        });
    }

    /**
     * 初始化U3D并连接WebSocket
     */
    private void startThisActivity() {
        // The first call embeds Unity, sends the QR URL for game 2 and shows the loading view;
        // every call, including later ones, opens a new WebSocket connection.
        if (!isInitU3d) {
            initView();
            initU3dData(2);
            isInitU3d = true;
            mHandler.sendEmptyMessage(EVENT_SHOW_PROGRESS);
        }
        mHandler.sendEmptyMessage(EVENT_CONNECT_WEB_SOCKET);
    }

    private void showUpdateDialog(final String url, final boolean force) {
        // Forced: OK downloads box.apk with a progress dialog and the game is not started, while
        // cancel finishes the activity. Optional: OK starts the game and downloads in the
        // background with a notification, while cancel just starts the game.
        isForce = force;
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.new_version)
                .setMessage(R.string.new_version_tip)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (force) {
                            LogUtils.errorWithTag("tag", "开始下载任务");
                            FileBean fileBean = new FileBean(0, "box.apk", url, 0);
                            LogUtils.errorWithTag("tag", "下载的文件的路径为:" + GameUrls.storageDir + fileBean.getFileName());
                            DownloadHelper.showProgress(MainActivity.this);
                            DownloadUtils.startDownload(MainActivity.this, fileBean);
                        } else {
                            LogUtils.errorWithTag("tag", "后台下载");
                            startThisActivity();
                            FileBean fileBean = new FileBean(0, "box.apk", url, 0);
                            DownloadUtils.startDownload(MainActivity.this, fileBean);
                            updateNotifier.showNotification();
                        }

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 强制更新。关闭应用
                        dialog.dismiss();
                        if (force)
                            finish();
                        else {
                            startThisActivity();
                        }
                    }
                })
                .create();
        // Not cancelable, so the user must pick one of the two buttons.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * connectBlocking waits for the handshake, so the connection is made on this thread instead of
     * the main thread.
     */
    private class ConnectThread extends Thread {
        @Override
        public void run() {
            super.run();
            connectWebSocket();
        }
    }

    private void connectWebSocket() {
        try {
            String url = "ws://" + GameUrls.server + "/websocket.do?boxNumber=" + boxNumber;
            HddWebSocketClient previous = mHddWebSocketClient;
            // The new client is stored before the old one is closed, so the field is not null
            // during a reconnect; connection errors are only printed.
            mHddWebSocketClient = new HddWebSocketClient(URI.create(url), MainActivity.this);
            if (previous != null) {
                previous.close();
            }
            mHddWebSocketClient.connectBlocking();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void timerStart() {
        birdStart = true;
        // 海星包生成
        timerStart = new Timer();
        // Activity message now and every 60 s; result message first at 40.1 s and then every 60 s,
        // so each result follows its activity by 40.1 s, just after that activity's second
        // timestamp at +40 s.
        timerStart.schedule(new BirdActivityTask(), 0, 60000);
        // 海星包同步
        timerResult = new Timer();
        timerResult.schedule(new MonkeyResultTask(), 40100, 60000);
    }

    private void timerPause() {
        // Clearing birdStart lets a later GameCenter_Init start the timers again.
        birdStart = false;
        if (timerStart != null) {
            timerStart.cancel();
            timerStart.purge();
            timerStart = null;
        }
        if (timerResult != null) {
            timerResult.cancel();
            timerResult.purge();
            timerResult = null;
        }

    }


    public void timerHeartPause() {
        if (timerHeart != null) {
            timerHeart.cancel();
            timerHeart.purge();
            timerHeart = null;
        }
    }

    // 服务器的心跳包
    private class HeartbeatTask extends TimerTask {

        @Override
        public void run() {
            LogUtils.errorWithTag("GameCenter_Logon", "--isConnected--" + isConnected);
            // The first beat runs at once, so isConnected must already be true or the socket is
            // reconnected immediately. With no reset of the flag within 30 s, the next tick stops
            // the heartbeat and reconnects, and the heartbeat restarts only through
            // EVENT_WEB_SOCKET_HEART.
            if (isConnected) {
                sendToWebSocket("{\"_msg_name\":\"GameCenter_Logon\"}");
                isConnected = false;
            } else {
                timerHeartPause();
                mHandler.sendEmptyMessage(EVENT_CONNECT_WEB_SOCKET);
            }
        }
    }

    // 通知生成海星时间
    private class BirdActivityTask extends TimerTask {

        @Override
        public void run() {
            // Example: at 1000 s since the epoch with id 500000, this sends id 500001 with times
            // [1000,1040,1060]; the object is embedded as an escaped JSON string.
            birdActivityId++;
            long generateTime = System.currentTimeMillis() / 1000;
            long scheduleTime1 = generateTime + 40;
            long scheduleTime2 = scheduleTime1 + 20;
            String msg = "{\"_msg_name\":\"ActivityMonkey\",\"_msg_object_str\":"
                    + "\"{\\\"id\\\":"
                    + birdActivityId
                    + ",\\\"time\\\":["
                    + generateTime
                    + ","
                    + scheduleTime1
                    + ","
                    + scheduleTime2
                    + "]}\"}";
            // Called from the Timer thread, not the main thread.
            UnityPlayer.UnitySendMessage("PlatformObject",
                    "CallString", msg);
            LogUtils.errorWithTag("Unity3d", "A --> U :" + msg);
        }

    }

    // 延迟40100毫秒后每隔60秒发送一次海星结果
    private class MonkeyResultTask extends TimerTask {

        @Override
        public void run() {
            // Uses whatever id the latest BirdActivityTask set, and goes through
            // UnityCallStringInfo so it is sent to the server without delay.
            String msg = "{\"_msg_name\":\"BoxMonkeyResult\",\"_msg_object_str\":"
                    + "\"{\\\"id\\\":" + birdActivityId + "}\"}";

            UnityCallStringInfo(msg.getBytes());
        }

    }

    /**
     * 发送给服务器
     */
    private void sendToWebSocket(String msg) {
        try {
            // Messages are dropped silently while no client exists or it is not open. Prefix
            // example: box B1 sends "B1,B1,0,{...}".
            if (mHddWebSocketClient != null && mHddWebSocketClient.isOpen()) {
                msg = boxNumber + "," + boxNumber + ",0," + msg;
                mHddWebSocketClient.send(msg);
                LogToWeb(msg);
            }
        } catch (Exception e) {
            LogUtils.errorWithTag("Exception", e.getMessage());
        }
    }

    private void LogToU3D(String info) {
        LogUtils.errorWithTag("Unity3d", "S --> U :" + info);
    }

    private void LogToWeb(String info) {
        // Picks a log tag by message name; the checks run in order, so a message containing both
        // BoxTimeSYN and GameCenter_Logon is logged under BoxTimeSYN.
        if (info.contains("BoxTimeSYN")) {
            LogUtils.errorWithTag("BoxTimeSYN", "--" + info);
        } else if (info.contains("GameCenter_Logon")) {
            LogUtils.errorWithTag("GameCenter_Logon", "--Heart check--" + info);
        } else if (info.contains("BoxMonkeyResult")) {
            LogUtils.errorWithTag("Unity3d", "A --> S :" + info);
        } else {
            // 其它
            LogUtils.errorWithTag("Unity3d", "U --> S :" + info);
        }
    }

    private void LogFromWeb(String info) {
        // Same tag routing, applied to incoming socket messages.
        if (info.contains("BoxTimeSYN")) {
            LogUtils.errorWithTag("BoxTimeSYN", "--" + info);
        } else if (info.contains("GameCenter_Logon")) {
            LogUtils.errorWithTag("GameCenter_Logon", "--WebSocket响应--" + info);
        } else {
            // 其它
            LogUtils.error("---WebSocket 发来 的消息 --" + info);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getEventMessage(EventMessage message) {
        // Delivered on the main thread; type 3 carries progress and type 2 a finished file, and
        // other types are ignored.
        switch (message.getType()) {
            case 3:
                if (isForce) {
                    FileBean fileBean = (FileBean) message.getObject();
                    DownloadHelper.updateProgress(fileBean);
                } else {
                    FileBean fileBean = (FileBean) message.getObject();
                    LogUtils.errorWithTag("tag", "下载进度为:" + fileBean.getFinished() + "/" + fileBean.getLength());
                    // Percent from finished and total bytes, e.g. 512 of 2048 gives 25.
                    updateNotifier.updateProgress((int) (((float) fileBean.getFinished() / fileBean.getLength()) * 100));
                }
                break;
            case 2:
                final FileBean fileBean = (FileBean) message.getObject();
                Toast.makeText(this, fileBean.getFileName() + "已下载完成", Toast.LENGTH_SHORT).show();
                LogUtils.errorWithTag("tag", "下载完成。下载的文件的路径为:" + GameUrls.storageDir + fileBean.getFileName());

                // Installs only if the file exists at storageDir plus its name.
                final File file = new File(GameUrls.storageDir + fileBean.getFileName());
                if (file.exists()) {
                    // 在子线程中删除文件并等待其结束
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            FileCleaner.deleteFiles(MainActivity.this);
                        }
                    });
                    // The loop keeps the main thread busy until FileCleaner finishes, so
                    // installation starts only after the cleanup; the preferences are updated
                    // after installApk returns.
                    thread.start();
                    while (thread.isAlive()) ;
                    LogUtils.error("删除文件线程已经结束");
                    DeviceUtils.installApk(this, file);

                    PreferenceHelper.getInstance(MainActivity.this).put("downloading", false);
                    PreferenceHelper.getInstance(MainActivity.this).put("firstIntoApp", true);
                } else {
                    LogUtils.errorWithTag("tag", "文件不存在");
                }
                break;
        }
    }

    // --------------------------video download---------------------------


    private BroadcastReceiver downloadVideoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Lets the download side trigger the play request; registered in downloadVideo.
            if (action.equals(ACTION_START_PLAY)) {
                playVideoRequest();
            }
        }
    };

    private void downloadVideo() {
        // Default path, replaced by the app's external luaframework directory when that exists.
        String path = "/mnt/internal_sd/Android/data/" + DeviceUtils.getPackageName(MainActivity.this) + "/files/luaframework";
        File externalFilesDir = getExternalFilesDir("luaframework");
        if (externalFilesDir != null && externalFilesDir.exists())
            path = externalFilesDir.getAbsolutePath();
        LogUtils.error("--downloadVideo - path --"+path);
        File newFile = new File(path);
        if (!newFile.exists()) {
            // If mkdirs fails, mkdir is tried once.
            if (!newFile.mkdirs()) {
                newFile.mkdir();
            }
        }

        // The same three names are expected locally; each call appends them to videoInfos again.
        VideoInfo video = new VideoInfo();
        video.setVideoName("game_box_3.mp4");
        video.setVideoURL("http://" + GameUrls.videoHost + "/video/game_box_3.mp4");
        video.setLocalPath(path);
        videoInfos.add(video);

        video = new VideoInfo();
        video.setVideoName("game_box_4.mp4");
        video.setVideoURL("http://" + GameUrls.videoHost + "/video/game_box_4.mp4");
        video.setLocalPath(path);
        videoInfos.add(video);

        video = new VideoInfo();
        video.setVideoName("game_box_5.mp4");
        video.setVideoURL("http://" + GameUrls.videoHost + "/video/game_box_5.mp4");
        video.setLocalPath(path);
        videoInfos.add(video);


        // 检查是否有需要下载的视频
        // 1 获取本地文件名
        // 2 获取需要下载的视频列表
        List<String> v = FileUtils.listVideoNames(path);
        // Names already present in the directory are skipped; for example, if only game_box_3.mp4
        // exists, numbers 4 and 5 are downloaded.
        List<VideoInfo> needDownloads = new ArrayList<VideoInfo>();
        for (VideoInfo ele : videoInfos) {
            // 过滤掉已下载的视频
            if (!v.contains(ele.getVideoName())) {
                needDownloads.add(ele);
                LogUtils.error("--需要下载的视频--"+ele.getVideoName());
            }
        }
        // 开始下载视频
        if (needDownloads.isEmpty()) {
            // 申请所有视频
            playVideoRequest();
        } else {
            // With nothing missing, the play request is sent at once; otherwise it waits for an
            // ACTION_START_PLAY broadcast.
            DownloadHelper.startDownloads(MainActivity.this, needDownloads);
        }
        // The receiver is registered in both cases, and onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_START_PLAY);
        registerReceiver(downloadVideoReceiver, filter);
    }

    private void playVideoRequest() {
        if (videoInfos != null) {

            try {
                JSONArray videos = new JSONArray();
                if (!videoInfos.isEmpty()) {
                    String p;
                    p = videoInfos.get(0).getLocalPath();
                    for (VideoInfo item : videoInfos) {
                        videos.put("file://" + p + "/" + item.getVideoName());
                    }
                }
                JSONObject result = new JSONObject();
                result.put("_from", 1);
                result.put("action", 0);
                result.put("_to", 0);
                result.put("videoPaths", videos);

                JSONObject message = new JSONObject();
                // result is nested as a string, the same shape the bird messages use, and
                // three-backslash runs are stripped as in SetStringToUnity3d.
                message.put("_msg_object_str", result.toString());
                message.put("_msg_name", "GameLotteryPlayVideo");
                String resultString = message.toString();
                resultString = resultString.replace("\\\\\\", "");
                UnityPlayer.UnitySendMessage("PlatformObject", "CallString", resultString);
                LogUtils.errorWithTag("Unity3d", "A --> U :" + resultString);
            } catch (Exception e) {
                LogUtils.errorWithTag("Exception", e.getMessage());
            }
        }

    }

    private void showProgress() {
        // Stores the views that hideProgress reuses, so hideProgress expects this to have run
        // first.
        pb_circle = findViewById(R.id.pb_circle);
        iv_logo = findViewById(R.id.iv_logo);
        pb_circle.setVisibility(View.VISIBLE);
        iv_logo.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        iv_logo.setVisibility(View.GONE);
        pb_circle.setVisibility(View.GONE);

    }
}
