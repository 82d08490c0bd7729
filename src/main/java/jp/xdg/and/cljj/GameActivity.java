/*
 * The Cocos2d-x activity that builds a ChannelJP in onCreate and forwards every lifecycle,
 * activity-result and permission callback to it. The channel is held in a static field, so the
 * game's Lua side can reach it through getChannel without an activity reference.
 */
package jp.xdg.and.cljj;

import android.content.Intent;
import android.os.Bundle;

import com.seltarel.channel.ChannelJP;

import org.cocos2dx.lib.Cocos2dxActivity;

/** The game's launcher activity: it creates the channel, starts the SDK, and forwards its lifecycle. */
public class GameActivity extends Cocos2dxActivity {
    /**
     * Replaced on each onCreate; before the first one it is null, and getChannel returns null.
     */
    private static ChannelJP sChannel;

    /** The channel that the game's Lua calls. */
    public static ChannelJP getChannel() {
        return sChannel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sChannel = new ChannelJP();
        // Created and started before any other callback below runs, since each of them uses
        // sChannel without a null check.
        sChannel.initSdk(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        sChannel.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sChannel.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        sChannel.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        sChannel.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sChannel.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The channel returns true when it owns the code, such as the SDK's purchase and sign-in
        // codes; only other codes reach the superclass.
        if (!sChannel.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Unlike activity results, permission answers go to both the superclass and the channel.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        sChannel.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
