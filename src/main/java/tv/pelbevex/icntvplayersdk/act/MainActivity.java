/*
 * A test activity that plays streams through PelbevexPlayer inside a layout container and controls
 * it with D-pad keys. onCreate fills a PelbevexPlayerInfo for the first address and builds the
 * player from it. Center toggles pause and start, left and right seek 30 seconds within the clip,
 * down releases the current player and builds a new one for the next address, and up logs the
 * state. Every player built here shares the same container and the same callback object, whose
 * events show toasts. Because the player field is replaced on each switch, later keys and
 * onDestroy act on the newest player.
 */
package tv.pelbevex.icntvplayersdk.act;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import tv.pelbevex.been.PelbevexPlayerInfo;
import tv.pelbevex.icntvplayersdk.PelbevexPlayer;
import tv.pelbevex.icntvplayersdk.R;
import tv.pelbevex.icntvplayersdk.iPelbeVexPlayInterface;

public class MainActivity extends Activity {
    private PelbevexPlayer player;
    private FrameLayout playerContainer;
    private PelbevexPlayerInfo playerInfo;
    private String logTag="MainActivity";
    private String[] playUrls;
    /**
     * Starts at 0, so the first array entry plays first; DPAD_DOWN advances it and wraps it back
     * to 0.
     */
    private int playIndex;
    private Thread workerThread;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        restartWorkerThread();
        playerContainer= findViewById(R.id.fra_player);
        playerInfo=new PelbevexPlayerInfo();
        playUrls=new String[]{"http://vod-test.example/videos/2016/11/01/qhsl/qhsl.m3u8",
                "http://vod.example/videos/2016/11/01/xajh20161009/xajh20161009.m3u8",
                "http://vod.example/videos/2016/11/01/sjsdzgs2e1sj/sjsdzgs2e1sj.m3u8",
                "http://vod.example/videos/2016/11/01/zznzh20161021/zznzh20161021.m3u8",
                "http://vod.example/videos/2016/11/01/bzdsjiphone7/bzdsjiphone7.m3u8",
                "http://vod.example/videos/2016/11/01/hanzhan2/hanzhan2.m3u8"};

        // playIndex is still 0 here, so this is the first address.
        playerInfo.setPlayUrl(playUrls[playIndex]);
        playerInfo.setCheckType("program");
        playerInfo.setProgramID("1331706");
        playerInfo.setProgramListID("20170310175859");
        playerInfo.setColumnId("123123");
        playerInfo.setDuration(1000);
        // Every playerInfo field is set before the player is built from it.
        player=new PelbevexPlayer(this,playerContainer,playerInfo, playerCallback);

    }
    private void restartWorkerThread()
    {
        if(workerThread!=null){
            workerThread.interrupt();
            workerThread=null;
        }
        workerThread=new Thread(new Runnable() {
            @Override
            public void run() {
            }
        });
        workerThread.start();
    }
    /**
     * One instance serves every player this activity creates, so events from any of them show
     * toasts on this activity.
     */
    iPelbeVexPlayInterface playerCallback = new iPelbeVexPlayInterface() {
        @Override
        public void onPrepared() {
            Toast.makeText(MainActivity.this,"onPrepared:",Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCompletion() {
            Toast.makeText(MainActivity.this,"onCompletion",Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(int errorCode, int extra, String msg) {
            Toast.makeText(MainActivity.this,"onError---"+errorCode+"---"+extra+"---"+msg,Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onTimeout() {
        }

        @Override
        public void onBufferStart(String code) {
            Toast.makeText(MainActivity.this,"onBufferStart:"+code,Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onBufferEnd(String code) {
            Toast.makeText(MainActivity.this,"onBufferEnd:"+code,Toast.LENGTH_SHORT).show();
        }
    };
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode){
            case KeyEvent.KEYCODE_DPAD_CENTER:
                Log.i(logTag, "pause--------------------->isplaying:" + player.isPlaying());
                // While an ad plays, center does nothing; a player that is not playing is started.
                if (player.isPlaying()) {
                    if(!player.isADPlaying())
                        player.pauseVideo();
                } else {
                    player.startVideo();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // seek back 30 seconds, not before the start
                int currpos = player.getCurrentPosition();
                // Example: at 20000 ms, 20000 - 30000 is below 0, so it seeks to 0; at 45000 ms it
                // seeks to 15000.
                if (currpos - 30*1000 >= 0) {
                    player.seekTo(currpos - 30*1000);
                } else {
                    player.seekTo(0);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // seek forward 30 seconds, not past the end
                int duration = player.getDuration();
                int curpos = player.getCurrentPosition();
                // Example: with duration 100000 and position 80000, the target 110000 is past the
                // end, so it seeks to 100000.
                if (curpos + 30*1000 <= duration) {
                    player.seekTo(curpos + 30*1000);
                } else {
                    player.seekTo(duration);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // switch to the next url in the list
                if (player != null) {
                    // The old player is released before a new one is attached to the same
                    // container.
                    player.release();
                }
                playIndex++;
                // With six addresses, the index goes from 5 to 6 and is reset to 0, so it never
                // goes out of range.
                if(playIndex==playUrls.length)
                    playIndex=0;
                // The two branches differ only in duration: 10000 for odd indices and 100000 for
                // even ones. Index 1 gets 10000 and index 2 gets 100000.
                if(playIndex%2==1){
                    playerInfo = new PelbevexPlayerInfo();
                    playerInfo.setPlayUrl(playUrls[playIndex]);
                    playerInfo.setDuration(10000);
                    playerInfo.setColumnId("123123");
                    playerInfo.setProgramID("1084690");
                    playerInfo.setProgramListID("123456");
                }else{
                    playerInfo = new PelbevexPlayerInfo();
                    playerInfo.setPlayUrl(playUrls[playIndex]);
                    playerInfo.setDuration(100000);
                    playerInfo.setColumnId("123123");
                    playerInfo.setProgramID("1084690");
                    playerInfo.setProgramListID("123456");
                }
                // This is set after the branch because both kinds of info use the same check type.
                playerInfo.setCheckType("program");
                player= new PelbevexPlayer(this,playerContainer, playerInfo, playerCallback);
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                Log.d(logTag,"playing:"+player.isPlaying()+" isADPlaying:"+player.isADPlaying());
                break;
        }
        // Every key, handled or not, is passed on to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The current player is released before the process exits.
        player.release();
        System.exit(0);
        super.onDestroy();
    }
}
