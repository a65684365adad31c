/*
 * Exercises the dialogs of DialogUtils and ConnectFailDialog on a launched main screen, checking
 * texts, buttons, cancelability, effects on the VPN and the counts and records they store. Some
 * tests first connect through the real button so the forced and error exits can be seen
 * disconnecting. Others switch remote config between calls to walk through each show limit.
 * Activities started by the dialogs are read back from the main screen's shadow to check the URLs
 * opened.
 */
package com.garvira.vpnsystem.indiavpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.allconnected.lib.user.UserState;

import com.garvira.vpnsystem.indiavpn.activity.VpnMainActivity;
import com.garvira.vpnsystem.indiavpn.core.ConnectFailDialog;
import com.garvira.vpnsystem.indiavpn.core.DialogUtils;
import com.garvira.vpnsystem.indiavpn.util.PrefsStore;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Dialogs of core/, each on the running main screen.
 */
public class DialogsTest extends AppTest {

    @Test
    public void forcedExitDisconnectsAndOpensMarket() throws Exception {
        VpnMainActivity activity = launch().get();
        // A real connection first, so the later assertion shows the dialog itself disconnecting.
        connect(activity);
        DialogUtils.showForcedExitDialog(activity);
        // The disconnect is expected by the time the dialog call returns, with no looper step.
        assertFalse(activity.connected);
        // In a left-to-right locale the icon sits at index 0, the left drawable, and index 2, the
        // right one, is empty; the Arabic test checks the mirror.
        Drawable[] sides = forcedExitText().getCompoundDrawables();
        assertNotNull(sides[0]);
        assertNull(sides[2]);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button opens the store page of the app's own package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("market://details?id=com.garvira.vpnsystem.indiavpn",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    @Config(qualifiers = "ar")
    public void forcedExitIconFollowsRightToLeftLocale() throws Exception {
        DialogUtils.showForcedExitDialog(launch().get());
        // Under the ar qualifier the layout runs right to left, so the icon is expected at index
        // 2, the right side.
        assertNotNull(forcedExitText().getCompoundDrawables()[2]);
    }

    @Test
    public void errorExitDisconnectsAndCannotBeCancelled() throws Exception {
        VpnMainActivity activity = launch().get();
        connect(activity);
        DialogUtils.showErrorExitDialog(activity);
        assertFalse(activity.connected);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Something went wrong", text(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals("The app hit an error and has to close.", text(dialog, android.R.id.message));
        assertEquals("Close app", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Not cancelable, so back presses and outside taps do not dismiss it.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void upgradeDialogKeepsRecordPerVersionWithinLimits() throws Exception {
        VpnMainActivity activity = launch().get();
        String texts = "title: New, content: 'Faster servers', upgrade_btn: Update";
        // With hours_limit 0 and single_version_show_times_limit 2, version 2 is expected to show
        // twice in a row and then stop.
        config("{upgrade_config: {" + texts + ", version_code: 2, hours_limit: 0, single_version_show_times_limit: 2}}");
        assertTrue(DialogUtils.showUpgradeDialog(activity, null));
        // The record holds the version, then its show count: the first show of version 2 gives
        // "2,1".
        assertEquals("2,1", PrefsStore.getUpgradeShowRecord(activity));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("market://details?id=com.garvira.vpnsystem.indiavpn",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // The short sleeps keep consecutive shows at distinct times.
        Thread.sleep(2);
        assertTrue(DialogUtils.showUpgradeDialog(activity, null));
        Thread.sleep(2);
        // A third show of version 2 is past the limit of 2.
        assertFalse(DialogUtils.showUpgradeDialog(activity, null));
        // Version 1 shown twice is another version's record, though it holds a 2.
        PrefsStore.setUpgradeShowRecord(activity, "1,2");
        // The count restarts for version 2, and the record is rewritten.
        assertTrue(DialogUtils.showUpgradeDialog(activity, null));
        assertEquals("2,1", PrefsStore.getUpgradeShowRecord(activity));
        // A count that is not a number makes the dialog refuse to show.
        PrefsStore.setUpgradeShowRecord(activity, "2,x");
        Thread.sleep(2);
        assertFalse(DialogUtils.showUpgradeDialog(activity, null));

        PrefsStore.setUpgradeShowRecord(activity, null);
        // The upgrade time saved by the earlier shows is only moments old, so without hours_limit
        // the default gap is expected to block this one.
        config("{upgrade_config: {" + texts + ", version_code: 2}}");
        assertFalse(DialogUtils.showUpgradeDialog(activity, null));
        PrefsStore.setUpgradeShowRecord(activity, null);
        config("{upgrade_config: {" + texts + ", version_code: 1, hours_limit: 0}}");
        // Version 1 is refused even with hours_limit 0 and an empty record.
        assertFalse(DialogUtils.showUpgradeDialog(activity, null));
        // An empty title alone is enough to refuse the dialog.
        config("{upgrade_config: {title: '', content: Faster, upgrade_btn: Update, version_code: 2, hours_limit: 0}}");
        assertFalse(DialogUtils.showUpgradeDialog(activity, null));
    }

    @Test
    public void retryAdDialogNeedsRetriesPromotedAppAndAds() throws Exception {
        VpnMainActivity activity = launch().get();
        String app = "promote_app: {btn_action: Install, app_pkg_name: com.promo, app_url: 'https://promo.example'}";
        // Needs a retry count that meets retry_times_to_show, a user who is not ad-free, and a
        // promoted app with an app_url.
        config("{" + app + ", home_ad_show_params: {retry_times_to_show: 3}}");
        // 2 retries is below the 3 required.
        assertFalse(DialogUtils.showRetryAdDialog(activity, 2, null));
        UserState.setAdFree(true);
        assertFalse(DialogUtils.showRetryAdDialog(activity, 3, null));
        UserState.setAdFree(false);
        assertTrue(DialogUtils.showRetryAdDialog(activity, 3, null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Still not connected?", text(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button opens the promoted app's URL and logs the click, while the positive
        // one is labelled Retry.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals("https://promo.example", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(logged("StatAgent", "promote_card_click: open_app_url"));

        config("{" + app + ", home_ad_show_params: {retry_times_to_show: 2}}");
        // The test expects 9 retries to be refused when retry_times_to_show is 2.
        assertFalse(DialogUtils.showRetryAdDialog(activity, 9, null));
        config("{promote_app: {btn_action: Install, app_pkg_name: com.promo}}");
        // With no app_url and no retry_times_to_show, the dialog is refused.
        assertFalse(DialogUtils.showRetryAdDialog(activity, 9, null));
    }

    @Test
    public void connectFailDialogTakesConfigTextsAndCountsShows() throws Exception {
        VpnMainActivity activity = launch().get();
        // The texts come from connect_fail_popup_config: guide_text fills the guide view,
        // positive_text the upgrade view and negative_text the retry view.
        config("{connect_fail_popup_config: {guide_text: 'Try another server', positive_text: Upgrade, negative_text: Retry}}");
        final StringBuilder chosen = new StringBuilder();
        ConnectFailDialog dialog = new ConnectFailDialog(activity);
        dialog.setListener(new ConnectFailDialog.ConnectFailListener() {
            @Override
            public void onRetry() {
                chosen.append("retry ");
            }

            @Override
            public void onUpgrade() {
                chosen.append("upgrade");
            }
        });
        dialog.show();
        assertEquals("Try another server", text(dialog, R.id.tv_guide));
        assertEquals("Upgrade", text(dialog, R.id.tv_upgrade));
        // Each button calls its listener method and then closes the dialog.
        dialog.findViewById(R.id.tv_retry).performClick();
        assertFalse(dialog.isShowing());
        dialog.show();
        dialog.findViewById(R.id.tv_upgrade).performClick();
        dialog.show();
        // The close icon dismisses without calling either listener method, so chosen holds only
        // retry and upgrade.
        dialog.findViewById(R.id.iv_close).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("retry upgrade", chosen.toString());
        // All three shows are counted, however the dialog was closed.
        assertEquals(3, PrefsStore.getConnectFailPopupShowCount(activity));

        // An empty guide_text makes show do nothing: the dialog stays hidden, and the count stays
        // at 3.
        config("{connect_fail_popup_config: {guide_text: '', positive_text: Upgrade, negative_text: Retry}}");
        Dialog empty = new ConnectFailDialog(activity);
        empty.show();
        assertFalse(empty.isShowing());
        assertEquals(3, PrefsStore.getConnectFailPopupShowCount(activity));
    }

    private static TextView forcedExitText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message is a TextView placed as the first child of the dialog's custom view
        // container.
        TextView view = (TextView) ((android.view.ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("This version is no longer supported. Update the app to keep using the VPN.", view.getText().toString());
        return view;
    }
}
