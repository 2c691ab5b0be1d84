/*
 * Robolectric tests drive the settings screen as a user would: they open it from MainActivity's
 * menu, click preferences, type into their dialogs and press OK, then check shared preferences,
 * queued service starts, notifications and database paths. openSettings builds the screen and
 * keeps controller and fragment, which pref, click, type and rows all read, so it must run before
 * those helpers. runServiceStarts replays the queued start intents into one ConnectionService held
 * in services, and tearDown destroys every service held there. setUp signs out and empties the
 * database root so that each test begins with no user and no data.
 */
package com.bellatra.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.view.View;
import android.widget.TextView;

import com.bellatra.pet.fragments.ConfigFragment;
import com.bellatra.pet.preference.StringSetDeletePreference;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The contacts app's provider: one phone row for whatever is picked. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Selection and arguments are ignored, so every phone URI resolves to this one number;
            // the SMS test expects it after picking contact "7".
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{"+1 202-555-0143"});
            return cursor;
        }

        /**
         * Only query returns data; every other operation returns null or 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    Application app;
    FakeButton button;
    /**
     * Set by openSettings; the lifecycle tests pause it to make the screen queue its service stop
     * and restart.
     */
    ActivityController<ConfigActivity> controller;
    ConfigFragment fragment;
    /**
     * runServiceStarts adds at most one controller here, and some tests add one directly; in both
     * cases index 0 is the service later starts reach.
     */
    final List<ServiceController<ConnectionService>> services = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Its address and name are what the picker test expects to be stored, and it is advertised
        // only when a test calls advertise.
        button = new FakeButton("C0:FF:EE:00:00:01", "Zed", "1.0", "1.0.3", 90);
        // The auth and database instances come from getInstance and persist across tests, so user
        // and data are reset here.
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference("/").removeValue();
    }

    @After
    public void tearDown() {
        for (ServiceController<ConnectionService> service : services) {
            service.destroy();
        }
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    void openSettings() {
        // The settings screen is reached the way a user reaches it, and the intent MainActivity
        // started for a result is reused so ConfigActivity sees the same extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ConfigActivity.class.getName(), intent.getComponent().getClassName());
        // This drains the starts MainActivity queued, so later getNextStartedService calls see
        // only the settings screen's own, such as the ACTION_START_SCAN the first test expects.
        while (shadowOf(app).getNextStartedService() != null) { }
        controller = Robolectric.buildActivity(ConfigActivity.class, intent).setup();
        // ConfigFragment is looked up in android.R.id.content, where the activity places it.
        fragment = (ConfigFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Runs what Android would do with each service start the app has asked for. */
    ConnectionService runServiceStarts() {
        Intent intent;
        // Only the first queued start creates the service, and every later start reaches that same
        // instance, as Android does with a running service. If nothing is queued and no service
        // exists yet, services.get(0) throws.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (services.isEmpty()) {
                services.add(Robolectric.buildService(ConnectionService.class, intent).create());
            }
            services.get(0).withIntent(intent).startCommand(0, 1);
        }
        FakeButton.settle();
        return services.get(0).get();
    }

    <T extends Preference> T pref(String key) {
        // The cast is unchecked, so a wrong target type fails with ClassCastException where the
        // caller assigns the result.
        return (T) fragment.findPreference(key);
    }

    void click(String key) {
        // Clicking through the screen opens the preference's dialog or runs its handler, and
        // idling the main looper runs the posted work before any assertion.
        pref(key).performClick(fragment.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    void pressOk(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void type(String key, String text) {
        // This works only for EditTextPreference: the click opens its dialog, the text goes into
        // its field, and OK stores the value.
        click(key);
        ((EditTextPreference) pref(key)).getEditText().setText(text);
        pressOk((AlertDialog) ((DialogPreference) pref(key)).getDialog());
    }

    Object read(String path) {
        // A one-element array lets the anonymous listener hand back the value.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                value[0] = snapshot.getValue(Object.class);
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {
            }
        });
        // The value is set only if the listener ran before addListenerForSingleValueEvent
        // returned; otherwise, and on onCancelled, this returns null.
        return value[0];
    }

    @Test
    public void settingsScreenHasEveryPreferenceAndWarnsWhenTheServiceIsTurnedOff() {
        openSettings();
        for (String key : new String[]{"pref_key_device", "pref_key_name", "pref_key_additional",
                "pref_key_connection_service_enabled", "pref_key_voice_number", "phone_list_screen",
                "pref_key_sms_contact", "pref_key_sms_list", "pref_key_pet_service_login", "pref_key_pet_service_join",
                "pref_key_pet_service_join_name", "pref_key_pet_service_join_department",
                "pref_key_pet_service_join_request", "pref_key_pet_service_reset_password"}) {
            assertNotNull(key, pref(key));
        }
        // MainActivity's starts were already drained, so this scan start was queued by the
        // settings screen.
        assertEquals(ConnectionService.ACTION_START_SCAN, shadowOf(app).getNextStartedService().getAction());
        // Turning the switch off leaves it unchecked and shows the warning dialog, and the second
        // click turns it back on.
        click("pref_key_connection_service_enabled");
        assertFalse(((SwitchPreference) pref("pref_key_connection_service_enabled")).isChecked());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Warning"));
        click("pref_key_connection_service_enabled");

        controller.pause();
        // Pausing queues a STOP_SCAN start, a stop of ConnectionService, then one start with no
        // action; the last assertion shows the restart happens only once.
        assertEquals(ConnectionService.ACTION_STOP_SCAN, shadowOf(app).getNextStartedService().getAction());
        assertEquals(ConnectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService().getAction());
        assertNull("restarted once", shadowOf(app).getNextStartedService());
    }

    @Test
    public void pickingTheButtonListsFoundDevicesAndStoresAddressAndName() {
        openSettings();
        // The service has to handle the settings screen's scan start before any advertisement can
        // be found.
        ConnectionService service = runServiceStarts();
        assertTrue(service.mFindDevices);
        new FakeButton("C0:FF:EE:00:00:02", "Alpha", "1.0", "1.0.3", 90).advertise();
        button.advertise();

        click("pref_key_device");
        PETPreference picker = pref("pref_key_device");
        ListView list = picker.mListView;
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Map<String, String>) list.getAdapter().getItem(i)).get("name"));
        }
        // Index 0 is the "none" entry, so Zed, the button later chosen, sits at 2.
        assertEquals(Arrays.asList(app.getString(R.string.none), "Alpha", "Zed"), names);
        list.setItemChecked(2, true);
        pressOk((AlertDialog) picker.getDialog());
        // The value stored is the address, then "--", then the name.
        assertEquals("C0:FF:EE:00:00:01--Zed", prefs().getString("pref_key_device", null));
        click("pref_key_device");
        // On reopening in the same visit, the picker checks the row it just saved.
        assertEquals("the chosen button is checked in the same visit", 2, picker.mListView.getCheckedItemPosition());
        picker.getDialog().dismiss();

        controller.pause();
        // Running the queued starts lets the service handle the pause's stop, after which no scan
        // is active on the button's adapter.
        runServiceStarts();
        assertTrue(shadowOf(button.adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());

        openSettings();
        runServiceStarts();
        button.advertise();
        click("pref_key_device");
        // In the new visit only button is advertised, so with "none" at 0 the stored Zed is
        // checked at 1.
        assertEquals("the stored button is checked again", 1, ((PETPreference) pref("pref_key_device")).mListView.getCheckedItemPosition());
    }

    /** The SMS list's delete rows, bound as the list shows them, by the number each one shows. */
    Map<String, View> rows() {
        Map<String, View> rows = new HashMap<>();
        PreferenceGroup screen = pref("phone_list_screen");
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (screen.getPreference(i) instanceof StringSetDeletePreference) {
                // Passing a null convertView makes each delete row bind a fresh view, as the list
                // does when it first shows it.
                View row = screen.getPreference(i).getView(null, new FrameLayout(app));
                rows.put(((TextView) row.findViewById(R.id.string_value)).getText().toString(), row);
            }
        }
        return rows;
    }

    @Test
    public void smsListFollowsPickedTypedAndDeletedNumbers() {
        // The set is stored before the screen opens, so its first rows must already show it.
        prefs().edit().putStringSet("pref_key_sms_list", new HashSet<>(Arrays.asList("111"))).commit();
        // Registering under ContactsContract.AUTHORITY makes the picked phone URI resolve through
        // Contacts.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        openSettings();
        assertEquals(Collections.singleton("111"), rows().keySet());

        click("pref_key_sms_contact");
        ShadowActivity.IntentForResult pick = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The pick result is the phone URI with id 7, which Contacts answers with +1 202-555-0143;
        // that number then joins the list beside 111 and the typed 555-0199.
        shadowOf(controller.get()).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));
        shadowOf(Looper.getMainLooper()).idle();
        type("pref_key_sms_list", "555-0199");
        assertEquals(new HashSet<>(Arrays.asList("111", "+1 202-555-0143", "555-0199")), prefs().getStringSet("pref_key_sms_list", null));
        assertEquals(new HashSet<>(Arrays.asList("111", "+1 202-555-0143", "555-0199")), rows().keySet());

        // Deleting row 111 must remove it both from the stored set and from the rows shown.
        rows().get("111").findViewById(R.id.delete_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new HashSet<>(Arrays.asList("+1 202-555-0143", "555-0199")), prefs().getStringSet("pref_key_sms_list", null));
        assertEquals(new HashSet<>(Arrays.asList("+1 202-555-0143", "555-0199")), rows().keySet());
    }

    @Test
    public void signInDisablesLocalContactsAndEnablesJoinAndSignOutReversesIt() {
        // The join name and department are seeded so the end of the test can show that signing out
        // clears them.
        prefs().edit().putString("pref_key_pet_service_join_name", "Alex")
                .putString("pref_key_pet_service_join_department", "North").commit();
        openSettings();
        assertFalse(pref("pref_key_pet_service_join").isEnabled());
        click("pref_key_pet_service_login");
        Intent signIn = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // Signing in between the sign-in activity's start and its result lets the result handler
        // find a current user.
        FirebaseAuth.getInstance().signIn("u1", "alex@example.com");
        shadowOf(controller.get()).receiveResult(signIn, Activity.RESULT_OK, null);

        assertEquals("alex@example.com", pref("pref_key_pet_service_login").getSummary());
        assertEquals(app.getString(R.string.pref_title_pet_service_logout), pref("pref_key_pet_service_login").getTitle());
        assertFalse(pref("phone_list_screen").isEnabled());
        assertFalse(pref("pref_key_voice_number").isEnabled());
        assertTrue(pref("pref_key_pet_service_join").isEnabled());
        assertTrue(pref("pref_key_pet_service_join_request").isEnabled());

        // Once signed in, the same preference signs out, restoring the local-contact settings and
        // disabling join.
        click("pref_key_pet_service_login");
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(app.getString(R.string.pref_title_pet_service_login), pref("pref_key_pet_service_login").getTitle());
        assertTrue(pref("phone_list_screen").isEnabled());
        assertTrue(pref("pref_key_voice_number").isEnabled());
        assertFalse(pref("pref_key_pet_service_join").isEnabled());
        assertNull(prefs().getString("pref_key_pet_service_join_name", null));
        assertNull(prefs().getString("pref_key_pet_service_join_department", null));
    }

    @Test
    public void joinWritesTheRequestAndLeaveRemovesBothLinksAfterConfirming() {
        FirebaseAuth.getInstance().signIn("u1", "alex@example.com");
        openSettings();
        // Join needs a signed-in user, and the request writes the email, name and department name
        // under /users/u1.
        type("pref_key_pet_service_join_name", "Alex");
        type("pref_key_pet_service_join_department", "North");
        click("pref_key_pet_service_join_request");
        assertEquals("alex@example.com", read("/users/u1/email"));
        assertEquals("Alex", read("/users/u1/name"));
        assertEquals("North", read("/users/u1/department/name"));

        // The grant links user and department in both directions and stores the department uid, so
        // the next request click becomes a leave.
        Map<String, Object> grant = new HashMap<>();
        grant.put("users/u1/department/uid", "d1");
        grant.put("d1/users/u1", true);
        FirebaseDatabase.getInstance().getReference("/").updateChildren(grant);
        prefs().edit().putString("pref_key_pet_service_join_uid", "d1").commit();
        click("pref_key_pet_service_join_request");
        // Nothing is removed until the confirmation dialog's OK is pressed.
        assertNotNull(read("/d1/users/u1"));
        pressOk(ShadowAlertDialog.getLatestAlertDialog());
        // Leaving removes both links and keeps the user's name.
        assertNull(read("/d1/users/u1"));
        assertNull(read("/users/u1/department"));
        assertEquals("Alex", read("/users/u1/name"));
    }

    @Test
    public void failedPasswordResetShowsTheDialogAgainWithTheError() {
        openSettings();
        click("pref_key_pet_service_reset_password");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("nobody@example.com");
        // A failed reset opens a new dialog whose message starts with the error, rather than
        // reusing the first.
        pressOk(dialog);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != dialog);
        assertTrue(shadowOf(again).getMessage().toString().startsWith("Failed sending password reset email"));

        // Once signed in with that address, the reset is sent and no further dialog appears, so
        // the latest is still again.
        FirebaseAuth.getInstance().signIn("u1", "alex@example.com");
        ((EditText) shadowOf(again).getView()).setText("alex@example.com");
        pressOk(again);
        assertTrue("no dialog after a sent reset", ShadowAlertDialog.getLatestAlertDialog() == again);
    }

    @Test
    public void departmentSettingsFollowTheUsersDepartment() {
        // The service is created without a start intent; from then on its listeners follow
        // whichever user signs in.
        services.add(Robolectric.buildService(ConnectionService.class).create());
        android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
        FirebaseAuth.getInstance().signIn("u1", "alex@example.com");
        Map<String, Object> data = new HashMap<>();
        data.put("users/u1/name", "Alex");
        data.put("users/u1/department/name", "North");
        data.put("d1/settings/twilio/accountID", "AC1");
        data.put("d1/settings/twilio/number", "+15550001111");
        data.put("d1/settings/twilio/token", "tok");
        data.put("d1/settings/sprint/username", "user");
        data.put("d1/settings/sprint/password", "pw");
        data.put("d1/settings/datagate/address", "gate");
        data.put("d1/settings/datagate/port", "9000");
        data.put("d1/settings/smsRecipients/a", "555-0102");
        data.put("d1/settings/smsRecipients/b", "555-0101");
        data.put("d1/settings/voiceNumber", "555-0100");
        // The department has a name but no uid yet, so its name is copied, notification 2 shows
        // that a grant is awaited, and no department settings are copied.
        FirebaseDatabase.getInstance().getReference("/").updateChildren(data);
        assertEquals("North", prefs().getString("pref_key_pet_service_join_department", null));
        assertNotNull("waiting for a grant", shadowOf(nm).getNotification(2));
        assertNull(prefs().getString("pref_key_twilio_accountid", null));

        // Setting the uid to d1 counts as the grant: the notification goes, and a later change to
        // the user node must not bring it back.
        FirebaseDatabase.getInstance().getReference("/users/u1/department").updateChildren(Map.of("uid", "d1"));
        assertNull(shadowOf(nm).getNotification(2));
        FirebaseDatabase.getInstance().getReference("/users/u1").updateChildren(Map.of("name", "Alexa"));
        assertNull("no waiting once granted", shadowOf(nm).getNotification(2));
        assertEquals("AC1", prefs().getString("pref_key_twilio_accountid", null));
        assertEquals("tok", prefs().getString("pref_key_twilio_token", null));
        assertEquals("pw", prefs().getString("pref_key_sprint_password", null));
        assertEquals("9000", prefs().getString("pref_key_datagate_port", null));
        // Recipient values are gathered into one set whatever their keys are.
        assertEquals(new HashSet<>(Arrays.asList("555-0101", "555-0102")), prefs().getStringSet("pref_key_firebase_sms_list", null));
        assertEquals("555-0100", prefs().getString("pref_key_voice_number", null));

        // Removing one settings branch clears only that branch's preferences.
        FirebaseDatabase.getInstance().getReference("/d1/settings/twilio").removeValue();
        assertNull(prefs().getString("pref_key_twilio_accountid", null));
        assertEquals("user", prefs().getString("pref_key_sprint_username", null));

        // Removing the department clears every copied setting and the stored join uid, and
        // granting again copies them back.
        FirebaseDatabase.getInstance().getReference("/users/u1/department").removeValue();
        for (String key : new String[]{"pref_key_sprint_username", "pref_key_datagate_address",
                "pref_key_firebase_sms_list", "pref_key_voice_number", "pref_key_pet_service_join_uid"}) {
            assertFalse(key, prefs().contains(key));
        }
        FirebaseDatabase.getInstance().getReference("/users/u1/department").updateChildren(Map.of("uid", "d1"));
        assertEquals("granted again", "555-0100", prefs().getString("pref_key_voice_number", null));
    }

    @Test
    public void signingOutClearsTheDepartmentSettings() {
        services.add(Robolectric.buildService(ConnectionService.class).create());
        Map<String, Object> data = new HashMap<>();
        // The data exists before sign-in, so the copy has to happen as the user signs in.
        data.put("users/u1/department/uid", "d1");
        data.put("d1/settings/voiceNumber", "555-0100");
        data.put("d1/settings/sprint/username", "user");
        FirebaseDatabase.getInstance().getReference("/").updateChildren(data);
        FirebaseAuth.getInstance().signIn("u1", "alex@example.com");
        assertEquals("user", prefs().getString("pref_key_sprint_username", null));

        // Signing out clears the copied settings and the join uid, and signing in again copies
        // them back.
        FirebaseAuth.getInstance().signOut();
        assertFalse(prefs().contains("pref_key_sprint_username"));
        assertFalse(prefs().contains("pref_key_voice_number"));
        assertFalse(prefs().contains("pref_key_pet_service_join_uid"));
        FirebaseAuth.getInstance().signIn("u1", "alex@example.com");
        assertEquals("copied again", "user", prefs().getString("pref_key_sprint_username", null));

        // After stop and start, the listener must follow later changes again, shown by the
        // username becoming user2.
        FirebasePreferenceListener listener = services.get(0).get().mPreferenceListener;
        listener.stop();
        listener.start();
        FirebaseDatabase.getInstance().getReference("/d1/settings/sprint").updateChildren(Map.of("username", "user2"));
        assertEquals("followed again after stop and start", "user2", prefs().getString("pref_key_sprint_username", null));
    }
}
