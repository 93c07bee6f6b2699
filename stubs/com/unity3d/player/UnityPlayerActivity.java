// Stand-in for the Unity engine's player activity, which the game's engine provides. It becomes the
// current activity and shows a plain placeholder where the game would run.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;

        TextView placeholder = new TextView(this);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setText("The game runs here (Unity engine stand-in)");
        setContentView(placeholder);
    }
}
