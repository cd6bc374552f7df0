/*
 * Drives the seal features as a user would, under Robolectric: making a seal in the editor from
 * the book list, then listing, copying and editing it. It also covers the editor refusing a
 * fixed-id seal, the pack offer shown when the seal pack is absent, sending a seal over Bluetooth,
 * and the editor closing when its database cannot open. makeSeal is the shared setup for three of
 * the tests, and it stores the application in app for later path and string checks. menu opens a
 * seal's context menu and picks a row by index. firstUserSeal reads the newest seal's global id
 * back from the database. Launcher advances the looper, follows started activities and answers
 * activity results between steps.
 */
package jp.co.velbemex.android.scrapbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import jp.co.velbemex.android.scrapbook.bluetooth.DeviceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SealTest {

    /**
     * Set only by makeSeal, so it is null in the tests that never call it; the copy test reads it
     * to build its own intent.
     */
    private CoDiaryApplication app;

    /**
     * With a pack that enables the seal editor, goes from the book list's seal button to the seal
     * list, makes a seal with New and returns to the list, as a user would.
     */
    private SealListActivity makeSeal() throws Exception {
        // The pack turns on the seal editor; without it the same button opens the pack-purchase
        // dialog instead, as withoutThePackTheListsSealButtonOffersThePacks shows.
        AddOnPackTest.pack("<Pack><OriginalSeal enabled=\"true\" /></Pack>");
        ListDiarybookActivity list = ListDiarybookActivityTest.named();
        app = (CoDiaryApplication) list.getApplication();
        list.findViewById(R.id.idBooklistMakeSealButton).performClick();
        Launcher.idle();
        SealListActivity seals = (SealListActivity) Launcher.follow(list);
        // The grid starts empty, so the later count of 1 can only come from the seal made here.
        assertEquals(0, ((GridView) seals.findViewById(R.id.sealList)).getAdapter().getCount());
        seals.findViewById(R.id.createNewButton).performClick();
        SealEditActivity editor = (SealEditActivity) Launcher.follow(seals);
        // The editor opens with a template dialog; picking the first template is required, since
        // dismissing it without a choice finishes the editor.
        GridView templates = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.templateList);
        templates.performItemClick(templates.getChildAt(0), 0, 0);
        Launcher.idle();
        editor.findViewById(R.id.selectImageButton).performClick();
        Launcher.idle();
        // Replies to the gallery request the editor started for a result, with a 120×120 red
        // picture; Launcher.answer hands back that request so its action can be checked.
        Intent gallery = Launcher.answer(editor, Activity.RESULT_OK, new Intent().setData(EditDiarypageActivityTest.picture(120, 120, Color.RED)));
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The two slider positions end up as a scale of about 1.75 and an angle of about 90
        // degrees, which aSealMadeInTheEditorIsSavedAndListed checks.
        EditDiarypageActivityTest.slide(editor, R.id.scaleSeekBar, 0.4f);
        EditDiarypageActivityTest.slide(editor, R.id.angleSeekBar, 0.75f);
        Launcher.frame(editor);
        // Complete asks for confirmation first; the positive button below starts the save.
        editor.findViewById(R.id.completeButton).performClick();
        Launcher.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The editor finishes only after saving, so this polls isFinishing instead of relying on a
        // single idle.
        Launcher.runUntil(editor::isFinishing, 5000);
        // Bringing the list back to the front is what makes it show the new seal.
        Launcher.returnTo(seals);
        return seals;
    }

    /**
     * Walks two private fields by reflection, from the list's exchanger to its Bluetooth service;
     * aSealIsSentByBluetooth reads that service's socket.
     */
    private static Object service(SealListActivity seals) throws Exception {
        return BluetoothTest.field(BluetoothTest.field(seals, "mBluetoothExchanger"), "mBluetoothService");
    }

    /**
     * The seal index serves as grid position and id, and item picks the context-menu row; the
     * tests use row 0 to copy, 1 to edit and 2 to send.
     */
    private static void menu(SealListActivity seals, int seal, int item) {
        GridView grid = (GridView) seals.findViewById(R.id.sealList);
        grid.performItemClick(grid.getChildAt(seal), seal, seal);
        Launcher.idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(item), item, item);
        Launcher.idle();
    }

    @Test
    public void aSealMadeInTheEditorIsSavedAndListed() throws Exception {
        SealListActivity seals = makeSeal();
        assertEquals(1, ((GridView) seals.findViewById(R.id.sealList)).getAdapter().getCount());
        // Reads the saved seal back through its global id, so the checks cover stored values
        // rather than the editor's state.
        OriginalSeal seal = OriginalSeal.getInstance(firstUserSeal());
        // Tolerances absorb the rounding of the slider positions: 0.05 on the scale and 1 degree
        // on the angle.
        assertEquals(1.75f, seal.getScaleX(), 0.05f);
        assertEquals(90f, seal.getAngle(), 1f);
        // A saved seal leaves three files: <id>.png and <id>_orig.png under original_seal, and
        // <id>.png under seal.
        File dir = app.getLocalStragePath("original_seal");
        assertTrue(new File(dir, seal.getGlobalId() + ".png").exists());
        assertTrue(new File(dir, seal.getGlobalId() + "_orig.png").exists());
        assertTrue(new File(app.getLocalStragePath("seal"), seal.getGlobalId() + ".png").exists());

        // The seal must also reach the page editor: its seal dialog's original tab lists exactly
        // this one seal.
        EditDiarypageActivity page = EditDiarypageActivityTest.newPage("normal");
        page.findViewById(R.id.btn_seal).performClick();
        Dialog sealDialog = ShadowDialog.getLatestDialog();
        sealDialog.findViewById(R.id.menuoriginal).performClick();
        assertEquals(1, ((GridView) sealDialog.findViewById(R.id.seal_select_type)).getAdapter().getCount());
    }

    /**
     * Calls getSealData(true), whose count the tests treat as the number of seals the user made.
     * It is called only after makeSeal, so moveToFirst finds a row.
     */
    private static String firstUserSeal() {
        android.database.Cursor c = StockSeal.getSealData(true);
        c.moveToFirst();
        String id = c.getString(c.getColumnIndexOrThrow("globalid"));
        c.close();
        return id;
    }

    @Test
    public void aSealIsCopiedAndOpenedForEditingButAStockSealIsNotEditable() throws Exception {
        SealListActivity seals = makeSeal();
        menu(seals, 0, 0);
        // The copy shows up in the grid only after some delay, so this polls for two cells; the
        // database count is then checked as well.
        Launcher.runUntil(() -> ((GridView) seals.findViewById(R.id.sealList)).getAdapter().getCount() == 2, 5000);
        assertEquals(2, StockSeal.getSealData(true).getCount());

        // The edit row starts the editor with an intent; building the editor from that intent
        // shows it stays open for a seal the user made.
        menu(seals, 0, 1);
        Intent edit = shadowOf(seals).getNextStartedActivity();
        assertEquals(SealEditActivity.class.getName(), edit.getComponent().getClassName());
        SealEditActivity editor = Robolectric.buildActivity(SealEditActivity.class, edit).setup().get();
        assertTrue(!editor.isFinishing());

        // Reuses the edit intent's extra key (the one whose name contains "original") but gives it
        // a fixed global id, which the editor refuses with a toast and finishes.
        Intent stock = new Intent(app, SealEditActivity.class)
                .putExtra(edit.getExtras().keySet().stream().filter(k -> k.toLowerCase().contains("original")).findFirst().get(),
                        "0000000000000000_0000000000000000_0000000000000000__60000010");
        SealEditActivity refused = Robolectric.buildActivity(SealEditActivity.class, stock).setup().get();
        assertEquals(app.getString(R.string.sSealEdit_not_editable), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
    }

    @Test
    public void withoutATemplateOrAPictureNothingIsSaved() throws Exception {
        // Opening the book list first sets up the app and gives access to its strings.
        ListDiarybookActivity list = ListDiarybookActivityTest.named();
        SealEditActivity closed = Robolectric.buildActivity(SealEditActivity.class).setup().get();
        // Dismissing the template dialog without choosing a template finishes the editor.
        ShadowDialog.getLatestDialog().dismiss();
        Launcher.idle();
        assertTrue(closed.isFinishing());

        SealEditActivity editor = Robolectric.buildActivity(SealEditActivity.class).setup().get();
        GridView templates = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.templateList);
        templates.performItemClick(templates.getChildAt(0), 0, 0);
        Launcher.idle();
        // With a template but no picture, confirming completion only shows the select-picture
        // toast.
        editor.findViewById(R.id.completeButton).performClick();
        Launcher.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        assertEquals(list.getString(R.string.sSealEdit_error_select_picture), ShadowToast.getTextOfLatestToast());
        // A back key down and up asks whether to leave, so the editor is not yet finishing; the
        // negative button then closes it.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Launcher.idle();
        assertFalse(editor.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Launcher.idle();
        assertTrue(editor.isFinishing());
        // Neither attempt saved anything, so no user seal exists.
        assertEquals(0, StockSeal.getSealData(true).getCount());
    }

    @Test
    public void withoutThePackTheListsSealButtonOffersThePacks() throws Exception {
        // No pack is installed here, so the seal button shows the purchase dialog.
        ListDiarybookActivity list = ListDiarybookActivityTest.named();
        list.findViewById(R.id.idBooklistMakeSealButton).performClick();
        Launcher.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonNeedPay).performClick();
        Intent browser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser address is the need-pay URL string with the installed packages string
        // appended.
        assertEquals(list.getString(R.string.sUrlNeedPay) + ((CoDiaryApplication) list.getApplication()).getInstalledPackages(),
                browser.getDataString());
    }

    @Test
    public void aSealIsSentByBluetooth() throws Exception {
        // The adapter is enabled and one device is bonded, so the device list has a row to pick.
        BluetoothAdapter.getDefaultAdapter().enable();
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(phone));
        SealListActivity seals = makeSeal();
        String id = firstUserSeal();
        menu(seals, 0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        // The send confirmation starts the device list for a result; the test runs that list from
        // the same intent, picks the first row and feeds the result back.
        Intent pick = shadowOf(seals).getNextStartedActivityForResult().intent;
        Activity devices = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        ListView found = (ListView) devices.findViewById(android.R.id.list);
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        shadowOf(seals).receiveResult(pick, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
        // Polls until the service holds a socket; a reflection failure before the service exists
        // counts as not ready.
        Launcher.runUntil(() -> {
            try {
                return BluetoothTest.field(service(seals), "mSocket") != null;
            } catch (Exception e) {
                return false;
            }
        }, 5000);

        // Peer plays the other phone on the service's socket. The exchange runs SEND_REQUEST with
        // SEAL, then a SEND_ACK carrying a name, a confirm dialog, CONNECT_ACK each way, and then
        // the payload.
        BluetoothTest.Peer peer = new BluetoothTest.Peer((BluetoothSocket) BluetoothTest.field(service(seals), "mSocket"));
        assertTrue(peer.nextControl().startsWith("SEND_REQUEST\r\nSEAL\r\n"));
        Dialog waiting = ShadowDialog.getLatestDialog();
        peer.control("SEND_ACK\r\nBob");
        Launcher.runUntil(() -> ShadowDialog.getLatestDialog() != waiting, 5000);
        BluetoothTest.ok(ShadowDialog.getLatestDialog());
        assertEquals("CONNECT_ACK", peer.nextControl());
        peer.control("CONNECT_ACK");
        byte[] payload = peer.payload();
        // The first 60 bytes carry the global id, which has the 16_16_16__8 layout:
        // 16+1+16+1+16+2+8 = 60 characters.
        assertEquals(id, new String(Arrays.copyOf(payload, 60)));
        // The seal image follows the id; its first four bytes are the PNG signature.
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOfRange(payload, 60, 64));
    }

    @Test
    public void withoutItsDatabaseTheSealEditorClosesCleanly() throws Exception {
        // A file where the databases folder goes makes create finish the editor; destroy then runs
        // to show teardown does not throw.
        StartupActivityTest.noDatabase();
        ActivityController<SealEditActivity> editor = Robolectric.buildActivity(SealEditActivity.class);
        assertTrue(editor.create().get().isFinishing());
        editor.destroy();
    }
}
