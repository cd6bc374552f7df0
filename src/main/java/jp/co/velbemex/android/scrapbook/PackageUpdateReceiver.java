/*
 * On a package broadcast, kills the process whose id was saved under PrefKey_Pid, but only when
 * the package is another one whose name begins with this app's name.
 */
package jp.co.velbemex.android.scrapbook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.alnevo.debug.Dbg;

public class PackageUpdateReceiver extends BroadcastReceiver implements Constants {

    @Override
    public void onReceive(Context context, Intent intent) {
        CoDiaryApplication app = (CoDiaryApplication) context.getApplicationContext();
        String myPkgname = app.getPackageName();
        String pkgname = intent.getDataString();
        // For an app named "a.b", "package:a.b.sub" passes both checks, while "package:a.b" fails
        // this one. The key is removed before the kill, so each saved id is killed once.
        if (pkgname.endsWith(myPkgname) == false) {
            // アップグレードされたパッケージ名が本アプリの名前で始まっていたら、、、、
            int index = "package:".length();
            if (pkgname.startsWith(myPkgname, index)) {
                int pid = app.getIntPreference("PrefKey_Pid", -1);
                if (pid >= 0 ) {
                    Dbg.trace("kill process : " + pid);
                    app.removePreference("PrefKey_Pid");
                    // 記録されたプロセスを終了させる
                    android.os.Process.killProcess(pid);
                }
            }
        }
    }
}
