/*
 * Round trip of a backup through the premium options. A rule and three settings are seeded and
 * premium is unlocked. The backup screen writes a file and shows its path, and the test checks the
 * rule and settings in its text. Then the rule and settings are cleared. The restore runs through
 * BackupFileActivity, which must find the one file, and RestoreBackUpActivity, which reviews it
 * and adds it back. Finally the blocking service's settings store is reloaded and blocks a call
 * from the restored number. Navigation between screens uses CallBlockingSettingsTest's next and
 * finished helpers.
 */
package com.lorreto.vblocker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.util.Inventory;
import com.lorreto.vblocker.BlockageService;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.TestSupport;
import com.lorreto.vblocker.billing.BillingManager;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.util.PreferenceStore;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // Makes Environment report external storage as mounted in every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }


    /** Chooses backup or restore in the premium options' dialog; the screen it opens. */
    private RestoreBackupIntermediateActivity openBackupRestore(Activity options, int choice) throws Exception {
        options.findViewById(R.id.backup_restore_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        Intent intent = shadowOf(options).getNextStartedActivity();
        assertEquals(RestoreBackupIntermediateActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RestoreBackupIntermediateActivity.class, intent).setup().get();
    }

    @Test
    public void aBackupOfRulesAndSettingsIsWrittenFoundReadBackAndRestored() throws Exception {
        CallBlockingSettingsTest.listNumber(app, "5550101");
        PreferenceStore.setSeriesString(app, "*999");
        PreferenceStore.setBlockAllSms(app, true);
        PreferenceStore.setSound(app, true);

        Activity hub = Robolectric.buildActivity(SettingsOptionActivity.class).setup().get();
        hub.findViewById(R.id.premium_option_header_layout).performClick();
        Activity options = Robolectric.buildActivity(PremiumOptionsActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        });
        options.findViewById(R.id.backup_restore_layout).performClick();
        // Before the pack is owned, backup and restore lead to the purchase screen.
        assertEquals(PremiumActivity.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
        Inventory.markOwnedForTest(SmsBlockingSettingsTest.PACK1);
        BillingManager.getInstance().init(app);

        final RestoreBackupIntermediateActivity backup = openBackupRestore(options, R.id.backup_layout);
        final TextView path = (TextView) backup.findViewById(R.id.file_value_textview);
        // Waiting for either a path or the error text keeps a failed backup from hanging. The
        // error text is then added to the assertion message.
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return path.getText().length() > 0 || backup.findViewById(R.id.error_textview).getVisibility() == View.VISIBLE;
            }
        });
        File file = new File(path.getText().toString());
        assertTrue(file.getPath() + ((TextView) backup.findViewById(R.id.error_textview)).getText(), file.isFile());
        String written = new String(Files.readAllBytes(file.toPath()), Charset.forName("UTF-8"));
        // The number and the two true settings must appear between the file's "#####" separators.
        assertTrue(written, written.contains("#####5550101#####") && written.contains("#####true#####true"));

        // The rule and the settings are lost; the restore brings them back
        BlockerDao.removeBlacklistItem(app, "5550101");
        PreferenceStore.setSeriesString(app, "");
        PreferenceStore.setBlockAllSms(app, false);
        PreferenceStore.setSound(app, false);

        final RestoreBackupIntermediateActivity restore = openBackupRestore(options, R.id.restore_layout);
        // The restore screen starts the file picker first; next builds that started activity.
        BackupFileActivity files = CallBlockingSettingsTest.next(restore, BackupFileActivity.class);
        final ListView list = (ListView) files.findViewById(R.id.list_view);
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        // Only the one backup written above is offered.
        assertEquals(1, list.getAdapter().getCount());
        files.findViewById(R.id.done_imageview).performClick();
        // Choosing the file returns its result to the restore screen, which then finishes and
        // starts the review screen.
        CallBlockingSettingsTest.finished(restore, files);
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return restore.isFinishing();
            }
        });
        final Activity review = Robolectric.buildActivity(RestoreBackUpActivity.class, shadowOf(restore).getNextStartedActivity()).setup().get();
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                ListView rules = (ListView) review.findViewById(R.id.blacklist_view);
                return rules != null && rules.getAdapter() != null && review.findViewById(R.id.restore_add_button) != null;
            }
        });
        ListView rules = (ListView) review.findViewById(R.id.blacklist_view);
        // The review lists two entries read back from the file.
        assertEquals(2, rules.getAdapter().getCount());

        // Selecting the settings button makes the restore bring back the three preferences along
        // with the rule.
        review.findViewById(R.id.restore_blacklist_settings_button).performClick();
        review.findViewById(R.id.restore_add_button).performClick();
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return BlockerDao.getBlockItemByNumber(app, "5550101") != null;
            }
        });
        assertEquals("*999", PreferenceStore.getSeriesString(app));
        assertTrue(PreferenceStore.isBlockAllSms(app));
        assertTrue(PreferenceStore.isSound(app));
        // The settings store is initialised again so it reloads its rules after the restore; the
        // wait below confirms it sees the number.
        BlockageService.getSettingsStore().initialize(app);
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return BlockageService.getSettingsStore().getBlockItem(app, "5550101") != null;
            }
        });
        // A call from the restored number with the ringer on normal is blocked and logged with the
        // reason "call".
        BlockageService.getContactStore().blockCall(app, "5550101", AudioManager.RINGER_MODE_NORMAL);
        assertEquals("call", CallBlockingSettingsTest.loggedReason(app, "5550101"));
        assertFalse(written.isEmpty());
    }
}
