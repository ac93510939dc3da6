/*
 * Reads the score state from the session once, in onCreate. An unlocked score is shown and the
 * unlock button is hidden. Otherwise the score is hidden, and the button logs an analytics click
 * and opens PreInvitePage. An inviter message stored in the session is shown as well. Nothing here
 * re-reads the session later, so an unlock made while this screen is open shows only when it is
 * created again.
 */
package me.ixdavio.iqtest;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import me.ixdavio.iqtest.helper.IQActivity;
import me.ixdavio.iqtest.helper.SessionManager;

/**
 * Shows the IQ score once it is available or unlocked; a locked score offers the way to unlock it.
 */
public class ScoreActivity extends IQActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score);

        SessionManager sessionManager = AppController.getSessionManager();
        String scoreMethod = sessionManager.getIqScoreMethod();
        // Unlocked when the session flags the score available or the method is paid, invited or
        // invited_all; any other method, including null, stays locked, since equals on a constant
        // with null is false.
        boolean unlocked = sessionManager.getIqScoreAvailable()
                || SessionManager.SCORE_METHOD_PAID.equals(scoreMethod)
                || SessionManager.SCORE_METHOD_INVITED.equals(scoreMethod)
                || SessionManager.SCORE_METHOD_INVITED_ALL.equals(scoreMethod);

        TextView scoreView = (TextView) findViewById(R.id.iq_score);
        TextView unlockButton = (TextView) findViewById(R.id.unlock_score_button);

        if (unlocked) {
            // The score fills the string resource's placeholder; PurchaseTest stores "117" and
            // expects "Your IQ score: 117".
            scoreView.setText(getString(R.string.your_iq_score, sessionManager.getIqScore()));
            unlockButton.setVisibility(View.GONE);
        } else {
            scoreView.setVisibility(View.GONE);
            unlockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppController.getAnalyticsManager().emitEventMessage("click", "Score page unlock button");
                    Intent intent = new Intent(getBaseContext(), PreInvitePage.class);
                    startActivity(intent);
                }
            });
        }

        String inviterMessage = sessionManager.getInviterMessage();
        // Shown only when a message is stored; otherwise the view keeps the visibility its layout
        // gives it.
        if (inviterMessage != null) {
            TextView inviterMessageView = (TextView) findViewById(R.id.inviter_message);
            inviterMessageView.setText(inviterMessage);
            inviterMessageView.setVisibility(View.VISIBLE);
        }
    }
}
