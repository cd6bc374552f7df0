/*
 * Robolectric tests of add-on packs. pack() writes a pack folder and its index into external
 * storage before any activity is launched. The first test then checks that the launched app
 * reports the pack as installed, enables the seal editor from the index's OriginalSeal flag, and
 * stores the pack's cover with the pack path as its provider. The second test delivers
 * package-replaced broadcasts and checks that an unrelated package leaves the process stored under
 * PrefKey_Pid alive, while the pack package kills it.
 */
package jp.co.velbemex.android.scrapbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AddOnPackTest {

    /** Lays an add-on pack's folder with the given index, as an installed pack would before the app starts. */
    static File pack(String index) throws Exception {
        File pack = new File(Environment.getExternalStorageDirectory(),
                "Android/data/jp.co.velbemex.android.scrapbook/new_template/pack1");
        // mkdirs creates every missing folder in the chain, so the pack can be laid out on a fresh
        // external storage.
        pack.mkdirs();
        // try-with-resources closes the writer, so the index is fully on disk before the launch
        // reads it.
        try (FileWriter writer = new FileWriter(new File(pack, "index.xmf"))) {
            writer.write(index);
        }
        return pack;
    }

    @Test
    public void aTemplateFolderAddsItsStockAtTheStart() throws Exception {
        File pack = pack("<Pack><Cover globalid=\"pack1_cover\" comment=\"Pack cover\" />"
                + "<OriginalSeal enabled=\"true\" /></Pack>");
        // The pack has to exist before this launch, because the stock is added at start.
        ListDiarybookActivity list = Launcher.toBookList();
        CoDiaryApplication app = (CoDiaryApplication) list.getApplication();

        assertTrue(app.isSealEditorEnabled());
        assertTrue(app.getInstalledPackages().contains(pack.getAbsolutePath()));
        Cursor cover = app.database.queryCover("globalid=?", new String[] { "pack1_cover" }, null);
        assertTrue(cover.moveToFirst());
        // The cover's provider column must hold the pack's absolute path, which ties the stock to
        // its folder.
        assertEquals(pack.getAbsolutePath(), cover.getString(cover.getColumnIndexOrThrow("provider")));
        cover.close();
    }

    @Test
    public void replacingAPackKillsTheStoredProcessAndOtherPackagesDoNot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // -1 comes back if no pid was stored.
        int pid = ((CoDiaryApplication) app).getIntPreference("PrefKey_Pid", -1);
        Launcher.deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")));
        // A broadcast for another package must not kill the stored process.
        assertFalse(ShadowProcess.wasKilled(pid));

        Launcher.deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:jp.co.velbemex.android.scrapbook.pack1")));
        assertTrue(ShadowProcess.wasKilled(pid));
    }
}
