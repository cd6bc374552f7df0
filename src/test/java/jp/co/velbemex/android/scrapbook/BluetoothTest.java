/*
 * Robolectric tests of the Bluetooth send and receive flows against a simulated peer. Peer wraps
 * the far end of a shadow socket: it feeds bytes into the app's input stream, and a daemon thread
 * collects everything the app writes, so next(), nextControl() and payload() return only what
 * arrived since the previous call. The tests speak the control protocol by hand, in this order:
 * SEND_REQUEST with a type and a length, SEND_ACK with a name, CONNECT_ACK, a Base64 payload
 * closed by 0x04, then FINISH and FINISH_ACK, with each control message Base64-encoded. After the
 * exchange they check what the app stored or showed. field() reaches private state, such as the
 * exchanger's service and its sockets, by reflection.
 */
package jp.co.velbemex.android.scrapbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import jp.co.velbemex.android.scrapbook.bluetooth.BluetoothService;
import jp.co.velbemex.android.scrapbook.bluetooth.DeviceListActivity;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    /** The other phone at the far end of the socket: it answers the app and keeps what it wrote. */
    static class Peer {
        private final OutputStream toApp;
        private final ByteArrayOutputStream fromApp = new ByteArrayOutputStream();
        private int read;

        Peer(BluetoothSocket socket) {
            // Bytes written to the feeder are what the app's socket input stream reads, and the
            // sink yields what the app writes.
            toApp = shadowOf(socket).getInputStreamFeeder();
            InputStream sink = shadowOf(socket).getOutputStreamSink();
            // The sink is drained on its own thread, so the test thread polls fromApp instead of
            // blocking on reads.
            Thread reader = new Thread(() -> {
                byte[] buffer = new byte[1024];
                try {
                    int n;
                    while ((n = sink.read(buffer)) > 0) {
                        // fromApp is shared by the reader thread and the test thread, so every
                        // access locks on it.
                        synchronized (fromApp) {
                            fromApp.write(buffer, 0, n);
                        }
                    }
                } catch (Exception ended) {
                }
            });
            // The reader is a daemon, so a reader still blocked on the sink at the end of a test
            // does not keep the JVM running.
            reader.setDaemon(true);
            reader.start();
        }

        void send(byte[] bytes) throws Exception {
            toApp.write(bytes);
            toApp.flush();
        }

        void control(String text) throws Exception {
            // Encodes without line breaks, as one block of Base64 text.
            send(Base64.encodeBase64(text.getBytes()));
        }

        /** The next bytes the app writes, once at least the given number have come. */
        byte[] next(int atLeast) throws Exception {
            // Polls up to a 5000 limit. read marks how much has already been handed out; for
            // example, after 12 bytes have been taken and 20 are now held, this returns bytes 12
            // to 19 and moves read to 20.
            Launcher.runUntil(() -> available() >= atLeast, 5000);
            synchronized (fromApp) {
                byte[] all = fromApp.toByteArray();
                byte[] next = Arrays.copyOfRange(all, read, all.length);
                read = all.length;
                return next;
            }
        }

        /**
         * This counts the bytes collected but not yet returned by next().
         */
        int available() {
            synchronized (fromApp) {
                return fromApp.size() - read;
            }
        }

        String nextControl() throws Exception {
            // At least 4 bytes are awaited, because Base64 text comes in groups of four
            // characters.
            return new String(Base64.decodeBase64(next(4)));
        }

        /** The payload up to its terminator, decoded. */
        byte[] payload() throws Exception {
            Launcher.runUntil(() -> {
                synchronized (fromApp) {
                    byte[] all = fromApp.toByteArray();
                    // The payload is complete once the last byte held is the 0x04 terminator.
                    return all.length > read && all[all.length - 1] == 0x04;
                }
            }, 5000);
            byte[] raw = next(1);
            // The terminator is stripped before decoding, and the rest is the app's Base64 text.
            return Base64.decodeBase64(Arrays.copyOf(raw, raw.length - 1));
        }
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the owner's own class, not its superclasses, so the field
        // must be declared on the runtime class itself.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static BluetoothService service(Activity activity) throws Exception {
        // The activity keeps the exchanger in bluetoothExchanger, and the exchanger keeps the
        // service in mBluetoothService.
        return (BluetoothService) field(field(activity, "bluetoothExchanger"), "mBluetoothService");
    }

    static ShadowBluetoothAdapter adapter() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter());
    }

    /** The device's location provider reports a fix. */
    static void fix(Activity activity, double latitude, double longitude) {
        // The fix carries the provider name that Utils.getBestLocationProvider returns for these
        // arguments.
        Location fix = new Location(Utils.getBestLocationProvider(activity, false, false, false, false));
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Launcher.idle();
    }

    static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
    }

    /** Receive on the list with Bluetooth off and not discoverable: both requests are granted. */
    static Peer receive(ListDiarybookActivity list) throws Exception {
        list.findViewById(R.id.idBooklistReceiveButton).performClick();
        // A request is answered only when the adapter's state makes the app ask. The shadow
        // adapter is switched first, so the app sees the new state when the result arrives.
        // Enabling is granted with RESULT_OK, and discoverability with 60 as the result code.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            adapter().setEnabled(true);
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, Launcher.answer(list, Activity.RESULT_OK, null, false).getAction());
        }
        if (BluetoothAdapter.getDefaultAdapter().getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            adapter().setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
            assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, Launcher.answer(list, 60, null, false).getAction());
        }
        // The waiting dialog must be showing, and the service is listening by then, so
        // mServerSocket is set.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        BluetoothServerSocket server = (BluetoothServerSocket) field(service(list), "mServerSocket");
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // deviceConnected hands the shadow server's accept() a socket to a fake remote device.
        BluetoothSocket socket = shadowOf(server).deviceConnected(phone);
        Peer peer = new Peer(socket);
        // The condition is never true, so this just runs for 300 before the peer starts talking.
        Launcher.runUntil(() -> false, 300);
        return peer;
    }

    @Test
    public void aReceivedPageIsImportedAndTheButtonWorksAgain() throws Exception {
        // Bluetooth starts off, so receive() goes through both requests.
        adapter().setEnabled(false);
        ListDiarybookActivity list = ListDiarybookActivityTest.named();
        byte[] scb = Files.readAllBytes(ImportExportTest.exported(list, "page.scb").toPath());
        CoDiaryApplication app = (CoDiaryApplication) list.getApplication();
        // The sample book is deleted after the export, so the import has to recreate the book.
        new Diarybook.List(app).getDiarybook(EditDiarybookActivityTest.SAMPLE_BOOK).deleteDiarybook();
        Launcher.returnTo(list);

        Peer peer = receive(list);
        // The length sent is the raw byte count of the scb file, not the length of its encoding.
        peer.control("SEND_REQUEST\r\nDIARY_PAGE\r\n" + scb.length);
        assertEquals("SEND_ACK\r\nAlice", peer.nextControl());
        peer.control("CONNECT_ACK");
        assertEquals("CONNECT_ACK", peer.nextControl());
        // The payload goes as chunked Base64 text, followed by the raw terminator byte.
        byte[] encoded = Base64.encodeBase64Chunked(scb);
        peer.send(encoded);
        peer.send(new byte[] { 0x04 });
        assertEquals("FINISH", peer.nextControl());
        peer.control("FINISH_ACK");
        Launcher.runUntil(() -> false, 300);

        // Earlier started activities are cleared, so the import's own start is the next one seen.
        shadowOf(list.getApplication()).clearNextStartedActivities();
        AlertDialog newBook = ImportExportTest.importDialog(list, R.string.sAddNewBookMessage);
        assertTrue(ImportExportTest.yes(list, newBook) instanceof ViewDiarypageActivity);
        assertNotNull(new Diarybook.List(app).getDiarypage(StartupActivityTest.SAMPLE_PAGE));

        // The pressed flag is cleared again, and a second receive (Bluetooth now on and
        // discoverable, so no requests) shows the waiting dialog.
        assertFalse((Boolean) field(list, "isReceivePressed"));
        receive(list);
        assertEquals(list.getString(R.string.sBluetoothDialogWaitingMessage),
                String.valueOf(shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()));
    }

    @Test
    public void aReceivedSealIsStoredAsAUserSeal() throws Exception {
        // Bluetooth is already on, so receive() asks only for discoverability.
        adapter().setEnabled(true);
        ListDiarybookActivity list = ListDiarybookActivityTest.named();
        byte[] id = "0000000000000000_0000000000000000_0000000000000000__60000099".getBytes();
        byte[] picture = Files.readAllBytes(new File(EditDiarypageActivityTest.picture(40, 40, 0xFF00FF00).getPath()).toPath());
        // The seal payload is the id bytes followed directly by the PNG bytes of a 40 by 40 green
        // picture.
        byte[] seal = new byte[id.length + picture.length];
        System.arraycopy(id, 0, seal, 0, id.length);
        System.arraycopy(picture, 0, seal, id.length, picture.length);

        Peer peer = receive(list);
        peer.control("SEND_REQUEST\r\nSEAL\r\n" + seal.length);
        assertEquals("SEND_ACK\r\nAlice", peer.nextControl());
        peer.control("CONNECT_ACK");
        assertEquals("CONNECT_ACK", peer.nextControl());
        peer.send(Base64.encodeBase64Chunked(seal));
        peer.send(new byte[] { 0x04 });
        assertEquals("FINISH", peer.nextControl());
        assertEquals(list.getString(R.string.sBluetooth_Seal_received), ShadowToast.getTextOfLatestToast());

        EditDiarypageActivity editor = EditDiarypageActivityTest.newPage("normal");
        editor.findViewById(R.id.btn_seal).performClick();
        Dialog sealDialog = ShadowDialog.getLatestDialog();
        sealDialog.findViewById(R.id.menuoriginal).performClick();
        // The original-seal tab now lists exactly one seal.
        assertEquals(1, ((android.widget.GridView) sealDialog.findViewById(R.id.seal_select_type)).getAdapter().getCount());
        // The stored file, named after the id with .png, must hold exactly the picture bytes.
        assertArrayEquals(picture, Files.readAllBytes(new File(((CoDiaryApplication) list.getApplication())
                .getLocalStragePath("seal"), new String(id) + ".png").toPath()));
    }

    @Test
    public void aPageIsSentWholeToTheChosenDeviceAndKeepsItsItemsAndPlace() throws Exception {
        adapter().setEnabled(true);
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(phone).setName("Bob's phone");
        // The peer is given as a paired device, so the device picker lists it without a scan.
        adapter().setBondedDevices(Collections.singleton(phone));
        ListDiarybookActivity list = ListDiarybookActivityTest.named();
        CoDiaryApplication app = (CoDiaryApplication) list.getApplication();
        Diarypage sample = new Diarybook.List(app).getDiarypage(StartupActivityTest.SAMPLE_PAGE);
        // The page gets an earlier place (35.5, 139.25), which the send flow replaces with the fix
        // given below.
        Location place = new Location((String) null);
        place.setLatitude(35.5);
        place.setLongitude(139.25);
        sample.setLocation(place);

        list.getListView().getChildAt(0).performClick();
        Launcher.idle();
        ViewDiarypageActivity viewer = (ViewDiarypageActivity) Launcher.follow(list);
        viewer.findViewById(R.id.btn_send_bluetooth).performClick();
        Launcher.idle();
        // Sending asks for a location first. The simulated fix at 43.0, 141.5 is confirmed with
        // OK, and the device picker is then started for a result.
        fix(viewer, 43.0, 141.5);
        ok(ShadowDialog.getLatestDialog());
        Intent pick = shadowOf(viewer).peekNextStartedActivityForResult().intent;
        // The picker is built from the intent the viewer started, and its choice is handed back
        // with answer().
        Activity devices = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        ListView found = (ListView) devices.findViewById(android.R.id.list);
        assertEquals("[paired] Bob's phone\n00:11:22:33:44:66", ((android.widget.TextView) found.getAdapter().getView(0, null, found)).getText().toString());
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        Launcher.answer(viewer, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent(), false);

        // Waits until the connect thread has stored mSocket.
        Launcher.runUntil(() -> field2(viewer) != null, 5000);
        Peer peer = new Peer((BluetoothSocket) field(service(viewer), "mSocket"));
        // The page is exported to this cache file, and the request carries that file's length.
        File sent = new File(app.getLocalStragePath("cache"), "scrapbook.scb");
        assertEquals("SEND_REQUEST\r\nDIARY_PAGE\r\n" + sent.length(), peer.nextControl());
        Dialog sending = ShadowDialog.getLatestDialog();
        peer.control("SEND_ACK\r\nBob");
        // The sending dialog gives way to a confirmation naming the peer from SEND_ACK.
        Launcher.runUntil(() -> ShadowDialog.getLatestDialog() != sending, 5000);
        assertEquals("Bob is ready to receive. Send the data?",
                String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
        ok(ShadowDialog.getLatestDialog());
        assertEquals("CONNECT_ACK", peer.nextControl());
        assertEquals("Sending to Bob", String.valueOf(shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()));
        peer.control("CONNECT_ACK");
        // The decoded payload must equal the exported file byte for byte.
        assertArrayEquals(Files.readAllBytes(sent.toPath()), peer.payload());
        Dialog progress = ShadowDialog.getLatestDialog();
        peer.control("FINISH");
        assertEquals("FINISH_ACK", peer.nextControl());
        Launcher.runUntil(() -> ShadowDialog.getLatestDialog() != progress, 5000);
        ok(ShadowDialog.getLatestDialog());
        assertFalse((Boolean) field(viewer, "isSendPressed"));

        Diarypage after = new Diarybook.List(app).getDiarypage(StartupActivityTest.SAMPLE_PAGE);
        // Latitude 43.0 shows that the sent fix replaced 35.5, and the page still has its 2 items.
        assertEquals(43.0, after.getLocation().getLatitude(), 0.001);
        after.loadData(true);
        assertEquals(2, after.getItemList().size());
    }

    /**
     * Returns null instead of throwing while the service or socket is missing, so runUntil can
     * keep polling.
     */
    private static Object field2(Activity viewer) {
        try {
            return field(service(viewer), "mSocket");
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void withoutAnAdapterTheUserIsToldAndTheButtonsStillWork() throws Exception {
        // With no adapter at all, receive shows a toast and clears its pressed flag.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ListDiarybookActivity list = ListDiarybookActivityTest.named();
        list.findViewById(R.id.idBooklistReceiveButton).performClick();
        assertEquals(list.getString(R.string.sErrorNoBluetoothAdapterAvailable), ShadowToast.getTextOfLatestToast());
        assertFalse((Boolean) field(list, "isReceivePressed"));

        CoDiaryApplication app = (CoDiaryApplication) list.getApplication();
        Location place = new Location((String) null);
        place.setLatitude(35.5);
        place.setLongitude(139.25);
        new Diarybook.List(app).getDiarypage(StartupActivityTest.SAMPLE_PAGE).setLocation(place);
        list.getListView().getChildAt(0).performClick();
        Launcher.idle();
        ViewDiarypageActivity viewer = (ViewDiarypageActivity) Launcher.follow(list);
        viewer.findViewById(R.id.btn_send_bluetooth).performClick();
        Launcher.idle();
        // Cancelling the location dialog still ends in the no-adapter toast, and the page keeps
        // its 35.5 latitude.
        ShadowDialog.getLatestDialog().cancel();
        Launcher.idle();
        assertEquals(list.getString(R.string.sErrorNoBluetoothAdapterAvailable), ShadowToast.getTextOfLatestToast());
        assertFalse((Boolean) field(viewer, "isSendPressed"));
        assertEquals(35.5, new Diarybook.List(app).getDiarypage(StartupActivityTest.SAMPLE_PAGE).getLocation().getLatitude(), 0.001);
    }
}
