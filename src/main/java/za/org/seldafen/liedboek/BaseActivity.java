/*
 * Base activity that logs its resume and destroy events under the runtime class name. It also
 * gives subclasses a way to jump back to the main view and a task that rebuilds the options menu
 * after a short pause.
 */
package za.org.seldafen.liedboek;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.LogMsg(getClass().toString(), "onDestroy", "destroying activity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.LogMsg(getClass().toString(), "onResume", "entered");
    }

    protected void returnToMainView(String callExtraName) {
        Intent i = new Intent(getApplicationContext(), MainViewActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing main view and drops the activities above
        // it, so the extra reaches that instance instead of a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra(callExtraName, true);
        startActivity(i);
    }

    /**
     * Refreshes the options menu after a short delay.
     *
     */
    protected class DelayedOptionsMenuRefresh extends AsyncTask<Void, Void, Void>
    {
        /**
         * The delay is 50 ms, slept off the UI thread; an interrupt is swallowed and the refresh
         * still runs.
         */
        int timer = 50;

        public DelayedOptionsMenuRefresh() {}

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(timer);
            }
            catch (Exception e) {}
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the UI thread, so the menu is rebuilt there.
            invalidateOptionsMenu();
        }
    }
}
